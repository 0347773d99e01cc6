/*
 * Wraps an in-memory BasicCookieStore and mirrors it to preferences. The constructor rebuilds
 * cookies from the saved JSON strings and then drops expired ones. Each synchronized change calls
 * save, which clears the preferences and writes every remaining cookie under the keys cookie0,
 * cookie1 and so on.
 */
package com.zaltavio.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store kept in the SharedPreferences file "CookiePrefsFile", so cookies outlive the
 * process. Each change rewrites the file with the current cookies, one JSON object each.
 */
public class PersistentCookieStore implements CookieStore {

    private final BasicCookieStore cookies = new BasicCookieStore();
    private final SharedPreferences prefs;

    /**
     * Loads the cookies saved by earlier instances and drops the expired ones.
     */
    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
        for (Object saved : prefs.getAll().values()) {
            try {
                // Every value written by save is a string; an entry that fails to parse is skipped
                // and the rest still load.
                JSONObject json = new JSONObject((String) saved);
                BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                // save leaves expiry out for cookies without one, since org.json put with a null
                // value removes the key, so has() tells the two cases apart.
                if (json.has("expiry")) {
                    cookie.setExpiryDate(new Date(json.getLong("expiry")));
                }
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setVersion(json.optInt("version"));
                cookies.addCookie(cookie);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Cookies that expired while the app was closed are removed here, and the preferences are
        // rewritten only if any were.
        clearExpired(new Date());
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        cookies.addCookie(cookie);
        save();
    }

    @Override
    public List<Cookie> getCookies() {
        return cookies.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = cookies.clearExpired(date);
        if (cleared) {
            save();
        }
        return cleared;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        save();
    }

    private void save() {
        // Clearing first means removed cookies disappear and numbering restarts: two cookies left
        // after one is removed are stored as cookie0 and cookie1, whatever keys they had before.
        SharedPreferences.Editor editor = prefs.edit().clear();
        int i = 0;
        for (Cookie cookie : cookies.getCookies()) {
            try {
                Long expiry = cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().getTime();
                editor.putString("cookie" + i++, new JSONObject().put("name", cookie.getName()).put("value", cookie.getValue())
                        .put("domain", cookie.getDomain()).put("path", cookie.getPath()).put("expiry", expiry)
                        .put("secure", cookie.isSecure()).put("version", cookie.getVersion()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // apply writes to disk in the background; the in-memory preferences change at once.
        editor.apply();
    }
}
