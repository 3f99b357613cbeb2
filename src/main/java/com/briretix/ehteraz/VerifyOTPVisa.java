/*
 * Runs the one-time-code step of visa registration. It reads the visa, nationality and phone from
 * the launching intent, shows a countdown with a progress bar, and lets the user submit the code
 * or ask for a new one. Submitting stops the countdown and runs RegisterTask, which calls
 * registerVisa, then getQRVisa, then getVisaCounter, each only after the previous reply was
 * "true". On success it stores the result in shared preferences and opens HomeActivity. Resending
 * runs RequestOTPTask, which restarts the countdown on a "true" reply. Both tasks share the
 * activity's timer, loadingDialog and isEnglish.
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

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VerifyOTPVisa extends AppCompatActivity {

    private EditText OTPText;
    private TextView timerView, resBtn, enterOTP;
    /**
     * Comes from LANG_PREF, which defaults to "en" when absent, so a fresh install gets the
     * English strings; any other stored value picks the strings whose names end in "a".
     */
    private boolean isEnglish;
    /**
     * Cancelled before each request so that its onFinish cannot open Registration while a request
     * is running. RequestOTPTask restarts it after a successful resend.
     */
    private CountDownTimer timer;
    private String phone, visa, nat, language;
    /**
     * Replaced by each call to reg or resend. Both tasks dismiss this field rather than the dialog
     * passed to them, so it must still point at the dialog of the request that is running.
     */
    private ProgressDialog loadingDialog;
    /**
     * Counts resend requests answered with "true". onTick enables the resend link only while this
     * is below 2.
     */
    private int resCounter;
    private ProgressBar pb;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otpvisa);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF, "en");

        if (language.equalsIgnoreCase("en"))
            isEnglish = true;
        else
            isEnglish = false;

        // Read once here and passed unchanged to every native request made from this screen.
        Intent i = getIntent();
        visa = i.getStringExtra("visa");
        nat = i.getStringExtra("nat");
        phone = i.getStringExtra("PHONE");
        timerView = (TextView) findViewById(R.id.timer_view);
        OTPText = (EditText) findViewById(R.id.otpEntry);
        resBtn = (TextView) findViewById(R.id.otp_resend);
        enterOTP = (TextView) findViewById(R.id.otpEntertv);
        resCounter = 0;

        pb = (ProgressBar) findViewById(R.id.progressBar);
        // Treated as milliseconds both for the countdown length and the progress bar maximum.
        // Progress is set to the milliseconds left, so the bar starts full and shrinks towards
        // zero.
        int timerVal = Constants.OTP_TIMER;
        pb.setMax(timerVal);

        if (isEnglish) {
            enterOTP.setText(getString(R.string.enterOTPe));
            resBtn.setText(getString(R.string.resendOTPe));
        } else {
            enterOTP.setText(getString(R.string.enterOTPa));
            resBtn.setText(getString(R.string.resendOTPa));
        }

        // Ticks once per second. A tick with 65,000 ms left gives toMinutes 1 and toSeconds 65 %
        // 60 = 5, which is shown as "1:05".
        timer = new CountDownTimer(timerVal, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                String timestr;
                String minutes = "" + TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60;
                String seconds = "" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
                // Only the seconds get a leading zero; minutes are shown as they are.
                if (seconds.length() < 2)
                    timestr = minutes + ":" + "0" + seconds;
                else
                    timestr = minutes + ":" + seconds;

                pb.setProgress((int) millisUntilFinished);
                // The resend link is enabled once the time left falls to Constants.OTP_RESEND
                // milliseconds or less, but only while fewer than two resends have succeeded. It
                // is re-evaluated on every tick, so any other case disables it again.
                if (millisUntilFinished <= Constants.OTP_RESEND && resCounter < 2) {
                    resBtn.setTextColor(Color.parseColor("#0000FF"));
                    resBtn.setEnabled(true);
                } else {
                    resBtn.setTextColor(Color.parseColor("#7e7e7e"));
                    resBtn.setEnabled(false);
                }
                timerView.setText(timestr);
            }

            @Override
            public void onFinish() {
                //When timer is finished
                Intent intent = new Intent(VerifyOTPVisa.this, Registration.class);
                startActivity(intent);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        timer.cancel();
        Intent intent = new Intent(this, Registration.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // A destroyed screen (a rotation, or the system) must not open Registration later from
        // onFinish.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Called from the layout by the submit view. The input is trimmed, so a code made only of
     * spaces counts as empty and shows the prompt instead of sending a request.
     */
    public void reg(View v) {
        String otpText = OTPText.getText().toString().trim();
        if (otpText.length() == 0) {
            // No OTP entered: show a message
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (isEnglish) {
                builder.setMessage(getString(R.string.enterOTPe));
            } else {
                builder.setMessage(getString(R.string.enterOTPa));
            }
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Stopped so the countdown cannot expire and open Registration during registration.
            // RegisterTask never restarts it.
            timer.cancel();
            loadingDialog = new ProgressDialog(this);
            if (isEnglish) {
                loadingDialog.setMessage(getString(R.string.registeringe));
            } else {
                loadingDialog.setMessage(getString(R.string.registeringa));
            }
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            // Sends the trimmed code along with the phone, visa and nationality taken from the
            // intent.
            new RegisterTask(phone, visa, otpText, nat, loadingDialog, VerifyOTPVisa.this).execute();
        }
    }

    /**
     * Called from the layout by the resend view. The countdown stays stopped unless the reply is
     * "true"; every other outcome shows a dialog whose OK button opens Registration.
     */
    public void resend(View v) {
        timer.cancel();
        loadingDialog = new ProgressDialog(this);
        if (isEnglish) {
            loadingDialog.setMessage(getString(R.string.registeringe));
        } else {
            loadingDialog.setMessage(getString(R.string.registeringa));
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        new RequestOTPTask(phone, visa, nat, loadingDialog, VerifyOTPVisa.this).execute();
    }

    /**
     * Calls getOTPVisa on a background thread and reports a status to onProgressUpdate on the UI
     * thread. The status is "1" for a non-empty reply, and "0" for an empty reply or any
     * exception. The reply text itself is kept in res.
     */
    class RequestOTPTask extends AsyncTask<Object, String, Void> {
        Context mContext;
        ProgressDialog loadingMessage;
        private String phone, visa, nat;
        String res;

        RequestOTPTask(String phone, String v, String n, ProgressDialog loadingMessage, Context context) {
            this.phone = phone;
            this.loadingMessage = loadingMessage;
            this.mContext = context;
            this.visa = v;
            this.nat = n;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {

                res = getOTPVisa(Constants.regUrl, phone, visa, nat);

                // A null reply throws here and is caught below, so it is reported the same way as
                // an empty reply.
                if (res.length() == 0) {
                    publishProgress("0");
                } else {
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
            // Dismisses the activity's current loadingDialog, which is the one resend just showed.
            loadingDialog.dismiss();
            if (status.equals("1")) {
                // Only the word "true", in any letter case, counts as success. Any other non-empty
                // reply is shown word for word as the dialog message.
                if (res.equalsIgnoreCase("true")) {
                    // Calling start on a cancelled CountDownTimer begins again from the full
                    // OTP_TIMER length. resCounter is raised only on this path.
                    timer.start();
                    resCounter++;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(res);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(VerifyOTPVisa.this, Registration.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (isEnglish) {
                    builder.setMessage(getString(R.string.otpReqErrore));
                } else {
                    builder.setMessage(getString(R.string.otpReqErrora));
                }
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(VerifyOTPVisa.this, Registration.class);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Makes all network calls in doInBackground and leaves every preference write and all
     * navigation to onProgressUpdate on the UI thread. The status it reports is "1" for a
     * non-empty registration reply, "0" for an empty reply, and "-1" with the exception message
     * when the background step throws.
     */
    class RegisterTask extends AsyncTask<Object, String, Void> {
        Context mContext;
        ProgressDialog loadingMessage;
        private String phone, visa, OTP, nat;
        String res;
        // The QR and counter replies, fetched in doInBackground after a successful registration.
        String qrRes, counterRes;

        RegisterTask(String phone, String visa, String OTP, String nat, ProgressDialog loadingMessage, Context context) {
            this.phone = phone;
            this.visa = visa;
            this.OTP = OTP;
            this.nat = nat;
            this.loadingMessage = loadingMessage;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                res = registerVisa(Constants.regUrl, phone, visa, OTP, nat);
                if (res.equalsIgnoreCase("true")) {
                    // The QR request is made only after registration returned "true", and the
                    // counter request only after the QR reply returned "true". When a request is
                    // skipped, its field stays null.
                    qrRes = getQRVisa(Constants.url, visa);
                    if ("true".equalsIgnoreCase(qrRes))
                        counterRes = getVisaCounter(Constants.url, visa);
                }

                // The status depends only on the registration reply. A failed QR or counter reply
                // still produces "1" and is handled in onProgressUpdate.
                if (res.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception e) {
                // The message is stored in res, but for status "-1" the UI shows the generic regEr
                // string rather than this text.
                res = e.getMessage();
                publishProgress("-1", res);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String status = values[0];
            // Any exception thrown while handling the reply is printed, and finishAffinity then
            // finishes this activity and the ones below it in the task that share its affinity.
            try {
                if (status.equals("1")) {
                    if (res.equalsIgnoreCase("true")) {//If true Registration Successful! So, forward it your request for QRCode
                        // The QR and counter were fetched in doInBackground, off the UI thread.
                        // res is overwritten, so the error dialog below shows the QR reply rather
                        // than the registration reply.
                        res = qrRes;
                        if (res.equalsIgnoreCase("true")) {
                            Configuration.loadQR();
                            // PREV_FLAG records whether a start and end date pair has already been
                            // stored. The pair is written only on the change from 0 to 1, so
                            // repeated registrations while the flag is 1 keep the first dates.
                            int prevFlag = preferences.getInt(Constants.PREV_FLAG, 0);
                            // When confFlag is 1 and no pair is stored yet, this stores today as
                            // the start and today plus 14 days as the end. When confFlag is
                            // anything else, the flag is cleared so that a fresh pair is written
                            // the next time confFlag is 1.
                            if (Configuration.confFlag == 1) {
                                if (prevFlag == 0) {
                                    Date currentTime = Calendar.getInstance().getTime();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(currentTime);
                                    // Calendar.add rolls over month and year ends, so the end date
                                    // is always 14 calendar days after the start. Both dates are
                                    // formatted as dd-MM-yyyy.
                                    c.add(Calendar.DATE, 14);
                                    Date afterDate = c.getTime();

                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));

                                    String startDateString = sdf.format(currentTime);
                                    String endDateString = sdf.format(afterDate);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(Constants.PREV_FLAG, 1);
                                    editor.putString(Constants.START, startDateString);
                                    editor.putString(Constants.END, endDateString);
                                    // commit writes synchronously on the UI thread. Its boolean
                                    // result is not checked.
                                    editor.commit();
                                }
                            } else {
                                if (prevFlag == 1) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(Constants.PREV_FLAG, 0);
                                    editor.commit();
                                }
                            }
                            //Capturing The configuration
                            Configuration.loadConfigurations();
                            Configuration.isVerified = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext()).edit();
                            // counterRes is read only when the QR reply was "true", the same
                            // condition under which it was fetched. A reply of "true", "KEYERROR"
                            // or "error" stores LOC_PREF false, and "false" stores true. Any other
                            // reply leaves LOC_PREF as it was.
                            if (counterRes.equalsIgnoreCase("true"))
                                editor.putBoolean(Constants.LOC_PREF, false);
                            else if (counterRes.equalsIgnoreCase("false"))
                                editor.putBoolean(Constants.LOC_PREF, true);
                            else if (counterRes.equalsIgnoreCase("KEYERROR"))
                                editor.putBoolean(Constants.LOC_PREF, false);
                            else if (counterRes.equalsIgnoreCase("error"))
                                editor.putBoolean(Constants.LOC_PREF, false);
                            // Sets REG_PREF and VISA_PREF for this visa, clears IS_QID_PREF and
                            // IS_DOC_PREF, and stamps DATE_PREF with the current time in
                            // yyyy-MM-dd HH:mm:ss. All of these go through a single commit.
                            editor.putBoolean(Constants.REG_PREF, true);
                            editor.putString(Constants.VISA_PREF, visa);
                            editor.putBoolean(Constants.IS_QID_PREF, false);
                            editor.putBoolean(Constants.IS_DOC_PREF, false);
                            Date currentTime = Calendar.getInstance().getTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                            String dateString = sdf.format(currentTime);
                            editor.putString(Constants.DATE_PREF, dateString);

                            //Registration Successful
                            editor.commit();
                            loadingDialog.dismiss();
                            // Starts HomeActivity without finishing this screen.
                            Intent intent = new Intent(VerifyOTPVisa.this, HomeActivity.class);
                            startActivity(intent);
                        } else {//If not true, then display appropriate error managed from services side.
                            loadingDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(res);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // After the code has been submitted, failures lead to
                                    // MainActivity, whereas failures in RequestOTPTask lead to
                                    // Registration.
                                    Intent intent = new Intent(VerifyOTPVisa.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {//If not true, then display appropriate error managed from services side.
                        // Reached when registration replied with something other than "true". res
                        // still holds that reply, and it becomes the dialog text.
                        loadingDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(res);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent intent = new Intent(VerifyOTPVisa.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else if (status.equals("0")) {// Empty response from the service
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish) {
                        builder.setMessage(getString(R.string.regEre));
                    } else {
                        builder.setMessage(getString(R.string.regEra));
                    }
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(VerifyOTPVisa.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Status "-1" means doInBackground threw an exception. The same localized
                    // message as for an empty reply is shown, and OK leads to MainActivity.
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    if (isEnglish) {
                        builder.setMessage(getString(R.string.regEre));
                    } else {
                        builder.setMessage(getString(R.string.regEra));
                    }
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(VerifyOTPVisa.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishAffinity();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after the progress update has been handled, so the dialog is closed whichever
            // branch ran, including the exception path that finishes the activity.
            loadingDialog.dismiss();
        }
    }

    /**
     * Declared native, so the body of each method is bound through JNI. The callers run them on
     * background threads, treat the returned String as the service reply, and compare it against
     * "true". Registration and OTP requests use Constants.regUrl, while the QR and counter
     * requests use Constants.url.
     */
    private native String registerVisa(String url, String phone, String visa, String otp, String nat);

    private native String getQRVisa(String url, String visa);

    private native String getVisaCounter(String url, String visa);

    private native String getOTPVisa(String url, String phone, String visa, String nat);
}
