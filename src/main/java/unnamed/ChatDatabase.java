/*
 * Keeps the chat client's conversations, messages, users and conversation members in one SQLite
 * file, through a single helper per application context that holds one handle for reads and one
 * for writes. Each entity has a values() method that turns its fields into a row by column name,
 * and a reader that copies a cursor row back by column index, where index 0 is always the
 * autoincrement id. Conversations and messages are filtered by their owning user id as well as
 * their own ids, but member rows are keyed only by conversation id and member id. getConversation
 * builds a conversation from its row, its member rows and each member's stored user details.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The SDK's local chat store. Every row belongs to the user id of the client that stored it. The
 * column order of each table is the one that the cursor indexes of MilatroClient, Conversation and
 * the handlers read: adding a column in the middle shifts them.
 */
public final class ChatDatabase extends SQLiteOpenHelper {
    /**
     * Name and SQLite type of each column after id, in table order: entry i is read at cursor
     * index i+1 by getConversation, so local_id is index 1 and last_sender_avatar is index 28.
     * values(Conversation) writes by name and does not depend on this order.
     */
    private static final String[] CONVERSATION_COLUMNS = {"local_id TEXT", "conversation_id TEXT", "name TEXT", "is_group INTEGER", "is_distinct INTEGER",
            "user_id TEXT", "created INTEGER", "last_sender_id TEXT", "last_message TEXT", "last_message_type INTEGER", "unread INTEGER", "creator TEXT",
            "last_time_new_message INTEGER", "last_message_state INTEGER", "conversation_type INTEGER", "state INTEGER", "last_msg_seq INTEGER", "last_msg_id TEXT",
            "last_update_time INTEGER", "last_sender_name TEXT", "last_msg_seq_received INTEGER", "pinned_msg_id TEXT", "type INTEGER", "ended INTEGER", "oa_id TEXT",
            "custom_data TEXT", "last_message_text TEXT", "last_sender_avatar TEXT"};
    /**
     * Same layout for messages, read by message(Cursor): message_id is index 1, server_created_at
     * is index 7, user_id is index 26 and sender_avatar is index 32.
     */
    private static final String[] MESSAGE_COLUMNS = {"message_id TEXT", "local_id TEXT", "conv_local_id TEXT", "conversation_id TEXT",
            "sender_id TEXT", "created_at INTEGER", "server_created_at INTEGER", "sequence INTEGER", "state INTEGER", "type INTEGER", "file_path TEXT", "thumbnail TEXT", "latitude REAL",
            "longitude REAL", "address TEXT", "update_at INTEGER", "msg_type INTEGER", "text TEXT", "file_url TEXT", "thumbnail_url TEXT", "duration INTEGER", "image_ratio REAL",
            "contact TEXT", "file_name TEXT", "file_length INTEGER", "user_id TEXT", "sticker_category TEXT", "sticker_name TEXT", "custom_data TEXT", "deleted INTEGER",
            "sender_name TEXT", "sender_avatar TEXT"};
    /**
     * Same layout for users, read by getUser: user_id is index 1 and user_agent is index 12.
     */
    private static final String[] USER_COLUMNS = {"user_id TEXT", "name TEXT", "avatar_url TEXT", "email TEXT", "phone TEXT", "location TEXT", "browser TEXT",
            "platform TEXT", "device TEXT", "ip_address TEXT", "host_name TEXT", "user_agent TEXT"};

    /**
     * The shared helper, replaced only inside the synchronized getInstance.
     */
    private static ChatDatabase instance;

    /**
     * Both handles are opened once in the constructor and kept for the helper's life: queries go
     * through readDb, and inserts, updates and deletes go through writeDb.
     */
    public final SQLiteDatabase readDb;
    public final SQLiteDatabase writeDb;

    /**
     * The application context this helper was built with; getInstance compares it by reference to
     * decide whether to build a new helper.
     */
    private final Context application;

