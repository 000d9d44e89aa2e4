package com.pelnenor.ncheck.bo.quickbook;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The body of a QuickBooks error reply: a Fault holding a list of Errors, and the server time.
 */
public class QuickbookError {

    @JsonProperty("Fault")
    private Fault fault;

    @JsonProperty("time")
    private String time;

    public Fault getFault() {
        return fault;
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The errors of one failed request and the fault type (e.g. ValidationFault).
     */
    public static class Fault {

        @JsonProperty("Error")
        private List<Error> error;

        @JsonProperty("type")
        private String type;

        public List<Error> getError() {
            return error;
        }

        public void setError(List<Error> error) {
            this.error = error;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One error: its message, detail, error code and the element it concerns.
     */
    public static class Error {

        @JsonProperty("Message")
        private String message;

        @JsonProperty("Detail")
        private String detail;

        @JsonProperty("code")
        private String code;

        @JsonProperty("element")
        private String element;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getElement() {
            return element;
        }

        public void setElement(String element) {
            this.element = element;
        }
    }

}
