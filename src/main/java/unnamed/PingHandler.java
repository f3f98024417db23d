/*
 * Answers each incoming ping by enqueueing a new PING packet on the client's dispatcher. The
 * received packet is not parsed, and the reply is dropped when the dispatcher is null.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class PingHandler extends EventHandler {

    @Override
    public final void handle(MilatroPacket request, MilatroClient client) {
        MilatroPacket pongRequest = new MilatroPacket(EventType.PING);
        RequestDispatcher requestDispatcher = client.messageHandler;
        if (requestDispatcher != null) {
            requestDispatcher.enqueue(pongRequest);
        }
    }
}
