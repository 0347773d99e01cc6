/*
 * Builds, sends and reads one HTTP request per call. The data map is split in one pass into
 * URL-encoded pairs and multipart parts, since whether any value is a File is known only after the
 * loop; the method type then decides whether the encoded pairs go in the query or the body. A new
 * HttpClient runs each call, and the connection is released in finally whether the read succeeds
 * or throws.
 */
package com.zaltavio.api.v2.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends requests with commons-httpclient 3.1. GET/DELETE parameters go in the query after what the
 * URL holds; POST/PUT send a form, multipart when a value is a File. Values are sent as
 * String.valueOf, null values are left out. The body comes back whatever the status; I/O errors
 * are thrown unchecked.
 */
public class CommonsHttpRequestUtil implements HttpRequestUtil {

    @Override
    public String executeMethod(MethodType method, String url, Map<String, Object> data) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        List<Part> parts = new ArrayList<Part>();
        // Set once any value is a File; a File is never added to pairs, so it is only sent in a
        // multipart POST or PUT body.
        boolean multipart = false;
        HttpMethodBase request = null;
        try {
            if (data != null) {
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof File) {
                        multipart = true;
                        parts.add(new FilePart(e.getKey(), (File) v));
                    } else if (v != null) {
                        pairs.add(new NameValuePair(e.getKey(), String.valueOf(v)));
                        // String values go in both lists, so either kind of body can be built
                        // after the loop.
                        parts.add(new StringPart(e.getKey(), String.valueOf(v), "UTF-8"));
                    }
                }
            }
            String form = EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[0]), "UTF-8");
            if (method == MethodType.GET || method == MethodType.DELETE) {
                if (!form.isEmpty()) {
                    // Appends with & when the URL already has a query, so "/a?b=1" with {c=2}
                    // becomes "/a?b=1&c=2".
                    url += (url.indexOf('?') < 0 ? "?" : "&") + form;
                }
                request = method == MethodType.GET ? new GetMethod(url) : new DeleteMethod(url);
            } else {
                EntityEnclosingMethod body = method == MethodType.POST ? new PostMethod(url) : new PutMethod(url);
                // With no File, the body is the same encoded form string that GET would put in the
                // query.
                body.setRequestEntity(multipart
                        ? new MultipartRequestEntity(parts.toArray(new Part[0]), body.getParams())
                        : new StringRequestEntity(form, "application/x-www-form-urlencoded", "UTF-8"));
                request = body;
            }
            new HttpClient().executeMethod(request);
            InputStream in = request.getResponseBodyAsStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream and at least one byte otherwise, so > 0
            // stops only at the end; a null stream, as with no body, leaves the result empty.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (request != null) {
                request.releaseConnection();
            }
        }
    }
}
