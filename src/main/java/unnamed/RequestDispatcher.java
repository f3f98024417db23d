package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single thread that sends queued packets when connected and otherwise parks them until
 * resumeDeferred is called.
 */
public final class RequestDispatcher
        extends Thread {

    public ConnectionThread connection;
    public MilatroClient client;
    public boolean running;
    public final LinkedBlockingQueue
            pendingRequests = new LinkedBlockingQueue();
    public final LinkedBlockingQueue
            deferredResponses = new LinkedBlockingQueue();

    public RequestDispatcher(MilatroClient client) {
        running = false;
        this.client = client;
    }

    public final void enqueue(MilatroPacket pkt) {
        try {
            pendingRequests.put(pkt);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }

    public final void run() {
        // Guards against a second run on the same instance starting another send loop.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                // Blocks until a packet is queued; an interrupt is logged and the loop carries on.
                MilatroPacket packet = (MilatroPacket) pendingRequests.take();
                if (connection != null && client.isConnected()) {
                    connection.sendRequest(packet);
                } else if (packet.serviceType == EventType.AUTHEN.code) {
                    if (connection == null || connection.socket == null || !connection.connected || !connection.socket.isConnected() || connection.socket.isClosed()) {
                        deferredResponses.put(packet);
                    } else {
                        connection.sendRequest(packet);
                    }
                } else {
                    // Other packets wait in the deferred queue while disconnected, keeping their
                    // order.
                    deferredResponses.put(packet);
                }
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }
    }

    /**
     * Moves every deferred packet back to the pending queue in order, for the send loop to retry.
     */
    public final void resumeDeferred() {
        while (!deferredResponses.isEmpty()) {
            try {
                MilatroPacket obj = (MilatroPacket) deferredResponses.take();
                pendingRequests.put(obj);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setConnection(ConnectionThread c) {
        connection = c;
    }
}
