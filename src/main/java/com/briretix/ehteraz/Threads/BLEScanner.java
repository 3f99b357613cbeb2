/*
 * Runs a background loop that periodically scans for Bluetooth LE advertisements carrying a fixed
 * manufacturer prefix. Each payload is classified as normal, yellow or red by its UUID, and each
 * class is collected without duplicates for one scan window. When the window closes, the main
 * handler stops the scan, decodes major and minor from every collected payload and stores the
 * contact through DBAccess. Close yellow or red contacts may also start an AsyncTask that calls a
 * native verify function and raises a notification only when the result is "true". The loop, scan
 * state and the per-class lists are shared between the scanner thread, the scan callback and the
 * handler callbacks.
 */
package com.briretix.ehteraz.Threads;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;
import com.briretix.ehteraz.Utils.DBAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance owns the scan state and the three pairs of lists, but the started flag is static,
 * so only one scanner loop runs per process however many instances are built.
 */
public class BLEScanner {
    private static String TAG = BLEScanner.class.getSimpleName();
    private Context mContext;
    private BluetoothLeScanner mBleScanner;
    /**
     * Holds the payload strings (hex after the first four bytes) seen in the current window; index
     * i here always pairs with index i in beacons, and log() relies on that pairing.
     */
    private ArrayList<String> discoveries = new ArrayList<>();
    private ArrayList<String> discoveriesYellow = new ArrayList<>();
    private ArrayList<String> discoveriesRed = new ArrayList<>();
    private ArrayList<ScanResult> beacons = new ArrayList<>();
    private ArrayList<ScanResult> beaconsYellow = new ArrayList<>();
    private ArrayList<ScanResult> beaconsRed = new ArrayList<>();
    /**
     * Set by startScanning and cleared by stopBeaconScan, so a loop pass that arrives while a
     * window is still open does nothing.
     */
    private boolean mIsScanning = false;
    /**
     * Created in the constructor, so the delayed stop-and-log runnable runs on the looper of the
     * thread that built this object, not on the scanner thread.
     */
    private Handler mHandler ;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static and never reset once set, so scanThread starts its loop at most once per process.
     */
    public static boolean threadStarted;

    /**
     * Only captures the context, handler and default adapter; no scanning begins until scanThread
     * is called.
     */
    public BLEScanner(Context context) {
        mHandler = new Handler();
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A scanner loop already running is left as the only one.
        if (threadStarted) return;
        threadStarted = false;
    }
    /**
     * Starts an endless daemon-like loop; the flag is set before the thread starts so a second
     * call made immediately after will not start another loop.
     */
    public void scanThread() {
        //Here we start new background thread to check for BLE advertisements
        if (!threadStarted) {
            threadStarted = true;
            Thread scannerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Preferences are re-read on every pass, so registering or unregistering takes
                    // effect on the next iteration; any exception is printed and the loop goes on.
                    while (true) {
                        try {
                            threadStarted = true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean reg = preferences.getBoolean(Constants.REG_PREF, false);
                            //If the user is not registered, no need to scan
                            if (reg) {
                                startScanning();
                                //Sleep the thread for ScanFreq seconds
                                Thread.sleep(Configuration.ScanFreq * 1000);
                            } else {
                                //In case the user is not registered, sleep for NON_REG_TIMER
                                Thread.sleep(Constants.NON_REG_TIMER);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            scannerThread.start();
        }
    }
    /**
     * Opens one scan window; the matching stop and the log passes always come from the runnable
     * posted here, ScanTime seconds later.
     */
    private void startScanning() {
        if (mIsScanning) {
            return;
        }
        //Stop scanning after ScanTime seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopBeaconScan();
                log();
                logRed();
                logYellow();
            }
        }, Configuration.ScanTime*1000);
        //Start scanning
        OrbisLogging.Logd(TAG, "Started Scanning for beacon");
        mIsScanning = true;
        ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // If Bluetooth is off it is switched on, and the scanner is fetched after that request, on
        // every window.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // An empty data array filters on the manufacturer ID alone, so any payload from that
        // manufacturer reaches the callback and the finer checks happen in onScanResult.
        builder.setManufacturerData(76, new byte[0]); //0x4C is the apple company ID
        filters.add(builder.build());
        mBleScanner.startScan(filters, settings.build(), mScanCallback);
    }

