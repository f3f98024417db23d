package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

// Orders the most recently updated conversations first.
public final class ConversationOrderComparator implements Comparator {

  @Override
  public final int compare(Object o1, Object o2) {
    Conversation c1 = (Conversation) o1;
    Conversation c2 = (Conversation) o2;
    // Newest first; equal update times compare equal.
    return Long.compare(c2.getUpdateAt(), c1.getUpdateAt());
  }
}
