/*
 * Used to sort the conversation list. Passing the arguments to Long.compare in swapped order gives
 * descending update time without the overflow that subtraction could cause.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by update time, newest first.
 */
public final class ConversationUpdateComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Conversation firstConversation = (Conversation)first;
        Conversation secondConversation = (Conversation)second;
        return Long.compare(secondConversation.getUpdateAt(), firstConversation.getUpdateAt());
    }
}
