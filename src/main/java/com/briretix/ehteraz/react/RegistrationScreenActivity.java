/*
 * Collects registration details from a React Native screen, requests a one-time code, then
 * registers the phone and stores the result on the device. submitRegistration normalizes the phone
 * number, birth date and document subtype into instance fields and starts an OTP task.
 * startRegistration later reads those same fields, together with the code the user entered, and
 * starts a registration task, so submitRegistration must run first. Each AsyncTask calls a native
 * method off the main thread and reports a status through publishProgress. onProgressUpdate then
 * hides the shared progress dialog on the main thread and answers the JavaScript side through its
 * Callback, and after a successful registration the QR and counter queries update Configuration
 * and the default SharedPreferences.
 */
package com.briretix.ehteraz.react;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Callback;
import com.moi.covid19.R;
import com.briretix.ehteraz.Utils.AppConstants;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.logging.Logger;

import wrapper.delegate.ActivityDelegateWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class RegistrationScreenActivity extends ReactActivity {

    /**
     * Set in onCreate and returned by getInstance; it is null until the first onCreate and
     * afterwards refers to the most recently created activity.
     */
    private static RegistrationScreenActivity instance;
    /**
     * Parallel to subtypeEnglish and loaded in onCreate: submitRegistration finds a name's index
     * in subtypeEnglish and takes the code at the same index here, so both arrays must list
     * entries in the same order.
     */
    String[] subtypeCodes;
    String[] subtypeEnglish;
    /**
     * Created in onCreate and shared by all four tasks; the callers show it, and the tasks dismiss
     * it from onProgressUpdate and again from onPostExecute.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    private String language;
    private boolean isEnglish;
    private String logTag = RegistrationScreenActivity.class.getSimpleName();
    /**
     * These fields are written by submitRegistration and read by startRegistration; until
     * submitRegistration has run they are null, and startRegistration then fails when it reads
     * registrationType.
     */
    String idNumber;
    String birthDate;
    String registrationType;
    String passportNumber;
    String nationality;
    String passportSubtype;
    String phoneNumber;

    /**
     * Parses given_date with input_format and renders it with target_format, both in English so
     * that month abbreviations parse whatever the device locale is. For "dd-MMM-yyyy" to
     * "yyyy-MM-dd", a day, a three-letter English month and a year become year-month-day in
     * digits. A ParseException yields an empty string instead of an exception.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(String input_format, String target_format, String given_date) {
        String converted_date = "";
        try {
            DateFormat input = new SimpleDateFormat(input_format, new Locale("en"));
            Date d = input.parse(given_date);
            DateFormat target = new SimpleDateFormat(target_format, new Locale("en"));
            converted_date = target.format(d);
        } catch (ParseException p) {
            p.printStackTrace();
        }
        return converted_date;
    }

    /**
     * Returns null if no instance has been created yet.
     */
    public static RegistrationScreenActivity getInstance() {
        return instance;
    }

    /**
     * The tasks call these native methods from doInBackground (registration and OTP) and from
     * onProgressUpdate (QR and counter queries), then compare the returned String with "true",
     * "false", "KEYERROR" or "error", or test whether it is empty.
     */
    private native String getQR(String domain, String qid);

    private native String getQRPassport(String domain, String passportnumber, String subDocumentCode);

    private native String getCounter(String domain, String qid);

    private native String getVisaCounter(String domain, String passportnumber);

    private native String getDocCounter(String domain, String passportnumber, String subDocumentCode);

    private native String registerPhone(String url, String phone, String idnum, String otp, String dob);

    private native String registerPhonePassport(String url, String phone, String passportnumber, String otp, String documentType, String nationality, String subtype);

    private native String getOTPQID(String url, String phone, String qid, String dob);

    private native String getOTPDOC(String url, String phone, String documentNumber, String documentType, String nationality, String subtype);

    /**
     * Posted to the UI thread because it shows the dialog. Type "0" sends the stored phone, ID and
     * birth date with registrationValue as the code. Any other type sends the stored passport
     * fields, with registrationType passed as the document type.
     */
    public void startRegistration(final String registrationValue, final Callback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                if (registrationType.equalsIgnoreCase("0")) {
                    new RegisterPhoneTask(phoneNumber, idNumber, registrationValue, birthDate, progressDialog, callback, RegistrationScreenActivity.this).execute();
                } else {
                    new RegisterPassportTask(phoneNumber, passportNumber, registrationValue, registrationType, nationality, passportSubtype, progressDialog, callback, RegistrationScreenActivity.this).execute();
                }
            }
        });
    }

    public void submitRegistration(final String idNumberValue, final String birthDateValue, final String registrationTypeValue, final
                                   String passportNumberValue, final String nationalityValue, final String passportSubtypeValue, final String countryDialingCodeValue,
                                   final String phoneNumberValue, final String subtypeValue, final Callback callback) {

        // ID, birth date, passport and phone numbers stay out of the device log.
        Log.e("Registration Data", "\n" + registrationTypeValue + "\n" + nationalityValue + "\n" + passportSubtypeValue + "\n" + countryDialingCodeValue + "\n" + subtypeValue);

        // A dialing code of "974" or "+974" keeps the number as entered; any other code is
        // prepended unchanged, so "+44" and "7000" give "+447000".
        String phone = countryDialingCodeValue.replace("+", "").equalsIgnoreCase("974") ? phoneNumberValue : countryDialingCodeValue + phoneNumberValue;
        Logger.log(logTag, countryDialingCodeValue);
        // An unparseable birth date becomes an empty string here, and that empty value is stored
        // and sent.
        String formattedBirthDate = RegistrationScreenActivity.formatDate("dd-MMM-yyyy", "yyyy-MM-dd", birthDateValue);

        // Only type "1" translates a subtype name into a code; every other type keeps
        // passportSubtypeValue as given.
        if (registrationTypeValue.equalsIgnoreCase("1")) {
            // The first matching subtype name selects its code; without a match the first code is used
            int subtypeIndex = 0;
            for (int i = 0; i < subtypeEnglish.length; i++) {
                if (subtypeValue.equalsIgnoreCase(subtypeEnglish[i])) {
                    subtypeIndex = i;
                    break;
                }
            }
            // If subtypeCodes is empty, this index throws ArrayIndexOutOfBoundsException.
            String subtypeCode = subtypeCodes[subtypeIndex];

            // Both branches store the same fields and differ only in the subtype that
            // startRegistration later sends.
            idNumber = idNumberValue;
            birthDate = formattedBirthDate;
            registrationType = registrationTypeValue;
            passportNumber = passportNumberValue;
            nationality = nationalityValue;
            passportSubtype = subtypeCode;
            phoneNumber = phone;
        } else {
            idNumber = idNumberValue;
            birthDate = formattedBirthDate;
            registrationType = registrationTypeValue;
            passportNumber = passportNumberValue;
            nationality = nationalityValue;
            passportSubtype = passportSubtypeValue;
            phoneNumber = phone;
        }
        // Final copies let the Runnable below capture the values just stored.
        final String documentNationality = nationality;
        final String documentSubtype = passportSubtype;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // Type "0" asks for a code by ID and the formatted birth date; any other type asks
                // by document number, nationality and subtype.
                if (registrationTypeValue.equalsIgnoreCase("0")) {
                    new OtpQidTask(phone, idNumberValue, formattedBirthDate, callback, RegistrationScreenActivity.this).execute();
                } else {
                    new OtpDocumentTask(phone, passportNumberValue, registrationTypeValue, documentNationality, documentSubtype, callback, RegistrationScreenActivity.this).execute();
                }
            }
        });
    }

    /**
     * The standard delegate is wrapped in ActivityDelegateWrapper. Its launch options pass
     * buildType "release" as the initial props of the component named by getMainComponentName.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ActivityDelegateWrapper(this, new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected Bundle getLaunchOptions() {
                Bundle initialProperties = new Bundle();
                initialProperties.putString("buildType", "release");
                return initialProperties;
            }
        });
    }

    @Override
    protected String getMainComponentName() {
        return "RegistrationScreen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the dialog and arrays below are created, so getInstance can return an
        // activity whose setup is still in progress.
        instance = RegistrationScreenActivity.this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The language defaults to "en" when unset; any stored value other than "en" selects the
        // other progress message.
        language = preferences.getString(AppConstants.LANGUAGE, "en");
        isEnglish = language.equalsIgnoreCase("en");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(isEnglish ? R.string.registeringe : R.string.registeringa));
        getResources().getStringArray(R.array.passport_codes);
        getResources().getStringArray(R.array.passport_english);
        // These arrays must be loaded before submitRegistration runs, because it indexes both of
        // them.
        subtypeCodes = getResources().getStringArray(R.array.subtype_codes);
        subtypeEnglish = getResources().getStringArray(R.array.subtype_english);
    }

    /**
     * docSubtype receives the registration type passed by startRegistration, while subtype
     * receives the subtype code; the background call sends both of them together with the phone,
     * number, code and nationality.
     */
    class RegisterPassportTask extends AsyncTask<Object, String, Void> {

        String response;
        Callback callback;

        public RegisterPassportTask(String phone, String passportnumber, String otp, String docSubtype, String nationality, String subtype, ProgressDialog progressDialog, Callback callback, Context mContext) {
            this.phone = phone;
            this.passportnumber = passportnumber;
            this.otp = otp;
            this.docSubtype = docSubtype;
            this.nationality = nationality;
            this.subtype = subtype;
            this.callback = callback;
        }

        private String phone, passportnumber, docSubtype, otp, nationality, subtype;

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }

        /**
         * Runs on the main thread. Status "1" means the registration reply was non-empty, and only
         * "true" goes on to the QR query. Any other reply, as well as status "0" or "-1", is
         * handed to the callback unchanged. An exception anywhere in this chain calls
         * finishAffinity instead of answering the callback.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            String status = values[0];
            try {
                if (status.equals("1")) {
                    if (response.equalsIgnoreCase("true")) {
                        Logger.log(logTag, "Registered Successfully");
                        // When Configuration reports document subtype "0", the query uses type "6"
                        // and the document number held by Configuration instead of the entered
                        // values.
                        if (Configuration.getDocumentSubType().equals("0")) {
                            docSubtype = "6";
                            passportnumber = Configuration.getDocumentNumber();
                        }
                        // response is overwritten here, so the callback receives the QR query
                        // result, not the registration result.
                        response = getQRPassport(AppConstants.QUERY_URL, passportnumber, docSubtype);
                        if (response.equalsIgnoreCase("true")) {
                            Configuration.refreshState();
                            // If Configuration reports state 1 while the stored status is 0, the
                            // code stores status 1 with a start of today and an end 14 days later
                            // in dd-MM-yyyy; a start on the 1st of a month ends on the 15th. If
                            // the state is not 1 and the stored status is 1, only the status is
                            // reset to 0, and the stored dates stay in place.
                            int quarantinestatus = preferences.getInt(AppConstants.QUARANTINE_STATUS, 0);
                            if (Configuration.quarantineState == 1) {
                                if (quarantinestatus == 0) {
                                    Date date = Calendar.getInstance().getTime();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(date);
                                    c.add(Calendar.DATE, 14);
                                    Date newDate = c.getTime();

                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));
                                    String fromDate = sdf.format(date);
                                    String endDate = sdf.format(newDate);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(AppConstants.QUARANTINE_STATUS, 1);
                                    editor.putString(AppConstants.QUARANTINE_START_DATE, fromDate);
                                    editor.putString(AppConstants.QUARANTINE_END_DATE, endDate);
                                    editor.commit();

                                }
                            } else {
                                if (quarantinestatus == 1) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(AppConstants.QUARANTINE_STATUS, 0);
                                    editor.commit();
                                }
                            }
                            Configuration.applyState();
                            Configuration.isRegistered = true;
                            // This editor collects the counter, user and time values, which are
                            // all written by the single commit below.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            String counterResponse = "";
                            if (Configuration.getDocumentSubType().equals("0")) {
                                counterResponse = getVisaCounter(AppConstants.QUERY_URL, passportnumber);
                            } else {
                                counterResponse = getDocCounter(AppConstants.QUERY_URL, passportnumber, docSubtype);
                            }

                            // A reply of "true" stores COUNTER_FLAG false and "false" stores true.
                            // "KEYERROR" and "error" store false, and any other reply leaves the
                            // previous value.
                            if (counterResponse.equalsIgnoreCase("true")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            } else if (counterResponse.equalsIgnoreCase("false")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, true);
                            } else if (counterResponse.equalsIgnoreCase("KEYERROR")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            } else if (counterResponse.equalsIgnoreCase("error")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            }
                            editor.putBoolean(AppConstants.IS_REGISTERED, true);
                            editor.putBoolean(AppConstants.IS_QID_USER, false);
                            // Subtype "0" records a passport user under PASSPORT_NUMBER; any other
                            // subtype records a document user with its number and subtype.
                            if (Configuration.getDocumentSubType().equals("0")) {
                                editor.putBoolean(AppConstants.IS_DOCUMENT_USER, false);
                                editor.putString(AppConstants.PASSPORT_NUMBER, passportnumber);
                            } else {
                                editor.putBoolean(AppConstants.IS_DOCUMENT_USER, true);
                                editor.putString(AppConstants.DOCUMENT_NUMBER, passportnumber);
                                editor.putString(AppConstants.DOCUMENT_SUBTYPE, docSubtype);
                            }
                            // The registration time is the device's current local time, in
                            // yyyy-MM-dd HH:mm:ss.
                            Date date = Calendar.getInstance().getTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                            String formattedDate = sdf.format(date);

                            editor.putString(AppConstants.REGISTRATION_TIME, formattedDate);
                            editor.commit();

                            progressDialog.dismiss();
                            callback.invoke(response);
                        } else {
                            progressDialog.dismiss();
                            callback.invoke(response);
                        }
                    } else {
                        progressDialog.dismiss();
                        callback.invoke(response);
                    }
                } else if (status.equals("0")) {
                    progressDialog.dismiss();
                    callback.invoke(status);
                } else {
                    progressDialog.dismiss();
                    callback.invoke(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishAffinity();
            }
        }

        /**
         * An empty reply publishes "0" and a non-empty one "1". An exception stores its message
         * and publishes "-1", but onProgressUpdate reads only the first value, so the callback
         * receives "-1" and not the message.
         */
        @Override
        protected Void doInBackground(Object... params) {
            try {
                response = registerPhonePassport(AppConstants.REGISTRATION_URL, phone, passportnumber, otp, docSubtype, nationality, subtype);
                if (response.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception ex) {
                response = ex.getMessage();
                publishProgress("-1", response);
            }
            return null;
        }
    }

    /**
     * Registers by ID number, using the same status protocol as RegisterPassportTask, and on
     * success stores the ID under QID.
     */
    class RegisterPhoneTask extends AsyncTask<Object, String, Void> {


        String response;
        Callback callback;

        public RegisterPhoneTask(String phone, String idnum, String otp, String dob, ProgressDialog progressDialog, Callback callback, Context mContext) {

            this.phone = phone;
            this.idnum = idnum;
            this.otp = otp;
            this.dob = dob;
            this.callback = callback;
        }

        private String phone, idnum, otp, dob;

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String status = values[0];
            try {
                if (status.equals("1")) {
                    if (response.equalsIgnoreCase("true")) {
                        // The BYPASS_ URLs are used only when idnum is in BYPASS_IDS and both the
                        // phone and the yyyy-MM-dd birth date equal these fixed values. The same
                        // test is repeated to choose the registration and counter URLs.
                        if (AppConstants.BYPASS_IDS.contains(idnum) &&
                                phone.equalsIgnoreCase("25555555") && dob.equalsIgnoreCase("2023-01-01")) {
                            response = getQR(AppConstants.BYPASS_QUERY_URL, idnum);
                            Logger.log(logTag, "Bypassing moi address");
                        } else {
                            response = getQR(AppConstants.QUERY_URL, idnum);
                        }
                        if (response.equalsIgnoreCase("true")) {
                            Configuration.refreshState();
                            int quarantinestatus = preferences.getInt(AppConstants.QUARANTINE_STATUS, 0);
                            if (Configuration.quarantineState == 1) {
                                if (quarantinestatus == 0) {
                                    Date date = Calendar.getInstance().getTime();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(date);
                                    c.add(Calendar.DATE, 14);
                                    Date newDate = c.getTime();

                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us"));
                                    String fromDate = sdf.format(date);
                                    String endDate = sdf.format(newDate);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(AppConstants.QUARANTINE_STATUS, 1);
                                    editor.putString(AppConstants.QUARANTINE_START_DATE, fromDate);
                                    editor.putString(AppConstants.QUARANTINE_END_DATE, endDate);
                                    editor.commit();

                                }
                            } else {
                                if (quarantinestatus == 1) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(AppConstants.QUARANTINE_STATUS, 0);
                                    editor.commit();
                                }
                            }
                            Configuration.applyState();
                            Configuration.isRegistered = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                            String counterResponse = "";
                            if (AppConstants.BYPASS_IDS.contains(idnum) &&
                                    phone.equalsIgnoreCase("25555555") && dob.equalsIgnoreCase("2023-01-01")) {
                                counterResponse = getCounter(AppConstants.BYPASS_QUERY_URL, idnum);
                                Logger.log(logTag, "Bypassing moi address");
                            } else {
                                counterResponse = getCounter(AppConstants.QUERY_URL, idnum);
                            }
                            if (counterResponse.equalsIgnoreCase("true")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            } else if (counterResponse.equalsIgnoreCase("false")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, true);
                            } else if (counterResponse.equalsIgnoreCase("KEYERROR")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            } else if (counterResponse.equalsIgnoreCase("error")) {
                                editor.putBoolean(AppConstants.COUNTER_FLAG, false);
                            }
                            // Marks a QID user and stores the ID; unlike the passport path, no
                            // document flags or numbers are written.
                            editor.putBoolean(AppConstants.IS_REGISTERED, true);
                            editor.putString(AppConstants.QID, idnum);
                            editor.putBoolean(AppConstants.IS_QID_USER, true);
                            Date date = Calendar.getInstance().getTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                            String formattedDate = sdf.format(date);
                            editor.putString(AppConstants.REGISTRATION_TIME, formattedDate);
                            editor.commit();

                            progressDialog.dismiss();
                            callback.invoke(response);
                        } else {
                            progressDialog.dismiss();
                            callback.invoke(response);
                        }
                    } else {
                        progressDialog.dismiss();
                        callback.invoke(response);
                    }
                } else if (status.equals("0")) {
                    progressDialog.dismiss();
                    callback.invoke(status);
                } else {
                    progressDialog.dismiss();
                    callback.invoke(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishAffinity();
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                if (AppConstants.BYPASS_IDS.contains(idnum) &&
                        phone.equalsIgnoreCase("25555555") && dob.equalsIgnoreCase("2023-01-01")) {
                    response = registerPhone(AppConstants.BYPASS_REGISTRATION_URL, phone, idnum, otp, dob);
                    Logger.log(logTag, "Bypassing moi address");
                } else {
                    response = registerPhone(AppConstants.REGISTRATION_URL, phone, idnum, otp, dob);
                }
                if (response.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception ex) {
                response = ex.getMessage();
                publishProgress("-1", response);
            }
            return null;
        }
    }

    /**
     * Requests a one-time code by document. The callback receives the native reply when it is
     * non-empty and "0" otherwise. Exceptions also yield "0", so the caller sees the same value
     * for a failure and for an empty reply.
     */
    class OtpDocumentTask extends AsyncTask<Object, String, Void> {

        private String phone;
        String documentNumber, documentType, nationality, subtype;
        Callback callback;
        private String otpResponse;

        public OtpDocumentTask(String phone, String documentNumber, String documentType, String nationality, String subtype, Callback callback, Context mContext) {

            this.phone = phone;
            this.documentNumber = documentNumber;
            this.documentType = documentType;
            this.nationality = nationality;
            this.subtype = subtype;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String status = values[0];
            // The dialog is dismissed before the callback runs and again in onPostExecute.
            progressDialog.dismiss();
            if (status.equals("1")) {
                callback.invoke(otpResponse);
            } else {
                callback.invoke(status);
            }

        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                otpResponse = getOTPDOC(AppConstants.REGISTRATION_URL, phone, documentNumber, documentType, nationality, subtype);
                if (otpResponse.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception ex) {
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Requests a one-time code by ID and birth date, using the same status protocol as
     * OtpDocumentTask.
     */
    class OtpQidTask extends AsyncTask<Object, String, Void> {

        private String phone;
        String idNumber, birthDate;
        Callback callback;
        private String otpResponse;

        public OtpQidTask(String phone, String idNumber, String birthDate, Callback callback, Context mContext) {
            this.phone = phone;
            this.idNumber = idNumber;
            this.birthDate = birthDate;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String status = values[0];
            progressDialog.dismiss();
            if (status.equals("1")) {
                callback.invoke(otpResponse);
            } else {
                callback.invoke(status);
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Spaces become "T" and Arabic-Indic digits become ASCII digits
                birthDate = birthDate.replaceAll(" ", "T").replaceAll("٠", "0").replaceAll("١", "1")
                        .replaceAll("٢", "2").replaceAll("٣", "3").replaceAll("٤", "4").replaceAll("٥", "5")
                        .replaceAll("٦", "6").replaceAll("٧", "7").replaceAll("٨", "8").replaceAll("٩", "9");
                // This test runs after normalization, so a birth date typed with Arabic-Indic
                // digits can still equal the fixed value.
                if (AppConstants.BYPASS_IDS.contains(idNumber) &&
                        phone.equalsIgnoreCase("25555555") && birthDate.equalsIgnoreCase("2023-01-01")) {
                    otpResponse = getOTPQID(AppConstants.BYPASS_REGISTRATION_URL, phone, idNumber, birthDate);
                    Logger.log(logTag, "Bypassing moi address");
                } else {
                    otpResponse = getOTPQID(AppConstants.REGISTRATION_URL, phone, idNumber, birthDate);
                }
                if (otpResponse.length() == 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1");
                }
            } catch (Exception ex) {
                publishProgress("0");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
