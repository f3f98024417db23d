/*
 * Turns the JSON reply to the chat profile request into a ChatProfile, with its list of queues,
 * and hands it to the caller's CallbackListener. A reply whose "r" field is 0 counts as success.
 * Any other value is reported as an error carrying that code and the reply's "msg" text. A missing
 * or malformed required field ends in an error with code -1 instead.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Queue;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatProfileResponseListener implements Response.Listener<JSONObject> {

    public final CallbackListener listener;

    public ChatProfileResponseListener(CallbackListener callbackListener) {
        this.listener = callbackListener;
    }

    @Override
    public final void onResponse(JSONObject response) {
        try {
            // getInt throws when "r" is absent or not a number, which lands in the catch below and
            // reports code -1.
            int r = response.getInt("r");
            if (r == 0) {
                ChatProfile chatProfile = new ChatProfile();
                JSONObject chatProfileObj = response.optJSONObject("chatProfile");
                // Without a "chatProfile" object the profile keeps its default field values and is
                // still delivered as a success.
                if (chatProfileObj != null) {
                    chatProfile.id = chatProfileObj.optString("id", "");
                    chatProfile.portal = chatProfileObj.optString("portal", "");
                    // project_id and auto_create_ticket are read with getInt, so if either is
                    // missing the whole reply fails with -1. The opt reads around them fall back
                    // to defaults instead.
                    chatProfile.projectId = chatProfileObj.getInt("project_id");
                    chatProfile.language = chatProfileObj.optString("language", "");
                    chatProfile.background = chatProfileObj.optString("background", "");
                    // Flags arrive as integers and only 1 means true, so 0, 2 or a missing
                    // optional flag all give false.
                    chatProfile.autoCreateTicket = chatProfileObj.getInt("auto_create_ticket") == 1;
                    chatProfile.popupAnswerUrl = chatProfileObj.optString("popup_answer_url", "");
                    chatProfile.agentMaxServe = chatProfileObj.optInt("agent_max_serve");
                    chatProfile.enabled = chatProfileObj.optInt("enabled", 0) == 1;
                    chatProfile.businessHourId = chatProfileObj.optString("business_hour_id", "");
                    chatProfile.hour = chatProfileObj.optString("hour", "");
                    chatProfile.facebookAsLivechat = chatProfileObj.optInt("facebook_as_livechat", 0) == 1;
                    chatProfile.zaloAsLivechat = chatProfileObj.optInt("zalo_as_livechat", 0) == 1;
                    chatProfile.logoUrl = chatProfileObj.optString("logo_url", "");
                }
                JSONArray queuesArr = response.optJSONArray("queues");
                // With no "queues" array, or an empty one, chatProfile.queues is left unassigned.
                // Each entry must be a JSON object, or getJSONObject throws and the reply fails
                // with -1.
                if (queuesArr != null && queuesArr.length() > 0) {
                    ArrayList<Queue> queues = new ArrayList<>();
                    for (int i = 0; i < queuesArr.length(); i++) {
                        JSONObject object = queuesArr.getJSONObject(i);
                        Queue queue = new Queue();
                        queue.id = object.optString("id", "");
                        queue.name = object.optString("name", "");
                        queues.add(queue);
                    }
                    chatProfile.queues = queues;
                }
                if (listener != null) {
                    listener.onSuccess(chatProfile);
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, response.optString("msg", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
