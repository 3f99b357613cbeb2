/*
 * Gives HomeFragment's screen a position source from the HMS location library instead of Play
 * services. Only locate() is replaced: it feeds the last known location, or null on failure, into
 * the inherited show(), which updates the text and SetHomeActivity's coordinates.
 */
package com.briretix.ehteraz.Fragments;

import android.location.Location;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.location.LocationServices;
import com.briretix.ehteraz.Logging.OrbisLogging;

/**
 * Home location screen without Play services: HomeFragment's screen, with the last known position
 * of the HMS fused location client.
 */
public class HuaweiHomeFragment extends HomeFragment {

    /**
     * The callback body is the same as in HomeFragment.locate. The task and listener types here
     * come from the HMS packages, so the Play services version cannot be reused as it is.
     */
    @Override
    protected void locate() {
        LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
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
}
