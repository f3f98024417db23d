package com.milatro.video;

/**
 * This client's user in a video room.
 */
public class LocalParticipant {
    /**
     * Fixed at construction.
     */
    private final String id;

    public LocalParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
