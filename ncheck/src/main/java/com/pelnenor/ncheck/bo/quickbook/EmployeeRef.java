package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reference to a QuickBooks employee inside a Time-Activity: the employee's QuickBooks id
 * ("value") and display name ("name").
 */
public class EmployeeRef {

    @JsonProperty("value")
    private String value;

    @JsonProperty("name")
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "EmployeeRef{value=" + value + ", name=" + name + "}";
    }

}
