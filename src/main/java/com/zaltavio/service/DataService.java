/*
 * Provides one process-wide HTTP client for fetching and posting JSON and for downloading images,
 * with cookie-based session state and caching. getInstance creates the single instance lazily. Its
 * constructor fills static fields for the client, the shared HttpContext, the cookie store and the
 * two caches, and every request method reads those fields. getJSON and postJSON send requests
 * through the shared context, so cookies from earlier responses go out with later ones.
 * enableDiskCache, if called, swaps in persistent cookie and cache storage. getBitmap uses its own
 * cache and connection and does not touch the cookie store.
 */
package com.zaltavio.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.zaltavio.cache.ImageCache;
import com.zaltavio.cache.JsonCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public final class DataService {

    private static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

    /**
     * Synchronized so that concurrent first callers, such as several background tasks, cannot each
     * build an instance; later calls just return the stored one.
     */
    public static synchronized DataService getInstance() {
        if (instance == null) {
            instance = new DataService();
        }
        return instance;
    }

    /**
     * A first client is built only to obtain default params and a scheme registry. It is then
     * replaced by one backed by ThreadSafeClientConnManager, so requests from several threads can
     * share it. The connect timeout is 5000 ms and the read timeout 7500 ms.
     */
    private DataService() {
        httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpContext = new BasicHttpContext();
        cookieStore = new BasicCookieStore();

        // Requests carry this context, so the client stores response cookies here and sends them
        // on later calls.
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), DEFAULT_SOCKET_TIMEOUT);
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(httpClient.getParams(),
                httpClient.getConnectionManager().getSchemeRegistry());
        // Reusing the first client's params object carries the cookie policy and timeouts set
        // above over to the replacement client.
        httpClient = new DefaultHttpClient(connectionManager, httpClient.getParams());
        imageCache = new ImageCache(1000, 720, 8);
        jsonCache = new JsonCache(100, 5, 3);
    }

    /**
     * The body runs at most once per process, since the flag is static. The cookie store is
     * replaced, so the context attribute must be set again. Without that, requests would keep
     * reading and writing the old store while isLoggedIn and logout used the new one.
     */
    public void enableDiskCache(Context mCtx) {
        if (!diskCacheEnabled) {
            imageCache.enableDiskCache(mCtx, 1);
            jsonCache.enableDiskCache(mCtx, 1);
            cookieStore = new PersistentCookieStore(mCtx);
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            diskCacheEnabled = true;
        }
    }

    public JSONObject getJSON(String path, boolean useCache) {
        return getJSON(path, null, useCache);
    }

    /**
     * Returns the parsed response body. It returns null when the server answers with a status
     * other than 200, and an empty JSONObject when there is no body or when the request or parsing
     * throws. Every map value must be non-null, because toString is called on it outside the try
     * block.
     */
    public JSONObject getJSON(String path, Map<String, Object> params, boolean useCache) {
        isLoggedIn();

        // Each pair is appended with a trailing ampersand, so path "/feed" with {q: "a b"} gives
        // "/feed?q=a+b&". A path already ending in "?" gets no second one. Keys follow the map's
        // iteration order, so the same parameters in another order yield a different cache key.
        StringBuilder url = new StringBuilder(path);
        if (params != null) {
            if (!path.endsWith("?")) {
                url.append("?");
            }
            for (String key : params.keySet()) {
                url.append(key).append("=").append(URLEncoder.encode(params.get(key).toString())).append("&");
            }
        }
        // The cache key is derived from the full URL, query included. A failed cache read is only
        // logged, and the method falls through to the network request.
        String key = jsonCache.getFileNameForKey(url.toString());
        if (useCache) {
            try {
                if (jsonCache.containsKey(key)) {
                    return new JSONObject(jsonCache.getJSONString(key));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        HttpGet httpGet = new HttpGet(url.toString());
        try {
            HttpResponse response = httpClient.execute(httpGet, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e("MOGL", "Error " + statusCode + " while getting json from " + path);
                // Aborting drops the unread response so the pooled connection is not left holding
                // it.
                httpGet.abort();
                return null;
            }
            HttpEntity httpEntity = response.getEntity();

            if (httpEntity != null) {
                InputStream is = null;
                try {
                    is = httpEntity.getContent();
                    String json = convertStreamToString(is);
                    jsonObject = new JSONObject(json);
                    // Only non-empty objects are cached, so an empty reply such as "{}" is fetched
                    // again on the next call.
                    if (useCache && jsonObject.length() > 0) {
                        byte[] data = json.getBytes();
                        jsonCache.put(key, data);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    // Consuming the entity lets the connection manager reuse the connection.
                    httpEntity.consumeContent();
                }
            }
        } catch (Exception exc) {
            httpGet.abort();
            Log.e("MOGL", "Error while getting data from " + path, exc);
        }
        return jsonObject;
    }

    /**
     * Follows the same result rules as getJSON, but nothing is cached and the parameters go in a
     * UTF-8 form-encoded body.
     */
    public JSONObject postJSON(String path, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(path);
        isLoggedIn();
        JSONObject jsonObject = new JSONObject();
        HttpPost httpPost = new HttpPost(url.toString());
        try {
            if (params != null) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (String key : params.keySet()) {

                    // Null or empty values are dropped with a warning. An ArrayList value becomes
                    // one pair per element under the same key, so {id: [1, 2]} is sent as
                    // id=1&id=2.
                    if (params.get(key) == null || params.get(key).toString().length() == 0) {
                        Log.w("MOGL", "Attempting to send empty value for key [" + key + "]");
                    } else if (params.get(key) instanceof ArrayList) {
                        ArrayList arrayList = (ArrayList) params.get(key);
                        for (Object str : arrayList) {
                            nameValuePairs.add(new BasicNameValuePair(key, str.toString()));
                        }
                    } else {
                        if (params.get(key) != null && params.get(key).toString().length() != 0) {
                            nameValuePairs.add(new BasicNameValuePair(key, params.get(key).toString()));
                        }
                    }
                }
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            HttpResponse response = httpClient.execute(httpPost, httpContext);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e("MOGL", "Error " + statusCode + " while posting json to " + path);
                httpPost.abort();
                return null;
            }

            HttpEntity httpEntity = response.getEntity();
            if (httpEntity == null) {
                return jsonObject;
            }

            InputStream is = null;
            try {
                is = httpEntity.getContent();
                String json = convertStreamToString(is);
                jsonObject = new JSONObject(json);
            } finally {
                if (is != null) {
                    is.close();
                }
                httpEntity.consumeContent();
            }

        } catch (Exception exc) {
            httpPost.abort();
            Log.e("MOGL", "Error while posting data to [" + path + "]: " + exc.getMessage(), exc);
        }
        return jsonObject;
    }

    /**
     * Parses each Set-Cookie header with browser-compatible rules against an origin built from the
     * URI. A URI without a port is treated as port 80, and the secure flag is set only for the
     * https scheme. Any exception stops parsing and returns the cookies gathered so far.
     */
    protected List<Cookie> parseCookies(URI uri, HttpResponse response) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            CookieSpec cs = new BrowserCompatSpec();
            int port = (uri.getPort() < 0) ? 80 : uri.getPort();
            CookieOrigin co = new CookieOrigin(uri.getHost(), port, uri.getPath(), ("https".equals(uri.getScheme())));
            Header[] headers = response.getHeaders("Set-Cookie");
            for (int i = 0; i < headers.length; i++) {
                cookies.addAll(cs.parse(headers[i], co));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cookies;
    }

    /**
     * Returns the bitmap from the image cache, or downloads and caches it.
     * Returns null on a non-200 response or any error.
     */
    public Bitmap getBitmap(String uri) {
        Bitmap bitmap = null;
        String key = imageCache.getFileNameForKey(uri);
        // On a cache miss the image is fetched with a separate HttpURLConnection, so the shared
        // client's cookies are not sent.
        if (imageCache.containsKey(key)) {
            bitmap = imageCache.getBitmap(key);
        } else {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(uri);
                urlConnection = (HttpURLConnection) url.openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Log.e("MOGL", "Error " + statusCode + " while retrieving bitmap from " + uri);
                    return null;
                }
                InputStream is = null;
                try {
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    bitmap = BitmapFactory.decodeStream(is);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The decoded image is re-encoded as PNG, and those bytes are cached rather
                    // than the downloaded ones. If decoding returns null, compress throws, the
                    // catch logs it and null is returned without caching.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] data = baos.toByteArray();
                    imageCache.put(key, data);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (Exception e) {
                Log.e("MOGL", "Error while retrieving bitmap from " + uri, e);
                bitmap = null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return bitmap;
    }

    /**
     * Draws an opaque rounded rectangle, then draws the source with SRC_IN, so source pixels are
     * kept only where the rectangle was drawn and the corners stay transparent. A radius of half
     * the height on a square bitmap, for example 50 on 100 by 100, gives a circle. The input
     * bitmap is drawn from, not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Reads line by line with the platform default charset and appends a newline after every line.
     * Line endings therefore become "\n", and a trailing newline is always added. On a read error
     * the text read so far is returned. The stream is closed here.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * True when any stored cookie is named MOJO_AUTH, matched case-insensitively; the cookie's
     * value and expiry are not checked.
     */
    public boolean isLoggedIn() {
        boolean loggedIn = false;
        List<Cookie> cookieList = cookieStore.getCookies();
        for (Cookie cookie : cookieList) {
            if ("MOJO_AUTH".equalsIgnoreCase(cookie.getName())) {
                loggedIn = true;
                break;
            }
        }
        return loggedIn;
    }

    /**
     * Clears whichever store is current, which is the persistent one after enableDiskCache.
     */
    public void logout() {
        cookieStore.clear();
    }

    @Deprecated
    public void trackEvent(Context ctx, String catStr, String actStr, String labelStr, int val) {
    }

    /**
     * All state is static and set by the private constructor, so it is shared by the singleton and
     * by every caller.
     */
    private static DefaultHttpClient httpClient;
    private static DataService instance;
    private static HttpContext httpContext;
    private static boolean diskCacheEnabled = false;

    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 7500;

    private static ImageCache imageCache;
    private static JsonCache jsonCache;
    private static CookieStore cookieStore;
}
