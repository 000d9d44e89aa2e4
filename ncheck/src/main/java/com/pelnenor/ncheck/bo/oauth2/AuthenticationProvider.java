/*
 * Lists the login providers. Each carries a lowercase type string, and getProvider maps that
 * string back to its constant.
 */
package com.pelnenor.ncheck.bo.oauth2;

public enum AuthenticationProvider {
    LOCAL("local"),
    GOOGLE("google"),
    QUICKBOOK("quickbook");

    private final String providerType;

    AuthenticationProvider(String providerType) {
        this.providerType = providerType;
    }

    public String getProviderType() {
        return providerType;
    }

    /**
     * Matching is exact and case-sensitive. Null or any other string, such as "Google", returns
     * null rather than throwing.
     */
    public static AuthenticationProvider getProvider(String providerType) {
        if ("local".equals(providerType)) {
            return LOCAL;
        }
        if ("google".equals(providerType)) {
            return GOOGLE;
        }
        if ("quickbook".equals(providerType)) {
            return QUICKBOOK;
        }
        return null;
    }
}
