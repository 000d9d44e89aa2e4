package com.pelnenor.ncheck.authentication.social;

import java.util.Map;

/**
 * Google's OpenID Connect claims: "sub" is the id, "name" the full name, "email" and "picture".
 */
public class GoogleOAuth2UserInfo extends OAuth2UserInfo {

    public GoogleOAuth2UserInfo(Map<String, Object> attributes) {
        super(attributes);
    }

    @Override
    public String getId() {
        return getString("sub");
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    @Override
    public String getImageUrl() {
        return getString("picture");
    }
}
