/*
 * Holds the client-side state of one chat conversation and sends the requests that act on it. Most
 * methods follow one pattern. They take a new request id from a counter shared under
 * RequestRegistry.lock, register the caller's listener or callback in a map under that id, build a
 * MilatroPacket with the id and this conversation's id, and queue it on the client's message
 * handler if one exists. deleteMessages, markAllAsRead, sendMessage, delete and getLocalMessages
 * do their work on the client's executor, and all but deleteMessages also use the local
 * ChatDatabase, whose rows are keyed by conversation id and user id. sendMessage is the longest
 * path. It prepares the message and its media, stores it, updates this object's last-message
 * fields and the conversations table, then either uploads the file or sends the message. The
 * nested enums map small integer codes to constants.
 */
package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ChatDatabase;
import unnamed.ChatRequests;
import unnamed.ErrorDispatcher;
import unnamed.EventType;
import unnamed.FileUploadTask;
import unnamed.MessageCreatedAtComparator;
import unnamed.RequestDispatcher;
import unnamed.RequestHelper;
import unnamed.RequestRegistry;
import unnamed.MilatroPacket;

/**
 * The fields are public and are changed directly: sendMessage writes the last-message fields from
 * the client's executor thread, and updateConversation writes the name on the caller's thread. No
 * lock guards any field of this class.
 */
public class Conversation implements Serializable, MilatroObject {
    /**
     * Only read back through isEnded here; endChat does not change it.
     */
    public boolean ended;
    /**
     * May be null. getParticipants hides that behind an empty list, but delete iterates this field
     * directly for group conversations.
     */
    public List<User> participants;
    /**
     * Copied into each sent message as its conversationLocalId.
     */
    public String localId;
    /**
     * Sent as convId in every packet, and used as the conversation_id value in local queries.
     */
    public String id;
    public String name;
    public String customData;
    public String lastMsg;
    public String lastMsgId;
    public String lastMsgSender;
    public String lastMsgSenderAvatar;
    public String lastMsgSenderName;
    public String creator;
    /**
     * Used as the user_id value when reading messages in getLocalMessages, getLastMessage and the
     * non-group branch of delete, and when updating the conversation row in sendMessage. It is
     * also copied into each sent message.
     */
    public String clientId;
    /**
     * Preview text. sendMessage overwrites it with the message text or a type label and stores it
     * in the last_message_text column.
     */
    public String text;
    public long updateAt;
    public long createAt;
    public int totalUnread;
    /**
     * sendMessage writes this back unchanged to the last_msg_seq_received column.
     */
    public long lastMsgSeqReceived;
    /**
     * markAllAsRead refuses to run while this is 0. delete uses it as a lower bound for the
     * sequence it sends.
     */
    public long lastMsgSeq;
    /**
     * Set by sendMessage to the sent message's creation time. Sent as lastMsgTimestamp by
     * markAllAsRead.
     */
    public long lastTimeNewMsg;
    public boolean distinct;
    public int statusCode;
    /**
     * Chooses between the two branches of delete: a group is only removed locally, and any other
     * conversation is deleted through a server request.
     */
    public boolean group;
    public String oaId;
    /**
     * The NORMAL value makes transferTo fail at once, before any request id is taken.
     */
    public ChannelType channelType;
    public Type type;
    public State state;
    /**
     * sendMessage writes this back unchanged to the pinned_msg_id column.
     */
    public String pinnedMsgId;
    /**
     * sendMessage sets this and lastMsgState before it calls getValue on both, so neither is null
     * at that point.
     */
    public Message.Type lastMsgType;
    public Message.State lastMsgState;

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCustomData() {
        return customData;
    }

    public String getCreator() {
        return creator;
    }

