/*
 * Drives the app under Robolectric: each test starts MainActivity, the job service or the push
 * service as Android would. It then checks screens, links, notifications, the scheduled job and
 * the installs that StandInServers records. Alert work runs on threads named Officina-Notifiche,
 * so awaitWorkers joins them and idles the main looper before assertions. NativeFcm calls go
 * through onWorker. Preferences are written with commit so the code reads them at once, and
 * fcmAttemptAt is reset to 0 wherever a test needs NativeFcm to contact the server again despite
 * its throttle.
 */
package com.draderel.clienti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import example.StandInServers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ../shared/jobs.md, each through the app as Android joins it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Same host as the alert feed; loaded URLs are compared against it.
     */
    static final String SITE = "https://clienti.example";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the alerts code reads and writes, as the assertions on fcmToken, orderKeys
     * and the switch rely on.
     */
    final SharedPreferences prefs = app.getSharedPreferences("alerts", 0);
    final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Records posted notifications; show() always uses id 1, so its size is 0 or 1.
     */
    final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void servers() throws Exception {
        // start returns at once when the server already runs, so calling it before every test
        // starts it only once.
        StandInServers.start();
    }

    /** Waits for the alerts' workers, then runs what they posted to the main thread. */
    static void awaitWorkers() throws InterruptedException {
        // Only threads alive at this snapshot are joined; a worker started later is not awaited.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Officina-Notifiche")) thread.join();
        // Runs what the workers posted, such as the toast after an spnotice:test link.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs on a worker, as Firebase and the job do: Tasks.await refuses the main thread. */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get blocks until the call ends and rethrows its exception wrapped in an
        // ExecutionException.
        return task.get();
    }

    static MainActivity start() throws InterruptedException {
        // setup creates, starts, resumes and shows the activity; its workers are awaited so tests
        // begin with the launch's sync done.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitWorkers();
        return activity;
    }

    static View screen(MainActivity activity) {
        // The first child of the content view: normally the WebView, otherwise the loading,
        // offline or failure screen that replaces it.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loaded(MainActivity activity) {
        return shadowOf((WebView) screen(activity)).getLastLoadedUrl();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with a user gesture, no headers and no redirect; only the URL and the main-frame
        // flag vary between tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A tap on the page's link, as the WebView hands it to the activity's client. */
    static boolean link(MainActivity activity, String url, boolean mainFrame) {
        WebView web = (WebView) screen(activity);
        // Called directly as the WebView would. True means the app took the URL itself; false lets
        // the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    JSONObject registered() {
        // Looks up the install id saved in fcmInstall, or "" when there is none; null means the
        // server holds no registration.
        return StandInServers.INSTALLS.get(prefs.getString("fcmInstall", ""));
    }

    static JobParameters job() {
        // Job id 1, the id update() schedules.
        return new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null);
    }

    static RemoteMessage push(String role, String kind, String cursor) {
        // Map.of rejects null values, so the cursor goes in through a HashMap; a test push passes
        // null.
        Map<String, String> data = new HashMap<>(Map.of("role", role, "kind", kind));
        data.put("cursor", cursor);
        return new RemoteMessage(data);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startRestoresFirebaseShowsLoadingThenOpensTheSite() {
        // Emptying the list makes the application's onCreate initialize Firebase itself, from the
        // fcmPublicOptions saved next.
        FirebaseApp.getApps(app).clear();
        prefs.edit().putString("fcmPublicOptions", "{\"appId\":\"1:4242:android:clienti\"}").commit();
        ((SuperApplication) app).onCreate();
        assertEquals(1, FirebaseApp.getApps(app).size());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // After create alone the loading text is shown; the site loads once the activity starts
        // and resumes.
        assertEquals("Draderel · apertura…", text(screen(controller.get())));
        WebView web = (WebView) screen(controller.start().resume().visible().get());
        assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" DraderelClienti/1.8 DraderelAlerts/2"));
    }

    @Test
    public void ordersExtraOpensOrdersAtStartAndFromANewIntent() {
        // The same extra the notification's tap intent carries.
        Intent orders = new Intent(app, MainActivity.class).putExtra("sp-show-orders", true);
        assertEquals(SITE + "/ordini", loaded(Robolectric.buildActivity(MainActivity.class, orders).setup().get()));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // A running activity that receives the intent must also switch to the orders page.
        running.newIntent(orders);
        assertEquals(SITE + "/ordini", loaded(running.get()));
    }

    @Test
    public void linksStayInsideLeaveForAnotherAppOrAreDropped() throws Exception {
        MainActivity activity = start();
        // Without this, the first getNextStartedActivity below would return the permission request
        // started at launch.
        shadowOf(app).clearNextStartedActivities(); // the permission request
        // An explicit :443 is the same origin as SITE, so the WebView keeps it.
        assertFalse(link(activity, SITE + ":443/ordini", true));
        // Another host, another port, a phone link and a mail link each start another app with the
        // URL as data.
        for (String url : new String[]{"https://altro.example/", SITE + ":8443/", "tel:+390612345", "mailto:info@clienti.example"}) {
            assertTrue(link(activity, url, true));
            assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        }
        // Plain http and intent: links are consumed without starting anything.
        assertTrue(link(activity, "http://clienti.example/", true));
        assertTrue(link(activity, "intent://clienti.example/", true));
        assertNull(shadowOf(app).getNextStartedActivity());
        // From here, starting an activity that nothing resolves fails as on a device, and the app
        // answers with a toast.
        shadowOf(app).checkActivities(true);
        assertTrue(link(activity, "tel:+390612345", true));
        assertEquals("Nessuna app disponibile per questo collegamento", ShadowToast.getTextOfLatestToast());
        // spnotice is always consumed, and handled only for a main-frame tap on a page inside.
        assertTrue(link(activity, "spnotice:disable", false));
        ((WebView) screen(activity)).loadUrl("https://altro.example/");
        assertTrue(link(activity, "spnotice:disable", true));
        // The switch keeps its default: neither the sub-frame tap nor the tap from the outside
        // page was acted on.
        assertTrue(prefs.getBoolean("enabled", true));
    }

    @Test
    public void mainFrameErrorShowsOfflineScreenWhoseRetryOpensTheSite() throws Exception {
        MainActivity activity = start();
        WebView web = (WebView) screen(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a sub-resource such as an image leaves the WebView in place.
        client.onReceivedError(web, request(SITE + "/logo.png", false), null);
        assertSame(web, screen(activity));
        // Only a main-frame error swaps in the offline screen, a message then a Riprova button
        // that reloads SITE/.
        client.onReceivedError(web, request(SITE + "/", true), null);
        ViewGroup offline = (ViewGroup) screen(activity);
        assertTrue(text(offline.getChildAt(0)).startsWith("Connessione non disponibile"));
        assertEquals("Riprova", text(offline.getChildAt(1)));
        offline.getChildAt(1).performClick();
        assertEquals(SITE + "/", loaded(activity));
    }

    @Test
    public void goneRendererShowsAReportToCopyAndRetry() throws Exception {
        MainActivity activity = start();
        WebView web = (WebView) screen(activity);
        // Returning true tells Android the app handled the renderer's end, so the process goes on
        // and shows the failure screen.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        ViewGroup failure = (ViewGroup) screen(activity);
        assertEquals("Draderel · avvio non completato", text(failure.getChildAt(0)));
        // Children: 0 is the title, 2 a scroll view holding the report, 3 the copy button and 4
        // the retry button.
        String report = text(((ScrollView) failure.getChildAt(2)).getChildAt(0));
        assertTrue(report.contains("Il componente Android WebView ha terminato la schermata"));
        failure.getChildAt(3).performClick();
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        failure.getChildAt(4).performClick();
        assertEquals(SITE + "/", loaded(activity));
    }

    @Test
    public void backGoesBackInTheHistoryElseCloses() throws Exception {
        ShadowApplication.setEnableOnBackInvokedCallback(true); // as the manifest asks
        MainActivity activity = start();
        WebView web = (WebView) screen(activity);
        // The callback the activity registered on the window's back dispatcher.
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        shadowOf(web).setCanGoBack(true);
        // With history, back steps back in the WebView; without it, the activity finishes.
        back.onBackInvoked();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spnoticeLinksSwitchAlertsTheJobAndTheRegistration() throws Exception {
        // Alerts start off, so the enable link must request the permission, schedule the job and
        // register.
        prefs.edit().putBoolean("enabled", false).commit();
        MainActivity activity = start();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        link(activity, "spnotice:enable", true);
        awaitWorkers();
        assertEquals(71, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The period is 15 × 60 000 = 900 000 ms.
        assertEquals(15 * 60_000L, jobs.getPendingJob(1).getIntervalMillis());
        assertEquals(prefs.getString("fcmToken", ""), registered().getString("pushToken"));
        link(activity, "spnotice:disable", true);
        awaitWorkers();
        // Disabling cancels job 1, and the sync removes the install from the server.
        assertNull(jobs.getPendingJob(1));
        assertNull(registered());
    }

    @Test
    public void spnoticeTestSaysHowTheTestPushWent() throws Exception {
        MainActivity activity = start();
        link(activity, "spnotice:test", true);
        awaitWorkers();
        assertEquals("Notifica di prova richiesta", ShadowToast.getTextOfLatestToast());
        // The server counted one test push for the registered install.
        assertEquals(1, registered().getInt("tests"));
        prefs.edit().putBoolean("enabled", false).commit();
        link(activity, "spnotice:test", true);
        awaitWorkers();
        // With alerts off, the test request is reported as failed.
        assertEquals("Notifica di prova non riuscita. Riprova più tardi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLearnsTheStateAndItsOrderKeysReachThePushServer() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitWorkers();
        WebView web = (WebView) screen(controller.get());
        // A finished page load makes the activity pass the state to the page; linked is already
        // true after launch.
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE + "/");
        assertEquals("window.draderelAlerts?draderelAlerts({\"enabled\":true,\"linked\":true}):null", shadowOf(web).getLastEvaluatedJavascript());
        prefs.edit().putLong("fcmAttemptAt", 0).commit(); // the 90 seconds have passed
        // Plays the page answering with its keys; update() then syncs them to the server.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[\"ORD-7\"]");
        awaitWorkers();
        assertEquals("[\"ORD-7\"]", registered().getJSONArray("keys").toString());
        // "null" is not a key array, so the stored keys stay.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("[\"ORD-7\"]", prefs.getString("orderKeys", ""));
        // Paused, the permission result tells the page nothing; resumed, it is told again.
        Object answered = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // The permission result arrives while paused, so nothing is evaluated and the last
        // callback is unchanged.
        controller.pause().get().onRequestPermissionsResult(71, new String[0], new int[0]);
        assertSame(answered, shadowOf(web).getLastEvaluatedJavascriptCallback());
        controller.resume();
        // Resuming evaluates the script again, which gives a new callback.
        assertFalse(answered == shadowOf(web).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void jobTurnsANewerNoticeIntoANotificationThatOpensOrders() throws Exception {
        prefs.edit().putString("orderKeys", "[\"ORD-10\"]").commit();
        // The cursor is the count of notices; the feed returns the newest notice matching a stored
        // key.
        long cursor = StandInServers.addNotice("ORD-10", "stato");
        NoticeJobService service = Robolectric.setupService(NoticeJobService.class);
        // True means the check goes on in a worker, awaited below.
        assertTrue(service.onStartJob(job()));
        awaitWorkers();
        assertTrue(shadowOf(service).getIsJobFinished());
        // The check succeeded, so the job finished without asking to be rescheduled.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Ci sono novità sulle tue richieste.", text(shown));
        assertEquals(R.drawable.notice_icon, shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("sp-show-orders", false));
        // The same notice pushed later shows nothing again.
        manager.cancelAll();
        // This push's cursor equals the stored one, so notice() shows nothing.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(push("clienti", "stato", "" + cursor));
        assertEquals(0, notifications.size());
    }

    @Test
    public void jobRetriesAFailedCheckAndDropsAStoppedOne() throws Exception {
        // Keys that are not a JSON array make check() fail, so the job asks to be rescheduled.
        prefs.edit().putString("orderKeys", "not a key list").commit();
        NoticeJobService failed = Robolectric.setupService(NoticeJobService.class);
        failed.onStartJob(job());
        awaitWorkers();
        assertTrue(shadowOf(failed).getIsRescheduleNeeded());
        NoticeJobService stopped = Robolectric.setupService(NoticeJobService.class);
        JobParameters job = job();
        stopped.onStartJob(job);
        // Stopping a running job asks for a reschedule, and the job is never marked finished.
        assertTrue(stopped.onStopJob(job));
        awaitWorkers();
        assertFalse(shadowOf(stopped).getIsJobFinished());
        prefs.edit().putBoolean("enabled", false).commit();
        // With alerts off the job has no work: false at start and at stop.
        assertFalse(stopped.onStartJob(job));
        assertFalse(stopped.onStopJob(job));
    }

    @Test
    public void pushShowsANewerNoticeOnceAndATestPushAlways() {
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        // A push for another role and one whose cursor is not a number both show nothing.
        service.onMessageReceived(push("tecnici", "stato", "5"));
        service.onMessageReceived(push("clienti", "stato", "cinque"));
        assertEquals(0, notifications.size());
        // Cursor 5 is above the stored 0, so one notification appears.
        service.onMessageReceived(push("clienti", "stato", "5"));
        assertEquals(1, notifications.size());
        manager.cancelAll();
        // The test push shows whatever the cursor; the repeated 5 and the older 4 are dropped, so
        // the one notification left is the test one.
        service.onMessageReceived(push("clienti", "test", null));
        service.onMessageReceived(push("clienti", "stato", "5"));
        service.onMessageReceived(push("clienti", "stato", "4"));
        assertEquals(1, notifications.size());
        assertEquals("Notifica di prova: gli avvisi funzionano.", text(notifications.getAllNotifications().get(0)));
        manager.cancelAll();
        // With alerts off, neither a notice nor a test push is shown.
        prefs.edit().putBoolean("enabled", false).commit();
        service.onMessageReceived(push("clienti", "stato", "6"));
        service.onMessageReceived(push("clienti", "test", null));
        assertEquals(0, notifications.size());
    }

    @Test
    public void rotatedTokenIsRegisteredAgainAtOnce() throws Exception {
        assertTrue(onWorker(() -> NativeFcm.sync(app, false)));
        // The server forgets the install and the throttle is reset, so only onNewToken can
        // register it again.
        StandInServers.INSTALLS.clear();
        prefs.edit().putLong("fcmAttemptAt", 0).commit();
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        onWorker(() -> {
            // onNewToken runs on a worker, as Firebase calls it.
            service.onNewToken("token-ruotato");
            return null;
        });
        assertEquals(prefs.getString("fcmToken", ""), registered().getString("pushToken"));
    }

    @Test
    public void syncKeepsAFreshLinkSendsChangedKeysAfterTheThrottleAndRemovesWhenOffEvenAfterAFailedAttempt() throws Exception {
        assertTrue(onWorker(() -> NativeFcm.sync(app, false)));
        StandInServers.INSTALLS.clear();
        // A fresh link makes sync report success without registering again, so INSTALLS stays
        // empty.
        assertTrue(onWorker(() -> NativeFcm.sync(app, false)));
        prefs.edit().putString("orderKeys", "[\"ORD-13\"]").commit();
        assertTrue(onWorker(() -> NativeFcm.sync(app, false)));
        // Changed keys are not sent while the throttle holds.
        assertNull(registered());
        prefs.edit().putLong("fcmAttemptAt", 0).commit();
        // Once the throttle is reset, the keys reach the server.
        assertTrue(onWorker(() -> NativeFcm.sync(app, false)));
        assertEquals("[\"ORD-13\"]", registered().getJSONArray("keys").toString());
        StandInServers.down = true;
        // While the server answers 503, the sync fails.
        assertFalse(onWorker(() -> NativeFcm.sync(app, true)));
        StandInServers.down = false;
        prefs.edit().putBoolean("enabled", false).commit();
        // With alerts off, sync removes the install, clears fcmLinked and returns false, even
        // right after the failed attempt.
        assertFalse(onWorker(() -> NativeFcm.sync(app, false)));
        assertNull(registered());
        assertFalse(prefs.getBoolean("fcmLinked", true));
    }

    @Test
    public void throttledInstallIsRegisteredByATestPush() throws Exception {
        // A throttle set to now blocks the sync; a test push still registers the install and
        // counts one test.
        prefs.edit().putLong("fcmAttemptAt", System.currentTimeMillis()).commit();
        assertFalse(onWorker(() -> NativeFcm.sync(app, false)));
        assertTrue(onWorker(() -> NativeFcm.test(app)));
        assertEquals(1, registered().getInt("tests"));
    }
}
