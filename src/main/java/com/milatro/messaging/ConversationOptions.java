/*
 * Mutable settings object with one getter and setter per field and no validation. A fresh instance
 * has name, oaId, customData and creatorId null and group and distinct false, so only the fields a
 * caller sets differ from these defaults.
 */
package com.milatro.messaging;

/**
 * How createConversation makes a conversation.
 */
public class ConversationOptions {
    private String name;
    private boolean group;
    private boolean distinct;
    private String oaId;
    /**
     * Kept as an opaque string; this class does not parse or check it.
     */
    private String customData;
    private String creatorId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** A distinct conversation asked for again with the same members is the same conversation. */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
