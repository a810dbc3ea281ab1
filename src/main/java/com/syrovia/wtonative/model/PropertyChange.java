/*
 * An immutable event that pairs the changed object with the property's name; toString shows only
 * the name, never the source object.
 */
package com.syrovia.wtonative.model;

/**
 * Tells that a named property of a model object changed.
 */
public class PropertyChange<T> {
    private final T _source;
    private final String _propertyName;

    public PropertyChange(T source, String propertyName) {
        _source = source;
        _propertyName = propertyName;
    }

    public T getSource() {
        return _source;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    @Override
    public String toString() {
        return "PropertyChange(" + _propertyName + ")";
    }
}
