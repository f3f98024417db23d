/*
 * Handles the server's reply to a message fetch. For each returned message it works out delivery
 * and read state from the local participants table, builds or refreshes a Message, and upserts it
 * into the local chat database. It then hands the list, sorted oldest first by
 * MessageTimeComparator, to the callback registered under the reply's requestId. A zero result
 * code with an empty or absent msgs array is reported as error -3, and a nonzero code is passed on
 * with the reply's message text. A JSONException stops processing and is printed, and no callback
 * is called.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetMessagesHandler
        implements Runnable {

    public final MilatroPacket response;
    public final MilatroClient client;

    public GetMessagesHandler(MilatroPacket response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    public final void run() {
        response.parseBody();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // May be null; the messages are then still written to the database, and only the
            // notification is skipped.
            CallbackListener callbackListener = client.callbacksByRequestId.get(requestId);
            if (r == 0) {
                JSONArray msgs = (JSONArray) response.get("msgs");
                if (msgs != null && msgs.length() > 0) {
                    ChatDatabase db = ChatDatabase.getInstance(client.context);
                    ArrayList<Message> result = new ArrayList<>();
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject msgObj = msgs.getJSONObject(i);
                        String convId = msgObj.optString("convId");
                        // These three sequence marks stay 0 when the conversation is not in the
                        // local database, so a sent message with seq above 0 stays SENT and a
                        // received one stays DELIVERED.
                        long otherReadSeq = 0;
                        long otherDeliverSeq = 0;
                        long lastReadSeq = 0;
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            // Each query sorts descending and reads only the first row, so it
                            // yields the highest mark among the matching participants; here that
                            // is the furthest any other participant has received.
                            Cursor cursor = db.readDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{
                                    convId, client.getUserId()
                            });
                            if (cursor != null && cursor.moveToFirst()) {
                                otherDeliverSeq = cursor.getLong(0);
                            }
                            // Closed whether or not a row was found, before the cursor variable is
                            // reused for the next query.
                            if (cursor != null) {
                                cursor.close();
                            }

                            cursor = db.readDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{
                                    convId, client.getUserId()
                            });
                            if (cursor != null && cursor.moveToFirst()) {
                                otherReadSeq = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            // Same query limited to the current user, giving how far this user has
                            // seen; it is used for received messages.
                            cursor = db.readDb.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{
                                    convId, client.getUserId()
                            });
                            if (cursor != null && cursor.moveToFirst()) {
                                lastReadSeq = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        String localDbId = msgObj.optString("localDbId");
                        String id = msgObj.optString("id");
                        long created = msgObj.optLong("created");
                        String senderId = msgObj.optString("user");
                        long seq = msgObj.optLong("seq");

                        JSONObject contentObj = msgObj.optJSONObject("content");
                        String content = "";
                        String thumbUrl = "";
                        float ratio = 0;
                        String fileUrl = "";
                        int duration = 0;
                        String fileName = "";
                        long fileLength = 0;
                        // A message without a content object is neither stored nor added to the
                        // result, since everything below sits inside this check.
                        if (contentObj != null) {
                            content = contentObj.optString("content");
                            // Blank means empty or only whitespace. org.json's optString returns
                            // an empty string for a missing key, so a message that carries only a
                            // text field still gets its text.
                            if (content.equals("") || content.trim().length() == 0) {
                                content = contentObj.optString("text");
                            }

                            Message.Type type = Message.Type.getType(msgObj.optInt("type"));
                            // Only media types read a nested object. Each fills the fields it has
                            // and leaves the rest at the empty defaults above, so a FILE message
                            // keeps ratio 0 and an empty thumbnail. Other types keep all defaults.
                            switch (type) {
                                case VIDEO:
                                    JSONObject video = contentObj.optJSONObject("video");
                                    if (video != null) {
                                        // optDouble returns NaN when the key is missing, so a
                                        // video or photo object without ratio gives a NaN ratio,
                                        // not 0.
                                        ratio = (float) video.optDouble("ratio");
                                        fileUrl = video.optString("filePath");
                                        duration = video.optInt("duration");
                                        thumbUrl = video.optString("thumbnail");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject photo = contentObj.optJSONObject("photo");
                                    if (photo != null) {
                                        ratio = (float) photo.optDouble("ratio");
                                        fileUrl = photo.optString("filePath");
                                        thumbUrl = photo.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audio = contentObj.optJSONObject("audio");
                                    if (audio != null) {
                                        fileUrl = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    JSONObject file = contentObj.optJSONObject("file");
                                    if (file != null) {
                                        fileUrl = file.optString("filePath");
                                        fileName = file.optString("filename");
                                        fileLength = file.optLong("length");
                                    }
                                    break;
                                default:
                                    break;
                            }

                            boolean deleted = response.optIntValue("deletedStatus") != 0;
                            // Looked up by conversation, server id and current user; a hit means
                            // the stored row is updated further down instead of a second row being
                            // inserted.
                            Message message = db.getMessage(convId, id, client.getUserId(), false);
                            boolean exists = true;
                            if (message == null) {
                                message = new Message();
                                exists = false;
                            }

                            message.conversationId = convId;
                            message.localId = localDbId;
                            message.id = id;
                            message.setCreatedAt(created);
                            message.senderId = senderId;
                            JSONObject senderInfo = msgObj.optJSONObject("senderInfo");
                            // Sender name and avatar are only overwritten when present, so a
                            // stored message keeps its earlier values if the reply omits them.
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    message.senderName = senderInfo.optString("display_name");
                                }
                                if (senderInfo.has("avatar_url")) {
                                    message.senderAvatar = senderInfo.optString("avatar_url");
                                }
                            }
                            message.sequence = seq;
                            message.text = content;
                            message.type = type;
                            // These fields are reset on every fetch, including for messages
                            // already stored, so any earlier location, contact or sticker values
                            // are replaced.
                            message.setLatitude(0);
                            message.setLongitude(0);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbUrl);
                            message.setDuration(duration);
                            message.setImageRatio(ratio);
                            message.setContact("");
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.clientId = client.getUserId();
                            message.setStickerCategory("");
                            message.setStickerName("");

                            // State rises in steps and the last matching check wins. Example: seq
                            // 12, otherDeliverSeq 15 and otherReadSeq 10 give SENT, then
                            // DELIVERED, and it stays DELIVERED since 12 > 10; with otherReadSeq
                            // 12 it ends as READ.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= otherDeliverSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= otherReadSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Received messages start as DELIVERED and become READ when seq is
                                // at or below this user's own seen mark; for example, seq 8 with
                                // lastReadSeq 9 is READ.
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (seq <= lastReadSeq) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // Custom data is only set when metadata exists, so a stored message
                            // otherwise keeps its previous custom data.
                            JSONObject data = contentObj.optJSONObject("metadata");
                            if (data != null) {
                                message.setCustomData(data);
                            }

                            message.deleted = deleted;
                            if (exists) {
                                db.updateMessage(message);
                            } else {
                                db.insertMessage(message);
                            }

                            result.add(message);
                        }

                    }

                    // Sorting happens after all messages are stored, so database writes follow the
                    // reply's order while the callback sees them oldest first.
                    Collections.sort(result, new MessageTimeComparator());

                    if (callbackListener != null) {
                        callbackListener.onSuccess(result);
                    }
                } else {
                    // A success code with nothing to return is still reported as an error, with
                    // code -3.
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-3, "No message found."));
                    }
                }
            } else {
                if (callbackListener != null) {
                    // The server's message text is passed along, or an empty string when the reply
                    // has none.
                    callbackListener.onError(new MilatroError(r, response.getStringOrDefault("message", "")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
