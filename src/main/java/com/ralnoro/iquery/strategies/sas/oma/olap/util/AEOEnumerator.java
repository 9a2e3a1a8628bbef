/*
 * Hands out the given array's elements one by one through a single cursor that never resets; past
 * the end, hasMoreElements stays false and nextElement throws NoSuchElementException.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the constants of an enumeration-object class, in definition order.
 */
public class AEOEnumerator implements Enumeration {

    private final Object[] _values;
    private int _index = 0;

    public AEOEnumerator(Object[] values) {
        _values = values;
    }

    public boolean hasMoreElements() {
        return _index < _values.length;
    }

    public Object nextElement() {
        if (_index >= _values.length) {
            throw new NoSuchElementException();
        }
        return _values[_index++];
    }
}
