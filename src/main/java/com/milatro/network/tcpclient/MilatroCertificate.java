package com.milatro.network.tcpclient;

import java.io.InputStream;

/**
 * An X.509 certificate (PEM or DER) that the TLS connection trusts once enableSSLSpinning is given
 * it. The stream is read once, when the first secure connection is made.
 */
public class MilatroCertificate {
    /**
     * Public and mutable; replacing the stream after the first secure connection has no effect,
     * since it is read only then.
     */
    public InputStream inputStream;

    public MilatroCertificate(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
