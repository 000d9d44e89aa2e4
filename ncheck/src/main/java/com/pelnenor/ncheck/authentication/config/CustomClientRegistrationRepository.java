/*
 * Builds OAuth2 login client registrations for the GOOGLE and QUICKBOOK providers from environment
 * properties, and an in-memory authorized-client service over them. Each provider reads
 * social.<providerType>.client-id and client-secret. A missing property drops that provider, while
 * a blank one is replaced by a placeholder so the registration is still built.
 */
package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

@Configuration
public class CustomClientRegistrationRepository {

	private static final Logger LOGGER = LogManager.getLogger(CustomClientRegistrationRepository.class);

	@Autowired
	private Environment env;

	/**
	 * Every entry needs its own branch in getRegistration; any other provider returns null there
	 * and is dropped.
	 */
	private static final List<AuthenticationProvider> clients = Arrays.asList(AuthenticationProvider.GOOGLE, AuthenticationProvider.QUICKBOOK);

	@Bean
	public OAuth2AuthorizedClientService authorizedClientService() {
		// Calls the @Bean method directly; in a Spring-proxied @Configuration class this returns
		// the container's singleton repository rather than building a second one.
		return new InMemoryOAuth2AuthorizedClientService(clientRegistrationRepository());
	}

	@Bean
	public ClientRegistrationRepository clientRegistrationRepository() {
		// Unconfigured providers come back null and are filtered out. If every provider is
		// filtered out, a repository that finds no registration is returned.
		List<ClientRegistration> registrations = clients.stream()
				.map(this::getRegistration)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		if (registrations.isEmpty()) {
			// InMemoryClientRegistrationRepository refuses an empty list, so the no-provider case
			// needs this separate lambda.
			return registrationId -> null;
		}

		return new InMemoryClientRegistrationRepository(registrations);
	}

	private ClientRegistration getRegistration(final AuthenticationProvider provider) {
		String client = provider.getProviderType();
		String clientPropertyKey = "social.%s.%s";
		// If getProviderType returns "x", the keys read are social.x.client-id and
		// social.x.client-secret.
		String clientId = env.getProperty(String.format(clientPropertyKey, client, "client-id"));
		String clientSecret = env.getProperty(String.format(clientPropertyKey, client, "client-secret"));

		LOGGER.info("Configuring {}", client);

		// A null value means the property is absent; that provider is skipped without stopping
		// start-up.
		if (clientId == null || clientSecret == null) {
			LOGGER.error("Client ID or Client Secret cannot be null");

			return null;
		}

		// A present but blank value, such as spaces only, still yields a registration, built with
		// the placeholder.
		if (clientId.trim().isEmpty()) {
			LOGGER.warn("Client ID not provided! Configuring Default value!");
			clientId = "DEFAULT_CLIENT_ID";
		}


		if (clientSecret.trim().isEmpty()) {
			LOGGER.warn("Client Secret not provided! Configuring Default value!");
			clientSecret = "DEFAULT_CLIENT_SECRET";
		}

		// GOOGLE takes its endpoints and scopes from the library preset in CommonOAuth2Provider,
		// and the provider type serves as registration id.
		if (provider == AuthenticationProvider.GOOGLE) {
			return CommonOAuth2Provider.GOOGLE.getBuilder(client)
					.clientId(clientId)
					.clientSecret(clientSecret)
					.build();
		} else if (provider == AuthenticationProvider.QUICKBOOK) {
			// QUICKBOOK is built by hand: the client credentials are sent in the POST body, the
			// authorization code grant is used, and the redirect template is expanded per request.
			// The user-info URI comes from the social.quickbook.user_profile property, and the sub
			// attribute supplies the user name.
			ClientRegistration.Builder builder = ClientRegistration.withRegistrationId(client)
					.clientAuthenticationMethod(ClientAuthenticationMethod.POST)
					.authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
					.redirectUriTemplate("{baseUrl}/{action}/oauth2/code/{registrationId}")
					.scope("com.intuit.quickbooks.accounting", "openid", "email", "profile")
					.authorizationUri("https://appcenter.intuit.com/connect/oauth2")
					.tokenUri("https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer")
					.userInfoUri(env.getProperty("social.quickbook.user_profile"))
					.jwkSetUri("https://oauth.platform.intuit.com/op/v1/jwks")
					.userNameAttributeName("sub")
					.clientName("Quickbook");

			return builder.clientId(clientId).clientSecret(clientSecret).build();
		}

		return null;
	}
}
