/*
 * Holds one client's chat and call session state and exposes the public API on top of it. Most
 * request methods draw a fresh id from the shared counter in RequestRegistry, store the caller's
 * listener under that id (StatusListeners in the shared registry, CallbackListeners in this
 * client's own map), build a MilatroPacket and hand it to the RequestDispatcher, which shares one
 * ConnectionThread with the KeepAliveThread. connect, disconnect, local database reads and
 * setConnectionListener run on a single-thread executor, so they take effect one at a time in
 * submission order. connect first fetches server addresses over HTTP when none are registered;
 * after that, connectToHost opens the socket. A few HTTP calls, for the live chat token, tickets
 * and the chat profile, use one-shot Volley queues together with the small listener classes.
 */
package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.network.tcpclient.MilatroCertificate;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiEndpoints;
import unnamed.ChatDatabase;
import unnamed.ChatRequests;
import unnamed.ConnectionThread;
import unnamed.ConversationOrderComparator;
import unnamed.ErrorDispatcher;
import unnamed.EventType;
import unnamed.KeepAliveThread;
import unnamed.RequestHelper;
import unnamed.AppUtils;
import unnamed.RequestDispatcher;
import unnamed.RequestRegistry;
import unnamed.SdpMessage;
import unnamed.ServerAddressErrorListener;
import unnamed.ServerAddressRegistry;
import unnamed.ServerAddressResponseListener;
import unnamed.ConnectionManager;
import unnamed.SettingsStore;
import unnamed.MilatroPacket;

/**
 * Milatro Client for connecting to Milatro Server
 */
public class MilatroClient {

    /**
     * Rooms waiting for their join reply, by request id; each client has its own, so disconnecting
     * one client clears only its rooms.
     */
    public final ConcurrentHashMap<Integer, MilatroRoom> roomsByNumericId = new ConcurrentHashMap<>();
    /**
     * Token given to connect, stored by connectToHost when a socket connection is started.
     */
    public String accessToken;
    /**
     * Set through setUserId. While it is null, createConversation and getConversationByUserId
     * report an error, and getConversation skips the local database lookup.
     */
    public String userId;

    /**
     * Starts as an empty string rather than null, so getClientTag returns "" until setClientTag is
     * called.
     */
    public String clientTag = "";

    /**
     * Read from or written to shared preferences in the constructor, so it stays the same across
     * app restarts until the app data is cleared. It is also the prefix of locally generated
     * conversation ids.
     */
    public String deviceId;
    public String sessionId;
    public boolean keepSessionId;
    public int serverIndex = -1;
    /**
     * Queues packets for sending. disconnect sets it to null and connectToHost creates a new one,
     * which is why every enqueue site checks for null; while it is null, nothing is sent.
     */
    public RequestDispatcher messageHandler;
    /**
     * Set by setAuthenticated and cleared by disconnect.
     */
    public boolean authenticated;
    /**
     * True from the moment a connect task starts until disconnect or resetConnecting runs. While
     * it is true, further connect calls return at once.
     */
    public boolean connecting;
    /**
     * Read by isConnected. The push token methods refuse to work and report "not connected" while
     * it is false.
     */
    public boolean connected;
    /**
     * Passed into every ConnectionThread that connectToHost builds.
     */
    public boolean trustAllSsl;
    /**
     * Pinned certificates from enableSSLSpinning. They are handed to each new ConnectionThread and
     * stay null if that method is never called.
     */
    public List<MilatroCertificate> certificates;
    public int projectId;
    public final ConcurrentHashMap<Integer, MilatroCall> callsByNumericId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> call2sByNumericId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByStringId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> call2sByStringId = new ConcurrentHashMap<>();
    /**
     * Cleared by disconnect, together with the call and room maps.
     */
    public final ConcurrentHashMap<String, MilatroPacket> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Per publisher id, a first-in first-out queue of every signal whose type is not "sdp", filled
     * by enqueueSignal.
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<SdpMessage>> pendingSignals = new ConcurrentHashMap<>();
    /**
     * Per publisher id, only the most recent "sdp" signal; each new one replaces the old.
     */
    public final ConcurrentHashMap<String, SdpMessage> sdpSignals = new ConcurrentHashMap<>();
    /**
     * Conversations created by createConversation, keyed by the local id generated for them, so a
     * later reply can find the object by that id.
     */
    public final ConcurrentHashMap<String, Conversation> conversationsById = new ConcurrentHashMap<>();

    /**
     * Keep-alive thread that shares the connection with the dispatcher. disconnect stops it and
     * sets it to null, and connectToHost creates a new one when it is null.
     */
    public KeepAliveThread sessionManager;

    /**
     * Wait before a retried address request while backoff is on. requestAccessToken doubles it
     * after each wait, up to maxReconnectDelay, and disconnect resets it to 500.
     */
    public int reconnectDelay = 500;    //miliseconds
    /**
     * Set to 0 by connectToHost and to -1 by resetReconnectAttempts.
     */
    public int reconnectAttempts;
    /**
     * When true, requestAccessToken sleeps for reconnectDelay before it sends. connectToHost and
     * disconnect turn it off, and the static setBackoffEnabled turns it on or off from outside.
     */
    public boolean backoffEnabled;
    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public UserTypingEventListener userTypingListener;

    public Context context;
    /**
     * A single thread, so tasks submitted by connect, disconnect, getConversation, the local
     * queries and clearDb run strictly one after another.
     */
    public final ScheduledExecutorService executor;
    public ConnectionThread connection;
    /**
     * Upper limit for reconnectDelay; with the 500 ms start the waits go 500, 1000, 2000, 4000 and
     * then stay at 5000.
     */
    public int maxReconnectDelay = 5000;    //miliseconds

    /**
     * CallbackListeners of this client keyed by request id. Unlike
     * RequestRegistry.statusListeners, this map is per client.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacksByRequestId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Message> messagesByRequestId = new ConcurrentHashMap<>();
    public int connectCount;

    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracksById = new ConcurrentHashMap<>();
    /**
     * Rooms by name, cleared on disconnect.
     */
    public final ConcurrentHashMap<String, MilatroRoom> roomsByName = new ConcurrentHashMap<>();
    /**
     * Taken from the access token in connect when the token yields a non-blank id. createLiveChat
     * adds it to the packet.
     */
    public String serviceId;

    public final ConcurrentHashMap<String, ChatRequest> chatRequestsById = new ConcurrentHashMap<>();
    public String region;
    public LiveChatEventListener liveChatEventListener;

