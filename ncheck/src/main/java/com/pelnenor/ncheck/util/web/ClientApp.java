package com.pelnenor.ncheck.util.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One client application download for one platform and edition, as read with the rest of the
 * application data: the download address and the version offered there. Unknown JSON properties
 * are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientApp {

	private String url;

	private String version;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
