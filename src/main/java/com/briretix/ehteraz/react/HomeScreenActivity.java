/*
 * Hosts the React Native component "HomeScreen" and exposes promise-based methods through which
 * JavaScript reads verification status with a freshly generated QR image, statistics,
 * notifications and vaccination details. Data comes from native methods: cached copies from
 * getDBStat, getDBNot and getOldVaccData are parsed synchronously, and server calls run in
 * InfoLoadTask and NotificationLoadTask, whose onProgressUpdate writes the same activity fields on
 * the main thread. Because execute() returns without waiting, a promise carries whatever values
 * the fields hold when it resolves, and task results may only show up on a later call. onCreate
 * must run before any bridge method, since it sets the static instance and the preferences every
 * lookup reads; onStart binds to EhterazService and onStop unbinds it.
 */
package com.briretix.ehteraz.react;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.moi.covid19.R;
import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.AppConstants;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.ImageHelper;
import com.briretix.ehteraz.logging.Logger;

import com.google.zxing.EncodeHintType;

import net.glxn.qrgen.android.QRCode;

import wrapper.delegate.ActivityDelegateWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenActivity extends ReactActivity {
    /**
     * Every native method returns a String that callers treat as JSON text, as a short status word
     * ("temper", "error", "KEYERROR") or as empty for no data. Callers call length() or
     * equalsIgnoreCase on the result, so a null return throws at the call site.
     */
    private native String getOldVaccData();
    private native String encrypt(String x);
    private native String getNotificationDOC(String address, String docNumber, String docType);
    private native String getNotificationQID(String address, String qid);
    private native String getNotificationVISA(String address, String visaNumber);
    private native String requestInfo(String address);
    private native String getDBStat();
    private native String getDBNot();
    private native String verifyQID(String address, String qid);
    private native String verifyVisa(String address, String visaNumber);
    private native String verifyGoldenFrame(String address, String goldenFrame, String qid);
    private native String verifyRecoveredCell(String address, String cellPhone, String qid);
    private native String verifyDoc(String address, String docNumber, String docType);

    /**
     * Holds the activity most recently passed through onCreate. It is null until the first
     * onCreate and is never cleared here.
     */
    private static HomeScreenActivity instance;
    private SharedPreferences preferences;
    String tag = HomeScreenActivity.class.getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * These statistic fields are shared by getInfoStats and InfoLoadTask.onProgressUpdate. Each
     * stays null until a cached or server entry with the matching infoName assigns it, and null
     * values are passed on to JavaScript as they are.
     */
    private String recovered, deaths, positiveCases, underTreatment, last24Hours, infoResponse, notificationData, peopleTested;
    /**
     * onServiceConnected only stores the binder and does not touch serviceBound, which onStart
     * sets as soon as the bind call returns. A disconnect clears both the binder and the flag, so
     * onStop will not unbind afterwards.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(tag, "Now binded to BeaconSimulatorService");
            serviceBinder = (EhterazService.ServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(tag, "Connection with BeaconSimulatorService lost");
            serviceBound = false;
            serviceBinder = null;
        }
    };

    /**
     * Returns null before the first onCreate. Otherwise it returns the activity created last, even
     * if that activity has since been stopped.
     */
    public static HomeScreenActivity getInstance() {
        return instance;
    }

    /**
     * This field is non-null only between onServiceConnected and onServiceDisconnected.
     */
    private EhterazService.ServiceBinder serviceBinder;



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity closes this activity together with every activity below it that shares
        // its affinity in the task, so Back leaves the app instead of returning to an earlier
        // screen.
        finishAffinity();
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The anonymous delegate hands the JavaScript root component a launch-options bundle with
        // buildType "release" as its initial props, and ActivityDelegateWrapper wraps that
        // delegate.
        return new ActivityDelegateWrapper(this, new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Bundle launchOptions = new Bundle();
                launchOptions.putString("buildType", "release");
                return launchOptions;
            }
        });
    }

    @Override
    protected String getMainComponentName() {
        // This string must match the name under which the JavaScript side registers its root
        // component, otherwise nothing is mounted.
        return "HomeScreen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Later code reads preferences without a null check: verifyUser, getVerificationStatus and
        // both AsyncTasks. A bridge call arriving before onCreate would therefore throw.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    /**
     * Refreshes the vaccination fields from the native cache and then resolves with them. If the
     * cache is too short or fails to parse, the fields keep their previous values, which start as
     * empty strings.
     */
    public void getVaccinationInfo(Promise promise){
        parseVaccinationData();

        WritableMap params = Arguments.createMap();
        params.putString("VACCINATION_NAME_ARABIC", vaccineNameArabic);
        params.putString("VACCINATION_NAME", vaccineNameEnglish);
        params.putString("DOSE_FIRST", firstDoseDate);
        params.putString("DOSE_SECOND", secondDoseDate);
        params.putString("DOSE_THIRD", thirdDoseDate);
        promise.resolve(params);
    }
    public void getVerificationFlags(Promise promise) {
        WritableMap params = Arguments.createMap();
        // Configuration is initialized and its saved state reloaded on each call, so the two flags
        // reflect what was last persisted rather than a value held in memory.
        Configuration.initialize();
        Configuration.loadState();
        params.putBoolean("CHECK_VACCINATION_VALIDITY", Configuration.checkVaccinationValidity);
        params.putBoolean("CHECK_VERIFY_RECOVERED_CELL", Configuration.checkVerifyRecoveredCell);
        promise.resolve(params);
    }
    /**
     * Only getVerificationStatus reads and writes this flag, and the Runnable it posts resets it.
     */
    private boolean busy = false;
    public void getVerificationStatus(Promise promise) {
        // Calls arriving while busy are rejected at once; the flag clears 10000 ms after the call
        // that set it.
        if (busy) {
            promise.reject(tag, "Verification status was requested less than 10 seconds ago");
            return;
        }
        busy = true;
        // new Handler() attaches to the calling thread's Looper and throws if that thread has
        // none. The 10000 ms reset therefore runs on that same thread.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        };
        handler.postDelayed(r, 10000);
        Logger.info(tag, "Verified?: " + Configuration.isVerified);
        WritableMap params = Arguments.createMap();
        params.putBoolean("IS_VERIFIED", Configuration.isVerified);
        params.putBoolean("DID_VACCINE", Configuration.didVaccine);
        params.putString("HEADER_NAME_ENGLISH", Configuration.headerNameEnglish);
        params.putString("HEADER_NAME_ARABIC", Configuration.headerNameArabic);
        params.putString("HEALTH_CARE_NUMBER", Configuration.healthCareNumber);
        params.putString("LAST_TEST_DATE", Configuration.lastTestDate);
        params.putString("LAST_RESULT", Configuration.lastResult);
        params.putString("IMMUNITY_RESULT", Configuration.immunityResult);

        Bitmap bitmap = Configuration.qrBitmap;
        String qrCode;
        // Without a source the cached bitmap, if any, is encoded as it is.
        if (Configuration.qrSource == null) {
            qrCode = ImageHelper.encodeBitmap(bitmap);
        } else {
            String qrSource = Configuration.qrSource;
            // The cached bitmap, present or not, is dropped and the code regenerated on every
            // call; when qrSource is "false" the bitmap stays null and null is what gets encoded.
            bitmap = null;
            if (!qrSource.equalsIgnoreCase("false")) {
                // Each QR payload is the source text, a "*" separator and the native encryption of
                // the current epoch milliseconds, for example "ABC*" followed by encrypt of the
                // millisecond count. As a result two calls made at different times never produce
                // the same image.
                String qrText = qrSource + "*" + encrypt("" + Calendar.getInstance().getTimeInMillis());
                Logger.info(tag, qrText);

                try {
                    // Base64.DEFAULT wraps lines and appends a newline, and URL encoding then
                    // turns those newlines and the characters '+', '/' and '=' into percent
                    // escapes. UTF-8 is always available, so the catch should not run; if it did,
                    // qrText would keep the last stage that succeeded.
                    qrText = Base64.encodeToString(qrText.getBytes("UTF-8"), Base64.DEFAULT);
                    qrText = URLEncoder.encode(qrText, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(tag, "Byte array error");
                }

                // QR_PREFIX is prepended to the encoded payload, so the QR encodes a single URL
                // string.
                String qrUrl = AppConstants.QR_PREFIX + qrText;
                Logger.info("QR_LOG", qrUrl);

                // generate QR code
                QRCode qrBuilder = QRCode.from(qrUrl);
                qrBuilder.withCharset("UTF-8");
                // qrColor must be a hex colour without its leading '#'. Color.parseColor throws
                // IllegalArgumentException on a malformed value, and nothing here catches it, so
                // the call fails before the promise resolves. A margin of 0 removes the quiet-zone
                // border around the 1500x1500 image.
                qrBuilder.withColor(Color.parseColor("#" + Configuration.qrColor), Color.WHITE);
                qrBuilder.withSize(1500, 1500);
                qrBuilder.withHint(EncodeHintType.MARGIN, 0);
                bitmap = qrBuilder.bitmap();
            }
            qrCode = ImageHelper.encodeBitmap(bitmap);
        }
        params.putString("BITMAP_QR", qrCode);

        try {
            // The day count is floor(elapsed ms / 86400000) + 1, so a test taken earlier today
            // gives 1 and one taken 36 hours ago gives 1 + 1 = 2. A null or badly formatted
            // lastTestDate lands in the catch, and the two SINCE_DAYS keys are then left out of
            // the map.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date testDate = sdf.parse(Configuration.lastTestDate);
            Date now = Calendar.getInstance().getTime();
            long diff = now.getTime() - testDate.getTime();
            long diffDays = (diff / (24 * 60 * 60 * 1000)) + 1;

            String sinceDaysE = "Since " + diffDays + " Days";
            String sinceDaysA = " \u0645\u0646\u0630 " + diffDays + "  \u0623\u064a\u0627\u0645 ";
            params.putString("SINCE_DAYS_ENGLISH", sinceDaysE);
            params.putString("SINCE_DAYS_ARABIC", sinceDaysA);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

        // The default of true applies when the key has never been written. Both values are sent as
        // the strings "true" or "false", not as booleans.
        locationSaved = preferences.getBoolean(AppConstants.KEY_LOCATION_SAVED, true);
        params.putString("IS_LOCATION_SAVED", String.valueOf(locationSaved));
        params.putString("CONF_FLAG", String.valueOf(Configuration.confFlag));

        promise.resolve(params);
    }
    /**
     * Runs only while unverified. It shows a non-cancellable dialog and calls the native verifier
     * synchronously on the calling thread. KEY_IS_QID defaults to true, so the QID path is taken
     * unless it was set to false. QIDs in BYPASS_QIDS go to the bypass server address.
     */
    public void verifyUser(){
        Logger.info(tag, Configuration.isVerified + "");

        if (!Configuration.isVerified) {
            progressDialog = new ProgressDialog(HomeScreenActivity.this);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            String result;

            if (preferences.getBoolean(AppConstants.KEY_IS_QID, true)) { // if user using QID
                String qID = preferences.getString(AppConstants.KEY_QID, "000");

                if (AppConstants.BYPASS_QIDS.contains(qID)) {
                    result = verifyQID(AppConstants.SERVER_ADDRESS_BYPASS, qID);
                    Logger.info(tag, "Bypassing moi address");
                } else {
                    result = verifyQID(AppConstants.SERVER_ADDRESS, qID);
                }
            } else { // user using Visa or Passport
                // On the non-QID path KEY_DOC_FLAG selects the route: false, the default, verifies
                // by visa number, and true verifies by document number and type.
                if(!(preferences.getBoolean(AppConstants.KEY_DOC_FLAG, false))) {
                    String visa = preferences.getString(AppConstants.KEY_VISA, "0000");
                    result = verifyVisa(AppConstants.SERVER_ADDRESS, visa);
                } else{
                    String doc = preferences.getString(AppConstants.KEY_DOC_NUMBER, "0000");
                    String docType = preferences.getString(AppConstants.KEY_DOC_TYPE, "0");
                    result = verifyDoc(AppConstants.SERVER_ADDRESS, doc, docType);
                }
            }

            // The comparisons ignore case. "temper" clears "REG" with commit(), which writes
            // synchronously so the change is saved before System.exit ends the process, then stops
            // the service and exits without dismissing the dialog. "error" leaves the user
            // unverified. Any other string, including an empty one, marks the user verified.
            if (result.equalsIgnoreCase("temper")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("REG", false);
                editor.commit();
                //stop service
                stopService(new Intent(HomeScreenActivity.this, EhterazService.class));

                System.exit(0);
            } else if (result.equalsIgnoreCase("error")) {
                Configuration.isVerified = false;
            } else {
                Configuration.isVerified = true;
            }

            progressDialog.dismiss();
        }
    }
    /**
     * A cached string of five characters or fewer, such as "" or "[]", counts as no cache. In that
     * case a dialog is shown, and InfoLoadTask.onProgressUpdate later dismisses it.
     */
    public void getInfoStats(Promise promise){
        String oldData = getDBStat();
        Logger.info(tag, "Old Stat: " + oldData);
        if(oldData.length() > 5) {
            Logger.info(tag, "OLD: " + oldData);
            try {
                // Entries are matched by infoName, ignoring case; unknown names are skipped, and
                // when a name repeats the last value wins. A parse error partway through keeps the
                // fields already assigned from earlier entries.
                JSONArray jsonArray = new JSONArray(oldData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String infoName = jsonObject.getString("infoName");
                    String infoValue = jsonObject.getString("infoValue");
                    Logger.info(tag, "Name: " + infoName + " value: " + infoValue);

                    if (infoName.equalsIgnoreCase("peopleTested")) {
                        peopleTested = infoValue;
                    } else if (infoName.equalsIgnoreCase("positiveCases")) {
                        positiveCases = infoValue;
                    } else if (infoName.equalsIgnoreCase("underTreatment")) {
                        underTreatment = infoValue;
                    }

                    if (infoName.equalsIgnoreCase("last24h")) {
                        last24Hours = infoValue;
                    }
                    if (infoName.equalsIgnoreCase("recovered")) {
                        recovered = infoValue;
                    }
                    if (infoName.equalsIgnoreCase("death")) {
                        deaths = infoValue;
                    }
                }
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        } else{
            progressDialog = new ProgressDialog(HomeScreenActivity.this);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        WritableMap params = Arguments.createMap();
        params.putString("INFO_FIRST", peopleTested);
        params.putString("INFO_SECOND", positiveCases);
        params.putString("INFO_THIRD", underTreatment);
        params.putString("INFO_FOURTH", last24Hours);
        params.putString("INFO_FIFTH", recovered);
        params.putString("INFO_SIXTH", deaths);
        // execute() only queues the task. The second set of puts below overwrites the same keys
        // with whatever the fields hold at that moment, which is normally still the cached or
        // earlier values.
        new InfoLoadTask(HomeScreenActivity.this).execute();

        params.putString("INFO_FIRST", peopleTested);
        params.putString("INFO_SECOND", positiveCases);
        params.putString("INFO_THIRD", underTreatment);
        params.putString("INFO_FOURTH", last24Hours);
        params.putString("INFO_FIFTH", recovered);
        params.putString("INFO_SIXTH", deaths);
        promise.resolve(params);
    }

    public void getVersionName(Promise promise) {
        WritableMap params = Arguments.createMap();
        // Produces a label of the form "v" + major + "." + minor + "." + patch, for example 2, 5
        // and 1 give "v2.5.1".
        params.putString("VERSION_CODE", "v" + AppConstants.VERSION_MAJOR + "." + AppConstants.VERSION_MINOR + "." + AppConstants.VERSION_PATCH);
        promise.resolve(params);
    }

    private Handler mAnimationHandler = new Handler();
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
        }

    };

    /**
     * Rebuilt by getNotificationItems and NotificationLoadTask.onProgressUpdate and read by
     * getNotificationList. Its order is the reverse of the order in the source text.
     */
    ArrayList<NotificationItem> notifications = new ArrayList<>();

    /**
     * Holds one parsed notification. image carries the Base64 string of a drawable chosen by type
     * name, or stays null when the type matches none of the four known names.
     */
    class NotificationItem {

        String titleEnglish, titleArabic, contentEnglish, contentArabic, date, image;

        public String getContentArabic() {
            return contentArabic;
        }

        public void setContentArabic(String contentArabic) {
            this.contentArabic = contentArabic;
        }

        public String getContentEnglish() {
            return contentEnglish;
        }

        public void setContentEnglish(String contentEnglish) {
            this.contentEnglish = contentEnglish;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTitleArabic() {
            return titleArabic;
        }

        public void setTitleArabic(String titleArabic) {
            this.titleArabic = titleArabic;
        }

        public String getTitleEnglish() {
            return titleEnglish;
        }

        public void setTitleEnglish(String titleEnglish) {
            this.titleEnglish = titleEnglish;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
    /**
     * These parallel arrays share indexes, so index i in each refers to the same notification.
     * They stay null until a cached or server notification string has been parsed successfully.
     */
    String[] titlesEnglish;
    String[] titlesArabic;
    String[] contentsEnglish;
    String[] contentsArabic;
    String[] dates;
    String[] typeNames;
    /**
     * Serialises the notifications already parsed by an earlier getNotificationItems call or task
     * update. An empty list resolves to an empty array, and any exception rejects the promise
     * under tag.
     */
    public void getNotificationList(Promise promise) {
        try{
            WritableArray params = Arguments.createArray();
            if(notifications.size()>0){

                for(NotificationItem item: notifications){
                    WritableMap map = Arguments.createMap();
                    map.putString("titlesEnglish", item.getTitleEnglish());
                    map.putString("titlesArabic", item.getTitleArabic());
                    map.putString("contentsEnglish", item.getContentEnglish());
                    map.putString("contentsArabic", item.getContentArabic());
                    map.putString("dates", item.getDate());
                    map.putString("image", item.getImage());
                    params.pushMap(map);
                }
            }
            promise.resolve(params);
        } catch (Exception ex){
            ex.printStackTrace();
            promise.reject(tag,ex);
        }
    }
    /**
     * Summary lists rebuilt from the parallel arrays on every getNotificationItems call. They are
     * cleared before each rebuild, so entries are not duplicated.
     */
    ArrayList<String> englishSummaries = new ArrayList<String>();
    ArrayList<String> arabicSummaries = new ArrayList<String>();
    ArrayList<String> resultTypes = new ArrayList<String>();
    public void getNotificationItems(Promise promise) {
        WritableMap params = Arguments.createMap();
        List<String> titleList = new ArrayList<>();
        List<String> titleArabicList = new ArrayList<>();
        List<String> contentList = new ArrayList<>();
        List<String> contentArabicList = new ArrayList<>();
        List<String> dateList = new ArrayList<>();
        List<String> typeList = new ArrayList<>();
        String oldData = getDBNot();

        if(oldData.length() > 5) {
            // The text is split on ",{", so each piece holds one notification object. No value may
            // itself contain ",{", or that object would be cut in two.
            String[] arrSplit = oldData.split(",\\{");

            for (String s : arrSplit) {

                // Each field is the text between its key marker and the next key's ",\"" prefix.
                // The added offsets equal the marker lengths: "notName\":" is 9 characters and
                // "notContentEnglish\":" is 19. The keys must therefore appear in the order
                // notName, notNameArabic, notContentArabic, notContentEnglish, notStatus, and
                // later notTypeName followed by notDate. A missing marker makes indexOf return -1
                // and substring throw, and this method does not catch that.
                String name = s.substring(s.indexOf("notName\":") + 9, s.indexOf(",\"notNameArabic"));
                String nameArabic = s.substring(s.indexOf("notNameArabic\":") + 15, s.indexOf(",\"notContentArabic"));
                String contentArabic = s.substring(s.indexOf("notContentArabic\":") + 18, s.indexOf(",\"notContentEnglish"));
                String contentEnglish = s.substring(s.indexOf("notContentEnglish\":") + 19, s.indexOf(",\"notStatus"));
                String typeName = s.substring(s.indexOf("notTypeName\":") + 13, s.indexOf(",\"notDate"));
                // The date runs up to the first "}" in the piece, so it assumes notDate is the
                // object's last key.
                String date = s.substring(s.indexOf("notDate\":") + 9, s.indexOf("}"));

                // Strips the surrounding quotes, so a raw "\"Alert\"" becomes Alert. An unquoted
                // value such as null has no quote, which gives substring(0, -1) and throws.
                name = name.substring(name.indexOf("\"") + 1, name.lastIndexOf("\"")).trim();
                nameArabic = nameArabic.substring(nameArabic.indexOf("\"") + 1, nameArabic.lastIndexOf("\"")).trim();
                contentArabic = contentArabic.substring(contentArabic.indexOf("\"") + 1, contentArabic.lastIndexOf("\"")).trim();
                contentEnglish = contentEnglish.substring(contentEnglish.indexOf("\"") + 1, contentEnglish.lastIndexOf("\"")).trim();
                typeName = typeName.substring(typeName.indexOf("\"") + 1, typeName.lastIndexOf("\"")).trim();
                date = date.substring(date.indexOf("\"") + 1, date.lastIndexOf("\"")).trim();
                // A timestamp such as yyyy-MM-ddTHH:mm becomes yyyy-MM-dd HH:mm for display.
                date = date.replace("T", " ");

                // Inserting at index 0 reverses the source order, so the last object in the text
                // becomes item 0 in every list.
                contentList.add(0, contentEnglish);
                contentArabicList.add(0, contentArabic);
                titleList.add(0, name);
                titleArabicList.add(0, nameArabic);
                dateList.add(0, date);
                typeList.add(0, typeName);
            }

            // The list is cleared only after every piece has parsed, so a parse exception above
            // leaves the previous notifications in place.
            notifications.clear();

            for(int i = 0; i < arrSplit.length; i++) {
                NotificationItem item = new NotificationItem();
                item.setTitleEnglish(titleList.get(i));
                item.setTitleArabic(titleArabicList.get(i));
                item.setContentEnglish(contentList.get(i));
                item.setContentArabic(contentArabicList.get(i));
                item.setDate(dateList.get(i));

                // The type names are compared ignoring case and exactly as spelled here,
                // "Adviosary" included. Any other type leaves the image null.
                if(typeList.get(i).equalsIgnoreCase("Adviosary")) {
                    String encoded = ImageHelper.encodeResource(this, R.drawable.advisory);
                    item.setImage(encoded);
                } else if(typeList.get(i).equalsIgnoreCase("WarningBlue")) {
                    String encoded = ImageHelper.encodeResource(this, R.drawable.warblue);
                    item.setImage(encoded);
                } else if(typeList.get(i).equalsIgnoreCase("WarningRed")) {
                    String encoded = ImageHelper.encodeResource(this, R.drawable.warred);
                    item.setImage(encoded);
                } else if(typeList.get(i).equalsIgnoreCase("Announcement")) {
                    String encoded = ImageHelper.encodeResource(this, R.drawable.announcement);
                    item.setImage(encoded);
                }
                notifications.add(item);
            }

            titlesEnglish = titleList.toArray(new String[titleList.size()]);
            titlesArabic = titleArabicList.toArray(new String[titleArabicList.size()]);

            contentsEnglish = contentList.toArray(new String[contentList.size()]);
            contentsArabic = contentArabicList.toArray(new String[contentArabicList.size()]);
            dates = dateList.toArray(new String[dateList.size()]);
            typeNames = typeList.toArray(new String[typeList.size()]);
            // Commas are removed because the result is later joined by Arrays.toString with ", "
            // separators. A comma inside a title, content or date would otherwise look like a
            // boundary between items.
            englishSummaries.clear();
            if (titlesEnglish != null) {
                for (int i = 0; i < titlesEnglish.length; i++) {
                    if (titlesEnglish[i].contains(",")) {
                        titlesEnglish[i] = titlesEnglish[i].replace(",", "");
                    }

                    if (contentsEnglish[i].contains(",")) {
                        contentsEnglish[i] = contentsEnglish[i].replace(",", "");
                    }

                    if (dates[i].contains(",")) {
                        dates[i] = dates[i].replace(",", "");
                    }
                    englishSummaries.add(titlesEnglish[i] + " " + contentsEnglish[i] + " " + dates[i]);
                }
            }
            arabicSummaries.clear();
            if (titlesArabic != null) {
                for (int x = 0; x < titlesArabic.length; x++) {
                    if (titlesArabic[x].contains(",")) {
                        titlesArabic[x] = titlesArabic[x].replace(",", "");
                    }

                    if (contentsArabic[x].contains(",")) {
                        contentsArabic[x] = contentsArabic[x].replace(",", "");
                    }

                    if (dates[x].contains(",")) {
                        dates[x] = dates[x].replace(",", "");
                    }
                    arabicSummaries.add(titlesArabic[x] + " " + contentsArabic[x] + " " + dates[x]);
                }
            }
            resultTypes.clear();
            if (typeNames != null) {
                resultTypes.addAll(Arrays.asList(typeNames));
            }
        } else{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // After the task is queued, the summaries are rebuilt again from the arrays. Those arrays
        // may come from the cache step above, from an earlier task update, or be null, which gives
        // empty output. Removing commas a second time changes nothing on arrays that were already
        // stripped.
        new NotificationLoadTask(HomeScreenActivity.this).execute();
        englishSummaries.clear();
        if (titlesEnglish != null) {
            for (int i = 0; i < titlesEnglish.length; i++) {
                if (titlesEnglish[i].contains(",")) {
                    titlesEnglish[i] = titlesEnglish[i].replace(",", "");
                }

                if (contentsEnglish[i].contains(",")) {
                    contentsEnglish[i] = contentsEnglish[i].replace(",", "");
                }

                if (dates[i].contains(",")) {
                    dates[i] = dates[i].replace(",", "");
                }
                englishSummaries.add(titlesEnglish[i] + " " + contentsEnglish[i] + " " + dates[i]);
            }
        }
        arabicSummaries.clear();
        if (titlesArabic != null) {
            for (int x = 0; x < titlesArabic.length; x++) {
                if (titlesArabic[x].contains(",")) {
                    titlesArabic[x] = titlesArabic[x].replace(",", "");
                }

                if (contentsArabic[x].contains(",")) {
                    contentsArabic[x] = contentsArabic[x].replace(",", "");
                }

                if (dates[x].contains(",")) {
                    dates[x] = dates[x].replace(",", "");
                }
                arabicSummaries.add(titlesArabic[x] + " " + contentsArabic[x] + " " + dates[x]);
            }
        }
        resultTypes.clear();
        if (typeNames != null) {
            resultTypes.addAll(Arrays.asList(typeNames));
        }
        String[] finalArray = englishSummaries.toArray(new String[englishSummaries.size()]);
        String[] finalArrayArabic = arabicSummaries.toArray(new String[arabicSummaries.size()]);
        String[] resTypesArray = resultTypes.toArray(new String[resultTypes.size()]);
        // Each value is one string, not a JavaScript array. For example, the summaries "T1 C1 D1"
        // and "T2 C2 D2" become "[T1 C1 D1, T2 C2 D2]", which the receiver has to split on ", ".
        params.putString("FINAL_ARRAY_ENGLISH", Arrays.toString(finalArray));
        params.putString("FINAL_ARRAY_ARABIC", Arrays.toString(finalArrayArabic));
        params.putString("RES_TYPES_ARRAY", Arrays.toString(resTypesArray));
        promise.resolve(params);
    }
    /**
     * Set to true in onStart as soon as the bind call returns, before any connection callback. It
     * is cleared by onStop or by onServiceDisconnected.
     */
    private boolean serviceBound = false;
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the service.
        Logger.info(tag, "onStart()");

        Logger.info(tag, "Binding to service");
        // Binding in onStart and unbinding in onStop keeps the binding limited to the time the
        // activity is visible.
        EhterazService.bind(this, serviceConnection);
        serviceBound = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(tag, "onResume()");

        // Logs at error level when Configuration.didVaccine is set, and has no other effect on
        // state.
        if(Configuration.didVaccine){
            Logger.error("didVaccine", "didVaccine");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(tag, "onStop()");

        // The flag makes each bind from onStart get at most one matching unbind, even if onStop
        // runs after a disconnect.
        if (serviceBound) {
            // Unbind from the service.
            Logger.info(tag, "Unbinding from service");
            EhterazService.unbind(this, serviceConnection);
            serviceBound = false;
        }
    }
    /**
     * Written by getVerificationStatus from preferences just before it reports the value.
     */
    private boolean locationSaved = false;

    /**
     * Fetches statistics off the main thread and applies them on it. doInBackground publishes
     * exactly one progress update, and onProgressUpdate parses the result into the shared
     * statistic fields. Empty onPreExecute and onPostExecute leave all work to those two methods.
     */
    class InfoLoadTask extends AsyncTask<Object, String, Void> {
        InfoLoadTask(Context context) {}

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Picks the server exactly as verifyUser does: QID users in BYPASS_QIDS go to the
                // bypass address, and everyone else, including visa and document users, goes to
                // SERVER_ADDRESS.
                if (preferences.getBoolean(AppConstants.KEY_IS_QID, true)) { // if user using QID
                    String qID = preferences.getString(AppConstants.KEY_QID, "000");

                    if (AppConstants.BYPASS_QIDS.contains(qID)) {
                        Logger.info(tag, "Bypassing moi address");
                        infoResponse = requestInfo(AppConstants.SERVER_ADDRESS_BYPASS);
                    } else {
                        infoResponse = requestInfo(AppConstants.SERVER_ADDRESS);
                    }
                } else {
                    infoResponse = requestInfo(AppConstants.SERVER_ADDRESS);
                }
                Logger.info(tag, "Res: " + infoResponse);
                // An empty response publishes "0". A null response throws, and the catch then
                // stores the exception message and publishes "0" with it. Any non-empty text
                // publishes "1".
                if (infoResponse.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception e) {
                infoResponse = e.getMessage();
                publishProgress("0", infoResponse);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {



        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {

        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(String... values) {
            // Only values[0] is read. The dismissed dialog is whichever one progressDialog refers
            // to last, and that may have been created by getInfoStats, verifyUser or
            // getNotificationItems.
            String res = values[0];
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                if (res.equals("1")) {
                    // Extract data
                    try {
                        // Uses the same matching rules as getInfoStats. Invalid JSON is logged and
                        // keeps every field assigned before the error.
                        JSONArray jsonArray = new JSONArray(infoResponse);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String infoName = jsonObject.getString("infoName");
                            String infoValue = jsonObject.getString("infoValue");
                            Logger.info(tag, "Name: " + infoName + " value: " + infoValue);

                            if (infoName.equalsIgnoreCase("peopleTested")) {
                                peopleTested = infoValue;
                            } else if (infoName.equalsIgnoreCase("positiveCases")) {
                                positiveCases = infoValue;
                            } else if (infoName.equalsIgnoreCase("underTreatment")) {
                                underTreatment = infoValue;
                            }

                            if (infoName.equalsIgnoreCase("last24h")) {
                                last24Hours = infoValue;
                            }
                            if (infoName.equalsIgnoreCase("recovered")) {
                                recovered = infoValue;
                            }
                            if (infoName.equalsIgnoreCase("death")) {
                                deaths = infoValue;
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(tag, e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches notifications off the main thread. onProgressUpdate parses them with the same
     * marker-based rules as getNotificationItems and replaces the notifications list and parallel
     * arrays. It does not rebuild the summaries, so those change only on the next
     * getNotificationItems call.
     */
    class NotificationLoadTask extends AsyncTask<Object, String, Void> {
        NotificationLoadTask(Context context) {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */

        @Override
        protected Void doInBackground(Object... params) {
            try {
                if (preferences.getBoolean(AppConstants.KEY_IS_QID, true)) { // if user using QID
                    String qID = preferences.getString(AppConstants.KEY_QID, "000");

                    if (AppConstants.BYPASS_QIDS.contains(qID)) {
                        Logger.info(tag, "Bypassing moi address");
                        notificationData = getNotificationQID(AppConstants.SERVER_ADDRESS_BYPASS, qID);
                    } else {
                        notificationData = getNotificationQID(AppConstants.SERVER_ADDRESS, qID);
                    }
                } else {
                    // Document users are chosen by KEY_DOC_FLAG being true, and the default false
                    // sends visa users down the else branch, which matches the choice made in
                    // verifyUser.
                    if(preferences.getBoolean(AppConstants.KEY_DOC_FLAG, false)) {
                        String docNumber = preferences.getString(AppConstants.KEY_DOC_NUMBER, "0000");
                        String docType = preferences.getString(AppConstants.KEY_DOC_TYPE, "0");
                        notificationData = getNotificationDOC(AppConstants.SERVER_ADDRESS, docNumber, docType);
                    } else {
                        String visaNumber = preferences.getString(AppConstants.KEY_VISA, "0000");
                        notificationData = getNotificationVISA(AppConstants.SERVER_ADDRESS, visaNumber);
                    }
                }

                // Both an empty response and "KEYERROR", ignoring case, publish "0", so the dialog
                // is dismissed and the stored notifications are left untouched.
                if (notificationData.length() == 0) {
                    publishProgress("0");
                } else if(notificationData.equalsIgnoreCase("KEYERROR")) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception e) {
                notificationData = e.getMessage();
                publishProgress("0", notificationData);
            }
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {


        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {

        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(String... values) {
            List<String> titleList = new ArrayList<>();
            List<String> titleArabicList = new ArrayList<>();
            List<String> contentList = new ArrayList<>();
            List<String> contentArabicList = new ArrayList<>();
            List<String> dateList = new ArrayList<>();
            List<String> typeList = new ArrayList<>();

            String res = values[0];
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                if (res.equals("1")) {
                    // Extract data

                    String[] arrSplit = notificationData.split(",\\{");

                    for (String s : arrSplit) {

                        String name = s.substring(s.indexOf("notName\":") + 9, s.indexOf(",\"notNameArabic"));
                        String nameArabic = s.substring(s.indexOf("notNameArabic\":") + 15, s.indexOf(",\"notContentArabic"));
                        String contentArabic = s.substring(s.indexOf("notContentArabic\":") + 18, s.indexOf(",\"notContentEnglish"));
                        String contentEnglish = s.substring(s.indexOf("notContentEnglish\":") + 19, s.indexOf(",\"notStatus"));
                        String typeName = s.substring(s.indexOf("notTypeName\":") + 13, s.indexOf(",\"notDate"));
                        String date = s.substring(s.indexOf("notDate\":") + 9, s.indexOf("}"));

                        name = name.substring(name.indexOf("\"") + 1, name.lastIndexOf("\"")).trim();
                        nameArabic = nameArabic.substring(nameArabic.indexOf("\"") + 1, nameArabic.lastIndexOf("\"")).trim();
                        contentArabic = contentArabic.substring(contentArabic.indexOf("\"") + 1, contentArabic.lastIndexOf("\"")).trim();
                        contentEnglish = contentEnglish.substring(contentEnglish.indexOf("\"") + 1, contentEnglish.lastIndexOf("\"")).trim();
                        typeName = typeName.substring(typeName.indexOf("\"") + 1, typeName.lastIndexOf("\"")).trim();
                        date = date.substring(date.indexOf("\"") + 1, date.lastIndexOf("\"")).trim();
                        date = date.replace("T", " ");

                        contentList.add(0, contentEnglish);
                        contentArabicList.add(0, contentArabic);
                        titleList.add(0, name);
                        titleArabicList.add(0, nameArabic);
                        dateList.add(0, date);
                        typeList.add(0, typeName);
                    }
                    notifications.clear();
                    for(int i = 0; i < arrSplit.length; i++) {
                        NotificationItem item = new NotificationItem();
                        item.setTitleEnglish(titleList.get(i));
                        item.setTitleArabic(titleArabicList.get(i));
                        item.setContentEnglish(contentList.get(i));
                        item.setContentArabic(contentArabicList.get(i));
                        item.setDate(dateList.get(i));

                        if(typeList.get(i).equalsIgnoreCase("Adviosary")) {
                            String encoded = ImageHelper.encodeResource(HomeScreenActivity.this, R.drawable.advisory);
                            item.setImage(encoded);
                        } else if(typeList.get(i).equalsIgnoreCase("WarningBlue")) {
                            String encoded = ImageHelper.encodeResource(HomeScreenActivity.this, R.drawable.warblue);
                            item.setImage(encoded);
                        } else if(typeList.get(i).equalsIgnoreCase("WarningRed")) {
                            String encoded = ImageHelper.encodeResource(HomeScreenActivity.this, R.drawable.warred);
                            item.setImage(encoded);
                        } else if(typeList.get(i).equalsIgnoreCase("Announcement")) {
                            String encoded = ImageHelper.encodeResource(HomeScreenActivity.this, R.drawable.announcement);
                            item.setImage(encoded);
                        }
                        notifications.add(item);
                    }

                    titlesEnglish = titleList.toArray(new String[titleList.size()]);
                    titlesArabic = titleArabicList.toArray(new String[titleArabicList.size()]);

                    contentsEnglish = contentList.toArray(new String[contentList.size()]);
                    contentsArabic = contentArabicList.toArray(new String[contentArabicList.size()]);
                    dates = dateList.toArray(new String[dateList.size()]);
                    typeNames = typeList.toArray(new String[typeList.size()]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



        }
    }
    /**
     * The vaccination fields start as empty strings and keep their last parsed values between
     * calls. getVaccinationInfo reads them after parseVaccinationData refreshes them.
     */
    String firstDoseDate = "", secondDoseDate = "", thirdDoseDate = "", vaccineNameEnglish = "", vaccineNameArabic = "", vaccinationValidity = "";
    /**
     * The cache is treated as present only when it is longer than four characters. Each array
     * element overwrites the fields, so the last element wins. A missing key throws JSONException,
     * and the fields assigned before it in that element are kept.
     */
    private void parseVaccinationData() {
        String oldData = getOldVaccData();
        if(oldData.length() > 4) {
            Logger.info(tag, "Old: " + oldData);
            try {
                JSONArray jsonArray = new JSONArray(oldData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    vaccinationValidity = jsonObject.getString("vaccinationValidity");
                    firstDoseDate = jsonObject.getString("firstDoseDate");
                    secondDoseDate = jsonObject.getString("secondDoseDate");
                    thirdDoseDate = jsonObject.getString("thirdDoseDate");
                    vaccineNameEnglish = jsonObject.getString("vaccineNameEnglish");
                    vaccineNameArabic = jsonObject.getString("vaccineNameArabic");

                    Logger.info(tag, "exp " + vaccinationValidity);
                    Logger.info(tag, "dose1 " + firstDoseDate);
                    Logger.info(tag, "dose2 " + secondDoseDate);
                    Logger.info(tag, "dose3 " + thirdDoseDate);
                    Logger.info(tag, "name " + vaccineNameEnglish);
                    Logger.info(tag, "nameArabic " + vaccineNameArabic);
                }
            } catch (Exception ex) {
                Logger.error(tag, ex.getMessage());
            }

            // The "T" separator is replaced with a space in every date. The pattern is a single
            // literal letter, so replaceAll behaves like replace here.
            vaccinationValidity = vaccinationValidity.replaceAll("T", " ");
            firstDoseDate = firstDoseDate.replaceAll("T", " ");
            secondDoseDate = secondDoseDate.replaceAll("T", " ");
            thirdDoseDate = thirdDoseDate.replaceAll("T", " ");

            // "-" marks a dose not given; the latest dose present is used, third before second
            // before first. When all three are "-", monthsSince is left unchanged.
            if (!firstDoseDate.isEmpty() && !secondDoseDate.isEmpty() && !thirdDoseDate.isEmpty()) {
                String date;

                if (!thirdDoseDate.equals("-")) {
                    date = thirdDoseDate;
                } else if (!secondDoseDate.equals("-")) {
                    date = secondDoseDate;
                } else if (!firstDoseDate.equals("-")) {
                    date = firstDoseDate;
                } else {
                    return;
                }

                // Receives a string such as "yyyy-MM-dd HH:mm:ss". The parse in updateMonthsSince
                // reads only the leading date, because SimpleDateFormat.parse(String) ignores any
                // trailing text.
                updateMonthsSince(date);
            }
        }
    }

    /**
     * Shared by every instance because it is static. It holds the decimal string of the last
     * computed count, or "0" before any successful parse.
     */
    static String monthsSince = "0";

    /**
     * Stores the month count from monthsBetween in the shared static monthsSince; a parse
     * failure keeps the previous value.
     */
    public static void updateMonthsSince(String date) {
        // Today is formatted and then re-parsed, so both dates fall at local midnight and the
        // month count depends only on calendar days.
        String today = currentDate();

        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date doseDate = myFormat.parse(date);
            Date todayDate = myFormat.parse(today);

            monthsSince = String.valueOf(monthsBetween(doseDate, todayDate));
            System.out.println(monthsSince);

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    /**
     * Steps one month at a time from the earlier date while it stays before the later date, then
     * subtracts one. For example, from day 15 of month M to day 20 of M+2, the loop counts M15,
     * M+1 15 and M+2 15, which gives 3 - 1 = 2. Equal dates give -1. On the exact same day of the
     * month the result is one lower, for example M15 to M+2 15 gives 1. Calendar.add clamps the
     * day to short months, so a start on day 31 drifts to an earlier day.
     */
    static int monthsBetween(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();

        // count months from the earlier date up to the later one
        Date endDate;
        if (date1.before(date2)) {
            cal1.setTime(date1);
            endDate = date2;
        } else {
            cal1.setTime(date2);
            endDate = date1;
        }

        int monthSteps = 0;
        while (cal1.getTime().before(endDate)) {
            monthSteps++;
            cal1.add(Calendar.MONTH, 1);
        }

        return monthSteps-1;
    }

    /**
     * Formats the current time in the device's default time zone as yyyy-MM-dd, the same pattern
     * updateMonthsSince parses.
     */
    public static String currentDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd");
        return mdformat.format(calendar.getTime());
    }
}
