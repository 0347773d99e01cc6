/*
 * Filled in by JacksonRequestAdapter, which leaves response null when the body lacks the expected
 * key.
 */
package com.zaltavio.api.v2.model;

/**
 * An API answer: its meta and the payload read from the key the request expects.
 */
public class RestResponse<T> {

    public RestMeta meta;

    public T response;
}
