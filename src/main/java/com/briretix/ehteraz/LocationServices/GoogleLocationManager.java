/*
 * Tracks a registered device's position with high-accuracy fused location updates requested every
 * 10 seconds. The constructor builds the request and the callback, and startService checks the
 * location settings before it registers the callback on the main looper. Each fix updates
 * MainActivity's static current coordinates. Depending on the tracing flags in Configuration and
 * on the distance from the last logged point, the fix may be logged natively. For a confined user,
 * a fix outside the perimeter is recorded as a breach, at most once per threshold period.
 */
package com.briretix.ehteraz.LocationServices;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Requests high-accuracy fixes from the Play services fused location client, as
 * HuaweiLocationManager does from Huawei's. For a registered device it records location changes
 * and confinement breaches through the native methods.
 */
public class GoogleLocationManager {
    // The per-fix rules (tracing settings, distance threshold, breach threshold) are those of
    // HuaweiLocationManager, whose comments explain them.

    private boolean reg;
    private String TAG = GoogleLocationManager.class.getSimpleName();
    /**
     * mLocationRequest is used twice: in the settings check and in the update request. Both must
     * see the same interval and priority.
     */
    private LocationRequest mLocationRequest;
    private Context mContext;
    private SettingsClient settingsClient;
    private SharedPreferences preferences;
    private FusedLocationProviderClient fusedLocationProviderClient;

    private LocationCallback mLocationCallback;

