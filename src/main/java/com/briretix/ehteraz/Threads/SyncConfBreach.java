/*
 * Periodically sends the user's identity to the server through one of three native calls chosen
 * from stored preferences: by QID (using the bypass URL for listed IDs), by visa number, or by
 * document number and type. The reply sets the next wait: "true" gives the normal SyncFreq
 * interval, "KEYERROR" a short retry up to three times in a row, and anything else the retryTimer
 * interval. One never-ending loop runs per process, guarded by the static threadStarted flag, and
 * errorCounter carries the run of KEYERROR replies from one pass to the next.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class SyncConfBreach {
    private String TAG = SyncConfBreach.class.getSimpleName();

    private Context mContext;
    private int timer = 1 * 1000;
    /**
     * Number of KEYERROR replies in a row; it is reset by a "true" reply or when the limit is
     * reached, and left unchanged by other replies and by exceptions.
     */
    int errorCounter;
    public static boolean threadStarted = false;

    public SyncConfBreach(Context mContext) {
        this.mContext = mContext;
        errorCounter = 0;
    }

    public void sync() {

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


                            // Both registration and a loaded Configuration.key are required;
                            // without either, the loop waits NON_REG_TIMER and checks again.
                            if (registered && Configuration.key != null) {

                                String res = "";

                                // IS_QID_PREF defaults to true, so a device with no stored choice
                                // takes the QID branch.
                                boolean isQID = sharedpreferences.getBoolean(Constants.IS_QID_PREF, true);

                                if (isQID) {
                                    String qid = sharedpreferences.getString(Constants.QID_PREF, "000");

                                    if (Constants.bypass_IDs.contains(qid)) {// this line is to bypass the ID
                                        res = syncQIDBreach(Constants.bypass_url, qid);
                                        Logd(TAG, "Bypassing moi address");
                                    } else {
                                        res = syncQIDBreach(Constants.url, qid);
                                    }
                                } else {
                                    boolean isDoc = sharedpreferences.getBoolean(Constants.IS_DOC_PREF, false);

                                    if (!isDoc) {
                                        String visa_num = sharedpreferences.getString(Constants.VISA_PREF, "0000");
                                        res = syncVisaBreach(Constants.url, visa_num);
                                    } else {
                                        String doc_num = sharedpreferences.getString(Constants.DOC_PREF, "0000");
                                        String doc_type = sharedpreferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        // Arguments go as number then type here, the reverse of
                                        // the order in the getVaccination call in
                                        // GetVaccinationDetails.
                                        res = syncDocBreach(Constants.url, doc_num, doc_type);
                                    }

                                }
                                // A null reply throws here and is handled by the catch, which
                                // waits retryTimer minutes.
                                if (res.equalsIgnoreCase("true")) {
                                    errorCounter = 0;
                                    timer = (Configuration.SyncFreq * 60 * 1000);
                                } else if (res.equalsIgnoreCase("KEYERROR")) {
                                    // Trace: with the counter at 0, 1 or 2, it is incremented and
                                    // the short PUSH_TO_WS_NON_NULL_DATA wait is used; the fourth
                                    // KEYERROR in a row, seen with the counter at 3, resets it to
                                    // 0 and waits the full SyncFreq interval.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = (Configuration.SyncFreq * 60 * 1000);
                                        Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else {
                                    // Covers "false" and any other unexpected reply; errorCounter
                                    // keeps its value, so a KEYERROR run broken this way continues
                                    // counting afterwards.
                                    timer = (Configuration.retryTimer * 60 * 1000);
                                }
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error syncing conf breach: " + e.getMessage());
                            timer = (Configuration.retryTimer * 60 * 1000);
                        }
                        try {
                            Logd(TAG, "SyncConfBreach sleeping for " + timer + " ms");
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

    private native String syncQIDBreach(String append_url, String qid);

    private native String syncDocBreach(String append_url, String docNumber, String docType);

    private native String syncVisaBreach(String append_url, String visaNumber);
}
