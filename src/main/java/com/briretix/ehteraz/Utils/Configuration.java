/*
 * Keeps app-wide settings and the user's display and status data in public static fields that
 * other classes read directly; DBAccess, for example, reads N, Threshold, Minor and Major. Each
 * field holds its initializer value until a load method copies in a fresh value from the JNI
 * getters declared here. loadConfigurations fills the scanning, tracing and timer settings. loadQR
 * fills the name, color and status fields, then builds the QR bitmap from the native QR text and
 * the color it has just loaded. Both methods log what they load.
 */
package com.briretix.ehteraz.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.briretix.ehteraz.Logging.OrbisLogging;

import java.util.Date;

import net.glxn.qrgen.android.QRCode;

public class Configuration
{
    private static String TAG = Configuration.class.getSimpleName();
    /**
     * Divides the exponent in DBAccess.getDistance, 10^((-69 - rssi) / (10 * N)); with rssi -79, N
     * = 3 gives about 2.15, while N = 2 gives about 3.16.
     */
    public static double N = 3.0;
    /**
     * DBAccess writes a contact only if its estimated distance is below Threshold + 0.53, so the
     * default 2.0 gives a cutoff of 2.53.
     */
    public static double Threshold = 2.0;
    public static int ScanFreq = 60;
    public static int ScanTime = 1;

    public static int SyncFreq = 2;
    public static int PersonInfoFrequency = 1;

    public static Date previousNot = null;

    public static String key = null;
    public static int perimeter = -1;
    public static int distanceThr;

    public static int PersonVarFrequency = 1;
    public static int retryTimer = 10;
    public static boolean EnableGeoTracing = false;
    public static boolean DisableGeoTracing = false;
    public static boolean EnablePersonalGeoTracing = false;

    public static String nameE = "";
    public static String nameA = "";
    public static String color = "";
    /**
     * loadQR reads confLat and confLong only when this is 1; for any other value they keep what
     * they held before, which is 0.0 at start.
     */
    public static int confFlag;
    public static double confLong;
    public static double confLat;
    /**
     * Left null when the native QR text is "false" in any letter case; otherwise it holds a 1500
     * by 1500 pixel bitmap.
     */
    public static Bitmap QR = null;

    public static boolean enableHB = false;
    public static boolean enableAlerts = false;

    public static int credentialTimer = 1;

    public static boolean isVerified = false;
    public static boolean didVaccine = false;

    public static String HCNO = "";
    public static String lastSwap = "";
    public static String lastResult = "";
    public static String Imunity = "";
    /**
     * Both are null until loadConfigurations runs. DBAccess parses them with Integer.parseInt
     * while pushing, so by then they must hold decimal integers, or parseInt throws
     * NumberFormatException.
     */
    public static String Minor;
    public static String Major;
    public static String DocumentNumber;
    public static String DocumentType;
    public static String DocumentSubType;
    /**
     * getQRBmp sets this, as a side effect, to the raw text that getQR last returned.
     */
    public static String bitmapData = "";



    /**
     * Copies each native value into its field in one pass, then logs them. loadQR also loads
     * confFlag, so whichever method ran last decides its value.
     */
    public static void loadConfigurations()
    {

        N = getN();
        Threshold = getThreshold();
        ScanFreq = getScanFreq();
        ScanTime = getScanTime();
        SyncFreq = getSyncFreq();
        PersonInfoFrequency = getPersonInfoFrequency();
        EnableGeoTracing = getEnableGeoTracing();
        EnablePersonalGeoTracing = getEnablePersonalGeoTracing();
        DisableGeoTracing = getdisableGeoTracing();
        Minor = getMinor();
        Major = getMajor();
        DocumentNumber = getDocumentNumber();
        DocumentType = getDocumentType();
        DocumentSubType = getDocumentSubType();
        perimeter = getPerimeter();
        distanceThr = getDistanceThreshold();
        PersonVarFrequency = getPersonVarFrequency();
        retryTimer = getRetryFrequency();
        key = getKey();
        enableAlerts = getEnableAlert();
        enableHB = getEnableHB();
        credentialTimer = getCredTime();
        confFlag = getConfFlag();


        OrbisLogging.Logd(TAG, "Got Config From local DB>>>>");

        OrbisLogging.Logd(TAG, "N: " + N);
        OrbisLogging.Logd(TAG, "Threshold: " + Threshold);
        OrbisLogging.Logd(TAG, "ScanFreq: " + ScanFreq);
        OrbisLogging.Logd(TAG, "ScanTime: " + ScanTime);
        OrbisLogging.Logd(TAG, "SyncFreq: " + SyncFreq);
        OrbisLogging.Logd(TAG, "PersonInfoFrequency: " + PersonInfoFrequency);
        OrbisLogging.Logd(TAG, "EnableGeoTracing: " + EnableGeoTracing);
        OrbisLogging.Logd(TAG, "EnablePersonalGeoTracing: " + EnablePersonalGeoTracing);
        OrbisLogging.Logd(TAG, "DisableGeoTracing: " + DisableGeoTracing);
        OrbisLogging.Logd(TAG, "Minor: " + Minor);
        OrbisLogging.Logd(TAG, "Major: " + Major);
        OrbisLogging.Logd(TAG, "DocumentNumber: " + DocumentNumber);
        OrbisLogging.Logd(TAG, "perimeter: " + perimeter);
        OrbisLogging.Logd(TAG, "distanceThr: " + distanceThr);
        OrbisLogging.Logd(TAG, "PersonVarFrequency: " + PersonVarFrequency);
        OrbisLogging.Logd(TAG, "retryTimer: " + retryTimer);
        // Logs only whether key is present, so the key value itself never reaches the log.
        OrbisLogging.Logd(TAG, "key: " + (key != null ? "<set>" : "null"));
        OrbisLogging.Logd(TAG, "enableAlerts: " + enableAlerts);
        OrbisLogging.Logd(TAG, "enableHB: " + enableHB);
        OrbisLogging.Logd(TAG, "credentialTimer: " + credentialTimer);


    }

