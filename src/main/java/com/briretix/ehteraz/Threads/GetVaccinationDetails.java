/*
 * Polls the server for vaccination details until it gets a usable reply, then loads the QR data
 * and stops. The constructor asks the native getOldVaccination whether details are already held;
 * any reply other than "-1" sets didChange, and getDetails then starts no thread. While polling,
 * the identity sent depends on stored preferences: a QID (with the bypass URL for listed IDs), a
 * visa number, or a document number with its type. The loop ends when a reply other than "false"
 * or "KEYERROR" sets didChange.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class GetVaccinationDetails {
    private String TAG = GetVaccinationDetails.class.getSimpleName();

    private Context mContext;
    private int timer = 1 * 1000;
    /**
     * Doubles as the loop's exit condition; it is set on this object by the constructor and by the
     * worker thread.
     */
    private boolean didChange = false;

    public GetVaccinationDetails(Context mContext) {
        this.mContext = mContext;
        didChange = !getOldVaccination().equalsIgnoreCase("-1");
        Logd(TAG, "Did Change? " + didChange);

    }

    /**
     * There is no static guard here, so each call made while didChange is still false starts
     * another polling thread.
     */
    public void getDetails() {
        //while didChange is false keep sending
        if (!didChange) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!didChange) {
                        try {
                            Logd(TAG, "Started");
                            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean registered = sharedpreferences.getBoolean(Constants.REG_PREF, false);


                            // Both registration and a loaded Configuration.key are required;
                            // without either, the loop waits NON_REG_TIMER and checks again.
                            if (registered && Configuration.key != null) {

                                String res = "";

                                // IS_QID_PREF defaults to true, so a device with no stored choice
                                // is treated as a QID user.
                                boolean isQID = sharedpreferences.getBoolean(Constants.IS_QID_PREF, true);

                                if (isQID) {
                                    String qid = sharedpreferences.getString(Constants.QID_PREF, "000");
                                    String qid_append = "5";

                                    if (Constants.bypass_IDs.contains(qid)) {// this line is to bypass the ID
                                        Logd(TAG, "Bypassing moi address");
                                        // Only the QID branch consults the bypass list; visa and
                                        // document requests always use Constants.url.
                                        res = getVaccination(Constants.bypass_url, qid_append, qid);
                                    } else {
                                        res = getVaccination(Constants.url, qid_append, qid);
                                    }
                                } else {
                                    boolean isDoc = sharedpreferences.getBoolean(Constants.IS_DOC_PREF, false);
                                    if (!isDoc) {
                                        String visa_num = sharedpreferences.getString(Constants.VISA_PREF, "0000");
                                        String visa_append = "6";
                                        res = getVaccination(Constants.url, visa_append, visa_num);
                                    } else {
                                        String doc_num = sharedpreferences.getString(Constants.DOC_PREF, "0000");
                                        String doc_type = sharedpreferences.getString(Constants.DOC_TYPE_PREF, "0");
                                        // For documents the stored DOC_TYPE_PREF value is passed
                                        // as the type, in place of the fixed codes used for QID
                                        // and visa.
                                        res = getVaccination(Constants.url, doc_type, doc_num);
                                    }
                                }
                                Logd(TAG, "RES: " + res);
                                // Both replies are compared ignoring case and lead to an
                                // ERROR_TIMER wait; a null reply throws here and lands in the
                                // catch, which waits SyncFreq minutes.
                                if (res.equalsIgnoreCase("false")||res.equalsIgnoreCase("KEYERROR")) {
                                    timer = Constants.ERROR_TIMER;
                                } else {
                                    Logd(TAG, "Inside if");
                                    Configuration.loadQR();
                                    // The loop condition is checked only after the sleep below, so
                                    // one more sleep with the last timer value (one second if the
                                    // first request succeeds) happens before the thread ends.
                                    didChange = true;
                                }
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error Getting Vaccination Details " + e.getMessage());
                            timer = (Configuration.SyncFreq * 60 * 1000);
                        }
                        try {
                            Logd(TAG, "Get Vaccination sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e) {
                            Loge(TAG, e.getMessage());
                        }
                    }
                }
            });
            t.start();
        }
    }

    private native String getVaccination(String append_url, String type, String id);

    private native String getOldVaccination();
}
