package com.ralnoro.iquery.metadata.business.impl;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A stack backed by an unsynchronized list; the top is the last entry.
 */
public class UnsynchronizedStack extends ArrayList {

    public Object push(Object obj) {
        add(obj);
        return obj;
    }

    public Object pop() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        // Removing the last entry shifts no other entries; an empty stack throws
        // EmptyStackException instead of returning null.
        return remove(size() - 1);
    }

    public Object peek() {
        if (isEmpty()) {
            throw new EmptyStackException();
        }
        return get(size() - 1);
    }
}
