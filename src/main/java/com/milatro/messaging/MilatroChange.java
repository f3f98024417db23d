package com.milatro.messaging;

/**
 * What ChangeEventListener receives: an object of the local store and how it changed.
 */
public class MilatroChange {
    public enum Type {
        INSERT,
        UPDATE,
        DELETE
    }

    /**
     * Both fields are fixed at construction; a change describes one object and one kind of change.
     */
    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }

    /**
     * Derived from the object on every call, so it follows the object rather than a stored value.
     */
    public MilatroObject.Type getObjectType() {
        return MilatroObject.Type.fromObject(object);
    }
}