    /**
     * The constructor only prepares the request and the callback. No updates arrive until
     * startService is called.
     */
    public GoogleLocationManager(Context context) {

        this.mContext = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

        settingsClient = LocationServices.getSettingsClient(mContext);

        mLocationRequest = new LocationRequest();

        // The interval is in milliseconds, so 10000 asks for a fix about every 10 seconds.
        mLocationRequest.setInterval(10000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (mLocationCallback == null) {
            mLocationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult != null) {
                        List<Location> locations = locationResult.getLocations();
                        if (!locations.isEmpty()) {
                            // A result can carry several fixes. They are handled in order, so the
                            // last one leaves its values in MainActivity's static fields.
                            for (Location location : locations) {
                                OrbisLogging.Logd(TAG, "onLocationResult location[Longitude,Latitude,Accuracy]:"
                                        + location.getLongitude() + "," + location.getLatitude()
                                        + "," + location.getAccuracy());

                                // Registration is read again for every fix, so a registration done
                                // after startService takes effect without restarting the service.
                                reg = preferences.getBoolean(Constants.REG_PREF,false);

                                if (reg) {
                                    OrbisLogging.Logd(TAG, "Device registered, getting location on google api connect");
                                    MainActivity.Longitude = location.getLongitude();
                                    MainActivity.Latittude = location.getLatitude();
                                    // 5e9 cannot be a real latitude. It marks that there is no
                                    // previous logged point, so the fix is logged as a new entry
                                    // through logLocation rather than compared by distance.
                                    if (MainActivity.lastLat == 5e9) {
                                        OrbisLogging.Logd(TAG, "Previous Location not valid... getting new");
                                        // A fix is logged when global tracing is on and the
                                        // personal disable flag is off, or when global tracing is
                                        // off and personal tracing is on.
                                        if (Configuration.EnableGeoTracing) {
                                            OrbisLogging.Logd(TAG, "Global Geotracing enabled... checking if personal is disabled");
                                            if (!Configuration.DisableGeoTracing) {
                                                OrbisLogging.Logd(TAG, "Personal disable is off.. Logging location");
                                                // lastLat and lastLong are updated only when a fix
                                                // is logged. Later distances are therefore measured
                                                // from the last logged point, not from the previous
                                                // fix.
                                                MainActivity.lastLat = MainActivity.Latittude;
                                                MainActivity.lastLong = MainActivity.Longitude;
                                                Date currentTime = Calendar.getInstance().getTime();
                                                // Timestamps use a zero-padded year-month-day and
                                                // 24-hour time. This is the same pattern the breach
                                                // check below uses to parse the stored breach time.
                                                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                String outputText = outputDateFormat.format(currentTime);
                                                logLocation(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                            }
                                        } else {
                                            OrbisLogging.Logd(TAG, "Global Geotracing disabled ... checking if personal is enabled");
                                            if (Configuration.EnablePersonalGeoTracing) {
                                                OrbisLogging.Logd(TAG, "Personal tracing enabled ... Logging location");
                                                MainActivity.lastLat = MainActivity.Latittude;
                                                MainActivity.lastLong = MainActivity.Longitude;
                                                Date currentTime = Calendar.getInstance().getTime();
                                                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                String outputText = outputDateFormat.format(currentTime);
                                                logLocation(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                            }
                                        }
                                    } else {
                                        OrbisLogging.Logd(TAG, "Location previously acquired. Checking if log is required");
                                        // Exact double comparison: any change in coordinates,
                                        // however small, goes on to the distance test.
                                        if (MainActivity.Longitude != MainActivity.lastLong || MainActivity.Latittude != MainActivity.lastLat) {
                                            OrbisLogging.Logd(TAG, "Current Location is different than the previous... checking need to log");
                                            if (Configuration.EnableGeoTracing) {
                                                OrbisLogging.Logd(TAG, "Global Geotracing enabled... checking if personal is disabled");
                                                if (!Configuration.DisableGeoTracing) {
                                                    OrbisLogging.Logd(TAG, "Personal disable is off.. Checking distance to log");
                                                    double distance = getDistance(MainActivity.Latittude, MainActivity.lastLat,
                                                            MainActivity.Longitude, MainActivity.lastLong);
                                                    // getDistance returns metres, so distanceThr is in
                                                    // metres. For example, with a threshold of 100, a
                                                    // drift of 0.001° in latitude (about 111 m) from the
                                                    // last logged point is logged. Smaller moves add up
                                                    // until they pass the threshold.
                                                    if (distance > Configuration.distanceThr) {
                                                        OrbisLogging.Logd(TAG, "Distance is bigger than threshold... logging");
                                                        MainActivity.lastLat = MainActivity.Latittude;
                                                        MainActivity.lastLong = MainActivity.Longitude;
                                                        Date currentTime = Calendar.getInstance().getTime();
                                                        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                        String outputText = outputDateFormat.format(currentTime);
                                                        logUpdateLocation(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                    }
                                                } else {

                                                    OrbisLogging.Logd(TAG, "Logging Location not required. forcing creation of a new row later");
                                                    // When logging is not allowed for this user, the
                                                    // sentinel is set again. The next fix that is
                                                    // allowed then starts a new entry with logLocation
                                                    // instead of updating the old one.
                                                    MainActivity.lastLat = 5e9;
                                                }
                                            } else {
                                                OrbisLogging.Logd(TAG, "Global Geotracing disabled ... checking if personal is enabled");
                                                if (Configuration.EnablePersonalGeoTracing) {
                                                    OrbisLogging.Logd(TAG, "Personal tracing enabled ... Checking distance to log");
                                                    double distance = getDistance(MainActivity.Latittude, MainActivity.lastLat,
                                                            MainActivity.Longitude, MainActivity.lastLong);
                                                    if (distance > Configuration.distanceThr) {
                                                        OrbisLogging.Logd(TAG, "Distance is bigger than threshold... logging");
                                                        MainActivity.lastLat = MainActivity.Latittude;
                                                        MainActivity.lastLong = MainActivity.Longitude;
                                                        Date currentTime = Calendar.getInstance().getTime();
                                                        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                        String outputText = outputDateFormat.format(currentTime);
                                                        logUpdateLocation(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                    }
                                                } else {

                                                    OrbisLogging.Logd(TAG, "Logging Location not required. forcing creation of a new row later");
                                                    MainActivity.lastLat = 5e9;
                                                }
                                            }
                                        }
                                    }

                                    // The breach check does not depend on the tracing flags, and
                                    // it runs for every fix of a registered device. A perimeter of
                                    // 0 or less switches it off.
                                    if (Configuration.confFlag == 1 && Configuration.perimeter > 0) {
                                        OrbisLogging.Logd(TAG, "Person is confined. Checking if there is a breach");
                                        // The distance is measured from the confinement point in
                                        // Configuration, and in metres, the same unit as
                                        // perimeter.
                                        double distance = getDistance(MainActivity.Latittude, Configuration.confLat,
                                                MainActivity.Longitude, Configuration.confLong);
                                        if (distance > Configuration.perimeter) {
                                            try {
                                                String oldDateStr = getOldBreach();
                                                double breachThr = getBreachThreshold();
                                                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                Date currentTime = Calendar.getInstance().getTime();
                                                String outputText = outputDateFormat.format(currentTime);
                                                // A stored breach string shorter than 4 characters,
                                                // such as an empty one, counts as no earlier breach,
                                                // so this one is logged right away.
                                                if (oldDateStr.length() < 4) {
                                                    OrbisLogging.Logd(TAG, "No Old  Date... logging current");
                                                    logBreach(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                } else {
                                                    Date oldDate = outputDateFormat.parse(oldDateStr);
                                                    // If the current time is not after the stored breach
                                                    // time, the clock has moved back, and the breach is
                                                    // logged without waiting for the threshold.
                                                    if (currentTime.compareTo(oldDate) <= 0) {
                                                        OrbisLogging.Logd(TAG, "Current Date is older than older date... date temper detected... logging current");
                                                        logBreach(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                    } else {
                                                        OrbisLogging.Logd(TAG, "Current Date is newer... checking if need to log");
                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.setTime(oldDate);
                                                        // breachThr is in minutes and is converted to whole
                                                        // seconds. For example, 2.5 becomes 150 seconds.
                                                        // With a threshold of 5 minutes and an old breach at
                                                        // 10:00:00, a fix at 10:04 is skipped and a fix at
                                                        // 10:06 is logged.
                                                        calendar.add(Calendar.SECOND, (int) (breachThr * 60));
                                                        Date threshDate = calendar.getTime();
                                                        // The test is strict: a fix exactly at the threshold
                                                        // time is not logged.
                                                        if (threshDate.compareTo(currentTime) < 0) {
                                                            OrbisLogging.Logd(TAG, "Current is bigger than threshold.... need log");
                                                            logBreach(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                        } else
                                                            OrbisLogging.Logd(TAG, "Current is less than threshold.... no need to log");
                                                    }
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                OrbisLogging.Loge(TAG,e.getMessage());
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // An unregistered device still receives fixes, but it only
                                    // logs this message and updates nothing.
                                    OrbisLogging.Loge(TAG,"not registered");
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    // Availability changes are only logged. They do not change the logging state.
                    if (locationAvailability != null) {
                        boolean flag = locationAvailability.isLocationAvailable();
                        OrbisLogging.Logd(TAG, "onLocationAvailability isLocationAvailable:" + flag);
                    }
                }
            };
        }
    }

    /**
     * Spherical law of cosines, with parameters in the order lat1, lat2, lon1, lon2, matching the
     * callers. The arc in degrees is multiplied by 60 to give nautical miles, by 1.1515 for
     * statute miles, by 1.609344 for kilometres and by 1000 for metres. For example, 1° of
     * latitude at the same longitude gives about 111,190 m.
     */
    private  double getDistance(double lat1, double lat2, double lon1, double lon2) {
        // Identical points return 0 directly instead of going through acos.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        } else {
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;
            dist = dist * 1000;
            return dist;
        }
    }

    /**
     * logLocation is used for the first logged fix after the sentinel. logUpdateLocation handles
     * later moves beyond distanceThr.
     */
    private native void logLocation(double longitude, double latitude, String timestamp);

    /**
     * The value returned by getBreachThreshold is read as minutes by the breach check.
     */
    private native double getBreachThreshold();

    /**
     * The string returned by getOldBreach is parsed with the yyyy-MM-dd HH:mm:ss pattern. A length
     * under 4 means that no breach is stored.
     */
    private native String getOldBreach();

    private native void logBreach(double longitude, double latitude, String timestamp);

    private native void logUpdateLocation(double longitude, double latitude, String timestamp);

    /**
     * Location settings are checked first, and updates are requested only if that check succeeds.
     * They are delivered on the main looper, so the callback and the native calls run on the main
     * thread.
     */
    public void startService()
    {

        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

            builder.addLocationRequest(mLocationRequest);

            LocationSettingsRequest locationSettingsRequest = builder.build();

            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            OrbisLogging.Logd(TAG, "check location settings success");

                            fusedLocationProviderClient
                                    .requestLocationUpdates(mLocationRequest,mLocationCallback , Looper.getMainLooper())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                                OrbisLogging.Logd(TAG,"requestLocationUpdatesWithCallback onSuccess");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            OrbisLogging.Loge(TAG,"requestLocationUpdatesWithCallback onFailure:" + e.getMessage());
                                        }
                                    });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            OrbisLogging.Loge(TAG,"checkLocationSetting onFailure:" + e.getMessage());
                            // The status code decides the next step. Only RESOLUTION_REQUIRED
                            // leads to the system settings dialog, and other failures are only
                            // logged.
                            int statusCode = ((ApiException) e).getStatusCode();
                            if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    ResolvableApiException rae= (ResolvableApiException) e;
                                    // This cast needs the context passed to the constructor to be
                                    // an Activity. The result is returned to that activity with
                                    // request code 0. Nothing here requests updates after the
                                    // dialog, so updates begin only when startService runs again
                                    // and the check passes.
                                    rae.startResolutionForResult((Activity) mContext, 0);
                                } catch (IntentSender.SendIntentException sie) {
                                    OrbisLogging.Loge(TAG,"PendingIntent unable to execute request.");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            OrbisLogging.Loge(TAG,"requestLocationUpdatesWithCallback exception:" + e.getMessage());
        }
    }
}
