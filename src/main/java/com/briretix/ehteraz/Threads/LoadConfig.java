/*
 * Runs one never-ending background loop per process that reloads Configuration every CONF_TIMER
 * while the device is registered, and otherwise checks again after NON_REG_TIMER. The static
 * threadStarted flag makes getConfigThread start the loop only on its first call.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class LoadConfig {
    private String TAG = LoadConfig.class.getSimpleName();

    private Context mContext;
    private int timer = 1 * 1000;
    public static boolean threadStarted = false;


    public LoadConfig(Context mContext) {
        this.mContext = mContext;
    }

    public void getConfigThread() {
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
                            // Registration is re-read on every pass, so reloading begins on the
                            // first pass after REG_PREF becomes true.
                            if (registered) {
                                Configuration.loadConfigurations();
                                timer = Constants.CONF_TIMER;
                            }else{
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error in GetConfiguration thread: " + e.getMessage());
                            // A failed reload uses its own CONF_ERROR_TIMER wait instead of the
                            // normal interval.
                            timer = Constants.CONF_ERROR_TIMER;
                        }


                        try {
                            // Integer division drops the remainder, so 90000 ms is logged as 1 mn
                            // and anything under 60000 ms as 0 mn.
                            Logd(TAG, "Get Configuration sleeping for " + timer / (60 * 1000) + " mn");
                            Thread.sleep(timer);
                        } catch (InterruptedException e1) {
                            Loge(TAG, "Error Sleeping in config");
                        }
                    }
                }
            });
            t.start();
        }
    }

}
