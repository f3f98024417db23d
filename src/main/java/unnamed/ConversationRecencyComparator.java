package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

// Orders the most recently updated conversations first.
public final class ConversationRecencyComparator implements Comparator {

  @Override
  public final int compare(Object o1, Object o2) {
    Conversation c1 = (Conversation) o1;
    Conversation c2 = (Conversation) o2;
    // Never returns 0, so equal update times compare unequal both ways; sorting stays newest first
    // but ties keep no set order.
    return c1.getUpdateAt() > c2.getUpdateAt() ? -1 : 1;
  }
}
