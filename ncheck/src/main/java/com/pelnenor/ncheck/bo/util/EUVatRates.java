package com.pelnenor.ncheck.bo.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * VAT rates of one EU country as listed in the rates file (static/css/jsonvat.json, an array of
 * these): the country's name, its codes and the periods of rates in force, each from its
 * effective_from date. Property names keep the file's underscores. Properties the file adds
 * beyond these are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EUVatRates {

    private String name;
    private String code;
    private String country_code;
    private List<Periods> periods;

    /**
     * Rates in force from effective_from (yyyy-MM-dd) until the next period's date.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Periods {
        private String effective_from;
        private Rates rates;

        public String getEffective_from() {
            return effective_from;
        }

        public void setEffective_from(String effective_from) {
            this.effective_from = effective_from;
        }

        public Rates getRates() {
            return rates;
        }

        public void setRates(Rates rates) {
            this.rates = rates;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * ISO 3166 alpha-2 code of the country, e.g. "GR" for Greece, whose VAT code is "EL".
     */
    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public List<Periods> getPeriods() {
        return periods;
    }

    public void setPeriods(List<Periods> periods) {
        this.periods = periods;
    }
}
