/*
 * Wraps a return value of any type with a status code and an optional description. Every
 * constructor routes through the setters, and anything a constructor does not set keeps its
 * default.
 */
package com.pelnenor.ncheck.bo;

public class NCheckResponse<T> {
    /**
     * Stays UNKNOWN_ERROR until a constructor or setStatusCode replaces it, so a bare new
     * NCheckResponse() reports UNKNOWN_ERROR with a null value and a null description.
     */
    private NCheckResponseStatus statusCode = NCheckResponseStatus.UNKNOWN_ERROR;
    private String statusDescription = null;
    private T       returnValue;

    public NCheckResponse() {
    }


    public NCheckResponse(T returnValue, NCheckResponseStatus statusCode, String statusDescription) {
        this.setReturnValue(returnValue);
        this.setStatusCode(statusCode);
        this.setStatusDescription(statusDescription);
    }


    public NCheckResponse(T retunrValue, NCheckResponseStatus statusCode) {
        this.setReturnValue(retunrValue);
        this.setStatusCode(statusCode);
    }


    public NCheckResponse(NCheckResponseStatus statusCode, String statusDescription) {
        this.setStatusCode(statusCode);
        this.setStatusDescription(statusDescription);
    }


    public NCheckResponse(NCheckResponseStatus statusCode) {
        this.setStatusCode(statusCode);
    }


    public NCheckResponseStatus getStatusCode() {
        return statusCode;
    }


    public void setStatusCode(NCheckResponseStatus statusCode) {
        this.statusCode = statusCode;
    }


    public String getStatusDescription() {
        return statusDescription;
    }


    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }


    public T getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(T returnValue) {
        this.returnValue = returnValue;
    }


}
