package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.authentication.CustomUserDetailsService;
import com.pelnenor.ncheck.authentication.UserRoleService;
import com.pelnenor.ncheck.util.CryptoUtil;

import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

/**
 * The beans that AuthorizationServerConfig and AuthProviderConf take: the user lookup, the
 * authentication manager over the custom provider, the JWT token converter and the password
 * encoder that also checks the OAuth2 client secrets.
 */
@Configuration
public class AuthenticationConfig {

	@Bean
	public UserDetailsService userDetailsService(UserRoleService userRoleService) {
		return new CustomUserDetailsService(userRoleService);
	}

	@Bean
	public AuthenticationManager authenticationManager(AuthenticationProvider authenticationProvider) {
		return new ProviderManager(authenticationProvider);
	}

	/**
	 * Signs the tokens with a key made at start, so tokens end with the server process.
	 */
	@Bean
	public JwtAccessTokenConverter jwtAccessTokenConverter() {
		JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
		byte[] key = new byte[64];
		new SecureRandom().nextBytes(key);
		converter.setSigningKey(Base64.getEncoder().encodeToString(key));
		return converter;
	}

	@Bean
	public PasswordEncoder passwordEncoder() {
		return CryptoUtil.getPasswordEncoderInstance();
	}
}
