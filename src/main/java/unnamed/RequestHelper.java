package unnamed;

/**
 * A stateless static helper; the caller chooses both key names.
 */
public final class RequestHelper {
    /** Puts the request id and one more id, for example "requestId" and "convId", into a packet. */
    public static void putRequestIds(int requestId, MilatroPacket packet, String requestIdKey, String idKey, String id) {
        packet.put(requestIdKey, requestId);
        packet.put(idKey, id);
    }
}
