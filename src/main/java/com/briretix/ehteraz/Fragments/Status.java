/*
 * Shows the status that Configuration holds: the QR bitmap, a frame coloured with the status
 * colour, the name, and five detail lines. The views are found once in onCreateView and refilled
 * from Configuration's static fields in every onResume. The home button appears only for a
 * confined user whose home location has not been saved yet, and it opens SetHomeActivity.
 */
package com.briretix.ehteraz.Fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.SetHomeActivity;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

/**
 * The user's status as Configuration.loadQR loaded it: QR code framed in the status colour, name
 * and health details. A confined user without a saved home location is offered SetHomeActivity.
 */
public class Status extends Fragment {

    private String TAG = Status.class.getSimpleName();
    /**
     * preferences is kept because onResume reads LOC_PREF each time, which picks up a home saved
     * while this screen was away.
     */
    private SharedPreferences preferences;
    private boolean isEnglish;
    /**
     * frame only receives the status colour as its background. It stays unchanged when no colour
     * is known.
     */
    private View frame;
    private ImageView qr;
    private TextView name;
    private TextView details;
    private Button homeBtn;

    public Status() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View v;
        if (isEnglish) {
            // Both layouts must provide the status_* view IDs looked up below.
            v = inflater.inflate(R.layout.fragment_status, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_statusa, container, false);
        }
        frame = v.findViewById(R.id.status_frame);
        qr = v.findViewById(R.id.status_qr);
        name = v.findViewById(R.id.status_name);
        details = v.findViewById(R.id.status_details);
        homeBtn = v.findViewById(R.id.status_home_btn);
        // The button's text is set once here. Whether it is shown is decided again in every
        // onResume.
        homeBtn.setText(getString(isEnglish ? R.string.set_homee : R.string.set_homea));
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // launchActivity is given the hosting activity. When the user returns, onResume
                // hides the button once LOC_PREF is true.
                SetHomeActivity.launchActivity(getActivity());
            }
        });
        return v;
    }

    /**
     * Shown on every resume, so a status reloaded meanwhile, or a home saved in SetHomeActivity,
     * appears on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        OrbisLogging.Logd(TAG, "color: " + Configuration.color + " confFlag: " + Configuration.confFlag);
        qr.setImageBitmap(Configuration.QR);
        // color is hex without '#'; it stays "" until loadQR has run.
        if (Configuration.color.length() > 0) {
            // The colour is taken as hex digits. For example, "FF0000" becomes "#FF0000", which is
            // red, and eight digits would include an alpha channel.
            frame.setBackgroundColor(Color.parseColor("#" + Configuration.color));
        }
        name.setText(isEnglish ? Configuration.nameE : Configuration.nameA);
        String yes = getString(isEnglish ? R.string.yese : R.string.yesa);
        String no = getString(isEnglish ? R.string.noe : R.string.noa);
        // The vaccinated line shows the localized yes or no. The other four values are shown as
        // stored in Configuration.
        String text = getString(isEnglish ? R.string.vaccinatede : R.string.vaccinateda) + ": " + (Configuration.didVaccine ? yes : no)
                + "\n" + getString(isEnglish ? R.string.hcnoe : R.string.hcnoa) + ": " + Configuration.HCNO
                + "\n" + getString(isEnglish ? R.string.last_swape : R.string.last_swapa) + ": " + Configuration.lastSwap
                + "\n" + getString(isEnglish ? R.string.last_resulte : R.string.last_resulta) + ": " + Configuration.lastResult
                + "\n" + getString(isEnglish ? R.string.immunitye : R.string.immunitya) + ": " + Configuration.Imunity;
        details.setText(text);
        // For example, with confFlag 1 and LOC_PREF unset (false), the button is shown. Any other
        // confFlag value, or a saved home, hides it.
        boolean needHome = Configuration.confFlag == 1 && !preferences.getBoolean(Constants.LOC_PREF, false);
        homeBtn.setVisibility(needHome ? View.VISIBLE : View.GONE);
    }
}
