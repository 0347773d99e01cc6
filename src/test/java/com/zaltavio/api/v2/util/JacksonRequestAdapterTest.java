/*
 * Feeds JSON strings straight into JacksonRequestAdapter and checks what ends up on each Request's
 * RestResponse. It covers the meta envelope, the payload read from the key named in expects, and
 * the OAuth body, which is read without any envelope. The ok helper wraps a payload in a 200
 * envelope with an empty errorDetails object, so each test only writes the inner JSON. No network
 * or Android runtime is involved.
 */
package com.zaltavio.api.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltavio.api.v2.Request;
import com.zaltavio.api.v2.model.OAuthResponse;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestOfferDetails;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestVariableReward;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

/**
 * The envelope, error and payload-type paths of JacksonRequestAdapter.
 */
public class JacksonRequestAdapterTest {

    private final JacksonRequestAdapter adapter = new JacksonRequestAdapter();

    /**
     * Builds the envelope with the payload spliced in as raw text, so the payload must itself be
     * valid JSON for the whole string to parse.
     */
    private static String ok(String payload) {
        return "{\"meta\":{\"code\":200,\"error\":null,\"errorDetails\":{}},\"response\":" + payload + "}";
    }

    @Test
    public void readsEnvelopeAndTypedListPayload() {
        Request<RestResults<RestBusiness>> request = Request.createRequest(MethodType.GET, "/x")
                .expects("results", new TypeReference<RestResults<RestBusiness>>(){});
        // The unknown field must be skipped rather than fail the read. The id, distance and
        // thumbnailUrl values are mapped into Integer, Float and a URL type whose toString gives
        // the original text back.
        adapter.adapt(request, ok("{\"results\":{\"hits\":1,\"results\":[{\"id\":7,\"distance\":1.5,"
                + "\"thumbnailUrl\":\"http://h/a.png\",\"unknown\":true}]}}"));
        RestResponse<RestResults<RestBusiness>> response = request.getResponse();
        assertEquals(200, response.meta.code);
        assertTrue(response.meta.errorDetails.isEmpty());
        assertEquals(1, response.response.hits);
        // The typed list in the results field comes back as an ArrayList, not some other List
        // type.
        assertTrue(response.response.results instanceof ArrayList);
        RestBusiness business = response.response.results.get(0);
        assertEquals(Integer.valueOf(7), business.id);
        assertEquals(Float.valueOf(1.5f), business.distance);
        assertEquals("http://h/a.png", business.thumbnailUrl.toString());
    }

    @Test
    public void readsClassAndNestedGenericPayloads() {
        // expects with a plain Class covers scalar payloads as well as model classes.
        Request<Boolean> flag = Request.createRequest(MethodType.POST, "/x").expects("result", Boolean.class);
        adapter.adapt(flag, ok("{\"result\":true}"));
        assertEquals(Boolean.TRUE, flag.getResponse().response);

        Request<RestOfferDetails> details = Request.createRequest(MethodType.GET, "/x")
                .expects("details", RestOfferDetails.class);
        // The schedule is a nested generic field: a map from day name to a list of
        // RestVariableReward, read through the Class overload.
        adapter.adapt(details, ok("{\"details\":{\"schedule\":{\"Monday\":[{\"startsAt\":930,\"discount\":10}]}}}"));
        RestVariableReward reward = details.getResponse().response.schedule.get("Monday").get(0);
        assertEquals(Integer.valueOf(930), reward.startsAt);
    }

    @Test
    public void errorsKeepMetaAndNeverNullDetails() {
        Request<Map<String, String>> request = Request.createRequest(MethodType.GET, "/x")
                .expects("results", new TypeReference<Map<String, String>>(){});
        // The body has no response key, so the payload stays null while the meta's code, error
        // text and errorDetails entries are all kept.
        adapter.adapt(request, "{\"meta\":{\"code\":400,\"error\":\"Bad input.\",\"errorDetails\":{\"email\":\"taken\"}}}");
        assertEquals(400, request.getResponse().meta.code);
        assertEquals("Bad input.", request.getResponse().meta.error);
        assertEquals("taken", request.getResponse().meta.errorDetails.get("email"));
        assertNull(request.getResponse().response);

        // Whether errorDetails is null in the JSON or the whole meta is missing, as in the empty
        // object, the details come back as an empty map; a missing meta also gives code 0.
        adapter.adapt(request, "{\"meta\":{\"code\":500,\"errorDetails\":null}}");
        assertTrue(request.getResponse().meta.errorDetails.isEmpty());
        adapter.adapt(request, "{}");
        assertEquals(0, request.getResponse().meta.code);
        assertTrue(request.getResponse().meta.errorDetails.isEmpty());
    }

    @Test
    public void readsOAuthBodyAndEmptyBodyAsNull() {
        // The Class overload returns the body object directly. A refused grant maps into the error
        // fields of the same type, and an empty body gives null instead of throwing.
        OAuthResponse token = adapter.adapt(OAuthResponse.class, "{\"access_token\":\"t1\",\"token_type\":\"bearer\"}");
        assertEquals("t1", token.access_token);
        OAuthResponse refused = adapter.adapt(OAuthResponse.class,
                "{\"error\":\"invalid_grant\",\"error_description\":\"Bad credentials\"}");
        assertEquals("Bad credentials", refused.error_description);
        assertNull(adapter.adapt(OAuthResponse.class, ""));
    }
}
