/*
 * Verifies a one-time code for registering with a document. The screen shows a countdown and lets
 * the user either submit the typed code or ask for a new one, and each request runs in a
 * background task that calls native network methods. The countdown in timer is shared state:
 * submit, resend, back and onDestroy all cancel it so that onFinish cannot return to Registration
 * later, and a successful resend restarts it. RegisterTask registers the phone and, for non-zero
 * document subtypes, also fetches QR and counter replies. Back on the main thread it stores
 * registration flags in default shared preferences and opens the next screen.
 */
package com.briretix.ehteraz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VerifyDocOtp extends AppCompatActivity {

    /**
     * Request values copied from the launching Intent in onCreate and passed unchanged to both
     * tasks; a missing extra stays null.
     */
    private String phone;
    private String type;
    private String nbr;
    private String nat;
    private String subtype;
    /**
     * language falls back to "en" when no preference is stored; isEnglish selects the string
     * resources ending in "e", and any other language selects those ending in "a".
     */
    private String language;
    private EditText OTPText;
    private CountDownTimer timer;
    private boolean isEnglish;
    private TextView timerView;
    private TextView resBtn;
    private TextView enterOTP;
    /**
     * Counts successful resends; onTick enables the resend link only while this is below two, so a
     * third resend is never offered.
     */
    private int resCounter;
    private SharedPreferences preferences;
    String TAG = VerifyDocOtp.class.getSimpleName();
    /**
     * A new dialog replaces this on each submit or resend, and the tasks dismiss whichever dialog
     * the field holds when they report.
     */
    private ProgressDialog loadingDialog;
    private ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_doc_otp);

        // These are the app-wide default preferences, the same file RegisterTask writes its
        // registration flags to.
        preferences =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = language.equalsIgnoreCase("en");

        Intent in = getIntent();
        phone = in.getStringExtra("phone");
        nbr = in.getStringExtra("doc_nbr");
        type = in.getStringExtra("doc_type");
        nat = in.getStringExtra("nat");
        subtype = in.getStringExtra("subtype");

        timerView = findViewById(R.id.timer_view);
        OTPText = findViewById(R.id.otpEntry);
        resBtn = findViewById(R.id.otp_resend);
        enterOTP = findViewById(R.id.otpEntertv);
        resCounter = 0;
        pb = findViewById(R.id.progressBar);
        // The bar's max is the full countdown in milliseconds and each tick sets progress to the
        // time left, so the bar shrinks from full toward empty.
        pb.setMax(Constants.OTP_TIMER);

        if (isEnglish){
            enterOTP.setText(getString(R.string.enterOTPe));
            resBtn.setText(getString(R.string.resendOTPe));
        }
        else {
            enterOTP.setText(getString(R.string.enterOTPa));
            resBtn.setText(getString(R.string.resendOTPa));
        }

        // Ticks once a second for Constants.OTP_TIMER milliseconds and starts at once, so code
        // entry is timed from the moment the screen is created.
        timer = new CountDownTimer(Constants.OTP_TIMER,1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Example: with 125000 ms left, minutes are 2 and seconds are 125 % 60 = 5, which
                // is padded below to "05", so the label reads "2:05"; minutes are never padded.
                String m = (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)%60) + "";
                String s = (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)%60) + "";

                if (s.length()<2){
                    s = "0" + s;
                }

                String time = m + ":" + s;

                // millisUntilFinished never exceeds Constants.OTP_TIMER, which setMax already
                // takes as an int, so the cast keeps the value exact.
                pb.setProgress((int)millisUntilFinished);

                // Resend is only allowed near the end of the countdown and at most twice
                if(millisUntilFinished <= Constants.OTP_RESEND && resCounter < 2 ){
                    // The enabled state is recomputed on every tick, so once the timer is
                    // cancelled the link keeps whatever state the last tick gave it.
                    resBtn.setTextColor(Color.parseColor("#0000FF"));
                    resBtn.setEnabled(true);
                }
                else {
                    resBtn.setTextColor(Color.parseColor("#7e7e7e"));
                    resBtn.setEnabled(false);
                }
                timerView.setText(time);

            }

            @Override
            public void onFinish() {

                // Reached only if the countdown was not cancelled by a submit, a resend, back or
                // onDestroy. The user is then sent back to Registration.
                Intent reg = new Intent(VerifyDocOtp.this,Registration.class);
                startActivity(reg);

            }
        }.start();
    }

    @Override
    public void onBackPressed() {

        // Cancelling first stops onFinish from starting Registration a second time; the default
        // back handling is not called, so this activity is not finished here.
        timer.cancel();
        Intent reg = new Intent(this,Registration.class);
        startActivity(reg);

    }

    @Override
    protected void onDestroy() {
        // A screen destroyed mid-countdown (a rotation, or the system) must not open Registration
        // later from onFinish.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Called from the layout's resend link. The timer is stopped before the request so that a slow
     * reply cannot let the countdown end and open Registration; RequestOTPTask restarts it only
     * when the server answers "true".
     */
    public void resend (View view){

        timer.cancel();
        loadingDialog = new ProgressDialog(this);

        if (isEnglish){
            loadingDialog.setMessage(getString(R.string.registeringe));
        }
        else {
            loadingDialog.setMessage(getString(R.string.registeringa));
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        new RequestOTPTask(phone,nbr,type,nat,subtype,VerifyDocOtp.this).execute();
    }

    /**
     * Called from the layout's submit button. An empty or whitespace-only entry only shows a
     * prompt and leaves the countdown running; otherwise the countdown is cancelled and the
     * trimmed code goes to RegisterTask, which decides where the user goes next.
     */
    public void reg(View view) {

        String OTP = OTPText.getText().toString().trim();

        if (OTP.length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (isEnglish){
                builder.setMessage(getString(R.string.enterOTPe));
            }
            else {
                builder.setMessage(getString(R.string.enterOTPa));
            }
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {

            timer.cancel();
            loadingDialog = new ProgressDialog(this);

            if (isEnglish){
                loadingDialog.setMessage(getString(R.string.registeringe));
            }
            else {
                loadingDialog.setMessage(getString(R.string.registeringa));
            }
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // The same dialog is also held in loadingDialog, which is the reference the task
            // dismisses.
            new RegisterTask(phone,nbr,OTP,type,nat,subtype,loadingDialog,VerifyDocOtp.this).execute();

        }

    }

    /**
     * Requests a fresh code in the background and reduces the reply to one status: "0" for an
     * empty reply or any exception, "1" otherwise. The raw reply stays in res for
     * onProgressUpdate.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {

        String res;

        private String phone;
        Context mContext;
        String doc_nbr;
        String doc_type;
        String nat;
        String subtype;

        RequestOTPTask(String phone, String doc_nbr,String doc_type,String nat,String subtype,Context ctx) {
            this.phone = phone;
            this.mContext = ctx;
            this.doc_nbr = doc_nbr;
            this.doc_type = doc_type;
            this.nat = nat;
            this.subtype = subtype;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... voids) {
            try {
                // If the native call returns null, res.length() throws and the catch below reports
                // "0" like any other failure.
                res = getOTPDOC(Constants.regUrl,phone,doc_nbr,doc_type,nat,subtype);
                if (res.length() == 0) {
                    publishProgress("0");
                }
                else {
                    publishProgress("1");
                }

            } catch (Exception e) {
                publishProgress("0");
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {

            String status = values[0];
            loadingDialog.dismiss();
            // With status "1", a reply of "true" in any letter case counts as success; any other
            // non-empty reply is shown to the user word for word, and OK returns to Registration.
            if (status.equals("1")) {

                if (res.equalsIgnoreCase("true")) {

                    // start() on a cancelled CountDownTimer runs the full Constants.OTP_TIMER
                    // again, so the resend link reopens only near its end and only while
                    // resCounter is below two.
                    timer.start();
                    resCounter++;

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(res);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent main = new Intent(VerifyDocOtp.this,Registration.class);
                                    startActivity(main);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                // Status "0" shows a localized error instead of server text, because res may be
                // empty or unset after an exception.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (isEnglish){
                    builder.setMessage(getString(R.string.otpReqErrore));
                }
                else {
                    builder.setMessage(getString(R.string.otpReqErrora));
                }
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent main = new Intent(VerifyDocOtp.this,Registration.class);
                                startActivity(main);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs after onProgressUpdate has already dismissed the dialog; calling dismiss on a
            // dialog that is no longer showing does nothing.
            loadingDialog.dismiss();
        }
    }

    /**
     * Registers the phone with the code in the background and reports one status: "1" for a
     * non-empty reply, "0" for an empty one, and "-1" with the exception message for any
     * exception. The follow-up requests and every preference write depend on the reply being
     * "true".
     */
    class RegisterTask extends AsyncTask<Object, String, Void> {

        String res;
        // The QR and counter replies, fetched in doInBackground after a successful registration.
        String qrRes, counterRes;

        private String phone;
        private String OTP;
        private String nbr;
        private String type;
        private String nat;
        private String subtype;
        ProgressDialog loadingMessage;
        Context mContext;

        RegisterTask(String phone, String doc_nbr,String otp,String type,String nat,String subtype,ProgressDialog dialog,Context ctx) {
            this.phone = phone;
            this.nbr = doc_nbr;
            this.OTP = otp;
            this.loadingMessage = dialog;
            this.type = type;
            this.nat = nat;
            this.subtype = subtype;
            this.mContext = ctx;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Object... voids) {
            try {
                res = registerPhone(Constants.regUrl,phone,nbr,OTP, type,nat,subtype);
                // Configuration.getDocumentSubType() is read here and again on the main thread to
                // choose the next screen, so both reads must agree: subtype "0" skips the QR and
                // counter requests here and leads to ReqVisaOTP there. The counter request runs
                // only when the QR reply is "true".
                if (res.equalsIgnoreCase("true") && !Configuration.getDocumentSubType().equals("0")) {
                    qrRes = getQR(Constants.url,nbr,type);
                    if ("true".equalsIgnoreCase(qrRes)) {
                        counterRes = getDocCounter(Constants.url, nbr, type);
                    }
                }
                // Only res decides the status, so an empty registration reply reports "0" even
                // when the follow-up requests ran.
                if (res.length() == 0) {
                    publishProgress("0");
                }
                else {
                    publishProgress("1");
                }
            } catch (Exception e) {
                res = e.getMessage();
                // values[1] carries the message, but the handler shows the generic localized error
                // for "-1", the same as for "0".
                publishProgress("-1",res);
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            try {
                String status = values[0];
                if (status.equals("1")) {
                    // success

                    if (res.equalsIgnoreCase("true")) {

                        // Subtype "0" continues on ReqVisaOTP instead of HomeActivity, passing the
                        // document number held by Configuration rather than the nbr field.
                        if (Configuration.getDocumentSubType().equals("0")) {
                            Intent reg = new Intent(VerifyDocOtp.this, ReqVisaOTP.class);
                            reg.putExtra("phone", phone);
                            reg.putExtra("visa", Configuration.getDocumentNumber());
                            reg.putExtra("nat", nat);
                            startActivity(reg);
                        }
                        else {
                            OrbisLogging.Logd(TAG,"Registered Successfully");
                            // getQR and getDocCounter ran in doInBackground, off the main thread.
                            // res is overwritten with the QR reply, so the error dialog below
                            // shows that text, not the registration reply.
                            res = qrRes;
                            if (res.equalsIgnoreCase("true")) {

                                Configuration.loadQR();
                                int prevFlag = preferences.getInt(Constants.PREV_FLAG,0);
                                // When confFlag is 1 and no period is recorded yet, a fourteen-day
                                // period starting today is stored and PREV_FLAG is set to 1, so a
                                // later registration keeps that period. For any other confFlag,
                                // PREV_FLAG is cleared while START and END keep their old values.
                                if (Configuration.confFlag == 1){
                                    if (prevFlag == 0){
                                        Date currentDate = Calendar.getInstance().getTime();

                                        Calendar c = Calendar.getInstance();
                                        c.setTime(currentDate);
                                        // Calendar.add rolls over month and year ends, so the 25th
                                        // of a 31-day month gives the 8th of the next month.
                                        c.add(Calendar.DATE, 14);
                                        Date endDate = c.getTime();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));
                                        String start = dateFormat.format(currentDate);
                                        String end = dateFormat.format(endDate);
                                        SharedPreferences.Editor edit = preferences.edit();
                                        edit.putInt(Constants.PREV_FLAG,1);
                                        edit.putString(Constants.START,start);
                                        edit.putString(Constants.END,end);
                                        edit.commit();
                                    }
                                }
                                else {
                                    if (prevFlag == 1){
                                        SharedPreferences.Editor edit = preferences.edit();
                                        edit.putInt(Constants.PREV_FLAG,0);
                                        edit.commit();
                                    }
                                }

                                Configuration.loadConfigurations();
                                Configuration.isVerified = true;
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();



                                // counterRes was set in the background because the QR reply was
                                // "true". Only "false" turns LOC_PREF on; "true", "KEYERROR" and
                                // "error" turn it off, and any other reply leaves the stored value
                                // unchanged. Matching ignores letter case.
                                if (counterRes.equalsIgnoreCase("true")) {

                                    editor.putBoolean(Constants.LOC_PREF, false);

                                } else if (counterRes.equalsIgnoreCase("false")) {

                                    editor.putBoolean(Constants.LOC_PREF, true);

                                } else if (counterRes.equalsIgnoreCase("KEYERROR")) {

                                    editor.putBoolean(Constants.LOC_PREF, false);

                                } else if (counterRes.equalsIgnoreCase("error")) {
                                    editor.putBoolean(Constants.LOC_PREF, false);
                                }

                                // These keys mark a document registration: IS_DOC_PREF is set and
                                // IS_QID_PREF cleared, alongside the document number and type that
                                // were sent in the QR request.
                                editor.putBoolean(Constants.REG_PREF, true);
                                editor.putString(Constants.DOC_PREF, nbr);
                                editor.putString(Constants.DOC_TYPE_PREF, type);

                                editor.putBoolean(Constants.IS_QID_PREF, false);
                                editor.putBoolean(Constants.IS_DOC_PREF, true);
                                Date currentDate = Calendar.getInstance().getTime();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                String formatedDate = dateFormat.format(currentDate);
                                // commit() writes synchronously on the main thread, so the flags
                                // are stored before HomeActivity starts.
                                editor.putString(Constants.DATE_PREF, formatedDate);
                                editor.commit();

                                loadingDialog.dismiss();
                                Intent reg = new Intent(VerifyDocOtp.this,HomeActivity.class);
                                startActivity(reg);
                            } else {
                                loadingDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(res);
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent main = new Intent(VerifyDocOtp.this, MainActivity.class);
                                                startActivity(main);
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                    else {
                        // A registration reply other than "true" is non-empty here and is shown
                        // word for word; OK leads to MainActivity, not Registration.
                        loadingDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(res);
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent main = new Intent(VerifyDocOtp.this, MainActivity.class);
                                        startActivity(main);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                else if (status.equals("0")){
                    // fail
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish){
                        builder.setMessage(getString(R.string.regEre));
                    }
                    else {
                        builder.setMessage(getString(R.string.regEra));
                    }
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent main = new Intent(VerifyDocOtp.this, MainActivity.class);
                                    startActivity(main);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // Status "-1" means an exception in doInBackground, and it gets the same text
                    // and route as an empty reply.
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish){
                        builder.setMessage(getString(R.string.regEre));
                    }
                    else {
                        builder.setMessage(getString(R.string.regEra));
                    }
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent main = new Intent(VerifyDocOtp.this, MainActivity.class);
                                    startActivity(main);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception e) {
                // Any exception while handling the reply, including one from Configuration or the
                // preference writes, is only printed; finishAffinity then closes this activity and
                // those below it in the same task.
                e.printStackTrace();
                finishAffinity();
            }

        }
        @Override
        protected void onPostExecute(Void result) {
            // On the success and error paths the handler has already dismissed this dialog, so
            // this call only covers an update that ended early.
            loadingDialog.dismiss();
        }
    }



    /**
     * Implemented in native code through JNI and called only from the tasks' doInBackground, off
     * the main thread. Callers compare the returned text to "true" ignoring case, treat an empty
     * string as failure, and show any other text to the user.
     */
    private native String registerPhone(String url, String phone, String docNumber,String otp,String type,String nat, String subtype);
    private native String getOTPDOC(String url, String phone, String docNumber,String type,String nat, String subtype);
    private native String getQR(String url, String docNumber, String docType);
    private native String getDocCounter(String url, String docNumber, String docType);

}
