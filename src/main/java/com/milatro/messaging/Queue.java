package com.milatro.messaging;

/**
 * A live-chat queue of a chat profile.
 */
public class Queue {
    /**
     * Public and unchecked, so either field may be null for a queue the server sent without it.
     */
    public String id;
    public String name;
}
