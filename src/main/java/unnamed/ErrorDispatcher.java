package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * A class of static helpers only. With a null listener, the error is dropped.
 */
public final class ErrorDispatcher {
    /** Reports the error to the listener, if there is one. */
    public static void dispatch(int code, String message, StatusListener listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }
}
