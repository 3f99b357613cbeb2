/*
 * Process-wide startup: loads the native library, lets native code initialise, prepares an on-disk
 * store and checks the saved registration through native calls, then starts the background
 * service. getInstance returns the singleton once onCreate has assigned it. A registered user is
 * checked by ID, visa or document number, depending on the saved flags. A "temper" result
 * unregisters the user, stops the service and ends the process; "error" and any other result only
 * set Configuration.isVerified before the service starts.
 */
package com.briretix.ehteraz;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Service.RebootReceiver;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Application extends android.app.Application {

    /**
     * Runs when the class loads, before onCreate, so the native methods below can be called from
     * the first line of onCreate.
     */
    static
    {
        System.loadLibrary("native-lib");
    }
    private static Application sInstance;
    private ComponentName mRebootReceiverComponent;
    private PackageManager mPm;
    String TAG = "::" + Application.class.getSimpleName();

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Native init runs first, before the instance is published or the base class is
        // initialised.
        init();
        sInstance = this;
        super.onCreate();

        mRebootReceiverComponent = new ComponentName(this, RebootReceiver.class);
        mPm = getPackageManager();
        // The reboot receiver component is switched on at every start; repeat calls return early
        // once it is already enabled.
        enableRebootResilience(true);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.this);
        boolean isReg = preferences.getBoolean(Constants.REG_PREF, false);

        // Without registration the old store is removed, so createDB starts again from the bundled
        // copy.
        if (!isReg) {
            deleteDB();
        }
        // Always ends in initEngine, even if copying from assets failed and was only logged; the
        // file is then removed, and the engine starts on a store of its own.
        createDB();

        OrbisLogging.Logd(TAG, "App starting!");

        String result;
        if (isReg) {
            // IS_QID_PREF defaults to true, so when no flag is saved the ID path is taken; a
            // missing ID reads as "000".
            if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {
                String qid = preferences.getString(Constants.QID_PREF, "000");
                // IDs listed in bypass_IDs are checked against bypass_url instead of url.
                if (Constants.bypass_IDs.contains(qid)) {
                    OrbisLogging.Logd(TAG, "Bypassing moi address");
                    result = verifyQID(Constants.bypass_url, qid);
                } else {
                    result = verifyQID(Constants.url, qid);
                }

            } else {
                // With the ID flag off, the document flag picks between a visa check and a
                // document check that also sends the document type.
                if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                    String visa = preferences.getString(Constants.VISA_PREF, "0000");
                    result = verifyVisa(Constants.url, visa);
                } else {
                    String doc = preferences.getString(Constants.DOC_PREF, "0000");
                    String type = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                    result = verifyDoc(Constants.url, doc, type);
                }
            }

            if (result.equalsIgnoreCase("temper")) {
                final SharedPreferences.Editor editor = preferences.edit();
                // REG_PREF is committed as false before exiting, so the next start takes the
                // unregistered path and deletes the store.
                editor.putBoolean(Constants.REG_PREF, false);
                editor.commit();
                stopService(new Intent(Application.this, EhterazService.class));
                // Ends the process here, so startEhteraz below is never reached on this path.
                System.exit(0);

            } else if (result.equalsIgnoreCase("error")) {
                Configuration.isVerified = false;
            } else {
                Configuration.isVerified = true;
            }
        }
        startEhteraz();
    }

    public void startEhteraz() {
        EhterazService.startOrbis(this);
    }

    public void enableRebootResilience(boolean enable) {
        final int status = mPm.getComponentEnabledSetting(mRebootReceiverComponent);

        // DEFAULT is read as not enabled. For example, on a fresh install with enable true, status
        // DEFAULT gives isEnabled false, the states differ, and ENABLED is written.
        final boolean isEnabled = (status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) ? false : (status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Returns without a write or a log when the component is already in the wanted state.
        if (isEnabled == enable) return;

        final int desiredState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // DONT_KILL_APP keeps this running process alive while the component state changes.
        mPm.setComponentEnabledSetting(mRebootReceiverComponent, desiredState, PackageManager.DONT_KILL_APP);

        OrbisLogging.Logd(TAG, "Setting broadcast resilience to: " + enable);

    }

    private void deleteDB() {
        final File old = new File(getFilesDir().getPath() + "/biotrace.db");

        if (!old.exists()) return;

        if (old.delete()) {

            OrbisLogging.Logd(TAG, "Deleted Old");
        }
    }

    private void createDB() {
        final File f = new File(getFilesDir().getPath() + "/biotrace.db");

        // An existing file is kept as it is; only a missing one is copied from assets.
        if (!f.exists()) {
            OrbisLogging.Logd(TAG, "DB Doesn't Exist... Creating");
            try {
                copyDataBase(f.getAbsolutePath());
                OrbisLogging.Logd(TAG, "Copied DB from Assets");
            } catch (Exception e) {
                OrbisLogging.Loge(TAG, e.getMessage());
                // A partial copy would be kept as the store on every later start.
                f.delete();
            }
        }
        initEngine(f.getAbsolutePath());
    }

    /**
     * Copies the bundled asset in 1024-byte chunks until read returns -1 at the end of the stream;
     * for example, a 2500-byte asset is written as 1024, 1024 and 452 bytes. Both streams are
     * closed by try-with-resources, even on failure, and any IOException goes up to createDB.
     */
    private void copyDataBase(String dbPath) throws IOException {

        try (final InputStream inputStream = getAssets().open("biotrace.db");
             final OutputStream outputStream = new FileOutputStream(dbPath)) {
            final byte[] buffer = new byte[1024];
            int length;

            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
        }
    }

    //--------- Native Methods ---------//

    private native String verifyQID(String url, String qid);

    private native String verifyVisa(String url, String visaNum);

    private native String verifyDoc(String url, String docNum, String docType);

    private native void initEngine(String dbPath);

    private native void init();
}
