/*
 * Shows the device's last known position and hands it to SetHomeActivity through that activity's
 * static latitude and longitude. onCreateView reads the language preference, caches the two
 * strings the reply will need, and then calls locate(). locate() asks a fused location client for
 * its last fix and passes the result to show(), or null on failure. A subclass changes only
 * locate(), so the view, caching and display logic stay shared.
 */
package com.briretix.ehteraz.Fragments;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.SetHomeActivity;
import com.briretix.ehteraz.Utils.Constants;

/**
 * Home location screen with Play services: the last known position of the fused location client
 * is shown and becomes the position SetHomeActivity saves.
 */
public class HomeFragment extends Fragment {

    /**
     * getClass() gives the runtime class, so a subclass such as HuaweiHomeFragment logs under its
     * own name without overriding this field.
     */
    protected String TAG = getClass().getSimpleName();
    private TextView pos;
    private String posLabel;
    private String posError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isEnglish = preferences.getString(Constants.LANG_PREF, "en").equalsIgnoreCase("en");
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // pos is kept as a field because show() writes to it from the asynchronous location
        // callback, after onCreateView has returned.
        pos = view.findViewById(R.id.home_pos);
        pos.setText(getString(isEnglish ? R.string.pos_waite : R.string.pos_waita));
        // Read now: the reply may come after this fragment has been replaced.
        posLabel = getString(isEnglish ? R.string.home_pose : R.string.home_posa);
        posError = getString(isEnglish ? R.string.pos_errore : R.string.pos_errora);

        // locate() runs last, once pos, posLabel and posError are set, because its callback may
        // call show() and show() reads all three.
        locate();
        return view;
    }

    /** Asks Play services' fused location client for the last known position. */
    protected void locate() {
        LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can succeed with a null Location when no fix is known.
                        // show() treats that the same as a failure.
                        show(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        OrbisLogging.Loge(TAG, "getLastLocation onFailure:" + e.getMessage());
                        show(null);
                    }
                });
    }

    /** Shows the position and makes it the one SetHomeActivity saves; null when none is known. */
    protected void show(Location location) {
        // On null, the static coordinates in SetHomeActivity are left untouched, so any values
        // from an earlier successful fix remain the ones it would save.
        if (location == null) {
            pos.setText(posError);
            return;
        }
        // The coordinates are stored before the text is updated. A later successful reply
        // overwrites both values together.
        SetHomeActivity.latitude = location.getLatitude();
        SetHomeActivity.longitude = location.getLongitude();
        pos.setText(posLabel + "\n" + location.getLatitude() + ", " + location.getLongitude());
    }
}
