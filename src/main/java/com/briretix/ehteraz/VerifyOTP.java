/*
 * Runs the one-time-code step of phone registration. A countdown shows the time left for the code
 * and unlocks a resend link near its end; reg sends the typed code and resend asks for a new one.
 * Both requests run on AsyncTasks that call native methods off the main thread and report back
 * through publishProgress. onProgressUpdate then runs on the main thread and either shows an error
 * or saves the registration to the default SharedPreferences and opens HomeActivity. The activity
 * and both tasks share the timer, the loadingDialog field and resCounter: every request cancels
 * the timer first, and only a successful resend restarts it.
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

public class VerifyOTP extends AppCompatActivity {
    String TAG = VerifyOTP.class.getSimpleName();

    /**
     * Default SharedPreferences for the app. They are read here for the language and by
     * RegisterTask for the previous flag and the registration values.
     */
    private SharedPreferences preferences;
    private TextView resBtn;
    private TextView timerView;
    private ProgressBar pb;
    private CountDownTimer timer;
    private EditText OTPText;
    private ProgressDialog loadingDialog;
    private String phone;
    private String qid;
    private String date;
    private String language;
    private boolean isEnglish;
    /**
     * Counts successful resends. onTick reads it, so after two resends the resend link stays
     * disabled for the rest of the countdown.
     */
    private int resCounter;
    private TextView enterOTP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored language the default is "en", so the screen is English unless a different
        // code was saved.
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = language.equalsIgnoreCase("en");
        Intent intent = getIntent();
        // QID, DATE and PHONE come from the launching intent and are handed unchanged to both
        // tasks.
        qid = intent.getStringExtra("QID");
        date = intent.getStringExtra("DATE");
        phone = intent.getStringExtra("PHONE");

        // View
        timerView = findViewById(R.id.timer_view);
        OTPText = findViewById(R.id.otpEntry);
        resBtn = findViewById(R.id.otp_resend);
        enterOTP = findViewById(R.id.otpEntertv);
        resCounter = 0;

        pb = findViewById(R.id.progressBar);

        // Progress Bar
        int otpTimer = Constants.OTP_TIMER;
        // The maximum is the full timer length in milliseconds and each tick sets the progress to
        // the milliseconds remaining, so the bar drains from full to empty.
        pb.setMax(otpTimer);


        if (isEnglish) {
            enterOTP.setText(getString(R.string.enterOTPe));
            resBtn.setText(getString(R.string.resendOTPe));
        } else {
            enterOTP.setText(getString(R.string.enterOTPa));
            resBtn.setText(getString(R.string.resendOTPa));

        }

        // Timer starts
        timer = new CountDownTimer(otpTimer, 1000) {

            public void onTick(long millisUntilFinished) {

                String minutes = "" + TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                String seconds = "" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;

                String time = minutes + ":" + (seconds.length() < 2 ? "0" + seconds : seconds);

                pb.setProgress((int) millisUntilFinished);

                // Resend is enabled only inside the last OTP_RESEND milliseconds and only while
                // fewer than two resends have succeeded. Every other tick greys it out and
                // disables it, which also locks it again right after a restart.
                if (millisUntilFinished <= Constants.OTP_RESEND && resCounter < 2) {
                    resBtn.setTextColor(Color.parseColor("#0000FF"));
                    resBtn.setEnabled(true);
                } else {
                    resBtn.setTextColor(Color.parseColor("#7e7e7e"));
                    resBtn.setEnabled(false);
                }

                timerView.setText(time);
            }

            @Override
            public void onFinish() {
                // Time ran out, so Registration is opened. This screen is not finished here.
                Intent intent = new Intent(VerifyOTP.this, Registration.class);
                startActivity(intent);

            }
        }.start();

    }


    @Override

    public void onBackPressed() {

        // Cancelling first stops onFinish from launching Registration a second time. super is not
        // called, so Back does not finish this screen and only opens Registration.
        timer.cancel();

        Intent intent = new Intent(this, Registration.class);

        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        // stop the countdown so a destroyed screen does not open Registration later
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Takes a View so it can serve as a click handler. It validates the typed code and starts
     * RegisterTask.
     */
    public void reg(View v) {
        String otp = OTPText.getText().toString().trim();
        // A blank or whitespace-only code only shows a prompt. No request is sent and the
        // countdown keeps running.
        if (otp.length() == 0) {
            //showAlert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (isEnglish)
                builder.setMessage(getString(R.string.enterOTPe));
            else
                builder.setMessage(getString(R.string.enterOTPa));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            dialog.cancel();

                        }
                    }
            );


            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The timer is stopped so expiry cannot navigate away while the request runs. Nothing
            // restarts it on this path; every failure alert leads to MainActivity instead.
            timer.cancel();
            loadingDialog = new ProgressDialog(this);
            if (isEnglish)
                loadingDialog.setMessage(getString(R.string.registeringe));
            else
                loadingDialog.setMessage(getString(R.string.registeringa));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // The activity is passed as the Context that the task's alert dialogs are built on.
            new RegisterTask(phone, qid, otp, date, loadingDialog, VerifyOTP.this).execute();

        }
    }

    public void resend(View v) {

        // The countdown stays stopped while the new code is requested. RequestOTPTask restarts it
        // only when the reply is "true".
        timer.cancel();
        loadingDialog = new ProgressDialog(this);
        if (isEnglish)
            loadingDialog.setMessage(getString(R.string.registeringe));
        else
            loadingDialog.setMessage(getString(R.string.registeringa));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        new RequestOTPTask(phone, qid, date, loadingDialog, VerifyOTP.this).execute();
    }

    /**
     * These methods are implemented outside Java. Each takes a URL plus identifiers and returns a
     * string reply that the tasks compare with "true".
     */
    private native String getQR(String get_qr_url, String qid);

    private native String getCounter(String check_counter_url, String qid);

    private native String registerPhone(String reg_url, String phone, String qid, String otp, String date);

    private native String getOTPQID(String url, String phone, String qid, String date);

    /**
     * Sends the code, and after a successful registration fetches the QR and counter replies, all
     * in doInBackground. onProgressUpdate then acts on the stored replies on the main thread.
     */
    class RegisterTask extends AsyncTask<Object, String, Void> {
        String res;
        // QR and counter replies, fetched in doInBackground after a successful registration
        String qrRes, counterRes;
        private String phone;
        private String qid;
        String date;
        private String OTP;
        ProgressDialog loadingMessage;
        Context mContext;

        RegisterTask(String phone, String qid, String OTP, String date, ProgressDialog loadingMessage, Context mContext) {
            this.phone = phone;
            this.qid = qid;
            this.OTP = OTP;
            this.date = date;
            this.loadingMessage = loadingMessage;
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // A listed ID with this phone and date goes to the bypass addresses, for all
                // three calls.
                boolean bypass = Constants.bypass_IDs.contains(qid) && phone.equalsIgnoreCase("25555555") && date.equalsIgnoreCase("2023-01-01");
                if (bypass) {
                    res = registerPhone(Constants.bypass_regUrl, phone, qid, OTP, date);
                    OrbisLogging.Logd(TAG, "Bypassing moi address");
                } else {
                    res = registerPhone(Constants.regUrl, phone, qid, OTP, date);
                }
                // The calls are chained: the QR call runs only if registration replied "true", and
                // the counter call only if the QR reply is "true". Otherwise counterRes stays
                // null, and onProgressUpdate reads it only on the path where both replies were
                // "true".
                if (res.equalsIgnoreCase("true")) {
                    if (bypass) {
                        qrRes = getQR(Constants.bypass_url, qid);
                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                    } else {
                        qrRes = getQR(Constants.url, qid);
                    }
                    if ("true".equalsIgnoreCase(qrRes)) {
                        if (bypass) {
                            counterRes = getCounter(Constants.bypass_url, qid);
                            OrbisLogging.Logd(TAG, "Bypassing moi address");
                        } else {
                            counterRes = getCounter(Constants.url, qid);
                        }
                    }
                }

                if (res.length() == 0)
                    publishProgress("0");
                else {
                    publishProgress("1");
                }


            } catch (Exception e) {
                // The exception message is stored and sent as "-1". onProgressUpdate handles "-1"
                // like "0" and shows only the generic text.
                res = e.getMessage();
                publishProgress("-1", res);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... message) {


            String progress = message[0];
            try {
                if (progress.equals("1")) {


                    if (res.equalsIgnoreCase("true")) {
                        // the QR and counter were fetched in doInBackground, off the main thread
                        res = qrRes;
                        if (res.equalsIgnoreCase("true")) {
                            Configuration.loadQR();
                            // update the previousFlag value
                            int prevFlag = preferences.getInt(Constants.PREV_FLAG, 0);
                            // PREV_FLAG follows Configuration.confFlag. A change from 0 to 1
                            // stores a start date of today and an end date 14 days later; a change
                            // from 1 to 0 only clears the flag. When nothing changes, the stored
                            // dates are left alone.
                            if (Configuration.confFlag == 1) {
                                if (prevFlag == 0) {
                                    // store a start date and an end date 14 days later
                                    Date currDate = Calendar.getInstance().getTime();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(currDate);
                                    c.add(Calendar.DATE, 14);
                                    Date endDate = c.getTime();
                                    // The start and end dates are stored as day-month-year with
                                    // two-digit day and month and a four-digit year.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));
                                    String startDateString = simpleDateFormat.format(currDate);
                                    String endDateString = simpleDateFormat.format(endDate);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(Constants.PREV_FLAG, 1);
                                    editor.putString(Constants.START, startDateString);
                                    editor.putString(Constants.END, endDateString);
                                    // commit writes synchronously, so these values are stored
                                    // before loadConfigurations runs.
                                    editor.commit();
                                }
                            } else {
                                if (prevFlag == 1) {
                                    // reset the stored previous flag
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(Constants.PREV_FLAG, 0);
                                    editor.commit();
                                }
                            }

                            Configuration.loadConfigurations();

                            Configuration.isVerified = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext()).edit();
                            // Replies "true", "KEYERROR" and "error" store false and "false"
                            // stores true. Any other reply leaves LOC_PREF as it was.
                            if (counterRes.equalsIgnoreCase("true")){
                                editor.putBoolean(Constants.LOC_PREF, false);
                            } else if (counterRes.equalsIgnoreCase("false")) {
                                editor.putBoolean(Constants.LOC_PREF, true);
                            } else if (counterRes.equalsIgnoreCase("KEYERROR")) {
                                editor.putBoolean(Constants.LOC_PREF, false);
                            } else if (counterRes.equalsIgnoreCase("error")) {
                                editor.putBoolean(Constants.LOC_PREF, false);
                            }
                            editor.putBoolean(Constants.REG_PREF, true);
                            editor.putString(Constants.QID_PREF, qid);
                            editor.putBoolean(Constants.IS_QID_PREF, true);

                            Date date = Calendar.getInstance().getTime();
                            // The timestamp is year-month-day with a 24-hour clock, taken when the
                            // reply is handled.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                            String dateString = simpleDateFormat.format(date);
                            editor.putString(Constants.DATE_PREF, dateString);
                            editor.commit();


                            loadingDialog.dismiss();
                            // HomeActivity is opened on top of this screen, which is not finished.
                            Intent intent = new Intent(VerifyOTP.this, HomeActivity.class);

                            startActivity(intent);
                        } else {

                            // The QR call did not reply "true". Its reply is shown verbatim, and
                            // confirming returns to MainActivity.
                            loadingDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                            builder.setMessage(res);
                            builder.setCancelable(false);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            Intent intent = new Intent(VerifyOTP.this, MainActivity.class);

                                            startActivity(intent);
                                        }
                                    }
                            );
                            AlertDialog alert = builder.create();
                            alert.show();

                        }

                    } else {
                        // Registration did not reply "true". That non-empty reply is shown as the
                        // message, and confirming returns to MainActivity.
                        loadingDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        builder.setMessage(res);
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent intent = new Intent(VerifyOTP.this, MainActivity.class);

                                        startActivity(intent);
                                    }
                                }
                        );
                        AlertDialog alert = builder.create();
                        alert.show();

                    }


                } else if (progress.equals("0")) {
                    // An empty registration reply shows the localized generic registration error
                    // before returning to MainActivity.
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish)
                        builder.setMessage(getString(R.string.regEre));
                    else
                        builder.setMessage(getString(R.string.regEra));
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.cancel();
                                    Intent intent = new Intent(VerifyOTP.this, MainActivity.class);

                                    startActivity(intent);
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // The "-1" case from an exception is handled exactly like an empty reply.
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish)
                        builder.setMessage(getString(R.string.regEre));
                    else
                        builder.setMessage(getString(R.string.regEra));
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.cancel();
                                    Intent intent = new Intent(VerifyOTP.this, MainActivity.class);

                                    startActivity(intent);
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while handling the reply closes this activity and every activity
                // below it in the same task.
                finishAffinity(); // Close the Application

            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after the published update has been handled, so this usually dismisses a dialog
            // that is already closed.
            loadingDialog.dismiss();
        }
    }

    /**
     * Requests a new code in the background. On the main thread it either restarts the countdown
     * or shows an error that leads back to Registration.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {
        String res;
        private String phone;
        String qid, date;
        ProgressDialog loadingMessage;
        Context mContext;


        RequestOTPTask(String phone, String qid, String date, ProgressDialog loadingMessage, Context mContext) {
            this.phone = phone;
            this.loadingMessage = loadingMessage;
            this.mContext = mContext;
            this.qid = qid;
            this.date = date;

        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {

                // Spaces in the date become "T", so a value such as "2024-05-01 10:00" becomes
                // "2024-05-01T10:00".
                date = date.replaceAll(" ", "T");
                // Each Arabic-Indic digit is replaced by the matching ASCII digit, so dates typed
                // with either digit set reach the native call in one form.
                date = date.replaceAll("٠", "0").replaceAll("١", "1").replaceAll("٢", "2").replaceAll("٣", "3").replaceAll("٤", "4").replaceAll("٥", "5").replaceAll("٦", "6").replaceAll("٧", "7").replaceAll("٨", "8").replaceAll("٩", "9");
                // Unlike in RegisterTask, this check compares the normalized date, not the one the
                // screen received.
                if (Constants.bypass_IDs.contains(qid) && phone.equalsIgnoreCase("25555555") && date.equalsIgnoreCase("2023-01-01")) {
                    res = getOTPQID(Constants.bypass_regUrl, phone, qid, date);
                    OrbisLogging.Logd(TAG, "Bypassing moi address");
                } else {
                    res = getOTPQID(Constants.regUrl, phone, qid, date);
                }

                // An empty reply becomes "0". A non-empty reply becomes "1" and is judged in
                // onProgressUpdate.
                if (res.length() == 0)
                    publishProgress("0");
                else {
                    publishProgress("1");
                }


            } catch (Exception e) {
                // Every exception, including a null reply failing at res.length(), collapses to
                // "0" with no message.
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... message) {


            String progress = message[0];

            // The loading dialog is closed first, whatever the outcome.
            loadingDialog.dismiss();

            if (progress.equals("1")) {

                if (res.equalsIgnoreCase("true")) {

                    // The timer starts again at its full length, and the resend count rises. For
                    // example, going from 0 to 1 leaves one more resend possible; going from 1 to
                    // 2 keeps the link disabled on every later tick.
                    timer.start();
                    resCounter++;

                } else {
                    // A non-"true" reply is shown verbatim, and confirming returns to
                    // Registration.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(res);
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.cancel();
                                    Intent intent = new Intent(VerifyOTP.this, Registration.class);
                                    startActivity(intent);
                                }
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();


                }


            } else {

                // A failed or empty request shows the localized request error and then returns to
                // Registration.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (isEnglish)
                    builder.setMessage(getString(R.string.otpReqErrore));
                else
                    builder.setMessage(getString(R.string.otpReqErrora));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                dialog.cancel();
                                Intent intent = new Intent(VerifyOTP.this, Registration.class);
                                startActivity(intent);
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();


            }
        }


        /**
         * Left empty because onProgressUpdate already closed the dialog on every outcome.
         */
        @Override
        protected void onPostExecute(Void result) {


        }
    }

}
