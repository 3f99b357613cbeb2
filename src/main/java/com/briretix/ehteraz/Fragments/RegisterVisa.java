/*
 * Collects a visa number, a nationality from a spinner and a phone number with a country-code
 * picker, checks them, and starts the ReqVisaOTP activity with the results as extras. onCreateView
 * reads the language preference once, picks the English or Arabic layout and labels from it, and
 * wires the button to register(). register() then reuses the same isEnglish flag for every alert
 * it shows. Validation runs in a fixed order and stops at the first failure: spinner selection,
 * then empty fields, then visa length.
 */
package com.briretix.ehteraz.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.ReqVisaOTP;
import com.briretix.ehteraz.Utils.Constants;

public class RegisterVisa extends Fragment  {

    private String TAG = RegisterVisa.class.getSimpleName();
    private SharedPreferences preferences;
    /**
     * Set in onCreateView and read by register(), so register() depends on the view having been
     * created first.
     */
    private boolean isEnglish;
    private String language;
    private TextView visa_disp;
    private EditText visaTv;
    private EditText phoneTv;
    private Button btn;
    private Spinner sp;
    private TextView nat_disp;
    CountryCodePicker ccp;
    /**
     * Nationality codes from R.array.codes; register() indexes this array with the spinner's
     * selected position, so its order must match the spinner's entries one for one.
     */
    String[] natCodes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing preference defaults to "en"; any stored value other than "en" (case is
        // ignored) selects the Arabic layout, labels and picker language below.
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = (language.equalsIgnoreCase("en"));
        View view;
        if (isEnglish) {
            view = inflater.inflate(R.layout.fragment_register_visa, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_register_visaa, container, false);
        }
        // Loaded on each view creation so the codes line up with the spinner inflated in the same
        // pass.
        natCodes = getResources().getStringArray(R.array.codes);
        sp = view.findViewById(R.id.spinner1);
        phoneTv = view.findViewById(R.id.phoneEntry1);
        visaTv = view.findViewById(R.id.visaEntry1);
        visa_disp = view.findViewById(R.id.visa_disp);
        nat_disp = view.findViewById(R.id.nat_disp);
        phoneTv = view.findViewById(R.id.phoneEntry1);
        btn = view.findViewById(R.id.get_pin_btn);
        ccp = view.findViewById(R.id.ccp);
        // The picker's country names follow the same language choice as the rest of the screen.
        if (isEnglish) {
            visa_disp.setText(getString(R.string.visae));
            nat_disp.setText(getString(R.string.nate));
            btn.setText(getString(R.string.getPine));
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);

        } else {
            visa_disp.setText(getString(R.string.visaa));
            nat_disp.setText(getString(R.string.nata));
            btn.setText(getString(R.string.getPina));
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);

        }



        // The click only delegates; all checks and navigation happen in register().
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });



        return view;
    }

    /**
     * Each failed check shows one cancelable alert in the current language and returns without
     * navigating; only input that passes all three checks starts ReqVisaOTP.
     */
    public void register() {
        OrbisLogging.Logd(TAG, "selected: " + sp.getSelectedItemPosition());
        // -1 is the spinner's value for no selection, and it must be caught here because the
        // natCodes lookup below uses the position as an index.
        if (sp.getSelectedItemPosition() == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (isEnglish) {
                builder.setMessage("Fill Missing Data");
            } else {
                builder.setMessage("إملأ كامل البيانات");
            }
            builder.setCancelable(true);
            if (isEnglish) {
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            } else {
                builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }

            // Closing the dialog only dismisses it; the user stays on this screen to correct the
            // input.
            AlertDialog alert11 = builder.create();

            alert11.show();
        }else {
            // Both fields are trimmed, so a field holding only spaces counts as empty in the check
            // below.
            String visa = visaTv.getText().toString().trim();
            String phone = phoneTv.getText().toString().trim();
            String nat = natCodes[sp.getSelectedItemPosition()];
            String countryCode = ccp.getSelectedCountryCode();
            OrbisLogging.Logd(TAG, nat);
            // A spinner entry whose code in natCodes is empty is rejected the same way as a blank
            // text field.
            if (phone.length() == 0 || visa.length() == 0 || nat.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (isEnglish) {
                    builder.setMessage("Fill Missing Data");
                } else {
                    builder.setMessage("إملأ كامل البيانات");
                }
                builder.setCancelable(true);
                if (isEnglish) {
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                } else {
                    builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }

                AlertDialog alert11 = builder.create();

                alert11.show();
            }
            else
            {
                // The visa number must be exactly 12 characters after trimming; only its length is
                // checked, not which characters it contains.
                if (visa.length() != 12) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (isEnglish) {
                        builder.setMessage("Enter Valid Visa number");
                    } else {
                        builder.setMessage("خطأ في رقم التأشيرة");
                    }
                    builder.setCancelable(true);
                    if (isEnglish) {
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    }

                    AlertDialog alert11 = builder.create();

                    alert11.show();
                }
                else
                {
                    String fphone = phone;
                    // With picker code 974 the phone is sent as typed; any other code is prepended
                    // directly, e.g. code "44" and phone "7700900" give "447700900".
                    if(!countryCode.equalsIgnoreCase("974"))
                    {
                        fphone = countryCode + fphone;
                    }
                    OrbisLogging.Logd(TAG, fphone);
                    // The receiving activity must read these same keys, "phone", "visa" and "nat",
                    // so renaming one here needs the same change there.
                    Intent i = new Intent(getActivity(),ReqVisaOTP.class);
                    i.putExtra("phone",fphone);
                    i.putExtra("visa",visa);
                    i.putExtra("nat",nat);
                    startActivity(i);
                }
            }

        }
    }



}
