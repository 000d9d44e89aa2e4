package com.pelnenor.ncheck.bo.util;

/**
 * A VAT identification number sent for validation: the two-letter country code (e.g. "DE") and
 * the number without it.
 */
public class VATNumber {

    private String country;
    private String number;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return (country != null ? country : "") + (number != null ? number : "");
    }
}
