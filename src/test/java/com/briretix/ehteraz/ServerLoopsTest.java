/*
 * Drives each server-polling loop of the background service by calling the same start method
 * EhterazService uses. It then waits on the Loops helper for one pass, or with nextPass for a
 * second woken pass, before checking what the loop stored or posted. Every test first registers a
 * person with Users.registerQid, so the loops have a QID and a key to send to the HealthServer
 * shared through StandInRunner. Results are read back through the notification shadow, the default
 * SharedPreferences, the static Configuration fields, reflective calls on fragments, or the
 * server's own record of uploads. Two helpers reach outside the app: answering redirects the app
 * to a one-operation local server, and post registers the same person from another device.
 */
package com.briretix.ehteraz;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Fragments.Info;
import com.briretix.ehteraz.Fragments.VaccinationFragment;
import com.briretix.ehteraz.Threads.CheckAppUpdate;
import com.briretix.ehteraz.Threads.CheckCredentials;
import com.briretix.ehteraz.Threads.GetConfigurations;
import com.briretix.ehteraz.Threads.GetConfinementDetails;
import com.briretix.ehteraz.Threads.GetGeoSyncStatus;
import com.briretix.ehteraz.Threads.GetNotifications;
import com.briretix.ehteraz.Threads.GetPhoneStatus;
import com.briretix.ehteraz.Threads.GetStatistics;
import com.briretix.ehteraz.Threads.GetTime;
import com.briretix.ehteraz.Threads.GetVaccinationDetails;
import com.briretix.ehteraz.Threads.LogHeartBeat;
import com.briretix.ehteraz.Threads.SyncConfBreach;
import com.briretix.ehteraz.Threads.SyncHeartBeat;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static com.briretix.ehteraz.StandInRunner.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server-driven loops of the background service, each started as EhterazService starts it and
 * followed through its first pass (and a woken second one where the test needs it).
 */
@RunWith(StandInRunner.class)
public class ServerLoopsTest {

    /**
     * Checks that an alert is posted only for a notification the stored list does not yet hold.
     * The first pass stores the list, the second adds exactly one alert after the person behind
     * the phone changes, and a third pass with nothing new adds none.
     */
    @Test
    public void notificationsAlertOncePerNewOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager alerts = shadowOf(app.getSystemService(NotificationManager.class));
        // With no stored list before this registration, the first pass has nothing to compare
        // against and so cannot alert.
        Users.registerQid(app, "28763400001", "55100001");
        new GetNotifications(app).getNotifications();
        Loops.awaitPass(GetNotifications.class); // stored list empty: the fetched list is only kept
        assertEquals(0, alerts.size());
        // The same phone registered for a person with one more notification (3, "Stay home").
        Users.registerQid(app, "28763400003", "55100003");
        Loops.nextPass(GetNotifications.class);
        assertEquals(1, alerts.size());
        // The title joins the English and Arabic texts with a slash and is read from the alert
        // posted under the BGND_NOTIFICATION id.
        assertEquals("Stay home / ابق في المنزل", alerts.getNotification(Constants.BGND_NOTIFICATION)
                .extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // Posting an alert holds a wake lock and lifts the keyguard, so the test waits until both
        // are back before it clears the shade.
        ServiceTest.waitForScreenLockBack();
        // Cancelling empties the shadow's list, so a zero after the next pass shows that no alert
        // was posted, not merely that the old one was kept.
        app.getSystemService(NotificationManager.class).cancelAll();
        Loops.nextPass(GetNotifications.class); // now known
        assertEquals(0, alerts.size());
    }

