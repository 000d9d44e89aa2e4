package com.pelnenor.ncheck.util.exceptions;

/**
 * 
 * The class <b>TooManyRequestException </b> reports that there were too many requests to process.
 *
 */
@SuppressWarnings("serial")
public class TooManyRequestException extends RuntimeException {

}
