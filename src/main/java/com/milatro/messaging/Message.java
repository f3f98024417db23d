/*
 * Chat message model that also carries its own server actions. Fields hold content for each kind
 * (text, media, location, contact, sticker) and delivery status, and the nested enums map wire
 * integers to types, states and send/receive direction. edit and pinOrUnpin take the next id from
 * the shared RequestRegistry, file the listener and this message under it, and queue a
 * MilatroPacket on the client's messageHandler. markAsRead checks its inputs and hands the same
 * steps to a MarkReadTask on the client's executor.
 */
package com.milatro.messaging;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ErrorDispatcher;
import unnamed.EventType;
import unnamed.RequestDispatcher;
import unnamed.RequestRegistry;
import unnamed.MilatroPacket;

public class Message implements Serializable, MilatroObject {
    public long createdAt;
    public String id;
    public String localId;
    public long updateAt;
    public String senderId;
    public String senderName;
    public String senderAvatar;
    public String conversationId;
    public String conversationLocalId;
    public Type type;
    public String clientId;
    public String text;
    public String thumbnail;
    public float imageRatio;
    public double latitude;
    public double longitude;
    public String address;
    public String contact;
    public String fileUrl;
    public String filePath;
    public String fileName;
    public long fileLength;
    public int duration;
    public String thumbnailUrl;
    public String stickerName;
    public String stickerCategory;
    /**
     * Must be non-zero for markAsRead to schedule anything; 0 counts as undefined.
     */
    public long sequence;
    /**
     * Kept as JSON text: setCustomData serializes into it and getCustomData parses it again on
     * each call.
     */
    public String customData;
    public State state = State.INITIALIZE;
    public boolean deleted;
    public MsgType msgType = MsgType.SEND;
    public long timestamp;

