/*
 * Checks that frames written by ConnectionThread.sendRequest come back whole through
 * ConnectionManager.enqueue, however the bytes are cut into reads. Each test first registers the
 * callback or status listener that a reply's requestId should reach. It then sends the packets
 * over a real loopback socket and reads the raw bytes at the accepted peer. Finally it feeds those
 * bytes to the manager through one ByteBuffer, as run would. Results arrive through
 * CompletableFutures, and each is awaited for at most ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames written by ConnectionThread.sendRequest, read back through ConnectionManager. */
@RunWith(RobolectricTestRunner.class)
public class ReceivePathTest {
    private MilatroClient client;
    private ConnectionManager manager;
    private ConnectionThread thread;
    private ServerSocket server;
    private Socket peer;

    @Before
    public void setUp() throws Exception {
        client = new MilatroClient(RuntimeEnvironment.getApplication());
        manager = new ConnectionManager(client);
        server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // The thread is built but not started: its socket is connected and its output set by hand,
        // so sendRequest writes straight to the peer and nothing reads from the socket but this
        // test.
        thread = new ConnectionThread(manager, "127.0.0.1", server.getLocalPort(), false, "127.0.0.1", null, false);
        thread.socket.connect(server.getLocalSocketAddress());
        thread.output = thread.socket.getOutputStream();
        // connect returns once the backlog holds the connection, so this accept does not block the
        // single test thread.
        peer = server.accept();
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        thread.closeResources();
        server.close();
        // shutdownNow stops handler work still queued on the client's executor, so it cannot run
        // into the next test.
        client.executor.shutdownNow();
    }

