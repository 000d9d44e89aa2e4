/*
 * Adds two shared model attributes for controllers: the resource URL provider under "provider",
 * for resolving public URLs of static resources, and reseller template data under "data".
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.util.web.AppData;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.resource.ResourceUrlProvider;

@ControllerAdvice
public class ResourceUrlAdvice {

	@Autowired
	private ResourceUrlProvider mvcResourceUrlProvider;

	@Autowired
	private TemplateDataService templateDataService;
	
	@ModelAttribute("provider") 
	public ResourceUrlProvider provider() {
	    return mvcResourceUrlProvider;
	}
	
	/**
	 * The template data is produced by TemplateDataService for each request.
	 */
	@ModelAttribute("data")
	public AppData appData(HttpServletRequest request) {
		return templateDataService.getResellerData(request);
	}
}
