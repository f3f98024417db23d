package unnamed;

/**
 * A session description as the SDK passes it on: type 1 offer, 2 pranswer, 3 answer.
 */
public final class SessionDescriptionData {
    /**
     * TrackSdpObserver also stores any type other than these three as 1.
     */
    public final int type;
    public final String description;

    public SessionDescriptionData(int type, String description) {
        this.type = type;
        this.description = description;
    }
}
