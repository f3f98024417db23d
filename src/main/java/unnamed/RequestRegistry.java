package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.video.MilatroScreenCapture;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide request bookkeeping: one request id counter, taken under lock, and what waits for
 * each request's reply by its id. stateLock guards the connection state of a client.
 */
public final class RequestRegistry {
    public static final Object lock = new Object();
    public static final Object stateLock = new Object();
    /**
     * Incremented under lock, as in ++lastRequestId in TrackSdpObserver, so each caller gets a
     * distinct id.
     */
    public static int lastRequestId;

    /**
     * Listeners by request id. Reply handlers look up the listener by the reply's requestId.
     */
    public static final ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    /** Conversations waiting for the reply to their update request. */
    public static final ConcurrentHashMap<Integer, Conversation> conversations = new ConcurrentHashMap<>();
    /** Screen captures by the session token of the track that they feed. */
    public static final ConcurrentHashMap<String, MilatroScreenCapture> screenCaptures = new ConcurrentHashMap<>();

    /** The longest silence, in milliseconds, between two packets of the server (it pings). */
    public static Integer heartbeatInterval = 30000;
}
