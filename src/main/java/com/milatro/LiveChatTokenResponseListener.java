/*
 * Reads the live chat token reply. When "r" is 0 it passes the "access_token" string to the
 * listener's onSuccess; otherwise it reports an error with the reply's code and "msg".
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveChatTokenResponseListener implements Response.Listener<JSONObject> {

    public final CallbackListener listener;

    public LiveChatTokenResponseListener(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResponse(JSONObject response) {
        try {
            int r = response.getInt("r");
            if (r == 0) {
                // A success reply without "access_token" still succeeds, delivering an empty
                // string.
                String token = response.optString("access_token", "");
                if (this.listener != null) {
                    this.listener.onSuccess(token);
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
