/*
 * Stores an incoming chat message packet in the local database and announces it to listeners. It
 * first creates or refreshes the sender's user record and makes sure both the sender and the local
 * user are participants of the conversation. For messages from others, it also advances the local
 * user's received sequence. It then copies the type-specific fields of the message body into a
 * Message, reports received messages with a fresh request id, inserts the message, and fetches the
 * conversation from the server to insert or update it. Finally it emits an INSERT change for the
 * message. A packet without a "message" object changes only user and participant rows.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IncomingMessageHandler implements Runnable {
    public final MilatroClient client;
    public final MilatroPacket packet;

    public IncomingMessageHandler(MilatroPacket packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public final void run() {
        packet.parseBody();

        try {
            final ChatDatabase db = ChatDatabase.getInstance(client.context);
            String userId = packet.optString("from");
            boolean isUserExisting = true;
            String userName = packet.optString("displayName");
            String userAvatar = packet.optString("avatarUrl");
            String userRole = packet.optString("role");
            // A sender not yet stored is built from the id alone and inserted below with whatever
            // name and avatar the packet carries, blank or not.
            User user = db.getUser(userId);
            if (user == null) {
                user = new User(userId);
                isUserExisting = false;
            }
            // A blank name or avatar keeps an existing user's stored one, and the message author
            // fields copy what the user then holds.
            if (!isUserExisting || userName.trim().length() > 0) {
                user.setName(userName);
            }
            if (!isUserExisting || userAvatar.trim().length() > 0) {
                user.setAvatarUrl(userAvatar);
            }
            // An existing user is only rewritten when the packet carries a non-blank name or
            // avatar.
            if (isUserExisting) {
                if (userName.trim().length() > 0 || userAvatar.trim().length() > 0) {

                    db.updateUser(user);
                }
            } else {
                db.insertUser(user);
            }
            final String conversationId = packet.optString("convId");
            final String messageId = packet.optString("msgId");
            // packet.data may be null. In that case time and sequence are 0 and there is no
            // message object, so no Message is stored.
            long createdTime = packet.data != null ? packet.data.optLong("createdTime") : 0;
            long sequence = packet.data != null ? packet.data.optLong("seq") : 0;
            JSONObject messageObject = packet.data != null ? packet.data.optJSONObject("message") : null;

            double latitude = 0;
            double longtitude = 0;
            String fileUrl = "";
            String thumbnailUrl = "";
            int duration = 0;
            float imageRatio = 0;
            String contact = "";
            String fileName = "";
            long fileLength = 0;
            String stickerCategory = "";
            String stickerName = "";
            String messageContent = "";
            ArrayList<User> participantList = new ArrayList<>();

            // A message whose sender is the local user is SEND, and any other is RECEIVE. This
            // choice drives the sequence update, the stored state and the delivery report below.
            final Message.MsgType msgType = userId.equals(client.getUserId()) ? Message.MsgType.SEND : Message.MsgType.RECEIVE;
            if (!db.hasParticipant(conversationId, userId)) {
                // A sender who is not yet a participant gets a row with the packet's sequence in
                // both sequence arguments and the role named in the packet.
                db.insertParticipant(conversationId, userId, sequence, sequence, User.Role.getRole(userRole));
            }
            if (!db.hasParticipant(conversationId, client.getUserId())) {
                // A local user who is not yet in the conversation is added as a member, with zero
                // as the second sequence argument. The received-sequence update runs only when
                // that row already exists.
                db.insertParticipant(conversationId, client.getUserId(), sequence, 0, User.Role.MEMBER);
            } else {
                if (msgType == Message.MsgType.RECEIVE) {
                    String[] args = {String.valueOf(sequence), conversationId, client.getUserId()};
                    // The arguments are bound in order: sequence, conversation, local user. For
                    // example, seq 42 in conversation c1 sets last_msg_received_seq to 42 on the
                    // local user's row for c1.
                    db.writeDb.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ",
                            args);
                }
            }

            Message.Type messageType = null;
            if (messageObject != null) {
                packet.optString("convName");
                // The type code comes from the packet's top-level "type" field, while the content
                // and the typed sub-objects come from the message object.
                messageType = Message.Type.getType(packet.optIntValue("type"));
                // Content defaults to an empty string. The conversation, notification and rating
                // cases replace it with the whole message object as JSON text.
                messageContent = messageObject.optString("content", "");
                switch (messageType) {
                    case TEXT:
                        break;
                    case PHOTO:
                        JSONObject photoObject = messageObject.optJSONObject("photo");
                        if (photoObject != null) {
                            fileUrl = photoObject.optString("filePath");
                            thumbnailUrl = photoObject.optString("thumbnail");
                            // When "ratio" is missing, optDouble yields NaN, which is stored as a
                            // NaN float. A missing lat or lon below behaves the same way.
                            imageRatio = (float) photoObject.optDouble("ratio");
                        }
                        break;
                    case VIDEO:
                        JSONObject videoObject = messageObject.optJSONObject("video");
                        if (videoObject != null) {
                            fileUrl = videoObject.optString("filePath");
                            // A missing duration or length reads as 0 through optInt and optLong.
                            duration = videoObject.optInt("duration");
                            thumbnailUrl = videoObject.optString("thumbnail");
                            imageRatio = (float) videoObject.optDouble("ratio");
                        }
                        break;
                    case AUDIO:
                        JSONObject voiceObject = messageObject.optJSONObject("audio");
                        if (voiceObject != null) {
                            fileUrl = voiceObject.optString("filePath");
                            duration = voiceObject.optInt("duration");
                        }
                        break;
                    case LOCATION:
                        JSONObject locationObject = messageObject.optJSONObject("location");
                        if (locationObject != null) {
                            latitude = locationObject.optDouble("lat");
                            longtitude = locationObject.optDouble("lon");
                        }
                        break;
                    case CONTACT:
                        JSONObject contactObject = messageObject.optJSONObject("contact");
                        if (contactObject != null) {
                            contact = contactObject.optString("vcard");
                        }
                        break;
                    case FILE:
                        JSONObject fileObject = messageObject.optJSONObject("file");
                        if (fileObject != null) {
                            fileUrl = fileObject.optString("filePath");
                            fileName = fileObject.optString("filename");
                            fileLength = fileObject.optLong("length");
                        }
                        break;
                    case STICKER:
                        JSONObject stickerObject = messageObject.optJSONObject("sticker");
                        if (stickerObject != null) {
                            stickerCategory = stickerObject.optString("category");
                            stickerName = stickerObject.optString("name");
                        }
                        break;
                    case CREATE_CONVERSATION:
                    case RENAME_CONVERSATION:
                        JSONArray participants = messageObject.optJSONArray("participants");
                        if (participants != null && participants.length() > 0) {
                            User participant;
                            for (int i = 0; i < participants.length(); i++) {
                                // Participants arrive as plain id strings, and each becomes a User
                                // that holds only an id.
                                String id = participants.getString(i);
                                participant = new User(id);
                                participantList.add(participant);
                            }
                        }
                        messageContent = messageObject.toString();
                        break;
                    case NOTIFICATION:
                        messageContent = messageObject.toString();
                        break;
                    case RATING:
                        messageContent = messageObject.toString();
                        break;
                }
                Message message = new Message();
                message.conversationId = conversationId;
                message.id = messageId;
                message.setCreatedAt(createdTime);
                message.senderId = userId;
                message.senderName = user.getName();
                message.senderAvatar = user.getAvatarUrl();
                message.sequence = sequence;
                message.text = messageContent;
                message.type = messageType;
                message.msgType = msgType;
                // A received message is stored as DELIVERED and one sent by the local user as
                // SENT.
                if (msgType == Message.MsgType.RECEIVE) {
                    message.setState(Message.State.DELIVERED);
                } else {
                    message.setState(Message.State.SENT);
                }
                message.clientId = client.getUserId();
                message.setLatitude(latitude);
                message.setLongitude(longtitude);
                message.setFileUrl(fileUrl);
                message.setThumbnailUrl(thumbnailUrl);
                message.setDuration(duration);
                message.setImageRatio(imageRatio);
                message.setContact(contact);
                message.setFileName(fileName);
                message.setFileLength(fileLength);
                message.setStickerCategory(stickerCategory);
                message.setStickerName(stickerName);
                // Custom data is set only when "metadata" is a JSON object. Otherwise the Message
                // keeps whatever default it has.
                JSONObject customDataObject = messageObject.optJSONObject("metadata");
                if (customDataObject != null) {
                    message.setCustomData(customDataObject);
                }
                if (msgType == Message.MsgType.RECEIVE) {
                    int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = ++RequestRegistry.lastRequestId;
                    }
                    // Only received messages are reported back, each with a newly drawn request
                    // id.
                    ChatRequests.reportChatMessage(client, requestId, message, 1);
                }
                // The message row is written before the conversation fetch and before any listener
                // hears about the message.
                db.insertMessage(message);
                final ChangeEventListener changeListener = client.changeEventListener;
                client.getConversationFromServer(conversationId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        // When the fetch answers, the conversation is reported as UPDATE if the
                        // local user has a participant row. Otherwise it is inserted and reported
                        // as INSERT.
                        if (db.getParticipant(conversationId, client.getUserId()) != null) {
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                changeListener.onChangeEvent(change);
                            }
                        } else {
                            long id = ChatDatabase.getInstance(client.context).insertConversation(conversation);
                            // The row id returned by insertConversation is narrowed to int.
                            conversation.statusCode = (int) id;
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conversation);
                                changeListener.onChangeEvent(change);
                            }
                        }

                    }
                });
                // The listener was read once before the fetch, so this same instance receives both
                // the conversation change and this message change.
                if (changeListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, message);
                    changeListener.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            // A JSON error is only printed. Rows written before it stay in the database.
            e.printStackTrace();
        }
    }
}
