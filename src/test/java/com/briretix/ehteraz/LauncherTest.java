/*
 * Drives MainActivity under Robolectric through its launch paths. When permissions are missing, it
 * shows a notice and then a location layout before asking for them, and it asks for background
 * location alone on a later launch. When everything is granted but Play services are absent, it
 * offers the store listing and then routes an unregistered user to the terms screen. When the
 * manufacturer is Huawei, it starts location updates and, for a registered QID user, stores a
 * fourteen-day window and shows a weekly notice before opening home. After each step the main
 * looper is idled so that posted work and dialogs exist before the assertions read them.
 */
package com.briretix.ehteraz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: permission notice and request, location manager choice, go and gourl. */
@RunWith(StandInRunner.class)
public class LauncherTest {
    /**
     * The runner's Application: MainActivity reads the permissions granted here and the default
     * SharedPreferences of this context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the paused main looper, so dialogs and activity starts posted
        // by the code under test exist before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest AlertDialog, then idles. It throws
     * NullPointerException if no dialog has been shown, so each call must follow a step that shows
     * one.
     */
    private static AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Grants every permission the launch checks, background location included, so that no notice
     * or permission request appears.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE);
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume; idling afterwards lets the
        // dialogs posted during those steps appear.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void missingPermissionsShowTheNoticeThenTheRequest() {
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.location_popup),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Showing the notice also stores a non-empty PRI_NOT value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString(Constants.PRI_NOT, "").isEmpty());
        // The first OK closes the location notice and leads to the location layout, whose Accept
        // is pressed next.
        clickOk();
        clickOk(); // the location layout's Accept
        // getLastRequestedPermission returns the last requestPermissions call the shadow recorded.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void backgroundLocationIsAskedOnItsOwnOnceForegroundLocationIsGranted() {
        // The runner's Android is 11 or later, where a request mixing both is ignored.
        MainActivity first = launch();
        clickOk();
        clickOk();
        assertFalse(java.util.Arrays.asList(shadowOf(first).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        // Grants everything except background location, so the next launch has only that one
        // permission left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET, Manifest.permission.CALL_PHONE);
        // A fresh activity against the same app state; here one OK is enough before the request,
        // instead of the two needed on the first launch.
        MainActivity next = launch();
        clickOk();
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                java.util.Arrays.asList(shadowOf(next).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void withoutPlayServicesAPhoneAsksToInstallThemAndAnUnregisteredUserGoesToTerms() {
        grantAll();
        MainActivity activity = launch();
        // With all permissions held and no Play services available, the first dialog is the
        // install prompt.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Please install Google Play services."));
        clickOk();
        // Its OK opens the store listing of the Play services package through a market: URI.
        assertEquals("market://details?id=com.google.android.gms",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With no registration stored, go with a null view opens the terms screen.
        activity.go(null);
        assertEquals(TermsAndConditionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // gourl opens the portal with ACTION_VIEW; only its https scheme is checked here.
        activity.gourl(null);
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertTrue(portal.getDataString().startsWith("https://"));
    }

    @Test
    public void huaweiStartsItsLocationManagerAndAConfinedUserGetsTheNoticeAndWindow() throws Exception {
        // Build.MANUFACTURER is a static final field, so it is set by reflection; the Huawei value
        // selects the Huawei location path.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Huawei");
        grantAll();
        // Registers a QID user before launch, so go later takes the registered branch.
        Users.registerQid(app, "28763400002", "55100002");
        MainActivity activity = launch();
        // With every permission already granted there is nothing to ask, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A listener registered on the system LocationManager shows that the Huawei path started
        // tracking during launch.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        activity.go(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This is the pattern the START and END values are compared in; Locale.US keeps the digits
        // and format fixed.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        assertEquals(day.format(c.getTime()), prefs.getString(Constants.START, ""));
        // Example: a START of 01-03-2024 gives an END of 15-03-2024, fourteen calendar days later.
        c.add(Calendar.DATE, 14);
        assertEquals(day.format(c.getTime()), prefs.getString(Constants.END, ""));
        // Nothing opens until the weekly notice is acknowledged.
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickOk(); // the weekly location notice
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.go(null); // shown this week already: straight home
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
