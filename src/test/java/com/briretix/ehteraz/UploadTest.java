/*
 * Registers one person and writes one record of each kind through the app's own private logging
 * methods. Then, for each upload loop in turn, it overwrites the stored key and checks that the
 * loop still delivers one record. Each loop therefore starts from the same wrong key, and the
 * check after it shows that the key was renewed.
 */
package com.briretix.ehteraz;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.ehteraz.LocationServices.HuaweiLocationManager;
import com.briretix.ehteraz.Threads.CheckLocationON;
import com.briretix.ehteraz.Threads.LogHeartBeat;
import com.briretix.ehteraz.Threads.SyncConfBreach;
import com.briretix.ehteraz.Threads.SyncGeoLocation;
import com.briretix.ehteraz.Threads.SyncHeartBeat;
import com.briretix.ehteraz.Threads.SyncLocationOffBreach;
import com.briretix.ehteraz.Threads.SyncProximity;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.DBAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static com.briretix.ehteraz.ServiceTest.waitFor;
import static org.junit.Assert.assertNotEquals;

/** A wrong key: every upload loop gets KEYERROR, the library renews the key, the short retry uploads. */
@RunWith(StandInRunner.class)
public class UploadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void eachUploadLoopRetriesAfterAKeyErrorAndThenUploads() throws Exception {
        Users.registerQid(ctx, "28763400001", "55100001");
        String ts = "2024-05-01 10:00:00";
        // Adds one contact and pushes it into the database that the proximity loop reads.
        DBAccess.addUpdateContact(4660, 22136, ts, -69);
        DBAccess.push();
        HuaweiLocationManager location = new HuaweiLocationManager(ctx);
        // Private methods are reached by name only, so the count and order of the arguments must
        // match the method.
        call(location, "logLocation", 51.53, 25.28, ts);
        call(location, "logBreach", 51.53, 25.28, ts);
        // The heartbeat and location-off records take the T-separated timestamp, while the others
        // take the space-separated one.
        call(new LogHeartBeat(ctx), "logBeatDB", "2024-05-01T10:00:00");
        call(new CheckLocationON(ctx), "logLocationBreach", "2024-05-01T10:00:00");

        uploadDespiteWrongKey(() -> new SyncProximity(ctx).sync(), "contacts");
        uploadDespiteWrongKey(() -> new SyncGeoLocation(ctx).sync(), "locations");
        uploadDespiteWrongKey(() -> new SyncConfBreach(ctx).sync(), "breaches");
        uploadDespiteWrongKey(() -> new SyncHeartBeat(ctx).sync(), "heartbeats");
        uploadDespiteWrongKey(() -> new SyncLocationOffBreach(ctx).sync(), "locationEvents");
    }

    /** The first pass meets KEYERROR; only its 2 s retry can upload within the wait. */
    private void uploadDespiteWrongKey(Runnable loop, String kind) throws Exception {
        // The key is stored in the kv table of biotrace.db under the name key; opening the file
        // read-write changes it underneath the app.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getFilesDir() + "/biotrace.db", null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE kv SET value = ? WHERE name = 'key'", new Object[]{"0123456789abcdef0123456789abcdef"});
        }
        loop.run();
        // The wait ends as soon as the server holds one record of this kind, within waitFor's
        // limit of about ten seconds.
        waitFor(() -> uploads(kind) == 1);
        // The key must now differ from the one just written.
        assertNotEquals("0123456789abcdef0123456789abcdef", Configuration.getKey());
    }

    private static int uploads(String kind) {
        try {
            return StandInRunner.server().uploads("5", "28763400001", kind).size();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the first declared method with this name without checking parameter types, so a wrong
     * argument count fails inside invoke.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
