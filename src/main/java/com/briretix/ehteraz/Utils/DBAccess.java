/*
 * Scanners hand in beacon sightings as major, minor, timestamp and RSSI, and each sighting is
 * appended to its category's list under the class lock. push() turns each buffered RSSI into an
 * estimated distance and drops sightings beyond Threshold + 0.53, as well as those carrying this
 * phone's own Major and Minor. It writes the rest through the matching native method, clears the
 * list, then runs pushRed and pushYellow, so one call flushes all three lists. Distance tuning and
 * the phone's own identity are read from Configuration at push time, not when a sighting is added.
 */
package com.briretix.ehteraz.Utils;

import com.briretix.ehteraz.Logging.OrbisLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers scanned contacts in three lists (normal, yellow and red) and writes the ones within
 * range to native storage on push. isUpdating and isPushing are plain static booleans; the adds and
 * pushes are synchronized, so a push never runs while a contact is being added.
 */
public class DBAccess {
    private static final String TAG = DBAccess.class.getSimpleName();
    /**
     * These lists are public and mutable; push, pushRed and pushYellow empty them after each pass.
     */
    public static List<Records> records = new ArrayList<>();
    public static List<Records> recordsRed = new ArrayList<>();
    public static List<Records> recordsYellow = new ArrayList<>();
    public static boolean isUpdating = false;
    public static boolean isPushing = false;

    /**
     * The native writers take longitude, latitude and distance first, then minor before major,
     * both as strings.
     */
    private static native void pushToDB(double Lon, double Lat, double distance, String Date, String minor, String major);

    private static native void pushRedToDB(double Lon, double Lat, double distance, String Date, String minor, String major);

    private static native void pushYellowToDB(double Lon, double Lat, double distance, String Date, String minor, String major);

    public static synchronized void addUpdateContact(int major, int minor, String Date, int rssi) {
        if (!isUpdating || !isPushing) {
            OrbisLogging.Logd(TAG, "Contact with : " + major + " minor: " + minor);

            isUpdating = true;
            // lon and lat are not set here, so they are still 0.0 when the record reaches the
            // native writer.
            Records newRecord = new Records();
            newRecord.date = Date;
            newRecord.Major = major;
            newRecord.Minor = minor;
            newRecord.rssi = rssi;
            records.add(newRecord);
            isUpdating = false;
        }

    }

    public static synchronized void addUpdateYellowContact(int major, int minor, String Date, int rssi) {
        if (!isUpdating || !isPushing) {
            OrbisLogging.Logd(TAG, "Confined Contact with : " + major + " minor: " + minor);

            isUpdating = true;
            Records newRecord = new Records();
            newRecord.date = Date;
            newRecord.Major = major;
            newRecord.Minor = minor;
            newRecord.rssi = rssi;
            recordsYellow.add(newRecord);
            isUpdating = false;
        }

    }

    public static synchronized void addUpdateRedContact(int major, int minor, String Date, int rssi) {
        if (!isUpdating || !isPushing) {
            OrbisLogging.Logd(TAG, "Infected Contact with : " + major + " minor: " + minor);

            isUpdating = true;
            Records newRecord = new Records();
            newRecord.date = Date;
            newRecord.Major = major;
            newRecord.Minor = minor;
            newRecord.rssi = rssi;
            recordsRed.add(newRecord);
            isUpdating = false;
        }

    }

    /**
     * Pushes all three lists in the order normal, red, yellow. Each record's distance is computed
     * from its rssi only now, so a change to Configuration.N or Threshold between scan and push
     * also applies to buffered records.
     */
    public static synchronized void push() {
        if (!isPushing || !isUpdating) {
            OrbisLogging.Logd(TAG, "Pushing " + records.size() + " Contacts");
            isPushing = true;
            for (Records record : records) {
                double distance = getDistance(record.rssi);

                OrbisLogging.Logd(TAG, "Distance: " + distance);

                double threshold = Configuration.Threshold;

                OrbisLogging.Logd(TAG, "Threshold: " + threshold);

                // With N = 3 and Threshold = 2.0 the cutoff is 2.53; rssi -79 gives about 2.15 and
                // is kept, while rssi -85 gives 10^(16/30), about 3.41, and is dropped.
                if (distance < (threshold + 0.53)) {
                    // Parsed again for every in-range record; Configuration.Minor and Major must
                    // hold decimal integers by now, or parseInt throws NumberFormatException out
                    // of push.
                    int currentPersonMinor = Integer.parseInt(Configuration.Minor);
                    int currentPersonMajor = Integer.parseInt(Configuration.Major);

                    OrbisLogging.Logd(TAG, "This phone:Major: " + currentPersonMajor + " Minor: " + currentPersonMinor);
                    OrbisLogging.Logd(TAG, "Comparing with Record: Major " + record.Major + " Minor: " + record.Minor);

                    // A record carrying this phone's own Major and Minor would be a contact with
                    // itself, so it is skipped.
                    if (currentPersonMajor == record.Major && currentPersonMinor == record.Minor) {
                        OrbisLogging.Logd(TAG, "No Need To Log.. Same Person");
                        continue;
                    }
                    pushToDB(record.lon, record.lat, distance, record.date, "" + record.Minor, "" + record.Major);

                } else {
                    OrbisLogging.Logd(TAG, "No Need To Log Big Distance");
                }

            }
            // The list is cleared after the loop whether each record was written or dropped, so no
            // sighting is considered twice.
            records.clear();
            isPushing = false;
        }
        // pushRed and pushYellow are also synchronized on the class; Java locks are reentrant, so
        // calling them while push holds the lock does not block.
        pushRed();
        pushYellow();
    }