    private ChatDatabase(Context context) {
        // Schema version 1. Raising it makes SQLiteOpenHelper call onUpgrade, which drops every
        // table along with its rows.
        super(context, "milatro_chat.db", null, 1);
        application = context;
        // Opening here runs onCreate on a new file, or onUpgrade on an older version, so the
        // tables exist as soon as the constructor returns.
        writeDb = getWritableDatabase();
        readDb = getReadableDatabase();
    }

    /** One store per application; it is opened again if it was closed. */
    public static synchronized ChatDatabase getInstance(Context context) {
        // Every caller is reduced to the application context, so all callers from one app map to
        // the same key.
        Context application = context.getApplicationContext();
        // A new helper is built when none exists, when writeDb has been closed, or when a
        // different application context is passed in; the old helper is replaced without being
        // closed here.
        if (instance == null || !instance.writeDb.isOpen() || instance.application != application) {
            instance = new ChatDatabase(application);
        }
        return instance;
    }

    private static String table(String name, String[] columns) {
        // Example: table("users", {"user_id TEXT"}) gives "CREATE TABLE users (id INTEGER PRIMARY
        // KEY AUTOINCREMENT, user_id TEXT)". The id column always comes first, which is the source
        // of the one-column shift in every reader.
        return "CREATE TABLE " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", columns) + ")";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No column is declared unique, so repeated inserts of the same entity add repeated rows.
        db.execSQL(table("conversations", CONVERSATION_COLUMNS));
        db.execSQL(table("messages", MESSAGE_COLUMNS));
        db.execSQL(table("users", USER_COLUMNS));
        // Member rows have no owner column, unlike the other three tables: they are matched by
        // conversation id and member id only.
        db.execSQL(table("participants", new String[]{"conversation_id TEXT", "user_id TEXT", "role TEXT", "last_msg_received_seq INTEGER", "last_msg_seen_seq INTEGER"}));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all stored chat data and rebuilds the schema through onCreate.
        for (String name : new String[]{"conversations", "messages", "users", "participants"}) {
            db.execSQL("DROP TABLE IF EXISTS " + name);
        }
        onCreate(db);
    }

    private static String text(Cursor cursor, int index) {
        // A text column that holds SQL NULL is returned as Java null.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    // Users

    private static ContentValues values(User user) {
        // Keys are column names, so the order here does not matter; the id column is left for
        // SQLite to fill.
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        values.put("email", user.getEmail());
        values.put("phone", user.getPhone());
        values.put("location", user.getLocation());
        values.put("browser", user.getBrowser());
        values.put("platform", user.getPlatform());
        values.put("device", user.getDevice());
        values.put("ip_address", user.getIpAddress());
        values.put("host_name", user.getHostName());
        values.put("user_agent", user.getUserAgent());
        return values;
    }

    public User getUser(String userId) {
        try (Cursor cursor = readDb.rawQuery("SELECT * FROM users WHERE user_id = ?", new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // user_id is read without the null check of text(), while the other fields may be
            // null. When several rows share the id, only the first row the query returns is used.
            User user = new User(cursor.getString(1));
            user.setName(text(cursor, 2));
            user.setAvatarUrl(text(cursor, 3));
            user.setEmail(text(cursor, 4));
            user.setPhone(text(cursor, 5));
            user.setLocation(text(cursor, 6));
            user.setBrowser(text(cursor, 7));
            user.setPlatform(text(cursor, 8));
            user.setDevice(text(cursor, 9));
            user.setIpAddress(text(cursor, 10));
            user.setHostName(text(cursor, 11));
            user.setUserAgent(text(cursor, 12));
            return user;
        }
    }

    public long insertUser(User user) {
        // Inserts unconditionally, so calling it for a stored id adds a second row. Returns the
        // new row id, or -1 when SQLite fails to insert.
        return writeDb.insert("users", null, values(user));
    }

    public int updateUser(User user) {
        // Rewrites every row with this user id and returns how many rows changed; 0 means the user
        // is not stored yet.
        return writeDb.update("users", values(user), "user_id = ?", new String[]{user.getUserId()});
    }

    // Participants: one row per member of a conversation, with the sequences that member has
    // received and seen

    public boolean hasParticipant(String conversationId, String userId) {
        // Costs the same queries as getParticipant, including the users lookup.
        return getParticipant(conversationId, userId) != null;
    }

    /** The member with the role of the row, and the user's stored details when there are any. */
    public User getParticipant(String conversationId, String userId) {
        // The role comes from the member row, while the details come from users, whose rows are
        // not tied to any conversation.
        try (Cursor cursor = readDb.rawQuery("SELECT role FROM participants WHERE conversation_id = ? AND user_id = ?",
                new String[]{conversationId, userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = getUser(userId);
            if (user == null) {
                // A member with no users row still gets a User that holds only its id, so the
                // result is null only when the member row itself is missing.
                user = new User(userId);
            }
            // The stored role string is mapped through User.Role.getRole and set on the User,
            // which may be the one getUser returned.
            user.setRole(User.Role.getRole(cursor.getString(0)));
            return user;
        }
    }

    public long insertParticipant(String conversationId, String userId, long receivedSeq, long seenSeq, User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("user_id", userId);
        // role must not be null, because its value is read here; insertConversation substitutes
        // MEMBER for a null role.
        values.put("role", role.getValue());
        values.put("last_msg_received_seq", receivedSeq);
        values.put("last_msg_seen_seq", seenSeq);
        // Nothing checks for an existing row here; insertConversation calls hasParticipant first
        // to avoid duplicates.
        return writeDb.insert("participants", null, values);
    }

    public int updateParticipant(String conversationId, String userId, long receivedSeq, long seenSeq) {
        ContentValues values = new ContentValues();
        values.put("last_msg_received_seq", receivedSeq);
        values.put("last_msg_seen_seq", seenSeq);
        // Only the two sequences change and the role stays as it is. Returns 0 and adds nothing
        // when the member row does not exist.
        return writeDb.update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{conversationId, userId});
    }

    // Conversations

    private static ContentValues values(Conversation conv) {
        ContentValues values = new ContentValues();
        values.put("local_id", conv.localId);
        values.put("conversation_id", conv.id);
        values.put("name", conv.name);
        values.put("is_group", conv.group ? 1 : 0);
        values.put("is_distinct", conv.distinct ? 1 : 0);
        values.put("user_id", conv.clientId);
        values.put("created", conv.createAt);
        values.put("last_sender_id", conv.lastMsgSender);
        values.put("last_message", conv.lastMsg);
        // A null enum is stored as NULL, except channelType, which becomes 0; getConversation
        // reads all of them back with getInt.
        values.put("last_message_type", conv.lastMsgType == null ? null : (int) conv.lastMsgType.getValue());
        values.put("unread", conv.totalUnread);
        values.put("creator", conv.creator);
        values.put("last_time_new_message", conv.lastTimeNewMsg);
        values.put("last_message_state", conv.lastMsgState == null ? null : (int) conv.lastMsgState.getValue());
        values.put("conversation_type", conv.type == null ? null : (int) conv.type.getValue());
        values.put("state", conv.state == null ? null : (int) conv.state.getValue());
        values.put("last_msg_seq", conv.lastMsgSeq);
        values.put("last_msg_id", conv.lastMsgId);
        values.put("last_update_time", conv.updateAt);
        values.put("last_sender_name", conv.lastMsgSenderName);
        values.put("last_msg_seq_received", conv.lastMsgSeqReceived);
        values.put("pinned_msg_id", conv.pinnedMsgId);
        values.put("type", conv.channelType == null ? 0 : (int) conv.channelType.getValue());
        values.put("ended", conv.ended ? 1 : 0);
        values.put("oa_id", conv.oaId);
        values.put("custom_data", conv.customData);
        values.put("last_message_text", conv.text);
        values.put("last_sender_avatar", conv.lastMsgSenderAvatar);
        return values;
    }

    /** The stored conversation with its members, or null. */
    public Conversation getConversation(String conversationId, String userId) {
        Conversation conv;
        try (Cursor cursor = readDb.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{conversationId, userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Indexes are one higher than in CONVERSATION_COLUMNS because column 0 is the row id,
            // and that row id goes into statusCode.
            conv = new Conversation();
            conv.statusCode = cursor.getInt(0);
            conv.localId = text(cursor, 1);
            conv.id = text(cursor, 2);
            conv.setName(text(cursor, 3));
            conv.group = cursor.getInt(4) == 1;
            conv.distinct = cursor.getInt(5) == 1;
            conv.clientId = text(cursor, 6);
            conv.createAt = cursor.getLong(7);
            conv.lastMsgSender = text(cursor, 8);
            conv.lastMsg = text(cursor, 9);
            conv.lastMsgType = Message.Type.getType(cursor.getInt(10));
            conv.totalUnread = cursor.getInt(11);
            conv.creator = text(cursor, 12);
            conv.lastTimeNewMsg = cursor.getLong(13);
            conv.lastMsgState = Message.State.getState(cursor.getInt(14));
            conv.type = Conversation.Type.getType(cursor.getInt(15));
            conv.state = Conversation.State.getState(cursor.getInt(16));
            conv.lastMsgSeq = cursor.getLong(17);
            conv.lastMsgId = text(cursor, 18);
            conv.updateAt = cursor.getLong(19);
            conv.lastMsgSenderName = text(cursor, 20);
            conv.lastMsgSeqReceived = cursor.getLong(21);
            conv.pinnedMsgId = text(cursor, 22);
            conv.channelType = Conversation.ChannelType.getType(cursor.getInt(23));
            conv.ended = cursor.getInt(24) == 1;
            conv.oaId = text(cursor, 25);
            conv.customData = text(cursor, 26);
            conv.text = text(cursor, 27);
            conv.lastMsgSenderAvatar = text(cursor, 28);
        }
        // Members are listed by conversation id alone, ordered by member id, and each one costs a
        // further getParticipant. A conversation with n members therefore runs 2n+2 queries.
        List<User> members = new ArrayList<>();
        try (Cursor cursor = readDb.rawQuery("SELECT user_id FROM participants WHERE conversation_id = ? ORDER BY user_id",
                new String[]{conversationId})) {
            while (cursor.moveToNext()) {
                members.add(getParticipant(conversationId, cursor.getString(0)));
            }
        }
        conv.participants = members;
        return conv;
    }

    /** Stores the conversation and its members; returns the new row id. */
    public long insertConversation(Conversation conv) {
        // The conversation row is inserted even when a row with the same ids already exists; only
        // member rows are checked for duplicates.
        long id = writeDb.insert("conversations", null, values(conv));
        if (conv.participants != null) {
            for (User member : conv.participants) {
                // Members without an id are skipped, and so is any member already stored for this
                // conversation id. New members start with received and seen sequences of 0.
                if (member.getUserId() != null && !hasParticipant(conv.id, member.getUserId())) {
                    insertParticipant(conv.id, member.getUserId(), 0, 0, member.getRole() == null ? User.Role.MEMBER : member.getRole());
                }
            }
        }
        // This is the row id of the conversation, or -1 if that insert failed; the member inserts
        // are made in either case and their results are not returned.
        return id;
    }

    public int updateConversation(Conversation conv) {
        // Matched on conversation id and owner (clientId). Returns the number of rows changed,
        // which is 0 when the conversation is not stored; member rows are not touched.
        return writeDb.update("conversations", values(conv), "conversation_id = ? AND user_id = ?", new String[]{conv.id, conv.clientId});
    }

    // Messages

    private static ContentValues values(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.id);
        values.put("local_id", message.localId);
        values.put("conv_local_id", message.conversationLocalId);
        values.put("conversation_id", message.conversationId);
        values.put("sender_id", message.senderId);
        values.put("created_at", message.timestamp);
        values.put("server_created_at", message.getCreatedAt());
        values.put("sequence", message.sequence);
        // Unlike the conversation columns, a null state, type or msgType is stored here as 0
        // rather than NULL.
        values.put("state", message.state == null ? 0 : (int) message.state.getValue());
        values.put("type", message.type == null ? 0 : (int) message.type.getValue());
        values.put("file_path", message.filePath);
        values.put("thumbnail", message.thumbnail);
        values.put("latitude", message.latitude);
        values.put("longitude", message.longitude);
        values.put("address", message.address);
        values.put("update_at", message.updateAt);
        values.put("msg_type", message.msgType == null ? 0 : (int) message.msgType.getValue());
        values.put("text", message.text);
        values.put("file_url", message.fileUrl);
        values.put("thumbnail_url", message.thumbnailUrl);
        values.put("duration", message.duration);
        values.put("image_ratio", message.imageRatio);
        values.put("contact", message.contact);
        values.put("file_name", message.fileName);
        values.put("file_length", message.fileLength);
        values.put("user_id", message.clientId);
        values.put("sticker_category", message.stickerCategory);
        values.put("sticker_name", message.stickerName);
        values.put("custom_data", message.customData);
        values.put("deleted", message.deleted ? 1 : 0);
        values.put("sender_name", message.senderName);
        values.put("sender_avatar", message.senderAvatar);
        return values;
    }

    /**
     * Reads one row in MESSAGE_COLUMNS order, shifted by one for the id column; the cursor must
     * already be positioned on a row.
     */
    private static Message message(Cursor cursor) {
        Message message = new Message();
        message.id = text(cursor, 1);
        message.localId = text(cursor, 2);
        message.conversationLocalId = text(cursor, 3);
        message.conversationId = text(cursor, 4);
        message.senderId = text(cursor, 5);
        message.timestamp = cursor.getLong(6);
        message.setCreatedAt(cursor.getLong(7));
        message.sequence = cursor.getLong(8);
        message.setState(Message.State.getState(cursor.getInt(9)));
        message.type = Message.Type.getType(cursor.getInt(10));
        message.filePath = text(cursor, 11);
        message.thumbnail = text(cursor, 12);
        message.latitude = cursor.getDouble(13);
        message.longitude = cursor.getDouble(14);
        message.address = text(cursor, 15);
        message.updateAt = cursor.getLong(16);
        message.msgType = Message.MsgType.getType(cursor.getInt(17));
        message.text = text(cursor, 18);
        message.fileUrl = text(cursor, 19);
        message.thumbnailUrl = text(cursor, 20);
        message.duration = cursor.getInt(21);
        message.imageRatio = cursor.getFloat(22);
        message.contact = text(cursor, 23);
        message.fileName = text(cursor, 24);
        message.fileLength = cursor.getLong(25);
        message.clientId = text(cursor, 26);
        message.stickerCategory = text(cursor, 27);
        message.stickerName = text(cursor, 28);
        message.customData = text(cursor, 29);
        message.deleted = cursor.getInt(30) == 1;
        message.senderName = text(cursor, 31);
        message.senderAvatar = text(cursor, 32);
        return message;
    }

    /** The message by its local id when byLocalId is set, else by its server id; or null. */
    public Message getMessage(String conversationId, String id, String userId, boolean byLocalId) {
        // The column name is one of two fixed strings, so only the id itself is passed as a bound
        // argument.
        String column = byLocalId ? "local_id" : "message_id";
        try (Cursor cursor = readDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND " + column + " = ?",
                new String[]{conversationId, userId, id})) {
            // If more than one row shares the id, only the first match is returned.
            return cursor.moveToFirst() ? message(cursor) : null;
        }
    }

    /** The newest message of the conversation by server time, or null. */
    public Message getLastMessage(String conversationId, String userId) {
        // Ordered by server time, not by sequence or local created_at. Among rows with the same
        // server time, which one is returned is left to SQLite.
        try (Cursor cursor = readDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1",
                new String[]{conversationId, userId})) {
            return cursor.moveToFirst() ? message(cursor) : null;
        }
    }

    public long insertMessage(Message message) {
        // There is no duplicate check; returns the new row id, or -1 when the insert fails.
        return writeDb.insert("messages", null, values(message));
    }

    /** Updates the row with the message's local id, or its server id when it has no local one. */
    public int updateMessage(Message message) {
        // A null or empty local id selects the server id instead: for example, localId "" with id
        // "m7" updates the row whose message_id is m7.
        boolean local = message.localId != null && !message.localId.isEmpty();
        // Not filtered by conversation: every row of this owner with that id is rewritten, and 0
        // is returned when none matches.
        return writeDb.update("messages", values(message), "user_id = ? AND " + (local ? "local_id" : "message_id") + " = ?",
                new String[]{message.clientId, local ? message.localId : message.id});
    }

    private static String inList(String[] ids) {
        // Example: three ids give "(?,?,?)". An empty array would give "()", which both callers
        // rule out beforehand.
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        return "(" + String.join(",", marks) + ")";
    }

    private static String[] args(String conversationId, String userId, String[] ids, String[] more) {
        // The argument order follows the placeholders: conversation id, then owner, then ids for
        // the message_id list, then more for the local_id list.
        List<String> args = new ArrayList<>(Arrays.asList(conversationId, userId));
        args.addAll(Arrays.asList(ids));
        args.addAll(Arrays.asList(more));
        return args.toArray(new String[0]);
    }

    /** Deletes the messages whose server id or local id is one of ids. */
    public int deleteMessages(String conversationId, String userId, String[] ids) {
        // An empty list would produce "IN ()", so the method returns 0 without touching the
        // database.
        if (ids.length == 0) {
            return 0;
        }
        // Example: ids {a, b} builds "(message_id IN (?,?) OR local_id IN (?,?))" with the
        // arguments conv, user, a, b, a, b, so a match on either column deletes the row.
        return writeDb.delete("messages", "conversation_id = ? AND user_id = ? AND (message_id IN " + inList(ids)
                + " OR local_id IN " + inList(ids) + ")", args(conversationId, userId, ids, ids));
    }

    /** Marks the messages with these server or local ids deleted; returns the greatest server time among them. */
    public long updateDeleteMessageLocalById(String conversationId, String userId, String[] ids) {
        if (ids.length == 0) {
            return 0;
        }
        // Rows are only flagged with deleted = 1, not removed, so getMessage and getLastMessage
        // still return them.
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        String where = "conversation_id = ? AND user_id = ? AND (message_id IN " + inList(ids) + " OR local_id IN " + inList(ids) + ")";
        String[] whereArgs = args(conversationId, userId, ids, ids);
        writeDb.update("messages", values, where, whereArgs);
        // This query runs after the update with the same filter. Because deleted is not part of
        // that filter, the rows just flagged still match, along with any that were flagged
        // earlier.
        try (Cursor cursor = readDb.rawQuery("SELECT MAX(server_created_at) FROM messages WHERE " + where, whereArgs)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Raises the state of the user's messages of one direction (msgType) up to sequence: kind 1
     * makes them DELIVERED, kind 2 READ. A message already further along keeps its state.
     */
    public int updateMessageStatus(int kind, long sequence, String conversationId, String userId, short msgType) {
        // Any kind other than 2 is handled like 1 and gives DELIVERED.
        Message.State state = kind == 2 ? Message.State.READ : Message.State.DELIVERED;
        ContentValues values = new ContentValues();
        values.put("state", (int) state.getValue());
        // A message changes only if its state value is at least SENT's and below the target's, and
        // the text arguments compare as numbers because those columns are INTEGER. Example: with
        // kind 1 and sequence 40, a SENT message of sequence 40 becomes DELIVERED, while one of
        // sequence 41 keeps its state.
        return writeDb.update("messages", values, "conversation_id = ? AND user_id = ? AND msg_type = ? AND sequence <= ? AND state >= ? AND state < ?",
                new String[]{conversationId, userId, String.valueOf(msgType), String.valueOf(sequence),
                        String.valueOf(Message.State.SENT.getValue()), String.valueOf(state.getValue())});
    }
}
