/*
 * Runs one connect-and-disconnect cycle of MilatroClient against a local StubServer under
 * Robolectric. The server is given one API key through Properties, a JWT is made with that same
 * key id and secret, and the client is pointed at the server's TLS port on the loopback address.
 * The listener disconnects as soon as a connection is reported. The disconnect callback then
 * counts down the latch that the test thread waits on before it stops the server.
 */
package example;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.stubserver.Jwt;
import com.milatro.stubserver.StubServer;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example, run under Robolectric against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey.SKdemo", "demo-secret");
        StubServer server = new StubServer(settings);
        server.start(0, 0);
        // The key id and secret repeat the apiKey.SKdemo setting above, so the token names the key
        // that the server was given.
        String token = Jwt.token("SKdemo", "demo-secret", "demo", 3600);
        CountDownLatch done = new CountDownLatch(1);

        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setTrustAllSsl(true); // the stand-in's certificate is self-signed
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.tlsPort())));
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
                System.out.println("connected as " + c.getUserId() + ", reconnecting: " + reconnecting);
                // Disconnecting inside the connected callback ends the run; the test relies on
                // onConnectionDisconnected following and releasing the latch.
                c.disconnect();
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
                System.out.println("disconnected, reconnecting: " + reconnecting);
                done.countDown();
            }

            public void onIncomingCall(MilatroCall call) {
                System.out.println("incoming call " + call.getCallId());
            }

            public void onConnectionError(MilatroClient c, MilatroError error) {
                System.out.println("error " + error);
            }

            public void onRequestNewToken(MilatroClient c) {
                System.out.println("the token has expired");
            }

            public void onTopicMessage(String from, JSONObject message) {
                System.out.println("topic message from " + from + ": " + message);
            }
        });
        client.connect(token);

        // The wait is bounded: if no disconnect comes within 15 seconds, await returns false, that
        // result is ignored, and the server is still stopped.
        done.await(15, TimeUnit.SECONDS);
        server.stop();
    }
}
