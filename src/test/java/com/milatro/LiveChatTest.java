/*
 * Exercises live chat between a customer client and one or more agent clients through the StandIn
 * server: the chat profile, customer tokens and tickets, requests that are accepted, rejected or
 * time out, transfers, joining an official account conversation, and ending, reopening, rating and
 * mailing a chat. events turns a client's LiveChatEventListener callbacks into text in a queue,
 * and lastOf skips ahead to the wanted kind, since clients also get events the test does not
 * check. startChat and accept wrap their callback calls and return the conversation delivered.
 * Every test that connects clients disconnects them itself before tearDown stops the server.
 */
package com.milatro;

import static com.milatro.ConversationsTest.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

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

/** Issue 6: live chat between a customer, agents and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private StandIn standIn;
    /**
     * Each status result is awaited right after its call, so the asserts pair with the right call.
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

    /** Records live chat events as "request CONV", "transfer CONV", "other CONV STATE", "timeout CONV", "ended CONV BY". */
    static BlockingQueue<String> events(StandIn.Client client) {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        client.sdk.setLiveChatEventListener(new LiveChatEventListener() {
            @Override
            public void onReceiveChatRequest(ChatRequest request) {
                events.add("request " + request.getConvId());
            }

            @Override
            public void onReceiveTransferChatRequest(ChatRequest request) {
                events.add("transfer " + request.getConvId());
            }

            @Override
            public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {
                // state prints as the ChatRequest.State name, such as ACCEPTED in the tests below.
                events.add("other " + request.getConvId() + " " + state);
            }

            @Override
            public void onTimeoutInQueue(Conversation conversation) {
                events.add("timeout " + conversation.getId());
            }

            @Override
            public void onConversationEnded(Conversation conversation, User endedBy) {
                events.add("ended " + conversation.getId() + " " + endedBy.getUserId());
            }
        });
        return events;
    }

    private Conversation startChat(StandIn.Client customer) throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // Every chat starts with the same name and a JSON string of extra data; the conversation
        // comes back through the callback.
        customer.sdk.createLiveChat("Cathy", "{\"topic\":\"billing\"}", into(got));
        return (Conversation) StandIn.await(got);
    }

    private Conversation accept(StandIn.Client agent, String convId) throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // chatRequestsById is read at once, so callers first wait for the agent's request event to
        // make sure the entry is there.
        agent.sdk.chatRequestsById.get(convId).accept(agent.sdk, into(got));
        return (Conversation) StandIn.await(got);
    }

    @Test
    public void theChatProfileComesWithItsQueues() throws Exception {
        StandIn.Client client = standIn.client();
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // Project "1" returns a profile whose queue at index 1 is named Support; an unknown id
        // such as "99" gives error 2.
        client.sdk.getChatProfile("1", into(got));
        ChatProfile profile = (ChatProfile) StandIn.await(got);
        assertEquals(1, profile.projectId);
        assertEquals("Support", profile.queues.get(1).name);
        client.sdk.getChatProfile("99", into(got));
        assertEquals("error 2", StandIn.await(got));
    }

    @Test
    public void aLiveChatTokenLogsACustomerInAndATicketIsKept() throws Exception {
        StandIn.Client client = standIn.client();
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // The token comes from the HTTP call alone, and the user it logs in as is only known after
        // connect, so the display name is looked up through getUserId.
        client.sdk.getLiveChatToken("1", "Cathy", "cathy@example.org", into(got));
        String token = (String) StandIn.await(got);
        client.sdk.setHost(Collections.singletonList(standIn.address()));
        client.sdk.connect(token);
        client.expect("connected false");
        assertEquals("Cathy", standIn.server.chat.users.get(client.sdk.getUserId()).getString("displayName"));

        client.sdk.createLiveChatTicket("1", "Cathy", "cathy@example.org", "+1", "call me", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("call me", standIn.server.liveChat.tickets.get(0).getString("note"));
        // a second request would be answered by now
        Thread.sleep(500);
        // Idling the main looper runs any posted callbacks, so one recorded ticket and an empty
        // results queue show the ticket call replied and was sent only once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, standIn.server.liveChat.tickets.size());
        assertNull(results.poll());
        client.sdk.disconnect();
    }

    @Test
    public void aCustomersChatReachesTheAgentsWhoAcceptRejectOrLetItTimeOut() throws Exception {
        StandIn.Client agent = standIn.connected("agent1");
        BlockingQueue<String> agentEvents = events(agent);
        // A second client logged in as agent1 acts as the same agent's other device, and it gets
        // an "other ... ACCEPTED" event when the first one accepts.
        StandIn.Client otherDevice = standIn.connected("agent1");
        BlockingQueue<String> otherDeviceEvents = events(otherDevice);
        StandIn.Client customer = standIn.connected("cathy");
        BlockingQueue<String> customerEvents = events(customer);

        Conversation chat = startChat(customer);
        assertEquals("request " + chat.getId(), StandIn.await(agentEvents));
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        agent.sdk.getChatRequests(into(got));
        assertEquals(chat.getId(), ((ChatRequest) ((List<?>) StandIn.await(got)).get(0)).getConvId());

        // agent2 connects while the request waits
        StandIn.Client late = standIn.client();
        BlockingQueue<String> lateEvents = events(late);
        // late is connected by hand so its listener is in place before login; the request that is
        // still waiting then reaches it after connect.
        late.sdk.connect(StandIn.token("agent2"));
        assertEquals("request " + chat.getId(), StandIn.await(lateEvents));

        Conversation accepted = accept(agent, chat.getId());
        assertEquals(chat.getId(), accepted.getId());
        assertEquals("other " + chat.getId() + " ACCEPTED", lastOf(otherDeviceEvents, "other"));
        accepted.sendMessage(agent.sdk, new Message("how can I help?"), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        chat.sendMessage(customer.sdk, new Message("my bill"), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // The expected value is lastSeq() - 1 == 3, so lastSeq() must be 4 once both messages are
        // in.
        assertEquals(3, standIn.server.chat.conversations.get(chat.getId()).lastSeq() - 1);

        Conversation second = startChat(customer);
        // agentEvents can still hold other events from the first chat, so lastOf skips ahead to
        // the next request.
        assertEquals("request " + second.getId(), lastOf(agentEvents, "request"));
        agent.sdk.chatRequestsById.get(second.getId()).reject(agent.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Rejecting removes the request from the server's live chat requests.
        assertTrue(!standIn.server.liveChat.requests.containsKey(second.getId()));

        Conversation third = startChat(customer);
        // No agent acts on the third chat, and the assert takes the customer's first event, so the
        // earlier chats must not have given the customer any event.
        assertEquals("timeout " + third.getId(), StandIn.await(customerEvents));
        for (StandIn.Client client : new StandIn.Client[]{agent, otherDevice, customer, late}) {
            client.sdk.disconnect();
        }
    }

    /** Skips events until one that starts with the prefix. */
    private static String lastOf(BlockingQueue<String> events, String prefix) throws InterruptedException {
        String got;
        do {
            got = StandIn.await(events);
        } while (!got.startsWith(prefix));
        return got;
    }

    @Test
    public void aChatIsTransferredAndAnAgentJoinsAnOfficialAccountChat() throws Exception {
        StandIn.Client agent = standIn.connected("agent1");
        events(agent);
        StandIn.Client agent2 = standIn.connected("agent2");
        BlockingQueue<String> agent2Events = events(agent2);
        StandIn.Client customer = standIn.connected("cathy");
        Conversation chat = startChat(customer);
        // Waits until agent2 has the request before agent1 accepts the chat.
        lastOf(agent2Events, "request");
        Conversation accepted = accept(agent, chat.getId());

        // Arguments are the target agent, then the customer's id and display name.
        accepted.transferTo(agent.sdk, "agent2", "cathy", "Cathy", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("transfer " + chat.getId(), lastOf(agent2Events, "transfer"));
        // The accept result goes into a queue nobody reads; instead the test polls the server for
        // up to 5000 ms until agent1 has left, which should leave only cathy and agent2.
        agent2.sdk.chatRequestsById.get(chat.getId()).accept(agent2.sdk, into(new LinkedBlockingQueue<>()));
        long end = System.currentTimeMillis() + 5000;
        while (standIn.server.chat.conversations.get(chat.getId()).members.containsKey("agent1") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(java.util.Set.of("cathy", "agent2"), standIn.server.chat.conversations.get(chat.getId()).members.keySet());

        StandIn.Client alice = standIn.connected("alice");
        com.milatro.messaging.ConversationOptions options = new com.milatro.messaging.ConversationOptions();
        // With oaId and distinct set, alice gets a one-to-one conversation with bob, which agent2
        // then joins without being a member.
        options.setOaId("oa-1");
        options.setDistinct(true);
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        alice.sdk.createConversation(new java.util.ArrayList<>(Collections.singletonList(new User("bob"))), options, into(got));
        Conversation oa = (Conversation) StandIn.await(got);
        agent2.sdk.joinOaConversation(oa.getId(), StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertTrue(standIn.server.chat.conversations.get(oa.getId()).members.containsKey("agent2"));
        for (StandIn.Client client : new StandIn.Client[]{agent, agent2, customer, alice}) {
            client.sdk.disconnect();
        }
    }

    @Test
    public void endingAChatReachesBothAndItCanBeReopenedRatedAndMailed() throws Exception {
        StandIn.Client agent = standIn.connected("agent1");
        BlockingQueue<String> agentEvents = events(agent);
        StandIn.Client customer = standIn.connected("cathy");
        BlockingQueue<String> customerEvents = events(customer);
        Conversation chat = startChat(customer);
        lastOf(agentEvents, "request");
        accept(agent, chat.getId());

        chat.endChat(customer.sdk, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Ending by the customer reaches both sides with cathy as the one who ended it, and
        // agent1's local row is marked ended.
        assertEquals("ended " + chat.getId() + " cathy", lastOf(customerEvents, "ended"));
        assertEquals("ended " + chat.getId() + " cathy", lastOf(agentEvents, "ended"));
        assertTrue(ChatDatabase.getInstance(agent.sdk.context).getConversation(chat.getId(), "agent1").isEnded());
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        // Fetching the conversation from the server again does not clear the ended flag in
        // agent1's store.
        agent.sdk.getConversationFromServer(chat.getId(), into(got));
        StandIn.await(got);
        assertTrue(ChatDatabase.getInstance(agent.sdk.context).getConversation(chat.getId(), "agent1").isEnded());

        // continueChatting is called with agent.sdk on the customer's Conversation object;
        // afterwards both the returned conversation and the server record are no longer ended.
        chat.continueChatting(agent.sdk, into(got));
        assertEquals(false, ((Conversation) StandIn.await(got)).isEnded());
        assertTrue(!standIn.server.chat.conversations.get(chat.getId()).ended);

        chat.rateChat(customer.sdk, "quick", Conversation.Rating.GOOD, StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        // Ratings and transcripts are read at index 0, the first record of each kind on this
        // test's fresh server.
        assertEquals("quick", standIn.server.liveChat.ratings.get(0).getString("comment"));
        chat.sendChatTranscriptTo(customer.sdk, "cathy@example.org", "example.org", StandIn.status(results));
        assertEquals("ok", StandIn.await(results));
        assertEquals("cathy@example.org", standIn.server.liveChat.transcripts.get(0).getString("email"));
        agent.sdk.disconnect();
        customer.sdk.disconnect();
    }
}
