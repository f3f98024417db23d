package unnamed;

/**
 * A session description as the SDK passes it on: type 1 offer, 2 pranswer, 3 answer.
 */
public final class SessionDescription2 {
    public final int type;
    public final String description;

    public SessionDescription2(int type, String description) {
        this.type = type;
        this.description = description;
    }
}
