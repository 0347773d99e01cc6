/*
 * Turns response bodies into objects with one shared ObjectMapper. adapt(Class, json) maps a whole
 * body to one class; adapt(Request, json) reads the tree first, fills meta, then converts only the
 * payload under the request's key to the request's type and hands the result to the request.
 */
package com.zaltavio.api.v2.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaltavio.api.v2.Request;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads API answers with Jackson. Envelope: {"meta":{...},"response":{"key":payload}}. Unknown
 * properties are ignored; unreadable bodies throw an unchecked exception.
 */
public class JacksonRequestAdapter implements RequestAdapter {

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Reads a bare (not enveloped) body; an empty body gives null.
     */
    @Override
    public <T> T adapt(Class<T> clazz, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the request's response: meta always (an empty one, code 0, when the body has none),
     * errorDetails never null, and the payload under the expected key when present.
     */
    @Override
    public <T> void adapt(Request<T> request, String json) {
        try {
            JsonNode root = mapper.readTree(json);
            RestResponse<T> response = new RestResponse<T>();
            JsonNode meta = root.path("meta");
            // path() gives a missing node instead of null, so a body without meta, or with a meta
            // that is not an object, gets the empty RestMeta.
            response.meta = meta.isObject() ? mapper.treeToValue(meta, RestMeta.class) : new RestMeta();
            if (response.meta.errorDetails == null) {
                response.meta.errorDetails = new HashMap<String, String>();
            }
            // path() on a missing node stays missing, so no response object and no matching key
            // both leave response null.
            JsonNode payload = root.path("response").path(request.getResponseKey());
            if (!payload.isMissingNode()) {
                // constructType keeps generic arguments, so a type such as List<X> yields a list
                // of X rather than of maps.
                response.response = mapper.convertValue(payload, mapper.constructType(request.getResponseType()));
            }
            request.setResponse(response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
