/*
 * Starts EhterazService the ways the app does and checks its foreground notification. It also
 * checks that every polling and BLE loop reports itself started, that the configuration is loaded
 * from the server, and that a second start adds no BLE threads. waitFor is shared with the other
 * test classes: it polls a condition while running the main looper. waitForScreenLockBack uses
 * waitFor to wait out an alert's wake lock and keyguard change.
 */
package com.briretix.ehteraz;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;

import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Service.RebootReceiver;
import com.briretix.ehteraz.Threads.*;
import com.briretix.ehteraz.Utils.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service: how it is started, its notification, its loops and the configuration. */
@RunWith(StandInRunner.class)
public class ServiceTest {

    @Test
    public void applicationAndRebootReceiverStartTheService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Creating the Application already queued one service start, and this assert consumes it;
        // the boot broadcast must then queue another.
        assertEquals(EhterazService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(EhterazService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceShowsItsNotificationStartsEveryLoopAndLoadsTheConfiguration() throws Exception {
        // startCommand(0, 1) passes no flags and a start id of 1.
        EhterazService service = Robolectric.buildService(EhterazService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.not_status_rege), shadowOf(n).getContentText());

        // Each loop class sets its own static threadStarted flag, and all twenty must be set
        // within waitFor's limit of about ten seconds.
        waitFor(() -> GetConfigurations.threadStarted && LoadConfig.threadStarted && BLETransmitter.threadStarted
                && BLEScanner.threadStarted && GetNotifications.threadStarted && GetStatistics.threadStarted
                && GetConfinementDetails.threadStarted && SyncConfBreach.threadStarted && GetGeoSyncStatus.threadStarted
                && CheckLocationON.threadStarted && SyncLocationOffBreach.threadStarted && LogHeartBeat.threadStarted
                && SyncHeartBeat.threadStarted && SyncGeoLocation.threadStarted && PushContactsToDB.threadStarted
                && SyncProximity.threadStarted && CheckAppUpdate.threadStarted && GetPhoneStatus.threadStarted
                && GetTime.threadStarted && CheckCredentials.threadStarted);
        // GetConfigurations runs unregistered too: the stand-in's values replace the Java defaults.
        waitFor(() -> Configuration.ScanFreq == 30 && Configuration.ScanTime == 10 && Configuration.SyncFreq == 15
                && Configuration.PersonVarFrequency == 60 && Configuration.retryTimer == 5 && Configuration.enableHB);
    }

    @Test
    public void serviceStartedAgainKeepsOneTransmitAndOneScanThread() throws Exception {
        // Sends two start commands to one service instance; the second must not spawn further BLE
        // threads.
        Robolectric.buildService(EhterazService.class).create().startCommand(0, 1).startCommand(0, 2);
        // A fixed half-second gives any duplicate thread time to start before the threads are
        // counted.
        Thread.sleep(500);
        assertEquals(1, threadsIn(BLETransmitter.class.getName() + "$1"));
        assertEquals(1, threadsIn(BLEScanner.class.getName() + "$1"));
    }

    /**
     * Counts the live threads whose stack contains a frame of the given class, here the anonymous
     * Runnable $1 of each BLE class. A thread is counted once, however many such frames it holds.
     */
    private static long threadsIn(String runnable) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(runnable))).count();
    }

    /** After an alert has been posted, its wake lock is released and the keyguard is back on. */
    static void waitForScreenLockBack() throws InterruptedException {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld() && lock.isEnabled());
    }

    /**
     * Polls up to 200 times with a 50 ms sleep between tries, about ten seconds in all, and idles
     * the main looper each time so posted work runs. The final assert fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
