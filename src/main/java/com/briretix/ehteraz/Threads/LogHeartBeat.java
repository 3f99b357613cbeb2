/*
 * Records an hourly heartbeat once the device is registered. A startup thread polls the
 * registration flag; when the flag is set, it schedules a MyTimeTask on the shared Timer for the
 * start of the next hour and leaves its loop. Each MyTimeTask writes the current timestamp through
 * the native logBeatDB when Configuration.enableHB is on, then schedules the next task for the
 * following hour on the same Timer, so the chain continues on the Timer's thread. The static
 * threadStarted flag lets logBeat start the startup thread only once.
 */
package com.briretix.ehteraz.Threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.briretix.ehteraz.Logging.OrbisLogging.Logd;
import static com.briretix.ehteraz.Logging.OrbisLogging.Loge;

public class LogHeartBeat {
    private String TAG = LogHeartBeat.class.getSimpleName();

    private Context mContext;
    /**
     * Sleep in milliseconds between the startup thread's registration checks; it stays at one
     * second only until the first unregistered or failed pass.
     */
    private int sleepTimer = 1 * 1000;
    /**
     * One Timer runs every MyTimeTask in turn on its own background thread, and MyTimeTask reaches
     * it through the enclosing instance.
     */
    private Timer timer = new Timer();
    public static boolean threadStarted = false;

    public LogHeartBeat(Context mContext) {
        this.mContext = mContext;

    }

    public void logBeat() {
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
                                Calendar curTime = Calendar.getInstance();
                                curTime.add(Calendar.HOUR, 1);
                                // Rounds to the top of the next hour: at 14:37:25, adding one hour
                                // gives 15:37:25, and removing 37 minutes and 25 seconds gives
                                // 15:00:00. Milliseconds are not cleared, so the time falls within
                                // the first second of that hour.
                                curTime.add(Calendar.MINUTE, curTime.get(Calendar.MINUTE) * -1);
                                curTime.add(Calendar.SECOND, curTime.get(Calendar.SECOND) * -1);
                                Date nextTime = curTime.getTime();
                                Logd(TAG, "log Beat at " + nextTime);
                                timer.schedule(new MyTimeTask(), nextTime);
                                // Leaves the while loop so the startup thread ends; from here on
                                // the Timer alone keeps the hourly chain going.
                                break;
                            } else {
                                sleepTimer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            Loge(TAG, "Error Logging Beat: " + e.getMessage());
                            sleepTimer = Constants.NON_REG_TIMER;
                        }

                        try {
                            Logd(TAG, "LogHeartBeat sleeping for " + String.valueOf(sleepTimer) + " ms");
                            Thread.sleep(sleepTimer);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Runs on the Timer's thread and holds a partial wake lock so the CPU keeps running for the
     * beat.
     */
    private class MyTimeTask extends TimerTask {
        @Override
        public void run() {

            try {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EHTERAZ::EhterazLock");
                wakeLock.acquire();
                Calendar calendar = Calendar.getInstance();
                Date curTime = calendar.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                String beatTime = dateFormat.format(curTime);
                // Turns the "yyyy-MM-dd HH:mm:ss" output into the "yyyy-MM-ddTHH:mm:ss" shape
                // passed to logBeatDB.
                beatTime = beatTime.replaceAll(" ", "T");
                // When enableHB is off no beat is written, but the next task is still scheduled,
                // so turning it on later resumes logging at the next hour.
                if (Configuration.enableHB) {
                    logBeatDB(beatTime);
                }
                // schedule the next beat at the start of the next hour
                calendar.add(Calendar.HOUR, 1);
                calendar.add(Calendar.MINUTE, calendar.get(Calendar.MINUTE) * -1);
                calendar.add(Calendar.SECOND, calendar.get(Calendar.SECOND) * -1);
                curTime = calendar.getTime();
                Logd(TAG, "Beat at " + curTime);
                timer.schedule(new MyTimeTask(), curTime);
                // The wake lock is held from acquisition until the next task has been scheduled.
                wakeLock.release();

            } catch (Exception e) {
                // An exception thrown before the schedule call leaves no next task queued, which
                // ends the hourly chain.
                Loge(TAG, e.getMessage());
            }
        }
    }

    private native void logBeatDB(String timestamp);

}
