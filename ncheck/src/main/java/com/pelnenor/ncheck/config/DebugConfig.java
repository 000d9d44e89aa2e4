/*
 * Runs the authentication service's engine initialization once, right after this object's
 * dependencies are injected.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.service.AuthenticationService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class DebugConfig {

	@Autowired
	private AuthenticationService authenticationService;
	
	@PostConstruct
	private void init(){
		authenticationService.initializeEngine();
	}
}
