/*
 * Runs one background loop per process that, while the device is registered, calls the native
 * getStats with either the bypass URL or the normal URL depending on the stored QID, then sleeps
 * before repeating. The static threadStarted flag guards getStatistics so only the first call
 * starts the loop, and the loop never ends. The registration flag and QID are re-read from default
 * SharedPreferences on each pass, so changes there take effect on the next cycle.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class GetStatistics {
    private String TAG = GetStatistics.class.getSimpleName();

    private Context mContext;
    /**
     * Sleep length in milliseconds for the next cycle; it keeps this one-second start value only
     * until the first pass sets it.
     */
    private int timer = 1 * 1000;
    public static boolean threadStarted = false;

    public GetStatistics(Context mContext) {
        this.mContext = mContext;
    }

    public void getStatistics() {
        if (!threadStarted) {
            threadStarted = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // The flag is set before the thread starts, again inside the loop, and
                            // never cleared in this class, so later calls to getStatistics start no
                            // thread.
                            threadStarted = true;
                            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean registered = sharedpreferences.getBoolean(Constants.REG_PREF, false);
                            if (registered) {
                                // The "0000" default is used when no QID is stored, and it is then
                                // checked against the bypass list like any other value.
                                String qid = sharedpreferences.getString(Constants.QID_PREF, "0000");
                                if (Constants.bypass_IDs.contains(qid)) {
                                    // The string returned by getStats is discarded, so every reply
                                    // leads to the same sleep length.
                                    getStats(Constants.bypass_url);
                                    Logd(TAG, "Bypassing moi address");
                                } else {
                                    getStats(Constants.url);                                }
                                // PersonVarFrequency is in minutes; for example, a value of 15
                                // gives 15 * 60 * 1000 = 900000 ms.
                                timer = (Configuration.PersonVarFrequency * 60 * 1000);
                            }else{
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error getting statistics: " + e.getMessage());
                            // An exception from preferences or the native call still waits the
                            // full PersonVarFrequency period rather than retrying sooner.
                            timer = (Configuration.PersonVarFrequency * 60 * 1000);
                        }
                        try {
                            Logd(TAG, "Get Statistics sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e1) {
                            // An interrupted sleep is only printed, and the loop goes straight
                            // into the next pass.
                            e1.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
    }

    private native String getStats(String append_url);

}
