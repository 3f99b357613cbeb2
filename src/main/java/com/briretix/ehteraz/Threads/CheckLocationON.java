/*
 * Watches whether the GPS location provider is enabled while the user is registered.
 * checkLocationStatus starts one polling thread per process. On each pass with GPS off, it may
 * report a breach through the native logLocationBreach, then wakes the screen and posts a
 * notification that opens MainActivity. On each pass with GPS on, it may report the end through
 * logLocationBreachOut. Both reports need Configuration.enableAlerts. Passes repeat every
 * CHECK_LOC_ENABLED ms while registered and every NON_REG_TIMER ms otherwise.
 */
package com.briretix.ehteraz.Threads;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CheckLocationON {
    private String TAG = CheckLocationON.class.getSimpleName();
    private Context mContext;

    /**
     * Every pass assigns it before sleeping, so the initial 1000 ms is never used.
     */
    private int timer = 1000;

    public static boolean threadStarted = false;

    public CheckLocationON(Context context){
        this.mContext= context;
    }
    public void checkLocationStatus() {
        if (!threadStarted) {
            threadStarted = true;
            Thread locationThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (preferences.getBoolean(Constants.REG_PREF, false)) {

                                // The pending intent is rebuilt on every registered pass, even
                                // when GPS is on. Request code 0 with FLAG_UPDATE_CURRENT keeps
                                // reusing the same one.
                                Intent myIntent = new Intent(mContext, MainActivity.class);
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
                                stackBuilder.addNextIntentWithParentStack(myIntent);

                                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                                // Only the GPS provider counts. Network-based location being on
                                // does not stop the alert.
                                boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                                if (!gpsEnable) {
                                    // The breach is reported on every pass while GPS stays off,
                                    // not only when it changes, and the same holds for the
                                    // breach-out call while GPS is on.
                                    if (Configuration.enableAlerts) {
                                        Calendar calendar = Calendar.getInstance();
                                        Date currentDate = calendar.getTime();
                                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us")).format(currentDate);
                                        // Date and time are joined by T instead of a space, so the
                                        // time part follows the T.
                                        date = date.replaceAll(" ", "T");
                                        logLocationBreach(date);
                                    }
                                    // GPS is off: wake the screen and ask the user to enable location
                                    NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(mContext);
                                    KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                                    KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("IN");
                                    keyguardLock.disableKeyguard();
                                    PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EHTERAZ::EhterazLock");
                                    // The lock is not reference-counted, so the later second
                                    // acquire adds nothing, and one release frees it.
                                    wakeLock.setReferenceCounted(false);
                                    wakeLock.acquire();
                                    
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "notification_id")
                                            .setSmallIcon(R.drawable.not_icon)
                                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                            .setContentTitle("Location Enable")
                                            .setContentText("EHTERAZ requires Location to be enabled")
                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                            .setDefaults(Notification.DEFAULT_SOUND)
                                            .setAutoCancel(false)
                                            .setContentIntent(resultPendingIntent)
                                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                            .addAction(R.drawable.not_icon, "Open", resultPendingIntent);
                                    // This uses the same channel id as the update notification, so
                                    // whichever class runs last sets the channel description.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        String notCHid = "notification_id";
                                        CharSequence notName = "Ehteraz";
                                        String notDes = "Ehteraz Location";
                                        int imp = NotificationManager.IMPORTANCE_DEFAULT;
                                        NotificationChannel channelNot = new NotificationChannel(notCHid, notName, imp);
                                        channelNot.setDescription(notDes);
                                        NotificationManager notificationManager2 = mContext.getSystemService(NotificationManager.class);
                                        notificationManager2.createNotificationChannel(channelNot);
                                        builder.setChannelId(notCHid);
                                    }

                                    wakeLock.acquire();

                                    mNotificationManagerCompat.notify(Constants.LOCATION_NOTIFICATION, builder.build());
                                    wakeLock.release();
                                    keyguardLock.reenableKeyguard();

                                } else {

                                    OrbisLogging.Logd(TAG, "Location On");

                                    if (Configuration.enableAlerts) {
                                        Calendar calendar = Calendar.getInstance();
                                        Date currentDate = calendar.getTime();
                                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us")).format(currentDate);
                                        date = date.replaceAll(" ", "T");
                                        logLocationBreachOut(date);
                                    }
                                }

                                timer = Constants.CHECK_LOC_ENABLED;

                            } else {

                                timer = Constants.NON_REG_TIMER;

                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error in Config thread: " + e.getMessage());
                            // After an error, the loop keeps the registered interval rather than
                            // the unregistered one.
                            timer = Constants.CHECK_LOC_ENABLED;
                        }


                        try {
                            OrbisLogging.Logd(TAG, "Check Location sleep for " + timer + " ms");
                            Thread.sleep(timer);

                        } catch (InterruptedException e) {
                            OrbisLogging.Loge(TAG, "Error Sleeping in config");

                        }
                    }
                }
            });
            locationThread.start();
        }
    }

    private native void logLocationBreach(String date);

    private native void logLocationBreachOut(String date);

}
