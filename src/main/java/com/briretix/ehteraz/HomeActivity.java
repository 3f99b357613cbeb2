/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container that
 * shows one of five sections. onCreate picks a language-specific layout from the stored preference
 * and sets up the drawer. It then reads an optional Feature extra from the launch intent to choose
 * the first section, defaulting to Status when the extras or the feature are absent. Other code
 * opens a given section through displayActivityFeature, and the display methods switch sections in
 * place from view clicks. Each switch replaces the container's fragment and passes the matching
 * drawer item id to selectNavigationItem so the two stay in step.
 */
package com.briretix.ehteraz;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.briretix.ehteraz.Fragments.Call;
import com.briretix.ehteraz.Fragments.Info;
import com.briretix.ehteraz.Fragments.Notification;
import com.briretix.ehteraz.Fragments.Status;
import com.briretix.ehteraz.Fragments.VaccinationFragment;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.Utils.Constants;

public class HomeActivity extends ActivityDrawer {
    /**
     * Log tag, the simple class name "HomeActivity".
     */
    String TAG = HomeActivity.class.getSimpleName();
    private SharedPreferences preferences;
    private String language;
    private boolean isEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrbisLogging.Logd(TAG, "OnCreate");

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = language.equalsIgnoreCase("en");

        //Change Layout when English/Arabic is selected.
        if(isEnglish)
            setContentView(R.layout.activity_home);
        else
            setContentView(R.layout.activity_homea);

        // The toolbar and drawer need the views of the layout just chosen, so this must follow
        // setContentView.
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        initNavigationDrawer(findViewById(android.R.id.content), toolbar);

        onNewIntent(getIntent());

        Intent intent = getIntent();
        // getExtras is null when nothing was put on the intent, so an intent started without any
        // extras reaches the else branch and shows Status.
        if (intent != null && intent.getExtras() != null) {
            // getSerializable yields null when the extras exist but carry no feature key; that
            // case also falls back to Status.
            Feature feature = (Feature) intent.getExtras().getSerializable(Constants.EXTRA_FEATURE);
            if (feature == null) {
                OrbisLogging.Logd(TAG, "feature = null");
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragmentView, new Status());
                fragmentTransaction.commit();
                selectNavigationItem(R.id.nav_broadcast);
            } else {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // Each of the five Feature values has a case, so every non-null feature commits
                // exactly one fragment; a new enum value would need its own case, or no fragment
                // would be committed.
                switch (feature) {
                    case status:
                        OrbisLogging.Logd(TAG, "status");
                        fragmentTransaction.replace(R.id.fragmentView, new Status());
                        fragmentTransaction.commit();
                        selectNavigationItem(R.id.nav_broadcast);
                        break;

                    case info:
                        OrbisLogging.Logd(TAG, "info");
                        fragmentTransaction.replace(R.id.fragmentView, new Info());
                        fragmentTransaction.commit();
                        selectNavigationItem(R.id.nav_info);
                        break;

                    case call:
                        OrbisLogging.Logd(TAG, "call");
                        fragmentTransaction.replace(R.id.fragmentView, new Call());
                        fragmentTransaction.commit();
                        selectNavigationItem(R.id.nav_call);
                        break;

                    case notify:
                        OrbisLogging.Logd(TAG, "notify");
                        fragmentTransaction.replace(R.id.fragmentView, new Notification());
                        fragmentTransaction.commit();
                        selectNavigationItem(R.id.nav_not);
                        break;

                    case vaccination:
                        OrbisLogging.Logd(TAG, "vaccination");
                        fragmentTransaction.replace(R.id.fragmentView, new VaccinationFragment());
                        fragmentTransaction.commit();
                        selectNavigationItem(R.id.nav_vac);
                        break;
                }
            }
        } else {
            OrbisLogging.Logd(TAG, "intent or extras = null");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentView, new Status());
            fragmentTransaction.commit();
            selectNavigationItem(R.id.nav_broadcast);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        OrbisLogging.Logd(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        OrbisLogging.Logd(TAG, "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        OrbisLogging.Logd(TAG, "onStop()");
    }

    @Override
    public void onBackPressed() {
        // After the inherited back handling, finishAffinity finishes this activity and every
        // activity below it in the task that shares its affinity, so back leaves the app rather
        // than returning to an earlier screen.
        super.onBackPressed();

        finishAffinity(); //closes the app
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sections the screen can open with; passed as a Serializable extra, which enum types already
     * are.
     */
    public enum Feature {status, info, call, notify, vaccination}

    /**
     * Example: displayActivityFeature(ctx, Feature.call) starts HomeActivity with call under
     * EXTRA_FEATURE, and onCreate then shows Call and selects nav_call.
     */
    public static void displayActivityFeature(Context context, Feature feature) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(Constants.EXTRA_FEATURE, feature);
        context.startActivity(intent);
    }

    /**
     * Click handler for in-place switching; replace drops the current fragment, and with no
     * back-stack entry the back button does not return to the previous section.
     */
    public void displayStatus(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentView, new Status());
        fragmentTransaction.commit();
        selectNavigationItem(R.id.nav_broadcast);
    }

    public void displayInfo(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentView, new Info());
        fragmentTransaction.commit();
        selectNavigationItem(R.id.nav_info);
    }

    public void displayCall(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentView, new Call());
        fragmentTransaction.commit();
        selectNavigationItem(R.id.nav_call);
    }

    public void displayNot(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentView, new Notification());
        fragmentTransaction.commit();
        selectNavigationItem(R.id.nav_not);
    }

    /**
     * Follows the same pattern as the other display methods: the fragment and the drawer id
     * nav_vac must be changed together to keep the drawer selection matching the shown section.
     */
    public void displayVac(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentView, new VaccinationFragment());
        fragmentTransaction.commit();
        selectNavigationItem(R.id.nav_vac);
    }
}
