/*
 * Forwards a failed ticket-creation HTTP request to the caller's StatusListener as a MilatroError
 * with code -1 and the Volley error's message, if a listener was given.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class TicketErrorListener implements Response.ErrorListener {

    public final StatusListener listener;

    public TicketErrorListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (this.listener != null) {
            this.listener.onError(new MilatroError(-1, error.getMessage()));
        }
    }
}