    /**
     * Batch results and scan failures are ignored; only single results are classified.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // The raw scan record is split into AD structures, and only manufacturer-specific ones
            // are examined; one advertisement can yield more than one match.
            List<ADStructure> structures
                    = ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());
            for (ADStructure structure : structures) {
                //Parse the scanned byte for manufacturer data
                if (structure instanceof ADManufacturerSpecific) {
                    ADManufacturerSpecific manufacturerData = (ADManufacturerSpecific) structure;
                    byte[] data = manufacturerData.getData();
                    if (data == null) {
                        continue;
                    }
                    byte[] copy = Arrays.copyOfRange(data,0,data.length+1);
                    String hex = bytesToHex(copy);
                    hex = hex.toUpperCase();
                    // Fewer than 8 hex characters cannot hold the four-byte prefix, so
                    // substring(0, 8) below would throw.
                    if (hex.length() < 8) {
                        continue;
                    }
                    //Here hex should be the hex of scanned data
                    //Check if hex contains the regular, yellow or red UUID
                    String companyId = hex.substring(0,8);
                    String b = hex.substring(8);
                    // At least 42 hex characters (21 bytes) are required because log() later reads
                    // up to index 42; the first 32 characters become a UUID in 8-4-4-4-12 form,
                    // for example 32 characters "AAAAAAAABBBBCCCCDDDDEEEEEEEEEEEE" become
                    // AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE.
                    if (b.length()>=42) {
                        String uuid = b.substring(0, 8) + "-";
                        uuid += b.substring(8, 12) + "-";
                        uuid += b.substring(12, 16) + "-";
                        uuid += b.substring(16, 20) + "-";
                        uuid += b.substring(20, 32);
                        // The comparison ignores case, and a payload matching none of the three
                        // UUIDs is dropped silently.
                        if (companyId.equalsIgnoreCase("4C000215") && uuid.equalsIgnoreCase(Constants.normalUUID)) {
                            addScanResult(result, b);
                        } else if (companyId.equalsIgnoreCase("4C000215") && uuid.equalsIgnoreCase(Constants.yellowUUID)) {
                            addScanResultYellow(result, b);
                        } else if (companyId.equalsIgnoreCase("4C000215") && uuid.equalsIgnoreCase(Constants.redUUID)) {
                            addScanResultRed(result, b);
                        }
                    }
                }
            }
        }
    };



    /**
     * Each byte becomes two lower-case hex digits; a negative byte is formatted as its unsigned
     * value, so -1 gives "ff" and 10 gives "0a". A null array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02x", b));
        }
        return stringBuilder.toString();
    }

    /**
     * The scan is only stopped through the scanner when the adapter is on; either way the flag is
     * cleared so the next loop pass can open a new window.
     */
    private void stopBeaconScan() {
        if (!mIsScanning) {
            return;
        }
        OrbisLogging.Logd(TAG, "Stopping scan of beacons");
        OrbisLogging.Logd(TAG, "Re-scanning after: "+Configuration.ScanFreq*1000+"ms");
        mIsScanning = false;
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (mBleScanner != null) {
                mBleScanner.stopScan(mScanCallback);
            }
        }
    }
    /**
     * Deduplication is by the whole payload string, so the first ScanResult seen for a beacon in a
     * window is kept and its RSSI is the one stored. Both branches do the same thing, since
     * contains on an empty list is false.
     */
    private void addScanResult(ScanResult result, String b) {
        //This allows us to collect a list of all scanned devices within a certain timeframe
        if (discoveries.size() == 0) {
            discoveries.add(b);
            beacons.add(result);
        } else if (!discoveries.contains(b)) {
            discoveries.add(b);
            beacons.add(result);
        }
        OrbisLogging.Logd(TAG, "Added Result To Queue");
    }
    private void addScanResultRed(ScanResult result, String b) {
        //This allows us to collect a list of all scanned devices within a certain timeframe
        if (discoveriesRed.size() == 0) {
            discoveriesRed.add(b);
            beaconsRed.add(result);
        } else if (!discoveriesRed.contains(b)) {
            discoveriesRed.add(b);
            beaconsRed.add(result);
        }
        OrbisLogging.Logd(TAG, "Added Result To Red Queue");
    }
    private void addScanResultYellow(ScanResult result, String b) {
        //This allows us to collect a list of all scanned devices within a certain timeframe
        if (discoveriesYellow.size() == 0) {
            discoveriesYellow.add(b);
            beaconsYellow.add(result);
        } else if (!discoveriesYellow.contains(b)) {
            discoveriesYellow.add(b);
            beaconsYellow.add(result);
        }
        OrbisLogging.Logd(TAG, "Added Result To Yellow Queue");
    }
    /**
     * Walks the paired lists, decodes each payload and stores it, then empties both lists so the
     * next window starts fresh.
     */
    private void log() {
        //Here we log all collected devices
        for (int i = 0; i < discoveries.size(); i++) {
            String string = discoveries.get(i);
            ScanResult result = beacons.get(i);
            //Start logging major and minor
            int major = Integer.parseInt(string.substring(32, 36), 16);
            int minor = Integer.parseInt(string.substring(36, 40), 16);
            String sTxPower = string.substring(40, 42);
            int len = sTxPower.length();
            byte[] txPower = new byte[len / 2];
            for (int c = 0; c < len; c += 2) {
                txPower[c / 2] = (byte) ((Character.digit(sTxPower.charAt(c), 16) << 4)
                        + Character.digit(sTxPower.charAt(c + 1), 16));
            }

            // The timestamp is taken when the window is processed, not when the advertisement
            // arrived, so all contacts of one window get nearly the same time.
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-US"));
            String formattedDate = simpleDateFormat.format(currentTime);
            int rssi = result.getRssi();
            //Log these 4 values
            OrbisLogging.Logd(TAG, "Proximity FOUND: Major: " + major + " Minor: " + minor);
            // Called for each distinct beacon once per window; the stored RSSI comes from the
            // first sighting in that window.
            DBAccess.addUpdateContact(major, minor, formattedDate, rssi);
        }
        discoveries.clear();
        beacons.clear();
    }
    /**
     * Same decoding as log(), plus a distance test that may start a yellow notification task
     * before the contact is stored.
     */
    private void logYellow() {
        //Not Normal UUID
        for (int i = 0; i < discoveriesYellow.size(); i++) {
            String string = discoveriesYellow.get(i);
            ScanResult result = beaconsYellow.get(i);
            //Start logging major and minor
            int major = Integer.parseInt(string.substring(32, 36), 16);
            int minor = Integer.parseInt(string.substring(36, 40), 16);
            String sTxPower = string.substring(40, 42);
            int len = sTxPower.length();
            byte[] txPower = new byte[len / 2];
            for (int c = 0; c < len; c += 2) {
                txPower[c / 2] = (byte) ((Character.digit(sTxPower.charAt(c), 16) << 4)
                        + Character.digit(sTxPower.charAt(c + 1), 16));
            }
            byte b = txPower[0];
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-US"));
            String formattedDate = simpleDateFormat.format(currentTime);
            int rssi = result.getRssi();
            //Log these 4 values
            OrbisLogging.Logd(TAG, "Contact with Yellow: Major: " + major + " Minor: " + minor);
            // Estimated from the first-sighting RSSI only; a smaller value means closer.
            double distance = getDistance(rssi);
            if (distance<Configuration.Threshold) {
                // Notifications are throttled through Configuration.previousNot, which yellow and
                // red share: a new task starts only when now is later than previousNot plus five
                // minutes, or when no notification has yet been started.
                Calendar cal = Calendar.getInstance();
                if (Configuration.previousNot != null) {
                    cal.setTime(Configuration.previousNot);
                    cal.add(Calendar.MINUTE, 5);
                }
                Calendar now = Calendar.getInstance();
                if (Configuration.previousNot==null || now.compareTo(cal) > 0) {
                    // The time is recorded when the task is started, not when a notification is
                    // shown, so a failed or negative verification still blocks the next one for
                    // five minutes.
                    Configuration.previousNot = now.getTime();
                    new NotifyYellowTask(""+major,""+minor,formattedDate).execute();
                }
            }
            // The contact is stored whether or not it was close enough to notify.
            DBAccess.addUpdateYellowContact(major, minor, formattedDate, rssi);
        }
        discoveriesYellow.clear();
        beaconsYellow.clear();
    }
    /**
     * Same flow as logYellow but for the red list, starting NotifyRedTask and storing through
     * addUpdateRedContact.
     */
    private void logRed() {
        for (int i = 0; i < discoveriesRed.size(); i++) {
            String string = discoveriesRed.get(i);
            ScanResult result = beaconsRed.get(i);
            //Start logging major and minor
            int major = Integer.parseInt(string.substring(32, 36), 16);
            int minor = Integer.parseInt(string.substring(36, 40), 16);
            String sTxPower = string.substring(40, 42);
            int len = sTxPower.length();
            byte[] txPower = new byte[len / 2];
            for (int c = 0; c < len; c += 2) {
                txPower[c / 2] = (byte) ((Character.digit(sTxPower.charAt(c), 16) << 4)
                        + Character.digit(sTxPower.charAt(c + 1), 16));
            }
            byte b = txPower[0];
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-US"));
            String formattedDate = simpleDateFormat.format(currentTime);
            int rssi = result.getRssi();
            //Log these 4 values
            OrbisLogging.Logd(TAG, "Contact with Red: Major: " + major + " Minor: " + minor);
            double distance = getDistance(rssi);
            if (distance<Configuration.Threshold) {
                Calendar cal = Calendar.getInstance();
                if (Configuration.previousNot != null) {
                    cal.setTime(Configuration.previousNot);
                    cal.add(Calendar.MINUTE, 5);
                }
                Calendar now = Calendar.getInstance();
                if (Configuration.previousNot == null || now.compareTo(cal) > 0) {
                    Configuration.previousNot = now.getTime();

                    new NotifyRedTask("" + major, "" + minor, formattedDate).execute();
                }
            }
            DBAccess.addUpdateRedContact(major, minor, formattedDate, rssi);
        }
        discoveriesRed.clear();
        beaconsRed.clear();
    }

    /**
     * Log-distance model with a fixed reference of -69 and exponent Configuration.N; for N = 2,
     * rssi -69 gives 1.0, rssi -79 gives 10^(10/20) ≈ 3.16 and rssi -59 gives about 0.32.
     */
    private double getDistance(int rssi) {
        /*
        * RSSI = TxPower - 10 * n * lg(d)
        * TxPower = -69
        *
        * d = 10 ^ ((TxPower - RSSI) / (10 * n))
        */
        return Math.pow(10, (-69 - rssi) / (10.0 * Configuration.N));
    }
    /**
     * Created with major, minor and the formatted time of one yellow contact; res is written in
     * doInBackground and read in onProgressUpdate.
     */
    class NotifyYellowTask extends AsyncTask<Object, String, Void> {
        String major;
        String minor;
        String date;
        String res;

        NotifyYellowTask(String major, String minor,String date) {
            this.major = major;
            this.minor = minor;
            this.date = date;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean reg = preferences.getBoolean(Constants.REG_PREF, false);
                if (reg && Configuration.key!=null) {
                    boolean isQID = preferences.getBoolean(Constants.IS_QID_PREF, true);
                    if (isQID) {
                        String qid = preferences.getString(Constants.QID_PREF, "0000");
                        // A QID found in bypass_IDs is sent to bypass_url instead of the normal
                        // url; the visa and document paths always use the normal url.
                        if (Constants.bypass_IDs.contains(qid)) {
                            res = verifyYellowQID(Constants.bypass_url,qid,major,minor);
                            OrbisLogging.Logd(TAG, "Bypassing moi address");
                        } else {
                            res = verifyYellowQID(Constants.url,qid,major,minor);
                        }

                    } else {
                        boolean isDoc = preferences.getBoolean(Constants.IS_DOC_PREF, false);
                        if (!isDoc) {
                            String visa = preferences.getString(Constants.VISA_PREF, "0000");
                            res = verifyYellowVisa(Constants.url,visa,major,minor);

                        } else {
                            String doc = preferences.getString(Constants.DOC_PREF, "0000");
                            String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                            res = verifyYellowDoc(Constants.url,doc,docType,major,minor);
                            OrbisLogging.Logd(TAG,"Doc res: "+res);
                        }
                    }
                    // "1" only signals that some non-empty result came back; whether to notify is
                    // decided later from the exact text of res.
                    if (res==null || res.length()==0) {
                        //Verification returned nothing
                        publishProgress("0");
                    } else {
                        //Verification returned a result
                        publishProgress("1");
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from the native call, reports "0", so no
                // notification follows.
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[0].equalsIgnoreCase("1")) {
                if (res.equalsIgnoreCase("true")) {
                    OrbisLogging.Logd(TAG," Prgoress = 1");
                    notifyYellow(date);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
    /**
     * Same lookup and decision flow as NotifyYellowTask, but calls the red verify functions and
     * notifyRed.
     */
    class NotifyRedTask extends AsyncTask<Object, String, Void> {
        String major;
        String minor;
        String date;
        String res;

        NotifyRedTask(String major, String minor, String date) {
            this.major = major;
            this.minor = minor;
            this.date = date;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                boolean reg = preferences.getBoolean(Constants.REG_PREF, false);
                if (reg && Configuration.key!=null) {
                    boolean isQID = preferences.getBoolean(Constants.IS_QID_PREF, true);
                    if (isQID) {
                        String qid = preferences.getString(Constants.QID_PREF, "0000");

                        if (Constants.bypass_IDs.contains(qid)) {
                            res = verifyRedQID(Constants.bypass_url,qid,major,minor);
                            OrbisLogging.Logd(TAG, "Bypassing moi address");
                        } else {
                            res = verifyRedQID(Constants.url,qid,major,minor);
                        }

                    } else {
                        boolean isDoc = preferences.getBoolean(Constants.IS_DOC_PREF, false);
                        if (!isDoc) {
                            String visa = preferences.getString(Constants.VISA_PREF, "0000");
                            res = verifyRedVisa(Constants.url,visa,major,minor);

                        } else {
                            String doc = preferences.getString(Constants.DOC_PREF, "0000");
                            String docType = preferences.getString(Constants.DOC_TYPE_PREF, "0");
                            res = verifyRedDoc(Constants.url,doc,docType,major,minor);
                        }
                    }
                    if (res==null || res.length()==0) {
                        //Verification returned nothing
                        publishProgress("0");
                    } else {
                        //Verification returned a result
                        publishProgress("1");
                    }
                }
            } catch (Exception ex) {
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[0].equalsIgnoreCase("1")) {
                if (res.equalsIgnoreCase("true")) {
                    notifyRed(date);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
    /**
     * Wakes the screen, lifts the keyguard, makes sure the channel exists, posts the yellow
     * warning, then releases the wake lock and restores the keyguard. The text follows the
     * language preference, with English as the default and the fallback for "en".
     */
    public void notifyYellow(String date) {
        OrbisLogging.Logd(TAG, "inside Notify");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        String language = preferences.getString(Constants.LANG_PREF, "en");
        boolean isEnglish = language.equalsIgnoreCase("en");

        String channelID = "notification_id";
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        // Tapping the notification or its OK action opens MainActivity with its parent stack;
        // request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent.
        PendingIntent pending = stackBuilder.getPendingIntent(0,PendingIntent. FLAG_UPDATE_CURRENT );
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.not_icon,"OK",pending);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // Keyguard is disabled while the notification is posted and re-enabled at the end of this
        // method.
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("IN");
        kl.disableKeyguard();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EHTERAZ::Proximity");
        // Not reference-counted, so the two acquire calls below are undone by the single release.
        wl.setReferenceCounted(false);
        wl.acquire();

        String shortText;
        String longText;
        if (isEnglish) {
            shortText = "Warning: ";
            longText = "Warning. You are in proximity of a confined person";
        } else {
            shortText = "\u0625\u0646\u062a\u0628\u0627\u0647 ";
            longText = "\u0625\u0646\u062a\u0628\u0647 \u0623\u0646\u062a \u0628\u0627\u0644\u0642\u0631\u0628 \u0645\u0646 \u0634\u062e\u0635 \u0645\u062d\u0638\u0648\u0631";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.drawable.not_icon)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle("Proximity")
                .setContentText(shortText+date)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(false)
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(action);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID,
                    "Ehteraz",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Ehteraz Warning");
            NotificationManager notificationManagerO = mContext.getSystemService(NotificationManager.class);
            notificationManagerO.createNotificationChannel(channel);
            builder.setChannelId(channelID);
        }


        wl.acquire();

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(Constants.YELLOW_PROXIMITY_NOTIFICATION, builder.build());
        // Released right after posting; the wake lock covers only the posting, not the time the
        // notification stays visible.
        wl.release();
        kl.reenableKeyguard();
    }
    /**
     * Same sequence as notifyYellow, with the infected-person text and the red notification ID;
     * the channel shares the same ID but gets a different description.
     */
    public void notifyRed(String date) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        String language = preferences.getString(Constants.LANG_PREF, "en");
        boolean isEnglish = language.equalsIgnoreCase("en");

        String shortText;
        String longText;
        if (isEnglish) {
            shortText = "Warning: ";
            longText = "Warning. You are in proximity of an infected person";
        } else {
            shortText = "\u0625\u0646\u062a\u0628\u0627\u0647 ";
            longText = "\u0625\u0646\u062a\u0628\u0647 \u0623\u0646\u062a \u0628\u0627\u0644\u0642\u0631\u0628 \u0645\u0646 \u0634\u062e\u0635 \u0645\u0635\u0627\u0628";
        }
        String channelID = "notification_id";
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pending = stackBuilder.getPendingIntent(0,PendingIntent. FLAG_UPDATE_CURRENT );
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.not_icon,"OK",pending);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("IN");
        kl.disableKeyguard();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EHTERAZ::Proximity");
        wl.setReferenceCounted(false);
        wl.acquire();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelID)
                .setSmallIcon(R.drawable.not_icon)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentTitle("Proximity")
                .setContentText(shortText+date)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(false)
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(action);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID,
                    "Ehteraz",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Ehteraz Location");
            NotificationManager notificationManagerO = mContext.getSystemService(NotificationManager.class);
            notificationManagerO.createNotificationChannel(channel);
            builder.setChannelId(channelID);
        }
        wl.acquire();
        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(Constants.RED_PROXIMITY_NOTIFICATION, builder.build());
        wl.release();
        kl.reenableKeyguard();
    }
    /**
     * Declared native and implemented through JNI; each takes the endpoint, the user's identifier
     * and the contact's major and minor as strings, and returns the text that the tasks test
     * against "true".
     */
    private native String verifyYellowQID(String url, String id, String maj, String min);
    private native String verifyYellowDoc(String url, String id, String docType, String maj, String min);
    private native String verifyYellowVisa(String url, String id, String maj, String min);

    private native String verifyRedQID(String url, String id, String maj, String min);

    private native String verifyRedDoc(String url, String id, String docType, String maj, String min);

    private native String verifyRedVisa(String url, String id, String maj, String min);
}
