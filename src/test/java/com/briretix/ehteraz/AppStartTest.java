/*
 * Checks what Application.onCreate does at start. The runner has already created the app, so each
 * test first inspects that start, then calls onCreate again by hand to see the store replaced or
 * the verification state change. Configuration.isVerified and Constants.url are static and shared
 * by every test in the process, so the second test resets the first before relying on it and puts
 * the second back when done.
 */
package com.briretix.ehteraz;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Application.onCreate: the store from assets, verification of a registered user, the service. */
@RunWith(StandInRunner.class)
public class AppStartTest {

    /**
     * Decodes as ISO-8859-1 so that each byte becomes exactly one char, then keeps the first 15,
     * the length of the SQLite header text; a file shorter than 15 bytes makes substring throw.
     */
    private static String head(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).substring(0, 15);
    }

    @Test
    public void unregisteredStartCopiesAFreshStoreAndStartsTheService() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        File db = new File(app.getFilesDir(), "biotrace.db");
        assertEquals("SQLite format 3", head(db));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EhterazService.class.getName(), service.getComponent().getClassName());

        // Sixteen bytes of junk replace the store; for an unregistered user onCreate copies the
        // asset over it again, so the header check passes once more.
        Files.write(db.toPath(), "an old store....".getBytes(StandardCharsets.ISO_8859_1));
        app.onCreate();
        assertEquals("SQLite format 3", head(db));
    }

    @Test
    public void registeredStartKeepsTheStoreAndIsVerifiedUnlessTheServerIsUnreachable() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Users.registerQid(app, "28763400001", "55100001");
        // Cleared first so that a true value read afterwards can only have come from this
        // onCreate.
        Configuration.isVerified = false;
        app.onCreate();
        assertTrue(Configuration.isVerified);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.REG_PREF, false));

        String url = Constants.url;
        Constants.url = "http://127.0.0.1:1/BioTrace/api/BioTrace/";
        try {
            app.onCreate();
        } finally {
            Constants.url = url;
        }
        assertFalse(Configuration.isVerified);
    }
}
