/*
 * Runs two connected clients, alice and bob, against the StandIn server and checks messaging end
 * to end: text and file sends, paged loads, read marks, edits, pins, revokes and deletes. setUp
 * has alice create a distinct conversation with bob and consumes bob's creation notice; tearDown
 * disconnects both clients and stops the server. SDK callbacks feed BlockingQueues, through into
 * for results and StandIn.status for status strings, and the tests block on them with
 * StandIn.await. Bob's change listener fills bobChanges, which bobsNextMessage scans, and onServer
 * holds the server's record for server-side checks.
 */
package com.milatro;

import static com.milatro.ConversationsTest.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.stubserver.Chat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ChatDatabase;

/** Issue 5: messages between two clients and the server stand-in, attachments included. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private StandIn standIn;
    private StandIn.Client alice;
    private StandIn.Client bob;
    private Conversation conv;
    private Chat.Conversation onServer;
    /**
     * Filled by the change listener that setUp registers on bob's client. Changes taken from it
     * are consumed, so each test reads them in arrival order.
     */
    private final BlockingQueue<MilatroChange> bobChanges = new LinkedBlockingQueue<>();
    /**
     * Receives the status strings from StandIn.status listeners: "ok" on success, and "error"
     * followed by a code otherwise, one per awaited call.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        alice = standIn.connected("alice");
        bob = standIn.connected("bob");
        // Registered before the conversation is created, so the creation notice reaches bobChanges
        // and can be consumed below.
        bob.sdk.setChangeEventListener(bobChanges::add);
        ConversationOptions options = new ConversationOptions();
        options.setDistinct(true);
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        alice.sdk.createConversation(new ArrayList<>(Collections.singletonList(new User("bob"))), options, into(got));
        conv = (Conversation) StandIn.await(got);
        // The server's record of the same conversation, looked up by the id alice got back, for
        // checks on server state such as seen marks and pins.
        onServer = standIn.server.chat.conversations.get(conv.getId());
        // Consuming the creation notice here means a test's first bobsNextMessage call returns the
        // first message that test sends.
        assertEquals(Message.Type.CREATE_CONVERSATION, bobsNextMessage(MilatroChange.Type.INSERT).getType());
    }

    @After
    public void tearDown() throws Exception {
        alice.sdk.disconnect();
        bob.sdk.disconnect();
        standIn.server.stop();
    }

    /** The next change that bob's listener gets for a message, skipping conversation updates. */
    private Message bobsNextMessage(MilatroChange.Type type) throws InterruptedException {
        // Changes that are not a Message of the wanted type, such as conversation updates, are
        // taken off the queue and dropped, so a later call cannot see them.
        while (true) {
            MilatroChange change = StandIn.await(bobChanges);
            if (change.getObject() instanceof Message && change.getType() == type) {
                return (Message) change.getObject();
            }
        }
    }

    /**
     * Waits for alice's send to report ok, then returns bob's copy from his INSERT change, so the
     * returned message carries the id and sequence bob received.
     */
    private Message send(Message message) throws InterruptedException {
        conv.sendMessage(alice.sdk, message, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        return bobsNextMessage(MilatroChange.Type.INSERT);
    }

    /**
     * Runs a callback-based load that puts its result in a fresh queue. A single object, including
     * an error string, is wrapped in a one-element list so callers can always index the result.
     */
    private List<?> load(java.util.function.Consumer<BlockingQueue<Object>> call) throws InterruptedException {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        call.accept(got);
        Object result = StandIn.await(got);
        return result instanceof List ? (List<?>) result : Collections.singletonList(result);
    }

    @Test
    public void aTextMessageIsSentStoredAndReceived() throws Exception {
        Message received = send(new Message("hello bob"));
        assertEquals("hello bob", received.getText());
        assertEquals("alice", received.getSenderId());
        Message sent = ChatDatabase.getInstance(alice.sdk.context).getLastMessage(conv.getId(), "alice");
        long end = System.currentTimeMillis() + 5000;
        // The stored row may still read SENDING when the send reports ok, so it is polled every 20
        // ms for up to five seconds.
        while (sent.getState() == Message.State.SENDING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            sent = ChatDatabase.getInstance(alice.sdk.context).getLastMessage(conv.getId(), "alice");
        }
        // bob's device may already have reported it received
        assertTrue(sent.getState() == Message.State.SENT || sent.getState() == Message.State.DELIVERED);
        // The stored sequence must match the last sequence the server assigned in this
        // conversation.
        assertEquals(onServer.lastSeq(), sent.getSequence());
        assertNotNull(ChatDatabase.getInstance(bob.sdk.context).getMessage(conv.getId(), received.getId(), "bob", false));

        Conversation bobs = (Conversation) load(q -> bob.sdk.getConversationFromServer(conv.getId(), into(q))).get(0);
        assertEquals("hello bob", new org.json.JSONObject(bobs.getLastMsg()).getString("content"));
        // Bob has read nothing, so both messages in the conversation count as unread: the creation
        // notice and this text.
        assertEquals(2, bobs.getTotalUnread());
    }

    @Test
    public void aFileIsUploadedAndItsUrlReachesTheOtherMember() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("contents of the file".getBytes("UTF-8"));
        }
        Message message = new Message(Message.Type.FILE);
        message.setFilePath(file.getAbsolutePath());
        // Collects every percentage reported during the upload; only the last, 100, is checked.
        List<Integer> progress = new ArrayList<>();
        conv.sendMessage(alice.sdk, message, new com.milatro.listener.StatusListener() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
        assertEquals("ok", StandIn.await(results));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(message.getFileUrl().startsWith(standIn.server.httpBaseUrl() + "/files/"));
        // The stored name is the last path segment of the URL, which is the key under which the
        // server kept the uploaded bytes.
        String stored = message.getFileUrl().substring(message.getFileUrl().lastIndexOf('/') + 1);
        assertEquals("contents of the file", new String(standIn.server.uploads.get(stored), "UTF-8"));
        Message received = bobsNextMessage(MilatroChange.Type.INSERT);
        assertEquals(message.getFileUrl(), received.getFileUrl());
        assertEquals(file.getName(), received.getFileName());

        // SendMessageResponseTask stores the server id once it has written the sent message
        Message local = ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), message.getLocalId(), "alice", true);
        // Polled every 20 ms for up to five seconds until the server id appears on the local row.
        long end = System.currentTimeMillis() + 5000;
        while (local.getId() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            local = ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), message.getLocalId(), "alice", true);
        }
        assertEquals(received.getId(), local.getId());
        local.setFilePath("/new/path.txt");
        // Registered just before updateAttachment, so the first change alice gets is the one it
        // reports.
        BlockingQueue<MilatroChange> aliceChanges = new LinkedBlockingQueue<>();
        alice.sdk.setChangeEventListener(aliceChanges::add);
        alice.sdk.updateAttachment(local);
        assertEquals(MilatroChange.Type.UPDATE, StandIn.await(aliceChanges).getType());
        assertEquals("/new/path.txt", ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), local.getLocalId(), "alice", true).getFilePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoOrVideoThatCannotBeDecodedIsSentWithoutAThumbnail() throws Exception {
        for (Message.Type type : new Message.Type[]{Message.Type.PHOTO, Message.Type.VIDEO}) {
            File file = File.createTempFile("media", ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("not a picture".getBytes("UTF-8"));
            }
            Message message = new Message(type);
            message.setFilePath(file.getAbsolutePath());
            conv.sendMessage(alice.sdk, message, StandIn.status(results));
            assertEquals("ok", StandIn.await(results));
            assertTrue(message.getFileUrl().startsWith(standIn.server.httpBaseUrl() + "/files/"));
            assertTrue(message.getThumbnail() == null || message.getThumbnail().isEmpty());
        }
    }

    @Test
    public void aFailedSendReportsTheErrorAndDropsTheLocalCopy() throws Exception {
        // A conversation made only on the client, with an id the server never created, so the send
        // is expected to fail with code 2.
        Conversation unknown = new Conversation();
        unknown.id = "conv-unknown";
        unknown.clientId = "alice";
        Message message = new Message("lost");
        BlockingQueue<MilatroChange> aliceChanges = new LinkedBlockingQueue<>();
        alice.sdk.setChangeEventListener(aliceChanges::add);
        unknown.sendMessage(alice.sdk, message, StandIn.status(results));
        assertEquals("error 2", StandIn.await(results));
        MilatroChange change;
        // Other changes for the local copy may come first, so the queue is read until the DELETE
        // arrives.
        do {
            change = StandIn.await(aliceChanges);
        } while (change.getType() != MilatroChange.Type.DELETE);
        assertEquals(message.getLocalId(), ((Message) change.getObject()).getLocalId());
        assertNull(ChatDatabase.getInstance(alice.sdk.context).getMessage("conv-unknown", message.getLocalId(), "alice", true));
    }

    @Test
    public void messagesAreLoadedInOrderWithTheirStates() throws Exception {
        Message first = send(new Message("one"));
        send(new Message("two"));
        Message third = send(new Message("three"));

        // The last two messages come back oldest first: two, then three.
        List<?> last = load(q -> conv.getLastMessages(alice.sdk, 2, into(q)));
        assertEquals("two", ((Message) last.get(0)).getText());
        assertEquals("three", ((Message) last.get(1)).getText());
        // The one message before three's sequence is two; the sequences come from bob's copies
        // returned by send.
        List<?> before = load(q -> conv.getMessagesBefore(alice.sdk, third.getSequence(), 1, into(q)));
        assertEquals("two", ((Message) before.get(0)).getText());
        // Everything after one's sequence: two and three.
        List<?> after = load(q -> conv.getMessagesAfter(alice.sdk, first.getSequence(), 10, into(q)));
        assertEquals(2, after.size());
        // Loaded on bob's client with these flags, four messages come back: the creation notice
        // and the three texts.
        List<?> unread = load(q -> conv.getLastMessages(bob.sdk, 10, false, true, true, into(q)));
        assertEquals(4, unread.size());
        List<?> system = load(q -> conv.getLastMessages(alice.sdk, 10, false, false, true, into(q)));
        assertEquals(Message.Type.CREATE_CONVERSATION, ((Message) system.get(0)).getType());
        List<?> byId = load(q -> conv.getMessages(alice.sdk, new String[]{first.getId()}, into(q)));
        assertEquals("one", ((Message) byId.get(0)).getText());
        // bob's device reported it received
        assertEquals(Message.State.DELIVERED, ((Message) byId.get(0)).getState());
        // No photo was sent, and the attachment load answers with the error string expected here
        // rather than an empty list.
        assertEquals("error -3", load(q -> conv.getAttachmentMessages(alice.sdk, Message.Type.PHOTO, 0, 10, into(q))).get(0));
        List<?> local = load(q -> conv.getLocalMessages(alice.sdk, 10, into(q)));
        // the three sent, and the creation notice that the load with system messages stored
        assertEquals(4, local.size());
        assertEquals("three", ((Message) local.get(3)).getText());
        assertEquals("three", conv.getLastMessage(alice.sdk.context).getText());
    }

    @Test
    public void readEditAndPinReachBothSides() throws Exception {
        Message received = send(new Message("read me"));
        // Bob marks his copy read, and the server then records its sequence as bob's seen mark.
        received.markAsRead(bob.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals(received.getSequence(), onServer.members.get("bob").seen);
        // Alice refetches the conversation from the server before reading her last message, which
        // must then be READ.
        load(q -> alice.sdk.getConversationFromServer(conv.getId(), into(q)));
        List<?> mine = load(q -> conv.getLastMessages(alice.sdk, 1, into(q)));
        assertEquals(Message.State.READ, ((Message) mine.get(0)).getState());

        Message sent = (Message) mine.get(0);
        sent.edit(alice.sdk, "read me, edited", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("read me, edited", bobsNextMessage(MilatroChange.Type.UPDATE).getText());
        // EditMessageResponseHandler stores the edit after it has called the listener
        long end = System.currentTimeMillis() + 5000;
        while (!"read me, edited".equals(ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), sent.getId(), "alice", false).getText())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("read me, edited", ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), sent.getId(), "alice", false).getText());

        BlockingQueue<MilatroChange> aliceChanges = new LinkedBlockingQueue<>();
        alice.sdk.setChangeEventListener(aliceChanges::add);
        // Alice's listener is registered just before pinning, so her first change is the
        // conversation carrying the pinned id.
        sent.pinOrUnpin(alice.sdk, true, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals(sent.getId(), onServer.pinMsgId);
        assertEquals(sent.getId(), ((Conversation) StandIn.await(aliceChanges).getObject()).getPinnedMsgId());
        // PinMessageHandler reports bob's stored conversation with the pin
        while (true) {
            MilatroChange change = StandIn.await(bobChanges);
            if (change.getObject() instanceof Conversation && sent.getId().equals(((Conversation) change.getObject()).getPinnedMsgId())) {
                break;
            }
        }
        assertEquals(sent.getId(), ((Conversation) load(q -> bob.sdk.getConversationFromServer(conv.getId(), into(q))).get(0)).getPinnedMsgId());
        sent.pinOrUnpin(alice.sdk, false, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Unpinning leaves the server's pin as an empty string rather than null.
        assertEquals("", onServer.pinMsgId);
    }

    @Test
    public void deletedAndRevokedMessagesGoOnBothSides() throws Exception {
        Message one = send(new Message("one"));
        Message two = send(new Message("two"));
        Message three = send(new Message("three"));

        // An empty id array is answered with the error string expected here.
        alice.sdk.revokeMessages(conv.getId(), new JSONArray(), true, StandIn.status(results));
        assertEquals("error -1", StandIn.await(results));

        alice.sdk.revokeMessages(conv.getId(), new JSONArray().put(one.getId()), true, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals(one.getId(), bobsNextMessage(MilatroChange.Type.DELETE).getId());
        long end = System.currentTimeMillis() + 5000;
        // Bob's DELETE change can arrive before his stored row is removed, so the row is polled
        // for up to five seconds.
        while (ChatDatabase.getInstance(bob.sdk.context).getMessage(conv.getId(), one.getId(), "bob", false) != null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(ChatDatabase.getInstance(bob.sdk.context).getMessage(conv.getId(), one.getId(), "bob", false));

        alice.sdk.revokeMessages(conv.getId(), new JSONArray().put(two.getId()), false, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // After two is revoked with the flag false, only one of the two requested ids still loads
        // for alice.
        assertEquals(1, load(q -> conv.getMessages(alice.sdk, new String[]{two.getId(), three.getId()}, into(q))).size());

        alice.sdk.deleteMessages(conv.getId(), new JSONArray().put(three.getId()), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        Message local = ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), three.getId(), "alice", false);
        // Deleting three either removes alice's row or leaves it marked deleted; either outcome
        // passes.
        assertTrue(local == null || local.deleted);

        Message four = send(new Message("four"));
        List<Message> ofAlice = new ArrayList<>();
        end = System.currentTimeMillis() + 5000;
        // Polled until a local row with four's server id exists, since deleteMessages below is
        // given that stored message.
        while (ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), four.getId(), "alice", false) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ofAlice.add(ChatDatabase.getInstance(alice.sdk.context).getMessage(conv.getId(), four.getId(), "alice", false));
        conv.deleteMessages(alice.sdk, ofAlice, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // The server keeps four's record but lists alice in its hiddenFor field.
        assertTrue(standIn.server.chat.conversations.get(conv.getId()).messages.stream()
                .anyMatch(m -> m.optString("msgId").equals(four.getId()) && m.optString("hiddenFor").contains("alice")));
    }
}
