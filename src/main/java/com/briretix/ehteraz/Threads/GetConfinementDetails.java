/*
 * Repeatedly fetches the registered user's confinement details through native calls and uses the
 * answer only to choose how long to wait. getDetails starts one thread per process, which picks a
 * QID, visa or document lookup from preferences. A "true" answer waits PersonVarFrequency minutes.
 * A "KEYERROR" answer retries quickly up to three times in a row. Anything else, or an exception,
 * waits retryTimer minutes. Unregistered users, or a missing Configuration.key, wait
 * NON_REG_TIMER.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class GetConfinementDetails {
    private String TAG = GetConfinementDetails.class.getSimpleName();
    private Context mContext;

    /**
     * Every pass assigns it before sleeping, so the initial 1000 ms is never used.
     */
    private int timer = 1000;

    public static boolean threadStarted = false;

    /**
     * Counts consecutive KEYERROR answers. It resets on "true" or after the fourth one, but not on
     * other answers.
     */
    int errorCounter;

    public GetConfinementDetails(Context context) {
        this.mContext = context;
        errorCounter = 0;
    }

    public void getDetails() {

        if (!threadStarted) {
            threadStarted = true;
            Thread detailsThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false) && Configuration.key != null) {
                                String status = "";

                                // A missing IS_QID_PREF counts as a QID identity, and only QID
                                // lookups can use bypass_url.
                                if (preferences.getBoolean(Constants.IS_QID_PREF, true)) {

                                    String qid = preferences.getString(Constants.QID_PREF, "000");
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        status = getQIDDetails(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG,"Bypassing moi address");
                                    } else {
                                        status = getQIDDetails(Constants.url, qid);
                                    }
                                } else if (!preferences.getBoolean(Constants.IS_DOC_PREF, false)) {
                                    String visa = preferences.getString(Constants.VISA_PREF, "0000");
                                    status = getVISADetails(Constants.url, visa);
                                } else {
                                    String id = preferences.getString(Constants.DOC_PREF, "0000");
                                    String type = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                                    status = getDocDetails(Constants.url, id, type);
                                }


                                // Any answer other than "true" or "KEYERROR" waits retryTimer
                                // minutes, like an exception.
                                if (status.equalsIgnoreCase("true")) {
                                    timer = Configuration.PersonVarFrequency * 60 * 1000;
                                    errorCounter = 0;
                                } else if(status.equalsIgnoreCase("KEYERROR")) {

                                    // Trace: the first three KEYERRORs raise the counter to 1, 2
                                    // and 3, each waiting QR_GENERATION_CHECK. The fourth resets
                                    // it to 0 and waits the full PersonVarFrequency interval.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.QR_GENERATION_CHECK;
                                    }else {
                                        errorCounter = 0;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                        timer = Configuration.PersonVarFrequency * 60 * 1000;
                                    }

                                } else {
                                    timer = Configuration.retryTimer * 60 * 1000;
                                }

                            } else {

                                timer = Constants.NON_REG_TIMER;

                            }
                        } catch (Exception ex) {
                            OrbisLogging.Loge(TAG, "Error getting confinment details: " + ex.getMessage());
                            // A null answer from a native call also ends up here, through a
                            // NullPointerException on equalsIgnoreCase.
                            timer = Configuration.retryTimer * 60 * 1000;
                        }
                        try {

                            OrbisLogging.Logd(TAG, "GetConfinementDetails sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                }
            });
            detailsThread.start();
        }


    }

    private native String getQIDDetails(String url, String qid);


    private native String getVISADetails(String url, String rfid);

    private native String getDocDetails(String url, String id, String type);


}
