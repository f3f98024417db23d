// Part of the stand-in for the Milatro server (stubs/server, see README): not the real server.
package com.milatro.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * Video rooms, named by their token: the stand-in keeps their participants and published tracks,
 * answers each track's offer as the media server would (a subscriber's answer carries the
 * publisher's tracks), and pushes room events to the other participants. Room calls
 * (MilatroCall2) get a room of their own.
 */
public final class Rooms {
    public static final class Room {
        public final String id;
        public final Map<String, StubServer.Connection> participants = new ConcurrentHashMap<>();
        public final Map<String, Track> tracks = new ConcurrentHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    public static final class Track {
        public String id;
        public String userId;
        public boolean audio;
        public boolean video;
        public boolean screen;
        String offer = "";
        /** Subscribers' offers that came before the publisher's: answered once it is in. */
        final List<Runnable> waiting = new ArrayList<>();
    }

    /** A peer connection between a client's track and the media server. */
    static final class Peer {
        final StubServer.Connection connection;
        final String localPcId;
        final Track track;
        final boolean publisher;

        Peer(StubServer.Connection connection, String localPcId, Track track, boolean publisher) {
            this.connection = connection;
            this.localPcId = localPcId;
            this.track = track;
            this.publisher = publisher;
        }
    }

    public static final class RoomCall {
        public final String id;
        public final StubServer.Connection callerConnection;
        public final String callee;
        public final String roomToken;
        StubServer.Connection answeredBy;

        RoomCall(String id, StubServer.Connection callerConnection, String callee) {
            this.id = id;
            this.callerConnection = callerConnection;
            this.callee = callee;
            this.roomToken = "call-room-" + id;
        }
    }

    private static final AtomicInteger ids = new AtomicInteger();
    private final StubServer server;
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    public final Map<String, RoomCall> calls = new ConcurrentHashMap<>();

    Rooms(StubServer server) {
        this.server = server;
    }

    private static JSONObject reply(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    private static JSONObject json(Track track) throws JSONException {
        return new JSONObject().put("serverId", track.id).put("audio", track.audio).put("video", track.video)
                .put("screen", track.screen).put("userPublish", track.userId).put("isPlayer", false);
    }

    private static void toOthers(Room room, StubServer.Connection from, EventType type, JSONObject body) {
        for (StubServer.Connection c : room.participants.values()) {
            if (c != from) {
                c.send(type, body);
            }
        }
    }

    /** The answer of the media server: every m= line of the offer, with the track's msid lines for a subscriber. */
    private static String answer(String offer, Peer peer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + peer.localPcId.hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=group:")) {
                sdp.append(line).append("\r\n");
            }
        }
        for (String section : offer.split("(?=m=)")) {
            if (!section.startsWith("m=")) {
                continue;
            }
            String kind = section.substring(2, section.indexOf(' '));
            sdp.append(section.split("\r\n")[0]).append("\r\na=mid:").append(kind).append("\r\n");
            if (!peer.publisher) {
                for (String published : peer.track.offer.split("(?=m=)")) {
                    if (published.startsWith("m=" + kind)) {
                        for (String line : published.split("\r\n")) {
                            if (line.startsWith("a=msid:")) {
                                sdp.append(line).append("\r\n");
                            }
                        }
                    }
                }
            }
        }
        return sdp.toString();
    }

