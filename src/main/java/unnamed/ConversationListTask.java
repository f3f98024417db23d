/*
 * Turns a server reply listing conversations into Conversation objects and passes them, newest
 * first, to the callback registered under the reply's request id. Along the way it stores each
 * conversation, its participants and their users in ChatDatabase. For each entry it works out the
 * last message's delivery state from the sequence numbers the participants report, and marks the
 * current user's sent messages to match. It then either inserts the conversation or merges it with
 * the stored copy by update time. A nonzero result code or an empty list ends the run with an
 * error before anything is written.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListTask implements Runnable {
    public final MilatroPacket response;
    public final MilatroClient client;

    public ConversationListTask(MilatroPacket request, MilatroClient client) {
        this.response = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.response.parseBody();

        try {
            int r = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            CallbackListener listener = this.client.callbacksByRequestId.get(requestId);
            // Holds one conversation per entry: the freshly built one, or the stored one when the
            // stored copy is newer.
            ArrayList sortedConvs = new ArrayList();
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }

                return;
            }

            ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            JSONArray listConvsArray = this.response.optJsonArray("listConvs");
            // An absent or empty list is reported as error code -3 rather than as a success with
            // no conversations.
            if (listConvsArray == null || listConvsArray.length() <= 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(-3, "No conversation found."));
                }

                return;
            }

            for(int i = 0; i < listConvsArray.length(); ++i) {
                JSONObject obj = listConvsArray.getJSONObject(i);
                String convId = obj.optString("convId");
                String localDbId = obj.optString("localDbId");
                long lastTimeNewMs = obj.optLong("lastTimeNewMsg");
                Message.Type type = Message.Type.getType(obj.optInt("lastMsgType"));
                int unread = obj.optInt("unread");
                long updatedAt = obj.optLong("lastUpdate");
                long createdAt = obj.optLong("created");
                JSONObject lastMsg = obj.optJSONObject("lastMsg");
                String lastMessage = "";
                String creator = "";
                // creator is read only when the entry carries a lastMsg, so it stays empty
                // otherwise. For a NOTIFICATION message the whole last-message JSON becomes the
                // text instead of its content field.
                if (lastMsg != null) {
                    creator = obj.optString("creator");
                    lastMessage = lastMsg.optString("content", "");
                    if (type == Message.Type.NOTIFICATION) {
                        lastMessage = lastMsg.toString();
                    }
                }

                boolean isGroup = obj.optBoolean("isGroup");
                boolean isDistinct;
                // One-to-one conversations are always distinct; a group counts as distinct when
                // the flag is absent.
                if (!isGroup) {
                    isDistinct = true;
                } else {
                    isDistinct = obj.optBoolean("isDistinct", true);
                }

                String lastMessageSender = obj.optString("lastMsgSender");
                String lastMsgSenderName = "";
                String lastMsgSenderAvatar = "";
                JSONObject lastMsgSenderInfo = obj.optJSONObject("lastMsgSenderInfo");
                // The user id from lastMsgSenderInfo is used only when lastMsgSender is blank, but
                // the name and avatar are taken from the info object whenever it exists.
                if (lastMsgSenderInfo != null) {
                    if (AppUtils.isBlank(lastMessageSender)) {
                        lastMessageSender = lastMsgSenderInfo.optString("user");
                    }

                    lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                    lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                }

                String name = obj.optString("convName");
                JSONArray participants = obj.optJSONArray("participants");
                long seq = obj.optLong("convLastSeq");
                String lastMsgId = obj.optString("lastMsgId");
                long lastMsgSeqReceived = obj.optLong("lastMsgSeqReceived");
                // SENT survives only when the current user sent the last message and no other
                // participant has a received or seen sequence at or above it.
                Message.State lastMsgState = Message.State.SENT;
                String pinMsgId = obj.optString("pinMsgId", "");
                int channelType = obj.optInt("channelType");
                boolean ended = obj.optBoolean("ended");
                String oaId = obj.optString("oaId");
                String customData = obj.optString("customData");
                Conversation conversation = new Conversation();
                conversation.id = convId;
                conversation.localId = localDbId;
                conversation.lastTimeNewMsg = lastTimeNewMs;
                conversation.lastMsgType = type;
                conversation.totalUnread = unread;
                conversation.updateAt = updatedAt;
                conversation.text = lastMessage;
                conversation.group = isGroup;
                conversation.distinct = isDistinct;
                conversation.lastMsgSender = lastMessageSender;
                conversation.lastMsgSenderName = lastMsgSenderName;
                conversation.lastMsgSenderAvatar = lastMsgSenderAvatar;
                conversation.setName(name);
                conversation.lastMsgSeq = seq;
                conversation.lastMsgId = lastMsgId;
                conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                conversation.pinnedMsgId = pinMsgId;
                conversation.channelType = Conversation.ChannelType.getType(channelType);
                // Any nonzero channel type marks the conversation as SUPPORT.
                Conversation.Type convType = Conversation.Type.DEFAULT;
                if (channelType != 0) {
                    convType = Conversation.Type.SUPPORT;
                }

                conversation.type = convType;
                conversation.ended = ended;
                conversation.oaId = oaId;
                conversation.customData = customData;
                ArrayList<User> tempParticipants = new ArrayList();
                // Stays LEFT unless the current user appears in the participant list, including
                // when the list is missing or empty.
                Conversation.State convState = Conversation.State.LEFT;
                // Highest sequence numbers received/seen by the other participants and by the current user.
                long maxLastMsgSeqReceived = 0L;
                long maxLastSeqSeen = 0L;
                long ownLastSeqReceived = 0L;
                long ownLastSeqSeen = 0L;
                if (participants != null && participants.length() > 0) {
                    for(int j = 0; j < participants.length(); ++j) {
                        JSONObject partJSON = participants.getJSONObject(j);
                        String userId = partJSON.optString("user");
                        if (userId.equals(this.client.getUserId())) {
                            convState = Conversation.State.DEFAULT;
                        }

                        long cReceive = partJSON.optLong("lastMsgSeqReceived");
                        long cSeen = partJSON.optLong("lastMsgSeqSeen");
                        String role = partJSON.optString("role");
                        // The other participants' counters decide the state of messages the
                        // current user sent. The user's own seen counter decides the state of
                        // messages the user received.
                        if (!userId.equals(this.client.getUserId())) {
                            if (cReceive > maxLastMsgSeqReceived) {
                                maxLastMsgSeqReceived = cReceive;
                            }

                            if (cSeen > maxLastSeqSeen) {
                                maxLastSeqSeen = cSeen;
                            }
                        } else {
                            if (cReceive > ownLastSeqReceived) {
                                ownLastSeqReceived = cReceive;
                            }

                            if (cSeen > ownLastSeqSeen) {
                                ownLastSeqSeen = cSeen;
                            }
                        }

                        String _displayName = partJSON.optString("displayName", "");
                        String _avatarUrl = partJSON.optString("avatarUrl", "");
                        // A stored user is updated and an unknown one is inserted. Display name
                        // and avatar default to "", so an entry without them overwrites the stored
                        // values with empty strings.
                        boolean hasUpdateUser = true;
                        User partUser = db.getUser(userId);
                        if (partUser == null) {
                            hasUpdateUser = false;
                            partUser = new User(userId);
                        }

                        partUser.setName(_displayName);
                        partUser.setAvatarUrl(_avatarUrl);
                        partUser.setRole(User.Role.getRole(role));
                        if (hasUpdateUser) {
                            db.updateUser(partUser);
                        } else {
                            db.insertUser(partUser);
                        }

                        // Participant rows are keyed by conversation and user, so a repeated reply
                        // updates the rows instead of duplicating them.
                        boolean hasParticipant = db.hasParticipant(convId, userId);
                        if (hasParticipant) {
                            db.updateParticipant(convId, userId, cReceive, cSeen);
                        } else {
                            db.insertParticipant(convId, userId, cReceive, cSeen, User.Role.getRole(role));
                        }

                        tempParticipants.add(partUser);
                    }
                }

                Message.State statusMessage;
                // Example: the current user sent message seq 10, another participant has received
                // 12 and seen 8, so the state is DELIVERED. If that participant had seen 10, it
                // would be READ, because the seen check runs last and overrides. For a message
                // from someone else, it is READ once ownLastSeqSeen reaches seq, and DELIVERED
                // otherwise.
                if (!lastMessageSender.equals(this.client.getUserId())) {
                    statusMessage = Message.State.DELIVERED;
                    if (seq <= ownLastSeqSeen) {
                        statusMessage = Message.State.READ;
                    }
                } else {
                    statusMessage = lastMsgState;
                    if (seq <= maxLastMsgSeqReceived) {
                        statusMessage = Message.State.DELIVERED;
                    }

                    if (seq <= maxLastSeqSeen) {
                        statusMessage = Message.State.READ;
                    }
                }

                // Applies status 1 up to the highest sequence any other participant received, then
                // status 2 up to the highest any has seen. Both calls cover only the current
                // user's SEND-type messages in this conversation. With no other participants both
                // limits stay 0.
                db.updateMessageStatus(1, maxLastMsgSeqReceived, convId, this.client.getUserId(), Message.MsgType.SEND.getValue());
                db.updateMessageStatus(2, maxLastSeqSeen, convId, this.client.getUserId(), Message.MsgType.SEND.getValue());
                conversation.participants = tempParticipants;
                conversation.creator = creator;
                conversation.createAt = createdAt;
                conversation.clientId = this.client.getUserId();
                conversation.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                conversation.lastMsgState = statusMessage;
                conversation.state = convState;
                // A new conversation takes the insert's return value as its statusCode, cast to
                // int. A stored one keeps its statusCode, and its own data wins only when its
                // update time is strictly newer; equal times take the reply's version.
                Conversation existingConversation = ChatDatabase.getInstance(this.client.context).getConversation(convId, this.client.getUserId());
                if (existingConversation == null) {
                    long statusCode = ChatDatabase.getInstance(this.client.context).insertConversation(conversation);
                    conversation.statusCode = (int)statusCode;
                    sortedConvs.add(conversation);
                } else {
                    conversation.statusCode = existingConversation.statusCode;
                    if (existingConversation.getUpdateAt() <= conversation.getUpdateAt()) {
                        ChatDatabase.getInstance(this.client.context).updateConversation(conversation);
                        sortedConvs.add(conversation);
                    } else {
                        sortedConvs.add(existingConversation);
                    }

                    // When the server's localDbId differs from the stored local id, messages are
                    // re-pointed to the new id. This happens whichever copy was kept for the
                    // result.
                    String oldLocalDbId = existingConversation.getLocalId();
                    if (oldLocalDbId != null && !localDbId.equals(oldLocalDbId)) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(this.client.context);
                        String[] args = new String[]{localDbId, oldLocalDbId};
                        chatDatabase.writeDb.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ", args);
                    }
                }
            }

            // Newest update first; the sort is stable, so ties keep the order of the reply.
            Collections.sort(sortedConvs, new ConversationUpdateComparator());
            if (listener != null) {
                listener.onSuccess(sortedConvs);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }
}
