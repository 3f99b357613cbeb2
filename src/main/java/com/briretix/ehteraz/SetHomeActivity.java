/*
 * Lets the user confirm a home location on a map, sign, and then send that location to the server.
 * onCreate hides the save button when a location is already recorded, and loads a map fragment
 * chosen by whether Google Play services are available. saveLoc works in two taps, driven by
 * doSign: the first shows a warning whose Continue swaps the map for SignatureFragment, and the
 * second starts SaveTask. SaveTask picks the ID, visa or document native call from stored
 * preferences and sends the static longitude and latitude. On success it records LOC_PREF, and the
 * screen then closes.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.briretix.ehteraz.Fragments.HomeFragment;
import com.briretix.ehteraz.Fragments.HuaweiHomeFragment;
import com.briretix.ehteraz.Fragments.SignatureFragment;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Constants;

public class SetHomeActivity extends AppCompatActivity {

    /**
     * The save button. Its text changes from save to sign after the warning is accepted, and it is
     * hidden once a location is recorded.
     */
    private Button btn;

    // to detect wther app language is english or arabic
    private boolean isEnglish;

    // to detect whether home location is already saved or not
    private boolean isLocSaved;

    // app settings stored in preference file
    private SharedPreferences preferences;

    private String language;

    /**
     * Created anew on each save attempt in saveLoc and dismissed in SaveTask.onPostExecute.
     */
    private ProgressDialog loadingDialog;

    /**
     * Native save calls. SaveTask treats a returned "true" or "false" as a recorded location and
     * any other text as an error.
     */
    private native String saveQIDLoc(String url,String qid, double Longitude, double Latitude);
    private native String saveVisaLoc(String url,String visa, double Longitude, double Latitude);
    private native String saveDocLoc(String url,String nbr, String type, double Longitude, double Latitude);

    private String TAG = SetHomeActivity.class.getSimpleName();

    /**
     * Read by saveLoc and SaveTask but never assigned in this class. As static fields they default
     * to 0.0 and hold one value shared by every instance.
     */
    public static double longitude;
    public static double latitude;

    /**
     * True until the user accepts the warning. saveLoc checks it to choose between showing the
     * warning and saving.
     */
    private boolean doSign = true;

    // starts this activity with a slide transition
    public static void launchActivity(Activity from) {
        Intent intent = new Intent(from, SetHomeActivity.class);
        from.startActivity(intent);
        // Called right after startActivity so the slide animation applies to this transition.
        from.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_home);

        btn = findViewById(R.id.saveBtn);


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = language.equalsIgnoreCase("en");
        // Defaults to false, so the button shows until a save records the location.
        isLocSaved = preferences.getBoolean(Constants.LOC_PREF, false);

        if (isEnglish) {
            btn.setText(getString(R.string.save_pose));
        } else {
            btn.setText(getString(R.string.save_posa));
        }

        // A recorded location makes the button both disabled and invisible, so saveLoc can't be
        // reached from it.
        if (isLocSaved) {
            btn.setEnabled(false);
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setEnabled(true);
            btn.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Without Play services, or when the check throws, the Huawei map fragment is used
        // instead.
        if(checkPlayServices()) {
            // initialize home fragment to set home location
            fragmentTransaction.replace(R.id.mapFragment, new HomeFragment());
        }else{
            // initialize home fragment to set home location for huawei
            fragmentTransaction.replace(R.id.mapFragment, new HuaweiHomeFragment());
        }
        fragmentTransaction.commit();
    }

    // onclick to save the location to the backend server
    public void saveLoc(View view) {
        // First tap: warn the user. Only Continue moves on to the signature step.
        if(doSign) {
            String title, message, positiveBtn, negativeBtn;
            if (isEnglish) {
                title = getString(R.string.warninge);
                message = getString(R.string.home_warninge);
                positiveBtn = "Continue";
                negativeBtn = "Cancel";
            } else {
                title = getString(R.string.warninga);
                message = getString(R.string.home_warninga);
                positiveBtn = "إستمر";
                negativeBtn = "إلغاء";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // From now on a tap on the button saves instead of warning.
                    doSign = false;
                    if (isEnglish) {
                        btn.setText(getString(R.string.sign_pose));
                    } else {
                        btn.setText(getString(R.string.sign_posa));
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


                    // initialize signature fragment to show the signature
                    fragmentTransaction.replace(R.id.mapFragment, new SignatureFragment());
                    // The map is replaced by the signature view, and the save sends whatever
                    // longitude and latitude hold at that time.
                    fragmentTransaction.commit();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancel closes the screen without saving anything.
                    finish();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }else {
            // Second tap: logs the position, blocks the screen with a progress dialog and starts
            // the save in the background.
            OrbisLogging.Logd(TAG, "POS: " + longitude + ", " + latitude);

            loadingDialog = new ProgressDialog(this);
            if (isEnglish) {
                loadingDialog.setMessage(getString(R.string.saving_pose));
            } else {
                loadingDialog.setMessage(getString(R.string.saving_posa));
            }
            // Touches outside don't close the dialog. It stays until SaveTask.onPostExecute
            // dismisses it.
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            new SaveTask(this).execute();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Any exception from the check leaves the
     * result false.
     */
    private boolean checkPlayServices(){

        boolean isAvailable = false;
        try{
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            isAvailable = (api.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        }catch (Exception e){

        }

        return isAvailable;
    }

    /**
     * Inner class that reads the activity's preferences, btn and loadingDialog and the static
     * coordinates, and writes LOC_PREF.
     */
    class SaveTask extends AsyncTask<Object, String, Void> {

        String res = "";
        Context mContext;

        SaveTask(Context mContext){
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            // IS_QID_PREF defaults to true, so the ID path runs unless the flag was stored as
            // false. After that, IS_DOC_PREF false (its default) picks the visa path and true
            // picks the document path.
            if(preferences.getBoolean(Constants.IS_QID_PREF,true)) {
                String QIDpref = preferences.getString(Constants.QID_PREF,"000");

                // IDs listed in Constants.bypass_IDs are sent to Constants.bypass_url instead of
                // Constants.url.
                if(Constants.bypass_IDs.contains(QIDpref))
                {
                    res = saveQIDLoc(Constants.bypass_url, QIDpref,longitude,latitude);
                    OrbisLogging.Logd(TAG, "Bypassing moi address");
                }else {
                    res = saveQIDLoc(Constants.url, QIDpref, longitude, latitude);
                }

            }else if(!preferences.getBoolean(Constants.IS_DOC_PREF,false)) {
                String VisaPref = preferences.getString(Constants.VISA_PREF,"0000");
                res = saveVisaLoc(Constants.url, VisaPref, longitude, latitude);
            }
            else{
                String DocPref = preferences.getString(Constants.DOC_PREF,"0000");
                String DocTypePref = preferences.getString(Constants.DOC_TYPE_PREF,"0");
                res = saveDocLoc(Constants.url, DocPref,DocTypePref, longitude,latitude );
            }

            // Empty text publishes "0", which onProgressUpdate ignores, so the button and
            // preferences stay as they were.
            if(res.length() == 0) {
                // empty response
                publishProgress("0");
            } else {
                publishProgress("1");

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

            String status = progress[0];
            // Status "0" does nothing here. The dialog is still closed in onPostExecute.
            if(status.equals("1")) {
                if(res.equalsIgnoreCase("true")) {
                    OrbisLogging.Logd(TAG, "Location saved....disabling button");
                    // commit writes synchronously, so onPostExecute already sees LOC_PREF as true
                    // and finishes the activity.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(Constants.LOC_PREF,true);
                    editor.commit();
                    btn.setVisibility(View.INVISIBLE);

                }
                else if(res.equalsIgnoreCase("false")){
                    // The answer "false" is handled like success: the location is marked as
                    // recorded and the button hidden.
                    OrbisLogging.Logd(TAG, "Location already saved... disabling button");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(Constants.LOC_PREF,true);
                    editor.commit();
                    btn.setVisibility(View.INVISIBLE);

                }
                else{
                    // Any other text leaves LOC_PREF unchanged, so onPostExecute keeps the screen
                    // open for another try.
                    OrbisLogging.Logd(TAG, "Location save error... doing nothing");


                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            // Stays open when nothing was saved, so the button can be tapped again.
            if (preferences.getBoolean(Constants.LOC_PREF, false))
                finish();

        }
    }
}
