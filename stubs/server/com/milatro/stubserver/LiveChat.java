// Part of the stand-in for the Milatro server (stubs/server, see README): not the real server.
package com.milatro.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Live chat of the stand-in's one project: its chat profile and queues (settings), live-chat
 * tokens and tickets, and the routing of a customer's chat to the connected agents (users named in
 * the setting "agents"). A request that no agent accepts within queueTimeoutMs times out.
 */
public final class LiveChat {
    static final int CHANNEL_LIVECHAT = 1;

    /** A chat that waits for an agent: a customer's new chat, or a transfer to one agent. */
    public static final class Request {
        public final String convId;
        public final String customerId;
        public final String customerName;
        /** Null for a customer's chat; the agent asked for a transfer. */
        public final String toAgent;
        public final String fromAgent;
        ScheduledFuture<?> timeout;

        Request(String convId, String customerId, String customerName, String toAgent, String fromAgent) {
            this.convId = convId;
            this.customerId = customerId;
            this.customerName = customerName;
            this.toAgent = toAgent;
            this.fromAgent = fromAgent;
        }
    }

    private final StubServer server;
    public final List<String> agents;
    public final long queueTimeoutMs;
    private final Properties settings;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    public final Map<String, Request> requests = new ConcurrentHashMap<>();
    public final List<JSONObject> tickets = new CopyOnWriteArrayList<>();
    public final List<JSONObject> ratings = new CopyOnWriteArrayList<>();
    public final List<JSONObject> transcripts = new CopyOnWriteArrayList<>();

    LiveChat(StubServer server, Properties settings) {
        this.server = server;
        this.settings = settings;
        agents = Arrays.asList(settings.getProperty("agents", "").split(","));
        queueTimeoutMs = Long.parseLong(settings.getProperty("queueTimeoutMs", "30000"));
    }

    void stop() {
        timer.shutdownNow();
    }

    public boolean isAgent(String userId) {
        return agents.contains(userId);
    }

