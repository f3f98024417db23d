package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Result of a request that returns no data. Override the callbacks of interest; the others do
 * nothing.
 */
public abstract class StatusListener {
    /**
     * The methods have empty bodies, so an anonymous subclass overrides only what it needs, as
     * startScreenShare does with onSuccess.
     */
    public void onSuccess() {
    }

    public void onError(MilatroError error) {
    }

    /** Upload progress in percent, for requests that upload a file. */
    public void onProgress(int progress) {
    }
}
