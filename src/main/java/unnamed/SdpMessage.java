package unnamed;

/**
 * A call signal as it arrives: its type ("sdp" or "candidate") and its JSON data.
 */
public final class SdpMessage {
    public final String type;
    /**
     * The JSON as text, not yet parsed.
     */
    public final String data;

    public SdpMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
