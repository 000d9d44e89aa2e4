/*
 * Three constants that separate person tokens, group tokens and third-party API keys.
 */
package com.pelnenor.ncheck.bo.setting;

public enum AdminEmailType {
    PERSON_TOKEN,
    GROUP_TOKEN,
    THIRD_PARTY_API_KEY
}
