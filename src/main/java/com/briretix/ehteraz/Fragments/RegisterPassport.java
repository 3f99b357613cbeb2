/*
 * Collects the document number, document type, nationality, subtype and phone number, checks them,
 * and passes them to ReqDocOTP as intent extras. The three spinners give positions, which index
 * parallel code arrays loaded from resources, so the extras carry codes rather than display text.
 * Subclasses can set fixedType before the view is created to pin and hide the type spinner. The
 * form is in English or Arabic according to the saved language preference.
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

import com.hbb20.CountryCodePicker;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.ReqDocOTP;
import com.briretix.ehteraz.Utils.Constants;

import java.util.Arrays;

/**
 * Registration by document: number, type, nationality, subtype and phone. When valid it opens
 * ReqDocOTP with them. Subtype "0" is a holder of a visa, who goes on to the visa OTP after
 * registering.
 */
public class RegisterPassport extends Fragment {

    private String TAG = RegisterPassport.class.getSimpleName();
    private SharedPreferences preferences;
    private boolean isEnglish;
    private EditText docTv;
    private EditText phoneTv;
    private Spinner typeSp;
    private Spinner natSp;
    private Spinner subtypeSp;
    /**
     * ccp supplies the dialling code that register() puts in front of non-974 numbers.
     */
    CountryCodePicker ccp;
    /**
     * typeCodes, natCodes and subtypeCodes are filled in onCreateView, so register() is only valid
     * after the view has been created.
     */
    String[] typeCodes;
    String[] natCodes;
    String[] subtypeCodes;

    /**
     * A document type code that fixes the form to one type (the type spinner is then hidden), or
     * null to let the user choose.
     */
    protected String fixedType = null;

    public RegisterPassport() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View view;
        if (isEnglish) {
            // The English and Arabic layouts must both contain every view ID looked up below, or
            // findViewById returns null for that language.
            view = inflater.inflate(R.layout.fragment_register_passport, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_register_passporta, container, false);
        }
        // Each code array lists its codes in the order of its spinner's entries.
        typeCodes = getResources().getStringArray(R.array.doc_type_codes);
        natCodes = getResources().getStringArray(R.array.codes);
        subtypeCodes = getResources().getStringArray(R.array.subtype_codes);
        docTv = view.findViewById(R.id.docEntry1);
        phoneTv = view.findViewById(R.id.phoneEntry1);
        typeSp = view.findViewById(R.id.typeSpinner);
        natSp = view.findViewById(R.id.spinner1);
        subtypeSp = view.findViewById(R.id.subtypeSpinner);
        ccp = view.findViewById(R.id.ccp);
        Button btn = view.findViewById(R.id.get_pin_btn);
        ccp.changeDefaultLanguage(isEnglish ? CountryCodePicker.Language.ENGLISH : CountryCodePicker.Language.ARABIC);

        if (fixedType != null) {
            // The type is selected before the spinner is hidden, so register() still reads it
            // through getSelectedItemPosition. This needs typeCodes to be loaded already.
            typeSp.setSelection(Arrays.asList(typeCodes).indexOf(fixedType));
            typeSp.setVisibility(View.GONE);
            view.findViewById(R.id.type_disp).setVisibility(View.GONE);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return view;
    }

    /**
     * Checks, in order: every field is filled and chosen, then the document number's length (5 to
     * 20 characters). The first failure shows a dialog in the current language.
     */
    public void register() {
        String doc = docTv.getText().toString().trim();
        String phone = phoneTv.getText().toString().trim();
        String code = ccp.getSelectedCountryCode();
        // getSelectedItemPosition returns -1 when nothing is selected, which is the case the first
        // check tests for.
        int type = typeSp.getSelectedItemPosition();
        int nat = natSp.getSelectedItemPosition();
        int subtype = subtypeSp.getSelectedItemPosition();

        // A nationality whose code is an empty string counts as not chosen, even though the
        // spinner does have a selection.
        if (doc.length() == 0 || phone.length() == 0 || type == -1 || nat == -1 || subtype == -1
                || natCodes[nat].length() == 0) {
            alert("Fill Missing Data", "إملأ كامل البيانات");
        } else if (doc.length() < 5 || doc.length() > 20) {
            alert("Enter Valid Document number", "خطأ في رقم الوثيقة");
        } else {
            // As in the other forms: 974 numbers go as typed, others get the code in front.
            if (!code.equalsIgnoreCase("974")) {
                phone = code + phone;
            }
            OrbisLogging.Logd(TAG, phone);
            // The extra keys "phone", "doc_nbr", "doc_type", "nat" and "subtype" are the names
            // ReqDocOTP reads. Each coded value comes from the array at the same position as its
            // spinner.
            Intent intent = new Intent(getActivity(), ReqDocOTP.class);
            intent.putExtra("phone", phone);
            intent.putExtra("doc_nbr", doc);
            intent.putExtra("doc_type", typeCodes[type]);
            intent.putExtra("nat", natCodes[nat]);
            intent.putExtra("subtype", subtypeCodes[subtype]);
            startActivity(intent);
        }
    }

    /**
     * The language is fixed in onCreateView, so the dialog uses the language that was active when
     * the view was created.
     */
    private void alert(String english, String arabic) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(isEnglish ? english : arabic);
        builder.setCancelable(true);
        builder.setPositiveButton(isEnglish ? "OK" : "موافق", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel only closes the dialog. The form keeps what was typed, so the user can
                // correct it and press again.
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
