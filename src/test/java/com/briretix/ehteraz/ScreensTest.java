/*
 * Checks the drawer screens and the home-location flow. About and Settings run once per language
 * stored under LANG_PREF; the switch saves the other language, stops EhterazService and restarts
 * MainActivity. FAQ and Privacy are checked by their first text and by the last child of their
 * text group closing the screen. Setting home goes from the map fragment through a warning dialog
 * to a signature fragment and then saves on the next tap. counter calls VerifyOTP's private
 * getCounter to read the server's answer before and after saving.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.briretix.ehteraz.Fragments.HuaweiHomeFragment;
import com.briretix.ehteraz.Fragments.SignatureFragment;
import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.briretix.ehteraz.HomeFragmentsTest.waitFor;
import static com.briretix.ehteraz.HomeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens (About, Settings, FAQ, Privacy) and setting the home location. */
@RunWith(StandInRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Uses HomeTest.idle so that dialogs and text set through posted work are in place before
     * reading.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsBuildAndTermsLinkAndSettingsRestartsInTheOtherLanguage() {
        for (String lang : new String[]{"en", "ar"}) {
            // commit, not apply, so the language is written before the screen reads it.
            prefs.edit().putString(Constants.LANG_PREF, lang).commit();
            AboutActivity about = start(AboutActivity.class);
            assertEquals("Build: 1.14.0", text(about, R.id.buildTV));
            Spanned link = (Spanned) ((TextView) about.findViewById(R.id.linktc)).getText();
            // Exactly one link span must cover the terms text.
            assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
            assertTrue(link.toString().trim().equals(lang.equals("en") ? "Terms and Conditions" : "الشروط والأحكام"));

            ActivitySettings settings = start(ActivitySettings.class);
            Switch toArabic = settings.findViewById(R.id.switchs1);
            // The switch is checked exactly when the stored language is "ar".
            assertEquals(lang.equals("ar"), toArabic.isChecked());
            toArabic.performClick();
            assertEquals(lang.equals("en") ? "ar" : "en", prefs.getString(Constants.LANG_PREF, null));
            // Confirms the restart dialog that toggling the switch shows.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(EhterazService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            Intent restart = shadowOf(settings).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // A new task: the screens behind, in the old language, are gone.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        }
    }

    @Test
    public void faqAndPrivacyShowTheirTextsAndClose() {
        Activity[] screens = {start(FAQAppActivity.class), start(PrivacyActivity.class)};
        int[] firstText = {R.string.faqttl1e, R.string.privacy_policye};
        for (int i = 0; i < 2; i++) {
            // The content view's first child is taken, then its first child, which holds the texts
            // in order.
            ViewGroup texts = (ViewGroup) ((ViewGroup) ((ViewGroup) screens[i].findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertEquals(app.getString(firstText[i]), ((TextView) texts.getChildAt(0)).getText().toString());
            // The last child of the text group is the control that closes the screen.
            texts.getChildAt(texts.getChildCount() - 1).performClick();
            assertTrue(screens[i].isFinishing());
        }
    }

    @Test
    public void setHomeSignsAndSavesOnceThenTheServerAnswersAlreadySaved() throws Exception {
        Users.registerQid(app, "28763400003", "55100003");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.3);
        here.setLongitude(51.5);
        here.setTime(System.currentTimeMillis());
        // The screen reads this last known GPS location to fill home_pos.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Today's date in dd-MM-yyyy, which the signature text has to contain.
        String today = new SimpleDateFormat("dd-MM-yyyy", new Locale("en-us")).format(new Date());

        // Two rounds for the same user: in the first the server has no home saved, in the second
        // it already has one.
        for (String counter : new String[]{"true", "false"}) {
            // The server's Counter: "true" while no home is saved for this person.
            assertEquals(counter, counter());
            // Clearing LOC_PREF makes the screen offer saving again in the second round.
            prefs.edit().putBoolean(Constants.LOC_PREF, false).commit();
            SetHomeActivity screen = start(SetHomeActivity.class);
            View button = screen.findViewById(R.id.saveBtn);
            assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment) instanceof HuaweiHomeFragment);
            assertTrue(text(screen, R.id.home_pos).endsWith("25.3, 51.5"));

            // The first tap only shows the warning; accepting it swaps in the signature fragment,
            // and the second tap saves.
            button.performClick();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.home_warninge), shadowOf(warning).getMessage().toString());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment) instanceof SignatureFragment);
            assertTrue(text(screen, R.id.acktxt).startsWith("I, Omar Saleh "));
            // The text is passed as the failure message, so a mismatch shows what was there.
            assertTrue(text(screen, R.id.ttl2), text(screen, R.id.ttl2).contains(today));

            button.performClick();
            // waitFor polls until the save finishes the screen.
            waitFor(screen::isFinishing);
            assertTrue(prefs.getBoolean(Constants.LOC_PREF, false));
            // After a successful save the button is hidden.
            assertEquals(View.INVISIBLE, button.getVisibility());
            assertEquals("false", counter());
        }
    }

    @Test
    public void setHomeStaysOpenWhenTheSaveFailsAndSavesOnTheNextTap() throws Exception {
        Users.registerQid(app, "28763400001", "55100001");
        String server = Constants.url;
        SetHomeActivity screen = start(SetHomeActivity.class);
        View button = screen.findViewById(R.id.saveBtn);
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Port 1 has no listener, so the save request fails to connect.
        Constants.url = "http://127.0.0.1:1/BioTrace/api/BioTrace/"; // nothing answers there
        button.performClick();
        // The progress dialog shown while saving; once it closes, the failed request has ended.
        android.app.Dialog saving = ShadowDialog.getLatestDialog();
        waitFor(() -> !saving.isShowing());
        assertFalse(screen.isFinishing());
        // The default is true, so false means nothing was stored after the failure.
        assertFalse(prefs.getBoolean(Constants.LOC_PREF, true));
        assertEquals(View.VISIBLE, button.getVisibility());

        // Restoring the server url lets the next tap on the same screen save.
        Constants.url = server;
        button.performClick();
        waitFor(screen::isFinishing);
        assertTrue(prefs.getBoolean(Constants.LOC_PREF, false));
    }

    private String counter() throws Exception {
        // getCounter is private, so it is reached by reflection and invoked on a new VerifyOTP
        // with the current url and this test's QID.
        Method m = VerifyOTP.class.getDeclaredMethod("getCounter", String.class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(new VerifyOTP(), Constants.url, "28763400003");
    }
}
