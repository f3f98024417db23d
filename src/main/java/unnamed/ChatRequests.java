/*
 * Builds outgoing request packets for calls, push-token registration, chat messages, reports,
 * conversation and message loading, and user profile updates, then enqueues each on the client's
 * message handler. Every method tags its packet with the caller's requestId. The response tasks
 * shown elsewhere look their listeners up by that id. None of these methods returns anything or
 * reports failure. When the handler is null the packet is built and then dropped, and the two
 * push-token methods also drop a blank token.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRequests {

    /**
     * Sends a caller-chosen state for a call under the "code" key. The state value is passed
     * through unchecked.
     */
    public static void sendCallState(MilatroClient client, int requestId, String callId, int state) {
        MilatroPacket packet = new MilatroPacket(EventType.CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", callId);
        packet.put("code", state);
        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * Same layout as sendCallState but with the video-room event type. The room id is sent under
     * the "callId" key, so both packets carry the same field names.
     */
    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String roomId, int state) {
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_CALL_STATE);
        packet.put("requestId", requestId);
        packet.put("callId", roomId);
        packet.put("code", state);
        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * Note the parameter order: requestId comes before client here, unlike most methods in this
     * class. The fixed deviceType and the production and voip flags are set on every registration.
     * A blank token is silently skipped, and no listener is told.
     */
    public static void registerPushToken(int requestId, MilatroClient client, String pushToken, String packageName) {
        MilatroPacket packet = new MilatroPacket(EventType.PUSH_DEVICE_TOKEN_REGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("production", true);
        packet.put("voip", true);
        packet.put("packageName", packageName);
        packet.put("deviceToken", pushToken);
        if (client.messageHandler != null && !AppUtils.isBlank(pushToken)) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * Unlike registration, this packet carries projectId and userId but no production or voip
     * flags. requestId is the last parameter, so callers must watch the argument order.
     */
    public static void unregisterPushToken(MilatroClient client, String deviceToken, String packageName, String userId, int projectId, int requestId) {
        MilatroPacket packet = new MilatroPacket(EventType.PUSH_DEVICE_TOKEN_UNREGISTER);
        packet.put("requestId", requestId);
        packet.put("deviceType", 2);
        packet.put("packageName", packageName);
        packet.put("deviceToken", deviceToken);
        packet.put("projectId", projectId);
        packet.put("userId", userId);
        if (client.messageHandler != null && !AppUtils.isBlank(deviceToken)) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * Nests a "message" object holding the text twice (as "content" and "text"), the type value,
     * and at most one type-specific sub-object. The outer packet repeats the type and adds the
     * conversation id and local id, so a reply can be matched to the locally stored row.
     */
    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_MESSAGE);
        packet.put("requestId", requestId);
        JSONObject msg = new JSONObject();
        // If a JSONException is thrown, filling stops partway, but the packet is still enqueued
        // with whatever fields were added before the failure.
        try {
            msg.put("content", message.getText());
            msg.put("text", message.getText());
            msg.put("messageType", message.getType().getValue());
            switch (message.getType()) {
                // The ratio is measured from the local image when a non-empty file path exists.
                // Otherwise it falls back to the ratio already stored on the message.
                case PHOTO: {
                    JSONObject json = new JSONObject();
                    json.put("filePath", message.getFileUrl());
                    json.put("thumbnail", message.getThumbnailUrl());
                    if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                        json.put("ratio", AppUtils.getImageAspectRatio(message.getFilePath()));
                    } else {
                        json.put("ratio", message.getImageRatio());
                    }
                    msg.put("photo", json);
                    break;
                }
                // For video the ratio is measured from the local thumbnail image, not the video
                // file, with the same fallback to the stored ratio.
                case VIDEO: {
                    JSONObject json = new JSONObject();
                    json.put("filePath", message.getFileUrl());
                    json.put("thumbnail", message.getThumbnailUrl());
                    if (message.getThumbnail() != null && message.getThumbnail().length() > 0) {
                        json.put("ratio", AppUtils.getImageAspectRatio(message.getThumbnail()));
                    } else {
                        json.put("ratio", message.getImageRatio());
                    }
                    json.put("duration", message.getDuration());
                    msg.put("video", json);
                    break;
                }
                case FILE: {
                    JSONObject json = new JSONObject();
                    json.put("filePath", message.getFileUrl());
                    json.put("filename", message.getFileName());
                    json.put("length", message.getFileLength());
                    msg.put("file", json);
                    break;
                }
                case AUDIO: {
                    JSONObject json = new JSONObject();
                    json.put("filePath", message.getFileUrl());
                    json.put("duration", message.getDuration());
                    msg.put("audio", json);
                    break;
                }
                case CONTACT: {
                    JSONObject json = new JSONObject();
                    json.put("vcard", message.getContact());
                    msg.put("contact", json);
                    break;
                }
                case LOCATION: {
                    JSONObject json = new JSONObject();
                    json.put("lat", message.getLatitude());
                    json.put("lon", message.getLongitude());
                    msg.put("location", json);
                    break;
                }
                case STICKER: {
                    JSONObject json = new JSONObject();
                    json.put("category", message.getStickerCategory());
                    json.put("name", message.getStickerName());
                    msg.put("sticker", json);
                    break;
                }
                // Any other type, such as plain text, sends only the common fields.
                default:
                    break;
            }

            // The "metadata" key is left out entirely when there is no custom data, rather than
            // being sent as null.
            JSONObject customData = message.getCustomData();
            if (customData != null) {
                msg.put("metadata", customData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        packet.put("message", msg);
        packet.put("type", message.getType().getValue());
        packet.put("convId", message.getConversationId());
        packet.put("localDbId", message.getLocalId());

        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * No message body is sent. The reported message is identified by its conversation, sequence
     * and creation time, and the report kind travels under the "status" key.
     */
    public static void reportChatMessage(MilatroClient client, int requestId, Message message, int reportType) {
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_MESSAGE_REPORT);
        packet.put("lastMsgSeq", message.getSequence());
        packet.put("lastMsgTimestamp", message.getCreatedAt());
        packet.put("status", reportType);
        packet.put("convId", message.getConversationId());
        packet.put("requestId", requestId);

        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * The update-time window and the limit are always sent. Each optional filter is added only
     * when set, so a false flag or a null value leaves its key absent instead of sending false or
     * null.
     */
    public static void loadConversations(int requestId, MilatroClient client, long lastUpdateGreater, long lastUpdateSmaller,
                                  int count, boolean loadAll, boolean isUnread, String oaId,
                                  List<Conversation.ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus endedState) {
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_CONVERSATION_LOAD);
        packet.put("lastUpdateGreater", lastUpdateGreater);
        packet.put("lastUpdateSmaller", lastUpdateSmaller);
        packet.put("limit", count);
        packet.put("requestId", requestId);
        if (loadAll) {
            packet.put("loadAllConversations", true);
        }
        if (isUnread) {
            packet.put("unread", isUnread);
        }
        if (oaId != null) {
            packet.put("oaId", oaId);
        }
        // An empty list is treated like null. Channel types are sent as their int values in list
        // order, so [A, B] becomes [A.getValue(), B.getValue()].
        if (channelTypes != null && !channelTypes.isEmpty()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < channelTypes.size(); i++) {
                json.put(channelTypes.get(i).getValue());
            }

            packet.put("channelTypes", json);
        }

        // The ended-state filter is sent as its int value, and only when the caller supplies one.
        if (endedState != null) {
            packet.put("ended", endedState.getValue());
        }

        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * The window is given by sequence bounds rather than time. The sort string and both
     * deleted-message flags are passed through as given. allowToLoadHistory appears only when
     * true.
     */
    public static void loadMessages(int requestId, MilatroClient client, String convId, long lastMsgGreaterSeq,
                             long lastMsgSmallerSeq, int count, String sort,
                             int loadDeletedMessage, int loadDeletedMessageContent,
                             boolean allowToLoadHistory) {

        MilatroPacket packet = new MilatroPacket(EventType.CHAT_MESSAGE_LOAD);
        packet.put("requestId", requestId);
        packet.put("seqGreater", lastMsgGreaterSeq);
        packet.put("seqSmaller", lastMsgSmallerSeq);
        packet.put("convId", convId);
        packet.put("sort", sort);
        packet.put("limit", count);
        packet.put("loadDeletedMessage", loadDeletedMessage);
        packet.put("loadDeletedMessageContent", loadDeletedMessageContent);
        if (allowToLoadHistory) {
            packet.put("allowToLoadHistory", true);
        }

        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }

    /**
     * Sends every profile field of the user under lowercase or snake_case keys such as
     * display_name and avatar_url. UserListTask reads some of these fields back under different
     * names, such as displayName and avatarUrl.
     */
    public static void updateUserInfo(MilatroClient client, int requestId, User user) {
        MilatroPacket packet = new MilatroPacket(EventType.CHAT_USER_UPDATE_INFO);
        packet.put("requestId", requestId);
        packet.put("display_name", user.getName());
        packet.put("email", user.getEmail());
        packet.put("avatar_url", user.getAvatarUrl());
        packet.put("phone", user.getPhone());
        packet.put("location", user.getLocation());
        packet.put("browser", user.getBrowser());
        packet.put("platform", user.getPlatform());
        packet.put("device", user.getDevice());
        packet.put("ipaddress", user.getIpAddress());
        packet.put("hostname", user.getHostName());
        packet.put("useragent", user.getUserAgent());

        if (client.messageHandler != null) {
            client.messageHandler.enqueue(packet);
        }
    }
}
