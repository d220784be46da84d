/*
 * Abstract base for the app's checked exceptions; each subclass supplies a message.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.logging.exceptions;

/**
 * Exceptions from the app
 */
public abstract class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
