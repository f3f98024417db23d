/*
 * Orders messages by server creation time, treating a zero createdAt as missing and using the
 * local timestamp on whichever side lacks it.
 */
package unnamed;

import com.milatro.messaging.Message;

import java.util.Comparator;

public final class MessageCreatedAtComparator implements Comparator {

    // Messages without a server creation time fall back to their local timestamp.
    public static final int compare(Message m1, Message m2) {
        if (m1.getCreatedAt() == 0 && m2.getCreatedAt() == 0) {
            return Long.compare(m1.timestamp, m2.timestamp);
        } else if (m1.getCreatedAt() == 0) {
            // Example: m1 with createdAt 0 and timestamp 100, against m2 with createdAt 90,
            // compares 100 with 90, so m1 sorts after m2.
            return Long.compare(m1.timestamp, m2.getCreatedAt());
        } else {
            return Long.compare(m1.getCreatedAt(), m2.getCreatedAt() == 0 ? m2.timestamp : m2.getCreatedAt());
        }
    }

    @Override
    public int compare(Object m1, Object m2) {
        Message message1 = (Message) m1;
        Message message2 = (Message) m2;
        return compare(message1, message2);
    }

}
