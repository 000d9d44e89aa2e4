/*
 * Turns servlet error dispatches into a rendered error page. A GET to the error path logs the
 * request and throws HttpError. The same controller's exception handler catches it and fills the
 * model with the status code, reason phrase, original request URI, the resource URL provider and
 * reseller data, then returns the "error-simple" view. The status comes from
 * AbstractErrorController.getStatus, which reads the servlet error status attribute and falls back
 * to 500 when it is missing.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.util.web.exceptions.HttpError;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.error.AbstractErrorController;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.resource.ResourceUrlProvider;

@Controller
public class ErrorRequestsController extends AbstractErrorController {

    /**
     * Shared by the request mapping and getErrorPath, so the mapped path and the reported error
     * path stay equal.
     */
    private static final String ERROR_PATH = "/error";

    private static final Logger LOGGER = LogManager.getLogger(ErrorRequestsController.class);
    
    @Autowired
    private TemplateDataService templateDataService;
    
    @Autowired
    private ResourceUrlProvider provider;
    
    @Autowired
    public ErrorRequestsController(ErrorAttributes errorAttributes) {
        // AbstractErrorController keeps these ErrorAttributes for its helpers.
        super(errorAttributes);
    }
    
    @ExceptionHandler(value = HttpError.class)
    public String uiExceptionPage(Model model, HttpServletRequest request) {
        // The status comes from the servlet error attributes of the original failure, not from
        // HttpError.
        HttpStatus status = getStatus(request);
        templateDataService.setResellerDataToView(model,request);
        int statusValue = status.value();
        String reasonPhrase = status.getReasonPhrase();
        // Null when the handler is reached without an error dispatch, so the template must
        // tolerate a missing "url".
        String requestUri = (String) request.getAttribute(RequestDispatcher.ERROR_REQUEST_URI);
        // The ResourceUrlProvider is passed so the error template can resolve static resource
        // URLs.
        model.addAttribute("provider", provider);
        model.addAttribute("value", statusValue);
        model.addAttribute("phrase", reasonPhrase);
        model.addAttribute("url", requestUri);
        // During an error dispatch getRequestURI gives the error path, not the failed URI stored
        // in "url".
        LOGGER.warn("Http error: {} {}",request.getRequestURI(), status.getReasonPhrase());
        return "error-simple";
    }
    
    /**
     * Only GET is mapped here.
     */
    @RequestMapping(method=RequestMethod.GET, value=ERROR_PATH)
    public ResponseEntity<?> handleErrors(HttpServletRequest request) throws HttpException {
    	LOGGER.warn("Http error: {}",request.getRequestURI());
    	// Throwing routes rendering to uiExceptionPage, which returns the "error-simple" view
    	// instead of a body.
    	throw new HttpError();
    }
    
    /**
     * Spring Boot uses this path to find the controller that handles errors.
     */
    public String getErrorPath() {
        return ERROR_PATH;
    }
    
}
