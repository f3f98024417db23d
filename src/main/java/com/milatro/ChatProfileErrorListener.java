/*
 * Turns a Volley network failure for the chat profile request into a MilatroError with code -1 and
 * the failure's message. The error goes to the caller's listener, or is dropped when no listener
 * was given.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

public final class ChatProfileErrorListener implements Response.ErrorListener {

    public final CallbackListener listener;

    public ChatProfileErrorListener(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (this.listener != null) {
            this.listener.onError(new MilatroError(-1, error.getMessage()));
        }
    }
}
