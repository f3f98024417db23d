package unnamed;

/**
 * An ICE candidate as it is sent to or received from the server.
 */
public final class IceCandidateData {
    public final String sdpMid;
    /**
     * The index of the m-line in the SDP that this candidate belongs to.
     */
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