    /**
     * Applies the same distance and own-identity filter as push and writes kept records through
     * pushRedToDB; isPushing is reset after the guarded block.
     */
    public static synchronized void pushRed() {
        if (!isPushing || !isUpdating) {
            OrbisLogging.Logd(TAG, "Pushing " + recordsRed.size() + " Infected Contacts");
            isPushing = true;
            for (Records record : recordsRed) {
                double distance = getDistance(record.rssi);

                OrbisLogging.Logd(TAG, "Distance: " + distance);

                double threshold = Configuration.Threshold;

                OrbisLogging.Logd(TAG, "Threshold: " + threshold);

                if (distance < (threshold + 0.53)) {
                    int currentPersonMinor = Integer.parseInt(Configuration.Minor);
                    int currentPersonMajor = Integer.parseInt(Configuration.Major);

                    OrbisLogging.Logd(TAG, "This phone:Major: " + currentPersonMajor + " Minor: " + currentPersonMinor);
                    OrbisLogging.Logd(TAG, "Comparing with Record: Major " + record.Major + " Minor: " + record.Minor);

                    if (currentPersonMajor == record.Major && currentPersonMinor == record.Minor) {
                        OrbisLogging.Logd(TAG, "No Need To Log.. Same Person");
                        continue;
                    }
                    pushRedToDB(record.lon, record.lat, distance, record.date, "" + record.Minor, "" + record.Major);

                } else {
                    OrbisLogging.Logd(TAG, "No Need To Log Big Distance");
                }

            }
            recordsRed.clear();
        }
        isPushing = false;
    }

    /**
     * Applies the same distance and own-identity filter as push and writes kept records through
     * pushYellowToDB.
     */
    public static synchronized void pushYellow() {
        if (!isPushing || !isUpdating) {
            OrbisLogging.Logd(TAG, "Pushing " + recordsYellow.size() + " Confined Contacts");
            isPushing = true;
            for (Records record : recordsYellow) {
                double distance = getDistance(record.rssi);

                OrbisLogging.Logd(TAG, "Distance: " + distance);

                double threshold = Configuration.Threshold;

                OrbisLogging.Logd(TAG, "Threshold: " + threshold);

                if (distance < (threshold + 0.53)) {
                    int currentPersonMinor = Integer.parseInt(Configuration.Minor);
                    int currentPersonMajor = Integer.parseInt(Configuration.Major);

                    OrbisLogging.Logd(TAG, "This phone:Major: " + currentPersonMajor + " Minor: " + currentPersonMinor);
                    OrbisLogging.Logd(TAG, "Comparing with Record: Major " + record.Major + " Minor: " + record.Minor);

                    if (currentPersonMajor == record.Major && currentPersonMinor == record.Minor) {
                        OrbisLogging.Logd(TAG, "No Need To Log.. Same Person");
                        continue;
                    }
                    pushYellowToDB(record.lon, record.lat, distance, record.date, "" + record.Minor, "" + record.Major);

                } else {
                    OrbisLogging.Logd(TAG, "No Need To Log Big Distance");
                }

            }
            recordsYellow.clear();
        }
        isPushing = false;
    }

    private static double getDistance(int rssi) {
        int txPower = -69; //hard coded transmit power value

        // An rssi equal to -69 gives 10^0 = 1.0, and each further 10 * N dB of weakness multiplies
        // the result by 10; with N = 3, an rssi of -99 gives 10.0.
        return Math.pow(10d, ((double) txPower - rssi) / (10 * Configuration.N));
    }

}
