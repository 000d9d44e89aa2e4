/*
 * Extends DaoAuthenticationProvider so that password-grant requests from the two register clients
 * are authenticated by other proof than a password. All other requests go through the standard
 * user lookup and password-encoder check. The calling client is read from the SecurityContext, and
 * the request parameters from a LinkedHashMap in auth.getDetails(). REGISTER_CLIENT trades a valid
 * action token for its username; BIOMETRIC_REGISTER_CLIENT, only in standalone deployments,
 * identifies an employee from biometric data and requires that employee's user to match the
 * requested username. Each special success returns a token whose principal and credentials are
 * both the resulting username.
 */
package com.pelnenor.ncheck.authentication.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.authentication.ClientType;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.IdentificationData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.AuthenticationError;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.IdDataView;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.service.biometric.AuthenticationResult;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.NetworkUtil;

import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CustomAuthenticationProvider extends DaoAuthenticationProvider {

	private static final Logger LOGGER = LogManager.getLogger(CustomAuthenticationProvider.class);

	/**
	 * Request parameter holding the JSON form of an IdDataView for the biometric path.
	 */
	private static final String ID_DATA_KEY = "iddata";

	private final ObjectMapper objectMapper = new ObjectMapper();

	private final DeploymentType deploymentType;
	private final AuthenticationService authenticationService;
	private final TokenService tokenService;
	private final CustomerRepository customerRepository;
	private final ResellerService resellerService;

	public CustomAuthenticationProvider(AuthenticationService authenticationService, TokenService tokenService,
			ResellerService resellerService, CustomerRepository customerRepository, DeploymentType deploymentType) {
		this.authenticationService = authenticationService;
		this.customerRepository = customerRepository;
		this.tokenService = tokenService;
		this.resellerService = resellerService;
		this.deploymentType = deploymentType;
	}

	@Override
	public Authentication authenticate(Authentication auth) throws AuthenticationException {
		if (auth instanceof UsernamePasswordAuthenticationToken) {
			// This casts the context's current authentication, not auth: on the password grant it
			// is the client, whose principal is a Spring User named after the client.
			UsernamePasswordAuthenticationToken clientAuth = (UsernamePasswordAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();

			// With no client authentication or no map details, both special paths are skipped and
			// only the standard check at the end runs.
			if (clientAuth != null && auth.getDetails() instanceof LinkedHashMap) {
				User clientUser = (User) clientAuth.getPrincipal();
				LinkedHashMap<?, ?> details = (LinkedHashMap<?, ?>) auth.getDetails();

				if (clientUser.getUsername().equals(ClientType.REGISTER_CLIENT.getName())) {
					Reseller reseller = resellerService.getReseller(NetworkUtil.getDomainName());
					String username = auth.getPrincipal().toString();

					// The token is looked up by username and domain reseller; with no valid token
					// the request fails here and never falls through to the password check.
					ActionToken actionToken = tokenService.getValidToken(username, reseller);
					if (actionToken != null) {
						OAuth2User oauth2User = new OAuth2User();
						oauth2User.setDomainReseller(reseller);
						oauth2User.setUsername(username);
						oauth2User.setEncryptedPassword(username);
						// The OAuth2User is built only in memory and never saved; only its
						// username and the authorities derived from it reach the returned token.
						NCheckCloudUserDetails userDetails = new NCheckCloudUserDetails(oauth2User, true);
						return new UsernamePasswordAuthenticationToken(userDetails.getUsername(), userDetails.getUsername(), userDetails.getAuthorities());
					}

					throw new UsernameNotFoundException("Invalid token");

				} else if(deploymentType.isStandalone() && clientUser.getUsername().equals(ClientType.BIOMETRIC_REGISTER_CLIENT.getName())) {
					// Client used to get username from employee biometric in the standalone version
					if (details.containsKey(CustomAuthenticationProvider.ID_DATA_KEY)) {
						try {
							// A parse failure throws JsonProcessingException, which the catch
							// below turns into BadCredentialsException.
							IdDataView idDataView = objectMapper.readValue(details.get(CustomAuthenticationProvider.ID_DATA_KEY).toString(), IdDataView.class);
							// Identification runs against the one customer that
							// findTopByNameIsNotNull returns.
							Customer customer = customerRepository.findTopByNameIsNotNull();

							IdentificationData identificationData = new IdentificationData(idDataView.getRawData(), idDataView.getTemplateData());
							AuthenticationResult<Person> authenticationResult = authenticationService.identify(customer, identificationData, IdDataSubType.getBiometricType(idDataView.getIdDataSubType()), null, 48);
							// Any status other than OK rejects the login.
							if (authenticationResult.getStatus() != AuthenticationError.OK) {
								throw new BadCredentialsException("User face doesn't match");
							}

							Person p = authenticationResult.getData();
							OAuth2User user = p.getUser();

							// Rejects a deleted or blocked person, a person with no user, or a
							// user whose username differs from the requested one, so the biometric
							// match must belong to the account asked for.
							if (p.isDeleted() || p.isBlocked() || user == null || !user.getUsername().equals(auth.getPrincipal().toString())) {
								throw new BadCredentialsException("User face doesn't match");
							}

							OAuth2User oauth2User = new OAuth2User();
							oauth2User.setDomainReseller(null);
							// The returned token carries the employee code as principal, not the
							// requested username.
							oauth2User.setUsername(p.getEmployeeCode());
							oauth2User.setEncryptedPassword(p.getEmployeeCode());
							NCheckCloudUserDetails userDetails = new NCheckCloudUserDetails(oauth2User, true);

							return new UsernamePasswordAuthenticationToken(userDetails.getUsername(), userDetails.getUsername(), userDetails.getAuthorities());
						} catch (JsonProcessingException e) {
							LOGGER.error("Invalid ID Data format", e);
							throw new BadCredentialsException("Invalid idData", e);
						}
					} else {
						// A missing iddata parameter is also rejected instead of falling through.
						LOGGER.error("ID Data not found");
						throw new BadCredentialsException("Invalid idData");
					}
				}
			}
		}

		// Standard path: DaoAuthenticationProvider loads the user and checks the password. The
		// result is copied into a new token with the same principal, credentials and authorities,
		// and the copy carries no details.
		Authentication result = super.authenticate(auth);

		return new UsernamePasswordAuthenticationToken(result.getPrincipal(), result.getCredentials(), result.getAuthorities());
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		// Matches only the exact UsernamePasswordAuthenticationToken class, not its subclasses.
		return (authentication.equals(UsernamePasswordAuthenticationToken.class));
	}
}
