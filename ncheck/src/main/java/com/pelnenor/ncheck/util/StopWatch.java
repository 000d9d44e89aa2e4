package com.pelnenor.ncheck.util;

/**
 * Times the named steps of one operation (start a step, stop it, start the next) and prints them
 * as a table for the log. A thin named subclass of Spring's StopWatch: start(String) begins a
 * step and throws IllegalStateException if one is already running, stop() ends it, and
 * prettyPrint() lists each step with its time and share of the total.
 */
public class StopWatch extends org.springframework.util.StopWatch {

    /**
     * @param id the name of the timed operation, shown in the printout
     */
    public StopWatch(String id) {
        super(id);
    }

    public StopWatch() {
        super();
    }
}
