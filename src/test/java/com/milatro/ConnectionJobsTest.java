/*
 * Drives a connected client's side jobs against the StandIn server: certificate pinning, coming
 * back after the server drops the connection, topic messages, answering pings, push token
 * registration, blocks, attributes and custom messages. Each test builds its own StandIn in setUp,
 * and tearDown stops its server. Results of callback calls land in the shared results queue
 * through StandIn.status and are read back with StandIn.await. Where the client acts on its own,
 * the test instead polls the server's received packets until a deadline.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3 jobs 2 to 6 against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    private StandIn standIn;
    /**
     * Read in arrival order, so each await sits right after the call whose result it checks.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() throws Exception {
        standIn.server.stop();
    }

    /**
     * Scans every packet the server recorded and matches on both the type and userId fields; a
     * packet that lacks either field never matches a non-empty argument.
     */
    private boolean serverGot(String type, String userId) {
        for (JSONObject packet : standIn.server.received) {
            if (packet.optString("type").equals(type) && packet.optString("userId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pinningTheStandInsCertificateConnects() throws Exception {
        // Built directly instead of through standIn.client(); enableSSLSpinning is given the
        // certificate read from target/stub-server.pem before setHost and connect, so the pin list
        // is in place for the first connection.
        StandIn.Client client = new StandIn.Client();
        client.sdk.enableSSLSpinning(Collections.singletonList(new MilatroCertificate(new FileInputStream("target/stub-server.pem"))));
        client.sdk.setHost(Collections.singletonList(standIn.address()));
        client.sdk.connect(StandIn.token("pinned"));
        client.expect("connected false");
        client.sdk.disconnect();
    }

    @Test
    public void aDroppedConnectionComesBackAndSendsWhatWaited() throws Exception {
        StandIn.Client client = standIn.connected("dana");
        // Closing the first server-side connection makes the client report "disconnected true".
        // changeAttribute is then called while the client is down, and its "ok" only follows
        // "connected true", so the call waited for the reconnect and was sent after it.
        standIn.server.connectionsOf("dana").get(0).close();
        client.expect("disconnected true");
        client.sdk.changeAttribute("mood", "waiting", StandIn.status(results));
        client.expect("connected true");
        assertEquals("ok", StandIn.await(results));
        assertEquals("waiting", standIn.server.attributes.get("dana").get("mood"));

        client.sdk.disconnect();
        client.expect("disconnected false");
        // After an explicit disconnect the server can still list the connection for a while, so
        // the test polls for up to 5000 ms before asserting it is gone.
        long end = System.currentTimeMillis() + 5000;
        while (!standIn.server.connectionsOf("dana").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(standIn.server.connectionsOf("dana").isEmpty());
    }

    @Test
    public void aTopicMessageReachesTheConnectionListener() throws Exception {
        StandIn.Client client = standIn.connected("hana");
        standIn.server.publishTopicMessage("hana", "news", new JSONObject().put("text", "hello"));
        // The expected event wraps the published content under message.content, with the topic
        // name in message.userId.
        client.expect("topic news {\"message\":{\"userId\":\"news\",\"content\":{\"text\":\"hello\"}}}");
        client.sdk.disconnect();
    }

    @Test
    public void theServersPingIsAnswered() throws Exception {
        StandIn.Client client = standIn.connected("erin");
        // The client's PING packet only shows up once the server has pinged it, so the loop waits
        // up to 5000 ms; isConnected afterwards shows the connection lasted through the exchange.
        long end = System.currentTimeMillis() + 5000;
        while (!serverGot("PING", "erin") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(serverGot("PING", "erin"));
        assertTrue(client.sdk.isConnected());
        client.sdk.disconnect();
    }

    @Test
    public void pushTokensAreRegisteredAndSentAgainOnTheNextConnect() throws Exception {
        StandIn.Client offline = standIn.client();
        // A client that never connected gets error -1, and so does a connected one given an empty
        // token below.
        offline.sdk.registerPushToken("tok-1", StandIn.status(results));
        assertEquals("error -1", StandIn.await(results));

        StandIn.Client client = standIn.connected("frank");
        client.sdk.registerPushToken("", StandIn.status(results));
        assertEquals("error -1", StandIn.await(results));
        client.sdk.registerPushToken("tok-1", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertTrue(standIn.server.pushTokens.get("frank").containsKey("tok-1"));
        // Passing the app's own package name makes this call drop tok-1 on the server, leaving
        // tok-2 as the only key for frank.
        client.sdk.registerPushTokenAndDeleteOthers("tok-2", Collections.singletonList(client.sdk.context.getPackageName()), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals(Collections.singleton("tok-2"), standIn.server.pushTokens.get("frank").keySet());
        client.sdk.unregisterPushToken("tok-2", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertFalse(standIn.server.pushTokens.get("frank").containsKey("tok-2"));
        client.sdk.disconnect();
        client.expect("disconnected false");

        // Clearing received lets the loop below see only packets from the new connection, so it
        // shows the client sends a register and an unregister packet on its own after it connects
        // again.
        standIn.server.received.clear();
        StandIn.Client again = standIn.connected("frank");
        long end = System.currentTimeMillis() + 5000;
        while (!(serverGot("PUSH_DEVICE_TOKEN_REGISTER", "frank") && serverGot("PUSH_DEVICE_TOKEN_UNREGISTER", "frank"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(serverGot("PUSH_DEVICE_TOKEN_REGISTER", "frank"));
        assertTrue(serverGot("PUSH_DEVICE_TOKEN_UNREGISTER", "frank"));
        again.sdk.disconnect();
    }

    @Test
    public void blocksAttributesAndCustomMessagesAreRecorded() throws Exception {
        StandIn.Client client = standIn.connected("gina");
        client.sdk.blockUser("hank", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        client.sdk.preventAddingToGroup("ivan", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Blocks are kept per user as "chat:" or "group:" plus the target, in the order of the
        // calls.
        assertEquals(java.util.Arrays.asList("chat:hank", "group:ivan"), standIn.server.blocks.get("gina"));
        client.sdk.blockUser("gina", StandIn.status(results));
        // Blocking oneself is refused with error 2.
        assertEquals("error 2", StandIn.await(results));

        client.sdk.changeAttribute("status", "away", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("away", standIn.server.attributes.get("gina").get("status"));

        client.sdk.sendCustomMessage("hank", new JSONObject().put("kind", "wave"), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Index 0 works because this is the first custom message this test's fresh server
        // recorded.
        JSONObject recorded = standIn.server.customMessages.get(0);
        assertEquals("hank", recorded.getString("to"));
        assertEquals("wave", recorded.getJSONObject("message").getString("kind"));
        client.sdk.disconnect();
    }
}
