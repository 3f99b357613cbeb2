/*
 * Receives high-accuracy location fixes from the Huawei fused location provider and turns them
 * into location logs, update logs and confinement-breach logs through native methods. The
 * constructor builds the request and the callback; startService() must then be called to check the
 * device location settings and, if they pass, start delivering fixes to that callback on the main
 * looper. A fix is handled only while the registration preference is set, and it writes the
 * current and last-logged coordinates into static fields on MainActivity, so those values are
 * shared with the rest of the app. MainActivity.lastLat equal to 5e9 marks that there is no
 * previous logged point, which makes the next allowed fix call logLocation rather than
 * logUpdateLocation.
 */
package com.briretix.ehteraz.LocationServices;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationAvailability;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HuaweiLocationManager {

    /**
     * Reloaded from preferences for every fix, so registering or unregistering takes effect
     * without rebuilding this manager.
     */
    private boolean reg;
    private String TAG = HuaweiLocationManager.class.getSimpleName();
    private LocationRequest mLocationRequest;
    /**
     * Also used as an Activity when the settings check needs user resolution, so that path in
     * startService() expects an Activity context.
     */
    private Context mContext;
    private SettingsClient settingsClient;
    private SharedPreferences preferences;
    /**
     * FusedLocationProviderClient
     */
    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * LocationCallback of FusedLocationProviderClient
     */
    private LocationCallback mLocationCallback;


    public HuaweiLocationManager(Context context) {

        this.mContext = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

        settingsClient = LocationServices.getSettingsClient(mContext);

        mLocationRequest = new LocationRequest();

        // Interval is in milliseconds: about one fix every 10 seconds, at high accuracy.
        mLocationRequest.setInterval(10000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (mLocationCallback == null) {
            mLocationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Each delivered fix is handled in order, so one batch can log several times
                    // or move the last-logged point more than once.
                    if (locationResult != null) {
                        List<Location> locations = locationResult.getLocations();
                        if (!locations.isEmpty()) {
                            for (Location location : locations) {
                                OrbisLogging.Logd(TAG, "onLocationResult location[Longitude,Latitude,Accuracy]:"
                                        + location.getLongitude() + "," + location.getLatitude()
                                        + "," + location.getAccuracy());

                                reg = preferences.getBoolean(Constants.REG_PREF,false);

                                if (reg) {
                                    OrbisLogging.Logd(TAG, "Device registered, getting location on google api connect");
                                    // The current position is published before any tracing
                                    // decision, so it is updated for every registered fix even
                                    // when nothing is logged.
                                    MainActivity.Longitude = location.getLongitude();
                                    MainActivity.Latittude = location.getLatitude();
                                    // 5e9 lies outside any valid latitude, so it serves as a
                                    // marker for no previous logged point; a real fix can never
                                    // equal it.
                                    if (MainActivity.lastLat == 5e9) {
                                        OrbisLogging.Logd(TAG, "Previous Location not valid... getting new");
                                        // Tracing rule used in both branches: with global tracing
                                        // on, log unless the personal disable flag is set; with it
                                        // off, log only if personal tracing is enabled.
                                        if (Configuration.EnableGeoTracing) {
                                            OrbisLogging.Logd(TAG, "Global Geotracing enabled... checking if personal is disabled");
                                            if (!Configuration.DisableGeoTracing) {
                                                OrbisLogging.Logd(TAG, "Personal disable is off.. Logging location");
                                                // The last-logged point moves only when a log is
                                                // written, so later distance checks measure from the
                                                // last logged point, not from the last fix.
                                                MainActivity.lastLat = MainActivity.Latittude;
                                                MainActivity.lastLong = MainActivity.Longitude;
                                                Date currentTime = Calendar.getInstance().getTime();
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
                                        // A fix exactly equal to the last logged point skips all
                                        // of the work below, including the reset to the 5e9
                                        // marker.
                                        if (MainActivity.Longitude != MainActivity.lastLong || MainActivity.Latittude != MainActivity.lastLat) {
                                            OrbisLogging.Logd(TAG, "Current Location is different than the previous... checking need to log");
                                            if (Configuration.EnableGeoTracing) {
                                                OrbisLogging.Logd(TAG, "Global Geotracing enabled... checking if personal is disabled");
                                                if (!Configuration.DisableGeoTracing) {
                                                    OrbisLogging.Logd(TAG, "Personal disable is off.. Checking distance to log");
                                                    // Arguments go current latitude, reference latitude,
                                                    // current longitude, reference longitude, which is
                                                    // the order getDistance expects.
                                                    double distance = getDistance(MainActivity.Latittude, MainActivity.lastLat,
                                                            MainActivity.Longitude, MainActivity.lastLong);
                                                    // getDistance returns metres, so distanceThr is
                                                    // taken in metres; a move at or under it leaves the
                                                    // last-logged point in place, so small steps add up
                                                    // until one check exceeds it.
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
                                                    // Resetting to the marker sends the next fix that
                                                    // tracing allows through the first-point branch, so
                                                    // it calls logLocation instead of logUpdateLocation.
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


                                    // The breach check runs for every registered fix whatever the
                                    // tracing flags say, but only when confFlag is 1 and the
                                    // perimeter is positive.
                                    if (Configuration.confFlag == 1 && Configuration.perimeter > 0) {
                                        OrbisLogging.Logd(TAG, "Person is confined. Checking if there is a breach");
                                        double distance = getDistance(MainActivity.Latittude, Configuration.confLat,
                                                MainActivity.Longitude, Configuration.confLong);
                                        // Compares metres from the confinement point with the
                                        // perimeter; repeated breaches are then rate-limited by
                                        // the last stored breach time.
                                        if (distance > Configuration.perimeter) {
                                            try {
                                                String oldDateStr = getOldBreach();
                                                double breachThr = getBreachThreshold();
                                                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en-us"));
                                                Date currentTime = Calendar.getInstance().getTime();
                                                String outputText = outputDateFormat.format(currentTime);
                                                // A stored value shorter than 4 characters is taken
                                                // as no previous breach, so in that case the breach
                                                // is logged at once.
                                                if (oldDateStr.length() < 4) {
                                                    OrbisLogging.Logd(TAG, "No Old  Date... logging current");
                                                    logBreach(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                } else {
                                                    // The stored time must match the yyyy-MM-dd HH:mm:ss
                                                    // pattern; a parse failure throws, is caught below,
                                                    // and nothing is logged for this fix.
                                                    Date oldDate = outputDateFormat.parse(oldDateStr);
                                                    // A current time at or before the stored breach
                                                    // means the clock went back, so the breach is logged
                                                    // at once instead of waiting for the threshold.
                                                    if (currentTime.compareTo(oldDate) <= 0) {
                                                        OrbisLogging.Logd(TAG, "Current Date is older than older date... date temper detected... logging current");
                                                        logBreach(MainActivity.Longitude, MainActivity.Latittude, outputText);
                                                    } else {
                                                        OrbisLogging.Logd(TAG, "Current Date is newer... checking if need to log");
                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.setTime(oldDate);
                                                        // The threshold is in minutes and is cast after
                                                        // the multiply, so fractions are kept to the
                                                        // second: 2.5 gives 150 seconds.
                                                        calendar.add(Calendar.SECOND, (int) (breachThr * 60));
                                                        Date threshDate = calendar.getTime();
                                                        // Logs only when strictly past the stored time plus
                                                        // the threshold: with a threshold of 5, a breach 4
                                                        // minutes after the stored one is skipped and one 6
                                                        // minutes after is logged.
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
                                                // Any failure in the breach step is logged and
                                                // dropped; the next fix repeats the whole check.
                                                OrbisLogging.Loge(TAG,e.getMessage());
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    OrbisLogging.Loge(TAG,"not registered");
                                }
                            }
                        }
                    }
                }

                // Only reports availability; it neither stops nor restarts the location updates.
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    if (locationAvailability != null) {
                        boolean flag = locationAvailability.isLocationAvailable();
                        OrbisLogging.Logd(TAG, "onLocationAvailability isLocationAvailable:" + flag);
                    }
                }
            };
        }
    }

    /**
     * Distance in metres by the spherical law of cosines: the central angle in degrees times 60,
     * times 1.1515, times 1.609344, times 1000. For two points one degree of latitude apart on the
     * same meridian: 1 × 60 × 1.1515 = 69.09, times 1.609344 is about 111.19, about 111190 m. The
     * parameter order puts both latitudes first, then both longitudes.
     */
    private  double getDistance(double lat1, double lat2, double lon1, double lon2) {
        // Identical points return 0 directly, because rounding can push the cosine sum just above
        // 1, where Math.acos returns NaN.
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
     * These methods are declared native, so their bodies are bound through JNI; the callback
     * passes longitude before latitude and a local yyyy-MM-dd HH:mm:ss timestamp.
     */
    private native void logLocation(double longitude, double latitude, String timestamp);

    /**
     * Read as a number of minutes; the callback converts it to seconds before adding it to the
     * last breach time.
     */
    private native double getBreachThreshold();

    /**
     * The callback reads the result as a yyyy-MM-dd HH:mm:ss time, and treats a string shorter
     * than 4 characters as no previous breach.
     */
    private native String getOldBreach();

    /**
     * Called for every breach that passes the first-breach, clock-back or threshold test in the
     * callback.
     */
    private native void logBreach(double longitude, double latitude, String timestamp);

    /**
     * Called for moves past distanceThr once a first point has been logged through logLocation.
     */
    private native void logUpdateLocation(double longitude, double latitude, String timestamp);

    /**
     * Nothing is requested until the settings check succeeds; both steps run asynchronously, so
     * this returns before any fix arrives.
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

                            // Delivery on the main looper means the callback and its writes to
                            // MainActivity's static fields run on the UI thread.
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
                            int statusCode = ((ApiException) e).getStatusCode();
                            // 6: settings can be resolved by asking the user
                            if (statusCode == 6) {
                                try {
                                    ResolvableApiException rae= (ResolvableApiException) e;
                                    // Resolution needs an Activity, so mContext is cast, and the
                                    // user's answer comes back to that Activity's onActivityResult
                                    // with request code 0.
                                    rae.startResolutionForResult((Activity) mContext, 0);
                                } catch (IntentSender.SendIntentException sie) {
                                    OrbisLogging.Loge(TAG,"PendingIntent unable to execute request.");
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches only exceptions thrown while building and submitting the check; failures
            // reported later arrive through the listeners above.
            OrbisLogging.Loge(TAG,"requestLocationUpdatesWithCallback exception:" + e.getMessage());
        }
    }
}
