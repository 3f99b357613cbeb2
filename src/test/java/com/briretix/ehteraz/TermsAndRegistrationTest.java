/*
 * Builds the terms, terms-text and registration activities under Robolectric. Helpers read view
 * text, the next started activity and the stored language preference. The terms test flips the
 * language switch both ways and checks that LANG_PREF and every shown string follow it, and that
 * privtxt13 is visible only in Arabic. The registration test checks that the spinner swaps the
 * form fragment and that the FAQ and call buttons open their screens.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.briretix.ehteraz.Fragments.RegisterPassport;
import com.briretix.ehteraz.Fragments.RegisterQID;
import com.briretix.ehteraz.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TermsAndConditionActivity, TcActivity and the Registration screen. */
@RunWith(StandInRunner.class)
public class TermsAndRegistrationTest {
    /**
     * Taken per test instance, after StandInRunner has created that test's Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next queued started intent off the queue, so successive calls check successive
     * starts in order.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * An empty string means that no language has been stored yet.
     */
    private String lang() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(Constants.LANG_PREF, "");
    }

    @Test
    public void termsSwitchLanguageAndOpenTheNextScreens() {
        TermsAndConditionActivity terms = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
        assertEquals("en", lang());
        assertEquals(app.getString(R.string.accepte), text(terms, R.id.acceptBtn));
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.privtxt13).getVisibility());

        Switch sw = terms.findViewById(R.id.switch1);
        sw.setChecked(true);
        assertEquals("ar", lang());
        assertEquals(app.getString(R.string.accepta), text(terms, R.id.acceptBtn));
        assertEquals(app.getString(R.string.declinea), text(terms, R.id.rejectBtn));
        assertEquals(app.getString(R.string.privacy_txt1a), text(terms, R.id.privtxt1));
        assertEquals(app.getString(R.string.privacy_txt13a), text(terms, R.id.privtxt13));
        assertEquals(View.VISIBLE, terms.findViewById(R.id.privtxt13).getVisibility());

        // The click handlers are called directly with a null View.
        terms.showTC(null);
        assertEquals(TcActivity.class.getName(), started(terms));
        // A started intent is only recorded, so TcActivity is built separately; its title is
        // expected in Arabic, since the switch has left the preference at ar.
        TcActivity tc = Robolectric.buildActivity(TcActivity.class).setup().get();
        // The title is reached by position: the first child of the first child of the content
        // view, whose own first child is the TextView.
        View title = ((ViewGroup) ((ViewGroup) tc.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.tandcttla), ((TextView) ((ViewGroup) title).getChildAt(0)).getText().toString());

        sw.setChecked(false);
        assertEquals("en", lang());
        assertEquals(app.getString(R.string.accepte), text(terms, R.id.acceptBtn));
        assertEquals(app.getString(R.string.privacy_txt1e), text(terms, R.id.privtxt1));
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.privtxt13).getVisibility());

        terms.accept(null);
        assertEquals(Registration.class.getName(), started(terms));
        terms.reject(null);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void registrationSpinnerPicksTheFormAndFaqAndCallOpenTheirScreens() {
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        idle();
        // Spinner index 0 shows RegisterQID and index 1 shows RegisterPassport; idling after each
        // change lets the fragment transaction commit.
        assertTrue(reg.getFragmentManager().findFragmentById(R.id.regFragment) instanceof RegisterQID);
        ((Spinner) reg.findViewById(R.id.regOptionSpinner)).setSelection(1);
        idle();
        assertTrue(reg.getFragmentManager().findFragmentById(R.id.regFragment) instanceof RegisterPassport);

        reg.faq(null);
        assertEquals(FAQActivity.class.getName(), started(reg));
        reg.call(null);
        assertEquals(CallActivity.class.getName(), started(reg));
    }
}
