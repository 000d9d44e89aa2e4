/*
 * Configures the Spring Security OAuth2 authorization server with three in-memory clients and its
 * token endpoints. The NCHECK client serves user logins, and two register clients each trade some
 * other proof for a short-lived password-grant token. At the endpoints, password grants are
 * authenticated by the injected AuthenticationManager, users are loaded through
 * UserDetailsService, and tokens are encoded by the JwtAccessTokenConverter.
 */
package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.authentication.ClientType;
import com.pelnenor.ncheck.util.CryptoUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {

	@Autowired
	private AuthenticationManager authenticationManager;

	@Autowired
	private JwtAccessTokenConverter jwtAccessTokenConverter;

	@Autowired
	private UserDetailsService userDetailsService;

	@Override
	public void configure(final ClientDetailsServiceConfigurer clients) throws Exception {
		// Only the NCHECK client gets all four grant types; both register clients below are
		// limited to the password grant.
		String[] grantTypes = {
				AuthorizationGrantType.PASSWORD.getValue(),
				AuthorizationGrantType.AUTHORIZATION_CODE.getValue(),
				AuthorizationGrantType.REFRESH_TOKEN.getValue(),
				AuthorizationGrantType.IMPLICIT.getValue()
		};
		// Secrets are stored in the encoded form from CryptoUtil.encodePassword, so client
		// authentication checks against that encoding. NCHECK access tokens last 604800 s (7 days)
		// and refresh tokens 2592000 s (30 days). The register clients get 60 s access tokens and
		// auto-approve, and carry the REGISTERCLIENT authority instead of CLIENT.
		clients
				.inMemory()
				.withClient(ClientType.NCHECK.getName())
				.secret(CryptoUtil.encodePassword(""))
				.authorizedGrantTypes(grantTypes)
				.authorities("CLIENT")
				.scopes("openid")
				.accessTokenValiditySeconds(604800)
				.refreshTokenValiditySeconds(2592000)
				.redirectUris("http://localhost:8080")
				.and()
				// Register Client for getting username with an action token
				.withClient(ClientType.REGISTER_CLIENT.getName())
				.autoApprove(true)
				.authorizedGrantTypes(AuthorizationGrantType.PASSWORD.getValue())
				.secret(CryptoUtil.encodePassword(""))
				.authorities("REGISTERCLIENT")
				.scopes("openid")
				.accessTokenValiditySeconds(60)
				.and()
				// Register Client for getting username from employee biometric
				.withClient(ClientType.BIOMETRIC_REGISTER_CLIENT.getName())
				.autoApprove(true)
				.authorizedGrantTypes(AuthorizationGrantType.PASSWORD.getValue())
				.secret(CryptoUtil.encodePassword(""))
				.authorities("REGISTERCLIENT")
				.scopes("openid")
				.accessTokenValiditySeconds(60);
	}

	@Override
	public void configure(final AuthorizationServerEndpointsConfigurer configurer) throws Exception {
		configurer
				.authenticationManager(authenticationManager)
				.userDetailsService(userDetailsService)
				.accessTokenConverter(jwtAccessTokenConverter);
	}
}