    /**
     * Restores or creates the persistent device id, creates the dispatcher and keep-alive thread,
     * and touches the chat database. The network is not used until connect.
     */
    public MilatroClient(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);
        // First run only: the id is a fresh random UUID with an "android-" prefix.
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            // commit writes synchronously, so the id is stored before the constructor returns.
            editor.commit();
        }
        messageHandler = new RequestDispatcher(this);
        sessionManager = new KeepAliveThread();
        // The returned instance is not kept; the call is made so the database singleton exists
        // before the first query.
        ChatDatabase.getInstance(context);
    }

    /**
     * Static accessors for code that holds the client as an argument. They read and write the same
     * fields as the instance methods.
     */
    public static boolean isConnectingOf(MilatroClient client) {
        return client.connecting;
    }

    public static MilatroConnectionListener getConnectionListenerOf(MilatroClient client) {
        return client.connectionListener;
    }

    public static void setBackoffEnabled(MilatroClient client, boolean backoffEnabled) {
        client.backoffEnabled = backoffEnabled;
    }

    /**
     * Buffers a media signal for a publisher id, keeping the latest one of type "sdp" and every
     * other signal in arrival order. For example, two "sdp" messages followed by one other message
     * leave one entry in sdpSignals and one queued message.
     */
    public final void enqueueSignal(String pubId, SdpMessage message) {
        // SDP messages keep only the latest one, other signals are queued
        if (message.type.equals("sdp")) {
            sdpSignals.put(pubId, message);
        } else {
            LinkedBlockingQueue<SdpMessage> queue = pendingSignals.get(pubId);
            // The first non-sdp signal for a publisher creates its queue, and later signals are
            // appended.
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                queue.add(message);
                pendingSignals.put(pubId, queue);
            } else {
                queue.add(message);
            }
        }
    }

    /**
     * @return boolean connection status
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends an arbitrary JSON payload to one user. The listener learns the outcome through the
     * request id registered here.
     */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        int requestId;
        // The counter is static and shared by every client, so the lock gives each request a
        // distinct id even when several threads call at once.
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        // Registered before the packet is queued, so the listener is already findable by its id
        // when the packet is sent.
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CUSTOM_MESSAGE);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "toUser", toUserId);
        packet.put("message", message);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Clears the connecting flag, so the next connect call is no longer ignored.
     */
    public final void resetConnecting() {
        connecting = false;
    }

    public final void resetConnectCount() {
        this.connectCount = 0;
    }

    /**
     * Returns the connecting flag: true from the start of a connect until disconnect or
     * resetConnecting, whatever the socket is doing.
     */
    public boolean isAlreadyConnected() {
        return connecting;
    }

    public final List<MilatroCertificate> getCertificates() {
        return certificates;
    }

    /**
     * Certificates are read only when a connection is built, so they apply from the next
     * connectToHost onward.
     */
    public void enableSSLSpinning(List<MilatroCertificate> certificates) {
        this.certificates = certificates;
    }

    public final KeepAliveThread getSessionManager() {
        return sessionManager;
    }

    public final String getClientTag() {
        return clientTag;
    }

    public final void setClientTag(String clientTag) {
        this.clientTag = clientTag;
    }

    public final MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public final Context getContext() {
        return context;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final ScheduledExecutorService getExecutor() {
        return executor;
    }

    public final RequestDispatcher getMessageHandler() {
        return messageHandler;
    }

    public final ConnectionThread getConnection() {
        return connection;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final boolean isAuthenticated() {
        return authenticated;
    }

    public final boolean isTrustAllSsl() {
        return trustAllSsl;
    }

    /**
     * Sets the counter to -1, whereas connectToHost sets it to 0.
     */
    public final void resetReconnectAttempts() {
        reconnectAttempts = -1;
    }

    public final void setAuthenticated() {
        authenticated = true;
    }

    public final void setConnected() {
        connected = true;
    }

    public final void setConnection(ConnectionThread connection) {
        this.connection = connection;
    }

    public final ConcurrentHashMap<String, MilatroCall> getCallsByStringId() {
        return callsByStringId;
    }

    public final ConcurrentHashMap<String, MilatroCall2> getCall2sByStringId() {
        return call2sByStringId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Starts a connection in the background and returns at once; progress is reported through the
     * connection listener.
     */
    public void connect(String accessToken) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check and the set both run on the single executor thread, so of two connect
                // calls only the first gets through until the flag is cleared.
                if (MilatroClient.this.connecting) {
                    return;
                }
                MilatroClient.this.connecting = true;
                // The previous serviceId is kept when the token yields no id.
                String id = AppUtils.getServiceIdFromToken(accessToken);
                if (!AppUtils.isBlank(id)) {
                    serviceId = id;
                }
                // Without registered server addresses, the addresses are fetched over HTTP first.
                // Otherwise the first registered address is used directly.
                if (ServerAddressRegistry.addresses.isEmpty()) {
                    requestAccessToken(MilatroClient.this, accessToken);
                } else {
                    connectToHost(MilatroClient.this, accessToken);
                }
            }
        });
    }

    /**
     * Tears down this client's session on the executor, after any connect already queued. Maps of
     * calls, rooms and pending requests are emptied and the worker threads are told to stop.
     */
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callsByStringId.clear();
                call2sByStringId.clear();
                callsByNumericId.clear();
                pendingRequests.clear();
                roomsByNumericId.clear();
                roomsByName.clear();
                // Resets the backoff so the next retry sequence starts again at 500 ms.
                reconnectDelay = 500;    //miliseconds
                backoffEnabled = false;
                // The dispatcher, keep-alive thread and connection are stopped and dropped inside
                // one block under the shared RequestRegistry.stateLock.
                synchronized (RequestRegistry.stateLock) {
                    if (messageHandler != null) {
                        // running = false lets the dispatcher loop end. Setting the field to null
                        // makes connectToHost build a fresh dispatcher next time.
                        messageHandler.running = false;
                        messageHandler = null;
                    }
                    if (sessionManager != null) {
                        sessionManager.running = false;
                        sessionManager = null;
                    }
                    if (connection != null) {
                        if (connection.owner != null) {
                            // Marks the connection's owner inactive before the socket is closed.
                            connection.owner.active = false;
                        }
                        // Resources are closed only when the socket is open and both flags report
                        // connected. Otherwise the connection is just dropped.
                        if (connection.socket != null && connection.connected && connection.socket.isConnected()
                                && !connection.socket.isClosed()) {

                            connection.closeResources();
                        }
                        connection = null;
                    }
                }
                // Cleared at the end of the task, so a connect queued after this disconnect passes
                // its connecting check.
                connecting = false;
                authenticated = false;
            }
        });
    }

    /**
     * Opens the socket connection to the first registered address, sharing one new
     * ConnectionThread among the dispatcher and the keep-alive thread. It needs
     * ServerAddressRegistry.addresses to be non-empty, since get(0) throws otherwise; connect
     * checks this before calling.
     */
    public static void connectToHost(MilatroClient client, String accessToken) {
        client.backoffEnabled = false;
        SocketAddress address = ServerAddressRegistry.addresses.get(0);
        client.reconnectAttempts = 0;
        // Records which address this attempt used.
        ServerAddressRegistry.lastAddress = address;
        client.accessToken = accessToken;
        String host = address.getIp();
        String ipV4Address = "";
        String ipV6Address = "";
        try {
            // Resolves the host name. When several addresses come back, the last one of each
            // family wins because the loop overwrites. A failure leaves both strings empty, and
            // the original host name is then kept.
            InetAddress[] inetAddresses = InetAddress.getAllByName(address.getIp());
            if (inetAddresses != null) {
                for (InetAddress inetAddress : inetAddresses) {
                    if (inetAddress != null) {
                        if (inetAddress instanceof Inet4Address) {
                            ipV4Address = inetAddress.getHostAddress();
                        } else if (inetAddress instanceof Inet6Address) {
                            ipV6Address = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean hasLocalIpv4 = false;
        try {
            // Scans the device's own interfaces to judge whether it has a usable IPv4 address.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en != null) {
                while (en.hasMoreElements()) {
                    NetworkInterface ni = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                    if (enumIpAddr != null) {
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress != null) {
                                if (!inetAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                    hasLocalIpv4 = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Use the IPv4 address when the device has a short (IPv4) address, else the IPv6 one
        if (hasLocalIpv4) {
            // For example, when the device has an IPv4 address but the host resolved only to IPv6,
            // ipV4Address is blank and the original host name is used.
            host = !AppUtils.isBlank(ipV4Address) ? ipV4Address : host;
        } else {
            host = !AppUtils.isBlank(ipV6Address) ? ipV6Address : host;
        }
        // Both threads were set to null by disconnect, so they are recreated here before the new
        // connection is attached.
        if (client.messageHandler == null) {
            client.messageHandler = new RequestDispatcher(client);
        }
        if (client.sessionManager == null) {
            client.sessionManager = new KeepAliveThread();
        }
        ConnectionManager config = new ConnectionManager(client);

        // The boolean true is passed in every case, along with the address's SSL accepted IP, the
        // pinned certificates and the trust-all setting.
        ConnectionThread connection = new ConnectionThread(config, host, address.getPort(), true, address.getSslAcceptedIP(), client.certificates, client.trustAllSsl);
        // All three references point at the same new connection before any thread starts, so
        // packets queued from now on go through it.
        client.connection = connection;
        client.messageHandler.connection = connection;
        client.sessionManager.connection = connection;
        try {
            // A dispatcher that is still running is not started again (a Thread may be started
            // only once); it keeps running and uses the new connection set above.
            if (!client.messageHandler.running) {
                client.messageHandler.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Exceptions from starting are only logged. The connection reports its own progress
            // through the ConnectionManager built above.
            client.connection.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the server address list over HTTP for the given token. The reply and any error go to
     * ServerAddressResponseListener and ServerAddressErrorListener, which receive this client and
     * the token.
     */
    public static void requestAccessToken(final MilatroClient client, final String accessToken) {
        // Back off before retrying
        if (client.backoffEnabled) {
            try {
                // Sleeps on the calling thread. When called from connect that is the executor
                // thread, so tasks queued behind it, such as disconnect, wait out the delay too.
                Thread.sleep(client.reconnectDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(MilatroClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Example: starting from 500, successive retries wait 500, 1000, 2000 and 4000 ms, and
            // then 5000 once the doubled 8000 is capped.
            client.reconnectDelay *= 2;
            if (client.reconnectDelay > client.maxReconnectDelay) {
                client.reconnectDelay = client.maxReconnectDelay;
            }
        }

        String requestUrl = ApiEndpoints.getInstance().accessTokenUrl();
        // The token is appended to the query string as is.
        requestUrl += "?access_token=" + accessToken;

        // A new Volley queue is created on every call, and stopped once its request finishes.
        RequestQueue queue = Volley.newRequestQueue(client.context);
        // Stopping the queue once its single request finishes releases the queue's worker threads;
        // without this, every call would leave a queue running.
        queue.addRequestFinishedListener(finished -> queue.stop());
        Response.Listener<JSONObject> listener = new ServerAddressResponseListener(client, accessToken);
        Response.ErrorListener errorListener = new ServerAddressErrorListener(client, accessToken);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                requestUrl, null, listener, errorListener);
        queue.add(request);
    }

    /**
     * Goes through the executor, so the listener is replaced only after tasks already queued, such
     * as a pending connect, have run.
     */
    public void setConnectionListener(final MilatroConnectionListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectionListener = listener;
            }
        });
    }

    /**
     * Unlike setConnectionListener, these setters take effect immediately on the calling thread.
     */
    public void setChangeEventListener(ChangeEventListener listener) {
        this.changeEventListener = listener;
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        this.liveChatEventListener = listener;
    }

    public void setUserTypingEventListener(UserTypingEventListener listener) {
        this.userTypingListener = listener;
    }

    /**
     * @param list
     */
    public void setHost(List<SocketAddress> list) {
        // The address registry is static, so this replaces the list for every client in the
        // process. connect checks it to decide whether the HTTP address fetch can be skipped.
        if (!ServerAddressRegistry.addresses.isEmpty()) {
            ServerAddressRegistry.addresses.clear();
        }
        ServerAddressRegistry.addresses.addAll(list);
    }

    public void setTrustAllSsl(boolean isTrust) {
        this.trustAllSsl = isTrust;
    }

    /**
     * Sends a block request for one user. A null userId sends the packet without the "blockUser"
     * field.
     */
    public void blockUser(String userId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_BLOCK_USER);
        packet.put("requestId", requestId);
        if (userId != null) {
            packet.put("blockUser", userId);
        }

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    public void changeAttribute(String attribute, String value, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CHANGE_ATTRIBUTE);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "attribute", attribute);
        packet.put("value", value);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Uses the same event type as blockUser but puts the id under "block_group_invite". A null
     * userId leaves the field out.
     */
    public void preventAddingToGroup(String userId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_BLOCK_USER);
        packet.put("requestId", requestId);
        if (userId != null) {
            packet.put("block_group_invite", userId);
        }

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Registers a push token only while connected. An empty token or no connection is reported at
     * once with code -1, and then nothing is stored or sent.
     */
    public void registerPushToken(String token, StatusListener listener) {
        if (isConnected()) {
            // A token made only of whitespace counts as empty.
            if (token == null || token.trim().length() == 0) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Device token can not empty", listener);
                }
                return;
            } else {
                String packageName = context.getPackageName();
                // One stored registration per app package, e.g. "push_register_com.example.app".
                String key = "push_register_" + packageName;

                // Called before SettingsStore.editor is used below, so that the static editor is
                // available.
                SettingsStore.getInstance(context);
                String value = null;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("token", token);
                    obj.put("status", "registering");
                    value = obj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The token is saved with status "registering" before the request is sent, so the
                // attempt is recorded even if no reply arrives.
                SettingsStore.editor.putString(key, value);
                SettingsStore.editor.commit();

                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                // ChatRequests builds and queues the packet with the id and listener prepared
                // here.
                ChatRequests.registerPushToken(requestId, this, token, packageName);
            }
        } else {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "MilatroClient not connected.", listener);
            }
        }
    }

    /**
     * Like registerPushToken, but it builds the packet itself and marks it so that other
     * registrations for the listed package names are removed. The token must be non-blank and the
     * list non-empty, and both checks run only while connected.
     */
    public void registerPushTokenAndDeleteOthers(String token, List<String> packageNames, StatusListener listener) {
        if (isConnected()) {
            if (AppUtils.isBlank(token)) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Device token can not empty", listener);
                }
                return;
            } else if (packageNames == null || packageNames.isEmpty()) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Package names can not empty", listener);
                }
                return;
            } else {
                String packageName = context.getPackageName();
                String key = "push_register_" + packageName;

                SettingsStore.getInstance(context);
                String value = null;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("token", token);
                    obj.put("status", "registering");
                    value = obj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SettingsStore.editor.putString(key, value);
                SettingsStore.editor.commit();

                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                MilatroPacket packet = new MilatroPacket(EventType.PUSH_DEVICE_TOKEN_REGISTER);
                packet.put("requestId", requestId);
                // Fixed values sent with every registration from this method: deviceType 2,
                // production and voip true, deleteOthers true.
                packet.put("deviceType", 2);
                packet.put("production", true);
                packet.put("voip", true);
                packet.put("packageName", packageName);
                packet.put("deviceToken", token);
                packet.put("deleteOthers", true);
                if (packageNames != null && packageNames.size() > 0) {
                    // The names are copied in list order, e.g. ["com.a", "com.b"] becomes the JSON
                    // array ["com.a","com.b"].
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < packageNames.size(); i++) {
                        jsonArray.put(packageNames.get(i));
                    }
                    packet.put("packageNames", jsonArray);
                }

                if (messageHandler != null && !AppUtils.isBlank(token)) {
                    messageHandler.enqueue(packet);
                }
            }
        } else {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "MilatroClient not connected.", listener);
            }
        }
    }

    /**
     * Records the token in a persistent list of pending unregistrations, then asks the server to
     * unregister it. It works only while connected and with a non-empty token.
     */
    public void unregisterPushToken(String token, StatusListener listener) {
        if (isConnected()) {
            if (token == null || token.trim().length() == 0) {
                if (listener != null) {
                    ErrorDispatcher.dispatch(-1, "Device token can not empty", listener);
                }
                return;
            } else {
                String packageName = context.getPackageName();

                // Tag built from the package, project and user, e.g. "com.example.app.12.u1" for
                // project 12 and user u1.
                String pushUnregisterTag = packageName + "." + projectId + "." + userId;
                SettingsStore.getInstance(context);
                SharedPreferences prefs = SettingsStore.preferences;
                JSONArray arr = null;
                // Any existing list is extended, so each call adds one more record; two calls for
                // the same token store two entries.
                String pushUnregister = prefs.getString("push_unregister", null);
                if (pushUnregister != null) {
                    try {
                        // If the stored text is not a valid JSON array, arr stays null and the
                        // stored value is left unchanged.
                        arr = new JSONArray(pushUnregister);
                        JSONObject obj = new JSONObject();
                        obj.put("token", token);
                        obj.put("user_id", userId);
                        obj.put("project_id", projectId);
                        obj.put("user_name", pushUnregisterTag);
                        arr.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    arr = new JSONArray();
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", token);
                        obj.put("user_id", userId);
                        obj.put("project_id", projectId);
                        obj.put("user_name", pushUnregisterTag);
                        arr.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (arr != null) {
                    SettingsStore.editor.putString("push_unregister", arr.toString());
                    SettingsStore.editor.commit();
                }
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }

                // The request is sent whether or not the local record was written.
                ChatRequests.unregisterPushToken(this, token, packageName, userId, projectId, requestId);
            }
        } else {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "MilatroClient not connected.", listener);
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Same as the three-argument form without custom data.
     */
    public void createLiveChat(String name, CallbackListener<Conversation> listener) {
        createLiveChat(name, null, listener);
    }

    /**
     * Creates a group conversation with no participants, tagged with this client's serviceId when
     * one is known. The resulting Conversation reaches lsn through its request id.
     */
    public void createLiveChat(String name, String customData, CallbackListener<Conversation> lsn) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            callbacksByRequestId.put(requestId, lsn);
        }
        //create conversation
        String serviceId = this.serviceId;
        // The local id combines the device id and the current time in milliseconds, e.g.
        // "android-<uuid>-conversation-12345". Two calls within the same millisecond get the same
        // id.
        String localId = deviceId + "-conversation-" + System.currentTimeMillis();
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_CREATE_CONVERSATION);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "localDbId", localId);
        // Live chats are sent as non-distinct groups with an empty participants array.
        packet.put("distinct", false);
        packet.put("isGroup", true);
        packet.put("name", name);
        packet.put("participants", new JSONArray());
        if (customData != null) {
            packet.put("customData", customData);
        }
        if (!AppUtils.isBlank(serviceId)) {
            packet.put("serviceId", serviceId);
        }

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    public void createConversation(List<User> members, CallbackListener<Conversation> listener) {
        createConversation(members, null, listener);
    }

    /**
     * Builds a Conversation from the members and options, caches it by local id, and sends a
     * create request. The caller's own id is always among the participants sent in
     * participantsInfo.
     */
    public void createConversation(List<User> members, ConversationOptions options, CallbackListener<Conversation> lsn) {
        if (userId == null) {
            lsn.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }
        String name = "";
        boolean isGroup = false;
        boolean distinct = false;
        String oaId = "";
        String customData = "";
        String creator = "";
        // Without options the conversation is a non-distinct one-to-one chat with empty name,
        // oaId, custom data and creator.
        if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            distinct = options.isDistinct();
            oaId = options.getOaId();
            customData = options.getCustomData();
            creator = options.getCreatorId();
        }
        if (name == null) {
            name = "";
        }
        boolean has = false;
        // Adds the caller's own user when the list lacks it. This changes the caller's list, which
        // must therefore be modifiable.
        for (int i = 0; i < members.size(); i++) {
            String otherId = members.get(i).getUserId();
            if (otherId != null && otherId.equals(userId)) {
                has = true;
                break;
            }
        }
        if (!has) {
            User user = new User(userId);
            members.add(user);
        }
        String localId = deviceId + "-conversation-" + System.currentTimeMillis();
        final Conversation conversation = new Conversation();
        conversation.clientId = userId;
        conversation.setName(name);
        conversation.group = isGroup;
        conversation.distinct = distinct;
        conversation.participants = members;
        conversation.localId = localId;
        conversation.oaId = oaId;
        conversation.customData = customData;
        conversation.creator = creator;

        // Cached before sending, keyed by the same local id that goes out as "localDbId".
        conversationsById.put(localId, conversation);

        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            callbacksByRequestId.put(requestId, lsn);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", conversation.getLocalId());
        packet.put("distinct", conversation.isDistinct());
        packet.put("isGroup", conversation.isGroup());
        packet.put("name", conversation.getName() == null ? "" : conversation.getName());

        JSONArray participantsInfo = new JSONArray();
        JSONArray participants = new JSONArray();
        String clientId = conversation.getClientId();
        for (User item : conversation.getParticipants()) {
            String participant = item.getUserId();
            JSONObject object = new JSONObject();
            try {
                object.put("userId", participant);
                object.put("display_name", item.getName());
                object.put("avatar_url", item.getAvatarUrl());
                participantsInfo.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // True when the participant differs from the client id or either one is null. The own
            // id is therefore left out of "participants" but kept in "participantsInfo". Example:
            // members u2 and u1 with own id u1 give participants ["u2"] and participantsInfo
            // entries for both.
            boolean selfInParticipants = (participant == null || clientId == null || !participant.equals(clientId));
            if (selfInParticipants) {
                participants.put(item.getUserId());
            }
        }

        packet.put("participants", participants);
        packet.put("participantsInfo", participantsInfo);
        packet.put("oaId", conversation.getOaId());
        packet.put("customData", conversation.getCustomData());
        packet.put("creatorId", conversation.getCreator());

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * The short overloads pass false for the flag and null for oaId. The "After" forms ask for the
     * range from datetime to Long.MAX_VALUE.
     */
    public void getConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> rsl) {
        getConversationsAfter(datetime, count, false, null, rsl);
    }

    public void getConversationsAfter(long datetime, int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        getConversationsAfter(datetime, count, false, oaId, rsl);
    }

    /**
     * "Before" forms ask for the range from 0 to datetime.
     */
    public void getConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> rsl) {
        getConversationsBefore(datetime, count, false, null, rsl);
    }

    public void getConversationsBefore(long datetime, int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        getConversationsBefore(datetime, count, false, oaId, rsl);
    }

    /**
     * "Last" forms use the full range from 0 to Long.MAX_VALUE, limited only by count.
     */
    public void getLastConversations(int count, CallbackListener<List<Conversation>> rsl) {
        getLastConversations(count, false, null, rsl);
    }

    public void getLastConversations(int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        getLastConversations(count, false, oaId, rsl);
    }

    public void getLastUnreadConversations(int count, CallbackListener<List<Conversation>> rsl) {
        getLastUnreadConversations(count, null, rsl);
    }

    /**
     * Same full range as getLastConversations, but with the unread flag set to true and the first
     * flag false.
     */
    public void getLastUnreadConversations(int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, false, true, oaId,
                null, null);
    }

    public void getUnreadConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> rsl) {
        getUnreadConversationsAfter(datetime, count, null, rsl);
    }

    /**
     * From datetime upward, unread only.
     */
    public void getUnreadConversationsAfter(long datetime, int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, false,
                true, oaId, null, null);
    }

    public void getUnreadConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> rsl) {
        getUnreadConversationsBefore(datetime, count, null, rsl);
    }

    /**
     * From 0 up to datetime, unread only.
     */
    public void getUnreadConversationsBefore(long datetime, int count, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, datetime, count, false, true, oaId,
                null, null);
    }

    public void getConversationsAfter(long datetime, int count, boolean isDate, CallbackListener<List<Conversation>> rsl) {
        getConversationsAfter(datetime, count, isDate, null, rsl);
    }

    /**
     * From datetime to Long.MAX_VALUE. The isDate flag is passed through and the unread flag is
     * false.
     */
    public void getConversationsAfter(long datetime, int count, boolean isDate, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, isDate, false,
                oaId, null, null);
    }

    /**
     * The filter's isDeleted value goes into the slot the other overloads fill with isDate, and
     * its channel types and chat status fill the last two arguments, which are null elsewhere.
     */
    public void getConversationsAfter(long datetime, int count, ConversationFilter filter, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, datetime, Long.MAX_VALUE, count, filter.isDeleted(),
                filter.isUnread(), filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    public void getConversationsBefore(long datetime, int count, boolean isDate, CallbackListener<List<Conversation>> rsl) {
        getConversationsBefore(datetime, count, isDate, null, rsl);
    }

    /**
     * From 0 up to datetime, with isDate passed through.
     */
    public void getConversationsBefore(long datetime, int count, boolean isDate, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, datetime, count, isDate, false, oaId,
                null, null);
    }

    /**
     * Same mapping of filter fields as the filter form of getConversationsAfter, over the range 0
     * to datetime.
     */
    public void getConversationsBefore(long datetime, int count, ConversationFilter filter, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, datetime, count, filter.isDeleted(), filter.isUnread(),
                filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    public void getLastConversations(int count, boolean isDate, CallbackListener<List<Conversation>> rsl) {
        getLastConversations(count, isDate, null, rsl);
    }

    /**
     * Full range, limited by count, with isDate passed through.
     */
    public void getLastConversations(int count, boolean isDate, String oaId, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, isDate, false,
                oaId, null, null);
    }

    /**
     * Full range, with every filter field passed on.
     */
    public void getLastConversations(int count, ConversationFilter filter, CallbackListener<List<Conversation>> rsl) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (rsl != null) {
            callbacksByRequestId.put(requestId, rsl);
        }
        ChatRequests.loadConversations(requestId, this, 0, Long.MAX_VALUE, count, filter.isDeleted(),
                filter.isUnread(), filter.getOaId(), filter.getChannelTypes(), filter.getFilterChatStatus());
    }

    /**
     * First looks in the local database, and only then asks the server. A local hit answers
     * directly and drops the registered request id again.
     */
    public void getConversation(String convId, CallbackListener<Conversation> lsn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (lsn != null) {
                    callbacksByRequestId.put(requestId, lsn);
                }

                Conversation conversation = null;
                // Local lookup needs the current user id. Before setUserId, the request always
                // goes to the server.
                if (userId != null) {
                    conversation = ChatDatabase.getInstance(context).getConversation(convId, userId);
                }
                if (conversation != null) {
                    // The id registered above is not needed for a local hit, so it is removed to
                    // keep the map from holding a callback that will never be answered.
                    callbacksByRequestId.remove(requestId);
                    if (lsn != null) {
                        lsn.onSuccess(conversation);
                    }
                } else {
                    MilatroPacket packet = new MilatroPacket(EventType.GET_CONVERSATION);
                    // Sent as the single id string under "convIds".
                    packet.put("convIds", convId);
                    packet.put("requestId", requestId);
                    if (messageHandler != null) {
                        messageHandler.enqueue(packet);
                    }
                }
            }
        });
    }

    /**
     * Same request as the server branch of getConversation, with the local database skipped.
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> lsn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                if (lsn != null) {
                    callbacksByRequestId.put(requestId, lsn);
                }

                MilatroPacket packet = new MilatroPacket(EventType.GET_CONVERSATION);
                packet.put("convIds", convId);
                packet.put("requestId", requestId);
                if (messageHandler != null) {
                    messageHandler.enqueue(packet);
                }
            }
        });
    }

    /**
     * Asks for the conversation between the caller and one other user, sending the pair [own id,
     * otherId] as participants.
     */
    public void getConversationByUserId(String otherId, CallbackListener<Conversation> lsn) {
        if (userId == null) {
            lsn.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
            return;
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            callbacksByRequestId.put(requestId, lsn);
        }
        JSONArray participants = new JSONArray();
        participants.put(userId);
        participants.put(otherId);

        MilatroPacket packet = new MilatroPacket(EventType.CHAT_CONVERSATION_FOR_USERS);
        packet.put("requestId", requestId);
        packet.put("participants", participants);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Requests the total unread count; the Integer result reaches the listener through its request
     * id.
     */
    public void getTotalUnread(CallbackListener<Integer> listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            callbacksByRequestId.put(requestId, listener);
        }

        MilatroPacket packet = new MilatroPacket(EventType.CHAT_UNREAD_CONVERSATION_COUNT);
        packet.put("requestId", requestId);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Reads this user's stored conversations of the given channel types from SQLite on the
     * executor, grouping joined member rows back into Conversation objects. clearAll chooses ended
     * (true) or not-ended (false) conversations.
     */
    public void getLocalConversationsByChannelType(String clientId, boolean clearAll, List<Conversation.ChannelType> channelTypes, CallbackListener<List<Conversation>> lsn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (clientId == null) {
                    lsn.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                if (channelTypes == null) {
                    lsn.onError(new MilatroError(-1, "Channel type is null."));
                    return;
                }
                // Builds the IN list from the channel values, e.g. values 1 and 3 give "1,3," and
                // the trailing comma is cut off to leave "1,3".
                String channelType = "";
                for (int i = 0; i < channelTypes.size(); i++) {
                    channelType = channelType + channelTypes.get(i).getValue() + ",";
                }
                if (!AppUtils.isBlank(channelType)) {
                    channelType = channelType.substring(0, channelType.length() - 1);
                }
                ChatDatabase db = ChatDatabase.getInstance(context);
                // Maps clearAll to the ended column: 1 when true, 0 when false.
                int ended = clearAll ? 1 : 0;
                List<Conversation> conversations = new ArrayList<>();
                // The channel list is spliced into the SQL text from the types' numeric values,
                // while the user id and the ended flag are bound as arguments.
                String query = "SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.type in ("
                        + channelType
                        + ") AND conversations.ended = ? ORDER BY conversations.conversation_id, members.user_id ASC";
                String[] args = {clientId, String.valueOf(ended)};
                Cursor cursor = db.readDb.rawQuery(query, args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // One row per member, rows of a conversation are consecutive
                        do {
                            // Column indexes follow the join: 0 to 28 come from conversations, 29
                            // to 31 are the member's conversation_id, user_id and role, and 32
                            // onward come from users, so name is 34 and avatar 35.
                            String conversationId = cursor.getString(2);
                            String memberId = cursor.getString(30);
                            if (conversations.size() > 0) {
                                Conversation last = conversations.get(conversations.size() - 1);
                                // Works only because rows are ordered by conversation_id. A row
                                // belonging to the last built conversation becomes another member
                                // of it.
                                if (conversationId.equals(last.getId())) {
                                    // Extra members get only role, name and avatar. The full
                                    // profile fields are filled only for the member on a
                                    // conversation's first row.
                                    User member = new User(memberId);
                                    member.setRole(User.Role.getRole(cursor.getString(31)));
                                    member.setName(cursor.getString(34));
                                    member.setAvatarUrl(cursor.getString(35));
                                    if (last.participants == null) {
                                        last.participants = new ArrayList<>();
                                    }
                                    last.participants.add(member);
                                    // In a do-while loop, continue jumps to the while condition,
                                    // so the cursor still advances.
                                    continue;
                                }
                            }
                            Conversation conversation = new Conversation();
                            conversation.statusCode = cursor.getInt(0);
                            conversation.localId = cursor.getString(1);
                            conversation.id = conversationId;
                            conversation.setName(cursor.getString(3));
                            conversation.group = cursor.getInt(4) == 1;
                            conversation.distinct = cursor.getInt(5) == 1;
                            conversation.clientId = cursor.getString(6);
                            conversation.createAt = cursor.getLong(7);
                            conversation.lastMsgSender = cursor.getString(8);
                            conversation.lastMsg = cursor.getString(9);
                            conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                            conversation.totalUnread = cursor.getInt(11);
                            conversation.creator = cursor.getString(12);
                            conversation.lastTimeNewMsg = cursor.getLong(13);
                            conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                            conversation.type = Conversation.Type.getType(cursor.getInt(15));
                            conversation.state = Conversation.State.getState(cursor.getInt(16));
                            conversation.lastMsgSeq = cursor.getInt(17);
                            conversation.lastMsgId = cursor.getString(18);
                            conversation.updateAt = cursor.getLong(19);
                            conversation.lastMsgSenderName = cursor.getString(20);
                            conversation.lastMsgSeqReceived = cursor.getLong(21);
                            conversation.pinnedMsgId = cursor.getString(22);
                            conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                            conversation.ended = cursor.getInt(24) == 1;
                            conversation.oaId = cursor.getString(25);
                            conversation.customData = cursor.getString(26);
                            conversation.text = cursor.getString(27);
                            conversation.lastMsgSenderAvatar = cursor.getString(28);
                            // The member from the conversation's first row becomes the first
                            // participant, with every profile field from the users columns.
                            ArrayList<User> members = new ArrayList<>();
                            User user = new User(memberId);
                            user.setRole(User.Role.getRole(cursor.getString(31)));
                            user.setName(cursor.getString(34));
                            user.setAvatarUrl(cursor.getString(35));
                            user.setEmail(cursor.getString(36));
                            user.setPhone(cursor.getString(37));
                            user.setLocation(cursor.getString(38));
                            user.setBrowser(cursor.getString(39));
                            user.setPlatform(cursor.getString(40));
                            user.setDevice(cursor.getString(41));
                            user.setIpAddress(cursor.getString(42));
                            user.setHostName(cursor.getString(43));
                            user.setUserAgent(cursor.getString(44));
                            members.add(user);
                            conversation.participants = members;
                            conversations.add(conversation);
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // The SQL order exists only for grouping, so the final order comes from
                // ConversationOrderComparator.
                Collections.sort(conversations, new ConversationOrderComparator());
                // An empty result is reported as error -3 rather than as an empty list.
                if (conversations.size() > 0) {
                    if (lsn != null) {
                        lsn.onSuccess(conversations);
                    }
                } else {
                    if (lsn != null) {
                        lsn.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Without an oaId, the query returns all of the user's conversations, minus official account
     * ones the user did not create.
     */
    public void getLocalConversations(String clientId, CallbackListener<List<Conversation>> lsn) {
        getLocalConversations(clientId, null, lsn);
    }

    public void getLocalConversations(String clientId, String oaId, CallbackListener<List<Conversation>> lsn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reported through lsn on the executor thread, so lsn must not be null here.
                if (clientId == null) {
                    lsn.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                List<Conversation> conversations = new ArrayList<>();
                // With an oaId, the SQL keeps only that account's conversations and no creator
                // check is applied.
                if (oaId != null) {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    conversations = new ArrayList<>();
                    String[] args = {clientId, oaId};
                    // Same join and column layout as getLocalConversationsByChannelType, filtered
                    // by user and oa_id.
                    Cursor cursor = db.readDb.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? AND conversations.oa_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            args);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // One row per member, rows of a conversation are consecutive
                            do {
                                String conversationId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                if (conversations.size() > 0) {
                                    Conversation last = conversations.get(conversations.size() - 1);
                                    // Relies on the ORDER BY keeping a conversation's rows
                                    // together; later rows add members with role, name and avatar
                                    // only.
                                    if (conversationId.equals(last.getId())) {
                                        User member = new User(memberId);
                                        member.setRole(User.Role.getRole(cursor.getString(31)));
                                        member.setName(cursor.getString(34));
                                        member.setAvatarUrl(cursor.getString(35));
                                        if (last.participants == null) {
                                            last.participants = new ArrayList<>();
                                        }
                                        last.participants.add(member);
                                        // Skips to moveToNext through the do-while condition.
                                        continue;
                                    }
                                }
                                Conversation conversation = new Conversation();
                                conversation.statusCode = cursor.getInt(0);
                                conversation.localId = cursor.getString(1);
                                conversation.id = conversationId;
                                conversation.setName(cursor.getString(3));
                                conversation.group = cursor.getInt(4) == 1;
                                conversation.distinct = cursor.getInt(5) == 1;
                                conversation.clientId = cursor.getString(6);
                                conversation.createAt = cursor.getLong(7);
                                conversation.lastMsgSender = cursor.getString(8);
                                conversation.lastMsg = cursor.getString(9);
                                conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                conversation.totalUnread = cursor.getInt(11);
                                conversation.creator = cursor.getString(12);
                                conversation.lastTimeNewMsg = cursor.getLong(13);
                                conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                conversation.state = Conversation.State.getState(cursor.getInt(16));
                                conversation.lastMsgSeq = cursor.getInt(17);
                                conversation.lastMsgId = cursor.getString(18);
                                conversation.updateAt = cursor.getLong(19);
                                conversation.lastMsgSenderName = cursor.getString(20);
                                conversation.lastMsgSeqReceived = cursor.getLong(21);
                                conversation.pinnedMsgId = cursor.getString(22);
                                conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                conversation.ended = cursor.getInt(24) == 1;
                                conversation.oaId = cursor.getString(25);
                                conversation.customData = cursor.getString(26);
                                conversation.text = cursor.getString(27);
                                conversation.lastMsgSenderAvatar = cursor.getString(28);
                                ArrayList<User> members = new ArrayList<>();
                                User user = new User(memberId);
                                user.setRole(User.Role.getRole(cursor.getString(31)));
                                user.setName(cursor.getString(34));
                                user.setAvatarUrl(cursor.getString(35));
                                user.setEmail(cursor.getString(36));
                                user.setPhone(cursor.getString(37));
                                user.setLocation(cursor.getString(38));
                                user.setBrowser(cursor.getString(39));
                                user.setPlatform(cursor.getString(40));
                                user.setDevice(cursor.getString(41));
                                user.setIpAddress(cursor.getString(42));
                                user.setHostName(cursor.getString(43));
                                user.setUserAgent(cursor.getString(44));
                                members.add(user);
                                conversation.participants = members;
                                conversations.add(conversation);
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Sorted after grouping, because the SQL order is by id only.
                    Collections.sort(conversations, new ConversationOrderComparator());
                } else {
                    ChatDatabase db = ChatDatabase.getInstance(context);
                    conversations = new ArrayList<>();
                    String[] args = {clientId};
                    // Same join, filtered only by the user id.
                    Cursor cursor = db.readDb.rawQuery("SELECT conversations.*, members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id WHERE conversations.user_id = ? ORDER BY conversations.conversation_id, members.user_id ASC",
                            args);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // One row per member, rows of a conversation are consecutive
                            do {
                                String conversationId = cursor.getString(2);
                                String memberId = cursor.getString(30);
                                if (conversations.size() > 0) {
                                    Conversation last = conversations.get(conversations.size() - 1);
                                    // Member rows of a conversation that was filtered out below
                                    // fail this check, because it was never added, so they reach
                                    // the construction code again and are tested against the same
                                    // rule.
                                    if (conversationId.equals(last.getId())) {
                                        User member = new User(memberId);
                                        member.setRole(User.Role.getRole(cursor.getString(31)));
                                        member.setName(cursor.getString(34));
                                        member.setAvatarUrl(cursor.getString(35));
                                        if (last.participants == null) {
                                            last.participants = new ArrayList<>();
                                        }
                                        last.participants.add(member);
                                        continue;
                                    }
                                }
                                Conversation conversation = new Conversation();
                                conversation.statusCode = cursor.getInt(0);
                                conversation.localId = cursor.getString(1);
                                conversation.id = conversationId;
                                conversation.setName(cursor.getString(3));
                                conversation.group = cursor.getInt(4) == 1;
                                conversation.distinct = cursor.getInt(5) == 1;
                                conversation.clientId = cursor.getString(6);
                                conversation.createAt = cursor.getLong(7);
                                conversation.lastMsgSender = cursor.getString(8);
                                conversation.lastMsg = cursor.getString(9);
                                conversation.lastMsgType = Message.Type.getType(cursor.getInt(10));
                                conversation.totalUnread = cursor.getInt(11);
                                // The value is kept to decide whether an official account row is
                                // visible. A row with an oaId and no creator is not listed.
                                String rowCreator = conversation.creator = cursor.getString(12);
                                conversation.lastTimeNewMsg = cursor.getLong(13);
                                conversation.lastMsgState = Message.State.getState(cursor.getInt(14));
                                conversation.type = Conversation.Type.getType(cursor.getInt(15));
                                conversation.state = Conversation.State.getState(cursor.getInt(16));
                                conversation.lastMsgSeq = cursor.getInt(17);
                                conversation.lastMsgId = cursor.getString(18);
                                conversation.updateAt = cursor.getLong(19);
                                conversation.lastMsgSenderName = cursor.getString(20);
                                conversation.lastMsgSeqReceived = cursor.getLong(21);
                                conversation.pinnedMsgId = cursor.getString(22);
                                conversation.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
                                conversation.ended = cursor.getInt(24) == 1;
                                String rowOaId = conversation.oaId = cursor.getString(25);
                                conversation.customData = cursor.getString(26);
                                conversation.text = cursor.getString(27);
                                conversation.lastMsgSenderAvatar = cursor.getString(28);
                                ArrayList<User> members = new ArrayList<>();
                                User user = new User(memberId);
                                user.setRole(User.Role.getRole(cursor.getString(31)));
                                user.setName(cursor.getString(34));
                                user.setAvatarUrl(cursor.getString(35));
                                user.setEmail(cursor.getString(36));
                                user.setPhone(cursor.getString(37));
                                user.setLocation(cursor.getString(38));
                                user.setBrowser(cursor.getString(39));
                                user.setPlatform(cursor.getString(40));
                                user.setDevice(cursor.getString(41));
                                user.setIpAddress(cursor.getString(42));
                                user.setHostName(cursor.getString(43));
                                user.setUserAgent(cursor.getString(44));
                                members.add(user);
                                conversation.participants = members;
                                // Official account conversations are only listed for their creator
                                if (AppUtils.isBlank(rowOaId)) {
                                    conversations.add(conversation);
                                } else if (clientId.equals(rowCreator)) {
                                    conversations.add(conversation);
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Sorted after grouping, like the oaId branch.
                    Collections.sort(conversations, new ConversationOrderComparator());
                }
                // Shared result step for both branches: a non-empty list goes to onSuccess, and an
                // empty one goes to onError with -3.
                if (conversations.size() > 0) {
                    if (lsn != null) {
                        lsn.onSuccess(conversations);
                    }
                } else {
                    if (lsn != null) {
                        lsn.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Requests a live chat token over HTTP. The string result or the error reaches lsn through
     * LiveChatTokenResponseListener and LiveChatTokenErrorListener.
     */
    public void getLiveChatToken(String projectId, String username, String email, CallbackListener<String> lsn) {
        // The encoded project id is appended directly to the base URL, and the other values follow
        // as "&name=value" pairs. The userId is a new random UUID on every call.
        String url = ApiEndpoints.getInstance().liveChatTokenUrl() + Uri.encode(projectId) + "&username=" + Uri.encode(username)
                + "&email=" + Uri.encode(email) + "&userId=" + UUID.randomUUID().toString();

        // A one-shot queue, stopped by the finished listener once its only request is done.
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        Response.Listener<JSONObject> responseListener = new LiveChatTokenResponseListener(lsn);
        Response.ErrorListener errorListener = new LiveChatTokenErrorListener(lsn);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url, null, responseListener, errorListener);
        queue.add(request);
    }

    /**
     * Same as the full form with an empty phone.
     */
    public void createLiveChatTicket(String projectId, String username, String email, String note, StatusListener lsn) {
        createLiveChatTicket(projectId, username, email, "", note, lsn);
    }

    /**
     * Creates a ticket through an HTTP GET. Only success or an error reaches lsn, through
     * TicketResponseListener and TicketErrorListener.
     */
    public void createLiveChatTicket(String projectId, String username, String email, String phone,
                                     String note, StatusListener lsn) {
        // Every value except the random UUID is URL-encoded before it is appended.
        String url = ApiEndpoints.getInstance().ticketUrl() + Uri.encode(projectId) + "&username=" + Uri.encode(username)
                + "&email=" + Uri.encode(email) + "&userId=" + UUID.randomUUID().toString() + "&note=" + Uri.encode(note)
                + "&phone=" + Uri.encode(phone);

        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        Response.Listener<JSONObject> responseListener = new TicketResponseListener(lsn);
        Response.ErrorListener errorListener = new TicketErrorListener(lsn);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url, null, responseListener, errorListener);
        queue.add(request);
    }

    /**
     * Sends the conversation id and the given JSON array of message ids. The outcome reaches lsn
     * through the shared status registry.
     */
    public void deleteMessages(String conversationId, JSONArray messageIds, StatusListener lsn) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            RequestRegistry.statusListeners.put(requestId, lsn);
        }

        MilatroPacket packet = new MilatroPacket(EventType.DELETE_MESSAGES);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "convId", conversationId);
        packet.put("messageIds", messageIds);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    public void revokeMessages(String conversationId, JSONArray messageIds, boolean revokeEveryone, StatusListener lsn) {
        // Rejected before an id is allocated: a null or empty array is reported with -1 and
        // nothing is sent.
        if (messageIds == null || messageIds.length() == 0) {
            ErrorDispatcher.dispatch(-1, "No message id found.", lsn);
            return;
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            RequestRegistry.statusListeners.put(requestId, lsn);
        }
        // Both branches send the same packet, differing only in "delete": 1 when revoking for
        // everyone, 0 otherwise.
        if (revokeEveryone) {
            MilatroPacket packet = new MilatroPacket(EventType.CHAT_REVOKE_MESSAGE);
            RequestHelper.putRequestIds(requestId, packet, "requestId", "convId", conversationId);
            packet.put("msgIds", messageIds);
            packet.put("delete", 1);
            if (messageHandler != null) {
                messageHandler.enqueue(packet);
            }
        } else {
            MilatroPacket packet = new MilatroPacket(EventType.CHAT_REVOKE_MESSAGE);
            RequestHelper.putRequestIds(requestId, packet, "requestId", "convId", conversationId);
            packet.put("msgIds", messageIds);
            packet.put("delete", 0);
            if (messageHandler != null) {
                messageHandler.enqueue(packet);
            }
        }
    }

    /**
     * @param userId
     * @return the locally stored user, or null
     */
    public User getUser(String userId) {
        // Runs synchronously on the calling thread and never contacts the server.
        ChatDatabase db = ChatDatabase.getInstance(context);
        User localUser = db.getUser(userId);
        if (localUser != null) {
            return localUser;
        }
        return null;
    }

    /**
     * Asks the server for the profiles of several users, sent as one comma-separated string.
     */
    public void getUserInfo(List<String> userIds, CallbackListener<List<User>> lsn) {
        // A null or empty list is reported with -2 and no request id is taken.
        if (userIds == null || userIds.isEmpty()) {
            if (lsn != null) {
                lsn.onError(new MilatroError(-2, "UserIds are invalid"));
            }
            return;
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        String userIdsStr = "";
        // Joins the ids with ", ", e.g. ["a", "b", "c"] becomes "a, b, c". The separator is added
        // only once the accumulated text is non-blank, so a blank first id produces no leading
        // separator.
        for (int i = 0; i < userIds.size(); i++) {
            String userId = userIds.get(i);
            if (AppUtils.isBlank(userIdsStr)) {
                userIdsStr = userIdsStr + userId;
            } else {
                userIdsStr = userIdsStr + ", " + userId;
            }
        }
        if (lsn != null) {
            callbacksByRequestId.put(requestId, lsn);
        }

        MilatroPacket packet = new MilatroPacket(EventType.GET_USER_INFO);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "userIds", userIdsStr);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    public void updateUser(String name, String email, String avatarUrl, StatusListener lsn) {
        User newInfo = new User();
        newInfo.setName(name);
        newInfo.setEmail(email);
        newInfo.setAvatarUrl(avatarUrl);
        updateUser(newInfo, lsn);
    }

    public void updateUser(String name, String email, String avatarUrl, String phone, StatusListener lsn) {
        User newInfo = new User();
        newInfo.setName(name);
        newInfo.setEmail(email);
        newInfo.setAvatarUrl(avatarUrl);
        newInfo.setPhone(phone);
        updateUser(newInfo, lsn);
    }

    /**
     * Fetches the server's current profile, merges newInfo into it, sends the update, and on
     * success stores the merged user locally. If the fetch fails, the local copy is merged
     * instead, and with no local copy the result is error -3.
     */
    public void updateUser(User newInfo, StatusListener lsn) {
        List<String> ids = new ArrayList<>();
        ids.add(userId);
        getUserInfo(ids, new CallbackListener<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                // The first returned user is taken as the current profile of the own id requested
                // above.
                User currentInfo = users.get(0);
                User updateUser = AppUtils.mergeUserInfo(currentInfo, newInfo);

                StatusListener updateListener = new StatusListener() {
                    @Override
                    public void onSuccess() {
                        // The local row is inserted or updated only after the server confirms the
                        // change.
                        ChatDatabase db = ChatDatabase.getInstance(context);
                        User localUpdate = db.getUser(MilatroClient.this.userId);
                        if (localUpdate == null) {
                            db.insertUser(updateUser);
                        } else {
                            db.updateUser(updateUser);
                        }
                        if (lsn != null) {
                            lsn.onSuccess();
                        }
                    }

                    @Override
                    public void onError(MilatroError err) {
                        // The base class handling runs first, and then the caller's listener gets
                        // the same error.
                        super.onError(err);
                        if (lsn != null) {
                            lsn.onError(err);
                        }
                    }
                };
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = ++RequestRegistry.lastRequestId;
                }
                // The wrapper is registered even with a null lsn, so a success always updates the
                // local database.
                RequestRegistry.statusListeners.put(requestId, updateListener);
                ChatRequests.updateUserInfo(MilatroClient.this, requestId, updateUser);
            }

            @Override
            public void onError(MilatroError err) {
                super.onError(err);
                // Fallback when the profile fetch fails: the merge is based on the stored local
                // copy instead.
                ChatDatabase db = ChatDatabase.getInstance(context);
                User localUser = db.getUser(userId);
                if (localUser != null) {
                    User updateUser = AppUtils.mergeUserInfo(localUser, newInfo);
                    StatusListener updateListener = new StatusListener() {
                        @Override
                        public void onSuccess() {
                            // Same insert-or-update step as the success path: the local row is
                            // written only after the server accepts the change.
                            User localUpdate = db.getUser(MilatroClient.this.userId);
                            if (localUpdate == null) {
                                db.insertUser(updateUser);
                            } else {
                                db.updateUser(updateUser);
                            }
                            if (lsn != null) {
                                lsn.onSuccess();
                            }
                        }

                        @Override
                        public void onError(MilatroError err) {
                            super.onError(err);
                            if (lsn != null) {
                                lsn.onError(err);
                            }
                        }
                    };
                    int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = ++RequestRegistry.lastRequestId;
                    }
                    // Registered even when lsn is null, so a successful update still reaches the
                    // local database.
                    RequestRegistry.statusListeners.put(requestId, updateListener);
                    ChatRequests.updateUserInfo(MilatroClient.this, requestId, updateUser);
                } else {
                    if (lsn != null) {
                        // Reported only when neither the server nor the local database has the
                        // user.
                        ErrorDispatcher.dispatch(-3, "No user found", lsn);
                    }
                }
            }
        });
    }

    /**
     * Loads pending chat requests; the list reaches lsn through its request id.
     */
    public void getChatRequests(CallbackListener<List<ChatRequest>> lsn) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (lsn != null) {
            callbacksByRequestId.put(requestId, lsn);
        }

        MilatroPacket packet = new MilatroPacket(EventType.CHAT_REQUEST_LOAD);
        packet.put("requestId", requestId);

        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }


    /**
     * Fetches a project's chat profile over HTTP with a one-shot queue.
     * ChatProfileResponseListener parses the reply, and ChatProfileErrorListener reports network
     * failures.
     */
    public void getChatProfile(String projectId, CallbackListener<ChatProfile> listener) {
        String requestUrl = ApiEndpoints.getInstance().chatProfileUrl() + Uri.encode(projectId);
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        Response.Listener<JSONObject> responseListener = new ChatProfileResponseListener(listener);
        Response.ErrorListener errorListener = new ChatProfileErrorListener(listener);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                requestUrl, null, responseListener, errorListener);
        queue.add(request);
    }

    /**
     * Asks to join an official account conversation. The outcome reaches the listener through the
     * shared status registry.
     */
    public void joinOaConversation(String conversationId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = ++RequestRegistry.lastRequestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_JOIN_OA_CONVERSATION);
        RequestHelper.putRequestIds(requestId, packet, "requestId", "convId", conversationId);
        if (messageHandler != null) {
            messageHandler.enqueue(packet);
        }
    }

    /**
     * Empties the local chat tables on the executor thread, so it runs after earlier queued tasks
     * and before later ones.
     */
    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase db = ChatDatabase.getInstance(context);
                SQLiteDatabase writableDatabase = db.getWritableDatabase();
                // Deletes all rows of the four tables the local queries join, for every user, not
                // only the current one.
                writableDatabase.execSQL("DELETE FROM conversations");
                writableDatabase.execSQL("DELETE FROM messages");
                writableDatabase.execSQL("DELETE FROM participants");
                writableDatabase.execSQL("DELETE FROM users");
            }
        });
    }

    /**
     * Blank values are ignored. The endpoints object is a shared instance, so the change applies
     * to every client.
     */
    public void setBaseAPIUrl(String url) {
        ApiEndpoints endpoints = ApiEndpoints.getInstance();
        if (!AppUtils.isBlank(url)) {
            endpoints.baseUrl = url;
        }
    }

    /**
     * Blank values are ignored, and the shared endpoints instance is changed for every client.
     */
    public void setMilatroXBaseUrl(String url) {
        ApiEndpoints endpoints = ApiEndpoints.getInstance();
        if (!AppUtils.isBlank(url)) {
            endpoints.milatroXBaseUrl = url;
        }
    }

    /**
     * Writes a message's file path, thumbnail and file URL to its stored row, then reports an
     * UPDATE change for it. Runs on the calling thread.
     */
    public void updateAttachment(Message message) {
        ChatDatabase database = ChatDatabase.getInstance(context);
        String[] args = {message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(),
                message.getClientId()};
        // The row is matched by message id and owning user id together, so a copy of the same
        // message stored for another user is not touched.
        database.writeDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?",
                args);
        // Listeners are told only when one is set; the database update happens either way.
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(change);
        }
    }
}
