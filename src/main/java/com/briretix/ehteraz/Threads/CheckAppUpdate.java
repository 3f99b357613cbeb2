/*
 * Runs a once-a-day background check for a newer release and posts a notification when one is
 * found. checkUpdate starts one polling thread per process, which waits until registration is
 * recorded in the default shared preferences. It then schedules a MyTimeTask1 on the Timer for 24
 * hours after the last stored check time, with minutes and seconds cleared, and exits. Each
 * MyTimeTask1 stores the current time as the last check and fetches a JSON release list through
 * the native getBuild. It compares the first Android entry against the built-in version constants
 * and chains the next task a day later. showUpdateNotification wakes the device and posts the
 * alert.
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
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckAppUpdate {

    private String TAG = CheckAppUpdate.class.getSimpleName();
    /**
     * A single Timer shared by every MyTimeTask1 of this instance, because each task schedules its
     * successor on it.
     */
    private Timer timer = new Timer();
    /**
     * The sleep between polls while unregistered starts at 1000 ms and becomes NON_REG_TIMER after
     * the first unregistered pass or error.
     */
    int sleepTimer = 1000;
    /**
     * Static, so all instances share it. Once checkUpdate has set it, later checkUpdate calls start
     * nothing.
     */
    public static boolean threadStarted = false;

    private Context mContext;
    SharedPreferences preferences;

    /**
     * Preferences are fetched once here and read later from the polling thread.
     */
    public CheckAppUpdate(Context context) {
        this.mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Because threadStarted is static, only the first call in the process starts a thread, and
     * that thread ends through break as soon as the first MyTimeTask1 is scheduled.
     */
    public void checkUpdate() {
        if (!threadStarted) {
            threadStarted = true;
            Thread getAppUpdateThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            threadStarted = true;
                            if (preferences.getBoolean(Constants.REG_PREF, false)) {

                                Calendar calendar = Calendar.getInstance();
                                // MyTimeTask1 writes DATE_PREF in the same pattern, so this parse
                                // only succeeds while both formats match.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                String regDate = simpleDateFormat.format(calendar.getTime());

                                // When no check time has been stored yet, the current time is the
                                // default, so the first check fires about a day after registration
                                // is first seen.
                                String valCheakUpdate = preferences.getString(Constants.DATE_PREF, regDate);
                                OrbisLogging.Logd(TAG, valCheakUpdate);

                                // Next check: 24 hours after the last one, on the full hour
                                calendar.setTime(simpleDateFormat.parse(valCheakUpdate));
                                // Example: a last check at 14:37:20 gives 14:37:20 next day after
                                // adding 24 hours. Subtracting 37 minutes and 20 seconds then
                                // gives 14:00:00 next day.
                                calendar.add(Calendar.HOUR, 24);
                                calendar.add(Calendar.MINUTE, calendar.get(Calendar.MINUTE) * -1);
                                calendar.add(Calendar.SECOND, calendar.get(Calendar.SECOND) * -1);
                                Date checkDate = calendar.getTime();
                                OrbisLogging.Logd(TAG, "Check build at " + checkDate);

                                // Timer.schedule with a Date already in the past runs the task at
                                // once, so an overdue check happens right away.
                                timer.schedule(new MyTimeTask1(), checkDate);
                                break;
                            } else {
                                sleepTimer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception ex) {
                            // A DATE_PREF value that does not parse lands here, and the loop
                            // retries after NON_REG_TIMER without ever scheduling a task.
                            OrbisLogging.Loge(TAG, "Error getting notifications: " + ex.getMessage());
                            sleepTimer = Constants.NON_REG_TIMER;
                        }
                        try {

                            OrbisLogging.Logd(TAG, "Get Statistics sleeping for " + sleepTimer + " ms");
                            Thread.sleep(sleepTimer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            getAppUpdateThread.start();
        }
    }


    private native String getBuild(String url);


    /**
     * One daily check. On most failures it still schedules its successor, so the chain continues
     * day after day.
     */
    private class MyTimeTask1 extends TimerTask {
        public void run() {
            Calendar calendar = null;
            try {

                calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));

                // The run time is saved before the fetch, so the next start of checkUpdate anchors
                // on this run even if the fetch or parse fails.
                final String newCheckDate = simpleDateFormat.format(currentDate);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(Constants.DATE_PREF, newCheckDate);
                // commit writes synchronously, so the value is on disk before the network call.
                editor.commit();

                try{
                    String jsonResponse;
                    // If no entry has typeOfPhone "A", these defaults go into the comparison,
                    // which gives a combined value of 1000000000.0.
                    String MajorResponse="0",MinorResponse="0",ReleaseNumberResponse="100000000";

                    String  qid = preferences.getString(Constants.QID_PREF, "0000");

                    // Identities listed in bypass_IDs are sent to bypass_url instead of url.
                    if (Constants.bypass_IDs.contains(qid)) {
                        jsonResponse = getBuild(Constants.bypass_url);
                        OrbisLogging.Logd(TAG,"Bypassing moi address");
                    } else {
                        jsonResponse = getBuild(Constants.url);
                    }


                    // A response that is not a JSON array throws here and is caught by the middle
                    // catch. The comparison is skipped, but the next task is still scheduled.
                    JSONArray jsonArray =new JSONArray(jsonResponse);
                    try{

                        int len=jsonArray.length();
                        JSONObject jsonObject;

                        // Use the first Android entry of the release list
                        for(int i=0;i<len;i++){

                            jsonObject= jsonArray.getJSONObject(i);

                            // getString throws if a key is missing, which skips the comparison
                            // through the inner catch.
                            String type=jsonObject.getString("typeOfPhone");


                            if(type.equalsIgnoreCase("A")){
                                ReleaseNumberResponse=jsonObject.getString("ReleaseNumber");
                                MajorResponse=jsonObject.getString("ReleaseMajor");
                                MinorResponse=jsonObject.getString("ReleaseMinor");

                                OrbisLogging.Logd(TAG,"Type: "+type);
                                OrbisLogging.Logd(TAG,"Rel: "+ReleaseNumberResponse);
                                OrbisLogging.Logd(TAG,"Major: "+MajorResponse);
                                OrbisLogging.Logd(TAG,"Minor: "+MinorResponse);
                                break;}


                        }
                        // The combined value is release × 10 + major + minor / 100. For example,
                        // release 3, major 2 and minor 5 give 30 + 2 + 0.05 = 32.05. The ordering
                        // only holds while major stays below 10 and minor below 100. A non-numeric
                        // field throws NumberFormatException, which the inner catch handles.
                        double ver=(Integer.parseInt(ReleaseNumberResponse)*10.0)+(Integer.parseInt(MajorResponse)*1.0)+(Integer.parseInt(MinorResponse)/100.0);
                        double currentVer=(Constants.BUILD_VERSION*10.0)+(Constants.MAJOR_VERSION*1.0)+(Constants.MINOR_VERSION/100.0);

                        if (ver>currentVer) {
                            OrbisLogging.Logd(TAG,"App Need Update");
                            showUpdateNotification();
                        }
                    }
                    catch (Exception ex){
                        OrbisLogging.Loge(TAG, ex.getMessage());
                    }

                }
                catch (Exception ex){
                    OrbisLogging.Loge(TAG, ex.getMessage());
                }

            } catch (Exception ex) {
                OrbisLogging.Loge(TAG, ex.getMessage());
                return;
            }


            try {
                // The calendar still holds this run's start time. The next run is 24 hours later
                // on the full hour, with milliseconds left as they were.
                calendar.add(Calendar.HOUR, 24);
                calendar.add(Calendar.MINUTE, calendar.get(Calendar.MINUTE) * -1);
                calendar.add(Calendar.SECOND, calendar.get(Calendar.SECOND) * -1);
                Date checkDate = calendar.getTime();
                OrbisLogging.Logd(TAG, "check Update at " + checkDate);

                // A fresh task is needed because a TimerTask that has already been scheduled
                // cannot be scheduled again.
                timer.schedule(new MyTimeTask1(), checkDate);
            } catch (Exception ex) {
                OrbisLogging.Loge(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Wakes the screen and dismisses the keyguard while it posts the update notification. Tapping it or
     * its Open action opens the store listing.
     */
    public void showUpdateNotification() {

        // Opens the store listing through a market URI and needs an app that handles that scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.moi.covid19"));

// Create the TaskStackBuilder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras.
        stackBuilder.addNextIntentWithParentStack(intent);
// Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(mContext);

        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("IN");
        // The keyguard stays disabled until reenableKeyguard at the end of this method.
        keyguardLock.disableKeyguard();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EHTERAZ::EhterazLock");
        // The lock is not reference-counted, so the second acquire below adds nothing, and the
        // single release frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "notification_id")
                .setSmallIcon(R.drawable.not_icon)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle("App Need Update")
                .setContentText("Ehteraz need To Be Updated")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.not_icon, "Open", resultPendingIntent);
        // Channels exist only from API 26 on. CheckLocationON registers the same channel id with
        // its own description, and re-creating a channel updates its name and description but
        // keeps its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notCHid = "notification_id";
            CharSequence notName = "Ehteraz";
            String notDes = "Ehteraz Update";
            int imp = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channelNot = new NotificationChannel(notCHid, notName, imp);
            channelNot.setDescription(notDes);
            NotificationManager notificationManager2 = mContext.getSystemService(NotificationManager.class);
            notificationManager2.createNotificationChannel(channelNot);
            builder.setChannelId(notCHid);
        }
        wakeLock.acquire();
        // The fixed UPDATE_NOTIFICATION id means a later alert replaces an earlier one rather than
        // stacking.
        mNotificationManagerCompat.notify(Constants.UPDATE_NOTIFICATION, builder.build());
        wakeLock.release();
        keyguardLock.reenableKeyguard();

    }
}
