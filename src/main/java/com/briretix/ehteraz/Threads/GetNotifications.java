/*
 * Runs one background loop that, for a registered device with a loaded key, gets a notification
 * list from getDBNot and the server's list for the current QID, visa or document, both through
 * native calls. checkAndDisplayNot splits both lists into objects with string searches, and for
 * each server entry whose notID is not in the getDBNot list, showNewNot posts a system
 * notification that opens MainActivity. A "KEYERROR" server reply skips the comparison. The loop
 * waits PersonVarFrequency minutes after a registered pass and NON_REG_TIMER otherwise, and
 * getNotifications starts it only while the static threadStarted is false.
 */
package com.briretix.ehteraz.Threads;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.briretix.ehteraz.Utils.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;

public class GetNotifications {
    private String TAG = GetNotifications.class.getSimpleName();
    private Context mContext;
    /**
     * Milliseconds to sleep after each pass; every branch of the loop body, and the catch, sets it
     * before the sleep.
     */
    private int timer = 1000;
    /**
     * Static, so one loop is started across all instances; nothing here clears it.
     */
    public static boolean threadStarted = false;

    public GetNotifications(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Native calls return the notification lists as text; the server calls take the base URL and
     * the identity, and getDBNot takes nothing.
     */
    private native String getQIDNot(String url, String qid);
    private native String getVisaNot(String url, String visa);
    private native String getDBNot();
    private native String getDocNot(String url, String doc, String doctype);

    public void getNotifications() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(true) {
                        try {
                            String serverNot = "";
                            threadStarted = true;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if (prefs.getBoolean(Constants.REG_PREF, false)
                                    && Configuration.key != null) {
                                // The getDBNot list is fetched on every registered pass, whichever
                                // identity type is in use.
                                String dbNot = getDBNot();
                                if (prefs.getBoolean(Constants.IS_QID_PREF, true)) {
                                    String qid = prefs.getString(Constants.QID_PREF, "0000");
                                    // Only QIDs listed in bypass_IDs go to bypass_url; the visa
                                    // and document calls always use url.
                                    if (Constants.bypass_IDs.contains(qid)) {
                                        serverNot = getQIDNot(Constants.bypass_url, qid);
                                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                                    }else {
                                        serverNot = getQIDNot(Constants.url, qid);
                                    }
                                } else {
                                    if (!prefs.getBoolean(Constants.IS_DOC_PREF, false)) {
                                        String visa = prefs.getString(Constants.VISA_PREF, "0000");
                                        serverNot = getVisaNot(Constants.url, visa);
                                    } else {
                                        String doc_number = prefs.getString(Constants.DOC_PREF, "0000");
                                        String doctype = prefs.getString(Constants.DOC_TYPE_PREF, "0");
                                        serverNot = getDocNot(Constants.url, doc_number, doctype);
                                    }
                                }
                                // On "KEYERROR" only a log line is written; the pass still ends
                                // with the normal interval below.
                                if (serverNot.equalsIgnoreCase("KEYERROR")) {
                                    OrbisLogging.Logd(TAG, "Key error.... requested new Key");
                                } else {
                                    checkAndDisplayNot(dbNot, serverNot);
                                }
                                // e.g. PersonVarFrequency 10 gives 10 * 60 * 1000 = 600000 ms.
                                timer = Configuration.PersonVarFrequency * 60 * 1000;
                            } else {
                                timer = Constants.NON_REG_TIMER;
                            }
                        } catch (Exception e) {
                            OrbisLogging.Loge(TAG, "Error getting notifications: " + e.getMessage());
                            timer = Configuration.PersonVarFrequency * 60 * 1000;
                        }
                        try {
                            OrbisLogging.Logd(TAG, "Get Notifications sleeping for " + timer + " ms");
                            Thread.sleep(timer);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Either list shorter than 5 characters counts as empty and shows nothing; an empty getDBNot
     * list therefore also suppresses every server notification.
     */
    private void checkAndDisplayNot(String dbNot, String serverNot) {
        if ((dbNot.length()) < 5) {
            return;
        } else {
            if ((serverNot.length()) < 5) {
                return;
            }
        }
        // Splitting on a comma followed by an opening brace (escaped for the regex) gives one
        // object per piece; text before the first object stays on the first piece, which does no
        // harm because fields are found by key name.
        String[] dbNots = dbNot.split(",\\{");
        ArrayList<NotificationData> dbNotsArray = new ArrayList<>();
        HashMap<String, NotificationData> hTableDB = new HashMap<>();
        for (String singleNot : dbNots) {
            // Each value is cut from just after its key to the start of the next key, so parsing
            // relies on the key order notID, notName, notNameArabic, notContentArabic,
            // notContentEnglish, notStatus, then notTypeName, notDate and a closing brace; e.g.
            // "notID":42,"notName" gives 42, the +7 being the length of notID plus its quote and
            // colon.
            String notidDB = singleNot.substring(singleNot.indexOf("notID\":") + 7, singleNot.indexOf(",\"notName"));
            String notnameDB = singleNot.substring(singleNot.indexOf("notName\":") + 9, singleNot.indexOf(",\"notNameArabic"));
            String nottitleADB = singleNot.substring(singleNot.indexOf("notNameArabic\":") + 15, singleNot.indexOf(",\"notContentArabic"));
            String notbodyADB = singleNot.substring(singleNot.indexOf("notContentArabic\":") + 18, singleNot.indexOf(",\"notContentEnglish"));
            String notbodyEDB = singleNot.substring(singleNot.indexOf("notContentEnglish\":") + 19, singleNot.indexOf(",\"notStatus"));
            String notTypeDB = singleNot.substring(singleNot.indexOf("notTypeName\":") + 13, singleNot.indexOf(",\"notDate"));
            String notDateDB = singleNot.substring(singleNot.indexOf("notDate\":") + 9, singleNot.indexOf("}"));
            // Keeps the text between the first and last double quote and trims it, e.g. a raw
            // value of a space, "Alert" and a space becomes Alert; notID is not unquoted, but both
            // lists are cut the same way, so their keys still compare equal.
            notnameDB = notnameDB.substring(notnameDB.indexOf("\"") + 1, notnameDB.lastIndexOf("\"")).trim();
            nottitleADB = nottitleADB.substring(nottitleADB.indexOf("\"") + 1, nottitleADB.lastIndexOf("\"")).trim();
            notbodyADB = notbodyADB.substring(notbodyADB.indexOf("\"") + 1, notbodyADB.lastIndexOf("\"")).trim();
            notbodyEDB = notbodyEDB.substring(notbodyEDB.indexOf("\"") + 1, notbodyEDB.lastIndexOf("\"")).trim();
            notTypeDB = notTypeDB.substring(notTypeDB.indexOf("\"") + 1, notTypeDB.lastIndexOf("\"")).trim();
            notDateDB = notDateDB.substring(notDateDB.indexOf("\"") + 1, notDateDB.lastIndexOf("\""));
            // Every letter T becomes a space, which turns an ISO-style date and time separator
            // into a space.
            notDateDB = notDateDB.trim().replace("T", " ");

            NotificationData dbNot_Ndata = new NotificationData();
            dbNot_Ndata.id = notidDB;
            dbNot_Ndata.date = notDateDB;
            dbNot_Ndata.notA = notbodyADB;
            dbNot_Ndata.note = notbodyEDB;
            dbNot_Ndata.title = notnameDB;
            dbNot_Ndata.titlea = nottitleADB;
            dbNot_Ndata.type = notTypeDB;
            dbNotsArray.add(dbNot_Ndata);
            // hTableDB is the lookup set for the server loop; with a repeated notID the last
            // object wins.
            hTableDB.put(notidDB, dbNot_Ndata);
        }
        String[] serverNots = serverNot.split(",\\{");
        // Keyed by notID, so server objects that repeat an ID give only one notification.
        HashMap<String, NotificationData> newHTable = new HashMap<>();

        // Collect server notifications not yet stored locally
        for (String singleNot : serverNots) {
            String notid = singleNot.substring(singleNot.indexOf("notID\":") + 7, singleNot.indexOf(",\"notName"));

            // Only IDs missing from the getDBNot list are parsed in full; known ones cost a single
            // substring.
            if (!hTableDB.containsKey(notid)) {
                String notname = singleNot.substring(singleNot.indexOf("notName\":") + 9, singleNot.indexOf(",\"notNameArabic"));
                String nottitleA = singleNot.substring(singleNot.indexOf("notNameArabic\":") + 15, singleNot.indexOf(",\"notContentArabic"));
                String notbodyA = singleNot.substring(singleNot.indexOf("notContentArabic\":") + 18, singleNot.indexOf(",\"notContentEnglish"));
                String notbodyE = singleNot.substring(singleNot.indexOf("notContentEnglish\":") + 19, singleNot.indexOf(",\"notStatus"));
                String notType = singleNot.substring(singleNot.indexOf("notTypeName\":") + 13, singleNot.indexOf(",\"notDate"));
                String notDate = singleNot.substring(singleNot.indexOf("notDate\":") + 9, singleNot.indexOf("}"));
                notname = notname.substring(notname.indexOf("\"") + 1, notname.lastIndexOf("\"")).trim();
                nottitleA = nottitleA.substring(nottitleA.indexOf("\"") + 1, nottitleA.lastIndexOf("\"")).trim();
                notbodyA = notbodyA.substring(notbodyA.indexOf("\"") + 1, notbodyA.lastIndexOf("\"")).trim();
                notbodyE = notbodyE.substring(notbodyE.indexOf("\"") + 1, notbodyE.lastIndexOf("\"")).trim();
                notType = notType.substring(notType.indexOf("\"") + 1, notType.lastIndexOf("\"")).trim();
                notDate = notDate.substring(notDate.indexOf("\"") + 1, notDate.lastIndexOf("\""));
                notDate = notDate.trim().replace("T", " ");

                NotificationData nData = new NotificationData();
                nData.id = notid;
                nData.date = notDate;
                nData.notA = notbodyA;
                nData.note = notbodyE;
                nData.title = notname;
                nData.titlea = nottitleA;
                nData.type = notType;

                newHTable.put(notid, nData);
            }
        }
        // HashMap order is unspecified, so notifications are not posted in server order; each uses
        // the same notification ID, so a later one replaces the earlier one on screen.
        for (String key : newHTable.keySet()) {
            NotificationData data = newHTable.get(key);
            showNewNot(data.title, data.titlea);
        }

    }

    /**
     * Posts one notification with a bilingual title; called once per new server entry from
     * checkAndDisplayNot.
     */
    public void showNewNot(String notificationTitle, String notificationTitleArabic) {
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and updates the same
        // PendingIntent rather than creating a new one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

        // The keyguard is disabled and a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
        // screen on while the notification is posted.
        KeyguardManager keyGuard = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyLock = keyGuard.newKeyguardLock("IN");
        keyLock.disableKeyguard();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EHTERAZ::EhterazLock");
        // Not reference-counted, so the single release below frees the lock even though acquire is
        // called twice.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // One ID is used for the builder and for the channel, which ties the notification to the
        // channel made below.
        String id = "notification_id";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, id)
                .setSmallIcon(R.drawable.not_icon)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(notificationTitle + " / " + notificationTitleArabic)
                .setContentText("New Notification / إشعار جديد")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(false)
                .setContentIntent(resultPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.not_icon, "Open", resultPendingIntent);

        // Channels exist from API 26 on; on older versions the channel ID given to the builder is
        // ignored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, "Ehteraz", importance);
            channel.setDescription("Ehteraz Location");
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager channelManager = mContext.getSystemService(NotificationManager.class);
            channelManager.createNotificationChannel(channel);
            builder.setChannelId(id);
        }
        wakeLock.acquire();
        // Posting under the fixed BGND_NOTIFICATION ID replaces any earlier notification with that
        // ID.
        notificationManager.notify(Constants.BGND_NOTIFICATION, builder.build());
        wakeLock.release();
        // The keyguard is re-enabled only after the notification has been posted and the wake lock
        // freed.
        keyLock.reenableKeyguard();
    }

}
