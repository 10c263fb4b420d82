/*
 * Links this install to a push server so it can receive Firebase messages. A GET handshake fetches
 * the Firebase options for the app's role. Those options initialize FirebaseApp, and the resulting
 * messaging token is POSTed with the install id and the stored order keys. Link state, timestamps
 * and the last options are kept in the "alerts" preferences, so restore can re-create FirebaseApp
 * at process start without a handshake. sync is the central step: rotated and test both call it,
 * and when alerts are disabled it sends a remove action and clears the link flag instead.
 */
package com.draderel.clienti;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFcm {
    private static final String SITE = "https://notifiche-push.example";
    private static final String PATH = "/api/notifiche/android/push";
    /**
     * Milliseconds compared against currentTimeMillis differences: 21,600,000 ms is six hours,
     * after which a linked registration is resent even when nothing changed.
     */
    private static final long REFRESH = 21_600_000L;
    /**
     * Shared by both branches of sync (register and remove), so their network exchanges never
     * overlap. compareAndSet claims it and each finally releases it.
     */
    private static final AtomicBoolean SYNCING = new AtomicBoolean();

    private NativeFcm() {
    }

    static String role(Context context) {
        // The role is sent in every payload and must match the "role" field of incoming pushes.
        return context.getPackageName().endsWith(".tecnici") ? "tecnici" : "clienti";
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding give exactly 43 characters (256 bits / 6
     * = 42.7, rounded up). Any stored value of another length, including the empty default, is
     * replaced. synchronized with commit() so concurrent first calls cannot persist two different
     * ids.
     */
    private static synchronized String installation(Context context) {
        String id = prefs(context).getString("fcmInstall", "");
        if (id.length() == 43) return id;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        prefs(context).edit().putString("fcmInstall", id).commit();
        return id;
    }

    // Without a body this is a GET that asks for the public Firebase config of the role.
    private static JSONObject request(Context context, JSONObject body) throws Exception {
        // The GET carries the role in the query. A POST uses the bare URL because the role travels
        // inside the JSON body.
        String push = SITE + PATH + (body == null ? "?role=" + role(context) : "");
        return request(context, (HttpURLConnection) new URL(push).openConnection(), body);
    }

    // Also NativeAlerts' notice feed, on the connection it opened.
    static JSONObject request(Context context, HttpURLConnection connection, JSONObject body) throws Exception {
        // Redirects are not followed, so a 3xx response falls through to the status check and
        // yields null.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                if (role(context).equals("tecnici")) {
                    String token = context.getSharedPreferences("device", Context.MODE_PRIVATE)
                            .getString("token", "");
                    // A technician POST needs a 43-character URL-safe token from the "device"
                    // prefs. Without one, null is returned before anything is sent, and finally
                    // still disconnects.
                    if (!token.matches("[A-Za-z0-9_-]{43}")) return null;
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count, not the character count.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            // Callers treat null as failure, so every status other than 200 counts as a failed
            // exchange.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The body is capped at 4096 bytes. For example, 4000 buffered plus a 200-byte
                    // read is 4200, which throws to the caller instead of returning partial JSON.
                    if (buffer.size() + read > 4096) throw new IOException("Response too long");
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject payload(Context context, String action) throws Exception {
        return new JSONObject().put("role", role(context)).put("install", installation(context)).put("action", action);
    }

    private static synchronized boolean initialize(Context context, JSONObject config) {
        // Once any FirebaseApp exists, config is ignored and true is returned, so later handshakes
        // never change the options within the process. synchronized so restore and sync cannot
        // both initialize.
        if (!FirebaseApp.getApps(context).isEmpty()) return true;
        if (config == null) return false;
        // optString turns missing keys into empty strings rather than throwing.
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(config.optString("appId"))
                .setProjectId(config.optString("projectId"))
                .setGcmSenderId(config.optString("senderId"))
                .setApiKey(config.optString("apiKey"))
                .build();
        FirebaseApp.initializeApp(context, options);
        return true;
    }

    static void restore(Context context) {
        try {
            String json = prefs(context).getString("fcmPublicOptions", "");
            // Parse or initialization failures are swallowed, and Firebase stays uninitialized
            // until a sync handshake succeeds.
            if (!json.isEmpty()) initialize(context, new JSONObject(json));
        } catch (Exception ignored) {
        }
    }

    static void rotated(Context context, String token) {
        // Zeroing fcmSyncedAt expires the refresh window so sync re-registers the new token,
        // unless the 90-second throttle makes it return the stored state first.
        prefs(context).edit().putString("fcmToken", token).putLong("fcmSyncedAt", 0).apply();
        sync(context, false);
    }

    static boolean sync(Context context, boolean force) {
        if (!NativeAlerts.enabled(context)) {
            // A remove is sent only if a link was recorded. If it fails, fcmLinked stays true so a
            // later call retries; either way the result is false.
            if (prefs(context).getBoolean("fcmLinked", false) && SYNCING.compareAndSet(false, true)) {
                try {
                    if (request(context, payload(context, "remove")) != null)
                        prefs(context).edit().putBoolean("fcmLinked", false).putLong("fcmSyncedAt", 0).apply();
                } catch (Exception ignored) {
                    return false;
                } finally {
                    SYNCING.set(false);
                }
            }
            return false;
        }
        SharedPreferences stored = prefs(context);
        long now = System.currentTimeMillis();
        String keys = stored.getString("orderKeys", "[]");
        // Registration is skipped only while linked, within REFRESH, and with the same order-keys
        // string as last registered. For example, a link made two hours ago with unchanged keys
        // returns true with no network call.
        if (!force && stored.getBoolean("fcmLinked", false) && now - stored.getLong("fcmSyncedAt", 0) < REFRESH
                && keys.equals(stored.getString("fcmOrderKeys", ""))) return true;
        // Unforced attempts run at most once per 90 seconds and otherwise return the last known
        // link state.
        if (!force && now - stored.getLong("fcmAttemptAt", 0) < 90_000L) return stored.getBoolean("fcmLinked", false);
        // If another sync holds the guard, the stored state is reported instead of waiting.
        if (!SYNCING.compareAndSet(false, true)) return stored.getBoolean("fcmLinked", false);
        try {
            // The attempt time is stored before any network call, so failed attempts also count
            // toward the throttle.
            stored.edit().putLong("fcmAttemptAt", now).apply();
            JSONObject handshake = request(context, null);
            JSONObject config = handshake == null ? null : handshake.optJSONObject("config");
            if (config == null) {
                return false;
            }
            if (!initialize(context, config)) return false;
            // Options are persisted only after initialization succeeds, for restore on the next
            // process start.
            stored.edit().putString("fcmPublicOptions", config.toString()).apply();
            // Blocks up to 8 seconds; Tasks.await must not be called on the main thread. A timeout
            // throws and is turned into false below.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 8, TimeUnit.SECONDS);
            if (token == null || token.length() < 40) return false;
            // orderKeys is parsed into a JSONArray here; malformed JSON throws and the sync fails.
            JSONObject response = request(context, payload(context, "register").put("pushToken", token).put("keys", new JSONArray(keys)));
            if (response == null || !response.optBoolean("ok")) return false;
            stored.edit().putString("fcmToken", token).putString("fcmOrderKeys", keys)
                    .putBoolean("fcmLinked", true).putLong("fcmSyncedAt", now).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            SYNCING.set(false);
        }
    }

    static boolean test(Context context) throws Exception {
        // Forcing bypasses the refresh check and the throttle but not the in-flight guard.
        // Exceptions from the test request reach the caller.
        if (!sync(context, true)) return false;
        JSONObject response = request(context, payload(context, "test"));
        return response != null && response.optBoolean("ok");
    }
}
