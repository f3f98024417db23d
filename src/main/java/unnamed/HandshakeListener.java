package unnamed;

import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Logs the cipher suite of each completed TLS handshake.
 */
public final class HandshakeListener implements HandshakeCompletedListener {
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Logged at FINE level, so it shows only when this logger allows fine messages.
        Logger.getLogger(HandshakeListener.class.getName()).fine("TLS handshake done: " + event.getCipherSuite());
    }
}