    /**
     * color is read before QR is built because getQRBmp passes "#" + color to Color.parseColor.
     * color must be bare hex such as FF0000; unless the QR text is "false", an empty or malformed
     * color makes parseColor throw IllegalArgumentException.
     */
    public static void loadQR()
    {

        nameE = getNameE();

        nameA = getNameA();
        color = getColor();
        confFlag = getConfFlag();
        if (confFlag == 1) {
            confLat = getConfLat();
            confLong = getConfLong();

        }
        QR = getQRBmp();
        didVaccine = getVaccineStatus();
        HCNO = getHCNO();
        lastSwap = getLastSwap();
        lastResult = getLastResult();
        Imunity = getImunity();
        OrbisLogging.Logd(TAG, "didVaccine: " + didVaccine);
        OrbisLogging.Logd(TAG, "nameE: " + nameE);
        OrbisLogging.Logd(TAG, "namA: " + nameA);
        OrbisLogging.Logd(TAG, "color: " + color);
        OrbisLogging.Logd(TAG, "ConfFlag: " + confFlag);
        OrbisLogging.Logd(TAG, "ConfLong :" + confLong);
        OrbisLogging.Logd(TAG, "ConfLat: " + confLat);
        OrbisLogging.Logd(TAG, "Did Vaccine?: " + didVaccine);
    }

    /**
     * Each native method is bound through JNI; calling one before its native library is loaded
     * throws UnsatisfiedLinkError.
     */
    private static native double getN();

    private static native double getThreshold();

    private static native int getScanFreq();

    private static native int getScanTime();

    private static native int getSyncFreq();

    private static native int getPersonInfoFrequency();

    private static native boolean getEnableGeoTracing();

    private static native boolean getEnablePersonalGeoTracing();

    /**
     * These five getters are public, unlike the tuning getters, so callers can fetch a current
     * native value instead of the field cached at the last load.
     */
    public static native String getMinor();

    public static native String getMajor();

    public static native String getDocumentNumber();

    public static native String getDocumentType();

    public static native String getDocumentSubType();

    private static native int getPerimeter();

    private static native int getDistanceThreshold();

    private static native int getPersonVarFrequency();

    private static native int getRetryFrequency();

    public static native String getKey();

    private static native boolean getdisableGeoTracing();

    private static native String getNameE();

    private static native String getNameA();

    private static native String getColor();

    private static native int getConfFlag();

    private static native double getConfLong();

    private static native double getConfLat();

    private static native boolean getVaccineStatus();

    private static native boolean getEnableAlert();

    private static native boolean getEnableHB();

    private static native int getCredTime();

    private static native String getHCNO();

    private static native String getLastSwap();

    private static native String getLastResult();

    private static native String getImunity();

    private static native String getQR();

    private static Bitmap getQRBmp()
    {
        bitmapData = getQR();
        // Encodes bitmapData as UTF-8 with ZXing's margin hint set to 0, so the code fills all
        // 1500 pixels with no quiet zone, drawing dark modules in the loaded color on white.
        // bitmapData must be non-null for equalsIgnoreCase.
        return !bitmapData.equalsIgnoreCase("false") ? QRCode.from(bitmapData).withCharset("UTF-8").withColor(Color.parseColor("#" + color), Color.WHITE).withSize(1500, 1500).withHint(EncodeHintType.MARGIN, 0).bitmap() : null;
    }

}
