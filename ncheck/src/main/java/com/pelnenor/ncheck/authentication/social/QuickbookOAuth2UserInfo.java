package com.pelnenor.ncheck.authentication.social;

import java.util.Map;

/**
 * QuickBooks (Intuit) OpenID claims: "sub" is the id, the name comes as "givenName" and
 * "familyName" (the standard "given_name"/"family_name" and "name" are also read), and "email".
 * QuickBooks returns no picture.
 */
public class QuickbookOAuth2UserInfo extends OAuth2UserInfo {

    public QuickbookOAuth2UserInfo(Map<String, Object> attributes) {
        super(attributes);
    }

    @Override
    public String getId() {
        return getString("sub");
    }

    /**
     * Given and family name joined by a space; either may be missing. Falls back to the "name"
     * claim. Null when no name claim is present.
     */
    @Override
    public String getName() {
        String givenName = firstNonEmpty(getString("givenName"), getString("given_name"));
        String familyName = firstNonEmpty(getString("familyName"), getString("family_name"));
        StringBuilder name = new StringBuilder();
        if (givenName != null) {
            name.append(givenName);
        }
        if (familyName != null) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(familyName);
        }
        if (name.length() > 0) {
            return name.toString();
        }
        return getString("name");
    }

    @Override
    public String getEmail() {
        return getString("email");
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    private static String firstNonEmpty(String first, String second) {
        if (first != null && !first.trim().isEmpty()) {
            return first.trim();
        }
        if (second != null && !second.trim().isEmpty()) {
            return second.trim();
        }
        return null;
    }
}
