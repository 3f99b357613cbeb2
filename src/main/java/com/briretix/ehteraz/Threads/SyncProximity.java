/*
 * Runs a single perpetual background loop that, once the device is registered and a key is loaded,
 * sends proximity data through a native call and sleeps between passes. Create it with a context
 * and call sync(). The static threadStarted flag means only the first such call across instances
 * starts a thread. The identity sent and the server URL come from the default shared preferences
 * each pass, and the status returned sets the wait.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class SyncProximity {

    private String TAG = SyncProximity.class.getSimpleName();

    private Context mContext;

    /**
     * Consecutive KEYERROR count. It is cleared by a "true" result or on the fourth KEYERROR in a
     * row, and kept otherwise.
     */
    int errorCounter;

    /**
     * Wait in ms after each pass, always set by the branch taken or by the catch before sleeping.
     */
    private int timer = 1000;

    /**
     * Static and shared by every instance. sync() sets it before starting the worker, which sets it
     * on each pass, and nothing resets it, so after that sync() on any instance starts no new loop.
     */
    public static boolean threadStarted = false;

    public SyncProximity(Context context) {
        mContext = context;
        errorCounter = 0;
    }

    public void sync() {
        if(!threadStarted){
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;

                            String status = "";
                            // Taken fresh every pass, so stored registration or identity changes
                            // apply on the following pass.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {

                                // With the default of true, the QID branch runs unless the flag
                                // was saved as false.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = preferences.getString(Constants.QID_PREF, "000");
                                    // Negated test, same routing as the other sync loops: ordinary
                                    // QIDs go to url, and QIDs in bypass_IDs go to bypass_url.
                                    if (!Constants.bypass_IDs.contains(qid)) {
                                        status = syncProxQID(Constants.url, qid);
                                    } else {
                                        status = syncProxQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    }
                                } else {
                                    // Non-QID users send either the visa or the document number
                                    // and type, always to url.
                                    if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        // Visa
                                        String visa = preferences.getString(Constants.VISA_PREF, "0000");
                                        status = syncProxVisa(Constants.url, visa);
                                    } else {
                                        String doc = preferences.getString(Constants.DOC_PREF, "0000");
                                        String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        status = syncProxDoc(Constants.url, doc, docType);
                                    }
                                }

                                // Should the native call return null, this throws and the catch
                                // uses the retry delay.
                                if (status.equalsIgnoreCase("true")) {
                                    errorCounter = 0;
                                    // SyncFreq counts minutes. For example, 5 becomes 5 * 60 *
                                    // 1000 = 300000 ms.
                                    timer = Configuration.SyncFreq * 60 * 1000;
                                } else if (status.equalsIgnoreCase("KEYERROR")) {
                                    // Counter 0, 1, 2: retry after PUSH_TO_WS_NON_NULL_DATA ms and
                                    // increment. The fourth straight KEYERROR resets it to 0 and
                                    // falls back to the SyncFreq period.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = Configuration.SyncFreq * 60 * 1000;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else {
                                    // Any other result, including an empty string, waits
                                    // retryTimer minutes.
                                    timer = Configuration.retryTimer * 60 * 1000;
                                }

                            } else {
                                // No native call until registered with a key. The loop rechecks
                                // every NON_REG_TIMER ms.
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error syncing proximity: " + e.getMessage());
                            // Exceptions are logged and retried after retryTimer minutes, keeping
                            // the thread alive.
                            timer = Configuration.retryTimer * 60 * 1000;
                        }

                        try {
                            OrbisLogging.Logd(TAG, "SyncProximity sleeping for " + timer + " ms");
                            // An interrupt only ends this sleep early. After printing, the loop
                            // runs its next pass straight away.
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
     * Declared native. The loop reads their returned strings to choose its delays.
     */
    private native String syncProxVisa(String url, String visa);
    private native String syncProxQID(String url, String qid);
    private native String syncProxDoc(String url, String docNumber, String docType);
}
