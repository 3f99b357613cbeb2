/*
 * Shows a static FAQ screen whose whole layout is picked from the stored language preference: "en"
 * in any case gives activity_faqapp, and any other value gives activity_faqappa. Callers open it
 * through launchActivity, which also applies a slide transition, and accept closes it.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Utils.Constants;

public class FAQAppActivity extends AppCompatActivity {
    public String language;
    public boolean isEnglish;

    private SharedPreferences preferences;

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, FAQAppActivity.class);
        activity.startActivity(intent);
        // Must run right after startActivity to replace the default animation for this transition.
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF, "en");
        isEnglish = language.equalsIgnoreCase("en");
        if (isEnglish)
            setContentView(R.layout.activity_faqapp);
        else
            setContentView(R.layout.activity_faqappa);
    }

    public void accept(View view) {
        finish();
    }
}
