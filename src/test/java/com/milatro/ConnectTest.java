/*
 * Checks logging in with a signed token against the StandIn server, both with a host given to the
 * client and with the host list fetched first from an HTTP base URL, along with the refresh and
 * refusal paths for tokens. Each test gets a fresh StandIn from setUp, and tearDown stops its
 * server, so no connection or server record carries over from one test to the next.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkDispatcher;
import com.milatro.stubserver.Jwt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3 job 1: connecting with a token, directly and after the HTTP address lookup. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Recreated before each test; its server field is what the clients log in to, and what the
     * asserts read records from.
     */
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
    }

    @After
    public void tearDown() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void connectToAHostLogsTheTokensUserIn() throws Exception {
        // The user id and the server's connection list are read as soon as connected returns, with
        // no waiting here, so connected must only return after the login has finished.
        StandIn.Client client = standIn.connected("alice");
        assertEquals("alice", client.sdk.getUserId());
        assertTrue(!standIn.server.connectionsOf("alice").isEmpty());
        client.sdk.disconnect();

        // Behind a proxy the server lists the client's own address first
        standIn.server.forwardedFor = "127.0.0.9, ";
        StandIn.Client proxied = standIn.connected("erin");
        assertEquals("127.0.0.9", proxied.sdk.getClientTag());
        proxied.sdk.disconnect();
    }

    @Test
    public void withoutAHostTheAddressesAreFetchedFirst() throws Exception {
        // No host is set on this client; setBaseAPIUrl points it at the server's HTTP side, so
        // connect must look up the addresses before it can log in.
        StandIn.Client client = standIn.client();
        client.sdk.setBaseAPIUrl(standIn.server.httpBaseUrl());
        client.sdk.connect(StandIn.token("bob"));
        client.expect("connected false");
        assertEquals("bob", client.sdk.getUserId());
        // The lookup's Volley queue stops its threads once its request has finished
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms in 20 ms steps instead of asserting at once, because the
        // dispatcher threads end some time after the request finishes; the assert after the loop
        // fails if any are still alive.
        while (volleyThreads() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, volleyThreads());
        client.sdk.disconnect();
    }

    /**
     * Counts every live thread of Volley's NetworkDispatcher type, so threads from any other queue
     * still running would be counted as well.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void anExpiredTokenAsksForANewOneAndAForeignKeyIsRefused() throws Exception {
        StandIn.Client expired = standIn.client();
        expired.sdk.setHost(java.util.Collections.singletonList(standIn.address()));
        // The same key and secret with -60 where the valid tokens pass 3600 give error 6 and then
        // a "new token" event; a different secret with 3600 gives error 10.
        expired.sdk.connect(Jwt.token(StandIn.KEY_SID, StandIn.SECRET, "carol", -60));
        expired.expect("error 6");
        assertEquals("new token", StandIn.await(expired.events));

        StandIn.Client forged = standIn.client();
        forged.sdk.connect(Jwt.token(StandIn.KEY_SID, "another-secret", "carol", 3600));
        forged.expect("error 10");
    }

    @Test
    public void aNewTokenConnectsAfterTheAddressLookupRefusedTheOldOne() throws Exception {
        // Unlike the test above, no host is set here, and the codes differ: the "new token" event
        // arrives first, then error 2. A second connect on the same client with a fresh token then
        // succeeds, so the refused attempt leaves the client usable.
        StandIn.Client client = standIn.client();
        client.sdk.connect(Jwt.token(StandIn.KEY_SID, StandIn.SECRET, "dave", -60));
        assertEquals("new token", StandIn.await(client.events));
        client.expect("error 2");
        client.sdk.connect(StandIn.token("dave"));
        client.expect("connected false");
        client.sdk.disconnect();
    }
}
