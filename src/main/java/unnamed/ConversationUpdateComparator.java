package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by update time, newest first. It never returns 0, so equal times compare as
 * "greater" in both directions.
 */
public final class ConversationUpdateComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Conversation firstConversation = (Conversation)first;
        Conversation secondConversation = (Conversation)second;
        return Long.compare(secondConversation.getUpdateAt(), firstConversation.getUpdateAt());
    }
}
