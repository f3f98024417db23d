package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/**
 * Typing events of the other members of a conversation.
 */
public interface UserTypingEventListener {
    /**
     * Both callbacks name the conversation and the member whose typing started or stopped.
     */
    void onTyping(Conversation conversation, User user);

    void onEndTyping(Conversation conversation, User user);
}
