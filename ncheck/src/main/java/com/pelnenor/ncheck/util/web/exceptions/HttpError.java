/*
 * Unchecked exception with no fields or constructors of its own, so only the no-argument
 * constructor exists.
 */
package com.pelnenor.ncheck.util.web.exceptions;

public class HttpError extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
