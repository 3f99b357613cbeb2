/*
 * Shows an acknowledgement screen in English or Arabic, chosen from the stored language
 * preference, with the signer's name from Configuration inserted into the acknowledgement text. A
 * title line is filled with a start and an end date: the stored START and END preferences when
 * present, otherwise today and fourteen days from today. The fragment only reads preferences and
 * displays them; it writes nothing back.
 */
package com.briretix.ehteraz.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignatureFragment extends Fragment {

    private TextView ttl2;
    private TextView ackTxt;
    private SharedPreferences preferences;
    private boolean isEnglish;
    private String language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden for the host window, as this screen shows text only and
        // has no input to type into.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = (language.equalsIgnoreCase("en"));
        View view;
        if (isEnglish)
            view = inflater.inflate(R.layout.fragment_signature, container, false);
        else
            view = inflater.inflate(R.layout.fragment_signaturea, container, false);

        // Both views must exist in both layouts, since the same ids are looked up whichever layout
        // was inflated.
        ttl2 = view.findViewById(R.id.ttl2);ackTxt = view.findViewById(R.id.acktxt);

        // nameE and nameA are read once at view creation, so they must be set in Configuration
        // before this fragment is shown.
        if(isEnglish)
        {
            String q = "I, "+ Configuration.nameE+" " + getString(R.string.acktext_e);
            ackTxt.setText(q);
        }
        else
        {
            String q = "أنا الموقع أدناه، " + Configuration.nameA+" " + getString(R.string.acktext_a);
            ackTxt.setText(q);
        }

        Calendar calendar = Calendar.getInstance();

        Date today = calendar.getTime();

        // Calendar.add rolls over month and year boundaries, e.g. day 25 of a 30-day month plus 14
        // gives day 9 of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, 14);

        Date twoWeek = calendar.getTime();

        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd-MM-yyyy",new Locale("en-us"));

        String td = outputDateFormat.format(today);
        String tw = outputDateFormat.format(twoWeek);

        // Stored values replace the computed ones, which serve only as fallbacks; a stored string
        // is shown exactly as saved and is not reformatted.
        td = preferences.getString(Constants.START,td);

        tw = preferences.getString(Constants.END,tw);

        // Both string resources take the start and end dates as their two format arguments, in
        // that order.
        String ttl2Text = isEnglish?getString(R.string.ackttl2_e, td, tw):getString(R.string.ackttl2_a, td, tw);

        ttl2.setText(ttl2Text);

        return view;
    }

}
