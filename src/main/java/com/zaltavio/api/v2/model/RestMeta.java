/*
 * Handed to ClientTask.fail, as ProfileActivity's tasks show; errorDetails maps a field name to
 * its message.
 */
package com.zaltavio.api.v2.model;

import java.util.Map;

/**
 * Status of an API answer: the HTTP-like code, an error sentence and field-to-message details.
 */
public class RestMeta {

    public int code;

    public String error;

    public Map<String, String> errorDetails;
}
