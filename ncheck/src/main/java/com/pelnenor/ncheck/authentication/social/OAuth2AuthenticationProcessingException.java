package com.pelnenor.ncheck.authentication.social;

import org.springframework.security.core.AuthenticationException;

/**
 * Raised while processing a social (OAuth2/OpenID) login: unsupported provider, unverified email,
 * missing name or email, or an account created with another provider. Being an
 * AuthenticationException, Spring Security turns it into a failed login.
 */
public class OAuth2AuthenticationProcessingException extends AuthenticationException {

    private static final long serialVersionUID = 6263426153211781925L;

    public OAuth2AuthenticationProcessingException(String msg) {
        super(msg);
    }

    public OAuth2AuthenticationProcessingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
