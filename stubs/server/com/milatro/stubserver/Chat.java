// Part of the stand-in for the Milatro server (stubs/server, see README): not the real server.
package com.milatro.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * The stand-in's chat state: users, conversations with their members, roles and read sequences,
 * and messages. It answers the chat packets from that state and pushes to the other members what
 * their handlers read.
 */
public final class Chat {
    static final int TYPE_TEXT = 1;
    static final int TYPE_CREATE_CONVERSATION = 7;
    static final int TYPE_RENAME_CONVERSATION = 8;
    static final int TYPE_NOTIFICATION = 100;

    public static final class Member {
        public final String userId;
        public String role;
        public long received;
        public long seen;

        Member(String userId, String role) {
            this.userId = userId;
            this.role = role;
        }
    }

    public static final class Conversation {
        public String id;
        public String localDbId = "";
        public String name = "";
        public boolean group;
        public boolean distinct;
        public String creator;
        public long created;
        public long lastUpdate;
        public String oaId = "";
        public String customData = "";
        public String imageUrl = "";
        public int channelType;
        public boolean ended;
        public String pinMsgId = "";
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<JSONObject> messages = new ArrayList<>();

        /** The sequence of the newest message; removed messages keep their numbers taken. */
        public long seq;

        public long lastSeq() {
            return seq;
        }
    }

    private final StubServer server;
    /** Process-wide, so that stand-ins started one after another never reuse an id. */
    private static final AtomicInteger ids = new AtomicInteger();
    /** Profiles by user id, with the keys that UserListTask reads. */
    public final ConcurrentHashMap<String, JSONObject> users = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap<>();

    Chat(StubServer server) {
        this.server = server;
    }