    /** Writes the packets through sendRequest and returns the bytes that went over the socket. */
    private byte[] send(MilatroPacket... packets) throws Exception {
        int total = 0;
        for (MilatroPacket packet : packets) {
            thread.sendRequest(packet);
            // Read after sendRequest, the packet's length plus the header size is its size on the
            // wire, and the sum says how many bytes to wait for.
            total += packet.length + ConnectionManager.FRAME_HEADER_SIZE;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = peer.getInputStream();
        byte[] chunk = new byte[4096];
        while (out.size() < total) {
            // TCP may split or merge the writes, so the byte count, not the number of reads, ends
            // the loop.
            out.write(chunk, 0, in.read(chunk));
        }
        return out.toByteArray();
    }

    /** Hands the bytes to the manager in reads cut at the given offsets, as ConnectionThread.run does. */
    private void receive(byte[] bytes, int... cuts) {
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        int from = 0;
        // Cuts are ascending end offsets, and the total length is added as the last one. For
        // example, cuts 5 and 20 on 60 bytes give reads of bytes 0–5, 5–20 and 20–60.
        for (int to : concat(cuts, bytes.length)) {
            buffer.put(bytes, from, to - from);
            // flip exposes everything put so far, including bytes the manager left unread from the
            // previous read.
            buffer.flip();
            manager.enqueue(thread, buffer);
            // compact moves any unread bytes to the front, so the next put appends after them, as
            // a partial frame would be kept between socket reads.
            buffer.compact();
            from = to;
        }
    }

    private static int[] concat(int[] cuts, int last) {
        int[] all = Arrays.copyOf(cuts, cuts.length + 1);
        all[cuts.length] = last;
        return all;
    }

    private MilatroPacket userReply(CompletableFuture<List<User>> result) throws Exception {
        // A fixed id ties this reply to the callback registered below; the failure test uses 7100
        // and up, so the two cannot collide.
        int requestId = 7001;
        client.callbacksByRequestId.put(requestId, new CallbackListener<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                result.complete(users);
            }

            @Override
            public void onError(MilatroError error) {
                result.completeExceptionally(new AssertionError(error.toString()));
            }
        });
        MilatroPacket reply = new MilatroPacket(EventType.GET_USER_INFO);
        // r is the result code: 0 here is expected to reach onSuccess, while the 2 in the failure
        // test is expected to reach onError.
        reply.put("r", 0);
        reply.put("requestId", requestId);
        // The non-ASCII display name checks that text survives encoding and decoding unchanged.
        reply.put("users", new JSONArray().put(new JSONObject().put("userId", "u-ann").put("displayName", "Ann Ñandú")));
        return reply;
    }

    @Test
    public void frameSplitOverTwoReadsReachesItsHandlerWhole() throws Exception {
        CompletableFuture<List<User>> users = new CompletableFuture<>();
        byte[] bytes = send(userReply(users));

        // The first two reads hold only 5 and then 15 bytes, so the manager must keep them until
        // the rest of the frame arrives.
        receive(bytes, 5, 20);

        List<User> got = users.get(10, TimeUnit.SECONDS);
        assertEquals("u-ann", got.get(0).getUserId());
        assertEquals("Ann Ñandú", got.get(0).getName());
        // The user must also be in ChatDatabase, so the handler both stores the users and hands
        // them to the callback.
        assertEquals("Ann Ñandú", ChatDatabase.getInstance(client.context).getUser("u-ann").getName());
    }

    @Test
    public void twoFramesInOneReadReachTheirHandlersInOrder() throws Exception {
        CompletableFuture<List<User>> users = new CompletableFuture<>();
        byte[] bytes = send(new MilatroPacket(EventType.PING), userReply(users));

        // No cuts: both frames arrive in a single read.
        receive(bytes);

        users.get(10, TimeUnit.SECONDS);
        // PingHandler ran first and queued its answer on the client's dispatcher
        MilatroPacket pong = client.messageHandler.pendingRequests.poll();
        assertEquals(EventType.PING.code, pong.serviceType);
        // lastActivityTime must have moved off zero, so receiving frames records activity on the
        // thread.
        assertTrue(thread.lastActivityTime > 0);
    }

    @Test
    public void bytesBeforeAFrameAreSkippedAndAnUnknownTypeIsDropped() throws Exception {
        CompletableFuture<List<User>> users = new CompletableFuture<>();
        // 999 is passed as a service type that the test expects no handler for; the frame after it
        // must still be handled.
        byte[] frames = send(new MilatroPacket((short) 999), userReply(users));
        byte[] bytes = new byte[frames.length + 3];
        // Three bytes that do not start a frame go in front, and the cut at 2 ends the first read
        // inside them.
        bytes[0] = 'x';
        bytes[1] = 'S';
        bytes[2] = 0;
        System.arraycopy(frames, 0, bytes, 3, frames.length);

        receive(bytes, 2);

        assertEquals("u-ann", users.get(10, TimeUnit.SECONDS).get(0).getUserId());
    }

    @Test
    public void failureRepliesWithoutTheirOptionalFieldsStillReachTheirListeners() throws Exception {
        EventType[] types = {EventType.PUSH_DEVICE_TOKEN_REGISTER, EventType.RATE_CHAT, EventType.CHAT_AGENT_RESPONSE, EventType.DELETE_MESSAGES,
                EventType.CHAT_PIN_MESSAGE, EventType.CHAT_EDIT_MESSAGE, EventType.CHAT_MESSAGE, EventType.CHAT_MESSAGE_LOAD};
        List<CompletableFuture<Integer>> errors = new ArrayList<>();
        MilatroPacket[] replies = new MilatroPacket[types.length];
        for (int i = 0; i < types.length; i++) {
            int requestId = 7100 + i;
            CompletableFuture<Integer> error = new CompletableFuture<>();
            errors.add(error);
            // CHAT_MESSAGE_LOAD replies are looked up as per-request callbacks, and the other
            // types as status listeners in RequestRegistry, so each listener is registered where
            // its type's handler reads it.
            if (types[i] == EventType.CHAT_MESSAGE_LOAD) {
                client.callbacksByRequestId.put(requestId, new CallbackListener<Object>() {
                    @Override
                    public void onError(MilatroError e) {
                        error.complete(e.getCode());
                    }
                });
            } else {
                RequestRegistry.statusListeners.put(requestId, new StatusListener() {
                    @Override
                    public void onSuccess() {
                        error.completeExceptionally(new AssertionError("success"));
                    }

                    @Override
                    public void onError(MilatroError e) {
                        error.complete(e.getCode());
                    }
                });
            }
            // Only the result code and the request id: no message, answer, isPin or ids
            replies[i] = new MilatroPacket(types[i]);
            replies[i].put("r", 2);
            replies[i].put("requestId", requestId);
        }

        receive(send(replies));

        for (int i = 0; i < types.length; i++) {
            // The type name is the assertion message, so a failure shows which handler lost its
            // reply.
            assertEquals(types[i].toString(), 2, (int) errors.get(i).get(10, TimeUnit.SECONDS));
        }
    }
}
