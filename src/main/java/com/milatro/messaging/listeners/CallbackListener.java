package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns data of type T. Override the callbacks of interest; the others
 * do nothing.
 */
public abstract class CallbackListener<T> {
    /**
     * All three callbacks are no-ops, so a subclass only hears what it overrides.
     */
    public void onSuccess(T result) {
    }

    public void onError(MilatroError error) {
    }

    /** Upload progress in percent, for requests that upload a file. */
    public void onProgress(int progress) {
    }
}
