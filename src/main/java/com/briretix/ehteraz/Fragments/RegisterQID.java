/*
 * Collects a QID, its expiry date and a phone number, checks them, and passes them to
 * ReqOTPActivity. onCreateView finds the views and sets English or Arabic labels from the saved
 * language. It also sets up a date picker whose listener writes the chosen date into the date
 * field and the on-screen text. register, run by the button, checks that all three values are
 * present and that the QID has 11 characters, showing an alert if not. It then builds the phone
 * string and starts the next activity with the three values as extras.
 */
package com.briretix.ehteraz.Fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.ReqOTPActivity;
import com.briretix.ehteraz.Utils.Constants;

import java.util.Calendar;

public class RegisterQID extends Fragment {
    private TextView dp;
    private TextView exp_disp;
    private TextView qid_disp;
    private EditText qidTv;
    private EditText phoneTv;
    private Button btn;
    CountryCodePicker ccp;
    private SharedPreferences preferences;
    private boolean isEnglish;
    private String language;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    /**
     * Stays empty until a date is picked, and register treats empty as missing. Once set it has
     * the form yyyy-MM-dd.
     */
    private String date = "";

    private String TAG = RegisterQID.class.getSimpleName();


    public RegisterQID() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing language setting counts as English.
        language = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = language.equalsIgnoreCase("en");

        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_register_qid, container, false);

        dp = (TextView) v.findViewById(R.id.datePicker1);
        qidTv = (EditText) v.findViewById(R.id.qidEntry1);
        qid_disp = (TextView ) v.findViewById(R.id.qid_disp);
        exp_disp = (TextView) v.findViewById(R.id.exp_disp);

        phoneTv = (EditText) v.findViewById(R.id.phoneEntry1);
        btn = (Button) v.findViewById(R.id.get_pin_btn);
        ccp = (CountryCodePicker) v.findViewById(R.id.ccp);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // Labels, hint, button text and the country picker's language all follow the saved
        // language setting.
        if (isEnglish) {
            qid_disp.setText(getString(R.string.qide));
            exp_disp.setText(getString(R.string.expirye));
            dp.setHint(getString(R.string.expiryChosee));
            btn.setText(getString(R.string.getPine));
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        } else {
            qid_disp.setText(getString(R.string.qida));
            exp_disp.setText(getString(R.string.expirya));
            dp.setHint(getString(R.string.expiryChosea));
            btn.setText(getString(R.string.getPina));
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        }


        // mDateSetListener is read only when the user taps, and the assignment below has run by
        // then, so the dialog gets the listener.
        dp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today's date, not on a date chosen before.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        mDateSetListener,
                        year, month, day);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();
            }
        });

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months run from 0 to 11, hence the +1. Month and day are padded to
                // two digits, so month index 2 and day 7 become "03" and "07".
                month = month + 1;
                String monthTemp = month < 10 ? "0" + month : "" + month;
                String dayTemp = day < 10 ? "0" + day : "" + day;
                date = year + "-" + monthTemp + "-" + dayTemp;
                OrbisLogging.Logd(TAG, "Date: " + date);
                dp.setText(date);

            }
        };

        return v;
    }

    public void register() {
        // The values are trimmed, so input made only of spaces counts as empty below.
        String qid = qidTv.getText().toString().trim();
        String code = ccp.getSelectedCountryCode();
        String phone = phoneTv.getText().toString().trim();

        // Checks run in order: any empty field first, then the QID length. A blank QID therefore
        // gets the missing-data message, not the invalid-number one.
        if (phone.length() == 0 || qid.length() == 0 || date.length()==0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            if (isEnglish) {
                alertDialogBuilder.setMessage("Fill Missing Data");
            } else {
                alertDialogBuilder.setMessage("إملأ كامل البيانات");
            }
            alertDialogBuilder.setCancelable(true);
            if (isEnglish) {
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            } else {
                alertDialogBuilder.setPositiveButton("موافق",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else if (qid.length() != 11) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            if (isEnglish) {
                alertDialogBuilder.setMessage("Enter Valid QID number");
            } else {
                alertDialogBuilder.setMessage("خطأ في الرقم الشخصي");
            }
            alertDialogBuilder.setCancelable(true);
            if (isEnglish) {
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            } else {
                alertDialogBuilder.setPositiveButton("موافق",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        else {
            // Code 974 leaves the number as typed. Any other code is put in front with no plus
            // sign, so code 44 and 7123456 give 447123456.
            if (!code.equalsIgnoreCase("974")) {
                phone = code + phone;
            }
            OrbisLogging.Logd(TAG, phone);

            // ReqOTPActivity receives the values under the keys phone, qid and exp. The date goes
            // in the yyyy-MM-dd form built by the picker.
            Intent intent = new Intent(getActivity(), ReqOTPActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("qid",qid);
            intent.putExtra("exp",date);
            startActivity(intent);

        }
    }
}
