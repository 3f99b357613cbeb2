/*
 * Keeps one background thread looping forever: when the device is registered and a key is loaded,
 * it sends a location-off report through a native call, then sleeps for a delay chosen from the
 * result. The constructor keeps the context, and sync() launches the thread. The static
 * threadStarted flag blocks a second launch from any instance. Identity and target URL come from
 * the default shared preferences on every pass.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class SyncLocationOffBreach {

    private String TAG = SyncLocationOffBreach.class.getSimpleName();
    /**
     * Sleep length in ms for the coming pass. It is reassigned on every path through a pass, the
     * catch included.
     */
    private int timer = 1000;
    private Context mContext;
    /**
     * Tracks KEYERROR results in a row. "true" resets it, and so does hitting the fourth KEYERROR;
     * other outcomes keep it.
     */
    int errorCounter;

    /**
     * Static, so one value spans all instances. sync() sets it before starting the worker, which
     * sets it each pass, and nothing resets it, so further sync() calls on any instance start
     * nothing.
     */
    public static boolean threadStarted = false;

    public SyncLocationOffBreach(Context context) {
        this.mContext = context;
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
                            // Looked up on each pass, so stored changes reach the next report
                            // without a restart.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {

                                // Because the default is true, a QID report is sent unless the
                                // flag is stored as false.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = preferences.getString(Constants.QID_PREF, "000");
                                    // A QID found in bypass_IDs is reported to bypass_url. Every
                                    // other case here reports to url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        status = syncBreachDataQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    } else {
                                        status = syncBreachDataQID(Constants.url, qid);
                                    }
                                } else {
                                    // Not a QID user: the visa path runs unless IS_DOC_PREF is
                                    // true, in which case the document number and type are sent.
                                    if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        // Visa
                                        String visa = preferences.getString(Constants.VISA_PREF, "0000");
                                        status = syncBreachDataVisa(Constants.url, visa);
                                    } else {
                                        String doc = preferences.getString(Constants.DOC_PREF, "0000");
                                        String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        status = syncBreachDataDoc(Constants.url, doc, docType);
                                    }
                                }

                                // A null status throws here, and the catch converts it to a retry
                                // delay.
                                if (status.equalsIgnoreCase("true")) {
                                    errorCounter = 0;
                                    // SyncFreq is in minutes. A value of 30 gives 30 * 60 * 1000 =
                                    // 1800000 ms.
                                    timer = Configuration.SyncFreq * 60 * 1000;
                                } else if (status.equalsIgnoreCase("KEYERROR")) {
                                    // The first three consecutive KEYERRORs (counter 0 to 2) retry
                                    // after the short PUSH_TO_WS_NON_NULL_DATA delay. The fourth
                                    // resets the counter and waits a full SyncFreq period.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = Configuration.SyncFreq * 60 * 1000;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else {
                                    // Other status strings, empty included, retry after retryTimer
                                    // minutes.
                                    timer = Configuration.retryTimer * 60 * 1000;
                                }

                            } else {
                                // Skips the native call entirely until the device is registered
                                // and a key exists, rechecking every NON_REG_TIMER ms.
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error syncing location off: " + e.getMessage());
                            // An exception anywhere in the pass is logged and retried later, so
                            // the thread survives it.
                            timer = Configuration.retryTimer * 60 * 1000;
                        }

                        try {
                            OrbisLogging.Logd(TAG, "SyncLocationOffBreach sleeping for " + timer + " ms");
                            // An interrupt ends only this sleep. It is printed and the loop
                            // resumes immediately, so the thread cannot be stopped by interrupting
                            // it.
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
     * Native methods whose status strings ("true", "KEYERROR" or other) select the next delay.
     */
    private native String syncBreachDataVisa(String url, String visa);
    private native String syncBreachDataQID(String url, String qid);
    private native String syncBreachDataDoc(String url, String docNumber, String docType);
}
