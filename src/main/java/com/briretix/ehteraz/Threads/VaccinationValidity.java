/*
 * Runs the same polling scheme as RecoveredCell, but with the native verifyGoldenFrame check and
 * its own static started flag, so each class can run one loop. Each pass reads default shared
 * preferences again. It chooses the ID number, passport number or alternate ID with an attempts
 * value and calls the check only when KEY_ACTIVE is set and Configuration.configKey is loaded. The
 * returned string sets the next sleep in delayMs.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.AppConstants;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.log.Logger;

public class VaccinationValidity {
    private String tag = VaccinationValidity.class.getSimpleName();
    private Context context;
    private int delayMs = 1000;
    /**
     * Static, so all instances share it: once set, later startPeriodicCheck calls on any instance
     * do nothing. Nothing in this class clears it.
     */
    public static boolean started=false;
    int keyErrorCount=0;

    public VaccinationValidity(Context context) {
        this.context = context;
        keyErrorCount=0;
    }

    /**
     * Native check whose returned string, "true", "KEYERROR" or anything else, chooses the next
     * delay.
     */
    private native String verifyGoldenFrame(String endpoint, String id_id_number, String id_attempts);

    public void startPeriodicCheck() {
        if(!started) {
            started=true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            started=true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // If the app is inactive or no config key is loaded, no native call is
                            // made and the loop waits IDLE_DELAY_MS.
                            if (preferences.getBoolean(AppConstants.KEY_ACTIVE, false) && (Configuration.configKey!=null)) {
                                String result;
                                if (preferences.getBoolean(AppConstants.KEY_USE_MOI_ADDRESS, true)) {
                                    String id = preferences.getString(AppConstants.KEY_ID_NUMBER, "000");
                                    if (AppConstants.BYPASS_IDS.contains(id)) {
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "5");
                                        result = verifyGoldenFrame(AppConstants.API_ENDPOINT, id, attempts);
                                        Logger.info(tag, "Bypassing moi address");
                                    } else {
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "5");
                                        result = verifyGoldenFrame(AppConstants.API_ENDPOINT, id, attempts);
                                    }
                                } else {
                                    // The passport number is used unless KEY_USE_ALT_ID is set.
                                    // Its attempts default is "6", and on the alternate ID path it
                                    // is "1".
                                    if (!preferences.getBoolean(AppConstants.KEY_USE_ALT_ID,false)) {
                                        String id = preferences.getString(AppConstants.KEY_PASSPORT_NUMBER, "0000");
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "6");
                                        result = verifyGoldenFrame(AppConstants.API_ENDPOINT, id, attempts);
                                    } else {
                                        String id = preferences.getString(AppConstants.KEY_ALT_ID_NUMBER, "0000");
                                        String attempts = preferences.getString(AppConstants.KEY_ATTEMPTS, "1");
                                        result = verifyGoldenFrame(AppConstants.API_ENDPOINT,id,attempts);
                                    }
                                }
                                if( result.equalsIgnoreCase("true")){
                                    keyErrorCount = 0;
                                    delayMs = 60*1000*Configuration.okIntervalMinutes;
                                }else{
                                    // KEYERROR retries early up to three times in a row; on the
                                    // fourth the counter goes back to 0 and the ok interval
                                    // applies. Other failures wait errorIntervalMinutes and leave
                                    // the counter unchanged.
                                    if( result.equalsIgnoreCase("KEYERROR")){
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
                            Logger.info(tag, "VaccineValidity check sleeping for "+delayMs+" ms");
                            // Blocks only this worker thread. An interrupt is printed and the loop
                            // moves on to the next pass.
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
