/*
 * Mutable set of optional criteria for conversation list queries, read and written only through
 * getters and setters with no checks. Every field starts at its Java default, so an unconfigured
 * filter has deleted and unread false and oaId, channelTypes and filterChatStatus null.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * What the conversation list calls that take a filter ask the server for.
 */
public class ConversationFilter {
    /** Whether live-chat conversations that have ended or those still open are wanted. */
    public enum ConversationFilterChatSupportStatus {
        /**
         * getValue gives the integer form of each status: 0 for ACTIVE, 1 for ENDED.
         */
        ACTIVE(0),
        ENDED(1);

        private final int value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private boolean deleted;
    private boolean unread;
    private String oaId;
    /**
     * Stored by reference as passed, so later changes to the caller's list show through this
     * filter.
     */
    private List<Conversation.ChannelType> channelTypes;
    /**
     * Null means no chat support status was set.
     */
    private ConversationFilterChatSupportStatus filterChatStatus;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    public List<Conversation.ChannelType> getChannelTypes() {
        return channelTypes;
    }

    public void setChannelTypes(List<Conversation.ChannelType> channelTypes) {
        this.channelTypes = channelTypes;
    }

    public ConversationFilterChatSupportStatus getFilterChatStatus() {
        return filterChatStatus;
    }

    public void setFilterChatStatus(ConversationFilterChatSupportStatus filterChatStatus) {
        this.filterChatStatus = filterChatStatus;
    }
}
