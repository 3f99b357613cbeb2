package com.briretix.ehteraz;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.briretix.ehteraz.Threads.BLEScanner;
import com.briretix.ehteraz.Threads.BLETransmitter;
import com.briretix.ehteraz.Threads.PushContactsToDB;
import com.briretix.ehteraz.Threads.SyncProximity;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;
import com.briretix.ehteraz.Utils.DBAccess;

import org.altbeacon.beacon.BeaconTransmitter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.briretix.ehteraz.ServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons: advertised by BLETransmitter, scanned by BLEScanner, pushed, uploaded and checked. */
@RunWith(StandInRunner.class)
public class BeaconTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void yellowPersonAdvertisesPresenceAndYellowBeaconsWithItsMajorAndMinor() throws Exception {
        int[] me = register("28763400002", "55100002");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        new BLETransmitter(ctx).transmitThread();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Waits until both advertisements have been requested; the last one's manufacturer data is
        // keyed by company id 0x004C.
        waitFor(() -> advertiser.getAdvertisementRequestCount() == 2);
        byte[] data = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C);
        // Two advertisements (presence and yellow; their order varies) carry the person's major and minor.
        String want = frame(Constants.yellowUUID, me);
        // Index 35 is the last hex digit of the UUID, and the power byte starts at 44, so both are
        // left out of the comparison; 36 to 43 are the major and minor. Either advertisement
        // therefore matches, provided the two UUIDs differ only in that digit.
        assertEquals(want.substring(0, 35) + want.substring(36, 44), hex(data).substring(0, 35) + hex(data).substring(36, 44));

        // The controller refuses yellow (too many advertisers): the caller's thread is not held up,
        // and yellow is started again alternationTimer ms later.
        Field yellow = BLETransmitter.class.getDeclaredField("beaconTransmitterYellow");
        yellow.setAccessible(true);
        Field callback = BeaconTransmitter.class.getDeclaredField("mAdvertisingClientCallback");
        callback.setAccessible(true);
        BeaconTransmitter transmitter = (BeaconTransmitter) yellow.get(null);
        AdvertiseCallback first = (AdvertiseCallback) callback.get(transmitter);
        // Stopping first means that a callback found non-null at the end can only come from the
        // retry.
        transmitter.stopAdvertising(); // not started
        long start = System.currentTimeMillis();
        first.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        // onStartFailure must return within half the retry delay, so the retry is scheduled on the
        // looper rather than waited out on this thread.
        assertTrue(System.currentTimeMillis() - start < Constants.alternationTimer / 2);
        // Advances the main looper's clock by the whole delay so that the scheduled restart runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.alternationTimer));
        assertNotNull(callback.get(transmitter));
    }

    @Test
    public void scannedBeaconIsPushedAndUploadedOnce() throws Exception {
        register("28763400001", "55100001");
        // 4660 and 22136 are 0x1234 and 0x5678, the major and minor that contacts() filters on.
        scan(beacon(Constants.normalUUID, new int[]{4660, 22136}));
        new PushContactsToDB(ctx).pushAll();
        // push drains DBAccess.records into the store, so an empty list means the contact has been
        // written.
        waitFor(DBAccess.records::isEmpty); // written to the store
        new SyncProximity(ctx).sync();
        waitFor(() -> contacts().size() == 1);
        // One row per contact: normal from the UUID, a timestamp, the major, the minor and three
        // numeric fields.
        assertTrue(contacts().get(0), contacts().get(0).matches("normal,[-0-9 :]+,4660,22136,1\\.0,0\\.0,0\\.0"));

        Method again = SyncProximity.class.getDeclaredMethod("syncProxQID", String.class, String.class);
        again.setAccessible(true);
        // A second upload for the same QID answers "true", but the row count stays at one, so an
        // uploaded contact is not sent again.
        assertEquals("true", again.invoke(new SyncProximity(ctx), Constants.url, "28763400001"));
        assertEquals(1, contacts().size());
    }

    @Test
    public void yellowAndRedBeaconsRaiseTheirAlertsAndAGreenOneNone() throws Exception {
        int[] yellow = register("28763400002", "55100002");
        int[] red = register("28763400003", "55100003");
        int[] green = register("28763400001", "55100001");
        ShadowNotificationManager notes = shadowOf(ctx.getSystemService(NotificationManager.class));
        // Carries the green person's major and minor under the yellow UUID; the assertion below
        // expects no yellow alert from it.
        scan(beacon(Constants.yellowUUID, green));
        scan(beacon(Constants.redUUID, red));
        // The checks run one after another, so the green one has been answered by now.
        waitFor(() -> notes.getNotification(Constants.RED_PROXIMITY_NOTIFICATION) != null);
        ServiceTest.waitForScreenLockBack();
        assertNull(notes.getNotification(Constants.YELLOW_PROXIMITY_NOTIFICATION));
        scan(beacon(Constants.yellowUUID, yellow));
        waitFor(() -> notes.getNotification(Constants.YELLOW_PROXIMITY_NOTIFICATION) != null);
        ServiceTest.waitForScreenLockBack();
    }

    @Test
    public void contactsScannedDuringAPushWaitForIt() throws Exception {
        // An exception thrown on the scanner thread would not fail the test by itself, so the
        // first one is kept here and asserted after join.
        Throwable[] failed = new Throwable[1];
        Thread scanner = new Thread(() -> {
            try {
                // Twenty thousand distinct minors keep adds running long enough to overlap many
                // pushes on the main thread.
                for (int i = 0; i < 20000; i++) DBAccess.addUpdateContact(1, i, "2024-05-01 10:00:00", -120);
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        scanner.start();
        while (scanner.isAlive()) DBAccess.push(); // far off: dropped, none written
        scanner.join();
        // Null means that adds and pushes ran side by side without the scanner thread throwing.
        assertNull(failed[0]);
    }

    private int[] register(String qid, String phone) throws Exception {
        Users.registerQid(ctx, qid, phone);
        // Configuration keeps the major and minor as strings after registration; they are parsed
        // to ints for frame().
        return new int[]{Integer.parseInt(Configuration.Major), Integer.parseInt(Configuration.Minor)};
    }

    /** The uploaded contacts with beacon 4660/22136 (only this class's scans; the server is shared). */
    private static List<String> contacts() {
        try {
            List<String> all = StandInRunner.server().uploads("5", "28763400001", "contacts");
            all.removeIf(r -> !r.contains(",4660,22136,"));
            return all;
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped as unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** One scan window of a new scanner loop (each starts scanning at once), as the platform reports it. */
    private void scan(ScanResult result) throws Exception {
        Configuration.previousNot = null; // as if the last alert was long ago
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Callbacks registered by earlier loops are remembered so that the result is delivered
        // only to the new loop's callback.
        Set<ScanCallback> before = new HashSet<>(scanner.getScanCallbacks());
        BLEScanner.threadStarted = false; // so that this scanner starts a loop of its own
        new BLEScanner(ctx).scanThread();
        // Waits until the new loop has registered a callback that was not there before.
        waitFor(() -> !before.containsAll(scanner.getScanCallbacks()));
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            if (!before.contains(callback)) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Advances the main looper by ScanTime seconds, one scan window, so that work the loop
        // posted for the end of its window runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Configuration.ScanTime));
    }

    /** An iBeacon-style advertisement at rssi -69 (1 m): flags, then Apple's manufacturer data. */
    private static ScanResult beacon(String uuid, int[] majorMinor) throws Exception {
        // The 14-digit prefix is a flags structure, then length 0x1A, type 0xFF and the company id
        // in little-endian order; 0x1A = 26 covers 1 type byte, 2 id bytes and frame()'s 23 bytes.
        String hex = "0201061AFF4C00" + frame(uuid, majorMinor);
        byte[] bytes = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte: the 14 prefix digits plus frame()'s 46 give 60
        // digits, which is 30 bytes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // parseFromBytes is reached by reflection because it is hidden from the SDK stubs.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, bytes);
        // The last argument is a timestamp of zero nanoseconds.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, -69, 0);
    }

    private static String frame(String uuid, int[] majorMinor) {
        // Layout: 02 15 (type, then a length of 21 bytes), 16 UUID bytes, the major and minor as
        // four hex digits each, then BB, the signed power byte -69; a value above 0xFFFF would
        // widen the string and shift the fixed offsets used in the advertisement check.
        return "0215" + uuid.replace("-", "").toUpperCase() + String.format("%04X%04X", majorMinor[0], majorMinor[1]) + "BB";
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Formatter prints a negative Byte as its unsigned value, so -69 comes out as BB rather
        // than a sign-extended int.
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
