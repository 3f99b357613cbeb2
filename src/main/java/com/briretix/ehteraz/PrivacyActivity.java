/*
 * Shows the privacy policy in the layout that matches the stored language and closes when asked.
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

public class PrivacyActivity extends  AppCompatActivity{
    private SharedPreferences preferences;
    public String language;
    public boolean isEnglish;

    /**
     * Launches the privacy policy in an activity.
     */
    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        activity.startActivity(intent);
        // The slide animations replace the default transition and take effect only when called
        // right after startActivity.
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language =preferences.getString(Constants.LANG_PREF,"en");
        isEnglish =language.equalsIgnoreCase("en");

        // Only a LANG_PREF value equal to "en", ignoring case, selects activity_privacy; any other
        // value selects activity_privacya, and a missing preference defaults to "en".
        if(isEnglish)
        setContentView(R.layout.activity_privacy);
        else
            setContentView(R.layout.activity_privacya);

    }

    /**
     * finish() returns to whichever screen launched this one.
     */
    public void close(View view){

        finish();
    }

}
