/*
 * Orders messages by creation time, using the timestamp field when creation time is 0; for
 * example, createdAt 0 with timestamp 500 sorts after createdAt 400.
 */
package unnamed;

import com.milatro.messaging.Message;

import java.util.Comparator;

public final class MessageTimeComparator
        implements Comparator {

    public final int compare(Object o1, Object o2) {
        Message m1 = (Message) o1;
        Message m2 = (Message) o2;
        // Oldest first; equal times compare equal.
        return Long.compare(m1.getCreatedAt() == 0 ? m1.timestamp : m1.getCreatedAt(), m2.getCreatedAt() == 0 ? m2.timestamp : m2.getCreatedAt());
    }
}
