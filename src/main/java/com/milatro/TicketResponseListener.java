/*
 * Interprets the ticket-creation reply: an "r" of 0 calls onSuccess with no data, and any other
 * code calls onError with that code and the "msg" text.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class TicketResponseListener implements Response.Listener<JSONObject> {

    public final StatusListener listener;

    public TicketResponseListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResponse(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                if (this.listener != null) {
                    this.listener.onSuccess();
                }
            } else if (this.listener != null) {
                this.listener.onError(new MilatroError(r, response.optString("msg", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