    private static JSONObject reply(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    public JSONObject user(String userId) {
        return users.computeIfAbsent(userId, id -> {
            try {
                return new JSONObject().put("userId", id).put("displayName", "").put("avatarUrl", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void push(String userId, EventType type, JSONObject body) {
        for (StubServer.Connection connection : server.connectionsOf(userId)) {
            connection.send(type, body);
        }
    }

    private void pushToOthers(Conversation conv, String userId, EventType type, JSONObject body) {
        for (String member : conv.members.keySet()) {
            if (!member.equals(userId)) {
                push(member, type, body);
            }
        }
    }

    /** The conversation as GetConversationsHandler and ConversationListTask read it, for one member. */
    public JSONObject json(Conversation conv, String forUser) throws JSONException {
        JSONArray participants = new JSONArray();
        for (Member m : conv.members.values()) {
            JSONObject profile = user(m.userId);
            participants.put(new JSONObject().put("user", m.userId).put("role", m.role)
                    .put("displayName", profile.optString("displayName")).put("avatarUrl", profile.optString("avatarUrl"))
                    .put("lastMsgSeqReceived", m.received).put("lastMsgSeqSeen", m.seen));
        }
        Member me = conv.members.get(forUser);
        int unread = 0;
        for (JSONObject message : conv.messages) {
            if (me != null && message.optLong("seq") > me.seen && !forUser.equals(message.optString("from"))) {
                unread++;
            }
        }
        JSONObject out = new JSONObject().put("convId", conv.id).put("localDbId", forUser.equals(conv.creator) ? conv.localDbId : "")
                .put("convName", conv.name).put("isGroup", conv.group).put("isDistinct", conv.distinct)
                .put("creator", conv.creator).put("created", conv.created).put("lastUpdate", conv.lastUpdate)
                .put("unread", unread).put("participants", participants).put("convLastSeq", conv.lastSeq())
                .put("lastMsgSeqReceived", me == null ? 0 : me.received).put("pinMsgId", conv.pinMsgId)
                .put("channelType", conv.channelType).put("ended", conv.ended).put("oaId", conv.oaId)
                .put("customData", conv.customData).put("imageUrl", conv.imageUrl);
        if (!conv.messages.isEmpty()) {
            JSONObject last = conv.messages.get(conv.messages.size() - 1);
            JSONObject sender = user(last.getString("from"));
            out.put("lastMsg", last.getJSONObject("message")).put("lastMsgType", last.getInt("type"))
                    .put("lastMsgId", last.getString("msgId")).put("lastTimeNewMsg", last.getLong("createdTime"))
                    .put("lastMsgSender", last.getString("from"))
                    .put("lastMsgSenderInfo", new JSONObject().put("user", last.getString("from"))
                            .put("display_name", sender.optString("displayName")).put("avatar_url", sender.optString("avatarUrl")));
        }
        return out;
    }

    /** Adds a message from userId to the conversation and pushes it to the other members. */
    public JSONObject addMessage(Conversation conv, String from, int type, JSONObject message) throws JSONException {
        // Creation times are kept strictly increasing, so the clients' time order is the send order
        long now = Math.max(System.currentTimeMillis(), conv.lastUpdate + 1);
        JSONObject profile = user(from);
        JSONObject stored = new JSONObject().put("msgId", "msg-" + ids.incrementAndGet()).put("convId", conv.id)
                .put("from", from).put("type", type).put("message", message).put("seq", ++conv.seq)
                .put("createdTime", now).put("convName", conv.name).put("displayName", profile.optString("displayName"))
                .put("avatarUrl", profile.optString("avatarUrl"))
                .put("role", conv.members.containsKey(from) ? conv.members.get(from).role : "member");
        conv.messages.add(stored);
        conv.lastUpdate = now;
        Member sender = conv.members.get(from);
        if (sender != null) {
            sender.received = sender.seen = stored.getLong("seq");
        }
        pushToOthers(conv, from, EventType.MESSAGE_RECEIVED, stored);
        return stored;
    }

    private JSONObject notice(Conversation conv) throws JSONException {
        return new JSONObject().put("participants", new JSONArray(conv.members.keySet())).put("convName", conv.name);
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> out = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    private static JSONObject message(Conversation conv, String msgId) {
        for (JSONObject m : conv.messages) {
            if (m.optString("msgId").equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    private static boolean hidden(JSONObject message, String userId) {
        return Arrays.asList(message.optString("hiddenFor").split(",")).contains(userId);
    }

    /** The conversation of request p if userId is a member of it, else null. */
    private Conversation memberConversation(JSONObject p, String userId) {
        Conversation conv = conversations.get(p.optString("convId"));
        return conv != null && conv.members.containsKey(userId) ? conv : null;
    }

    private void sendConversations(StubServer.Connection c, EventType type, JSONObject p, List<Conversation> found, String key) throws JSONException {
        JSONArray list = new JSONArray();
        for (Conversation conv : found) {
            list.put(json(conv, c.userId));
        }
        c.send(type, reply(p, 0).put(key, list));
    }

    /** Answers a chat packet; false when it is not one. */
    synchronized boolean handle(StubServer.Connection c, EventType type, JSONObject p) throws JSONException {
        String me = c.userId;
        switch (type) {
            case CHAT_CREATE_CONVERSATION: {
                Set<String> wanted = strings(p.optJSONArray("participants"));
                wanted.add(me);
                boolean group = p.optBoolean("isGroup");
                Conversation conv = null;
                if (p.optBoolean("distinct") && !group) {
                    for (Conversation old : conversations.values()) {
                        if (old.distinct && !old.group && old.members.keySet().equals(wanted)) {
                            conv = old;
                        }
                    }
                }
                if (conv == null) {
                    conv = new Conversation();
                    conv.id = "conv-" + ids.incrementAndGet();
                    conv.localDbId = p.optString("localDbId");
                    conv.name = p.optString("name");
                    conv.group = group;
                    conv.distinct = p.optBoolean("distinct");
                    conv.creator = p.optString("creatorId", "").isEmpty() ? me : p.optString("creatorId");
                    conv.created = conv.lastUpdate = System.currentTimeMillis();
                    conv.oaId = p.optString("oaId", "");
                    conv.customData = p.optString("customData", "");
                    for (String userId : wanted) {
                        conv.members.put(userId, new Member(userId, userId.equals(me) ? "admin" : "member"));
                    }
                    JSONArray info = p.optJSONArray("participantsInfo");
                    for (int i = 0; info != null && i < info.length(); i++) {
                        JSONObject profile = user(info.getJSONObject(i).optString("userId"));
                        String name = info.getJSONObject(i).optString("display_name", "");
                        if (!name.isEmpty() && profile.optString("displayName").isEmpty()) {
                            profile.put("displayName", name);
                        }
                    }
                    // A live chat, a group made with nobody else, is the customer's chat with one agent at a time
                    boolean liveChat = group && wanted.size() == 1;
                    if (liveChat) {
                        conv.group = false;
                        conv.channelType = LiveChat.CHANNEL_LIVECHAT;
                    }
                    conversations.put(conv.id, conv);
                    addMessage(conv, me, TYPE_CREATE_CONVERSATION, notice(conv));
                    if (liveChat) {
                        server.liveChat.started(conv, me);
                    }
                }
                sendConversations(c, type, p, List.of(conv), "conversations");
                return true;
            }
            case GET_CONVERSATION: {
                List<Conversation> found = new ArrayList<>();
                for (String id : p.optString("convIds").split(",")) {
                    Conversation conv = conversations.get(id.trim());
                    if (conv != null && conv.members.containsKey(me)) {
                        found.add(conv);
                    }
                }
                sendConversations(c, type, p, found, "conversations");
                return true;
            }
            case CHAT_CONVERSATION_FOR_USERS: {
                Set<String> wanted = strings(p.optJSONArray("participants"));
                List<Conversation> found = new ArrayList<>();
                for (Conversation conv : conversations.values()) {
                    if (!conv.group && conv.members.keySet().equals(wanted)) {
                        found.add(conv);
                    }
                }
                sendConversations(c, type, p, found, "conversations");
                return true;
            }
            case CHAT_CONVERSATION_LOAD: {
                long greater = p.optLong("lastUpdateGreater");
                long smaller = p.optLong("lastUpdateSmaller", Long.MAX_VALUE);
                Set<String> channels = strings(p.optJSONArray("channelTypes"));
                List<Conversation> found = new ArrayList<>();
                for (Conversation conv : conversations.values()) {
                    if (!conv.members.containsKey(me) || conv.lastUpdate <= greater || conv.lastUpdate >= smaller
                            || (p.has("oaId") && !p.optString("oaId").equals(conv.oaId))
                            || (!channels.isEmpty() && !channels.contains(String.valueOf(conv.channelType)))
                            || (p.has("ended") && (conv.ended ? 1 : 0) != p.optInt("ended"))
                            || (p.optBoolean("unread") && json(conv, me).optInt("unread") == 0)) {
                        continue;
                    }
                    found.add(conv);
                }
                // The newest first, or the oldest first when only a lower bound is given
                boolean after = greater > 0 && smaller == Long.MAX_VALUE;
                found.sort((a, b) -> after ? Long.compare(a.lastUpdate, b.lastUpdate) : Long.compare(b.lastUpdate, a.lastUpdate));
                found = found.subList(0, Math.min(found.size(), p.optInt("limit", found.size())));
                sendConversations(c, type, p, found, "listConvs");
                return true;
            }
            case CHAT_UNREAD_CONVERSATION_COUNT: {
                int total = 0;
                for (Conversation conv : conversations.values()) {
                    if (conv.members.containsKey(me) && json(conv, me).optInt("unread") > 0) {
                        total++;
                    }
                }
                c.send(type, reply(p, 0).put("total", total));
                return true;
            }
            case UPDATE_CONVERSATION: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                if (p.has("groupName")) {
                    conv.name = p.optString("groupName");
                }
                if (p.has("imageUrl")) {
                    conv.imageUrl = p.optString("imageUrl");
                }
                addMessage(conv, me, TYPE_RENAME_CONVERSATION, notice(conv));
                c.send(type, reply(p, 0));
                return true;
            }
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANTS: {
                Conversation conv = memberConversation(p, me);
                if (conv == null || !"admin".equals(conv.members.get(me).role)) {
                    c.send(type, reply(p, 2).put("message", "Not an admin of the conversation"));
                    return true;
                }
                JSONArray changed = new JSONArray();
                for (String userId : strings(p.optJSONArray("userIds"))) {
                    boolean done = type == EventType.ADD_PARTICIPANTS
                            ? conv.members.putIfAbsent(userId, new Member(userId, "member")) == null
                            : conv.members.remove(userId) != null;
                    if (done) {
                        changed.put(user(userId));
                    }
                }
                JSONObject notice = notice(conv).put("type", type == EventType.ADD_PARTICIPANTS ? "addParticipants" : "removeParticipants")
                        .put("users", changed);
                addMessage(conv, me, TYPE_NOTIFICATION, notice);
                c.send(type, reply(p, 0).put("users", changed));
                return true;
            }
            case CHAT_SET_ROLE: {
                Conversation conv = memberConversation(p, me);
                Member target = conv == null ? null : conv.members.get(p.optString("userId"));
                if (target == null || !"admin".equals(conv.members.get(me).role)) {
                    c.send(type, reply(p, 2).put("message", "Can not set the role"));
                    return true;
                }
                target.role = p.optString("role");
                addMessage(conv, me, TYPE_NOTIFICATION, notice(conv).put("type", "setRole").put("userId", target.userId).put("role", target.role));
                c.send(type, reply(p, 0));
                return true;
            }
            case CHAT_DELETE_CONVERSATION: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                conv.members.remove(me);
                c.send(type, reply(p, 0).put("convId", conv.id));
                if (conv.members.isEmpty()) {
                    conversations.remove(conv.id);
                } else {
                    addMessage(conv, me, TYPE_NOTIFICATION, notice(conv).put("type", "leave"));
                }
                return true;
            }
            case CHAT_USER_BEGIN_TYPING:
            case CHAT_USER_END_TYPING: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                pushToOthers(conv, me, type == EventType.CHAT_USER_BEGIN_TYPING ? EventType.TYPING_STARTED : EventType.TYPING_ENDED,
                        new JSONObject().put("convId", conv.id).put("userId", me).put("displayName", user(me).optString("displayName")));
                c.send(type, reply(p, 0));
                return true;
            }
            case CHAT_MESSAGE: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found").put("convId", p.optString("convId"))
                            .put("localDbId", p.optString("localDbId")));
                    return true;
                }
                JSONObject stored = addMessage(conv, me, p.optInt("type", TYPE_TEXT), p.optJSONObject("message"));
                stored.put("localDbId", p.optString("localDbId"));
                c.send(type, reply(p, 0).put("convId", conv.id).put("localDbId", p.optString("localDbId"))
                        .put("msgId", stored.getString("msgId")).put("seq", stored.getLong("seq"))
                        .put("created", stored.getLong("createdTime")));
                return true;
            }
            case CHAT_MESSAGE_REPORT: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2));
                    return true;
                }
                Member member = conv.members.get(me);
                long seq = Math.min(p.optLong("lastMsgSeq"), conv.lastSeq());
                member.received = Math.max(member.received, seq);
                if (p.optInt("status") == 2) {
                    member.seen = Math.max(member.seen, seq);
                }
                c.send(type, reply(p, 0));
                return true;
            }
            case CHAT_MESSAGE_LOAD:
            case GET_MESSAGES_INFO:
            case CHAT_CONVERSATION_ATTACHMENT: {
                Conversation conv = memberConversation(p, me);
                if (conv == null) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                Set<String> ids = new HashSet<>(Arrays.asList(p.optString("msgIds").split(",")));
                Member member = conv.members.get(me);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject m : conv.messages) {
                    long seq = m.optLong("seq");
                    int msgType = m.optInt("type");
                    boolean system = msgType == TYPE_CREATE_CONVERSATION || msgType == TYPE_RENAME_CONVERSATION || msgType == TYPE_NOTIFICATION;
                    if (hidden(m, me)) {
                        continue;
                    }
                    if (type == EventType.GET_MESSAGES_INFO ? ids.contains(m.optString("msgId"))
                            : type == EventType.CHAT_CONVERSATION_ATTACHMENT ? msgType == p.optInt("msgType")
                            : seq > p.optLong("seqGreater") && seq < p.optLong("seqSmaller", Long.MAX_VALUE)
                            && (p.optBoolean("allowToLoadHistory") || !system)
                            && (p.optInt("loadDeletedMessage") == 0 || m.optString("msgId").equals(conv.pinMsgId))
                            && (p.optInt("loadDeletedMessageContent") == 0 || (seq > member.seen && !me.equals(m.optString("from"))))) {
                        found.add(m);
                    }
                }
                if ("DESC".equals(p.optString("sort"))) {
                    java.util.Collections.reverse(found);
                }
                int start = type == EventType.CHAT_CONVERSATION_ATTACHMENT ? Math.min(p.optInt("start"), found.size()) : 0;
                found = found.subList(start, Math.min(found.size(), start + p.optInt("limit", found.size())));
                JSONArray msgs = new JSONArray();
                for (JSONObject m : found) {
                    JSONObject sender = user(m.getString("from"));
                    msgs.put(new JSONObject().put("id", m.getString("msgId")).put("localDbId", m.optString("localDbId"))
                            .put("convId", conv.id).put("created", m.getLong("createdTime")).put("user", m.getString("from"))
                            .put("seq", m.getLong("seq")).put("type", m.getInt("type")).put("content", m.getJSONObject("message"))
                            .put("senderInfo", new JSONObject().put("display_name", sender.optString("displayName"))
                                    .put("avatar_url", sender.optString("avatarUrl"))));
                }
                c.send(type, reply(p, 0).put("msgs", msgs));
                return true;
            }
            case CHAT_EDIT_MESSAGE:
            case CHAT_PIN_MESSAGE: {
                Conversation conv = memberConversation(p, me);
                JSONObject m = conv == null ? null : message(conv, p.optString("msgId"));
                if (m == null || (type == EventType.CHAT_EDIT_MESSAGE && !me.equals(m.optString("from")))) {
                    c.send(type, reply(p, 2).put("message", "Message not found").put("isPin", p.optBoolean("isPin")));
                    return true;
                }
                if (type == EventType.CHAT_EDIT_MESSAGE) {
                    String content = p.getJSONObject("newContent").optString("content");
                    m.getJSONObject("message").put("content", content);
                    c.send(type, reply(p, 0));
                    pushToOthers(conv, me, EventType.MESSAGE_EDITED, new JSONObject().put("convId", conv.id)
                            .put("msgId", m.getString("msgId")).put("newContent", new JSONObject().put("content", content).toString()));
                } else {
                    boolean pin = p.optBoolean("isPin");
                    conv.pinMsgId = pin ? m.getString("msgId") : "";
                    c.send(type, reply(p, 0).put("isPin", pin));
                    pushToOthers(conv, me, EventType.MESSAGE_PINNED, new JSONObject().put("convId", conv.id)
                            .put("msgId", m.getString("msgId")).put("isPin", pin));
                }
                return true;
            }
            case DELETE_MESSAGES:
            case CHAT_REVOKE_MESSAGE: {
                Conversation conv = memberConversation(p, me);
                JSONArray asked = p.optJSONArray(type == EventType.DELETE_MESSAGES ? "messageIds" : "msgIds");
                if (conv == null || asked == null || asked.length() == 0) {
                    c.send(type, reply(p, 2).put("message", "No message to delete"));
                    return true;
                }
                boolean everyone = type == EventType.CHAT_REVOKE_MESSAGE && p.optInt("delete") == 1;
                JSONArray done = new JSONArray();
                for (String id : strings(asked)) {
                    JSONObject m = message(conv, id);
                    if (m == null || (everyone && !me.equals(m.optString("from")))) {
                        continue;
                    }
                    if (everyone) {
                        conv.messages.remove(m);
                    } else {
                        m.put("hiddenFor", m.optString("hiddenFor") + "," + me);
                    }
                    done.put(id);
                }
                c.send(type, reply(p, 0).put("convId", conv.id).put("messageIds", done));
                if (everyone && done.length() > 0) {
                    pushToOthers(conv, me, EventType.MESSAGES_DELETED, new JSONObject().put("convId", conv.id).put("msgIds", done));
                }
                return true;
            }
            case GET_USER_INFO: {
                JSONArray found = new JSONArray();
                for (String userId : p.optString("userIds").split(",")) {
                    if (users.containsKey(userId.trim())) {
                        found.put(users.get(userId.trim()));
                    }
                }
                c.send(type, reply(p, 0).put("users", found));
                return true;
            }
            case CHAT_USER_UPDATE_INFO: {
                JSONObject profile = user(me);
                for (String[] key : Arrays.asList(new String[]{"display_name", "displayName"}, new String[]{"avatar_url", "avatarUrl"},
                        new String[]{"email", "email"}, new String[]{"phone", "phone"}, new String[]{"location", "location"},
                        new String[]{"browser", "browser"}, new String[]{"platform", "platform"}, new String[]{"device", "device"},
                        new String[]{"ipaddress", "ipaddress"}, new String[]{"hostname", "hostname"}, new String[]{"useragent", "useragent"})) {
                    if (p.has(key[0]) && !p.isNull(key[0])) {
                        profile.put(key[1], p.getString(key[0]));
                    }
                }
                c.send(type, reply(p, 0));
                return true;
            }
            default:
                return false;
        }
    }
}
