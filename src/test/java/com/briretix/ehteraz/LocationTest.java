/*
 * Runs the location flow end to end for a confined QID user. The configuration loop enables
 * geo-tracing, and MainActivity with the Huawei manufacturer starts updates. Simulated GPS fixes
 * are logged as a new point, as updates and as a breach. The sync loops then upload these to the
 * runner's server, which keeps them per kind. Disabling GPS then has to raise the location-off
 * notification and produce its own upload. A second test checks that, after an error reply, the
 * confinement-details loop waits its retry time.
 */
package com.briretix.ehteraz;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.briretix.ehteraz.Threads.CheckLocationON;
import com.briretix.ehteraz.Threads.GetConfigurations;
import com.briretix.ehteraz.Threads.GetConfinementDetails;
import com.briretix.ehteraz.Threads.SyncConfBreach;
import com.briretix.ehteraz.Threads.SyncGeoLocation;
import com.briretix.ehteraz.Threads.SyncLocationOffBreach;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.briretix.ehteraz.StandInRunner.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location tracking on a Huawei phone (HMS stand-in) for a confined person, and the location-off
 * alert, with the uploads of the loops that send what they logged.
 */
@RunWith(StandInRunner.class)
public class LocationTest {
    private static final String QID = "28763400002"; // confined, radius 100 around 25.2854,51.5310
    /**
     * The fix time in milliseconds; fix advances it by one minute before each use, so the first
     * fix carries 1_700_000_060_000.
     */
    private long time = 1_700_000_000_000L;

    @Test
    public void fixesAreLoggedUpdatedAndUploaded_breachOnceWithinThreshold_locationOffAlerted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.registerQid(app, QID, "55100002");
        // Starts the configuration loop; awaitPass blocks until its first pass has ended, so
        // EnableGeoTracing has been read from the reply.
        new GetConfigurations(app).getConfigThread();
        Loops.awaitPass(GetConfigurations.class);
        assertTrue(Configuration.EnableGeoTracing);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET);
        ShadowBuild.setManufacturer("Huawei");
        // Robolectric's shadow of the system LocationManager delivers simulated fixes to every
        // listener registered on it.
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The GPS provider must be enabled for the fixes to be delivered; it is turned off later
        // for the location-off check.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // MainActivity starts HuaweiLocationManager itself: all permissions held, no Play services.
        Robolectric.buildActivity(MainActivity.class).setup();

        fix(gps, 25.2900); // about 510 m north of the centre: new point and a breach
        fix(gps, 25.2910); // 111 m on (threshold 50): an update; within 15 min of the breach: none
        // Both sync loops start only after the two fixes are logged, so their first pass has rows
        // to send.
        new SyncGeoLocation(app).sync();
        new SyncConfBreach(app).sync();
        // Await is used because the uploads run on the loops' own threads.
        Loops.await(() -> uploads("locations").size() == 2 && uploads("breaches").size() == 1);
        assertTrue(uploads("locations").get(0).startsWith("new,"));
        assertTrue(uploads("locations").get(1).startsWith("update,"));
        // A breach row ends with longitude and then latitude as printed doubles: 25.2900 prints as
        // 25.29.
        assertTrue(uploads("breaches").get(0).endsWith(",51.531,25.29"));

        // Worked example: 0.0005 degrees of latitude is about 56 m, which is above the 50 m
        // threshold and so counts as an update.
        fix(gps, 25.2905); // 56 m back: another update; the sent ones are not sent again
        // The loop is already asleep after its first pass; nextPass wakes it, so the new row is
        // sent now rather than after its full sleep.
        Loops.awaitPass(SyncGeoLocation.class);
        Loops.nextPass(SyncGeoLocation.class);
        List<String> locations = uploads("locations");
        // Three rows in total means the two rows sent earlier were not sent a second time.
        assertEquals(3, locations.size());
        assertTrue(locations.get(2).startsWith("update,") && locations.get(2).endsWith(",25.2905"));
        assertEquals(1, uploads("breaches").size());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider disabled, a pass of CheckLocationON posts the notification under
        // LOCATION_NOTIFICATION.
        new CheckLocationON(app).checkLocationStatus();
        Loops.awaitPass(CheckLocationON.class);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Constants.LOCATION_NOTIFICATION));
        ServiceTest.waitForScreenLockBack();
        new SyncLocationOffBreach(app).sync();
        // The location-off event is uploaded as one row beginning with "off,".
        Loops.await(() -> uploads("locationEvents").size() == 1);
        assertTrue(uploads("locationEvents").get(0).startsWith("off,"));
    }

    @Test
    public void confinementDetailsWaitTheRetryTimeAfterAnErrorReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.registerQid(app, QID, "55100002");
        // Counts the requests that reach the failing server; every one of them gets the error
        // reply.
        AtomicInteger requests = new AtomicInteger();
        HttpServer failing = ServerLoopsTest.answering("Details", "error", requests);
        new GetConfinementDetails(app).getDetails();
        Loops.awaitPass(GetConfinementDetails.class);
        Thread.sleep(3000); // a loop that kept its 1 s start value would have asked again
        // Only one request arrived in more than 3 s, so the loop slept the retry time taken from
        // the error reply.
        assertEquals(1, requests.get());
        // Stopping the server frees its port and context for later tests.
        failing.stop(0);
    }

    /**
     * Sends one GPS fix at the given latitude on the centre's longitude.
     */
    private void fix(ShadowLocationManager gps, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(51.5310);
        // The time is incremented before use, so no two fixes share a timestamp.
        l.setTime(time += 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // past the 10 s interval
        // Elapsed realtime is read after the looper clock moves, so the fix is current when it is
        // delivered.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Idling runs the listener callbacks that simulateLocation queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lists the rows of one kind that the runner's server recorded under "5" and this QID.
     * IOException is wrapped in AssertionError because the BooleanSupplier lambdas given to
     * Loops.await cannot throw checked exceptions.
     */
    private static List<String> uploads(String kind) {
        try {
            return server().uploads("5", QID, kind);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
