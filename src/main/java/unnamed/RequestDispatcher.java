/*
 * Thread that sends queued request packets through the current connection. Callers enqueue into
 * pendingRequests, and the run loop takes one packet at a time. It sends the packet if the client
 * is connected; otherwise it parks it in deferredRequests until resumeDeferred moves everything
 * back. Authentication packets may go out before the client counts as connected, provided the
 * socket is open.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

public final class RequestDispatcher
        extends Thread {

    public ConnectionThread connection;
    public MilatroClient client;
    public boolean running;
    public final LinkedBlockingQueue<MilatroPacket> pendingRequests = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<MilatroPacket> deferredRequests = new LinkedBlockingQueue<>();

    public RequestDispatcher(MilatroClient client) {
        running = false;
        this.client = client;
    }

    public final void enqueue(MilatroPacket packet) {
        try {
            pendingRequests.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        // A second call to run on the same object returns at once.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                MilatroPacket packet = pendingRequests.take();
                if (connection != null && client.isConnected()) {
                    connection.sendRequest(packet);
                } else if (packet.serviceType == EventType.AUTHEN.code) {
                    // Sent only when a connection exists, its connected flag is set, and its
                    // socket is connected and not closed; failing any check defers the packet like
                    // other traffic.
                    if (connection == null || connection.socket == null || !connection.connected || !connection.socket.isConnected() || connection.socket.isClosed()) {
                        deferredRequests.put(packet);
                    } else {
                        connection.sendRequest(packet);
                    }
                } else {
                    deferredRequests.put(packet);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drains every deferred packet back into pendingRequests, where the run loop retries them in
     * their deferred order.
     */
    public final void resumeDeferred() {
        while (!deferredRequests.isEmpty()) {
            try {
                MilatroPacket packet = deferredRequests.take();
                pendingRequests.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setConnection(ConnectionThread connection) {
        this.connection = connection;
    }
}
