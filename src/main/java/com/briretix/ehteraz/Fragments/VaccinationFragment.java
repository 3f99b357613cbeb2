/*
 * Fills a title and a details text from the stored vaccination text returned by the native
 * getOldVaccination. The text is parsed as a JSON array, and only its first object is used: the
 * vaccine name in the current language, three dose dates and the validity. Default texts are set
 * first, so any case without usable data leaves the "no vaccination" title and empty details.
 */
package com.briretix.ehteraz.Fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored vaccination details that GetVaccinationDetails fetched: vaccine name, dose dates
 * ("-" for a dose not given) and validity.
 */
public class VaccinationFragment extends Fragment {

    private native String getOldVaccination();

    private String TAG = VaccinationFragment.class.getSimpleName();

    public VaccinationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View v = inflater.inflate(R.layout.fragment_vaccination, container, false);
        TextView title = v.findViewById(R.id.vac_name);
        TextView details = v.findViewById(R.id.vac_details);

        // "-1" while nothing is stored; "[]" when the person was never vaccinated.
        String res = getOldVaccination();
        OrbisLogging.Logd(TAG, "Vaccination: " + res);
        // These defaults are written before parsing, so "-1", an empty array "[]" and a parse
        // failure all end with the same "no vaccination" screen.
        title.setText(getString(isEnglish ? R.string.no_vace : R.string.no_vaca));
        details.setText("");
        if (!res.equals("-1")) {
            try {
                JSONArray arr = new JSONArray(res);
                if (arr.length() > 0) {
                    // Only the first element is read. Any further objects in the array are
                    // ignored.
                    JSONObject o = arr.getJSONObject(0);
                    title.setText(o.getString(isEnglish ? "vaccineNameEnglish" : "vaccineNameArabic"));
                    // getString throws when a key is missing. The catch below then leaves the
                    // title already set, while the details stay empty.
                    details.setText(getString(isEnglish ? R.string.dose1e : R.string.dose1a) + ": " + o.getString("firstDoseDate")
                            + "\n" + getString(isEnglish ? R.string.dose2e : R.string.dose2a) + ": " + o.getString("secondDoseDate")
                            + "\n" + getString(isEnglish ? R.string.dose3e : R.string.dose3a) + ": " + o.getString("thirdDoseDate")
                            + "\n" + getString(isEnglish ? R.string.validitye : R.string.validitya) + ": " + o.getString("vaccinationValidity"));
                }
            } catch (Exception e) {
                OrbisLogging.Loge(TAG, "Bad vaccination data: " + e.getMessage());
            }
        }
        return v;
    }
}
