package com.milatro.exception;

/**
 * Thrown when an SDK call is made in a state that cannot serve it.
 */
public class MilatroException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public MilatroException(String message) {
        super(message);
    }
}
