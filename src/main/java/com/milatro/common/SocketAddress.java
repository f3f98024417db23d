package com.milatro.common;

/**
 * A Milatro server's address. The SSL accepted IP is the name that the server's certificate must
 * match; it defaults to the host.
 */
public class SocketAddress {
    private final String ip;
    private final int port;
    private final String sslAcceptedIP;

    /**
     * Use the three-argument form when connecting by IP to a server whose certificate names a
     * different host.
     */
    public SocketAddress(String ip, int port) {
        this(ip, port, ip);
    }

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
