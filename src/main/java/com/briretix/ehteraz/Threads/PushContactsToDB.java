/*
 * Runs one never-ending background loop per process. While the device is registered, it asks
 * DBAccess to push stored contacts and then waits DB_DATA_PUSH; when the device is not registered,
 * it waits NON_REG_TIMER. The static threadStarted flag lets pushAll start the loop only on its
 * first call. DBAccess.isPushing and isUpdating are shared state read here to decide whether to
 * push.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Constants;
import com.briretix.ehteraz.Utils.DBAccess;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class PushContactsToDB {
    private String TAG = PushContactsToDB.class.getSimpleName();

    private Context mContext;
    private int timer = 1 * 1000;
    public static boolean threadStarted = false;

    public PushContactsToDB(Context mContext) {
        this.mContext = mContext;
    }

    public void pushAll() {
        if (!threadStarted) {
            threadStarted = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean registered = sharedpreferences.getBoolean(Constants.REG_PREF, false);

                            if (registered) {
                                // The push is skipped only when both flags are true; if either one
                                // is false, push runs and the normal DB_DATA_PUSH wait follows.
                                if (DBAccess.isPushing && DBAccess.isUpdating) {
                                    timer = Constants.DB_DATA_PUSH_ERROR;
                                } else {
                                    DBAccess.push();
                                    timer = Constants.DB_DATA_PUSH;
                                }
                            }else{
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            // The catch leaves timer unchanged, so the next sleep reuses the
                            // previous pass's value, or one second if the very first pass fails.
                            Loge(TAG, "Error pushing contacts to DB: " + e.getMessage());
                        }
                        try {
                            Logd(TAG, "PushContactsToDB sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
    }
}
