package com.quatanix.ehr.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link CookieStore} kept in SharedPreferences, so cookies (and with them the login session)
 * outlive a restart of the app. Each cookie is one preference entry holding its attributes as
 * JSON; the expiry is stored as an absolute time, so a cookie read back after a restart expires
 * when it would have. Cookies without a max age (session cookies) are kept until removed.
 * Expired cookies are dropped whenever the store is read. Methods are synchronized, because
 * requests on several threads share the store.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "PersistentCookieStore";
    /**
     * Every entry of this preferences file is a cookie; removeAll clears the whole file.
     */
    private static final String PREFS = "EHR_cookies";

    private final SharedPreferences prefs;
    /**
     * Cookies by key (name, domain and path, as HttpCookie.equals compares them).
     */
    private final Map<String, Entry> cookies = new HashMap<>();

    private static class Entry {
        HttpCookie cookie;
        /**
         * URI the cookie was added for; may be null.
         */
        URI uri;
        /**
         * Milliseconds since the epoch when the cookie expires, or -1 for a session cookie.
         */
        long expiresAt;
    }

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A stored value that is not a string fails to decode and is removed like an unreadable
        // one.
        for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
            Entry entry = decode(String.valueOf(stored.getValue()), now);
            if (entry == null) {
                // Unreadable or expired: dropped from the preferences as well.
                prefs.edit().remove(stored.getKey()).apply();
            } else {
                cookies.put(stored.getKey(), entry);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // A null cookie throws, as the CookieStore contract asks.
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        String key = keyOf(cookie);
        // A cookie with max age 0 deletes the stored one of the same name, domain and path.
        if (cookie.getMaxAge() == 0) {
            remove(key);
            return;
        }
        Entry entry = new Entry();
        entry.cookie = cookie;
        entry.uri = uri;
        // Max age is in seconds: 3600 added at time t expires at t + 3600000 ms. A negative max
        // age is kept as a session cookie.
        entry.expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
        cookies.put(key, entry);
        // The preference key equals the map key, so a cookie with the same name, domain and path
        // replaces the stored one in both.
        prefs.edit().putString(key, encode(entry)).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        removeExpired();
        String host = uri.getHost();
        List<HttpCookie> result = new ArrayList<>();
        // A URI without a host gets no cookies.
        if (host == null) {
            return result;
        }
        for (Entry entry : cookies.values()) {
            String domain = entry.cookie.getDomain();
            // A cookie with a domain matches by domain; one without matches only the exact host it
            // was added for. Path, port and the secure flag are not compared.
            boolean matches = domain != null ? domainMatches(domain, host)
                    : entry.uri != null && host.equalsIgnoreCase(entry.uri.getHost());
            if (matches) {
                result.add(entry.cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        for (Entry entry : cookies.values()) {
            result.add(entry.cookie);
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        removeExpired();
        List<URI> result = new ArrayList<>();
        for (Entry entry : cookies.values()) {
            // Several cookies added for one URI list it once.
            if (entry.uri != null && !result.contains(entry.uri)) {
                result.add(entry.uri);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        // The URI is not used; removal goes by name, domain and path alone.
        return remove(keyOf(cookie));
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        prefs.edit().clear().apply();
        return hadCookies;
    }

    private boolean remove(String key) {
        if (cookies.remove(key) != null) {
            prefs.edit().remove(key).apply();
            return true;
        }
        return false;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Entry>> it = cookies.entrySet().iterator();
        // The editor is made only when something has expired, so nothing is written otherwise, and
        // all removals go out in one apply().
        SharedPreferences.Editor editor = null;
        while (it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            // -1 never expires; a cookie whose expiry equals now counts as expired.
            if (e.getValue().expiresAt >= 0 && e.getValue().expiresAt <= now) {
                it.remove();
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.remove(e.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    /**
     * A domain matches its own host and its subdomains; a leading dot is ignored. A domain of the
     * form "host.local", which java.net.CookieManager gives cookies of dotless hosts such as
     * "localhost", matches that host.
     */
    private static boolean domainMatches(String domain, String host) {
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        d = d.toLowerCase(Locale.ROOT);
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(d) || h.endsWith("." + d) || d.equals(h + ".local");
    }

    private static String keyOf(HttpCookie cookie) {
        // Name and domain are lower-cased, the path is kept as is: "SID", ".Example.com", "/"
        // gives "sid|.example.com|/". A missing domain or path leaves its part empty, as in
        // "sid||".
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase(Locale.ROOT);
        String path = cookie.getPath() == null ? "" : cookie.getPath();
        return cookie.getName().toLowerCase(Locale.ROOT) + "|" + domain + "|" + path;
    }

    private static String encode(Entry entry) {
        HttpCookie c = entry.cookie;
        JSONObject o = new JSONObject();
        try {
            o.put("name", c.getName());
            o.put("value", c.getValue());
            o.put("domain", c.getDomain());
            o.put("path", c.getPath());
            o.put("expiresAt", entry.expiresAt);
            o.put("secure", c.getSecure());
            o.put("httpOnly", c.isHttpOnly());
            o.put("version", c.getVersion());
            o.put("comment", c.getComment());
            o.put("commentURL", c.getCommentURL());
            o.put("portlist", c.getPortlist());
            o.put("discard", c.getDiscard());
            // A null attribute leaves its key out; optNullable reads a missing key back as null.
            o.put("uri", entry.uri == null ? null : entry.uri.toString());
        } catch (JSONException e) {
            Log.e(TAG, "encode: " + e.getMessage());
        }
        return o.toString();
    }

    /**
     * Returns null for text that cannot be read and for a cookie that has expired by now.
     */
    private static Entry decode(String json, long now) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing or non-numeric expiry throws and the entry counts as unreadable.
            long expiresAt = o.getLong("expiresAt");
            if (expiresAt >= 0 && expiresAt <= now) {
                return null;
            }
            // The name is required; a missing value becomes "". An invalid name throws
            // IllegalArgumentException, caught below.
            HttpCookie c = new HttpCookie(o.getString("name"), o.optString("value", ""));
            c.setDomain(optNullable(o, "domain"));
            c.setPath(optNullable(o, "path"));
            c.setSecure(o.optBoolean("secure"));
            c.setHttpOnly(o.optBoolean("httpOnly"));
            // Defaults to version 1 when missing.
            c.setVersion(o.optInt("version", 1));
            c.setComment(optNullable(o, "comment"));
            c.setCommentURL(optNullable(o, "commentURL"));
            c.setPortlist(optNullable(o, "portlist"));
            c.setDiscard(o.optBoolean("discard"));
            // Max age counts from now, the time this cookie object is made.
            c.setMaxAge(expiresAt < 0 ? -1 : Math.max(1, (expiresAt - now) / 1000));
            Entry entry = new Entry();
            entry.cookie = c;
            entry.expiresAt = expiresAt;
            String uri = optNullable(o, "uri");
            // URI.create throws IllegalArgumentException on bad text, caught below.
            entry.uri = uri == null ? null : URI.create(uri);
            return entry;
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "decode: " + e.getMessage());
            return null;
        }
    }

    private static String optNullable(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }
}
