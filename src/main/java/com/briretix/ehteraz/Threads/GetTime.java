/*
 * Checks the device clock against a server time. One background loop per process fetches the
 * server time through the native getTime, parses it and checks that the device clock lies within
 * twelve hours either side of it. If it does, the loop waits SyncFreq minutes, and if the reply is
 * "false" it waits retryTimer minutes. If the clock is outside the window, registration is
 * cleared, EhterazService is stopped and the process exits. The static threadStarted flag makes
 * getTimeThread start the loop only once, and configuration is reloaded before every sleep.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class GetTime {
    private String TAG = GetTime.class.getSimpleName();

    private Context mContext;
    /**
     * Milliseconds to sleep after the current pass; every branch below overwrites it before the
     * sleep.
     */
    private int timer = 1 * 1000;
    public static boolean threadStarted = false;

    public GetTime(Context mContext) {
        this.mContext = mContext;
    }

    public void getTimeThread() {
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
                            if (registered) {

                                // A null reply from getTime makes the equalsIgnoreCase call below
                                // throw, which the outer catch turns into an ERROR_TIMER wait.
                                String time = "";
                                String qid = sharedpreferences.getString(Constants.QID_PREF, "0000");
                                if (Constants.bypass_IDs.contains(qid)) {
                                    time = getTime(Constants.bypass_url);
                                    Logd(TAG, "Bypassing moi address");
                                } else {
                                    time = getTime(Constants.url);
                                }
                                // The literal reply "false", in any letter case, means no time was
                                // obtained, so the check is retried after retryTimer minutes.
                                if (time.equalsIgnoreCase("false")) {
                                    timer = (Configuration.retryTimer * 60 * 1000);
                                } else {
                                    //extract time
                                    Logd(TAG, time);
                                    Calendar calNow = Calendar.getInstance();
                                    try {
                                        // The server reply must match this month/day/year, 24-hour
                                        // pattern; anything else makes parse throw and falls to
                                        // the inner catch.
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", new Locale("en-US"));
                                        Date date = format.parse(time);

                                        Calendar calMOITlimit = Calendar.getInstance();
                                        Calendar calEHURlimit = Calendar.getInstance();
                                        // With a server time of 10:00 the lower bound is 22:00 the
                                        // previous day and the upper bound 22:00 the same day, and
                                        // the compare below counts both bounds as inside.
                                        calMOITlimit.setTime(date);
                                        calMOITlimit.add(Calendar.HOUR, -12);

                                        calEHURlimit.setTime(date);
                                        calEHURlimit.add(Calendar.HOUR, 12);
                                        Logd(TAG, "Now: " + calNow.getTime());
                                        Logd(TAG, "upper: " + calEHURlimit.getTime());
                                        Logd(TAG, "lower: " + calMOITlimit.getTime());
                                        if (calNow.compareTo(calEHURlimit) <= 0 && calNow.compareTo(calMOITlimit) >= 0) // device time within 12 hours of server time
                                        {
                                            Logd(TAG, "Time ok....continuing");
                                            timer = (Configuration.SyncFreq * 60 * 1000);
                                        } else {
                                            Logd(TAG, "Time outside limit... blocking");
                                            // Clearing REG_PREF makes every loop that reads it
                                            // take its unregistered branch; commit writes
                                            // synchronously, so the change is stored before
                                            // System.exit ends the process.
                                            SharedPreferences.Editor editor = sharedpreferences.edit();
                                            editor.putBoolean(Constants.REG_PREF, false);
                                            editor.commit();
                                            Intent orbis_intent = new Intent(mContext, EhterazService.class);
                                            mContext.stopService(orbis_intent);
                                            // exit is called on this worker thread but terminates
                                            // the whole process, so nothing after it in the loop
                                            // runs.
                                            System.exit(0);
                                        }
                                    } catch (Exception e) {
                                        // A parse failure is not treated as a clock mismatch; it
                                        // waits the normal SyncFreq period.
                                        Loge(TAG, "Error in checking time");
                                        timer = (Configuration.SyncFreq * 60 * 1000);
                                    }
                                }
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error in getting time thread: " + e.getMessage());
                            // ERROR_TIMER applies to failures outside the time parsing, such as
                            // reading preferences, the native call or a null reply.
                            timer = Constants.ERROR_TIMER;
                        }
                        try {
                            Logd(TAG, "Get Time sleeping for " + timer + " ms");
                            // The reload comes after timer has been computed, so new SyncFreq or
                            // retryTimer values only affect the next pass, not the sleep that
                            // follows.
                            Configuration.loadConfigurations();
                            Thread.sleep(timer);
                        } catch (InterruptedException e1) {
                            Loge(TAG, "Error Sleeping in get time");
                        }
                    }

                }
            });
            t.start();
        }
    }

    private native String getTime(String append_url);

}
