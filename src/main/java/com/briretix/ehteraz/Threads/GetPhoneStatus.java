/*
 * Starts one background loop that periodically asks the server, through a native call keyed by the
 * stored QID, visa number or document number and type, whether this device is still active. A
 * "false" reply clears REG_PREF, stops the background service and ends the process with
 * System.exit, while "true" and every other reply only lead to the next wait. Waits are SyncFreq
 * minutes after a reply, NON_REG_TIMER when the device is not registered, and retryTimer minutes
 * after an exception. getStatus starts the loop only while the static threadStarted is false.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

public class GetPhoneStatus {
    private String TAG = GetPhoneStatus.class.getSimpleName();
    private Context mContext;
    private int timer = 1000;
    /**
     * Static, shared across instances so the loop is started once; nothing here resets it.
     */
    public static boolean threadStarted = false;

    public GetPhoneStatus(Context mContext) {
        this.mContext = mContext;
    }

    private native String getStatusQID(String url, String qid);

    private native String getStatusVisa(String url, String visa);

    private native String getStatusDoc(String url, String docNumber, String docType);

    public void getStatus() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            String response = "";
                            // Without the registration flag or a loaded key no call is made and
                            // the loop waits NON_REG_TIMER.
                            if (prefs.getBoolean(Constants.REG_PREF, false)
                                    && Configuration.key != null) {
                                if (prefs.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = prefs.getString(Constants.QID_PREF, "000");
                                    // Only QIDs in bypass_IDs use bypass_url; visa and document
                                    // calls always use url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        response = getStatusQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    }else {
                                        response = getStatusQID(Constants.url, qid);
                                    }
                                } else {
                                    if (!prefs.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        String visaNumber = prefs.getString(Constants.VISA_PREF, "0000");
                                        response = getStatusVisa(Constants.url, visaNumber);
                                    } else {
                                        String docNumber = prefs.getString(Constants.DOC_PREF, "0000");
                                        String docType = prefs.getString(Constants.DOC_TYPE_PREF, "0");
                                        response = getStatusDoc(Constants.url, docNumber, docType);
                                    }
                                }
                                OrbisLogging.Logd(TAG, "GOT STATUS");
                                // REG_PREF is cleared and committed synchronously before the
                                // service stops and the process exits, so the cleared flag is
                                // already stored when the process ends.
                                if (response.equalsIgnoreCase("false")) {
                                    OrbisLogging.Logd(TAG, "NON ACTIVE PHONE STOPPING");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean(Constants.REG_PREF, false);
                                    editor.commit();
                                    Intent i = new Intent(mContext, EhterazService.class);
                                    mContext.stopService(i);
                                    System.exit(0);
                                } else if (response.equalsIgnoreCase("true")) {
                                    OrbisLogging.Logd(TAG, "PHONE ACTIVE");
                                }
                                // Any reply but "false", including error text or an empty string,
                                // waits the normal interval, e.g. SyncFreq 15 gives 900000 ms.
                                timer = Configuration.SyncFreq * 60 * 1000;
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error getting Phone status: " + e.getMessage());
                            // Exceptions wait retryTimer minutes instead of SyncFreq, e.g.
                            // retryTimer 2 gives 120000 ms.
                            timer = (Configuration.retryTimer * 60) * 1000;
                        }

                        try {
                            OrbisLogging.Logd(TAG, "GetPhoneStatus sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
}
