/*
 * Built fluently: createRequest fixes the method and end point, addParams fills an
 * insertion-ordered map, and expects names the response key and payload type, retyping the same
 * object to that payload. The response is written later through setResponse. getRequestParams
 * hands out the live map itself.
 */
package com.zaltavio.api.v2;

import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.util.MethodType;
import com.zaltavio.api.v2.util.TypeReference;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: method, end point and parameters, the response key and payload type it expects,
 * and, once a RequestAdapter has read the answer, the response.
 */
public class Request<T> {

    private final MethodType method;
    private final String endPoint;
    /** The flag given to createRequest, kept as given; nothing reads it. */
    private final boolean flag;
    /**
     * LinkedHashMap keeps parameters in the order they were first added; a repeated key replaces
     * the value but keeps its first position.
     */
    private final Map<String, Object> requestParams = new LinkedHashMap<String, Object>();
    private String responseKey;
    private Type responseType;
    private RestResponse<T> response;

    private Request(MethodType method, String endPoint, boolean flag) {
        this.method = method;
        this.endPoint = endPoint;
        this.flag = flag;
    }

    public static <T> Request<T> createRequest(MethodType method, String endPoint) {
        return new Request<T>(method, endPoint, false);
    }

    public static <T> Request<T> createRequest(MethodType method, String endPoint, boolean flag) {
        return new Request<T>(method, endPoint, flag);
    }

    /**
     * Adds every entry of params; a null map adds nothing.
     */
    public Request<T> addParams(Map<String, Object> params) {
        if (params != null) {
            requestParams.putAll(params);
        }
        return this;
    }

    /**
     * A call with exactly two arguments picks this overload over the varargs one.
     */
    public Request<T> addParams(String key, Object value) {
        requestParams.put(key, value);
        return this;
    }

    /**
     * Adds alternating keys and values: key, value, key, value, ...
     */
    public Request<T> addParams(Object... keysAndValues) {
        // Stops before an unpaired last element, so an odd-length array drops its final key; for
        // example, ("a", 1, "b") adds only a=1. Each key must be a String, or the cast throws.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            addParams((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return this;
    }

    /**
     * The payload is read from response.key of the answer, as the given type.
     */
    public <E> Request<E> expects(String key, Class<E> type) {
        return expectType(key, type);
    }

    public <E> Request<E> expects(String key, TypeReference<E> type) {
        return expectType(key, type.getType());
    }

    @SuppressWarnings("unchecked")
    private <E> Request<E> expectType(String key, Type type) {
        responseKey = key;
        responseType = type;
        // Works because generics are erased: the same object comes back under the new payload
        // type, and a second expects call overwrites the key and type already set.
        return (Request<E>) this;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public MethodType getMethod() {
        return method;
    }

    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    public String getResponseKey() {
        return responseKey;
    }

    public Type getResponseType() {
        return responseType;
    }

    public RestResponse<T> getResponse() {
        return response;
    }

    public void setResponse(RestResponse<T> response) {
        this.response = response;
    }
}
