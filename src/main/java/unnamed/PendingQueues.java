package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packets held back, by user id, until that user's info has been fetched (UserListTask replays
 * them).
 */
public final class PendingQueues {
    /**
     * The map is concurrent, but how thread-safe each per-user queue is depends on the Queue put
     * into the map.
     */
    public static final ConcurrentHashMap<String, Queue<MilatroPacket>> queues = new ConcurrentHashMap<>();
}
