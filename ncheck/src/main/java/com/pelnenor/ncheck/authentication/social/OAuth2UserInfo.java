package com.pelnenor.ncheck.authentication.social;

import java.util.Map;

/**
 * Reads the user's id, name, email and picture from the attributes an OAuth2/OpenID provider
 * returned. Each provider names these attributes its own way, so a subclass per provider does the
 * mapping; OAuth2UserInfoFactory picks the subclass.
 */
public abstract class OAuth2UserInfo {

    protected final Map<String, Object> attributes;

    protected OAuth2UserInfo(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public abstract String getId();

    public abstract String getName();

    public abstract String getEmail();

    public abstract String getImageUrl();

    /**
     * The attribute as text, or null when it is missing or the attributes are null.
     */
    protected String getString(String key) {
        if (attributes == null) {
            return null;
        }
        Object value = attributes.get(key);
        return value == null ? null : value.toString();
    }
}
