/*
 * Writes conversations and users straight into ChatDatabase and reads them back through
 * MilatroClient's asynchronous getLocalConversations calls. The tests check each stored column,
 * the member profile joined to the conversation, and which rows the query leaves out. The into
 * helper turns the callback into a CompletableFuture, so each test can block on a result for at
 * most ten seconds. Each client-based test shuts down the client's executor at its end. A last
 * test checks that the conversation and message comparators return zero for equal times.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;
import unnamed.ConversationOrderComparator;
import unnamed.ConversationUpdateComparator;
import unnamed.MessageCreatedAtComparator;
import unnamed.MessageTimeComparator;

/** ChatDatabase's columns are where MilatroClient.getLocalConversations reads them, in their sort orders. */
@RunWith(RobolectricTestRunner.class)
public class LocalConversationsTest {

    /**
     * Bridges the listener to a future. Success completes it with the list. An error completes it
     * exceptionally with an AssertionError carrying the error code, so the waiting get throws at
     * once instead of running out its time.
     */
    private static CallbackListener<List<Conversation>> into(CompletableFuture<List<Conversation>> result) {
        return new CallbackListener<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                result.complete(conversations);
            }

            @Override
            public void onError(MilatroError error) {
                result.completeExceptionally(new AssertionError(error.getCode()));
            }
        };
    }

    @Test
    public void storedConversationComesBackWithEveryFieldAndMember() throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // Taken for the client's own context, so the rows written below land where the client's
        // queries read.
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        User bob = new User("bob");
        bob.setName("Bob");
        bob.setAvatarUrl("http://a/bob.png");
        bob.setEmail("bob@example.org");
        bob.setPhone("+100");
        bob.setLocation("Oslo");
        bob.setBrowser("Firefox");
        bob.setPlatform("Linux");
        bob.setDevice("Desktop");
        bob.setIpAddress("10.1.2.3");
        bob.setHostName("bobs-host");
        bob.setUserAgent("agent/1");
        db.insertUser(bob);
        // The role is set only after insertUser has written the user row, so the ADMIN role
        // asserted on the loaded member checks what insertConversation stores with the participant
        // list.
        bob.setRole(User.Role.ADMIN);

        Conversation conv = new Conversation();
        conv.id = "conv-1";
        conv.localId = "local-1";
        conv.setName("Project");
        conv.group = true;
        conv.distinct = false;
        conv.clientId = "alice";
        conv.createAt = 1000L;
        conv.lastMsgSender = "bob";
        conv.lastMsg = "{\"content\":\"hi\"}";
        conv.lastMsgType = Message.Type.PHOTO;
        conv.totalUnread = 4;
        conv.creator = "alice";
        conv.lastTimeNewMsg = 2000L;
        conv.lastMsgState = Message.State.DELIVERED;
        conv.type = Conversation.Type.SUPPORT;
        conv.state = Conversation.State.LEFT;
        conv.lastMsgSeq = 17;
        conv.lastMsgId = "m-17";
        conv.updateAt = 3000L;
        conv.lastMsgSenderName = "Bob";
        conv.lastMsgSeqReceived = 16;
        conv.pinnedMsgId = "m-3";
        conv.channelType = Conversation.ChannelType.LIVECHAT;
        conv.ended = false;
        conv.oaId = "oa-9";
        conv.customData = "{\"k\":1}";
        conv.text = "hi";
        conv.lastMsgSenderAvatar = "http://a/bob.png";
        conv.participants = new ArrayList<>(Collections.singletonList(bob));
        // The returned row id is kept to compare with the statusCode of the loaded conversation.
        long rowId = db.insertConversation(conv);

        CompletableFuture<List<Conversation>> result = new CompletableFuture<>();
        // The result comes back through the callback, so the test waits on the future for at most
        // ten seconds; a TimeoutException fails the test if the callback never fires.
        client.getLocalConversations("alice", into(result));
        List<Conversation> list = result.get(10, TimeUnit.SECONDS);

        assertEquals(1, list.size());
        Conversation got = list.get(0);
        // The loaded conversation carries its database row id in statusCode, narrowed to int.
        assertEquals((int) rowId, got.statusCode);
        assertEquals("local-1", got.getLocalId());
        assertEquals("conv-1", got.getId());
        assertEquals("Project", got.getName());
        assertTrue(got.isGroup());
        assertEquals(false, got.isDistinct());
        assertEquals("alice", got.getClientId());
        assertEquals(1000L, got.getCreateAt());
        assertEquals("bob", got.getLastMsgSender());
        assertEquals("{\"content\":\"hi\"}", got.getLastMsg());
        assertEquals(Message.Type.PHOTO, got.getLastMsgType());
        assertEquals(4, got.getTotalUnread());
        assertEquals("alice", got.getCreator());
        assertEquals(2000L, got.getLastTimeNewMsg());
        assertEquals(Message.State.DELIVERED, got.getLastMsgState());
        assertEquals(Conversation.Type.SUPPORT, got.getType());
        assertEquals(Conversation.State.LEFT, got.getState());
        assertEquals(17, got.lastMsgSeq);
        assertEquals("m-17", got.getLastMsgId());
        assertEquals(3000L, got.getUpdateAt());
        assertEquals("Bob", got.getLastMsgSenderName());
        assertEquals(16, got.getLastMsgSeqReceived());
        assertEquals("m-3", got.getPinnedMsgId());
        assertEquals(Conversation.ChannelType.LIVECHAT, got.getChannelType());
        assertEquals("oa-9", got.getOaId());
        assertEquals("{\"k\":1}", got.getCustomData());
        assertEquals("hi", got.getText());
        assertEquals("http://a/bob.png", got.getLastMsgSenderAvatar());

        // The profile fields set on the user row come back on the conversation's participant,
        // together with the role.
        User member = got.getParticipants().get(0);
        assertEquals("bob", member.getUserId());
        assertEquals(User.Role.ADMIN, member.getRole());
        assertEquals("Bob", member.getName());
        assertEquals("http://a/bob.png", member.getAvatarUrl());
        assertEquals("bob@example.org", member.getEmail());
        assertEquals("+100", member.getPhone());
        assertEquals("Oslo", member.getLocation());
        assertEquals("Firefox", member.getBrowser());
        assertEquals("Linux", member.getPlatform());
        assertEquals("Desktop", member.getDevice());
        assertEquals("10.1.2.3", member.getIpAddress());
        assertEquals("bobs-host", member.getHostName());
        assertEquals("agent/1", member.getUserAgent());

        // The same row through the oaId query, and the channel-type query
        CompletableFuture<List<Conversation>> byOa = new CompletableFuture<>();
        client.getLocalConversations("alice", "oa-9", into(byOa));
        assertEquals("conv-1", byOa.get(10, TimeUnit.SECONDS).get(0).getId());
        CompletableFuture<List<Conversation>> byType = new CompletableFuture<>();
        client.getLocalConversationsByChannelType("alice", false, Collections.singletonList(Conversation.ChannelType.LIVECHAT), into(byType));
        // Only the location is checked here, which is enough to show that the channel-type query
        // also fills participant profiles from the user row.
        assertEquals("Oslo", byType.get(10, TimeUnit.SECONDS).get(0).getParticipants().get(0).getLocation());
        // Stops the client's background threads so they do not outlive the test.
        client.executor.shutdownNow();
    }

    @Test
    public void anOfficialAccountConversationWithoutACreatorIsLeftOut() throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        // Two rows for the same client: only conv-oa gets an oaId, and neither sets a creator. The
        // single row returned shows that the query drops an official account conversation without
        // a creator while keeping the one without an oaId.
        for (String id : new String[]{"conv-plain", "conv-oa"}) {
            Conversation conv = new Conversation();
            conv.id = id;
            conv.clientId = "alice";
            conv.oaId = id.equals("conv-oa") ? "oa-1" : "";
            conv.participants = new ArrayList<>(Collections.singletonList(new User("bob")));
            db.insertConversation(conv);
        }
        CompletableFuture<List<Conversation>> result = new CompletableFuture<>();
        client.getLocalConversations("alice", into(result));
        List<Conversation> list = result.get(10, TimeUnit.SECONDS);
        assertEquals(1, list.size());
        assertEquals("conv-plain", list.get(0).getId());
        client.executor.shutdownNow();
    }

    @Test
    public void equalTimesCompareEqualInEverySortOrder() {
        Conversation first = new Conversation();
        first.updateAt = 5;
        Conversation second = new Conversation();
        second.updateAt = 5;
        // A raw Comparator array lets both conversation orders run over the same pair without
        // generic casts; equal updateAt values of 5 must give 0 in each.
        for (Comparator order : new Comparator[]{new ConversationOrderComparator(), new ConversationUpdateComparator()}) {
            assertEquals(0, order.compare(first, second));
        }
        Message sent = new Message("a");
        sent.setCreatedAt(5);
        // A message with no server time is ordered by its local timestamp
        Message local = new Message("b");
        local.setCreatedAt(0);
        local.timestamp = 5;
        // The two comparators get the messages in opposite argument order, so the timestamp
        // fallback is exercised on each side: createdAt 5 against timestamp 5 gives 0 either way.
        assertEquals(0, new MessageTimeComparator().compare(sent, local));
        assertEquals(0, new MessageCreatedAtComparator().compare(local, sent));
    }
}
