/*
 * Maps a provider to the class that reads the name and email from that provider's attribute map:
 * GOOGLE and QUICKBOOK each get their own reader, and any other provider is refused with an
 * authentication-processing exception that names it.
 */
package com.pelnenor.ncheck.authentication.social;

import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;

import java.util.Map;

public class OAuth2UserInfoFactory {

    public static OAuth2UserInfo getOAuth2UserInfo(AuthenticationProvider providerType, Map<String, Object> attributes) {
        if(providerType == AuthenticationProvider.GOOGLE) {
            return new GoogleOAuth2UserInfo(attributes);
        } else if(providerType == AuthenticationProvider.QUICKBOOK) {
            return new QuickbookOAuth2UserInfo(attributes);
        }else {
            throw new OAuth2AuthenticationProcessingException("Sorry! Login with " + providerType.name() + " is not supported yet.");
        }
    }
}
