/*
 * Holds the profile's settings in public fields with no validation or logic, so readers must allow
 * for null or zero in any field never set.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * A project's live-chat profile with its queues, as getChatProfile returns it.
 */
public class ChatProfile {
    public String id;
    public String portal;
    public int projectId;
    public String language;
    public String background;
    public boolean autoCreateTicket;
    public String popupAnswerUrl;
    public int agentMaxServe;
    public boolean enabled;
    public String businessHourId;
    public String hour;
    public boolean facebookAsLivechat;
    public boolean zaloAsLivechat;
    public String logoUrl;
    /**
     * Null until assigned; no empty list is created by default.
     */
    public List<Queue> queues;
}
