/*
 * Runnable that sends a read report for one message off the caller's thread. It takes the next
 * request id from the shared registry, files the listener and message under that id, then reports
 * through ChatRequests.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import unnamed.ChatRequests;
import unnamed.RequestRegistry;

public final class MarkReadTask implements Runnable {
    public final Message message;
    public final StatusListener listener;
    public final MilatroClient client;

    public MarkReadTask(final MilatroClient client, final Message message, final StatusListener listener) {
        this.message = message;
        this.listener = listener;
        this.client = client;
    }

    @Override
    public final void run() {
        int requestId;
        // Reading and bumping the counter under the lock keeps two threads from getting the same
        // id.
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        client.messagesByRequestId.put(requestId, message);

        ChatRequests.reportChatMessage(client, requestId, message, 2);
    }
}
