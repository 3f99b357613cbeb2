/*
 * Fetches configuration through the native getConfigurations and then reloads Configuration, in a
 * loop that runs whether or not the user is registered. The wait is PersonVarFrequency minutes
 * after a success, retryTimer minutes after a failure and ERROR_TIMER after an exception.
 * loadConfigurations runs before every sleep, whatever the outcome.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class GetConfigurations {
    private String TAG = GetConfigurations.class.getSimpleName();
    private Context mContext;

    private int timer = 1000;
    public static boolean threadStarted = false;
    /**
     * Read once in the constructor and then used from the polling thread.
     */
    SharedPreferences preferences;

    public GetConfigurations(Context context){
        this.mContext= context;
         preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    public void getConfigThread() {


        if (!threadStarted) {
            threadStarted = true;
            Thread configThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;


                                boolean status;
                                String qid = preferences.getString(Constants.QID_PREF, "0000");
                                // Identities listed in bypass_IDs fetch from bypass_url instead of
                                // url.
                                if (Constants.bypass_IDs.contains(qid)) {
                                    status = getConfigurations(Constants.bypass_url);
                                    OrbisLogging.Logd(TAG,"Bypassing moi address");
                                } else {
                                     status = getConfigurations(Constants.url);
                                }
                                if (status) {
                                    // Example: a PersonVarFrequency of 15 gives 15 × 60 × 1000 =
                                    // 900000 ms. The value is read before this pass's
                                    // loadConfigurations call.
                                    timer = Configuration.PersonVarFrequency * 60 * 1000;
                                    OrbisLogging.Logd(TAG,"Sleeping after data reived Correctly");
                                } else {

                                    timer = Configuration.retryTimer * 60 * 1000;
                                    OrbisLogging.Logd(TAG,"Sleeping after error");
                                }

                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error in Loading Config thread: " + e.getMessage());
                            timer = Constants.ERROR_TIMER;
                        }


                        try {
                            OrbisLogging.Logd(TAG, "Get Configuration sleeping for " + timer + " ms");
                            // This catch only handles an interrupted sleep. A runtime exception
                            // from loadConfigurations escapes run and ends the thread, and the
                            // static flag then stops any restart.
                            Configuration.loadConfigurations();
                            Thread.sleep(timer);

                        } catch (InterruptedException e) {
                            OrbisLogging.Loge(TAG, "Error Sleeping in config");

                        }
                    }
                }
            });
            configThread.start();
        }

    }

    private static native boolean getConfigurations(String url);
}
