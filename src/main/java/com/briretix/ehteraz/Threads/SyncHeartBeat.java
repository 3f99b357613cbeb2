/*
 * Starts one endless background thread that sends a heartbeat through a native call whenever the
 * device is registered and a key is loaded, then sleeps. Construct with a context, then call
 * sync(). The static threadStarted flag lets only the first sync() across all instances start the
 * loop. Each pass picks the identity and URL from the default shared preferences, and the returned
 * status sets the next delay.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class SyncHeartBeat {

    private String TAG = SyncHeartBeat.class.getSimpleName();
    /**
     * Number of KEYERROR results in a row. It is reset by a "true" result or by the fourth
     * KEYERROR; retries for other reasons keep its value.
     */
    int errorCounter;
    private Context mContext;
    /**
     * Milliseconds to sleep after the current pass. Each branch below, and the catch, overwrites
     * it first.
     */
    private int timer = 1000;
    /**
     * Static and shared by all instances. sync() sets it before starting the worker, which sets it
     * again each pass, and nothing clears it, so after the first sync() on any instance no second
     * loop starts.
     */
    public static boolean threadStarted = false;

    public SyncHeartBeat(Context context) {
        this.mContext = context;
        errorCounter = 0;
    }

    public void sync() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            String status = "";
                            // Fetched each pass, so newly stored registration or identity values
                            // are used on the next heartbeat.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {

                                // The default of true means the QID branch runs unless the flag is
                                // explicitly false.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = preferences.getString(Constants.QID_PREF, "000");
                                    // Only QIDs in bypass_IDs are sent to bypass_url. All other
                                    // QIDs, visas and documents use url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        status = syncBeatQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    } else {
                                        status = syncBeatQID(Constants.url, qid);
                                    }
                                } else {
                                    // Visa or document identity. The defaults "0000" and "0" are
                                    // sent if nothing was stored.
                                    if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        // Visa
                                        String visa = preferences.getString(Constants.VISA_PREF, "0000");
                                        status = syncBeatVisa(Constants.url, visa);
                                    } else {
                                        String doc = preferences.getString(Constants.DOC_PREF, "0000");
                                        String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        status = syncBeatDoc(Constants.url, doc, docType);
                                    }
                                }
                                // If the native call returned null, this call throws and the catch
                                // applies the retry delay.
                                if (status.equalsIgnoreCase("true")) {
                                    errorCounter = 0;
                                    // Minutes to milliseconds. For example, a SyncFreq of 10
                                    // yields 600000 ms.
                                    timer = Configuration.SyncFreq * 60 * 1000;
                                } else if (status.equalsIgnoreCase("KEYERROR")) {
                                    // Counter at 0, 1 and 2: wait PUSH_TO_WS_NON_NULL_DATA ms and
                                    // increment. At 3, the fourth consecutive KEYERROR resets it
                                    // to 0 and waits the normal SyncFreq period.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = Configuration.SyncFreq * 60 * 1000;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else {
                                    // Any unrecognised or empty status waits retryTimer minutes.
                                    timer = Configuration.retryTimer * 60 * 1000;
                                }

                            } else {
                                // Without registration or a key, no heartbeat is sent, and the
                                // loop checks again after NON_REG_TIMER ms.
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error Syncing Heart beat: " + e.getMessage());
                            // A thrown exception gives the same retry delay and the loop carries
                            // on.
                            timer = Configuration.retryTimer * 60 * 1000;
                        }
                        try {
                            OrbisLogging.Logd(TAG, "SyncHeartBeat sleeping for " + timer + " ms");
                            // If interrupted, the stack trace is printed and the loop goes
                            // straight to its next pass; the loop never exits.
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
     * Native entry points. Their returned strings drive the timer choice above.
     */
    private native String syncBeatVisa(String url, String visa);
    private native String syncBeatQID(String url, String qid);
    private native String syncBeatDoc(String url, String docNumber, String docType);
}
