package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of every insert, update and delete of conversations and messages in the local store.
 */
public interface ChangeEventListener {
    /**
     * One call per changed object, with the kind of change and the object.
     */
    void onChangeEvent(MilatroChange change);
}
