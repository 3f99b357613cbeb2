/*
 * Starts one background polling loop that, while the device is registered and a key is loaded,
 * asks the server for a sync status through native calls keyed by the stored QID, by the visa
 * number, or by the document number and type. When Configuration.confFlag is 1 it also fetches a
 * counter for the same identity and stores LOC_PREF from that reply. The sync reply decides the
 * next sleep: "KEYERROR" gets up to three short retries, "changed" reloads the QR configuration
 * and opens or clears a 14-day PREV_FLAG window, and every other reply waits PersonInfoFrequency
 * minutes. getGeoStatus must be called to start the loop, and it starts nothing while the static
 * threadStarted is true.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GetGeoSyncStatus {
    private String TAG = GetGeoSyncStatus.class.getSimpleName();
    private Context mContext;
    /**
     * Milliseconds to sleep after each pass; the starting 1000 is never used because every path
     * through the loop body, the catch included, assigns it before the sleep.
     */
    private int timer = 1000;
    /**
     * Static, so the guard is shared by all instances and a second instance cannot start a second
     * loop; nothing in this class sets it back to false.
     */
    public static boolean threadStarted = false;
    /**
     * Counts KEYERROR sync replies in a row; reset by a "true" reply or after the fourth such
     * reply, which keeps fast retries to three.
     */
    int errorCounter;

    public GetGeoSyncStatus(Context mContext) {
        this.mContext = mContext;
        errorCounter = 0;
    }

    /**
     * Each native call takes the server base URL and the identity, and returns a reply string that
     * the loop compares case-insensitively.
     */
    private native String getGeoSyncStatusQID(String url, String qid);

    private native String getGeoSyncStatusVISA(String url, String visa);

    private native String getGeoSyncStatusDoc(String url, String doc, String doctype);

    private native String getCounter(String url, String qid);

    private native String getVisaCounter(String url, String visa);

    private native String getDocCounter(String url, String doc, String docType);


    /**
     * Returns at once; all network work runs on the new thread, so this can be called from the
     * main thread.
     */
    public void getGeoStatus() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Never exits; each pass ends in a sleep of timer milliseconds.
                    while (true) {
                        try {
                            threadStarted = true;
                            // Preferences are read again on every pass, so a change of
                            // registration or identity takes effect on the next poll without
                            // restarting the thread.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // Both the registration flag and a loaded key are required; otherwise
                            // the pass waits NON_REG_TIMER and makes no call.
                            if (prefs.getBoolean(Constants.REG_PREF, false)
                                    && Configuration.key != null) {
                                String serverMsg = "";
                                // IS_QID_PREF defaults to true, so a device with no identity type
                                // stored is polled as a QID holder with the default "000".
                                if (prefs.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = prefs.getString(Constants.QID_PREF, "000");
                                    // Only the QID path checks bypass_IDs; listed IDs go to
                                    // bypass_url, all others to url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        serverMsg = getGeoSyncStatusQID(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    }else {
                                        serverMsg = getGeoSyncStatusQID(Constants.url, qid);
                                    }
                                    // The counter is fetched only when confFlag is 1; otherwise
                                    // LOC_PREF keeps its stored value.
                                    if (Configuration.confFlag == 1) {
                                        String serverMsg2 = "";
                                        if (Constants.bypass_IDs.contains(qid)) {
                                            serverMsg2 = getCounter(Constants.bypass_url,
                                                    qid);
                                            OrbisLogging.Logd(TAG, "Bypassing moi address");
                                        }else {
                                            serverMsg2 = getCounter(Constants.url,
                                                    qid);
                                        }

                                        // Reply mapping: "true" stores LOC_PREF false, "false"
                                        // stores true, "KEYERROR" and "error" store false; any
                                        // other reply writes nothing, though commit still runs.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        if (serverMsg2.equalsIgnoreCase("true")) {
                                            editor.putBoolean(Constants.LOC_PREF, false);
                                        } else if (serverMsg2.equalsIgnoreCase("false")) {
                                            editor.putBoolean(Constants.LOC_PREF, true);
                                        } else if (serverMsg2.equalsIgnoreCase("KEYERROR")) {
                                            editor.putBoolean(Constants.LOC_PREF, false);
                                        } else if (serverMsg2.equalsIgnoreCase("error")) {
                                            editor.putBoolean(Constants.LOC_PREF, false);
                                        }
                                        // commit writes synchronously, so LOC_PREF is stored
                                        // before the loop moves on to the sync reply.
                                        editor.commit();
                                    }
                                } else {
                                    // IS_DOC_PREF false selects the visa path and true selects the
                                    // document path; neither path checks bypass_IDs.
                                    if (!prefs.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        String visa_number = prefs.getString(Constants.VISA_PREF, "0000");
                                        serverMsg = getGeoSyncStatusVISA(Constants.url, visa_number);
                                        if (Configuration.confFlag == 1) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            String serverMsg2 = getVisaCounter(Constants.url, visa_number);
                                            if (serverMsg2.equalsIgnoreCase("true")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            } else if (serverMsg2.equalsIgnoreCase("false")) {
                                                editor.putBoolean(Constants.LOC_PREF, true);
                                            } else if (serverMsg2.equalsIgnoreCase("KEYERROR")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            } else if (serverMsg2.equalsIgnoreCase("error")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            }
                                            editor.commit();
                                        }

                                    } else {
                                        String doc_number = prefs.getString(Constants.DOC_PREF, "0000");
                                        String doctype = prefs.getString(Constants.DOC_TYPE_PREF, "0");
                                        serverMsg = getGeoSyncStatusDoc(Constants.url, doc_number, doctype);
                                        if (Configuration.confFlag == 1) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            String serverMsg2 = getDocCounter(Constants.url, doc_number, doctype);
                                            if (serverMsg2.equalsIgnoreCase("true")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            } else if (serverMsg2.equalsIgnoreCase("false")) {
                                                editor.putBoolean(Constants.LOC_PREF, true);
                                            } else if (serverMsg2.equalsIgnoreCase("KEYERROR")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            } else if (serverMsg2.equalsIgnoreCase("error")) {
                                                editor.putBoolean(Constants.LOC_PREF, false);
                                            }
                                            editor.commit();
                                        }
                                    }
                                }
                                // A successful sync waits the full interval, e.g.
                                // PersonInfoFrequency 5 gives 5 * 60 * 1000 = 300000 ms, and
                                // clears the KEYERROR run.
                                if (serverMsg.equalsIgnoreCase("true")) {
                                    timer = Configuration.PersonInfoFrequency * 60 * 1000;
                                    errorCounter = 0;
                                } else if (serverMsg.equalsIgnoreCase("KEYERROR")) {
                                    // Trace: KEYERROR replies one to three raise errorCounter to
                                    // 1, 2, 3 and wait PUSH_TO_WS_NON_NULL_DATA; a fourth sets it
                                    // to 0 and waits the full interval, so the pattern repeats
                                    // while the key stays rejected.
                                    if (errorCounter < 3) {
                                        errorCounter++;
                                        timer = Constants.PUSH_TO_WS_NON_NULL_DATA;
                                    } else {
                                        errorCounter = 0;
                                        timer = Configuration.PersonInfoFrequency * 60 * 1000;
                                        OrbisLogging.Logd(TAG, "KEY ERROR More than required");
                                    }
                                } else if (serverMsg.equalsIgnoreCase("changed")){
                                    // The QR configuration is reloaded before the branch below
                                    // reads Configuration.confFlag.
                                    Configuration.loadQR();
                                    // PREV_FLAG records whether a window is open; dates are
                                    // written only on the 0 to 1 change, so later "changed"
                                    // replies while confFlag stays 1 keep the first start and end.
                                    int prevFlag = prefs.getInt(Constants.PREV_FLAG, 0);
                                    if (Configuration.confFlag ==  1) {
                                        if (prevFlag == 0) {
                                            // Start is today and end is 14 calendar days later;
                                            // Calendar.add carries across month and year ends, and
                                            // both are formatted with a two-digit day and month,
                                            // then a four-digit year, joined by dashes.
                                            Date c = Calendar.getInstance().getTime();
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(c);
                                            cal.add(Calendar.DATE, 14);
                                            Date fourteenDay = cal.getTime();
                                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));
                                            String startD = df.format(c);
                                            String endD = df.format(fourteenDay);
                                            SharedPreferences.Editor ed = prefs.edit();
                                            ed.putInt(Constants.PREV_FLAG, 1);
                                            ed.putString(Constants.START, startD);
                                            ed.putString(Constants.END, endD);
                                            ed.commit();
                                        }
                                    }else {
                                        // When confFlag is not 1 only the flag is cleared, so the
                                        // next switch to 1 writes a new window; the stored START
                                        // and END stay until then.
                                        if (prevFlag == 1) {
                                           SharedPreferences.Editor editor = prefs.edit();
                                           editor.putInt(Constants.PREV_FLAG, 0);
                                           editor.commit();
                                        }
                                    }

                                    Configuration.isVerified = true;
                                    timer = Configuration.PersonInfoFrequency * 60 * 1000;
                                }else {
                                    timer = Configuration.PersonInfoFrequency * 60 * 1000;
                                }
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error getting geo sync status details: " + e.getMessage());
                            timer = Configuration.PersonInfoFrequency * 60 * 1000;
                        }

                        try {
                            OrbisLogging.Logd(TAG, "GetGeoSyncStatus sleeping for " + timer + " ms");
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