    private static JSONObject reply(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    private void push(String userId, EventType type, JSONObject body) {
        for (StubServer.Connection connection : server.connectionsOf(userId)) {
            connection.send(type, body);
        }
    }

    private JSONObject json(Request request) throws JSONException {
        return new JSONObject().put("convId", request.convId).put("customerId", request.customerId)
                .put("customerName", request.customerName).put("channelType", CHANNEL_LIVECHAT)
                .put("requestType", request.toAgent == null ? 0 : 1);
    }

    /** The requests that the agent may answer. */
    private List<Request> requestsFor(String agent) {
        List<Request> out = new ArrayList<>();
        for (Request request : requests.values()) {
            if (request.toAgent == null ? isAgent(agent) : request.toAgent.equals(agent)) {
                out.add(request);
            }
        }
        return out;
    }

    /**
     * Offers a request and starts its timeout: a customer's chat goes to every agent as one request
     * (ChatRequestReceivedTask), a transfer to its agent as a request list (ChatRequestListTask).
     */
    private void offer(Request request) throws JSONException {
        requests.put(request.convId, request);
        if (request.toAgent == null) {
            for (String agent : agents) {
                push(agent, EventType.CHAT_REQUEST_RECEIVED, json(request));
            }
        } else {
            push(request.toAgent, EventType.CHAT_REQUEST_LOAD,
                    new JSONObject().put("requestId", 0).put("r", 0).put("requests", new JSONArray().put(json(request))));
        }
        request.timeout = timer.schedule(() -> {
            if (requests.remove(request.convId, request)) {
                try {
                    push(request.toAgent == null ? request.customerId : request.fromAgent, EventType.CHAT_REQUEST_TIMEOUT,
                            new JSONObject().put("convId", request.convId));
                } catch (JSONException ignored) {
                    // a fixed body
                }
            }
        }, queueTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /** A customer's new live chat, made by Chat on CHAT_CREATE_CONVERSATION. */
    void started(Chat.Conversation conv, String customerId) throws JSONException {
        offer(new Request(conv.id, customerId, server.chat.user(customerId).optString("displayName"), null, null));
    }

    /** Answers a live-chat packet; false when it is not one. */
    synchronized boolean handle(StubServer.Connection c, EventType type, JSONObject p) throws JSONException {
        String me = c.userId;
        Chat.Conversation conv = server.chat.conversations.get(p.optString("convId"));
        switch (type) {
            case CHAT_REQUEST_LOAD: {
                JSONArray list = new JSONArray();
                for (Request request : requestsFor(me)) {
                    list.put(json(request));
                }
                c.send(type, reply(p, 0).put("requests", list));
                return true;
            }
            case CHAT_AGENT_RESPONSE:
            case CHAT_TRANSFER_RESPONSE: {
                Request request = requests.get(p.optString("convId"));
                boolean answer = p.optBoolean("answer");
                if (request == null || conv == null || !requestsFor(me).contains(request)) {
                    c.send(type, reply(p, 3).put("message", "No such chat request").put("answer", answer));
                    return true;
                }
                requests.remove(request.convId);
                request.timeout.cancel(false);
                if (answer) {
                    synchronized (server.chat) {
                        conv.members.put(me, new Chat.Member(me, "admin"));
                        if (request.fromAgent != null) {
                            conv.members.remove(request.fromAgent);
                        }
                        server.chat.addMessage(conv, me, Chat.TYPE_NOTIFICATION, new JSONObject().put("type", "agentJoined").put("userId", me));
                    }
                }
                c.send(type, reply(p, 0).put("convId", conv.id).put("answer", answer));
                // The agent's other devices, and the other agents, learn that it was handled
                JSONObject handled = new JSONObject().put("r", 0).put("requestId", 0).put("convId", conv.id).put("answer", answer);
                for (String agent : request.toAgent == null ? agents : List.of(me)) {
                    for (StubServer.Connection other : server.connectionsOf(agent)) {
                        if (other != c) {
                            other.send(EventType.CHAT_AGENT_RESPONSE, handled);
                        }
                    }
                }
                return true;
            }
            case CHAT_TRANSFER: {
                String to = p.optString("toUserId");
                if (conv == null || !conv.members.containsKey(me) || !isAgent(to) || conv.channelType != CHANNEL_LIVECHAT) {
                    c.send(type, reply(p, 2).put("message", "Can not transfer"));
                    return true;
                }
                offer(new Request(conv.id, p.optString("customerId"), p.optString("customerName"), to, me));
                c.send(type, reply(p, 0));
                return true;
            }
            case CHAT_JOIN_OA_CONVERSATION: {
                if (conv == null || conv.oaId.isEmpty() || !isAgent(me)) {
                    c.send(type, reply(p, 2).put("message", "Can not join").put("convId", p.optString("convId")));
                    return true;
                }
                synchronized (server.chat) {
                    conv.members.putIfAbsent(me, new Chat.Member(me, "member"));
                }
                c.send(type, reply(p, 0).put("convId", conv.id));
                return true;
            }
            case END_CHAT:
            case AGENT_CONTINUE_CHATTING: {
                if (conv == null || !conv.members.containsKey(me)) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                conv.ended = type == EventType.END_CHAT;
                c.send(type, reply(p, 0).put("convId", conv.id).put("endedby", me));
                if (conv.ended) {
                    for (String member : conv.members.keySet()) {
                        if (!member.equals(me)) {
                            push(member, EventType.CONVERSATION_ENDED, new JSONObject().put("convId", conv.id).put("endedby", me));
                        }
                    }
                }
                return true;
            }
            case RATE_CHAT:
            case CHAT_SEND_TRANSCRIPT: {
                if (conv == null || !conv.members.containsKey(me)) {
                    c.send(type, reply(p, 2).put("message", "Conversation not found"));
                    return true;
                }
                (type == EventType.RATE_CHAT ? ratings : transcripts).add(new JSONObject(p.toString()).put("userId", me));
                c.send(type, reply(p, 0));
                return true;
            }
            default:
                return false;
        }
    }

    /** The chat profile as ChatProfileResponseListener reads it. */
    JSONObject profile(String projectId) throws JSONException {
        if (!String.valueOf(server.projectId).equals(projectId)) {
            return new JSONObject().put("r", 2).put("msg", "Project not found");
        }
        JSONObject profile = new JSONObject().put("id", "profile-" + projectId).put("portal", settings.getProperty("chatProfile.portal", "portal"))
                .put("project_id", server.projectId).put("language", settings.getProperty("chatProfile.language", "en"))
                .put("background", "").put("auto_create_ticket", 1).put("popup_answer_url", "").put("agent_max_serve", agents.size())
                .put("enabled", 1).put("business_hour_id", "").put("hour", "").put("facebook_as_livechat", 0)
                .put("zalo_as_livechat", 0).put("logo_url", "");
        JSONArray queues = new JSONArray();
        for (String queue : settings.getProperty("queues", "").split(";")) {
            if (queue.contains(":")) {
                queues.put(new JSONObject().put("id", queue.split(":")[0]).put("name", queue.split(":")[1]));
            }
        }
        return new JSONObject().put("r", 0).put("chatProfile", profile).put("queues", queues);
    }

    /** A token for a new customer of the project, signed with the first API key. */
    JSONObject token(Map<String, String> q) throws JSONException {
        if (!String.valueOf(server.projectId).equals(q.get("projectId")) || q.get("userId") == null) {
            return new JSONObject().put("r", 2).put("msg", "Project not found");
        }
        String userId = q.get("userId");
        server.chat.user(userId).put("displayName", q.getOrDefault("username", "")).put("email", q.getOrDefault("email", ""));
        String keySid = server.apiKeys.keySet().iterator().next();
        return new JSONObject().put("r", 0).put("access_token", Jwt.token(keySid, server.apiKeys.get(keySid), userId, 3600));
    }

    JSONObject ticket(Map<String, String> q) throws JSONException {
        if (!String.valueOf(server.projectId).equals(q.get("projectId"))) {
            return new JSONObject().put("r", 2).put("msg", "Project not found");
        }
        tickets.add(new JSONObject(q));
        return new JSONObject().put("r", 0);
    }
}
