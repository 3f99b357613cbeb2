/*
 * Repeatedly asks the server whether the registered identity is still verified and stores the
 * answer in the static Configuration.isVerified. checkCredentials starts one thread per process.
 * Each pass picks a native call by the identity kind in preferences, QID, visa or other document,
 * and then sleeps. The sleep is credentialTimer hours after a check or an error, and NON_REG_TIMER
 * while unregistered or before Configuration.key is set.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class CheckCredentials {
    private String TAG = CheckCredentials.class.getSimpleName();
    private Context mContext;

    /**
     * The sleep in ms. Every pass assigns it before sleeping, so the initial one hour is never
     * used.
     */
    int timer = 3600000;

    public static boolean threadStarted = false;

    public CheckCredentials(Context context) {
        this.mContext = context;
    }

    public void checkCredentials() {
        if (!threadStarted) {
            threadStarted = true;

            Thread getCredentialsThread = new Thread(new Runnable() {
                public void run() {
                    String checkResult;

                    while (true) {
                        threadStarted = true;
                        try {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {
                                // A missing IS_QID_PREF counts as a QID identity. The visa path
                                // runs only when that flag is false and IS_DOC_PREF is false or
                                // absent.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {

                                    String  qid = preferences.getString(Constants.QID_PREF, "000");

                                    if (Constants.bypass_IDs.contains(qid)) {
                                        checkResult = getCredentialsQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG,"Bypassing moi address");
                                    } else {
                                        checkResult = getCredentialsQID(Constants.url, qid);
                                    }
                                } else if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                    String  visa = preferences.getString(Constants.VISA_PREF, "0000");
                                    checkResult = getCredentialsVisa(Constants.url, visa);

                                } else {
                                    String  regID = preferences.getString(Constants.DOC_PREF, "0000");
                                    String  type = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                    checkResult = getCredentialsDoc(Constants.url, regID, type);

                                }


                                // Only the string "true", in any case, marks the identity
                                // verified, and any other answer clears it. A null answer throws
                                // instead and leaves isVerified unchanged.
                                if (checkResult.equalsIgnoreCase("true")) {
                                    Configuration.isVerified = true;
                                } else {
                                    Configuration.isVerified = false;
                                }

                                // Example: a credentialTimer of 2 gives 2 × 60 × 60 × 1000 =
                                // 7200000 ms. The product is an int, so values above 596 hours
                                // overflow.
                                timer = Configuration.credentialTimer * 60 * 60* 1000;
                            } else {

                                timer = Constants.NON_REG_TIMER;

                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error in get  credentials thread " + e.getMessage());
                            // An error waits the full credential interval rather than a shorter
                            // retry.
                            timer = Configuration.credentialTimer * 60*60*1000;
                        }


                        try {
                            OrbisLogging.Logd(TAG, "get credential sleep for " + timer + " ms");
                            Thread.sleep(timer);

                        } catch (InterruptedException e) {
                            OrbisLogging.Loge(TAG, "Error Sleeping in get credentials");

                        }
                    }
                }
            });
            getCredentialsThread.start();
        }
    }

    private native String getCredentialsQID(String url, String qid);


    private native String getCredentialsVisa(String url, String visa);

    private native String getCredentialsDoc(String url, String id, String idType);


}
