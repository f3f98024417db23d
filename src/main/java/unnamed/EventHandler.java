package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A handler of received packets that runs on the receiving thread. handlers holds one instance by
 * the service type it handles; ConnectionManager fills it.
 */
public abstract class EventHandler {
    public static final ConcurrentHashMap<Short, EventHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Called on the receiving thread, so other packets wait until this returns.
     */
    public abstract void handle(MilatroPacket packet, MilatroClient client);
}
