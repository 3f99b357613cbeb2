/*
 * Shows the about screen in English or Arabic, picked from the saved language preference, with a
 * build string and a tappable terms link. Other screens open it through launchActivity, which
 * pairs the start with a slide-left animation. finish plays the matching slide-right animation, so
 * leaving by the up arrow or by back looks the same.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.briretix.ehteraz.Utils.Constants;

public class AboutActivity extends AppCompatActivity {

    private TextView buildText;
    private TextView linkText;
    private SharedPreferences preferences;
    private String language;
    private boolean isEnglish;

    /**
     * Static entry point, so callers need not build the intent or pick the transition themselves.
     */
    public static void launchActivity(Activity activity) {
        activity.startActivity(new Intent(activity,AboutActivity.class));
        activity.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        // Any saved value other than "en" (in any letter case) counts as Arabic; with nothing
        // saved, the default "en" gives English.
        isEnglish = language.equalsIgnoreCase("en");

        if(isEnglish)
        {
            setContentView(R.layout.activity_about);
        }
        else
            setContentView(R.layout.activity_abouta);

        buildText = findViewById(R.id.buildTV);
        // Joins the three version constants with dots; for example 1, 2 and 3 give "Build: 1.2.3".
        buildText.setText("Build: " + Constants.BUILD_VERSION + "."+ Constants.MAJOR_VERSION + "." + Constants.MINOR_VERSION);

        //Link TC
        linkText = findViewById(R.id.linktc);
        linkText.setClickable(true);
        // Without a movement method the anchor set below would be drawn, but tapping it would not
        // open the link.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());



        // The toolbar must be installed as the action bar before getSupportActionBar below can
        // return it.
        setSupportActionBar((Toolbar) findViewById(R.id.about_toolbar));
        if(isEnglish)
        {
            getSupportActionBar().setTitle(getString(R.string.action_aboute));
            linkText.setText(Html.fromHtml("<a href='https://app.example'> Terms and Conditions </a>"));
        }
        else
        {
            getSupportActionBar().setTitle(getString(R.string.action_abouta));
            linkText.setText(Html.fromHtml("<a href='https://app.example'> الشروط والأحكام </a>"));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and goes back to whichever activity launched it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit plays the reverse of the entry slide.
        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
    }
}
