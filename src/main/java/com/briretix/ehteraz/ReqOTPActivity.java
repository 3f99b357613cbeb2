/*
 * Requests a one-time password for a user who registers with an ID number and an expiry date, then
 * opens VerifyOTP or returns to Registration. onCreate reads the language preference and the
 * phone, qid and exp extras, shows a blocking progress dialog and starts RequestOTPTask. In the
 * background the task normalizes the date, picks the registration URL and calls the native
 * getOTPQID. onProgressUpdate then acts on the published status and on the returned text kept in
 * res.
 */
package com.briretix.ehteraz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Constants;

public class ReqOTPActivity extends AppCompatActivity {

    // progress dialog to show the loading of app
    private ProgressDialog loadingDialog;

    private String language;

    private boolean isEnglish;

    private SharedPreferences preferences;

    /**
     * Log tag for OrbisLogging, taken from the simple class name.
     */
    String TAG = ReqOTPActivity.class.getSimpleName();

    // JNI method to call OTP API
    private native String getOTPQID(String url, String mobile, String qid, String date);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_otp);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        // True only for "en" ignoring case, with "en" as the default when nothing is stored. Any
        // other value uses the resources ending in a.
        isEnglish = language.equalsIgnoreCase("en");

        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        String qid = intent.getStringExtra("qid");
        // Expiry date as the caller passed it. doInBackground rewrites it before it is sent and
        // before it is forwarded to VerifyOTP.
        String exp = intent.getStringExtra("exp");

        loadingDialog = new ProgressDialog(this);
        if(isEnglish) {
            loadingDialog.setMessage(getString(R.string.registeringe));
        }
        else{
            loadingDialog.setMessage(getString(R.string.registeringa));
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        // Can't be closed by touching outside, so the user waits until onProgressUpdate dismisses
        // it.
        loadingDialog.show();
        // request OTP
        new RequestOTPTask(phone,qid,exp,this).execute();
    }

    /**
     * Non-static inner class that uses the activity's loadingDialog, isEnglish and TAG directly.
     * date is rewritten on the worker thread, and that rewritten value is the one later passed on
     * as DATE.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {

        private String phone;
        String qid;
        String date;
        String res;
        Context mContext;
        ProgressDialog loadingMessage;


        RequestOTPTask(String phone,String qid,String exp,Context mContext) {
            this.phone = phone;
            this.mContext = mContext;
            this.qid = qid;
            // The exp extra is kept under the name date.
            this.date = exp;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            try {

                // Every space becomes T, so "2023-01-01 00:00" becomes "2023-01-01T00:00". A null
                // date throws here, and the catch publishes "0".
                date = date.replaceAll(" ","T");

                // convert Arabic-Indic digits to ASCII digits
                date = date.replaceAll("٠","0");
                date = date.replaceAll("١","1");
                date = date.replaceAll("٢","2");
                date = date.replaceAll("٣","3");
                date = date.replaceAll("٤","4");
                date = date.replaceAll("٥","5");
                date = date.replaceAll("٦","6");
                date = date.replaceAll("٧","7");
                date = date.replaceAll("٨","8");
                // The digit mapping runs after the space rewrite and before the URL choice. A date
                // typed as "٢٠٢٣-٠١-٠١" is therefore compared below as "2023-01-01".
                date = date.replaceAll("٩","9");


                // The alternate Constants.bypass_regUrl is used only when all three hold: the qid
                // is in Constants.bypass_IDs, the phone matches the fixed literal ignoring case,
                // and the normalized date matches the fixed literal. Otherwise Constants.regUrl is
                // used.
                if (Constants.bypass_IDs.contains(qid) && phone.equalsIgnoreCase("25555555") && date.equalsIgnoreCase("2023-01-01")) {
                    res = getOTPQID(Constants.bypass_regUrl, phone, qid, date);
                    OrbisLogging.Logd(TAG, "Bypassing moi address");
                } else {
                    res = getOTPQID(Constants.regUrl, phone, qid, date);
                }

                // A null result throws NullPointerException here and ends in the catch, which
                // publishes "0".
                if(res.length() == 0) {
                    publishProgress("0");
                }
                else {
                    publishProgress("1");

                }
            } catch (Exception ex) {
                // send the progress to detect the error
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // "1" only means some text came back, not that the request succeeded. The text itself
            // is checked next.
            String status = progress[0];
            // dimiss the progress bar
            loadingDialog.dismiss();
            if (status.equals("1")) {
                // if we get true as a response
                if(res.equalsIgnoreCase("true")) {
                    // Reached only when res equals "true" ignoring case. The keys are upper case
                    // (PHONE, QID, DATE), unlike the lower-case keys this activity read, so
                    // VerifyOTP has to read them in that form.
                    Intent intent = new Intent(ReqOTPActivity.this, VerifyOTP.class);
                    // add the phone,qid and date to the intent to be used in the second activity
                    intent.putExtra("PHONE", phone);
                    intent.putExtra("QID", qid);
                    intent.putExtra("DATE", date);
                    // start the second activity where we can enter the OTP password
                    startActivity(intent);
                }
                else{
                  // show alert with the error from the api call
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // Any other non-empty text from the native call is shown to the user as is.
                    builder.setMessage(res);
                    // Not cancelable, so OK is the only exit, and it opens Registration.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(ReqOTPActivity.this, Registration.class);
                            startActivity(intent);
                        }
                    });
                    // show the alert
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
            else {
                // Status "0" covers an empty or null result and any exception, including one from
                // the date rewrite. It shows the localized generic error.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if(isEnglish) {
                    builder.setMessage(getString(R.string.otpReqErrore));
                }
                else{
                    builder.setMessage(getString(R.string.otpReqErrora));
                }
                builder.setCancelable(false);
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(ReqOTPActivity.this, Registration.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Main-thread completion. The dialog was already dismissed in onProgressUpdate on
            // every path, so this call only makes sure it is closed.
            loadingDialog.dismiss();
        }

    }
}
