/*
 * Shows two labelled call buttons, with texts in English or Arabic according to the saved language
 * preference. Each button starts an ACTION_CALL intent for its own fixed number. The view is built
 * once in onCreateView and keeps no state after it returns.
 */
package com.briretix.ehteraz.Fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Constants;

/**
 * The two hotlines of CallActivity; each button dials its number directly.
 */
public class Call extends Fragment {

    public Call() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored language defaults to "en" when unset. Any other value, compared
        // case-insensitively, picks the Arabic strings, the resources whose names end in "a".
        boolean isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View v = inflater.inflate(R.layout.fragment_call, container, false);

        TextView health_text = v.findViewById(R.id.health_text);
        TextView tech_text = v.findViewById(R.id.tech_text);
        health_text.setText(getString(isEnglish ? R.string.health_calle : R.string.health_calla));
        tech_text.setText(getString(isEnglish ? R.string.tech_calle : R.string.tech_calla));

        Button healthButton = v.findViewById(R.id.call_healthBtn);
        // The listener only builds and starts the intent. It reads nothing from the view, so a
        // click gives the same result however often it is pressed.
        healthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in CallActivity: ACTION_CALL dials at once and needs CALL_PHONE.
                Intent call = new Intent(Intent.ACTION_CALL);
                call.setData(Uri.parse("tel:16000"));
                startActivity(call);
            }
        });

        Button techButton = v.findViewById(R.id.call_techBtn);
        techButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same flow as the health button, with the other fixed number in the
                // tel: URI.
                Intent call = new Intent(Intent.ACTION_CALL);
                call.setData(Uri.parse("tel:109"));
                startActivity(call);
            }
        });
        return v;
    }
}
