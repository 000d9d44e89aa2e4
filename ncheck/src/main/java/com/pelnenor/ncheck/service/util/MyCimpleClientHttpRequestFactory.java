package com.pelnenor.ncheck.service.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory of the dynamic license client: plain HttpURLConnection requests with the same
 * 10 second connect and read timeouts as the client's login, so an unreachable license service
 * fails the call instead of blocking it.
 */
public class MyCimpleClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    private static final int TIMEOUT_MILLIS = 10000;

    public MyCimpleClientHttpRequestFactory() {
        super();
        setConnectTimeout(TIMEOUT_MILLIS);
        setReadTimeout(TIMEOUT_MILLIS);
    }

}
