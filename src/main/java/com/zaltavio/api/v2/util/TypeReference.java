/*
 * Keeps the type argument of an anonymous subclass so it survives erasure and can be used for
 * mapping later.
 */
package com.zaltavio.api.v2.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic payload type: subclass it anonymously, as in new TypeReference<List<X>>(){}.
 */
public abstract class TypeReference<T> {

    private final Type type;

    protected TypeReference() {
        // A raw subclass makes this cast throw ClassCastException.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
