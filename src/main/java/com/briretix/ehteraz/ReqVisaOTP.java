/*
 * Requests a one-time password for a user who registers with a visa number and nationality, then
 * opens VerifyOTPVisa or returns to Registration. onCreate reads the language preference and the
 * phone, visa and nat extras, shows a blocking progress dialog and starts RequestOTPTask. The task
 * calls the native getOTPVisa with Constants.regUrl in the background. The published status and
 * the text kept in res decide which screen or alert follows.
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

import com.briretix.ehteraz.Utils.Constants;

public class ReqVisaOTP extends AppCompatActivity {

    // progress dialog to show the loading of app
    private ProgressDialog loadingDialog;


    private String language;

    /**
     * True only when the stored language is "en" ignoring case, and unset counts as "en". Other
     * values select the a-suffixed resources.
     */
    private boolean isEnglish;

    private SharedPreferences preferences;

    /**
     * Native request. Its result is read as failure when empty, success when it is "true" in any
     * case, and otherwise as a message to display.
     */
    private native String getOTPVisa(String url, String mobile, String visaNbr,String nat);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_visa_otp);



        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = language.equalsIgnoreCase("en");

        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        String visa = intent.getStringExtra("visa");
        // Extras the caller didn't set arrive as null and are passed to the native call unchanged.
        String nat = intent.getStringExtra("nat");


        loadingDialog = new ProgressDialog(this);
        if(isEnglish) {
            loadingDialog.setMessage(getString(R.string.registeringe));
        }
        else{
            loadingDialog.setMessage(getString(R.string.registeringa));
        }
        // Outside touches don't close it, so the screen stays blocked until onProgressUpdate
        // dismisses it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        // request OTP
        new RequestOTPTask(phone,visa,nat,this).execute();
    }


    /**
     * Inner class sharing the activity's loadingDialog and isEnglish. res is set on the worker
     * thread and read later on the main thread.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {

        private String phone;
        String visa;
        String res;
        Context mContext;
        String nat;


        RequestOTPTask(String phone,String visa,String nat,Context mContext) {
            this.phone = phone;
            this.mContext = mContext;
            this.visa = visa;
            this.nat = nat;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            try {
                res = getOTPVisa(Constants.regUrl,phone,visa,nat);

                // A null result makes length() throw, so the catch below publishes "0" instead.
                if(res.length() == 0) {
                    publishProgress("0");
                }
                else {
                    publishProgress("1");

                }
            } catch (Exception ex) {
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Status is "1" for any non-empty result and "0" for an empty result or an exception.
            String status = progress[0];
            loadingDialog.dismiss();
            if (status.equals("1")) {
                // Success only for "true" ignoring case. The extras use PHONE in upper case but
                // visa and nat in lower case, and VerifyOTPVisa has to read those exact keys.
                if(res.equalsIgnoreCase("true")) {
                    Intent intent = new Intent(ReqVisaOTP.this, VerifyOTPVisa.class);
                    intent.putExtra("PHONE", phone);
                    intent.putExtra("visa", visa);
                    intent.putExtra("nat", nat);
                    startActivity(intent);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The returned text is shown verbatim as the error message.
                    builder.setMessage(res);
                    // Back can't dismiss the alert, so OK, which opens Registration, is the only
                    // exit.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(ReqVisaOTP.this, Registration.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
            else {
                // Status "0" shows the localized generic error instead of any returned text.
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
                        Intent intent = new Intent(ReqVisaOTP.this, Registration.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after the progress update on the main thread. The dialog is already gone by
            // then, so this dismiss only makes sure it is closed.
            loadingDialog.dismiss();
        }
    }
}
