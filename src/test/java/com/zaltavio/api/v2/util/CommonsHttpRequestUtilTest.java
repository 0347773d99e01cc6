/*
 * Checks how CommonsHttpRequestUtil encodes a parameter map for each HTTP method, against a local
 * JDK HttpServer that replies with a description of what it received. The reply joins method, raw
 * query, Content-Type and body with spaces, so each assertion compares the whole request in one
 * string. @Before starts a fresh server on a free port and fills the shared parameter map; @After
 * stops it.
 */
package com.zaltavio.api.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zaltavio.api.v2.model.RestDevice;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Parameter encoding of CommonsHttpRequestUtil against a local server that echoes what it got.
 */
public class CommonsHttpRequestUtilTest {

    private HttpServer server;
    private String base;
    /**
     * Insertion order is kept, which the expected strings rely on.
     */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String got = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = got.getBytes(StandardCharsets.UTF_8);
            // The status is 400, yet the tests expect executeMethod to return this body, so the
            // echo is read even on an error status.
            ex.sendResponseHeaders(400, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The base URL already holds client_id, so the tests show where the other parameters land
        // relative to it.
        base = "http://localhost:" + server.getAddress().getPort() + "/api/v2/x?client_id=c";
        params.put("deviceType", RestDevice.DeviceType.ANDROID);
        // A null value is left out of every request, as the expected strings show.
        params.put("version", null);
        params.put("numResults", 3);
        // The space and ampersand show form encoding: "a b&c" becomes a+b%26c.
        params.put("query", "a b&c");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getAndDeleteSendParamsInQueryAfterClientId() {
        CommonsHttpRequestUtil util = new CommonsHttpRequestUtil();
        String query = "client_id=c&deviceType=ANDROID&numResults=3&query=a+b%26c";
        // GET and DELETE append parameters to the query after client_id and send no Content-Type,
        // so that part reads null and the body is empty.
        assertEquals("GET " + query + " null ", util.executeMethod(MethodType.GET, base, params));
        assertEquals("DELETE " + query + " null ", util.executeMethod(MethodType.DELETE, base, params));
    }

    @Test
    public void postAndPutSendForm() {
        CommonsHttpRequestUtil util = new CommonsHttpRequestUtil();
        // POST and PUT leave the query as it was and send the parameters as a UTF-8 form body.
        String rest = " client_id=c application/x-www-form-urlencoded; charset=UTF-8 "
                + "deviceType=ANDROID&numResults=3&query=a+b%26c";
        assertEquals("POST" + rest, util.executeMethod(MethodType.POST, base, params));
        assertEquals("PUT" + rest, util.executeMethod(MethodType.PUT, base, params));
    }

    @Test
    public void fileValueSendsMultipart() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        // A File value switches the POST to multipart: the file bytes go as a part beside the
        // plain fields, and the null field is still left out.
        params.put("file", file);
        String got = new CommonsHttpRequestUtil().executeMethod(MethodType.POST, base, params);
        assertTrue(got, got.startsWith("POST client_id=c multipart/form-data; boundary="));
        assertTrue(got, got.contains("name=\"numResults\"") && got.contains("JPEGDATA"));
        assertTrue(got, !got.contains("name=\"version\""));
    }
}
