/*
 * Builds six "label: value" lines from the statistics text returned by the native getDBStat. That
 * text is parsed as a JSON array of objects, each with an infoName and an infoValue. Each infoName
 * is matched case-insensitively against NAMES, and the matching infoValue replaces the "-"
 * placeholder at the same index. Parallel arrays then map each index to its view and to its
 * English or Arabic label.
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
 * Shows the statistics of the last reply GetStatistics fetched, each value with its label.
 */
public class Info extends Fragment {

    private native String getDBStat();

    private String TAG = Info.class.getSimpleName();

    /** The infoName keys, in display order, with their views and English/Arabic labels. */
    private static final String[] NAMES = {"peopleTested", "positiveCases", "underTreatment", "last24h", "recovered", "death"};
    /**
     * VIEWS, LABELS_E and LABELS_A run in parallel with NAMES by index. Adding a statistic means
     * adding an entry at the same position in all four arrays.
     */
    private static final int[] VIEWS = {R.id.info_tested, R.id.info_positive, R.id.info_treatment, R.id.info_last24, R.id.info_recovered, R.id.info_death};
    private static final int[] LABELS_E = {R.string.testede, R.string.positivee, R.string.treatmente, R.string.last24e, R.string.recoverede, R.string.deathe};
    private static final int[] LABELS_A = {R.string.testeda, R.string.positivea, R.string.treatmenta, R.string.last24a, R.string.recovereda, R.string.deatha};

    public Info() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        // "-" stays for every value the stored reply lacks; "" means nothing fetched yet.
        String[] values = {"-", "-", "-", "-", "-", "-"};
        String stat = getDBStat();
        OrbisLogging.Logd(TAG, "Stat: " + stat);
        if (stat.length() > 0) {
            try {
                JSONArray arr = new JSONArray(stat);
                // Every object is checked against every name. Entries with unknown names are
                // ignored, and if a name appears twice the later entry's value wins.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    for (int j = 0; j < NAMES.length; j++) {
                        // For example, {"infoName":"Recovered","infoValue":"120"} matches
                        // "recovered" at index 4, so values[4] becomes "120".
                        if (NAMES[j].equalsIgnoreCase(o.getString("infoName"))) {
                            values[j] = o.getString("infoValue");
                        }
                    }
                }
            } catch (Exception e) {
                OrbisLogging.Loge(TAG, "Bad statistics: " + e.getMessage());
            }
        }
        for (int j = 0; j < NAMES.length; j++) {
            TextView tv = v.findViewById(VIEWS[j]);
            // Each line has the form "label: value", such as "<recovered label>: 120", or
            // "<label>: -" when no value was found.
            tv.setText(getString(isEnglish ? LABELS_E[j] : LABELS_A[j]) + ": " + values[j]);
        }
        return v;
    }
}
