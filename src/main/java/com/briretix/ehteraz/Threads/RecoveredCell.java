/*
 * Runs one background polling loop that, while the app is marked active and a config key is
 * loaded, reads the user's identity from default shared preferences and passes it with an attempts
 * value to a native check against AppConstants.API_ENDPOINT. The string that check returns sets
 * the next sleep. Preferences are read again on each pass, so changed settings apply from the next
 * check. delayMs and keyErrorCount carry state from one pass of that single thread to the next.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.AppConstants;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.log.Logger;

public class RecoveredCell {

    private String tag = RecoveredCell.class.getSimpleName();
    private Context context;
    /**
     * Sleep length in ms after the current pass; every path below, the catch included, sets it
     * before the sleep, so the start value of 1000 is not what the loop waits.
     */
    private int delayMs = 1000;
    public static boolean started = false;
    /**
     * Consecutive KEYERROR results. A "true" result or reaching the retry limit resets it; any
     * other failure leaves it as it is.
     */
    int keyErrorCount=0;
    public RecoveredCell(Context context) {
        this.context = context;
        keyErrorCount=0;
    }

    /**
     * Implemented in native code; the loop compares its return, ignoring case, with "true" and
     * "KEYERROR".
     */
    private native String verifyRecoveredCell(String endpoint, String id_id_number, String id_attempts);

    /**
     * Does nothing once started is true. The flag is static and set before the loop starts, so
     * after one loop has started, no other instance starts its own.
     */
    public void startPeriodicCheck() {
        if (!started) {
            started = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            started = true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            if (preferences.getBoolean(AppConstants.KEY_ACTIVE, false) && (Configuration.configKey!=null)) {
                                String result;
                                // With no stored setting this defaults to true, so the ID-number
                                // path runs; the passport and alternate ID paths each have their
                                // own attempts default ("6" and "1").
                                if (preferences.getBoolean(AppConstants.KEY_USE_MOI_ADDRESS, true)) {
                                    String id = preferences.getString(AppConstants.KEY_ID_NUMBER, "000");
                                    // IDs in BYPASS_IDS get the same native call as the else
                                    // branch; only the extra log line differs.
                                    if (AppConstants.BYPASS_IDS.contains(id)) {
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "5");
                                        result = verifyRecoveredCell(AppConstants.API_ENDPOINT, id, attempts);
                                        Logger.info(tag, "Bypassing moi address");
                                    } else {
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "5");
                                        result = verifyRecoveredCell(AppConstants.API_ENDPOINT, id, attempts);
                                    }
                                } else {
                                    if (!preferences.getBoolean(AppConstants.KEY_USE_ALT_ID,false)) {
                                        String id = preferences.getString(AppConstants.KEY_PASSPORT_NUMBER, "0000");
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "6");
                                        result = verifyRecoveredCell(AppConstants.API_ENDPOINT, id, attempts);
                                    } else {
                                        String id = preferences.getString(AppConstants.KEY_ALT_ID_NUMBER, "0000");
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "1");
                                        result = verifyRecoveredCell(AppConstants.API_ENDPOINT,id,attempts);
                                    }
                                }
                                // A null result throws here and lands in the catch, which uses the
                                // error interval. On success the wait is okIntervalMinutes in ms,
                                // e.g. 15 minutes gives 60*1000*15 = 900000 ms.
                                if( result.equalsIgnoreCase("true")){
                                    keyErrorCount = 0;
                                    delayMs = 60*1000*Configuration.okIntervalMinutes;
                                }else{
                                    if( result.equalsIgnoreCase("KEYERROR")){
                                        // Counts 0, 1 and 2 retry soon, so three KEYERRORs in a
                                        // row each wait RETRY_DELAY_MS. The fourth sees 3, resets
                                        // the count and waits the normal ok interval.
                                        if(keyErrorCount<3){
                                            keyErrorCount++;
                                            delayMs = AppConstants.RETRY_DELAY_MS;
                                        }else{
                                            keyErrorCount = 0;
                                            delayMs = 60*1000*Configuration.okIntervalMinutes;
                                            Logger.info(tag, "KEY ERROR More than required");
                                        }
                                    }else{
                                        delayMs = 60*1000*Configuration.errorIntervalMinutes;
                                    }
                                }
                            } else {
                                delayMs = AppConstants.IDLE_DELAY_MS;
                            }
                        } catch (Exception e) {
                            Logger.error(tag, "Error Validating Vaccine: " + e.getMessage());
                            delayMs = 60*1000*Configuration.errorIntervalMinutes;
                        }
                        try {
                            Logger.info(tag, "Recovered Cell check sleeping for "+delayMs+" ms");
                            // An interrupt is only printed and while(true) goes on, so
                            // interrupting the thread does not stop the checks.
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
    }
}
