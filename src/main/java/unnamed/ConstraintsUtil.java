/*
 * Appends one key/value pair, in call order, to the given list of WebRTC media constraint pairs.
 */
package unnamed;

import java.util.List;

import org.webrtc.MediaConstraints;

public final class ConstraintsUtil {
    public static void add(String key, String value, List<MediaConstraints.KeyValuePair> constraints) {
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
