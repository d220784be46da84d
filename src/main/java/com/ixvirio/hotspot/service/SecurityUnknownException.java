package com.ixvirio.hotspot.service;

/**
 * Thrown when a network's security (open or secured) cannot be told.
 */
public class SecurityUnknownException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityUnknownException() {
        super("security unknown");
    }
}
