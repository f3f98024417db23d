package unnamed;

import com.milatro.MilatroClient;

/**
 * Answers a server ping by queuing a PING request. Nothing is sent while the dispatcher is null.
 */
public final class PingHandler extends EventHandler {

    @Override
    public final void handle(MilatroRequest request, MilatroClient client) {
        MilatroRequest pongRequest = new MilatroRequest(EventType.PING);
        RequestDispatcher requestDispatcher = client.f;
        if (requestDispatcher != null) {
            requestDispatcher.enqueue(pongRequest);
        }
    }
}
