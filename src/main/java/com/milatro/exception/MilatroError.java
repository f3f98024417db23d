package com.milatro.exception;

/**
 * An error code with its message, as the SDK reports it to listeners.
 */
public class MilatroError {
    private final int code;
    private final String message;

    /**
     * Code -1 marks failures on the client side, such as transport or parse errors; other codes
     * come from the server's r.
     */
    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