    /**
     * Fetches statistics and vaccination details with their loops, then reads them back through
     * the private getters the fragments use.
     */
    @Test
    public void statisticsAndVaccinationAreStoredForTheFragments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.registerQid(app, "28763400001", "55100001");
        new GetStatistics(app).getStatistics();
        new GetVaccinationDetails(app).getDetails();
        Loops.awaitPass(GetStatistics.class);
        VaccinationFragment fragment = new VaccinationFragment();
        // The vaccination loop is not awaited by pass: the fragment's getter answers "-1" until a
        // record is stored, so the test polls that getter instead.
        Loops.await(() -> !call(fragment, "getOldVaccination").equals("-1"));
        assertTrue(call(new Info(), "getDBStat").contains("\"infoName\":\"peopleTested\""));
        String vaccination = call(fragment, "getOldVaccination");
        assertTrue(vaccination.contains("Comirnaty") && vaccination.contains("2021-03-22"));
        // The loop's getter must return the same string as the fragment's getter.
        assertEquals(vaccination, call(new GetVaccinationDetails(app), "getOldVaccination"));
    }

    /**
     * Sets a new value on the server before each loop runs, so that the pass has something new to
     * bring into Configuration and the preferences.
     */
    @Test
    public void confinementAndGeoSyncRefreshTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Users.registerQid(app, "28763400002", "55100002");
        // update edits the registry record for ID type 5 and this QID, so the next confinement
        // fetch returns a perimeter of 250.
        server().update("5", "28763400002", "perimeter", "250");
        new GetConfinementDetails(app).getDetails();
        Loops.awaitPass(GetConfinementDetails.class);
        new GetTime(app).getTimeThread(); // a clock within 12 h: stays registered, reloads the values
        Loops.awaitPass(GetTime.class);
        // The perimeter is checked only after GetTime's pass, because that pass reloads the
        // values.
        assertEquals(250, Configuration.perimeter);
        assertTrue(prefs.getBoolean(Constants.REG_PREF, false));

        server().update("5", "28763400002", "color", "ff0000");
        new GetGeoSyncStatus(app).getGeoStatus();
        Loops.awaitPass(GetGeoSyncStatus.class);
        assertEquals("ff0000", Configuration.color);
        assertEquals(1, prefs.getInt(Constants.PREV_FLAG, 0)); // confined: the 14-day window starts
        // Only the length of END is checked, because its date depends on the day the test runs.
        assertTrue(prefs.getString(Constants.END, "").length() == 10);
    }

    /**
     * Runs the hourly heartbeat task once by hand and uploads the result, then checks that an
     * update alert appears for a release newer than the installed one.
     */
    @Test
    public void heartbeatsLoggedAndUploaded_updateAlertForANewerRelease() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.registerQid(app, "28763400001", "55100001");
        new GetConfigurations(app).getConfigThread();
        Loops.awaitPass(GetConfigurations.class);
        // LogHeartBeat's loop schedules its hourly task at the next full hour; its run is called here.
        LogHeartBeat beat = new LogHeartBeat(app);
        // MyTimeTask is an inner class, so its first declared constructor is called with the
        // enclosing LogHeartBeat as its argument; setAccessible is needed because the class is not
        // public.
        Constructor<?> task = Class.forName(LogHeartBeat.class.getName() + "$MyTimeTask").getDeclaredConstructors()[0];
        task.setAccessible(true);
        ((Runnable) task.newInstance(beat)).run();
        // After the run, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        new SyncHeartBeat(app).sync();
        Loops.await(() -> uploads("28763400001", "heartbeats").size() == 1);
        // The uploaded value is a local timestamp to the second with a T separator, for example
        // 2024-05-01T10:00:00, and no zone.
        assertTrue(uploads("28763400001", "heartbeats").get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));

        // The last check (DATE_PREF 2020-01-01) is over a day old: the daily check runs at once,
        // and the stand-in's release 1.14.0 is newer than an installed 1.13.0.
        Constants.MAJOR_VERSION = 13;
        new CheckAppUpdate(app).checkUpdate();
        NotificationManager alerts = app.getSystemService(NotificationManager.class);
        // The update alert has its own UPDATE_NOTIFICATION id, so polling for that id alone shows
        // that the check finished.
        Loops.await(() -> shadowOf(alerts).getNotification(Constants.UPDATE_NOTIFICATION) != null);
        ServiceTest.waitForScreenLockBack();
    }

    @Test
    public void activePhoneStaysRegistered_credentialsFailOnceRegisteredElsewhere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Users.registerQid(app, "28763400001", "55100001");
        new GetPhoneStatus(app).getStatus();
        Loops.awaitPass(GetPhoneStatus.class);
        assertTrue(prefs.getBoolean(Constants.REG_PREF, false));
        // isVerified is cleared first, so only the credentials pass can set it back to true.
        Configuration.isVerified = false;
        new CheckCredentials(app).checkCredentials();
        Loops.awaitPass(CheckCredentials.class);
        assertTrue(Configuration.isVerified);

        // The person registers on another phone: this phone's key and device are no longer theirs.
        post("RequestOTP", "idType", "5", "id", "28763400001", "phone", "55100001", "expiry", "2030-01-01");
        // The OTP is read from the server's record for this phone, so the register call matches
        // the request just made.
        post("Register", "idType", "5", "id", "28763400001", "phone", "55100001", "expiry", "2030-01-01",
                "otp", server().lastCode("55100001"), "deviceId", "another-phone");
        // The running loop is woken for a second pass, which now finds the credentials held by the
        // other device.
        Loops.nextPass(CheckCredentials.class);
        assertFalse(Configuration.isVerified);
    }

    @Test
    public void confBreachSyncWaitsTheRetryTimeAfterAFalseReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.registerQid(app, "28763400001", "55100001");
        AtomicInteger requests = new AtomicInteger();
        // Only UploadBreaches is answered, with the body false; every other loop still running
        // gets a 404.
        HttpServer refusing = answering("UploadBreaches", "false", requests);
        new SyncConfBreach(app).sync();
        Loops.awaitPass(SyncConfBreach.class);
        Thread.sleep(3000); // a loop that kept its 1 s start value would have asked again
        // A single request within three seconds shows that the wait after a false reply is longer
        // than that.
        assertEquals(1, requests.get());
        // StandInRunner resets Constants.url before each test, so this redirect does not outlast
        // the test.
        refusing.stop(0);
    }

    /**
     * A server on 127.0.0.1 that answers the operation op with reply (HTTP 200) and counts those
     * requests; the other loops still running get 404, as from an unreachable server. The app's
     * server URL is pointed at it.
     */
    static HttpServer answering(String op, String reply, AtomicInteger requests) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress below; a
        // backlog of 0 takes the default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The operation is matched on the last path segment only, so any base path reaches it.
            boolean asked = ex.getRequestURI().getPath().endsWith("/" + op);
            byte[] body = (asked ? reply : "").getBytes(StandardCharsets.UTF_8);
            if (asked) requests.incrementAndGet();
            // A length of -1 tells HttpServer to send no body, which the empty 404 needs; a length
            // of 0 would mean chunked encoding.
            ex.sendResponseHeaders(asked ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        // Only url is redirected here; regUrl and the two bypass URLs still lead to the
        // HealthServer.
        Constants.url = "http://127.0.0.1:" + s.getAddress().getPort() + "/BioTrace/api/BioTrace/";
        return s;
    }

    /**
     * Wraps the checked IOException, so this helper can be used inside the lambda conditions of
     * Loops.await.
     */
    private static java.util.List<String> uploads(String qid, String kind) {
        try {
            return server().uploads("5", qid, kind);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls a private no-argument method and casts its result to String; a missing method or a
     * failing call becomes an AssertionError that fails the test.
     */
    private static String call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return (String) m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A request of another phone to the stand-in, as native-lib sends it. */
    private static void post(String op, String... pairs) throws Exception {
        // Pairs alternate name and value, only values are URL-encoded, and pairs are joined by
        // ampersands, for example idType=5&id=28763400001&phone=55100001. An odd count of
        // arguments throws an index error.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // regUrl was set by StandInRunner, so these requests reach the registration service of the
        // HealthServer.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.regUrl + op).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test; the body is then closed unread.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
