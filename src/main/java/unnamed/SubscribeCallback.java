package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.logging.Logger;

/**
 * Result of a subscribe that the SDK makes on its own: nobody waits for it, so a failure is
 * logged.
 */
public final class SubscribeCallback extends StatusListener {
    @Override
    public void onError(MilatroError error) {
        // Only onError is overridden. Success is left to StatusListener's own onSuccess.
        Logger.getLogger(SubscribeCallback.class.getName()).warning("Subscribe failed: " + error);
    }
}