    /** Sends the media server's answer to an offer, then one candidate per m= line. */
    private void answer(Room room, StubServer.Connection c, Peer peer, String serverPcId, String offer) {
        try {
            c.send(EventType.VIDEO_ENDPOINT_SDP, new JSONObject().put("roomId", room.id).put("localTrackId", peer.localPcId)
                    .put("serverPeerConnectionId", serverPcId)
                    .put("data", new JSONObject().put("type", "answer").put("sdp", answer(offer, peer))));
            int index = 0;
            for (String section : offer.split("(?=m=)")) {
                if (section.startsWith("m=")) {
                    c.send(EventType.VIDEO_ENDPOINT_CANDIDATE, new JSONObject().put("roomId", room.id).put("localTrackId", peer.localPcId)
                            .put("data", new JSONObject().put("sdpMid", section.substring(2, section.indexOf(' ')))
                                    .put("sdpMLineIndex", index++).put("candidate", "candidate:9 1 udp 2122260223 127.0.0.1 9 typ host")));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void leave(Room room, StubServer.Connection c, String reason) throws JSONException {
        room.participants.remove(c.userId);
        for (Track track : new ArrayList<>(room.tracks.values())) {
            if (track.userId.equals(c.userId)) {
                room.tracks.remove(track.id);
                toOthers(room, c, EventType.VIDEO_TRACK_REMOVED, new JSONObject().put("roomId", room.id).put("track", json(track)));
            }
        }
        toOthers(room, c, EventType.VIDEO_PARTICIPANT_LEFT, new JSONObject().put("roomId", room.id)
                .put("user", new JSONObject().put("userId", c.userId)).put("reason", reason));
    }

    synchronized boolean handle(StubServer.Connection c, EventType type, JSONObject p) throws JSONException {
        Room room = rooms.get(p.optString("roomId"));
        switch (type) {
            case VIDEO_ENDPOINT_JOIN_ROOM: {
                String token = p.optString("roomToken");
                if (token.isEmpty()) {
                    c.send(type, reply(p, 2).put("message", "Room token is empty"));
                    return true;
                }
                room = rooms.computeIfAbsent(token, Room::new);
                JSONArray participants = new JSONArray();
                for (String userId : room.participants.keySet()) {
                    participants.put(new JSONObject().put("userId", userId));
                }
                JSONArray tracks = new JSONArray();
                for (Track track : room.tracks.values()) {
                    tracks.put(json(track));
                }
                room.participants.put(c.userId, c);
                c.send(type, reply(p, 0).put("roomId", room.id).put("participants", participants).put("tracks", tracks));
                toOthers(room, c, EventType.VIDEO_PARTICIPANT_JOINED, new JSONObject().put("roomId", room.id)
                        .put("user", new JSONObject().put("userId", c.userId)));
                return true;
            }
            case VIDEO_PUBLISH_TRACK:
            case VIDEO_SUBSCRIBE_TRACK: {
                boolean publish = type == EventType.VIDEO_PUBLISH_TRACK;
                Track track = publish ? new Track() : room == null ? null : room.tracks.get(p.optString("subscribeTrackId"));
                if (room == null || !room.participants.containsKey(c.userId) || track == null) {
                    c.send(type, reply(p, 2).put("message", "Not in the room, or no such track"));
                    return true;
                }
                if (publish) {
                    track.id = "track-" + ids.incrementAndGet();
                    track.userId = c.userId;
                    track.audio = p.optBoolean("audio");
                    track.video = p.optBoolean("video");
                    track.screen = p.optBoolean("screen");
                    room.tracks.put(track.id, track);
                }
                String pcId = "pc-" + ids.incrementAndGet();
                peers.put(pcId, new Peer(c, p.optString("localPcId"), track, publish));
                c.send(type, reply(p, 0).put("roomId", room.id).put("serverTrackId", track.id).put("serverPcId", pcId));
                if (publish) {
                    toOthers(room, c, EventType.VIDEO_TRACK_ADDED, new JSONObject().put("roomId", room.id).put("track", json(track)));
                }
                return true;
            }
            case VIDEO_ENDPOINT_SDP: {
                Peer peer = peers.get(p.optString("serverPcId"));
                if (peer == null || room == null) {
                    return true;
                }
                String offer = p.getJSONObject("data").getString("sdp");
                Room in = room;
                Runnable answer = () -> answer(in, c, peer, p.optString("serverPcId"), offer);
                if (peer.publisher) {
                    peer.track.offer = offer;
                    answer.run();
                    peer.track.waiting.forEach(Runnable::run);
                    peer.track.waiting.clear();
                } else if (peer.track.offer.isEmpty()) {
                    peer.track.waiting.add(answer);
                } else {
                    answer.run();
                }
                return true;
            }
            case VIDEO_ENDPOINT_CANDIDATE:
            case VIDEO_ROOM_MEDIA_STATE:
                return true;
            case VIDEO_UNPUBLISH_TRACK:
            case VIDEO_UNSUBSCRIBE_TRACK: {
                Track track = room == null ? null : room.tracks.get(p.optString("serverTrackId"));
                if (track == null) {
                    c.send(type, reply(p, 2).put("message", "No such track"));
                    return true;
                }
                if (type == EventType.VIDEO_UNPUBLISH_TRACK) {
                    room.tracks.remove(track.id);
                    toOthers(room, c, EventType.VIDEO_TRACK_REMOVED, new JSONObject().put("roomId", room.id).put("track", json(track)));
                } else {
                    peers.remove(p.optString("serverPcId"));
                }
                c.send(type, reply(p, 0));
                return true;
            }
            case VIDEO_ROOM_SEND_MSG: {
                if (room == null || !room.participants.containsKey(c.userId)) {
                    c.send(type, reply(p, 2).put("message", "Not in the room"));
                    return true;
                }
                c.send(type, reply(p, 0));
                toOthers(room, c, EventType.VIDEO_ROOM_MESSAGE, new JSONObject().put("roomId", room.id).put("msg", p.getJSONObject("msg"))
                        .put("fromUser", new JSONObject().put("userId", c.userId)));
                return true;
            }
            case VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO: {
                Track track = room == null ? null : room.tracks.get(p.optString("serverTrackId"));
                if (track == null) {
                    c.send(type, reply(p, 2).put("msg", "No such track"));
                    return true;
                }
                boolean enable = p.optBoolean("enable");
                if (p.optInt("mediaType") == 2) {
                    track.video = enable;
                } else {
                    track.audio = enable;
                }
                c.send(type, reply(p, 0).put("roomId", room.id));
                toOthers(room, c, EventType.VIDEO_TRACK_MEDIA_STATE, new JSONObject().put("roomId", room.id)
                        .put("serverTrackId", track.id).put("mediaType", p.optInt("mediaType")).put("enable", enable));
                return true;
            }
            case VIDEO_LEFT_ROOM: {
                if (room == null || !room.participants.containsKey(c.userId)) {
                    c.send(type, reply(p, 2).put("message", "Not in the room"));
                    return true;
                }
                boolean everyone = p.optBoolean("allMilatroClient");
                leave(room, c, everyone ? "ROOM_DELETED" : "LEFT");
                if (everyone || room.participants.isEmpty()) {
                    rooms.remove(room.id);
                }
                c.send(type, reply(p, 0));
                return true;
            }
            case VIDEO_ROOM_CALL_START: {
                String to = p.optString("toNumber");
                if (server.connectionsOf(to).isEmpty()) {
                    c.send(type, reply(p, 480).put("message", to + " is not connected"));
                    return true;
                }
                RoomCall call = new RoomCall("call2-" + ids.incrementAndGet(), c, to);
                calls.put(call.id, call);
                c.send(type, reply(p, 0).put("callId", call.id).put("roomId", call.roomToken).put("roomToken", call.roomToken));
                for (StubServer.Connection device : server.connectionsOf(to)) {
                    device.send(EventType.VIDEO_ROOM_CALL_INCOMING, new JSONObject().put("callId", call.id).put("fromNumber", c.userId)
                            .put("toNumber", to).put("video", p.optBoolean("video")).put("roomToken", call.roomToken));
                }
                return true;
            }
            case VIDEO_ROOM_CALL_STATE: {
                RoomCall call = calls.get(p.optString("callId"));
                if (call == null) {
                    return true;
                }
                int code = p.optInt("code");
                JSONObject state = new JSONObject().put("callId", call.id).put("code", code);
                if (code == 200) {
                    call.answeredBy = c;
                    for (StubServer.Connection device : server.connectionsOf(call.callee)) {
                        if (device != c) {
                            device.send(EventType.CALL_ON_ANOTHER_DEVICE, new JSONObject().put("type", "CALL2_STATE").put("data", state));
                        }
                    }
                }
                call.callerConnection.send(type, state);
                c.send(type, state);
                if (code >= 400) {
                    calls.remove(call.id);
                }
                return true;
            }
            case VIDEO_ROOM_END_CALL: {
                RoomCall call = calls.remove(p.optString("callId"));
                c.send(type, call == null ? reply(p, 2).put("message", "No such call") : reply(p, 0));
                if (call != null) {
                    JSONObject ended = new JSONObject().put("callId", call.id).put("roomId", call.roomToken);
                    List<StubServer.Connection> others = c == call.callerConnection
                            ? (call.answeredBy != null ? List.of(call.answeredBy) : server.connectionsOf(call.callee)) : List.of(call.callerConnection);
                    for (StubServer.Connection other : others) {
                        other.send(EventType.VIDEO_ROOM_CALL_ENDED, ended);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }
}
