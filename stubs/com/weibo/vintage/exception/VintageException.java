package com.weibo.vintage.exception;

/**
 * Stand-in for the config-service exception.
 */
public class VintageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExcepFactor factor;

    public VintageException(ExcepFactor factor, String message) {
        super(factor + ": " + message);
        this.factor = factor;
    }

    public ExcepFactor getFactor() {
        return factor;
    }
}
