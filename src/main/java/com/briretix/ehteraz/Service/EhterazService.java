/*
 * Runs as a foreground service that, on each start request, posts a persistent status notification
 * and then calls a fixed sequence of helper tasks, each built with the application context.
 * startOrbis asks the system to start it, and onStartCommand calls updateNotification before
 * anything else so that startForeground runs early. Configuration is fetched and loaded first,
 * then there is a one-second pause, then the remaining tasks follow with 50 ms gaps. The static
 * bind helpers wrap Context binding against this class.
 */
package com.briretix.ehteraz.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Threads.BLEScanner;
import com.briretix.ehteraz.Threads.BLETransmitter;
import com.briretix.ehteraz.Threads.CheckAppUpdate;
import com.briretix.ehteraz.Threads.CheckCredentials;
import com.briretix.ehteraz.Threads.CheckLocationON;
import com.briretix.ehteraz.Threads.GetConfigurations;
import com.briretix.ehteraz.Threads.GetConfinementDetails;
import com.briretix.ehteraz.Threads.GetGeoSyncStatus;
import com.briretix.ehteraz.Threads.GetNotifications;
import com.briretix.ehteraz.Threads.GetPhoneStatus;
import com.briretix.ehteraz.Threads.GetStatistics;
import com.briretix.ehteraz.Threads.GetTime;
import com.briretix.ehteraz.Threads.GetVaccinationDetails;
import com.briretix.ehteraz.Threads.LoadConfig;
import com.briretix.ehteraz.Threads.LogHeartBeat;
import com.briretix.ehteraz.Threads.PushContactsToDB;
import com.briretix.ehteraz.Threads.SyncConfBreach;
import com.briretix.ehteraz.Threads.SyncGeoLocation;
import com.briretix.ehteraz.Threads.SyncHeartBeat;
import com.briretix.ehteraz.Threads.SyncLocationOffBreach;
import com.briretix.ehteraz.Threads.SyncProximity;

/*****************************************************************************************
 * class responsible for initiating and running all threads needed for EhterazService
 *****************************************************************************************/
public class EhterazService extends Service {
    private static String TAG = EhterazService.class.getSimpleName();

    /**
     * Channel id shared by the NotificationChannel created on Android O and later and by the
     * NotificationCompat builder; both must use the same value for the notification to land in
     * that channel.
     */
    private final String CHANNEL_ID = "status";
    /**
     * Id passed to startForeground; posting again with the same id replaces the status
     * notification instead of adding a second one.
     */
    public final int NOTIFICATION_ID = 1;
    private final EhterazService.ServiceControl mBinder = new EhterazService.ServiceControl();

    public EhterazService() {
    }

    /**
     * BIND_AUTO_CREATE makes the system create the service if it is not running, so binding alone
     * triggers onCreate even without a start command.
     */
    public static void bindService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, EhterazService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must be given the same ServiceConnection that was passed to bindService.
     */
    public static void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }


    /**
     * Binding yields no IBinder, so clients get no interface into the service through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class ServiceControl extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OrbisLogging.Logd(TAG, "Create");
    }
    /*****************************************************************************************
     * prepares all threads needed for the EhterazService
     *****************************************************************************************/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first because a service launched through startForegroundService must call
        // startForeground shortly after starting, or the system stops it with an error.
        updateNotification();
        OrbisLogging.Logd(TAG, "Started Service");
        // Each start request repeats the whole sequence with new task objects, because nothing
        // here checks whether the tasks were already started.
        Context context = getApplicationContext();
        // Configuration is fetched and then loaded before the other tasks, and the one-second
        // sleep after them delays the Bluetooth transmitter and scanner.
        new GetConfigurations(context).getConfigThread();
        new LoadConfig(context).getConfigThread();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new BLETransmitter(context).transmitThread();
        new BLEScanner(context).scanThread();
        // From here each task is followed by a 50 ms pause; 13 such pauses plus the 1000 ms above
        // keep this method busy for about 1650 ms before it returns.
        new GetVaccinationDetails(context).getDetails();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetNotifications(context).getNotifications();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetStatistics(context).getStatistics();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetConfinementDetails(context).getDetails();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new SyncConfBreach(context).sync();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetGeoSyncStatus(context).getGeoStatus();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new CheckLocationON(context).checkLocationStatus();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new SyncLocationOffBreach(context).sync();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new LogHeartBeat(context).logBeat();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new SyncHeartBeat(context).sync();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new SyncGeoLocation(context).sync();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new PushContactsToDB(context).pushAll();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new SyncProximity(context).sync();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The last four tasks are called back to back, with no pause between them.
        new CheckAppUpdate(context).checkUpdate();
        new GetPhoneStatus(context).getStatus();
        new GetTime(context).getTimeThread();
        new CheckCredentials(context).checkCredentials();
        // START_NOT_STICKY tells the system not to recreate the service after it is killed, so it
        // runs again only when another start request is sent.
        return START_NOT_STICKY;
    }

    /*****************************************************************************************
     * used to update the notification status
     *****************************************************************************************/
    private void updateNotification(){

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0
        // before this one is created, so tapping the notification opens MainActivity through the
        // newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Notification channels exist only from Android O onward; older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.not_channel_name);
            String description = getString(R.string.not_channel_description);
            // IMPORTANCE_LOW shows the status without making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a duplicate, so repeating
            // this on every start leaves a single channel.
            notificationManager.createNotificationChannel(channel);
        }

        String title = getString(R.string.app_name);
        String status =  getString(R.string.not_status_rege);

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notBuilder.setSmallIcon(R.drawable.not_icon)
                .setContentTitle(title)
                .setContentText(status)
                .setContentIntent(pendingIntent);
        // Promotes the service to the foreground with this notification, which must happen within
        // the time limit after startForegroundService.
        startForeground(NOTIFICATION_ID, notBuilder.build());
    }

    /*****************************************************************************************
     * responsible for launching the service
     * @param context application context
     *****************************************************************************************/
    public static void startOrbis(Context context) {
        OrbisLogging.Logd(TAG, ">>>>>>>>>> STARTED ORBIS");
        // ContextCompat calls startForegroundService on Android O and later and plain startService
        // on earlier versions, which is why onStartCommand must reach startForeground.
        ContextCompat.startForegroundService(context, new Intent(context, EhterazService.class));

    }
}
