/*
 * Advertises the device as up to three BLE beacons through the AltBeacon library: a presence
 * beacon, plus a yellow or red one chosen from Configuration.color. transmitThread starts one
 * background thread that rereads the registration preference on each pass. Once registered, that
 * thread turns Bluetooth on, builds the beacons and transmitters with setupBeacons, and calls
 * transmit. Where the adapter supports multiple advertisements, the presence and colour beacons
 * run side by side; otherwise transmit starts a handler-driven cycle that shows the colour beacon
 * and the presence beacon in turn. The transmitters, the two handlers and threadStarted are
 * static, so all instances share them and stopALL can reach them without an instance, while the
 * beacons and alternation flags belong to each instance.
 */
package com.briretix.ehteraz.Threads;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class BLETransmitter {
    private static String TAG = BLETransmitter.class.getSimpleName();
    /**
     * Set true by transmitThread before its thread starts, and again on each pass; while true,
     * transmitThread starts no second thread and the constructor skips its reset.
     */
    public static boolean threadStarted;

    /**
     * Built by setupBeacons; the three share major, minor, tx power and a single zero data field,
     * and differ only in the id1 UUID taken from Constants.
     */
    private Beacon beaconNormal;
    private Beacon beaconYellow;
    private Beacon beaconRed;

    /**
     * mStartHandler holds the posted start steps and mStopHandler holds the posted stop steps.
     * Clearing both with removeCallbacksAndMessages(null) cancels a whole alternation cycle.
     * new Handler() binds to the Looper of the thread that calls the constructor, so these callbacks run there
     * and not on the transmit thread.
     */
    private static Handler mStopHandler;
    private static Handler mStartHandler;

    /**
     * Used only when multiple advertisement is not supported: set inside the posted start runnable
     * of a yellow or red cycle so later passes of transmit leave that cycle running; each start
     * runnable clears the other flag.
     */
    private boolean alternateYellow = false;
    private boolean alternateRed = false;

    private Context mContext;
    /**
     * Set only in setupBeacons, and btAdapter is also fetched by the thread when null; btManager
     * is reused for the state log after the failure callbacks disable the adapter.
     */
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;

    /**
     * Static, so they are shared by all instances; null until setupBeacons runs with registration
     * on and positive major and minor.
     */
    private static BeaconTransmitter beaconTransmitter;
    private static BeaconTransmitter beaconTransmitterRed;
    private static BeaconTransmitter beaconTransmitterYellow;


    public BLETransmitter(Context context) {
        mContext = context;

        // Until a transmit thread runs, constructing a new instance drops the references to the
        // previous instance's transmitters and resets threadStarted. Once one runs, a new instance
        // leaves its transmitters, handlers and flag alone.
        if (threadStarted) return;
        beaconTransmitter = null;
        beaconTransmitterRed = null;
        beaconTransmitterYellow = null;

        // new Handler() needs the calling thread to have a Looper and throws otherwise, so the
        // constructor must run on such a thread.
        mStopHandler = new Handler();
        mStartHandler = new Handler();

        threadStarted = false;

        // If setupBeacons' conditions fail, the transmitters stay null here, and the transmit
        // thread retries setupBeacons on each registered pass.
        setupBeacons();
    }

    private void setupBeacons() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With registration false the method does nothing, leaving any existing beacons and
        // transmitters as they are.
        boolean registeredPref = pref.getBoolean(Constants.REG_PREF, false);

        // Integer.parseInt throws NumberFormatException if major or minor is not a whole number,
        // and zero or negative values skip creation; for example, major "12" with minor "0"
        // creates nothing.
        if (registeredPref && Integer.parseInt(Configuration.getMajor()) > 0 && Integer.parseInt(Configuration.getMinor()) > 0) {
            beaconNormal = new Beacon.Builder()
                    .setId1(Constants.normalUUID)
                    .setId2(Configuration.getMajor())
                    .setId3(Configuration.getMinor())
                    .setManufacturer(0x004C)
                    .setTxPower(-69)
                    .setDataFields(Arrays.asList(new Long[]{0l}))
                    .build();

            beaconYellow = new Beacon.Builder()
                    .setId1(Constants.yellowUUID)
                    .setId2(Configuration.getMajor())
                    .setId3(Configuration.getMinor())
                    .setManufacturer(0x004C)
                    .setTxPower(-69)
                    .setDataFields(Arrays.asList(new Long[]{0l}))
                    .build();

            beaconRed = new Beacon.Builder()
                    .setId1(Constants.redUUID)
                    .setId2(Configuration.getMajor())
                    .setId3(Configuration.getMinor())
                    .setManufacturer(0x004C)
                    .setTxPower(-69)
                    .setDataFields(Arrays.asList(new Long[]{0l}))
                    .build();

            // The btAdapter set here is the one that transmit and the failure callbacks later
            // enable and disable.
            btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();

            // Three separate transmitters with the same layout, so each beacon can be started and
            // stopped on its own.
            beaconTransmitter = new BeaconTransmitter(mContext, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconTransmitterRed = new BeaconTransmitter(mContext, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconTransmitterYellow = new BeaconTransmitter(mContext, new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            OrbisLogging.Logd(TAG, "Beacons Created");
        }
    }

    /**
     * Returns at once while threadStarted is true, so repeated calls from any instance leave a
     * single loop running, bound to the instance that started it.
     */
    public void transmitThread() {
        if (!threadStarted) {
            threadStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop never exits, and each pass rereads the preference, so registration
                    // can switch on while the thread runs.
                    while(true) {
                        threadStarted = true;

                        try {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean registeredPref = pref.getBoolean(Constants.REG_PREF, false);

                            if (!registeredPref) {
                                // Unregistered devices only sleep, so Bluetooth is neither touched
                                // nor advertised until registration.
                                Thread.sleep(Constants.NON_REG_TIMER);
                            } else {

                                // btAdapter is null here when setupBeacons never reached its
                                // creation step, for example when the device was not registered as
                                // the instance was built.
                                if (btAdapter == null) {
                                    btAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                }

                                if (btAdapter != null) {
                                    if (!btAdapter.isEnabled()) {
                                        OrbisLogging.Logd(TAG, "Bluetooth is off ... Enabling");
                                        btAdapter.enable();
                                    }

                                    // Beacons are built on one pass and first transmitted on the
                                    // next, one BLUETOOTH_CHECK_TIMER later.
                                    if (beaconTransmitter == null || beaconTransmitterRed == null || beaconTransmitterYellow == null) {
                                        OrbisLogging.Logd(TAG, "Beacons not ready... initializing");
                                        setupBeacons();
                                    } else {
                                        transmit();
                                    }
                                }
                                // transmit only posts the alternation steps to the handlers, so it
                                // returns without waiting for them and this sleep follows at once.
                                Thread.sleep(Constants.BLUETOOTH_CHECK_TIMER);
                            }
                        } catch (Exception e) {
                            // Any exception, such as NumberFormatException from setupBeacons,
                            // InterruptedException from a sleep, or a null dereference, is logged
                            // and the loop continues.
                            OrbisLogging.Loge(TAG, "Exception during transmit Thread: " + e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Called from the transmit thread on each registered pass, with btAdapter non-null; it repeats
     * the loop's enable and null checks, then picks a path by adapter capability and colour.
     */
    private void transmit() {
        if (!btAdapter.isEnabled()) {
            btAdapter.enable();
        }
        if (beaconTransmitter == null || beaconTransmitterRed == null || beaconTransmitterYellow == null) {
            setupBeacons();
        }
        if (beaconTransmitter != null && beaconTransmitterRed != null && beaconTransmitterYellow != null ) {
            // Here the presence beacon and the colour beacon advertise at once, and the other
            // colour is stopped first; the start helpers skip transmitters already started, so
            // repeated passes keep them running.
            if (btAdapter.isMultipleAdvertisementSupported()) {

                // The colour match ignores case, so "FFCA3C" also selects yellow; any value other
                // than the two listed falls to presence only.
                if (Configuration.color.equalsIgnoreCase("ffca3c")) {
                    OrbisLogging.Logd(TAG, "Trasmitting Presence + Yellow");

                    if (beaconTransmitterRed.isStarted()) {
                        beaconTransmitterRed.stopAdvertising();
                    }

                    transmitPermanentYellow();
                } else if (Configuration.color.equalsIgnoreCase("ff0000")) {
                    OrbisLogging.Logd(TAG, "Trasmitting Presence + Red");

                    if (beaconTransmitterYellow.isStarted()) {
                        beaconTransmitterYellow.stopAdvertising();
                    }

                    transmitPermanentRed();
                } else {
                    if (beaconTransmitterYellow.isStarted()) {
                        stopBeaconYellow();
                    }

                    if (beaconTransmitterRed.isStarted()) {
                        stopBeaconRed();
                    }

                    OrbisLogging.Logd(TAG, "Only Presence trasnmition");
                    transmitPermanent();
                }
            } else {
                // Without multiple advertisement support only one transmitter advertises at a
                // time, so the colour and presence beacons take turns via the handlers.
                if (Configuration.color.equalsIgnoreCase("ffca3c")) {
                    OrbisLogging.Logd(TAG, "Trasmitting Presence + Yellow");

                    // The flag is set only inside the posted runnable, so a pass that arrives
                    // before alternationTimer elapses cancels and reposts the start; once the flag
                    // is set, passes leave the running cycle alone.
                    if (!alternateYellow) {
                        mStopHandler.removeCallbacksAndMessages(null);
                        mStartHandler.removeCallbacksAndMessages(null);

                        // stopALL also stops every transmitter, so each new cycle begins from
                        // silence.
                        stopALL();

                        mStartHandler.postDelayed(new Runnable() {
                            public void run() {
                                alternateYellow = true;
                                alternateRed = false;
                                transmitYellowTimed(Constants.alternationBroadcast);
                            }
                        }, Constants.alternationTimer);
                    }

                } else if (Configuration.color.equalsIgnoreCase("ff0000")) {

                    if (beaconTransmitterYellow.isStarted()) {
                        beaconTransmitterYellow.stopAdvertising();
                    }

                    OrbisLogging.Logd(TAG, "Trasmitting Presence + Red");

                    // handler for alternation
                    if (!alternateRed) {
                        mStopHandler.removeCallbacksAndMessages(null);
                        mStartHandler.removeCallbacksAndMessages(null);

                        stopALL();

                        mStartHandler.postDelayed(new Runnable() {
                            public void run() {
                                alternateRed = true;
                                alternateYellow = false;
                                transmitRedTimed(Constants.alternationBroadcast);
                            }
                        }, Constants.alternationTimer);
                    }
                } else {
                    OrbisLogging.Logd(TAG, "Only Presence trasnmition");

                    // handler for alternation
                    mStopHandler.removeCallbacksAndMessages(null);
                    mStartHandler.removeCallbacksAndMessages(null);

                    // No flag guards this branch, so every pass stops the presence beacon and
                    // restarts it alternationTimer later; it also clears both flags, so a later
                    // yellow or red value starts a fresh cycle.
                    stopALL();

                    mStartHandler.postDelayed(new Runnable() {
                        public void run() {
                            alternateRed = false;
                            alternateYellow = false;
                            transmitPermanent();
                        }
                    }, Constants.alternationTimer);
                }
            }
        }
    }


    /**
     * Starts the presence beacon unless it is already started; success is only logged.
     */
    private void  transmitPermanent() {
        if (!beaconTransmitter.isStarted()) {
            beaconTransmitter.startAdvertising(beaconNormal, new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    OrbisLogging.Loge(TAG, "Advertisement start failed with code: " + errorCode);
                    // Already-started and too-many-advertisers failures stop the presence
                    // transmitter; other codes are only logged.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED
                            || errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        stopBeacon();
                    }
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    OrbisLogging.Logd(TAG, "Advertisement start succeeded." + settingsInEffect.toString());
                }
            });
        }
    }

    /**
     * Presence first, then yellow; each helper skips its own start if that transmitter is already
     * started.
     */
    private void transmitPermanentYellow() {
        transmitPermanent();
        transmitYellow();
    }

    private void transmitPermanentRed() {
        transmitPermanent();
        transmitRed();
    }

    private  void transmitYellow() {
        if (!beaconTransmitterYellow.isStarted()) {
            beaconTransmitterYellow.startAdvertising(beaconYellow, new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    OrbisLogging.Loge(TAG, "Yellow Advertisement start failed with code: " + errorCode);
                    // On code 2 or 3, a retry is posted to mStartHandler alternationTimer ms later.
                    // Any other code power-cycles the adapter with a 1.5 s pause and stops yellow if it
                    // reports as started.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED
                            || errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        mStartHandler.postDelayed(new Runnable() {
                            public void run() {
                                transmitYellow();
                            }
                        }, Constants.alternationTimer);

                    } else {
                        stopBeaconYellow();

                        if (btAdapter.isEnabled()) {
                            OrbisLogging.Logd(TAG, "Disabling Bluetooth");
                            btAdapter.disable();
                            OrbisLogging.Logd(TAG, " " + btManager.getAdapter().getState());
                        }

                        try {
                            // Blocks whichever thread delivers the callback for 1.5 s between
                            // disable and enable.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        btAdapter.enable();

                        OrbisLogging.Logd(TAG, "Bluetooth re-enabled");
                        if (beaconTransmitterYellow.isStarted()) {
                            OrbisLogging.Logd(TAG, "Started in error ");
                            beaconTransmitterYellow.stopAdvertising();
                        }
                    }
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    OrbisLogging.Logd(TAG, "Yellow Advertisement start succeeded." + settingsInEffect.toString());
                }
            });
        }
    }

    private void transmitRed() {
        if (!beaconTransmitterRed.isStarted()) {
            beaconTransmitterRed.startAdvertising(beaconRed, new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    OrbisLogging.Loge(TAG, "Red Advertisement start failed with code: " + errorCode);
                    // Unlike yellow, red on code 2 or 3 is stopped rather than retried; other
                    // codes power-cycle the adapter with the same 1.5 s pause and stop red if it
                    // reports as started.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED
                            || errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        stopBeaconRed();
                    } else {

                        if (btAdapter.isEnabled()) {
                            OrbisLogging.Logd(TAG, "Disabling Bluetooth");
                            btAdapter.disable();
                            OrbisLogging.Logd(TAG, " " + btManager.getAdapter().getState());
                        }

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        btAdapter.enable();

                        OrbisLogging.Logd(TAG, "Bluetooth re-enabled");
                        if (beaconTransmitterRed.isStarted()) {
                            OrbisLogging.Logd(TAG, "Started in error ");
                            beaconTransmitterRed.stopAdvertising();
                        }
                    }
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    OrbisLogging.Logd(TAG, "Red Advertisement start succeeded." + settingsInEffect.toString());
                }
            });
        }
    }

    /**
     * Yellow phase of the alternation: after alternationTimer it starts yellow and schedules its
     * stop delay ms later, which hands over to transmitPermanentYellowTimed. With, say,
     * alternationTimer 500 and delay 3000, counting from transmit's post at 0, yellow runs
     * 1000–4000, presence 4500–7500, and yellow again from 8000, a period of 2 × (500 + 3000).
     */
    private  void transmitYellowTimed(final int delay) {
        mStartHandler.postDelayed(new Runnable() {
            public void run() {
                OrbisLogging.Logd(TAG, "Peramanent stoped bordcasting... ");

                // The stop is posted before the start call, so the phase ends after delay ms even
                // if starting fails.
                mStopHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopBeaconYellow();
                        transmitPermanentYellowTimed(delay);
                    }
                }, delay);

                if (!beaconTransmitterYellow.isStarted()) {
                    transmitYellow();
                }
            }
        }, Constants.alternationTimer);
    }

    /**
     * Presence phase mirroring transmitYellowTimed; its stop step calls transmitYellowTimed, so
     * the two keep rescheduling each other until transmit or stopALL clears the handlers.
     */
    private  void transmitPermanentYellowTimed(final int delay) {
        mStartHandler.postDelayed(new Runnable() {
            public void run() {
                OrbisLogging.Logd(TAG, "yellow stoped bordcasting... ");

                mStopHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopBeacon();
                        transmitYellowTimed(delay);
                    }
                }, delay);

                if (!beaconTransmitter.isStarted()) {
                    transmitPermanent();
                }
            }
        }, Constants.alternationTimer);
    }

    /**
     * Red counterpart of transmitYellowTimed with the same timings, paired with
     * transmitPermanentRedTimed; it logs nothing at the start of its phase.
     */
    private  void transmitRedTimed(final int delay) {
        mStartHandler.postDelayed(new Runnable() {
            public void run() {
                mStopHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopBeaconRed();
                        transmitPermanentRedTimed(delay);
                    }
                }, delay);

                if (!beaconTransmitterRed.isStarted()) {
                    transmitRed();
                }
            }
        }, Constants.alternationTimer);
    }

    private  void transmitPermanentRedTimed(final int delay) {
        mStartHandler.postDelayed(new Runnable() {
            public void run() {
                OrbisLogging.Logd(TAG, "red stoped bordcasting.");

                mStopHandler.postDelayed(new Runnable() {
                    public void run() {
                        stopBeacon();
                        transmitRedTimed(delay);
                    }
                }, delay);

                if (!beaconTransmitter.isStarted()) {
                    transmitPermanent();
                }
            }
        }, Constants.alternationTimer);
    }

    /**
     * Each of these three stops one transmitter without an isStarted check and needs that
     * transmitter to exist.
     */
    private void stopBeacon() {
        OrbisLogging.Logd(TAG, "Stopping Permanent Beacon");
        beaconTransmitter.stopAdvertising();
    }

    private void stopBeaconRed() {
        OrbisLogging.Logd(TAG, "Stopping red");
        beaconTransmitterRed.stopAdvertising();
    }

    private void stopBeaconYellow() {
        OrbisLogging.Logd(TAG, "Stopping yellow");
        beaconTransmitterYellow.stopAdvertising();
    }

    /**
     * Static so it can be called without an instance; it needs a constructor to have created the
     * handlers and setupBeacons to have created all three transmitters, or it throws
     * NullPointerException. It clears every pending cycle step before stopping the transmitters
     * that report as started.
     */
    public static void stopALL() {
        OrbisLogging.Logd(TAG, "stopping all");
        mStopHandler.removeCallbacksAndMessages(null);
        mStartHandler.removeCallbacksAndMessages(null);

        if (beaconTransmitter.isStarted()) {
            beaconTransmitter.stopAdvertising();
        }

        if (beaconTransmitterRed.isStarted()) {
            beaconTransmitterRed.stopAdvertising();
        }

        if (beaconTransmitterYellow.isStarted()) {
            beaconTransmitterYellow.stopAdvertising();
        }
    }

}