    public String getClientId() {
        return clientId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public Type getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public String getLocalId() {
        return localId;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }

    public Message.State getLastMsgState() {
        return lastMsgState;
    }

    /**
     * Asks the server to give a user the admin role in this conversation. A null client throws
     * before any request id is taken. If the client's message handler is null, the packet is
     * dropped and the listener stays registered under an id that no packet carries.
     */
    public void setAsAdmin(final MilatroClient milatroClient, final String userId, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            // Reading, incrementing and storing the shared counter happens in one locked step, so
            // two concurrent callers never get the same id. For example, a counter at 41 yields 42
            // and leaves 42 stored.
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            // The listener is registered before the packet is queued, so it is already in the map
            // when the packet leaves the queue.
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        User.Role role = User.Role.ADMIN;

        MilatroPacket body = new MilatroPacket(EventType.CHAT_SET_ROLE);
        // A helper gets both key names and their values, where other methods here put requestId
        // and convId into the packet one at a time.
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        body.put("userId", userId);
        // The role goes out as its numeric value, not as its name.
        body.put("role", role.getValue());
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Same request as setAsAdmin, with the same rules for a null client and a null handler. The
     * only difference is that the role sent is MEMBER.
     */
    public void setAsMember(final MilatroClient milatroClient, final String userId, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        User.Role role = User.Role.MEMBER;

        MilatroPacket body = new MilatroPacket(EventType.CHAT_SET_ROLE);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        body.put("userId", userId);
        body.put("role", role.getValue());
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Returns at once. The request id, the listener registration and the packet are all made later
     * on the client's executor. Message ids are sent in the list's order; an empty list sends an
     * empty messageIds array. Because the list is read on the executor thread, changes the caller
     * makes to it before the task runs are included.
     */
    public void deleteMessages(final MilatroClient milatroClient, final List<Message> messages, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }
                String convId = Conversation.this.id;
                MilatroPacket body = new MilatroPacket(EventType.DELETE_MESSAGES);
                body.put("requestId", requestId);
                body.put("convId", convId);
                JSONArray messageIds = new JSONArray();
                for (int i = 0; i < messages.size(); i++) {
                    messageIds.put(messages.get(i).getId());
                }
                body.put("messageIds", messageIds);
                RequestDispatcher messageQueue = milatroClient.messageHandler;
                if (messageQueue != null) {
                    messageQueue.enqueue(body);
                }
            }
        });
    }

    /**
     * Reads the database on the caller's thread, not on the executor. The lookup key is this
     * conversation's id and clientId.
     */
    public Message getLastMessage(Context context) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
        return chatDatabase.getLastMessage(this.getId(), this.getClientId());
    }

    /**
     * Runs on the executor and calls back on that thread. The query takes the newest count rows by
     * server_created_at, then sorts them with MessageCreatedAtComparator before handing them over.
     * For example, with 50 stored rows and count 20, the callback gets the 20 newest. An empty
     * result is reported through onError with code -3, not as a successful empty list.
     */
    public void getLocalMessages(final MilatroClient milatroClient, final int count, final CallbackListener<List<Message>> callback) {
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (milatroClient == null) {
                    throw new MilatroException("MilatroClient is not initialized");
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                List<Message> messages = new ArrayList<>();
                // The row limit is bound as a string argument, like the two key values, because
                // rawQuery only takes string arguments.
                String[] args = {Conversation.this.getId(), Conversation.this.getClientId(), String.valueOf(count)};
                // The query uses SELECT *, so the mapping below depends on the column order of the
                // messages table. A new or reordered column shifts every later index.
                Cursor cursor = chatDatabase.readDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?",
                        args);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Message message = new Message();
                        // Column 0 is read and its value discarded; the fields start at column 1.
                        cursor.getInt(0);
                        message.id = cursor.getString(1);
                        message.localId = cursor.getString(2);
                        message.conversationLocalId = cursor.getString(3);
                        message.conversationId = cursor.getString(4);
                        message.senderId = cursor.getString(5);
                        message.timestamp = cursor.getLong(6);
                        message.setCreatedAt(cursor.getLong(7));
                        message.sequence = cursor.getLong(8);
                        message.setState(Message.State.getState(cursor.getInt(9)));
                        message.type = Message.Type.getType(cursor.getInt(10));
                        message.setFilePath(cursor.getString(11));
                        message.thumbnail = cursor.getString(12);
                        message.setLatitude(cursor.getDouble(13));
                        message.setLongitude(cursor.getDouble(14));
                        message.setAddress(cursor.getString(15));
                        message.updateAt = cursor.getLong(16);
                        message.msgType = Message.MsgType.getType(cursor.getInt(17));
                        message.text = cursor.getString(18);
                        message.setFileUrl(cursor.getString(19));
                        message.setThumbnailUrl(cursor.getString(20));
                        message.setDuration(cursor.getInt(21));
                        message.setImageRatio(cursor.getFloat(22));
                        message.setContact(cursor.getString(23));
                        message.setFileName(cursor.getString(24));
                        message.setFileLength(cursor.getLong(25));
                        message.clientId = cursor.getString(26);
                        message.setStickerCategory(cursor.getString(27));
                        message.setStickerName(cursor.getString(28));
                        // Custom data that is not valid JSON is logged and left unset, and the
                        // message is still added to the list.
                        String customData = cursor.getString(29);
                        if (customData != null) {
                            try {
                                message.setCustomData(new JSONObject(customData));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Stored as an integer: 1 means deleted, and any other value means not
                        // deleted.
                        message.deleted = cursor.getInt(30) == 1;
                        message.senderName = cursor.getString(31);
                        message.senderAvatar = cursor.getString(32);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The query only decides which rows are taken. The order passed to the callback
                // comes from this comparator, not from the query's DESC order.
                Collections.sort(messages, new MessageCreatedAtComparator());
                if (messages.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new MilatroError(-3, "No message found."));
                    }
                }
            }
        });
    }

    /**
     * Asks the server for specific messages by id. The callback goes into the client's
     * callbacksByRequestId map instead of RequestRegistry.statusListeners, because it expects a
     * list of messages. A null ids array throws once the join loop reaches it, after the id has
     * been taken and the callback registered.
     */
    public void getMessages(final MilatroClient milatroClient, final String[] ids, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        String convId = this.id;

        MilatroPacket body = new MilatroPacket(EventType.GET_MESSAGES_INFO);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        // Joins the ids with commas. For ["a","b"], the loop builds "a,b," and the trim below
        // leaves "a,b".
        String idsString = "";
        for (int i = 0; i < ids.length; i++) {
            idsString = idsString + ids[i] + ",";
        }
        // Removes the trailing comma. An empty ids array leaves the string empty, so msgIds is
        // sent as "".
        if (idsString.length() > 0) {
            idsString = idsString.substring(0, idsString.length() - 1);
        }
        body.put("msgIds", idsString);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Tells the server that the current user started typing here. Nothing local changes.
     */
    public void beginTyping(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.CHAT_USER_BEGIN_TYPING);
        body.put("requestId", requestId);
        body.put("convId", convId);
        // The user id comes from the client at call time, not from the conversation.
        body.put("userId", milatroClient.getUserId());
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Counterpart of beginTyping, sending the end-typing event with the same fields.
     */
    public void endTyping(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.CHAT_USER_END_TYPING);
        body.put("requestId", requestId);
        body.put("convId", convId);
        body.put("userId", milatroClient.getUserId());
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Reports this conversation as read up to lastMsgSeq. The precondition check and its error
     * happen on the caller's thread; the rest runs on the executor.
     */
    public void markAllAsRead(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // A null id or a zero lastMsgSeq sends no packet and takes no request id. The error is
        // dispatched with code -1 instead.
        if (this.id == null || this.lastMsgSeq == 0) {
            ErrorDispatcher.dispatch(-1, "Conversation's id is null or message sequence is undefined.", listener);
            return;
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
                }
                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }

                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                // Looks up the last message stored for this conversation and the current user id,
                // which is the client's user id here and not clientId. The result can be null if
                // nothing is stored.
                Message message = chatDatabase.getLastMessage(Conversation.this.id, milatroClient.getUserId());
                // Keeps that message, possibly null, in the client's map under the same request id
                // the packet carries.
                milatroClient.messagesByRequestId.put(requestId, message);

                MilatroPacket body = new MilatroPacket(EventType.CHAT_MESSAGE_REPORT);
                body.put("lastMsgSeq", Conversation.this.lastMsgSeq);
                body.put("lastMsgTimestamp", Conversation.this.getLastTimeNewMsg());
                // The status value is a fixed code; this method never sends another.
                body.put("status", 2);
                body.put("convId", Conversation.this.getId());
                body.put("requestId", requestId);
                RequestDispatcher messageQueue = milatroClient.messageHandler;
                if (messageQueue != null) {
                    messageQueue.enqueue(body);
                }
            }
        });
    }

    /**
     * Sends a new message on the client's executor. The steps run in this order: stamp the
     * message, prepare its media, store it, notify the change listener, update the conversation
     * locally and in its table, take a request id, then upload or send. Because the request id is
     * taken late, the listener is registered only after all local writes are done.
     */
    public void sendMessage(final MilatroClient milatroClient, final Message message, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Binds the message to this conversation, overwriting whatever ids the caller set.
                message.clientId = Conversation.this.clientId;
                message.conversationId = Conversation.this.id;
                message.conversationLocalId = Conversation.this.localId;
                message.setState(Message.State.SENDING);
                // The local id is the device id, "-message-" and a random UUID, so two sends in the
                // same millisecond on one device still get different ids.
                message.localId = milatroClient.deviceId + "-message-" + UUID.randomUUID();
                // The sender's name and avatar come from the client's user record for the current
                // user id, so that record must exist when this runs.
                message.senderId = milatroClient.getUserId();
                User user = milatroClient.getUser(milatroClient.getUserId());
                message.senderName = user.getName();
                message.senderAvatar = user.getAvatarUrl();
                // Uses the device clock. createdAt gets the same value, which later becomes
                // updateAt and lastTimeNewMsg.
                message.timestamp = System.currentTimeMillis();
                message.setCreatedAt(message.timestamp);
                // The message text is the default preview; each case below except FILE, and the
                // default, replaces it with a label. FILE replaces it only when a path is set.
                Conversation.this.text = message.getText();
                switch (message.getType()) {
                    case PHOTO:
                        Conversation.this.text = "Photo";
                        // Media is processed only when a non-empty local path is set; otherwise
                        // only the preview label changes.
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            String filePath = message.getFilePath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode reads the width and height without allocating
                            // pixels, so the target size is known before the full decode.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filePath, options);
                            // Both limits are 1280, so the longer side of a large image ends up at
                            // 1280 pixels.
                            int reqWidth = 1280;
                            int reqHeight = 1280;
                            int finalWidth = options.outWidth;
                            int finalHeight = options.outHeight;
                            // Images within the limits keep their size, since finalWidth and
                            // finalHeight start as the original dimensions.
                            if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
                                // Scale down to fit within the requested size, keeping the aspect ratio
                                float ratio = (float) options.outWidth / options.outHeight;
                                // For a landscape 4000x3000 image, the ratio is 1.333, so the
                                // height becomes (int)(1280 / 1.333) = 960 and the size 1280x960.
                                // A portrait 3000x4000 image takes the other branch and gives
                                // 960x1280. A square image also takes the other branch and gives
                                // 1280x1280.
                                if (options.outWidth > options.outHeight) {
                                    finalHeight = (int) (reqWidth / ratio);
                                    finalWidth = reqWidth;
                                } else {
                                    finalWidth = (int) (reqHeight * ratio);
                                    finalHeight = reqHeight;
                                }
                            }
                            // This second decode loads the full-resolution original, which is then
                            // scaled to the computed size.
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            // The break leaves the whole type switch, so neither the image ratio
                            // nor the thumbnail is set. Storing and sending still go ahead.
                            if (bitmap == null) {
                                // A file that cannot be decoded is sent as it is, with no thumbnail.
                                break;
                            }
                            // Passing true filters while scaling, which smooths the downscaled
                            // image.
                            Bitmap dstBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                            try {
                                // EXIF is read from the original file before the file is
                                // overwritten. The JPEG written below carries no EXIF tags, so the
                                // orientation has to be applied to the pixels now, or the image
                                // would show unrotated afterwards.
                                ExifInterface exif = new ExifInterface(filePath);
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                Matrix matrix = new Matrix();
                                Bitmap rotatedBitmap;
                                // Each case builds a transformed copy with the matrix and then
                                // recycles the previous bitmap. The 90 and 270 degree cases swap
                                // width and height, so 1280x960 becomes 960x1280. Normal,
                                // undefined and any other orientation leave the bitmap as it is.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        // A scale of -1 on x mirrors the image left to right.
                                        matrix.setScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        // A 180 degree rotation followed by a left-right mirror
                                        // flips the image top to bottom.
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        // Rotating 90 degrees and then mirroring left to right
                                        // matches the transpose orientation.
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        // Rotating -90 degrees and then mirroring left to right
                                        // matches the transverse orientation.
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(), dstBitmap.getHeight(), matrix, true);
                                        dstBitmap.recycle();
                                        dstBitmap = rotatedBitmap;
                                        break;
                                }
                            } catch (Exception e) {
                                // Any EXIF or transform failure is logged and not rethrown.
                                // dstBitmap is replaced only after createBitmap succeeds, so it
                                // still refers to a usable bitmap here.
                                e.printStackTrace();
                            }

                            FileOutputStream out = null;
                            try {
                                // Overwrites the caller's file in place with JPEG at quality 75,
                                // whatever format it had before. The path stays the same, so all
                                // later steps read the processed image.
                                out = new FileOutputStream(filePath);
                                dstBitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Ratio and thumbnail are both taken from the rewritten file, so they
                            // match the scaled and rotated image.
                            message.setImageRatio(AppUtils.getImageAspectRatio(message.getFilePath()));
                            message.thumbnail = AppUtils.saveThumbnail(message.getFilePath(), Message.Type.PHOTO);
                        }
                        break;
                    case STICKER:
                        Conversation.this.text = "Sticker";
                        break;
                    case VIDEO:
                        Conversation.this.text = "Video";
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // The thumbnail is made first because the video's image ratio is
                            // computed from the thumbnail file, not from the video.
                            message.thumbnail = AppUtils.saveThumbnail(message.getFilePath(), Message.Type.VIDEO);
                            message.setImageRatio(AppUtils.getImageAspectRatio(message.getThumbnail()));
                        }
                        break;
                    case AUDIO:
                        Conversation.this.text = "Audio";
                        break;
                    case CONTACT:
                        Conversation.this.text = "Contact";
                        break;
                    case LOCATION:
                        Conversation.this.text = "Location";
                        break;
                    case FILE:
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // The file name is the part after the last "/". For example,
                            // "/sdcard/Download/report.pdf" gives "report.pdf", which becomes both
                            // the preview and the file name. Without a path, the preview stays the
                            // message text.
                            String[] fileNameParts = message.getFilePath().split("/");
                            Conversation.this.text = fileNameParts[fileNameParts.length - 1];
                            message.setFileName(Conversation.this.text);
                            // The size in bytes comes from the file on disk; File.length returns 0
                            // for a path that does not exist.
                            message.setFileLength(new File(message.getFilePath()).length());
                        }
                        break;
                    default:
                        break;
                }
                // Copies the preview back into the message, so a photo message's own text becomes
                // "Photo", and likewise for the other labelled types.
                message.text = Conversation.this.text;

                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                // The message is stored in SENDING state before any network step, so it exists
                // locally even if the send later fails.
                chatDatabase.insertMessage(message);

                // Fires on the executor thread, so a listener that updates a UI has to move the
                // work to the main thread itself.
                if (milatroClient.changeEventListener != null) {
                    milatroClient.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }

                // update conversation data

                Conversation.this.lastMsgType = message.getType();
                Conversation.this.lastMsgSender = message.getSenderId();
                Conversation.this.lastMsgSenderName = message.getSenderName();
                Conversation.this.lastMsgSenderAvatar = message.getSenderAvatar();
                // Both timestamps take the device-based creation time set above.
                Conversation.this.updateAt = message.getCreatedAt();
                Conversation.this.lastTimeNewMsg = Conversation.this.updateAt;
                Conversation.this.lastMsgState = Message.State.SENDING;

                ChatDatabase chatDb = ChatDatabase.getInstance(milatroClient.context);
                // Only these columns are updated. lastMsg, lastMsgSeqReceived and pinnedMsgId are
                // written back unchanged, so last_message keeps its old value while
                // last_message_text gets the new preview.
                ContentValues values = new ContentValues();
                values.put("last_update_time", Conversation.this.getUpdateAt());
                values.put("last_message_text", Conversation.this.getText());
                values.put("last_sender_id", Conversation.this.getLastMsgSender());
                values.put("last_sender_name", Conversation.this.getLastMsgSenderName());
                values.put("last_sender_avatar", Conversation.this.getLastMsgSenderAvatar());
                values.put("last_message_type", Conversation.this.getLastMsgType().getValue());
                values.put("last_message_state", Conversation.this.getLastMsgState().getValue());
                values.put("last_time_new_message", Conversation.this.getLastTimeNewMsg());
                values.put("last_message", Conversation.this.getLastMsg());
                values.put("last_msg_seq_received", Conversation.this.getLastMsgSeqReceived());
                values.put("pinned_msg_id", Conversation.this.getPinnedMsgId());
                // The update only changes an existing row and inserts nothing. String.valueOf
                // turns a null id into the text "null".
                chatDb.writeDb.update("conversations", values, "conversation_id = ? AND user_id = ?",
                        new String[]{String.valueOf(Conversation.this.getId()), Conversation.this.clientId});

                int requestId;
                synchronized (RequestRegistry.lock) {
                    requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
                }

                if (listener != null) {
                    RequestRegistry.statusListeners.put(requestId, listener);
                }

                // Photo, audio, video and file messages with a blank fileUrl go through
                // FileUploadTask, and this method returns without calling sendChatMessage. Media
                // that already has a URL, and every other type, is sent directly.
                if (message.getType() == Message.Type.PHOTO || message.getType() == Message.Type.AUDIO
                        || message.getType() == Message.Type.VIDEO || message.getType() == Message.Type.FILE) {
                    if (AppUtils.isBlank(message.getFileUrl())) {
                        FileUploadTask fileUploadTask = new FileUploadTask(milatroClient, requestId, message);
                        // THREAD_POOL_EXECUTOR lets uploads run in parallel, instead of one after
                        // another as with AsyncTask's default serial executor.
                        fileUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    }
                }

                ChatRequests.sendChatMessage(milatroClient, requestId, message);
            }
        });
    }

    /**
     * Sends only the ids of the given users. The local participants list is not changed here. An
     * empty list sends an empty userIds array, and a null list throws after the callback has been
     * registered.
     */
    public void addParticipants(final MilatroClient milatroClient, List<User> users, final CallbackListener<List<User>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        String convId = this.id;

        MilatroPacket body = new MilatroPacket(EventType.ADD_PARTICIPANTS);
        body.put("requestId", requestId);
        body.put("convId", convId);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            userIds.put(users.get(i).getUserId());
        }
        body.put("userIds", userIds);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Mirror of addParticipants with the remove event, under the same rules for empty and null
     * lists.
     */
    public void removeParticipants(final MilatroClient milatroClient, List<User> users, final CallbackListener<List<User>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.REMOVE_PARTICIPANTS);
        body.put("requestId", requestId);
        body.put("convId", convId);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            userIds.put(users.get(i).getUserId());
        }
        body.put("userIds", userIds);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * When the field is set, this returns the conversation's own list, so changes to it change the
     * conversation. When the field is null, it returns a new empty list each time, and adding to
     * that list has no effect on the conversation.
     */
    public List<User> getParticipants() {
        if (this.participants == null) {
            return new ArrayList<>();
        }
        return participants;
    }

    /**
     * Newest page of server messages. The callback is registered by request id, and loading is
     * passed to ChatRequests.loadMessages.
     */
    public void getLastMessages(final MilatroClient milatroClient, final int count, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        // Passes 0 and Long.MAX_VALUE as the sequence arguments with DESC, so no sequence limits
        // the page. The two flag integers are 0 and the boolean is false, the same as calling the
        // longer overload with all flags false.
        ChatRequests.loadMessages(requestId, milatroClient, this.id, 0L, Long.MAX_VALUE, count, "DESC", 0, 0, false);
    }

    /**
     * Page of older messages. It differs from getLastMessages only in passing the caller's
     * sequence as the upper sequence argument in place of Long.MAX_VALUE.
     */
    public void getMessagesBefore(final MilatroClient milatroClient, long sequence, int count, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        // The lower argument stays 0 and the order is DESC, so for sequence 500 and count 20 the
        // request asks for up to 20 messages counting down from 500.
        ChatRequests.loadMessages(requestId, milatroClient, this.id, 0L, sequence, count, "DESC", 0, 0, false);
    }

    /**
     * Page of newer messages. The caller's sequence is passed as the lower sequence argument, the
     * upper one is Long.MAX_VALUE, and the order is ASC.
     */
    public void getMessagesAfter(final MilatroClient milatroClient, long sequence, int count, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        // For example, sequence 500 and count 20 ask for up to 20 messages counting up from 500.
        ChatRequests.loadMessages(requestId, milatroClient, this.id, sequence, Long.MAX_VALUE, count, "ASC", 0, 0, false);
    }

    /**
     * Pages through messages of one type. start and count go to the server unchanged as start and
     * limit. A null type throws when its value is read, after the callback has been registered.
     */
    public void getAttachmentMessages(final MilatroClient milatroClient, final Message.Type type, int start, int count, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.CHAT_CONVERSATION_ATTACHMENT);
        body.put("requestId", requestId);
        body.put("convId", convId);
        // The type is sent as its numeric value.
        body.put("msgType", type.getValue());
        body.put("start", start);
        body.put("limit", count);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Runs on the executor, and the two kinds of conversation are deleted differently. A group is
     * only removed from the local table, and only once the current user is no longer a
     * participant. Any other conversation is not removed locally here; a delete request carrying
     * the highest known sequence goes to the server instead.
     */
    public void delete(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The group branch keys on the client's user id, while the other branch's message
                // query uses clientId.
                if (Conversation.this.group) {
                    ArrayList<String> ids = new ArrayList<>();
                    for (User user : Conversation.this.participants) {
                        ids.add(user.getUserId());
                    }
                    // The current user is still a participant, so nothing is deleted and no
                    // request is sent.
                    if (ids.contains(milatroClient.getUserId())) {
                        if (listener != null) {
                            // Unlike markAllAsRead, this error is dispatched only when a listener
                            // exists.
                            ErrorDispatcher.dispatch(-3, "Delete conversation failed. The conversation is group and User has not yet left the room.", listener);
                        }
                    } else {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                        String[] args = {Conversation.this.id, milatroClient.getUserId()};
                        // Removes only the conversation row; the conversation's messages are left
                        // in the database.
                        chatDatabase.writeDb.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", args);
                        if (milatroClient.changeEventListener != null) {
                            milatroClient.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, Conversation.this));
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                } else {
                    // Looks up the highest message sequence stored locally for this conversation.
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                    long maxSequence = 0L;
                    String[] args = {Conversation.this.id, Conversation.this.clientId};
                    Cursor cursor = chatDatabase.readDb.rawQuery("SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1",
                            args);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            maxSequence = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Takes the larger of the stored maximum and lastMsgSeq. For example, a stored
                    // 120 and a lastMsgSeq of 125 send 125. With no stored messages, lastMsgSeq is
                    // used.
                    maxSequence = maxSequence < Conversation.this.lastMsgSeq ? Conversation.this.lastMsgSeq : maxSequence;

                    int requestId;
                    synchronized (RequestRegistry.lock) {
                        requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
                    }

                    if (listener != null) {
                        RequestRegistry.statusListeners.put(requestId, listener);
                    }

                    String convId = Conversation.this.id;
                    MilatroPacket body = new MilatroPacket(EventType.CHAT_DELETE_CONVERSATION);
                    body.put("requestId", requestId);
                    body.put("seq", maxSequence);
                    body.put("convId", convId);
                    RequestDispatcher messageQueue = milatroClient.messageHandler;
                    if (messageQueue != null) {
                        messageQueue.enqueue(body);
                    }
                }
            }
        });
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public String getLastMsgSenderName() {
        return lastMsgSenderName;
    }

    public String getLastMsgSenderAvatar() {
        return lastMsgSenderAvatar;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public String getText() {
        return text;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Asks the server to end this chat. The ended field is not changed here.
     */
    public void endChat(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.END_CHAT);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Resumes a chat in two steps. A StatusListener created here is always registered for the
     * request, even when callback is null. When the request succeeds, it fetches the conversation
     * from the server and passes that new Conversation to the callback. The fields of this object
     * are not updated.
     */
    public void continueChatting(final MilatroClient milatroClient, final CallbackListener<Conversation> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        RequestRegistry.statusListeners.put(requestId, new StatusListener() {
            @Override
            public void onSuccess() {
                // The second step starts only after the first reports success, so the conversation
                // fetched reflects the resumed chat.
                milatroClient.getConversationFromServer(Conversation.this.id, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conv) {
                        if (callback != null) {
                            callback.onSuccess(conv);
                        }
                    }

                    @Override
                    public void onError(MilatroError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onError(MilatroError error) {
                // Runs the base StatusListener's onError first, then forwards the error to the
                // callback.
                super.onError(error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.AGENT_CONTINUE_CHATTING);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Sends a rating with an optional comment. A null rating throws when its value is read, after
     * the listener has been registered.
     */
    public void rateChat(final MilatroClient milatroClient, String comment, Rating rating, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        int ratingValue = rating.getValue();
        MilatroPacket body = new MilatroPacket(EventType.RATE_CHAT);
        body.put("requestId", requestId);
        body.put("convId", convId);
        // A blank comment is left out of the packet instead of being sent empty.
        if (!AppUtils.isBlank(comment)) {
            body.put("comment", comment);
        }
        body.put("rating", ratingValue);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    /**
     * Hands this conversation to another user, passing the customer id and name along.
     */
    public void transferTo(final MilatroClient milatroClient, String userId, String customerId, String customerName, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // A NORMAL channel fails at once with code -1, without taking an id or registering the
        // listener. A null channelType is not NORMAL, so it takes the request path.
        if (this.channelType == ChannelType.NORMAL) {
            ErrorDispatcher.dispatch(-1, "This conversation cannot transfer", listener);
        } else {
            int requestId;
            synchronized (RequestRegistry.lock) {
                requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
            }
            if (listener != null) {
                RequestRegistry.statusListeners.put(requestId, listener);
            }
            String convId = this.id;
            MilatroPacket body = new MilatroPacket(EventType.CHAT_TRANSFER);
            RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
            body.put("toUserId", userId);
            body.put("customerId", customerId);
            body.put("customerName", customerName);
            RequestDispatcher messageQueue = milatroClient.messageHandler;
            if (messageQueue != null) {
                messageQueue.enqueue(body);
            }
        }
    }

    /**
     * Asks the server to send this conversation's transcript.
     */
    public void sendChatTranscriptTo(final MilatroClient milatroClient, String sendTo, String domain, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.CHAT_SEND_TRANSCRIPT);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        // The destination goes out under the key email; neither it nor domain is checked here.
        body.put("email", sendTo);
        body.put("domain", domain);
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    public boolean isGroup() {
        return group;
    }

    public String getOaId() {
        return oaId;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /**
     * Renames this conversation or changes its avatar through the server. The avatar URL has no
     * local field, so only the name changes on this object. When both arguments are null, the
     * packet carries only the ids.
     */
    public void updateConversation(final MilatroClient milatroClient, String name, String avatarUrl, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (listener != null) {
            RequestRegistry.statusListeners.put(requestId, listener);
        }
        // The local name changes before the server answers; a null name keeps the old one, as no
        // groupName is sent in that case.
        if (name != null) {
            setName(name);
        }
        // Keeps a reference to this object under the request id, next to the listener registered
        // above.
        RequestRegistry.conversations.put(requestId, this);
        String convId = this.id;
        MilatroPacket body = new MilatroPacket(EventType.UPDATE_CONVERSATION);
        RequestHelper.putRequestIds(requestId, body, "requestId", "convId", convId);
        if (name != null) {
            body.put("groupName", name);
        }
        // A null avatar URL leaves imageUrl out of the packet.
        if (avatarUrl != null) {
            body.put("imageUrl", avatarUrl);
        }
        RequestDispatcher messageQueue = milatroClient.messageHandler;
        if (messageQueue != null) {
            messageQueue.enqueue(body);
        }
    }

    public ChannelType getChannelType() {
        return this.channelType;
    }

    /**
     * Same as the shorter getLastMessages, but with filters. The pinned and unread flags are
     * passed as 1 or 0, and the system-messages flag as a boolean.
     */
    public void getLastMessages(final MilatroClient milatroClient, final int count, boolean withPinnedMsgs, boolean withUnreadMsgs, boolean withSystemMsgs, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        // Passing all three flags as false sends exactly what the shorter overload sends.
        ChatRequests.loadMessages(requestId, milatroClient, this.id, 0L, Long.MAX_VALUE, count, "DESC", withPinnedMsgs ? 1 : 0, withUnreadMsgs ? 1 : 0, withSystemMsgs);
    }

    /**
     * getMessagesAfter with the same three filters, encoded as in the getLastMessages overload.
     */
    public void getMessagesAfter(final MilatroClient milatroClient, long sequence, int count, boolean withPinnedMsgs, boolean withUnreadMsgs, boolean withSystemMsgs, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        ChatRequests.loadMessages(requestId, milatroClient, this.id, sequence, Long.MAX_VALUE, count, "ASC", withPinnedMsgs ? 1 : 0, withUnreadMsgs ? 1 : 0, withSystemMsgs);
    }

    /**
     * getMessagesBefore with the same three filters, encoded as in the getLastMessages overload.
     */
    public void getMessagesBefore(final MilatroClient milatroClient, long sequence, int count, boolean withPinnedMsgs, boolean withUnreadMsgs, boolean withSystemMsgs, final CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (RequestRegistry.lock) {
            requestId = RequestRegistry.lastRequestId = RequestRegistry.lastRequestId + 1;
        }
        if (callback != null) {
            milatroClient.callbacksByRequestId.put(requestId, callback);
        }
        ChatRequests.loadMessages(requestId, milatroClient, this.id, 0L, sequence, count, "DESC", withPinnedMsgs ? 1 : 0, withUnreadMsgs ? 1 : 0, withSystemMsgs);
    }

    public String getPinnedMsgId() {
        return this.pinnedMsgId;
    }

    /**
     * Conversation kind code, stored as a short.
     */
    public enum Type {
        DEFAULT((short) 0),
        SUPPORT((short) 1);
        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to SUPPORT; every other value, negative ones included, maps to DEFAULT.
         */
        public static Type getType(int value) {
            switch (value) {
                case 1:
                    return SUPPORT;
                default:
                    return DEFAULT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Channel code, stored as a short. Any channel other than NORMAL can be transferred.
     */
    public enum ChannelType {
        NORMAL((short) 0), LIVECHAT((short) 1), FACEBOOK((short) 2), ZALO((short) 3);

        private final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * An unknown code falls back to NORMAL, so transferTo rejects a conversation whose channel
         * code is not recognised.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 1:
                    return LIVECHAT;
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Membership state code: 1 maps to LEFT and any other value to DEFAULT.
     */
    public enum State {
        DEFAULT((short) 0), LEFT((short) 1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * There is no error for unknown codes; they silently become DEFAULT.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return LEFT;
                default:
                    return DEFAULT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Chat rating sent by rateChat as an integer: BAD is 0 and GOOD is 1. There is no lookup from
     * a code back to a constant.
     */
    public enum Rating {
        BAD(0), GOOD(1);

        private final int value;

        Rating(int value) {
            this.value = (short) value;
        }

        public int getValue() {
            return value;
        }
    }
}
