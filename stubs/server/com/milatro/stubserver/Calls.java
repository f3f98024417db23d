// Part of the stand-in for the Milatro server (stubs/server, see README): not the real server.
package com.milatro.stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * 1:1 calls: the stand-in keeps each call's parties and state and relays the signals between the
 * caller's connection and the callee's devices (all of them until one answers, then that one).
 */
public final class Calls {
    /** SIP-style code that the other side gets when a party hangs up. */
    static final int ENDED_BY_PEER = 487;

    public static final class Call {
        public final String id;
        public final String caller;
        public final String callee;
        public final boolean video;
        final StubServer.Connection callerConnection;
        StubServer.Connection answeredBy;
        public int state;
        public final List<JSONObject> log = new CopyOnWriteArrayList<>();

        Call(String id, StubServer.Connection callerConnection, String callee, boolean video) {
            this.id = id;
            this.caller = callerConnection.userId;
            this.callerConnection = callerConnection;
            this.callee = callee;
            this.video = video;
        }
    }

    private static final AtomicInteger ids = new AtomicInteger();
    private final StubServer server;
    public final Map<String, Call> calls = new ConcurrentHashMap<>();

    Calls(StubServer server) {
        this.server = server;
    }

    private static JSONObject reply(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    static JSONArray iceServers(String userId) throws JSONException {
        return new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478"))
                .put(new JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", userId)
                .put("credential", Integer.toHexString(userId.hashCode())));
    }

    /** The other party's connections: the caller's, or the callee's answering device (every device before). */
    private List<StubServer.Connection> others(Call call, StubServer.Connection from) {
        if (from == call.callerConnection) {
            return call.answeredBy != null ? List.of(call.answeredBy) : server.connectionsOf(call.callee);
        }
        return List.of(call.callerConnection);
    }

    private void relay(Call call, StubServer.Connection from, EventType type, JSONObject body) {
        for (StubServer.Connection to : others(call, from)) {
            to.send(type, body);
        }
    }

    /** The callee's devices other than the one that acted. */
    private void toOtherDevices(Call call, StubServer.Connection from, JSONObject body) {
        for (StubServer.Connection device : server.connectionsOf(call.callee)) {
            if (device != from) {
                device.send(EventType.CALL_ON_ANOTHER_DEVICE, body);
            }
        }
    }

    synchronized boolean handle(StubServer.Connection c, EventType type, JSONObject p) throws JSONException {
        Call call = calls.get(p.optString("callId"));
        if (type != EventType.CALL_START && call != null) {
            call.log.add(new JSONObject(p.toString()).put("type", type.name()).put("from", c.userId));
        }
        switch (type) {
            case CALL_START: {
                String to = p.optString("toNumber");
                if (server.connectionsOf(to).isEmpty()) {
                    c.send(type, reply(p, 480).put("message", to + " is not connected"));
                    return true;
                }
                call = new Call("call-" + ids.incrementAndGet(), c, to, p.optBoolean("video"));
                calls.put(call.id, call);
                c.send(type, reply(p, 0).put("callId", call.id).put("toType", "internal").put("peerToPeerCall", true)
                        .put("iceServers", iceServers(c.userId)).put("customDataFromYourServer", p.optString("custom")));
                JSONObject incoming = new JSONObject().put("callId", call.id).put("fromNumber", call.caller).put("toNumber", to)
                        .put("fromAlias", call.caller).put("toAlias", to).put("fromInternal", true).put("video", call.video)
                        .put("peerToPeerCall", true).put("customDataFromYourServer", p.optString("custom"));
                for (StubServer.Connection device : server.connectionsOf(to)) {
                    device.send(EventType.CALL_INCOMING, new JSONObject(incoming.toString()).put("iceServers", iceServers(to)));
                }
                return true;
            }
            case CALL_SDP_CANDIDATE: {
                if (call != null) {
                    relay(call, c, type, new JSONObject().put("callId", call.id).put("type", p.optString("type"))
                            .put("data", p.getJSONObject("data").toString()).put("deviceId", c.deviceId));
                }
                return true;
            }
            case CALL_STATE: {
                if (call == null || !c.userId.equals(call.callee)) {
                    c.send(type, reply(p, 2));
                    return true;
                }
                int code = p.optInt("code");
                call.state = code;
                if (code == 200) {
                    call.answeredBy = c;
                }
                c.send(type, reply(p, 0));
                call.callerConnection.send(EventType.CALL_STATE_RECEIVED, new JSONObject().put("callId", call.id)
                        .put("code", code).put("deviceId", c.deviceId));
                if (code == 200 || code == 486) {
                    toOtherDevices(call, c, new JSONObject().put("type", "CALL_STATE")
                            .put("data", new JSONObject().put("callId", call.id).put("code", code)));
                }
                if (code >= 400) {
                    calls.remove(call.id);
                }
                return true;
            }
            case CALL_STOP: {
                if (call == null) {
                    c.send(type, reply(p, 0).put("callId", p.optString("callId")));
                    return true;
                }
                calls.remove(call.id);
                call.state = ENDED_BY_PEER;
                c.send(type, reply(p, 0).put("callId", call.id));
                for (StubServer.Connection to : others(call, c)) {
                    to.send(EventType.CALL_STATE_RECEIVED, new JSONObject().put("callId", call.id).put("code", ENDED_BY_PEER)
                            .put("deviceId", c.deviceId));
                }
                if (c == call.callerConnection && call.answeredBy == null) {
                    // The caller gave up: the callee's devices stop ringing
                    toOtherDevices(call, null, new JSONObject().put("type", "CALL_END").put("data", new JSONObject().put("callId", call.id)));
                }
                return true;
            }
            case CALL_INFO: {
                if (call == null) {
                    c.send(type, reply(p, 2));
                    return true;
                }
                c.send(type, reply(p, 0));
                relay(call, c, EventType.CALL_INFO_RECEIVED, new JSONObject().put("callId", call.id).put("info", p.optJSONObject("info")));
                return true;
            }
            case CALL_DTMF:
            case HOLD:
            case TRANSFER_CALL:
                c.send(type, reply(p, call == null ? 2 : 0));
                return true;
            case CHECK_EXIST_CALL:
                c.send(type, reply(p, 0).put("exist", call != null || server.rooms.calls.containsKey(p.optString("callId"))));
                return true;
            default:
                return false;
        }
    }
}
