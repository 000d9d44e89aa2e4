/*
 * Declares how reseller data reaches templates: it is written into an e-mail data map or a Spring
 * MVC Model, or returned as AppData for a request.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.util.web.AppData;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.ui.Model;

public interface TemplateDataService {
	
	void setResellerDataToEmailWithReseller(Map<String, Object> data, Reseller reseller);

	void setResellerDataToEmailWithSysAdmin(Map<String, Object> data);
	
	void setResellerDataToView(Model model, HttpServletRequest request);
	
	AppData getResellerData(HttpServletRequest request);

	String getResellerPrefix(String hostName);

}
