package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

// Orders the most recently updated conversations first.
public final class ConversationOrderComparator implements Comparator {

  @Override
  public final int compare(Object o1, Object o2) {
    Conversation c1 = (Conversation) o1;
    Conversation c2 = (Conversation) o2;
    // Never returns 0, so equal update times have no stable order; newest first otherwise.
    return c1.getUpdateAt() > c2.getUpdateAt() ? -1 : 1;
  }
}
