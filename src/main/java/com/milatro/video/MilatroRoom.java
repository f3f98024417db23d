/*
 * Client-side handle for one video room: it keeps the room id, the local and remote participants
 * and the tracks published from here, and turns room actions into MilatroPackets. Each action
 * takes the next request id from the shared RequestRegistry under its lock, files the optional
 * callback under that id, fills the packet with the room id and action fields, and enqueues it on
 * the client's messageHandler if one is set. Publishing also files the track under the request id
 * in client.videoTracksById and under its session token in tracks.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.EventType;
import unnamed.RequestDispatcher;
import unnamed.RequestHelper;
import unnamed.RequestRegistry;
import unnamed.MilatroPacket;

public class MilatroRoom {
    public enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    public String id;

    public boolean recorded;

    public MilatroRoomListener listener;

    public MilatroClient client;

    public LocalParticipant localParticipant;

    /**
     * Keyed by participant id; adding a participant with an existing id replaces the old entry.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants;

    /**
     * Keyed by the session token that publish assigns, not by the track id.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> tracks;

    /**
     * Set to DISCONNECTED at construction; no method here changes it.
     */
    public State state;

    public MilatroRoom(MilatroClient client) {
        remoteParticipants = new ConcurrentHashMap<>();
        tracks = new ConcurrentHashMap<>();
        this.client = client;
        state = State.DISCONNECTED;
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        remoteParticipants.put(remoteParticipant.getId(), remoteParticipant);
    }

    public String getId() {
        return id;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        // Returns a copy, so later additions to the map don't show up in the list and callers
        // can't alter the map through it.
        return new ArrayList<>(remoteParticipants.values());
    }

    public State getState() {
        return state;
    }

    public boolean isRecorded() {
        return recorded;
    }

    /**
     * everyoneLeave is sent as allMilatroClient; the room's own state is not changed here and
     * waits for the server.
     */
    public void leave(boolean everyoneLeave, StatusListener callback) {
        int reqId;
        // The increment runs under the lock so that concurrent requests each get their own id.
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_LEFT_ROOM);
        packet.put("requestId", reqId);
        packet.put("roomId", id);
        packet.put("allMilatroClient", everyoneLeave);
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void publish(final MilatroVideoTrack videoTrack, StatusListener callback) {
        videoTrack.milatroClient = client;
        // The session token is the device id, a dash and the current milliseconds: device "dev1"
        // at 5000 ms gives "dev1-5000". The packet sends it as localPcId.
        String sessionToken = client.deviceId + "-" + System.currentTimeMillis();
        videoTrack.sessionToken = sessionToken;
        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        // The track can be reached both by request id on the client and by session token in this
        // room.
        client.videoTracksById.put(reqId, videoTrack);
        tracks.put(sessionToken, videoTrack);
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_PUBLISH_TRACK);
        // RequestHelper.putRequestIds receives the id, the packet, both key names and the room id.
        RequestHelper.putRequestIds(reqId, packet, "requestId", "roomId", id);
        packet.put("localPcId", videoTrack.sessionToken);
        // The flags come from the track itself here; the overload taking Options sends the
        // options' flags instead.
        packet.put("audio", videoTrack.audioEnabled());
        packet.put("video", videoTrack.videoEnabled());
        packet.put("screen", videoTrack.isScreenCapture());
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Wraps an arbitrary JSON payload under msg; the room id comes along through RequestHelper.
     */
    public void sendMessage(JSONObject msg, StatusListener callback) {
        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_ROOM_SEND_MSG);
        RequestHelper.putRequestIds(reqId, packet, "requestId", "roomId", id);
        packet.put("msg", msg);
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public void subscribe(final MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener callback) {
        // Without options the defaults are audio on, video off and no screen capture.
        boolean audio = true;
        boolean video = false;
        boolean isScreenCapture = false;
        if (options != null) {
            audio = options.audioEnabled();
            video = options.videoEnabled();
            isScreenCapture = options.isScreenCapture();
        }

        // The chosen flags are stored on the track; the packet itself carries only ids.
        track.audio = audio;
        track.video = video;
        track.screenCapture = isScreenCapture;

        // This token also includes the track id: device "dev1" with track "t9" at 5000 ms gives
        // "dev1-t9-5000".
        String sessionToken = client.deviceId + "-" + track.getId() + "-" + System.currentTimeMillis();
        track.sessionToken = sessionToken;

        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_SUBSCRIBE_TRACK);
        packet.put("requestId", reqId);
        packet.put("roomId", id);
        packet.put("subscribeTrackId", track.getId());
        packet.put("localPcId", track.sessionToken);
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    public void unpublish(final MilatroVideoTrack videoTrack, StatusListener callback) {
        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        // The track's own id is sent as the server-side track id.
        String trackId = videoTrack.getId();
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_UNPUBLISH_TRACK);
        RequestHelper.putRequestIds(reqId, packet, "requestId", "roomId", id);
        packet.put("serverTrackId", trackId);
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }


    public void unsubscribe(final MilatroVideoTrack track, StatusListener callback) {
        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_UNSUBSCRIBE_TRACK);
        packet.put("requestId", reqId);
        packet.put("roomId", id);
        packet.put("serverTrackId", track.getId());
        // accessToken goes out as serverPcId, while subscribe sends sessionToken as localPcId.
        packet.put("serverPcId", track.accessToken);
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }

    /**
     * Same steps as publish(track, callback), except that the audio, video and screen flags come
     * from options rather than from the track.
     */
    public void publish(final MilatroVideoTrack videoTrack, MilatroVideoTrack.Options options, StatusListener callback) {
        videoTrack.milatroClient = client;
        String sessionToken = client.deviceId + "-" + System.currentTimeMillis();
        videoTrack.sessionToken = sessionToken;
        int reqId;
        synchronized (RequestRegistry.lock) {
            reqId = RequestRegistry.lastRequestId + 1;
            RequestRegistry.lastRequestId = reqId;
        }
        if (callback != null) {
            RequestRegistry.statusListeners.put(reqId, callback);
        }
        client.videoTracksById.put(reqId, videoTrack);
        tracks.put(sessionToken, videoTrack);
        MilatroPacket packet = new MilatroPacket(EventType.VIDEO_PUBLISH_TRACK);
        RequestHelper.putRequestIds(reqId, packet, "requestId", "roomId", id);
        packet.put("localPcId", videoTrack.sessionToken);
        packet.put("audio", options.audioEnabled());
        packet.put("video", options.videoEnabled());
        packet.put("screen", options.isScreenCapture());
        RequestDispatcher dispatcher = client.messageHandler;
        if (dispatcher != null) {
            dispatcher.enqueue(packet);
        }
    }
}
