/*
 * Starts a StubServer in-process for each test class instance, configured with one API key and
 * secret, a 300 ms ping interval, two agents, two queues and a queue timeout, and builds clients
 * pointed at its TLS and HTTP addresses. connected() puts the pieces together: a client trusting
 * any certificate, a host list holding only this server, a token signed with the server's own key,
 * then a wait for the first connection event. Each Client records its connection events, incoming
 * calls and errors on blocking queues, and await drains them while idling Robolectric's main
 * looper so callbacks posted there are delivered.
 */
package com.milatro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milatro.call.MilatroCall;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.stubserver.Jwt;
import com.milatro.stubserver.StubServer;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import unnamed.ConnectionThread;
import unnamed.ServerAddressRegistry;

/** Test helper: the server stand-in started in-process, and clients that record their events. */
public final class StandIn {
    public static final String KEY_SID = "SKtest";
    public static final String SECRET = "test-secret";
    public final StubServer server;

    public StandIn() throws Exception {
        Properties settings = new Properties();
        // The key id and secret given here are the same pair token() signs with, so the server
        // accepts the clients' tokens.
        settings.setProperty("apiKey." + KEY_SID, SECRET);
        settings.setProperty("pingIntervalMs", "300");
        settings.setProperty("agents", "agent1,agent2");
        settings.setProperty("queues", "q1:Sales;q2:Support");
        settings.setProperty("queueTimeoutMs", "3000");
        server = new StubServer(settings);
        server.start(0, 0);
        // These are static, so an address list or socket factory left by an earlier test would
        // otherwise carry over into this server's clients.
        ServerAddressRegistry.addresses.clear();
        ConnectionThread.sslSocketFactory = null;
    }

    public static String token(String userId) {
        // Each call gives a fresh signed token for the user; the last argument is passed to
        // Jwt.token as given.
        return Jwt.token(KEY_SID, SECRET, userId, 3600);
    }

    public SocketAddress address() {
        // The port is read back from the running server rather than fixed, since start was given
        // zeros.
        return new SocketAddress("127.0.0.1", server.tlsPort());
    }

    /** A client that trusts the stand-in's self-signed certificate and records its events. */
    public Client client() {
        Client client = new Client();
        // Trusting all SSL is needed because the server's certificate is self-signed, and both
        // HTTP base URLs point at the same server.
        client.sdk.setTrustAllSsl(true);
        client.sdk.setBaseAPIUrl(server.httpBaseUrl());
        client.sdk.setMilatroXBaseUrl(server.httpBaseUrl());
        return client;
    }

    /** Connects through setHost and waits for the connected event. */
    public Client connected(String userId) throws Exception {
        Client client = client();
        client.sdk.setHost(Collections.singletonList(address()));
        client.sdk.connect(token(userId));
        // "connected false" is a first connect, not a reconnect; an error event instead fails here
        // with its code.
        client.expect("connected false");
        return client;
    }

    /** Waits for a condition, running the main looper (where Volley delivers) meanwhile. */
    public static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // Polls in 20 ms steps for up to 15 seconds, about 750 rounds, idling the main looper
        // before each poll so callbacks posted there reach the queue.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        // A timeout fails the test as an assertion rather than returning null.
        throw new AssertionError("timed out");
    }

    /** A StatusListener that puts "ok" or "error CODE" into a queue. */
    public static StatusListener status(BlockingQueue<String> into) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                into.add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                into.add("error " + error.getCode());
            }
        };
    }

    public static final class Client implements MilatroConnectionListener {
        public final MilatroClient sdk = new MilatroClient(RuntimeEnvironment.getApplication());
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public final BlockingQueue<MilatroCall> calls = new LinkedBlockingQueue<>();
        public final BlockingQueue<com.milatro.call.MilatroCall2> calls2 = new LinkedBlockingQueue<>();

        Client() {
            // The client registers itself as listener at construction, so no connection event is
            // lost before connect is called.
            sdk.setConnectionListener(this);
        }

        /** Skips events until one equal to the given one; fails on an unexpected error event. */
        public void expect(String event) throws InterruptedException {
            String got;
            do {
                got = await(events);
            } while (!got.equals(event) && !got.startsWith("error"));
            org.junit.Assert.assertEquals(event, got);
        }

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            events.add("connected " + isReconnecting);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            events.add("disconnected " + isReconnecting);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            calls.add(call);
        }

        @Override
        public void onIncomingCall2(com.milatro.call.MilatroCall2 call) {
            calls2.add(call);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            events.add("error " + error.getCode());
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            events.add("new token");
        }

        @Override
        public void onTopicMessage(String from, JSONObject message) {
            events.add("topic " + from + " " + message);
        }
    }
}
