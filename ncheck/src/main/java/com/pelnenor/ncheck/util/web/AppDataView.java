/*
 * Builds a reduced copy of AppData for output. It takes the branding, contact, version, deployment
 * and URL fields but leaves out directoryName, home, components, kafkaEnabled, webpages,
 * headerImageURL, footerImageURL and fbPage. The copying constructor reads each value once through
 * the AppData getters, so a later setter call on the source does not change this view. The
 * no-argument constructor and the setters let Jackson or other code build an instance directly,
 * and unknown JSON properties are skipped when reading.
 */
package com.pelnenor.ncheck.util.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.util.ServerType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDataView {
	private String productName;
	
	private String company;

	private String desc;

	private String loginTitle;

	private String copyrightYear;

	private String logo;

	private String supportEmail;

	private String infoEmail;

	private String productOwner;

	private String version;

	private String standaloneMode;

	private String modePrefix;

	private String resellerPrefix;

	private String webURL;

	private String webURL2;

	private String resourcePath;

	private String deploymentType;

	private String currency;

	/**
	 * When the copying constructor builds the view, this is the same object the source AppData
	 * holds, or null if the source had none.
	 */
	private AppUrls appUrls;

	private String[] languages;

	/**
	 * Copied from the deprecated field of AppData, so the output still carries that value.
	 */
	private ServerType applicationType;

	/**
	 * Leaves every field null, including languages, which gets no default here, unlike in AppData.
	 */
	public AppDataView() {
		super();
	}

	/**
	 * Needs a non-null appData, because each line calls one of its getters. The fields appUrls and
	 * languages are assigned by reference, so the view and the source share the same AppUrls
	 * object and the same array, and an edit to the contents of either shows in both.
	 */
	public AppDataView(AppData appData) {
		this.productName = appData.getProductName();
		this.company = appData.getCompany();
		this.desc = appData.getDesc();
		this.loginTitle = appData.getLoginTitle();
		this.copyrightYear = appData.getCopyrightYear();
		this.logo = appData.getLogo();
		this.supportEmail = appData.getSupportEmail();
		this.infoEmail = appData.getInfoEmail();
		this.productOwner = appData.getProductOwner();
		this.version = appData.getVersion();
		this.standaloneMode = appData.getStandaloneMode();
		this.modePrefix = appData.getModePrefix();
		this.resellerPrefix = appData.getResellerPrefix();
		this.webURL = appData.getWebURL();
		this.webURL2 = appData.getWebURL2();
		this.resourcePath = appData.getResourcePath();
		this.deploymentType = appData.getDeploymentType();
		this.currency = appData.getCurrency();
		this.appUrls = appData.getAppUrls();
		// If the source still holds its default languages, this view gets that same default array,
		// not null.
		this.languages = appData.getLanguages();
		this.applicationType = appData.getApplicationType();

	}

	public ServerType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(ServerType applicationType) {
		this.applicationType = applicationType;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLoginTitle() {
		return loginTitle;
	}

	public void setLoginTitle(String loginTitle) {
		this.loginTitle = loginTitle;
	}

	public String getCopyrightYear() {
		return copyrightYear;
	}

	public void setCopyrightYear(String copyrightYear) {
		this.copyrightYear = copyrightYear;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getInfoEmail() {
		return infoEmail;
	}

	public void setInfoEmail(String infoEmail) {
		this.infoEmail = infoEmail;
	}

	public String getProductOwner() {
		return productOwner;
	}

	public void setProductOwner(String productOwner) {
		this.productOwner = productOwner;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStandaloneMode() {
		return standaloneMode;
	}

	public void setStandaloneMode(String standaloneMode) {
		this.standaloneMode = standaloneMode;
	}

	public String getModePrefix() {
		return modePrefix;
	}

	public void setModePrefix(String modePrefix) {
		this.modePrefix = modePrefix;
	}

	public String getResellerPrefix() {
		return resellerPrefix;
	}

	public void setResellerPrefix(String resellerPrefix) {
		this.resellerPrefix = resellerPrefix;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	public String getWebURL2() {
		return webURL2;
	}

	public void setWebURL2(String webURL2) {
		this.webURL2 = webURL2;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public AppUrls getAppUrls() {
		return appUrls;
	}

	public void setAppUrls(AppUrls appUrls) {
		this.appUrls = appUrls;
	}

	public String[] getLanguages() {
		return languages;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

}
