/*
 * Shows the terms screen in the stored language. The English layout is used when LANG_PREF is "en"
 * ignoring case or unset, and the Arabic layout for any other value. close ends the screen.
 */
package com.briretix.ehteraz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Utils.Constants;

public class TcActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    public String language;

    public boolean isEnglish;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = language.equalsIgnoreCase("en");

        if(isEnglish) {
            setContentView(R.layout.activity_tc);
        }
        else{
            setContentView(R.layout.activity_tca);
        }
    }

    /**
     * finish returns to the screen below this one on the back stack.
     */
    public void close(View view) {
        finish();
    }
}
