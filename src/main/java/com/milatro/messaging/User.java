/*
 * Holds a user's profile as public String fields plus a Role, with getters and setters that read
 * and write them directly. Role starts at MEMBER and becomes ADMIN only through setRole, direct
 * field access or a value that Role.getRole maps; userId has no setter and is set by the
 * one-argument constructor or by direct field access.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user, as the server describes it and as ChatDatabase stores it.
 */
public class User implements Serializable, MilatroObject {
    public String userId;
    public String name;
    public String avatarUrl;
    public String email;
    public String phone;
    public String location;
    public String browser;
    public String platform;
    public String device;
    public String ipAddress;
    public String hostName;
    public String userAgent;
    /**
     * Every new User starts as MEMBER whichever constructor is used, since this initializer runs
     * for both.
     */
    public Role role = Role.MEMBER;

    /**
     * Leaves every field but role null, for code that fills the public fields afterwards.
     */
    public User() {
    }

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * A member's role in a conversation; the server and the database carry it as its text value.
     */
    public enum Role {
        /**
         * The text values are lowercase, and getRole matches them exactly.
         */
        ADMIN("admin"),
        MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** Unknown or missing values count as MEMBER. */
        public static Role getRole(String value) {
            // Calling equals on ADMIN.value keeps a null input from throwing; the match is
            // case-sensitive, so "admin" gives ADMIN while "Admin" or null gives MEMBER.
            return ADMIN.value.equals(value) ? ADMIN : MEMBER;
        }
    }
}
