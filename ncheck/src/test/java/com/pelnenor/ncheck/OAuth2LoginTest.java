/*
 * Calls CustomOidcUserService.loadUser with Google OIDC requests built by hand. googleSends puts
 * the same claims into the ID token and into a user-info service set on the bean behind its proxy.
 * One unique e-mail is taken through three outcomes: no signup, signup with an unverified address,
 * and signup with a verified address. After each test the default user-info service is restored,
 * because the bean is shared by every test on the cached context.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.authentication.social.CustomOidcUserService;
import com.pelnenor.ncheck.authentication.social.OAuth2AuthenticationProcessingException;
import com.pelnenor.ncheck.bo.SignupCustomer;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.SignupCustomerRepository;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.test.util.AopTestUtils;

/**
 * Sign-in with Google: CustomOidcUserService gets the ID token and user attributes that Google
 * would send (its user-info call answered by a stand-in here) and decides who signs in.
 */
class OAuth2LoginTest extends MariaDbServerTest {

    @Autowired
    private CustomOidcUserService customOidcUserService;

    @Autowired
    private SignupCustomerRepository signupCustomerRepository;

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @AfterEach
    void restore() {
        // Without this, the lambda set by googleSends would keep answering user-info calls for
        // later tests in the shared context.
        target().setOauth2UserService(new DefaultOAuth2UserService());
    }

    /** The service behind its transaction proxy, which holds the user-info client. */
    private CustomOidcUserService target() {
        return AopTestUtils.getTargetObject(customOidcUserService);
    }

    /**
     * The claims map serves as both the ID token claims and the user-info attributes, with sub as
     * the name attribute. sub is derived from the e-mail, so each address is a separate account.
     * Both tokens are valid for 60 seconds from now, and the access token carries the scopes of
     * the built-in Google registration.
     */
    private OidcUserRequest googleSends(String email, boolean verified) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", "google-" + email);
        claims.put("name", "Alice Example");
        claims.put("email", email);
        claims.put("email_verified", verified);
        // Each call replaces the user-info service, so the latest googleSends decides what
        // loadUser sees.
        target().setOauth2UserService(request ->
                new DefaultOAuth2User(Collections.emptySet(), claims, "sub"));
        ClientRegistration google = CommonOAuth2Provider.GOOGLE.getBuilder("google")
                .clientId("client").clientSecret("secret").build();
        Instant now = Instant.now();
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "access", now,
                now.plusSeconds(60), new HashSet<>(google.getScopes()));
        OidcIdToken idToken = new OidcIdToken("id-token", now, now.plusSeconds(60), claims);
        return new OidcUserRequest(google, accessToken, idToken);
    }

    @Test
    void googleSignInNeedsAVerifiedEmailAndASignUp() {
        String email = "alice" + System.nanoTime() + "@example.com";
        // With no SignupCustomer for the e-mail, even a verified account is refused.
        assertThrows(OAuth2AuthenticationException.class, () -> customOidcUserService.loadUser(googleSends(email, true)));

        SignupCustomer signup = new SignupCustomer();
        signup.setName("Alice Example");
        signup.setCompany("Alice Company");
        signup.setEmail(email);
        signup.setSignupVerification(SignupCustomer.SignupVerification.GOOGLE);
        signupCustomerRepository.save(signup);
        // The signup now exists but email_verified is false, and the service throws its own
        // OAuth2AuthenticationProcessingException.
        assertThrows(OAuth2AuthenticationProcessingException.class, () -> customOidcUserService.loadUser(googleSends(email, false)));

        // With the address verified and signed up, loadUser returns NCheckCloudUserDetails, and a
        // user row now exists with the e-mail as its username.
        NCheckCloudUserDetails details = (NCheckCloudUserDetails) customOidcUserService.loadUser(googleSends(email, true));
        assertEquals(email, details.getUsername());
        assertEquals(AuthenticationProvider.GOOGLE, details.getProvider());
        assertNotNull(oAuth2UserRepository.findByUsernameIgnoreCase(email, null));
    }
}