    public void edit(final MilatroClient client, final String content, final StatusListener listener) {
        // Null content is refused with code -1, reported only when a listener is given; nothing is
        // queued and the text stays as it was.
        if (content == null) {
            if (listener != null) {
                ErrorDispatcher.dispatch(-1, "Content can not be null.", listener);
            }
            return;
        }

        // The local text changes before the request is queued, so this object shows the new
        // content whatever the server answers.
        this.text = content;

        int requestId;
        // The counter is incremented under RequestRegistry.lock so that concurrent callers each
        // get a distinct id.
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        // The message is filed under the request id next to the listener, so both can be found by
        // the id the packet carries.
        client.messagesByRequestId.put(requestId, this);

        final MilatroPacket packet = new MilatroPacket(EventType.CHAT_EDIT_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());

        // The new text travels nested as newContent with a content key, not as a top-level key.
        final JSONObject newContent = new JSONObject();
        try {
            newContent.put("content", content);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        packet.put("newContent", newContent);

        // The packet is queued only when the client has a dispatcher.
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public String getAddress() {
        return address;
    }

    public String getClientId() {
        return clientId;
    }

    public String getContact() {
        return contact;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns a fresh JSONObject parsed from the stored string, so edits to it don't reach this
     * message until setCustomData. Unparsable text prints the trace and yields null, as does an
     * unset value.
     */
    public JSONObject getCustomData() {
        if (customData != null) {
            try {
                return new JSONObject(customData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getDuration() {
        return duration;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getId() {
        return id;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocalId() {
        return localId;
    }

    public double getLongitude() {
        return longitude;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getSequence() {
        return sequence;
    }

    public State getState() {
        return state;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public String getText() {
        return text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Type getType() {
        return type;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void markAsRead(final MilatroClient client, StatusListener listener) {
        // A missing client is thrown as an exception, unlike bad message data, which goes to the
        // listener.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        // Both a conversation id and a non-zero sequence are needed; otherwise code -1 is
        // dispatched and no task is scheduled.
        if (conversationId == null || sequence == 0) {
            ErrorDispatcher.dispatch(-1, "Conversation's id is null or message sequence is undefined.", listener);
            return;
        }

        // The id allocation and the report run later on the client's executor, so this method
        // returns before anything is sent.
        client.executor.execute(new MarkReadTask(client, this, listener));
    }

    public void pinOrUnpin(final MilatroClient client, final boolean isPin, final StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = requestId;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        client.messagesByRequestId.put(requestId, this);

        final MilatroPacket packet = new MilatroPacket(EventType.CHAT_PIN_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());
        // Same packet shape as edit, with isPin true to pin and false to unpin, and no content.
        packet.put("isPin", isPin);

        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setCreatedAt(final long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCustomData(JSONObject customData) {
        // Null is ignored, so the stored value can't be cleared through this setter.
        if (customData != null) {
            this.customData = customData.toString();
        }
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public void setFileLength(final long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileUrl(final String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setImageRatio(float ratio) {
        this.imageRatio = ratio;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public void setState(final State state) {
        this.state = state;
    }

    public void setStickerCategory(final String category) {
        this.stickerCategory = category;
    }

    public void setStickerName(final String stickerName) {
        this.stickerName = stickerName;
    }

    public void setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Type is chosen from the text: a web-address match anywhere in it makes a LINK, otherwise
     * TEXT; "hello" gives TEXT.
     */
    public Message(final String text) {
        this(PatternsCompat.WEB_URL.matcher(text).find() ? Type.LINK : Type.TEXT);
        this.text = text;
    }

    public Message(final Type type) {
        this();
        // Only constructors taking a type stamp timestamp, with the current wall-clock
        // milliseconds; the no-arg one leaves it 0.
        this.timestamp = System.currentTimeMillis();
        this.type = type;
    }

    public Message() {
        this.state = State.INITIALIZE;
        this.msgType = MsgType.SEND;
    }

    /**
     * Direction of a message; new messages start as SEND.
     */
    public static enum MsgType {
        SEND(0),
        RECEIVE(1);

        private final short value;

        private MsgType(int value) {
            this.value = (short) value;
        }

        /**
         * default shares its branch with case 0, so every value but 1 maps to SEND; 7, for
         * example, gives SEND.
         */
        public static MsgType getType(int typeValue) {
            switch (typeValue) {
                default:
                case 0:
                    return SEND;
                case 1:
                    return RECEIVE;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Delivery progress, coded 0 to 4 in order.
     */
    public static enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        private final short value;

        State(final int value) {
            this.value = (short) value;
        }

        /**
         * Unknown values fall back to INITIALIZE; 9 gives INITIALIZE.
         */
        public static State getState(final int stateValue) {
            switch (stateValue) {
                case 1:
                    return SENDING;
                case 2:
                    return SENT;
                case 3:
                    return DELIVERED;
                case 4:
                    return READ;
                default:
                    return INITIALIZE;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public static enum Type {
        TEXT(1),
        PHOTO(2),
        VIDEO(3),
        AUDIO(4),
        FILE(5),
        LINK(6),
        CREATE_CONVERSATION(7),
        RENAME_CONVERSATION(8),
        LOCATION(9),
        CONTACT(10),
        STICKER(11),
        RATING(14),
        NOTIFICATION(100),
        TEMP_DATE(1000);

        /**
         * Stored as short; the largest code, 1000, fits easily.
         */
        private final short value;

        Type(final int value) {
            this.value = (short) value;
        }

        /**
         * 1 has no case of its own and reaches TEXT through default, as do unlisted values such as
         * 12 or 13.
         */
        public static Type getType(final int typeValue) {
            switch (typeValue) {
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                case 4:
                    return AUDIO;
                case 5:
                    return FILE;
                case 6:
                    return LINK;
                case 7:
                    return CREATE_CONVERSATION;
                case 8:
                    return RENAME_CONVERSATION;
                case 9:
                    return LOCATION;
                case 10:
                    return CONTACT;
                case 11:
                    return STICKER;
                case 14:
                    return RATING;
                case 100:
                    return NOTIFICATION;
                case 1000:
                    return TEMP_DATE;
                default:
                    return TEXT;
            }
        }

        public short getValue() {
            return value;
        }
    }
}
