/*
 * Runs conversation and user calls between two clients, alice and bob, both logged in through the
 * StandIn server in setUp, and checks the results against the server's chat records and each
 * client's local ChatDatabase. Callback results go into queues through into or StandIn.status and
 * are taken with StandIn.await. bob's change events are recorded as text in bobChanges, so a test
 * can wait until the server has pushed a conversation to him. Tests that open a third client
 * disconnect it themselves, since tearDown only disconnects alice and bob before stopping the
 * server.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.stubserver.Chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ChatDatabase;

/** Issue 4: conversations and users between two clients and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
    private StandIn standIn;
    private StandIn.Client alice;
    private StandIn.Client bob;
    /**
     * Each entry reads "TYPE OBJECTTYPE ID", and the id is left empty when the changed object is
     * not a Conversation.
     */
    private final BlockingQueue<String> bobChanges = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        alice = standIn.connected("alice");
        bob = standIn.connected("bob");
        bob.sdk.setChangeEventListener(change -> bobChanges.add(change.getType() + " " + change.getObjectType() + " "
                + (change.getObject() instanceof Conversation ? ((Conversation) change.getObject()).getId() : "")));
    }

    @After
    public void tearDown() throws Exception {
        alice.sdk.disconnect();
        bob.sdk.disconnect();
        standIn.server.stop();
    }

    /** A callback that puts its result, or "error CODE", into a queue. */
    static <T> CallbackListener<T> into(BlockingQueue<Object> queue) {
        // The queue is typed Object so one queue can hold a Conversation, a List, an Integer or an
        // error string; callers cast after await, and a cast fails the test if an error arrived
        // instead.
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                queue.add(result);
            }

            @Override
            public void onError(MilatroError error) {
                // Only the numeric code is kept, so asserts compare against strings such as "error
                // -3".
                queue.add("error " + error.getCode());
            }
        };
    }

    private Conversation create(StandIn.Client client, String... others) throws Exception {
        // Passes group as false, so the result is a one-to-one conversation.
        return create(client, false, others);
    }

    /**
     * Every call sets distinct, so asking again for the same members gives back the existing
     * conversation, which the first test checks by comparing ids.
     */
    private Conversation create(StandIn.Client client, boolean group, String... others) throws Exception {
        List<User> members = new ArrayList<>();
        for (String other : others) {
            members.add(new User(other));
        }
        ConversationOptions options = new ConversationOptions();
        options.setDistinct(true);
        options.setGroup(group);
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        client.sdk.createConversation(members, options, into(got));
        // If the callback delivered an error string, the cast throws, so a failed create shows up
        // as a test error.
        return (Conversation) StandIn.await(got);
    }

    /**
     * Throws away bob's other change events until one equals the text exactly; each take goes
     * through StandIn.await.
     */
    private void awaitChange(String change) throws InterruptedException {
        String got;
        do {
            got = StandIn.await(bobChanges);
        } while (!got.equals(change));
    }

    @Test
    public void createConversationIsStoredAndReachesTheOtherMember() throws Exception {
        Conversation conv = create(alice, "bob");
        // The conversation must be in the server's records and in alice's local store as soon as
        // the callback runs; bob's copy is checked only after his change event has arrived.
        assertTrue(standIn.server.chat.conversations.containsKey(conv.getId()));
        assertNotNull(ChatDatabase.getInstance(alice.sdk.context).getConversation(conv.getId(), "alice"));
        awaitChange("UPDATE CONVERSATION " + conv.getId());
        assertNotNull(ChatDatabase.getInstance(bob.sdk.context).getConversation(conv.getId(), "bob"));

        assertEquals(conv.getId(), create(alice, "bob").getId());

        BlockingQueue<Object> offline = new LinkedBlockingQueue<>();
        // A new MilatroClient on alice's context has never connected, so it fails with error -1;
        // poll does not wait, so the error must be delivered before createConversation returns.
        new MilatroClient(alice.sdk.context).createConversation(new ArrayList<>(), null, into(offline));
        assertEquals("error -1", offline.poll());
    }

    @Test
    public void conversationsAreFetchedFromTheServerAndMerged() throws Exception {
        Conversation first = create(alice, "bob");
        StandIn.Client carol = standIn.connected("carol");
        Conversation second = create(alice, "carol");
        // carol is disconnected here because tearDown only handles alice and bob.
        carol.sdk.disconnect();

        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        alice.sdk.getConversationFromServer(first.getId(), into(got));
        assertEquals(first.getId(), ((Conversation) StandIn.await(got)).getId());
        // Deleting alice's rows makes getConversation miss the local store; the row is back
        // afterwards, so the lookup went to the server and stored what it got.
        ChatDatabase.getInstance(alice.sdk.context).writeDb.execSQL("DELETE FROM conversations WHERE user_id = 'alice'");
        alice.sdk.getConversation(second.getId(), into(got));
        assertEquals(second.getId(), ((Conversation) StandIn.await(got)).getId());
        assertNotNull(ChatDatabase.getInstance(alice.sdk.context).getConversation(second.getId(), "alice"));
        alice.sdk.getConversationByUserId("bob", into(got));
        assertEquals(first.getId(), ((Conversation) StandIn.await(got)).getId());

        alice.sdk.getLastConversations(10, into(got));
        // Newest first: second was created after first, so it is at index 0.
        List<?> last = (List<?>) StandIn.await(got);
        assertEquals(Arrays.asList(second.getId(), first.getId()), Arrays.asList(((Conversation) last.get(0)).getId(), ((Conversation) last.get(1)).getId()));
        // Before the newer update time only first remains, and after the older one only second, so
        // each bound leaves out the conversation it was taken from.
        alice.sdk.getConversationsBefore(((Conversation) last.get(0)).getUpdateAt(), 10, into(got));
        assertEquals(first.getId(), ((Conversation) ((List<?>) StandIn.await(got)).get(0)).getId());
        alice.sdk.getConversationsAfter(((Conversation) last.get(1)).getUpdateAt(), 10, into(got));
        assertEquals(second.getId(), ((Conversation) ((List<?>) StandIn.await(got)).get(0)).getId());
        ConversationFilter filter = new ConversationFilter();
        // Filtering on LIVECHAT matches none of these conversations and gives error -3, the same
        // code as an empty local lookup.
        filter.setChannelTypes(Collections.singletonList(Conversation.ChannelType.LIVECHAT));
        alice.sdk.getLastConversations(10, filter, into(got));
        assertEquals("error -3", StandIn.await(got));

        // bob has not read the creation notices: one unread conversation for him
        bob.sdk.getTotalUnread(into(got));
        assertEquals(1, StandIn.await(got));
        bob.sdk.getLastUnreadConversations(10, into(got));
        assertEquals(first.getId(), ((Conversation) ((List<?>) StandIn.await(got)).get(0)).getId());
    }

    @Test
    public void localConversationsComeFromTheStoreAndClearDbEmptiesIt() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // An unknown user id gives error -3 rather than an empty list.
        alice.sdk.getLocalConversations("nobody", into(got));
        assertEquals("error -3", StandIn.await(got));
        Conversation conv = create(alice, "bob");
        alice.sdk.getLocalConversations("alice", into(got));
        Conversation local = (Conversation) ((List<?>) StandIn.await(got)).get(0);
        assertEquals(conv.getId(), local.getId());
        // Two participants, alice and bob, although create was only passed bob.
        assertEquals(2, local.getParticipants().size());

        alice.sdk.clearDb();
        alice.sdk.getLocalConversations("alice", into(got));
        assertEquals("error -3", StandIn.await(got));
    }

    @Test
    public void conversationChangesReachTheServerAndTheOtherMember() throws Exception {
        Conversation conv = create(alice, "bob");
        // Fetched once; the asserts below read its fields after each call to see the server's
        // state.
        Chat.Conversation onServer = standIn.server.chat.conversations.get(conv.getId());
        conv.updateConversation(alice.sdk, "Plans", "http://img", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("Plans", onServer.name);
        awaitChange("UPDATE CONVERSATION " + conv.getId());

        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        conv.addParticipants(alice.sdk, Collections.singletonList(new User("dave")), into(got));
        // The callback's list holds one entry for the one user added, and removal below returns
        // one as well.
        assertEquals(1, ((List<?>) StandIn.await(got)).size());
        assertTrue(onServer.members.containsKey("dave"));
        conv.setAsAdmin(alice.sdk, "bob", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("admin", onServer.members.get("bob").role);
        conv.setAsMember(alice.sdk, "bob", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("member", onServer.members.get("bob").role);
        conv.removeParticipants(alice.sdk, Collections.singletonList(new User("dave")), into(got));
        assertEquals(1, ((List<?>) StandIn.await(got)).size());
        assertTrue(!onServer.members.containsKey("dave"));

        Conversation bobs = ChatDatabase.getInstance(bob.sdk.context).getConversation(conv.getId(), "bob");
        // bob's local copy first gets lastMsgSeq set to the server's last sequence, and
        // markAllAsRead then leaves bob's seen value on the server equal to it.
        bobs.lastMsgSeq = onServer.lastSeq();
        bobs.markAllAsRead(bob.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals(onServer.lastSeq(), onServer.members.get("bob").seen);

        // delete takes alice out of the members and removes her local row; nothing here requires
        // the conversation itself to be gone from the server.
        conv.delete(alice.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertTrue(!onServer.members.containsKey("alice"));
        assertNull(ChatDatabase.getInstance(alice.sdk.context).getConversation(conv.getId(), "alice"));
    }

    private BlockingQueue<String> typingOf(StandIn.Client client) {
        // A fresh queue for each listener installed, with "typing" or "end" followed by the
        // conversation id and the user id.
        BlockingQueue<String> typing = new LinkedBlockingQueue<>();
        client.sdk.setUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conversation, User user) {
                typing.add("typing " + conversation.getId() + " " + user.getUserId());
            }

            @Override
            public void onEndTyping(Conversation conversation, User user) {
                typing.add("end " + conversation.getId() + " " + user.getUserId());
            }
        });
        return typing;
    }

    @Test
    public void typingReachesTheOtherMemberAndItsListenerHearsTheReply() throws Exception {
        Conversation conv = create(alice, "bob");
        BlockingQueue<String> typing = typingOf(bob);
        conv.beginTyping(alice.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Seen by bob, the typing event names the conversation and alice as the user who typed.
        assertEquals("typing " + conv.getId() + " alice", StandIn.await(typing));
        conv.endTyping(alice.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("end " + conv.getId() + " alice", StandIn.await(typing));
    }

    @Test
    public void aGroupIsReportedStoredAndTypedIn() throws Exception {
        StandIn.Client carol = standIn.connected("carol");
        // carol's listener is set before the group exists, so the typing event below reaches her
        // for a conversation created after she connected.
        BlockingQueue<String> typing = typingOf(carol);
        Conversation group = create(alice, true, "bob", "carol");
        assertTrue(group.isGroup());
        // Three participants: the creator plus the two users passed in.
        assertEquals(3, group.getParticipants().size());
        awaitChange("UPDATE CONVERSATION " + group.getId());
        assertTrue(ChatDatabase.getInstance(bob.sdk.context).getConversation(group.getId(), "bob").isGroup());
        // A null callback is accepted here; only carol's typing event is checked.
        group.beginTyping(alice.sdk, null);
        assertEquals("typing " + group.getId() + " alice", StandIn.await(typing));
        carol.sdk.disconnect();
    }

    @Test
    public void usersAreFetchedAndUpdated() throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        alice.sdk.getUserInfo(new ArrayList<>(), into(got));
        // An empty id list is refused with error -2.
        assertEquals("error -2", StandIn.await(got));

        // The three-argument updateUser sets name and email, and the four-argument one sets avatar
        // and phone; null leaves a field as it was, since the asserts below see both calls' values
        // together.
        alice.sdk.updateUser("Alice A", "alice@example.org", null, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        alice.sdk.updateUser(null, null, "http://a.png", "+1", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("Alice A", standIn.server.chat.users.get("alice").getString("displayName"));
        assertEquals("http://a.png", standIn.server.chat.users.get("alice").getString("avatarUrl"));

        // getUser answers directly from alice's side with all three values, including the phone
        // that the server-side asserts do not check.
        User local = alice.sdk.getUser("alice");
        assertEquals("Alice A", local.getName());
        assertEquals("alice@example.org", local.getEmail());
        assertEquals("+1", local.getPhone());

        bob.sdk.getUserInfo(Arrays.asList("alice", "bob"), into(got));
        List<?> users = (List<?>) StandIn.await(got);
        // The list follows the requested order, so index 0 is alice, and bob's local store then
        // also holds the fetched user.
        assertEquals("Alice A", ((User) users.get(0)).getName());
        assertEquals("Alice A", ChatDatabase.getInstance(bob.sdk.context).getUser("alice").getName());
    }
}
