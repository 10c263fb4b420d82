/*
 * Keeps request alerts in step with the user's switch and the system permission. A periodic job
 * calls check() and pushes call fromPush(); both end in notice(), which compares a server cursor
 * with the last one stored in NativeFcm.prefs and shows one notification that opens the orders
 * page. spnotice: links and page refreshes go through update(), which schedules or cancels the job
 * and starts a background NativeFcm.sync. Foreground reports the alert state to the page while the
 * activity is resumed, and stores the order keys the page answers with, which check() later sends
 * to the feed.
 */
package com.draderel.clienti;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAlerts {
    /**
     * The notice feed: check() sends it the role and the stored order keys and reads back a cursor
     * and a kind.
     */
    private static final String FEED = "https://clienti.example/api/notifiche";

    private NativeAlerts() {
    }

    /**
     * Both the stored switch (on by default) and the system setting must allow alerts, so a
     * revoked permission also cancels the job and silences pushes.
     */
    static boolean enabled(Context context) {
        // A denied notification permission counts as off.
        return NativeFcm.prefs(context).getBoolean("enabled", true)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Runs after any change that can turn alerts on or off. Scheduling with the same id 1 replaces
     * the existing job, so repeated calls keep a single job. Its period is 15 × 60 000 = 900 000
     * ms, the shortest JobScheduler allows.
     */
    private static void update(Context context) {
        Context app = context.getApplicationContext();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        if (enabled(app)) jobs.schedule(new JobInfo.Builder(1, new ComponentName(app, NoticeJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).build());
        else jobs.cancel(1);
        // Registers, or removes a linked install when alerts are off.
        new Thread(() -> NativeFcm.sync(app, false), "Officina-Notifiche").start();
    }

    /**
     * Asks for the permission with request code 71 on Android 13 and later. It tests the stored
     * switch rather than enabled(), because enabled() stays false while the permission is missing,
     * so the request would never be made.
     */
    static void offer(Activity activity) {
        update(activity);
        if (Build.VERSION.SDK_INT >= 33 && NativeFcm.prefs(activity).getBoolean("enabled", true)
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71);
    }

    /**
     * The action is the scheme-specific part, so spnotice:disable gives "disable"; other actions
     * are ignored.
     */
    static void handle(Activity activity, Uri link) {
        String action = link.getSchemeSpecificPart();
        if ("enable".equals(action) || "disable".equals(action)) {
            // Only the stored switch changes here; offer then schedules or cancels the job and,
            // when turning on, may ask for the permission.
            NativeFcm.prefs(activity).edit().putBoolean("enabled", "enable".equals(action)).apply();
            offer(activity);
        } else if ("test".equals(action)) {
            Context app = activity.getApplicationContext();
            // Any exception from NativeFcm.test counts as a failure. The toast is posted to the
            // main looper because Toast needs a thread with a looper.
            new Thread(() -> {
                boolean requested;
                try {
                    requested = NativeFcm.test(app);
                } catch (Exception e) {
                    requested = false;
                }
                String text = requested ? "Notifica di prova richiesta" : "Notifica di prova non riuscita. Riprova più tardi.";
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
            }, "Officina-Notifiche").start();
        }
    }

    /**
     * Blocks the calling thread on the sync and the network request. It returns true only when the
     * feed answered with a cursor, and false marks the check as failed. A stored orderKeys that is
     * not a JSON array makes the JSONArray constructor throw, so the check returns false. A null
     * network uses the default connection.
     */
    static boolean check(Context context, Network network) {
        NativeFcm.sync(context, false);
        try {
            URL feed = new URL(FEED);
            JSONObject body = new JSONObject().put("role", NativeFcm.role(context))
                    .put("keys", new JSONArray(NativeFcm.prefs(context).getString("orderKeys", "[]")));
            JSONObject answer = NativeFcm.request(context,
                    (HttpURLConnection) (network == null ? feed.openConnection() : network.openConnection(feed)), body);
            if (answer == null) return false;
            // A missing cursor throws, which fails the check. A feed answer of cursor 0 passes,
            // but notice() ignores it because the stored cursor starts at 0.
            notice(context, answer.optString("kind"), answer.getLong("cursor"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With alerts off nothing is shown, not even a test push.
     */
    static void fromPush(Context context, String kind, long cursor) {
        if (!enabled(context)) return;
        // A test push has no cursor.
        if ("test".equals(kind)) show(context, kind);
        else notice(context, kind, cursor);
    }

    // Only a notice newer than the last shown, so a push and a later check of it notify once.
    private static synchronized void notice(Context context, String kind, long cursor) {
        // Example: with 5 stored, cursor 5 returns here, and cursor 6 stores 6 and shows. The
        // class lock keeps a push and a job check from both passing this comparison for the same
        // cursor.
        if (cursor <= NativeFcm.prefs(context).getLong("cursor", 0)) return;
        // apply updates the in-memory preferences at once, so the next comparison already sees the
        // new cursor.
        NativeFcm.prefs(context).edit().putLong("cursor", cursor).apply();
        show(context, kind);
    }

    private static void show(Context context, String kind) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("avvisi", "Avvisi richieste", NotificationManager.IMPORTANCE_DEFAULT));
        Intent orders = new Intent(context, MainActivity.class).putExtra("sp-show-orders", true);
        // Every notification uses id 1, so a new one replaces the one still shown. The tap intent
        // carries sp-show-orders, and FLAG_UPDATE_CURRENT refreshes the extras of the pending
        // intent with request code 0.
        manager.notify(1, new Notification.Builder(context, "avvisi")
                .setSmallIcon(R.drawable.notice_icon)
                .setContentTitle("Draderel")
                .setContentText("test".equals(kind) ? "Notifica di prova: gli avvisi funzionano." : "Ci sono novità sulle tue richieste.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, orders, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    static final class Foreground {
        private final Activity activity;
        /**
         * Read on each refresh, so it may return null when no WebView is on screen.
         */
        private final Supplier<WebView> web;
        private boolean resumed;

        Foreground(Activity activity, Supplier<WebView> web) {
            this.activity = activity;
            this.web = web;
        }

        void resume() {
            resumed = true;
            refresh();
        }

        void pause() {
            resumed = false;
        }

        // Tells the page the alert state; the page answers with its order keys.
        void refresh() {
            WebView view = web.get();
            // Skipped while paused or without a WebView; resume calls refresh again and catches
            // up.
            if (!resumed || view == null) return;
            String state = "{\"enabled\":" + enabled(activity) + ",\"linked\":" + NativeFcm.prefs(activity).getBoolean("fcmLinked", false) + "}";
            // State is, for example, {"enabled":true,"linked":false}. The script evaluates to null
            // when the page defines no draderelAlerts, and the callback gets the result as JSON
            // text.
            view.evaluateJavascript("window.draderelAlerts?draderelAlerts(" + state + "):null", answer -> {
                try {
                    // Only a JSON array replaces the keys; "null" or any other text throws, and
                    // the previous keys stay.
                    NativeFcm.prefs(activity).edit().putString("orderKeys", new JSONArray(answer).toString()).apply();
                } catch (Exception ignored) {
                }
                // Runs after every answer, even an unusable one, so each refresh rechecks the job
                // and syncs the current keys.
                update(activity);
            });
        }
    }
}
