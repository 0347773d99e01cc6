/*
 * Wraps a URL string; the delegating creator lets Jackson build it straight from a JSON string
 * value rather than from an object.
 */
package com.zaltavio.api.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;

/**
 * A URL sent as a plain string; toString() gives it back.
 */
public class RestUrl implements Serializable {

    private final String url;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public RestUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
