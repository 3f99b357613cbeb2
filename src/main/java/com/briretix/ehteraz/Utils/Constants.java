/*
 * Holds app-wide constants: version numbers, service endpoints, preference keys, notification IDs,
 * request codes, timer values and three beacon UUIDs. Every field is static but not final, so any
 * class can reassign one at runtime, and every reader then sees the new value.
 */
package com.briretix.ehteraz.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class Constants {
    public static int BUILD_VERSION = 1;
    public static int MAJOR_VERSION = 14;
    public static int MINOR_VERSION = 0;

    /**
     * Each production endpoint has a bypass_ counterpart with the same path on a different host.
     */
    public static String url = "https://service.example/BioTrace/api/BioTrace/";
    public static String bypass_url = "https://staging.example/BioTrace/api/BioTrace/";

    public static String regUrl = "https://service.example/BiotraceRegistration/api/BioTrace/";
    public static String bypass_regUrl = "https://staging.example/BiotraceRegistration/api/BioTrace/";

    public static String verURL = "https://service.example/BioTraceQRVerifier/QRVerifier?qrcode=";
    /**
     * Copying into a new ArrayList gives a list that supports add and remove, which the fixed-size
     * Arrays.asList view alone does not.
     */
    public static ArrayList<String> bypass_IDs = new ArrayList<>(Arrays.asList("25935611111", "25935622222", "25935633333", "25935644444"));
    public static String SHA_CERT_BIOTRACE = "vuGTgsqCXy8uraQbFDbuubOiA17X3RgLW9zpN3DfxNY=";
    public static String SHA_CERT_EHTERAZ = "cjkubXObjQSInIAchhNt5IDGyc4iqYYcZ36vLvV/LAo=";
    /**
     * Distinct IDs let each notification kind be posted, replaced or cancelled on its own, because
     * Android replaces a shown notification when another is posted with the same ID.
     */
    public static int LOCATION_NOTIFICATION = 10001;
    public static int UPDATE_NOTIFICATION = 10002;

    public static int BGND_NOTIFICATION = 10003;
    public static int YELLOW_PROXIMITY_NOTIFICATION = 10004;

    public static int RED_PROXIMITY_NOTIFICATION = 10005;
    /**
     * These are key strings; if one changes, a lookup with the new string no longer finds a value
     * saved under the old one.
     */
    public static String LANG_PREF = "LA1";
    public static String LOC_PREF = "LOC";
    public static String REG_PREF = "REG";

    public static String PREV_FLAG = "PREV";
    public static String PRI_NOT = "PRIV_POP";
    public static String QID_PREF = "QID";
    public static String VISA_PREF = "VISA";
    public static String DOC_PREF = "DOC";

    public static String DOC_TYPE_PREF = "TYPE";
    public static String IS_QID_PREF = "IS_QID";
    public static String IS_DOC_PREF = "IS_DOC";
    public static String DATE_PREF = "DATE";
    public static String START = "START_DATE";
    public static String END = "END_DATE";
    public static int PERMISSION_REQUEST = 101;
    public static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static int OTP_TIMER = 120000;
    public static int OTP_RESEND = 60000;
    public static String EXTRA_FEATURE = "EXTRA_FEATURE";
    public static int alternationTimer = 1000;
    public static int alternationBroadcast = 2000;
    /**
     * The three UUIDs differ only in their last hex digit, one each for normal, yellow and red.
     */
    public static String normalUUID = "4f726269-7353-7973-4265-61636f6e3031";
    public static String yellowUUID = "4f726269-7353-7973-4265-61636f6e3032";
    public static String redUUID = "4f726269-7353-7973-4265-61636f6e3033";

    public static int BLUETOOTH_CHECK_TIMER = 60000;
    public static int NON_REG_TIMER = 25000;

    public static int CHECK_LOC_ENABLED = 60000;

    public static int DB_DATA_PUSH = 60000;
    /**
     * Each error timer is shorter than its normal counterpart: 20000 against 60000 for the data
     * push, and 2000 against 60000 for configuration.
     */
    public static int DB_DATA_PUSH_ERROR = 20000;
    public static int ERROR_TIMER = 20000;

    public static int CONF_TIMER = 60000;
    public static int CONF_ERROR_TIMER = 2000;

    public static int PUSH_TO_WS_NON_NULL_DATA = 2000;
    public static int QR_GENERATION_CHECK = 60000;
}
