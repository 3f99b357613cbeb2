/*
 * Launch screen: clears pending notifications, checks location, Bluetooth, internet and calling
 * permissions, and starts a location service. That service is backed by Google Play services, or
 * by HuaweiLocationManager when those services are missing and the device maker matches.
 * requestPermissions runs from onCreate; if anything is missing it shows a notice and asks the
 * system, whose answer arrives in onRequestPermissionsResult, which repeats the same provider
 * choice. go() uses the registration flag captured in onCreate to send unregistered users to the
 * terms screen, or else refreshes a stored fourteen-day window and shows the location notice at
 * most weekly before opening HomeActivity. requestPermissions and go() share the notice timestamp
 * under PRI_NOT.
 */
package com.briretix.ehteraz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.briretix.ehteraz.LocationServices.GoogleLocationManager;
import com.briretix.ehteraz.LocationServices.HuaweiLocationManager;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    public static double Latittude;
    public static double Longitude;
    public static double lastLat=5000000000.0;
    public static double lastLong=5000000000.0;

    private String TAG = MainActivity.class.getSimpleName();

    private boolean reg;
    /**
     * Ends this activity together with every activity below it in the same task, so Back leaves
     * the app instead of returning to whatever screen started this one.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Clears the five notifications the app may have posted, by their fixed IDs, so none stay
        // visible once the app is opened; cancelling an ID that has no notification does nothing.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// Cancel the notification using the notification ID

        notificationManager.cancel(Constants.LOCATION_NOTIFICATION);
        notificationManager.cancel(Constants.UPDATE_NOTIFICATION);
        notificationManager.cancel(Constants.BGND_NOTIFICATION);
        notificationManager.cancel(Constants.YELLOW_PROXIMITY_NOTIFICATION);
        notificationManager.cancel(Constants.RED_PROXIMITY_NOTIFICATION);

        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // reg is assigned only here, so go() acts on the registration state as it was when this
        // activity was created, not as it is at tap time.
        reg =preferences.getBoolean(Constants.REG_PREF,false);
        String language =preferences.getString(Constants.LANG_PREF,"en");

        // Writing the language straight back stores the "en" default on first run, so later reads
        // of LANG_PREF find an explicit value; an existing value is rewritten unchanged, and
        // commit writes synchronously.
        SharedPreferences.Editor editor =preferences.edit();
        editor.putString(Constants.LANG_PREF,language);
        editor.commit();

        // Runs last, after the preferences are loaded; depending on what is granted it either
        // shows dialogs or starts the location service directly.
        requestPermissions();

    }

    /**
     * Collects every permission not yet granted into listPermissionsNeeded; the list is final
     * because the dialog click handlers capture it and pass it to the system request. With an
     * empty list no dialog appears and location tracking starts at once.
     */
    private void requestPermissions(){
        final List<String> listPermissionsNeeded = new ArrayList<String>();

        OrbisLogging.Logd(TAG,"OS: "+Build.VERSION.SDK_INT);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // Background location is a separate permission only from Android 10 (API 29), so older
        // systems never add it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            OrbisLogging.Logd(TAG,"ASKING FOR OS 10 PERMISSION");
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);

        // From Android 11 the system ignores a request that asks for background location together
        // with other permissions, so there it waits for a later start that misses nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && listPermissionsNeeded.size() > 1)
            listPermissionsNeeded.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Example of the Android 11 rule above: with coarse, fine and background all missing the
        // size is 3, background is dropped and only the two location permissions are requested; on
        // a later launch with only background missing the size is 1 and it is requested alone.
        if (listPermissionsNeeded.size()!=0) {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.location_popup));
            // Not cancelable, so Back cannot dismiss it and the user can only press OK, which
            // leads on to the request.
            builder1.setCancelable(false);

            builder1.setPositiveButton(
                    "OK/موافق",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Rechecked at click time: if either foreground location permission is
                            // still missing, a second dialog with the locpopup layout must be
                            // accepted first, and Reject closes this activity and those below it
                            // via finishAffinity.
                            if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                                // Permission has not been granted. Therefore, prompt the user to grant permission.
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setView(LayoutInflater.from(MainActivity.this).inflate(R.layout.locpopup,null));
                                alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        // The array is sized to the list, so toArray fills it in
                                        // place; the result arrives in onRequestPermissionsResult
                                        // under PERMISSION_REQUEST.
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), Constants.PERMISSION_REQUEST);
                                    }
                                });
                                alert.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        finishAffinity();
                                    }
                                });
                                alert.show();
                            } else {
                                // You can directly ask for the permission.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), Constants.PERMISSION_REQUEST);
                            }
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();

            // Stamps the moment the notice was shown, right after show() and without waiting for
            // OK; go() compares this PRI_NOT value plus seven days with the current time to decide
            // whether to show the notice again.
            Date currentTime = Calendar.getInstance().getTime();
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us")).format(currentTime);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(Constants.PRI_NOT, date);
            editor.commit();

        } else {

            OrbisLogging.Logd(TAG,"All Permissions Granted... Checking location provider");

            String manufacturer = Build.MANUFACTURER;

            boolean playServicesAvailable = checkPlayServices();

            if (!playServicesAvailable) {

                // Google Play services take precedence; only without them is the maker name
                // compared, ignoring case, to pick HuaweiLocationManager.
                if (manufacturer.equalsIgnoreCase("Huawei")) {
                    HuaweiLocationManager locationManager = new HuaweiLocationManager(MainActivity.this);
                    locationManager.startService();
                } else {
                    // With neither back end available no location service starts; the dialog only
                    // offers the store page for the Play services package, and dismissing it with
                    // Back does nothing further.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setCancelable(true);
                    builder.setMessage("Please install Google Play services. / Google Play هذا التطبيق بحاجة لرزمة خدمات");
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();

                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gms"));
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            } else {

                GoogleLocationManager locationManager = new GoogleLocationManager(this);
                locationManager.startService();
            }

        }

    }

    /**
     * Handles the answer to the request made in requestPermissions. Each denied entry is handled
     * separately: background location on Android 11 or later gets a dialog leading to this app's
     * settings page, while any other denial shows a toast and calls finishAffinity. The provider
     * choice after the loop runs whatever the request code or results.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == Constants.PERMISSION_REQUEST) {
            // permissions and grantResults are parallel arrays with one entry per requested
            // permission; an empty result, as when the request is interrupted, skips the loop and
            // goes straight to choosing a provider.
            for (int i = 0; i < grantResults.length; i++) {
                // Check if user has denied permission or selected Never Ask Again
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(true);
                        builder.setMessage("Please Allow Location Services All the time in order to work properly.");
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();

                                        // The package URI targets this app's own details page;
                                        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS open it in
                                        // its own task that is not kept once left and does not
                                        // appear in the recents list.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(intent);
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();

                    } else {
                        Toast
                                .makeText(getApplicationContext(),
                                        permissions[i] + "Not Granted",
                                        Toast.LENGTH_LONG)
                                .show();

                        finishAffinity();
                    }

                }
            }
        }

        // Same provider choice as the all-granted branch of requestPermissions, so a change to one
        // needs the same change in the other.
        String manufacturer = Build.MANUFACTURER;

        boolean playServicesAvailable = checkPlayServices();

        if (!playServicesAvailable) {

            if (manufacturer.equalsIgnoreCase("Huawei")) {
                HuaweiLocationManager locationManager = new HuaweiLocationManager(MainActivity.this);
                locationManager.startService();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setCancelable(true);
                builder.setMessage("Please install Google Play services. / Google Play هذا التطبيق بحاجة لرزمة خدمات");
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();

                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.gms"));
                                startActivity(intent);
                            }
                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        } else {

            GoogleLocationManager locationManager = new GoogleLocationManager(this);
            locationManager.startService();
        }
    }
    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS; any other status, such as
     * missing or outdated services, or any exception thrown by the check leaves the result false.
     */
    private boolean checkPlayServices() {
        boolean playServicesAvailable = false;
        try {

            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if(status == ConnectionResult.SUCCESS) {
                playServicesAvailable=true;

            }
        }catch (Exception e){

        }

        return playServicesAvailable;
    }


    /**
     * Click handler: unregistered users, judged by the flag read in onCreate, go to
     * TermsAndConditionActivity. Registered users first have the stored window synced with
     * confFlag, then see the location notice if it is due, and reach HomeActivity either directly
     * or through the notice's OK.
     */
    public void go(View view) {
        if(reg){

            Configuration.loadQR();

            // PREV_FLAG remembers the confFlag state from the previous tap, so the window is
            // written only on the change from 0 to 1 and is not pushed forward on every tap; when
            // confFlag is not 1, PREV_FLAG goes back to 0 so the next change starts a fresh
            // window.
            int prevFlag = preferences.getInt(Constants.PREV_FLAG, 0);
            if (Configuration.confFlag == 1) {
                if (prevFlag == 0) {
                    Date currentTime = Calendar.getInstance().getTime();

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(currentTime);
                    // The window spans fourteen calendar days: starting on day D it ends on D plus
                    // 14, with Calendar.add rolling over month and year ends; both bounds are
                    // stored as dd-MM-yyyy strings without a time.
                    calendar.add(Calendar.DATE, 14);

                    Date nextDate = calendar.getTime();


                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));


                    String startTime = simpleDateFormat.format(currentTime);
                    String endTime = simpleDateFormat.format(nextDate);


                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(Constants.PREV_FLAG, 1);
                    editor.putString(Constants.START, startTime);
                    editor.putString(Constants.END, endTime);
                    editor.commit();
                }
            } else {
                if (prevFlag == 1) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(Constants.PREV_FLAG, 0);
                    editor.commit();

                }
            }



            try {


                Intent intent;

                Date currentTime = Calendar.getInstance().getTime();

                // PRI_NOT stays empty until the notice has been shown once, by requestPermissions
                // or by this method; while it is empty the else branch below shows the notice
                // right away.
                String time = preferences.getString(Constants.PRI_NOT, "");
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));

                OrbisLogging.Logd(TAG, time);

                if (time != null && !time.equalsIgnoreCase("")) {
                    // parse throws ParseException on a malformed stored value; the catch below
                    // logs it, and then neither the notice nor HomeActivity appears.
                    Date sdTime = dateFormat.parse(time);

                    Calendar sdCalendar = Calendar.getInstance();
                    Calendar currentCalendar = Calendar.getInstance();

                    sdCalendar.setTime(sdTime);
                    sdCalendar.add(Calendar.DATE, 7);
                    currentCalendar.setTime(currentTime);

                    // Show the notice again once a week has passed since it was last shown
                    OrbisLogging.Logd(TAG, sdCalendar.toString());
                    OrbisLogging.Logd(TAG, currentCalendar.toString());

                    // compareTo is positive only when now is strictly after the stored time plus
                    // seven days: for a notice stored on day D at some hour, a tap on day D+7
                    // after that hour shows it again, while a tap earlier that day goes straight
                    // to HomeActivity.
                    if (currentCalendar.compareTo(sdCalendar) > 0) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                        builder1.setMessage(getString(R.string.location_popup));
                        builder1.setCancelable(false);

                        builder1.setPositiveButton(
                                "OK/موافق",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                        // HomeActivity opens only from OK, but the new timestamp is saved as soon
                        // as the dialog is shown, so the next due date counts from display, not
                        // from acknowledgement.
                        String date = dateFormat.format(Calendar.getInstance().getTime());
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString(Constants.PRI_NOT, date);
                        editor.commit();
                    } else {
                        intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                    }

                } else {

                    // First-time case: the same notice, OK handler and timestamp update as the
                    // overdue branch.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                    builder1.setMessage(getString(R.string.location_popup));
                    builder1.setCancelable(false);

                    builder1.setPositiveButton(
                            "OK/موافق",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                    String date = dateFormat.format(Calendar.getInstance().getTime());
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString(Constants.PRI_NOT, date);
                    editor.commit();



                }

            } catch (Exception e) {

                // Only the message is logged; the user gets no feedback and stays on this screen.
                OrbisLogging.Loge(TAG, e.getMessage());
            }
        } else {

            OrbisLogging.Logd(TAG, "Not Registered... Need Registration");
            Intent intent = new Intent(this, TermsAndConditionActivity.class);
            startActivity(intent);

        }
    }

    /**
     * Opens a fixed web page through ACTION_VIEW, letting the system pick a browser or other
     * handler for the link.
     */
    public void gourl(View view){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://ehteraz.gov.qa/PER/loginPage?language=en"));
        startActivity(i);
    }
}
