/*
 * Holds an incoming chat request and sends the agent's answer to it. accept() and reject() each
 * take a fresh request id from a counter guarded by RequestRegistry.lock, register the caller's
 * listener under that id, and enqueue a packet whose type depends on the request type: a normal
 * request sends an agent response that carries the channel type, while a transfer sends a transfer
 * response without it. The answer field is true for accept and false for reject. A request marked
 * timedOut fails at once with error -3 and sends nothing.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;

import unnamed.RequestHelper;
import unnamed.ErrorDispatcher;
import unnamed.MilatroPacket;
import unnamed.EventType;
import unnamed.RequestRegistry;

public class ChatRequest implements Serializable {

    public String userId;
    public String convId;
    public String customerId;
    public String name;
    public ChannelType channelType;
    /**
     * Defaults to NORMAL; timedOut is checked first by both accept() and reject().
     */
    public RequestType requestType = RequestType.NORMAL;
    public boolean timedOut = false;

    public enum ChannelType {
        SUPPORT(1),
        FACEBOOK(2),
        ZALO(3);

        private final short value;

        ChannelType(int value) {
            // Narrowed to short; getValue() supplies the value written into the packet.
            this.value = (short) value;
        }

        /**
         * Any value other than 2 or 3, e.g. 1 or 5, maps to SUPPORT.
         */
        public static ChannelType getType(int val) {
            if (val == 2) {
                return FACEBOOK;
            } else if (val == 3) {
                return ChannelType.ZALO;
            } else {
                return ChannelType.SUPPORT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum RequestType {
        NORMAL(0),
        TRANSFER(1);

        private final short value;

        RequestType(int value) {
            this.value = (short) value;
        }

        /**
         * Any value other than 1 maps to NORMAL.
         */
        public static RequestType getType(int val) {
            if (val == 1) {
                return TRANSFER;
            } else {
                return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum State {
        ACCEPTED(0),
        REJECTED(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Get the user id
     *
     * @return String - User ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get the conversation id of conversation that the request belongs to
     *
     * @return String - Conversation ID
     */
    public String getConvId() {
        return convId;
    }

    /**
     * Get the customer id
     *
     * @return String - Customer ID
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Get the name
     *
     * @return String - Name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the channel type of the request
     *
     * @return ChannelType - Channel type
     */
    public ChannelType getChannelType() {
        return channelType;
    }

    /**
     * Get the request type
     *
     * @return RequestType - Request type
     */
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * Accept the request
     *
     * @param milatroClient - Milatro client object
     * @param listener - Callback listener
     */
    public void accept(MilatroClient milatroClient, CallbackListener<Conversation> listener) {
        // A timed-out request fails without taking a request id or enqueuing anything.
        if (timedOut) {
            if (listener != null) {
                listener.onError(new MilatroError(-3, "Request timeout"));
            }
            return;
        }
        int requestId;
        // The increment is done under the shared lock so that concurrent accepts and rejects never
        // get the same id; e.g. a lastRequestId of 41 yields 42, and 42 is stored.
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        // The listener is stored under the same id that goes into the packet, before the packet is
        // enqueued.
        if (listener != null) {
            milatroClient.callbacksByRequestId.put(requestId, listener);
        }
        if (requestType == RequestType.NORMAL) {
            String convId = this.convId;
            // channelType must be non-null for a normal request, since getValue() is called on it
            // here.
            short channelType = this.channelType.getValue();
            MilatroPacket request = new MilatroPacket(EventType.CHAT_AGENT_RESPONSE);
            RequestHelper.putRequestIds(requestId, request, "requestId", "convId", convId);
            request.put("answer", Boolean.TRUE);
            request.put("channelType", channelType);
            // Without a message handler nothing is sent, and the listener registered above stays
            // in the map.
            if (milatroClient.messageHandler != null) {
                milatroClient.messageHandler.enqueue(request);
            }
        } else {
            // Transfers always register a TransferResponseListener wrapping the caller's listener,
            // even when that listener is null; a non-null listener is therefore held in both maps.
            RequestRegistry.statusListeners.put(requestId, new TransferResponseListener(this, milatroClient, listener));
            String convId = this.convId;
            MilatroPacket request = new MilatroPacket(EventType.CHAT_TRANSFER_RESPONSE);
            RequestHelper.putRequestIds(requestId, request, "requestId", "convId", convId);
            request.put("answer", Boolean.TRUE);
            if (milatroClient.messageHandler != null) {
                milatroClient.messageHandler.enqueue(request);
            }
        }
    }

    /**
     * Reject the request
     *
     * @param milatroClient - Milatro client object
     * @param listener - Status listener
     */
    public void reject(MilatroClient milatroClient, StatusListener listener) {
        if (timedOut) {
            // The timeout error goes through ErrorDispatcher rather than being passed to the
            // listener directly.
            ErrorDispatcher.dispatch(-3, "Request timeout", listener);
            return;
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (listener != null) {
            // Unlike accept(), the listener goes into RequestRegistry.statusListeners.
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        // The packets match those of accept() but with answer false, and the transfer branch
        // registers no wrapper.
        if (requestType == RequestType.NORMAL) {
            String convId = this.convId;
            short channelType = this.channelType.getValue();

            MilatroPacket request = new MilatroPacket(EventType.CHAT_AGENT_RESPONSE);
            RequestHelper.putRequestIds(requestId, request, "requestId", "convId", convId);
            request.put("answer", Boolean.FALSE);
            request.put("channelType", channelType);
            if (milatroClient.messageHandler != null) {
                milatroClient.messageHandler.enqueue(request);
            }
        } else {
            String convId = this.convId;
            MilatroPacket request = new MilatroPacket(EventType.CHAT_TRANSFER_RESPONSE);
            RequestHelper.putRequestIds(requestId, request, "requestId", "convId", convId);
            request.put("answer", Boolean.FALSE);
            if (milatroClient.messageHandler != null) {
                milatroClient.messageHandler.enqueue(request);
            }
        }
    }

}
