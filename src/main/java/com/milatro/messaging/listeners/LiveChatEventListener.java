package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * Live-chat events: chat requests for an agent, and the end or time-out of a customer's chat.
 */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest request);

    void onReceiveTransferChatRequest(ChatRequest request);

    /**
     * The request was handled on another device of the same user; state says how.
     */
    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);

    void onTimeoutInQueue(Conversation conversation);

    /**
     * endedBy is the user who ended the conversation.
     */
    void onConversationEnded(Conversation conversation, User endedBy);
}
