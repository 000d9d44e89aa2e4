/*
 * Registers the application's Spring Security AuthenticationProvider bean: a
 * CustomAuthenticationProvider built with the deployment type read from the application.instance
 * property, the user-details service, and the password encoder from CryptoUtil.
 */
package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.stereotype.Component;

@Component
public class AuthProviderConf {

	@Value("${application.instance}")
	private DeploymentType deploymentType;

	@Bean
	public AuthenticationProvider getCustomAuthenticationProvider(@Lazy final AuthenticationService authenticationService, @Lazy UserDetailsService userDetailsService,
			@Lazy TokenService tokenService, @Lazy ResellerService resellerService, CustomerRepository customerRepository) {
		// The deployment type is handed on so that the provider enables its biometric path only in
		// standalone deployments.
		DaoAuthenticationProvider authenticationProvider = new CustomAuthenticationProvider(authenticationService, tokenService, resellerService, customerRepository, deploymentType);
		authenticationProvider.setUserDetailsService(userDetailsService);
		authenticationProvider.setPasswordEncoder(CryptoUtil.getPasswordEncoderInstance());

		return authenticationProvider;
	}
}
