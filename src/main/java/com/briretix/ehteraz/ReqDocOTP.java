/*
 * Requests a one-time password for a user who registers with a document, then opens the
 * verification screen or returns to registration. onCreate reads the language preference and the
 * phone, doc_nbr, doc_type, nat and subtype extras. It then shows a blocking progress dialog and
 * starts RequestOTPTask. The task calls the native getOTPDOC off the main thread and reports the
 * outcome through publishProgress. onProgressUpdate then either opens VerifyDocOtp with the same
 * five extras or shows an alert whose OK button opens Registration.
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

public class ReqDocOTP extends AppCompatActivity {

    // progress dialog to show the loading of app
    private ProgressDialog loadingDialog;

    private String language;

    /**
     * True only when the stored language equals "en" ignoring case. Any other stored value, such
     * as "ar", selects the string resources whose names end in a.
     */
    private boolean isEnglish;

    private SharedPreferences preferences;

    /**
     * Native request to the given URL. The task treats an empty result as failure, the text "true"
     * in any case as success, and any other text as a message to show the user.
     */
    private native String getOTPDOC(String url, String mobile, String docNbr, String docType,String nat,String subtype);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_doc_o_t_p);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "en" when no language has been stored, so an unset preference gives
        // English text.
        language = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = language.equalsIgnoreCase("en");

        Intent intent = getIntent();
        // Any of these extras is null if the caller didn't set it, and each is handed to the
        // native call as it is.
        String phone = intent.getStringExtra("phone");
        String docNbr = intent.getStringExtra("doc_nbr");
        String docType = intent.getStringExtra("doc_type");

        String nat = intent.getStringExtra("nat");
        String subtype = intent.getStringExtra("subtype");

        loadingDialog = new ProgressDialog(this);
        if(isEnglish) {
            loadingDialog.setMessage(getString(R.string.registeringe));
        }
        else{
            loadingDialog.setMessage(getString(R.string.registeringa));
        }
        // Touches outside don't close the dialog, so the screen stays blocked until
        // onProgressUpdate dismisses it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        // request OTP
        new RequestOTPTask(phone,docNbr,docType,nat,subtype,this).execute();
    }


    /**
     * Non-static inner class, so it uses the activity's loadingDialog and isEnglish and can start
     * activities from it. res is written on the worker thread in doInBackground and read on the
     * main thread in onProgressUpdate.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {

        private String phone;
        String doc_nbr;
        String doc_type;
        String res;
        Context mContext;
        ProgressDialog loadingMessage;
        String nat;
        String subtype;


        RequestOTPTask(String phone,String doc_nbr,String doc_type,String nat,String subtype,Context mContext) {
            this.phone = phone;
            this.mContext = mContext;
            this.doc_nbr = doc_nbr;
            this.doc_type = doc_type;
            this.nat = nat;
            this.subtype = subtype;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... params) {

            try {
                // request of the OTP is calling JNI method
                res = getOTPDOC(Constants.regUrl,phone,doc_nbr,doc_type,nat,subtype);

                // A null result also ends in failure: res.length() throws NullPointerException,
                // and the catch below publishes "0".
                if(res.length() == 0) {
                    // send the progress to detect the error
                    publishProgress("0");
                }
                else {
                    // send the progress to detect the sucess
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
            // Status is "1" when the native call returned non-empty text, and "0" on an empty
            // result or any exception. Each run publishes exactly one value.
            String status = progress[0];
            // dimiss the progress bar
            loadingDialog.dismiss();
            if (status.equals("1")) {
                // if we get true as a response
                if(res.equalsIgnoreCase("true")) {
                    // Reached only when res equals "true" ignoring case. The extra keys below are
                    // the lower-case ones VerifyDocOtp has to read.
                    Intent intent = new Intent(ReqDocOTP.this, VerifyDocOtp.class);
                    // add the phone and document details to the intent to be used in the second activity
                    intent.putExtra("phone", phone);
                    intent.putExtra("doc_nbr", doc_nbr);
                    intent.putExtra("doc_type", doc_type);
                    intent.putExtra("nat", nat);
                    intent.putExtra("subtype", subtype);
                    // start the second activity where we can enter the OTP password
                    startActivity(intent);
                }
                else{
                  // show alert with the error from the api call
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The native result is shown verbatim, so any non-empty text other than
                    // "true", such as an error message, becomes the user-facing text.
                    builder.setMessage(res);
                    // Not cancelable, so back can't dismiss it. OK is the only way out, and it
                    // leads to Registration.
                    builder.setCancelable(false);
                    // Click on ok button and escape the alert and go back to registration page
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(ReqDocOTP.this, Registration.class);
                            startActivity(intent);
                        }
                    });
                    // show the alert
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
            else {
                // Status "0" covers an empty result, a null result or a thrown exception. It shows
                // the localized generic error rather than any server text.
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
                        Intent intent = new Intent(ReqDocOTP.this, Registration.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once doInBackground returns. Every path there has already
            // published a status and dismissed the dialog, so this repeat only makes sure it is
            // closed.
            loadingDialog.dismiss();
        }
    }
}
