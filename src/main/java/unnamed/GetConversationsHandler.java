/*
 * Turns a successful reply into a Conversation object and syncs the local ChatDatabase. Each
 * participant is upserted as a user and as a participant row. The per-side read sequences decide
 * the last message's delivery state, and the statuses of sent messages are updated. The
 * conversation row is then inserted or merged with the stored one. A nonzero r goes to the
 * listener as the error code. A JSONException is printed and leaves the listener uncalled, even
 * after some database writes have happened.
 */
package unnamed;

import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a get-conversations reply: stores the first conversation, its participants and read
 * sequences, then reports it to the listener registered under the reply's requestId.
 */
public final class GetConversationsHandler extends EventHandler {

  @Override
  public final void handle(final MilatroPacket response, MilatroClient client) {
    response.parseBody();
    try {
      int requestId = response.getInt("requestId");
      int r = response.getInt("r");
      // The listener may be null; every report checks for null, and this handler does not remove
      // the entry.
      CallbackListener callbackListener = client.callbacksByRequestId.get(requestId);
      if (r == 0) {
        ChatDatabase helper = ChatDatabase.getInstance(client.context);
        JSONArray conversations = response.optJsonArray("conversations");
        // A null or empty list is reported as error -3.
        if (conversations != null && conversations.length() > 0) {
          String id;
          String localId;
          long lastTimeNewMsg;
          Message.Type lastMsgType;
          int totalUnread;
          long updateAt;
          String text;
          boolean isGroup;
          String lastMsgSenderAvatar;
          String lastMsgSenderName;
          JSONObject conversation;
          String lastMsgSender;
          String name;
          JSONArray users;
          long lastMsgSeq;
          String lastMsgId;
          long lastMsgSeqReceived;
          Conversation.State lastMsgState;
          ArrayList<User> participants;
          Conversation conv;
          // The sequence maxima are reset only when the participant list is non-empty; otherwise
          // they keep 0.
          long ourSeqReceived = 0, ourSeqSeen = 0, peerSeqReceived = 0, peerSeqSeen = 0;
          // Only the first conversation is stored and reported.
          for (int i = 0; i < conversations.length(); i++) {
            conversation = conversations.getJSONObject(i);
            isGroup = conversation.optBoolean("isGroup");

            id = conversation.optString("convId");
            localId = conversation.optString("localDbId");
            lastTimeNewMsg = conversation.optLong("lastTimeNewMsg");
            lastMsgType = Message.Type.getType(conversation.optInt("lastMsgType"));
            totalUnread = conversation.optInt("unread");
            updateAt = conversation.optLong("lastUpdate");
            JSONObject lastMsgObject = conversation.optJSONObject("lastMsg");
            text = "";
            if (lastMsgObject != null) {
              text = lastMsgObject.optString("content");
            }
            lastMsgSender = conversation.optString("lastMsgSender");
            JSONObject lastMsgSenderInfo = conversation.optJSONObject("lastMsgSenderInfo");
            lastMsgSenderName = "";
            lastMsgSenderAvatar = "";
            if (lastMsgSenderInfo != null) {
              // The sender id from lastMsgSenderInfo is used only when the top-level lastMsgSender
              // is empty. The name and avatar always come from the info object when it is present.
              if (TextUtils.isEmpty(lastMsgSender)) {
                lastMsgSender = lastMsgSenderInfo.optString("user");
              }
              lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
              lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
            }

            String creator = conversation.optString("creator");
            long createAt = conversation.optLong("created");

            name = conversation.optString("convName");
            users = conversation.optJSONArray("participants");
            lastMsgSeq = conversation.optLong("convLastSeq");
            lastMsgId = conversation.optString("lastMsgId");
            lastMsgSeqReceived = conversation.optLong("lastMsgSeqReceived");
            // Defaults: an outgoing last message starts as SENT, and the conversation starts as
            // LEFT until the current user appears among the participants.
            Message.State lastMsgStates = Message.State.SENT;
            lastMsgState = Conversation.State.LEFT;
            Conversation.ChannelType type = Conversation.ChannelType.getType(conversation.optInt("channelType"));
            String oaId = conversation.optString("oaId");
            String customData = conversation.optString("customData");

            conv = new Conversation();
            conv.id = id;
            conv.localId = localId;
            conv.lastTimeNewMsg = lastTimeNewMsg;
            conv.lastMsgType = lastMsgType;
            conv.totalUnread = totalUnread;
            conv.updateAt = updateAt;
            conv.text = text;
            conv.group = isGroup;
            conv.distinct = true;
            conv.lastMsgSender = lastMsgSender;
            conv.lastMsgSenderName = lastMsgSenderName;
            conv.lastMsgSenderAvatar = lastMsgSenderAvatar;
            conv.setName(name);
            conv.lastMsgSeq = lastMsgSeq;
            conv.lastMsgId = lastMsgId;
            conv.lastMsgSeqReceived = lastMsgSeqReceived;
            conv.oaId = oaId;
            conv.customData = customData;
            // A missing pinMsgId becomes an empty string.
            conv.pinnedMsgId = conversation.optString("pinMsgId", "");
            conv.ended = conversation.optBoolean("ended");
            participants = new ArrayList<>();
            if (users != null && users.length() > 0) {
              peerSeqReceived = 0;
              peerSeqSeen = 0;
              ourSeqReceived = 0;
              ourSeqSeen = 0;
              for (int j = 0; j < users.length(); j++) {
                JSONObject user = users.getJSONObject(j);
                String userId = user.optString("user");
                // Finding our own user id among the participants marks the conversation DEFAULT
                // instead of LEFT.
                if (userId.equals(client.getUserId())) {
                  lastMsgState = Conversation.State.DEFAULT;
                }
                // getLong is not optional, so a participant without these fields throws
                // JSONException. Handling then stops with earlier participants already written.
                long msgSeqReceived = user.getLong("lastMsgSeqReceived");
                long seen = user.getLong("lastMsgSeqSeen");
                // The highest received and seen sequences are kept separately for peers and for
                // ourselves; for example, peers with seen values 5 and 8 give peerSeqSeen 8.
                if (!userId.equals(client.getUserId())) {
                  if (msgSeqReceived > peerSeqReceived) {
                    peerSeqReceived = msgSeqReceived;
                  }
                  if (seen > peerSeqSeen) {
                    peerSeqSeen = seen;
                  }
                } else {
                  if (msgSeqReceived > ourSeqReceived) {
                    ourSeqReceived = msgSeqReceived;
                  }
                  if (seen > ourSeqSeen) {
                    ourSeqSeen = seen;
                  }
                }
                String displayName = user.optString("displayName", "");
                String displayAvatar = user.optString("avatarUrl", "");
                String role = user.optString("role");
                // An existing user row is overwritten with the server's name, avatar and role; an
                // unknown user is created and inserted.
                User u = helper.getUser(userId);
                boolean userExists = true;
                if (u == null) {
                  userExists = false;
                  u = new User(userId);
                }
                u.setName(displayName);
                u.setAvatarUrl(displayAvatar);
                u.setRole(User.Role.getRole(role));
                if (userExists) {
                  helper.updateUser(u);
                } else {
                  helper.insertUser(u);
                }
                // The participant row is keyed by conversation id and user id, and stores that
                // user's received and seen sequences.
                if (helper.hasParticipant(id, userId)) {
                  helper.updateParticipant(id, userId, msgSeqReceived, seen);
                } else {
                  helper.insertParticipant(id, userId, msgSeqReceived, seen, User.Role.getRole(role));
                }
                participants.add(u);
              }
            }
            Message.State lastMsgSenderState;
            // An incoming last message is DELIVERED, or READ once our seen sequence reaches it. An
            // outgoing one is SENT, becomes DELIVERED once any peer has received it, and READ once
            // any peer has seen it. For example, lastMsgSeq 10, peerSeqReceived 12 and peerSeqSeen
            // 9 give DELIVERED.
            if (!lastMsgSender.equals(client.getUserId())) {
              lastMsgSenderState = Message.State.DELIVERED;
              if (lastMsgSeq <= ourSeqSeen) {
                lastMsgSenderState = Message.State.READ;
              }
            } else {
              lastMsgSenderState = lastMsgStates;
              if (lastMsgSeq <= peerSeqReceived) {
                lastMsgSenderState = Message.State.DELIVERED;
              }
              if (lastMsgSeq <= peerSeqSeen) {
                lastMsgSenderState = Message.State.READ;
              }
            }

            // Passes the peer received and seen maxima with codes 1 and 2 for SEND-type messages
            // of the current user in this conversation.
            helper.updateMessageStatus(1, peerSeqReceived, id,
              client.getUserId(), Message.MsgType.SEND.getValue());
            helper.updateMessageStatus(2, peerSeqSeen, id,
              client.getUserId(), Message.MsgType.SEND.getValue());

            conv.participants = participants;
            conv.creator = creator;
            conv.createAt = createAt;
            conv.clientId = client.getUserId();
            conv.lastMsg = lastMsgObject != null ? lastMsgObject.toString() : "";
            conv.lastMsgState = lastMsgSenderState;
            conv.channelType = type;
            // Any channel type other than NORMAL makes this a support conversation.
            conv.type = type != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
            conv.state = lastMsgState;

            Conversation oldConv = ChatDatabase.getInstance(client.context).getConversation(id, client.getUserId());
            if (oldConv == null) {
              // For a new row, the value returned by the insert, cast to int, becomes statusCode.
              conv.statusCode = (int) ChatDatabase.getInstance(client.context)
                .insertConversation(conv);
            } else {
              conv.statusCode = oldConv.statusCode;
              // When the stored row is newer, its update time, last message type and last
              // new-message time are kept, so an older reply cannot move them back; all other
              // fields take the server's values.
              if (oldConv.getUpdateAt() > conv.getUpdateAt()) {
                conv.updateAt = oldConv.getUpdateAt();
                conv.lastMsgType = oldConv.getLastMsgType();
                conv.lastTimeNewMsg = oldConv.getLastTimeNewMsg();
              }
              ChatDatabase.getInstance(client.context).updateConversation(conv);
              String oldLocalId = oldConv.getLocalId();
              // A null stored local id skips the move; localId comes from optString, so it is
              // never null here.
              if (oldLocalId != null && !localId.equals(oldLocalId)) {
                // Move stored messages from the old local conversation id to the new one.
                ChatDatabase database = ChatDatabase.getInstance(client.context);
                database.writeDb.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
                  new String[] {localId, oldLocalId});
              }
            }

            if (callbackListener != null) {
              callbackListener.onSuccess(conv);
            }
            // Returns after the first conversation so only one is ever stored and reported.
            return;
          }
        } else {
          if (callbackListener != null) {
            callbackListener.onError(new MilatroError(-3, "No conversation found."));
          }
        }
      } else {
        if (callbackListener != null) {
          callbackListener.onError(new MilatroError(r, "Failed to get conversations."));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
