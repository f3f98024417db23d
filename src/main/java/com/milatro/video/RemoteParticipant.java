package com.milatro.video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a video room, with the tracks that user has published, by server track id.
 */
public class RemoteParticipant {
    private final String id;
    /**
     * Keys and values must be non-null, since ConcurrentHashMap rejects null; the map may be read
     * and changed from several threads.
     */
    public final ConcurrentHashMap<String, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
