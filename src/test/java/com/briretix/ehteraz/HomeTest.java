/*
 * Checks HomeActivity in each language: which fragment it shows first, how the bottom buttons and
 * the drawer switch fragments or start new screens, and what the Status fragment shows for a
 * registered person. Activities are built through home(), which idles the main looper so that
 * posted fragment transactions finish before any assertion. The language is written to preferences
 * before each activity is built, so every pass of a loop starts from a newly created activity.
 */
package com.briretix.ehteraz;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.ehteraz.Fragments.Call;
import com.briretix.ehteraz.Fragments.Info;
import com.briretix.ehteraz.Fragments.Notification;
import com.briretix.ehteraz.Fragments.Status;
import com.briretix.ehteraz.Fragments.VaccinationFragment;
import com.briretix.ehteraz.Utils.Constants;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen: its fragments, the drawer and the Status fragment, in English and Arabic. */
@RunWith(StandInRunner.class)
public class HomeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    static void idle() {
        // Runs everything queued on the main looper now, including fragment transactions and
        // posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static HomeActivity home(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // the first fragment exist on return.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static Fragment shown(HomeActivity a) {
        // Returns only the fragment currently held in the fragmentView container.
        return a.getFragmentManager().findFragmentById(R.id.fragmentView);
    }

    private static void assertShown(HomeActivity a, Class<?> fragment, int item) {
        assertTrue(fragment.isInstance(shown(a)));
        NavigationView nav = a.findViewById(R.id.drawer_navigationview);
        // Besides the fragment type, the drawer item for it must be checked, so the drawer follows
        // the shown fragment.
        assertTrue(nav.getMenu().findItem(item).isChecked());
    }

    private void language(String lang) {
        // commit() writes synchronously, so the activity built next reads the new language.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(Constants.LANG_PREF, lang).commit();
    }

    @Test
    public void homeSwitchesFragmentsAndOpensScreensInBothLanguages() throws Exception {
        Users.registerQid(ctx, "28763400001", "55100001");
        Class<?>[] fragments = {Info.class, Call.class, Notification.class, VaccinationFragment.class, Status.class};
        int[] items = {R.id.nav_info, R.id.nav_call, R.id.nav_not, R.id.nav_vac, R.id.nav_broadcast};
        for (String lang : new String[]{"en", "ar"}) {
            language(lang);
            HomeActivity a = home(new Intent(ctx, HomeActivity.class));
            // With no feature extra, the activity opens on Status.
            assertShown(a, Status.class, R.id.nav_broadcast);
            // The bottom buttons (displayInfo, displayCall, displayNot, displayVac, displayStatus).
            ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.fragmentView).getParent()).getChildAt(2);
            // The bar is found by position, as the third child of the container's parent, so a
            // change in that layout's order breaks this lookup.
            for (int i = 0; i < 5; i++) {
                // Children 1 to 4 are clicked for the first four fragments and child 0 last for
                // Status, matching the order of fragments and items.
                bar.getChildAt(i + 1 == 5 ? 0 : i + 1).performClick();
                idle();
                assertShown(a, fragments[i], items[i]);
            }

            // The drawer opens each feature as a new HomeActivity through displayActivityFeature.
            NavigationView nav = a.findViewById(R.id.drawer_navigationview);
            for (int i = 0; i < 4; i++) {
                a.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
                // The intent that the drawer started is built into a new activity, which must open
                // on the chosen feature.
                HomeActivity b = home(shadowOf(a).getNextStartedActivity());
                assertShown(b, fragments[i], items[i]);
            }
            int[] screens = {R.id.nav_about, R.id.nav_settings, R.id.nav_faq, R.id.nav_priv};
            Class<?>[] opened = {AboutActivity.class, ActivitySettings.class, FAQAppActivity.class, PrivacyActivity.class};
            for (int i = 0; i < screens.length; i++) {
                // The other drawer items start separate activities instead of switching fragments.
                a.onNavigationItemSelected(nav.getMenu().findItem(screens[i]));
                assertEquals(opened[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void statusShowsThePersonAndSendsAConfinedOneToSetHome() throws Exception {
        Users.registerQid(ctx, "28763400002", "55100002");
        for (String lang : new String[]{"en", "ar"}) {
            language(lang);
            HomeActivity a = home(new Intent(ctx, HomeActivity.class));
            View v = shown(a).getView();
            // The name appears in the language set for this pass.
            assertEquals(lang.equals("en") ? "Mariam Khalid" : "مريم خالد",
                    ((TextView) v.findViewById(R.id.status_name)).getText().toString());
            // The status frame's background must be a ColorDrawable of exactly this ARGB value for
            // this person.
            assertEquals(0xffffca3c, ((ColorDrawable) v.findViewById(R.id.status_frame).getBackground()).getColor());
            // The QR image must be backed by a generated bitmap.
            assertNotNull(((BitmapDrawable) ((ImageView) v.findViewById(R.id.status_qr)).getDrawable()).getBitmap());
            String details = ((TextView) v.findViewById(R.id.status_details)).getText().toString();
            assertTrue(details, details.contains("HC100002") && details.contains("2021-04-01"));
            View homeBtn = v.findViewById(R.id.status_home_btn);
            // The home button is visible for this person, and clicking it starts SetHomeActivity.
            assertEquals(View.VISIBLE, homeBtn.getVisibility());
            homeBtn.performClick();
            assertEquals(SetHomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
