/*
 * Marker interface for the SDK's model objects; its nested Type tags an object as conversation,
 * message or user with a short code, chosen by instanceof checks.
 */
package com.milatro.messaging;


public interface MilatroObject {
    static enum Type {
        CONVERSATION(0),
        MESSAGE(1),
        USER(2);

        private final short value;

        private Type(final int value) {
            this.value = (short) value;
        }

        public static Type fromObject(final MilatroObject milatroObject) {
            if (milatroObject instanceof Conversation) return CONVERSATION;
            if (milatroObject instanceof Message) return MESSAGE;
            if (milatroObject instanceof User) return USER;
            // Any other implementation is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("Invalid object type: " + milatroObject.getClass());
        }

        public short getValue() {
            return value;
        }
    }
}
