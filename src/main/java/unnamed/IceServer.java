package unnamed;

/**
 * A STUN or TURN server from the server's ice_servers list.
 */
public final class IceServer {
    /**
     * All fields are final, so one instance always describes the same server.
     */
    public final String url;
    public final String username;
    public final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
