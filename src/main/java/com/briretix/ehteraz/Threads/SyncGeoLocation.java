/*
 * Runs one endless background loop that, while the device is registered and a key is loaded, sends
 * a geolocation report through a native call and then sleeps. The constructor only stores the
 * context. sync() starts the loop, and the static threadStarted flag keeps any instance from
 * starting a second one. The string the native call returns decides how long the loop sleeps.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class SyncGeoLocation {

    private String TAG = SyncGeoLocation.class.getSimpleName();
    /**
     * Counts consecutive KEYERROR results. Only a "true" result or the fourth KEYERROR in a row
     * resets it; other failures and exceptions leave it unchanged.
     */
    int errorCounter;

    private Context mContext;

    /**
     * Delay in milliseconds before the next pass. Every branch of a pass, including the catch,
     * assigns it before the sleep.
     */
    private int timer = 1000;

    /**
     * Static, so every instance shares it. sync() sets it before starting the worker, which sets
     * it on each pass, and nothing resets it, so later sync() calls on any instance start nothing.
     */
    public static boolean threadStarted = false;


    public SyncGeoLocation(Context context) {
        mContext = context;
        errorCounter = 0;
    }

    public void sync() {
        if(!threadStarted)
        {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {

                            threadStarted = true;
                            String status = "";
                            // Read on every pass, so a change to registration or identity takes
                            // effect on the next pass without restarting the loop.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {

                                // Defaults to true, so the QID path is taken unless this flag was
                                // stored as false.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = preferences.getString(Constants.QID_PREF, "000");
                                    // QIDs listed in bypass_IDs go to bypass_url instead of url.
                                    // Visa and document reports always use url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        status = syncLocQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    } else {
                                        status = syncLocQID(Constants.url, qid);
                                    }
                                } else {
                                    if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        // Visa
                                        String visa = preferences.getString(Constants.VISA_PREF, "0000");
                                        status = syncLocVisa(Constants.url, visa);
                                    } else {
                                        String doc = preferences.getString(Constants.DOC_PREF, "0000");
                                        String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        status = syncLocDoc(Constants.url, doc, docType);
                                    }
                                }

                                // A null return would make equalsIgnoreCase throw, and the catch
                                // below turns that into a retry delay.
                                if (status.equalsIgnoreCase("true")) {
                                    errorCounter = 0;
                                    // SyncFreq is in minutes. For example, 15 gives 15 * 60 * 1000
                                    // = 900000 ms.
                                    timer = Configuration.SyncFreq * 60 * 1000;
                                } else if (status.equalsIgnoreCase("KEYERROR")) {
                                    // With the counter at 0, 1 or 2, the pass waits the short
                                    // PUSH_TO_WS_NON_NULL_DATA delay and counts up. The fourth
                                    // KEYERROR in a row falls to the else, resets the counter to 0
                                    // and waits a full sync period.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = Configuration.SyncFreq * 60 * 1000;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else {
                                    // Any other string, including an empty one, waits retryTimer
                                    // minutes.
                                    timer = Configuration.retryTimer * 60 * 1000;
                                }

                            } else {
                                // Not registered or no key: no native call is made, and the loop
                                // polls again after NON_REG_TIMER ms.
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error syncing geolocation: " + e.getMessage());
                            // Catching here keeps a failing pass from ending the thread.
                            timer = Configuration.retryTimer * 60 * 1000;
                        }
                        try {
                            OrbisLogging.Logd(TAG, "SyncGeoLocation sleeping for " + timer + " ms");
                            // An interrupt only cuts the sleep short. It is printed and the next
                            // pass starts at once, so interrupting does not stop this thread.
                            Thread.sleep(timer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Declared native, so the implementation is not in Java. Each returns a status string that the
     * loop compares with "true" and "KEYERROR".
     */
    private native String syncLocVisa(String url, String visa);
    private native String syncLocQID(String url, String qid);
    private native String syncLocDoc(String url, String docNumber, String docType);
}
