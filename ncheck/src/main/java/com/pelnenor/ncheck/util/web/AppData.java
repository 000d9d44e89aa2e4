/*
 * Holds product and branding settings for the web side as a mutable bean that Jackson can fill
 * from JSON, with unknown JSON properties skipped because of the class annotation. Most fields
 * start null and change only through their setters. The fields home, languages and webpages start
 * with defaults, so input that leaves them out keeps those values. AppDataView is built from an
 * instance of this class and copies only part of its fields.
 */
package com.pelnenor.ncheck.util.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.util.ServerType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppData {
	private String productName;

	private String directoryName;
	
	/**
	 * Starts as "/", so input with no home property still yields a root path rather than null.
	 */
	private String home = "/";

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

	/**
	 * Although it is marked deprecated, it is still read and written through its accessors, and
	 * AppDataView copies it into its own output.
	 */
	@Deprecated
	private ServerType applicationType;

	private String[] components;

	private String modePrefix;

	private String resellerPrefix;

	private String webURL;

	private String webURL2;

	private String resourcePath;

	private String deploymentType;

	/**
	 * Because this is a primitive, it reads false whenever the input gives no value, and it is
	 * never null.
	 */
	private boolean kafkaEnabled;

	private String currency;

	/**
	 * Stays null until it is set, and AppDataView takes this same object by reference.
	 */
	private AppUrls appUrls;
	
	private WebPages webpages;
	
	/**
	 * These locale codes are used when no languages are given. The getter returns this array
	 * itself, so a caller that edits its entries changes the values this instance holds.
	 */
	private String[] languages = {"en-US", "zh-CN", "th-TH", "es-ES", "fr-FR"};
	
	private String headerImageURL;
	
	private String footerImageURL;
	
	private String fbPage;
	

	public ServerType getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(ServerType applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * Creates an empty WebPages, so getWebpages returns non-null after construction unless
	 * setWebpages later passes null.
	 */
	public AppData() {
		super();
		this.webpages = new WebPages();
	}

	public AppUrls getAppUrls() {
		return appUrls;
	}

	public void setAppUrls(AppUrls appUrls) {
		this.appUrls = appUrls;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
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

	public String getInfoEmail() {
		return infoEmail;
	}

	public void setInfoEmail(String infoEmail) {
		this.infoEmail = infoEmail;
	}

	public String getWebURL2() {
		return webURL2;
	}

	public void setWebURL2(String webURL2) {
		this.webURL2 = webURL2;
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

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public WebPages getWebpages() {
		return webpages;
	}

	public void setWebpages(WebPages webpages) {
		this.webpages = webpages;
	}

	/**
	 * Returns the held array rather than a copy, and AppDataView keeps the same reference.
	 */
	public String[] getLanguages() {
		return languages;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

	public boolean isKafkaEnabled() {
		return kafkaEnabled;
	}

	public void setKafkaEnabled(boolean kafkaEnabled) {
		this.kafkaEnabled = kafkaEnabled;
	}
	
	/**
	 * Null until it is set, because unlike languages it has no default.
	 */
	public String[] getComponents() {
		return components;
	}

	public void setComponents(String[] components) {
		this.components = components;
	}

	public String getHeaderImageURL() {
		return headerImageURL;
	}

	public void setHeaderImageURL(String headerImageURL) {
		this.headerImageURL = headerImageURL;
	}

	public String getFooterImageURL() {
		return footerImageURL;
	}

	public void setFooterImageURL(String footerImageURL) {
		this.footerImageURL = footerImageURL;
	}

	public String getFbPage() {
		return fbPage;
	}

	public void setFbPage(String fbPage) {
		this.fbPage = fbPage;
	}

}
