package com.briretix.ehteraz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows nine FAQ entries, each a title and a body, with texts chosen in code from English or
 * Arabic string resources.
 */
public class FAQActivity extends AppCompatActivity {
    /**
     * Fields alternate: tv, tv2 … tv16 hold titles and tv1, tv3 … tv17 hold bodies. Field tvN
     * belongs to entry N/2+1 in integer division, so tv7 maps to faqtxt4.
     */
    private TextView tv;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    private TextView tv6;
    private TextView tv7;
    private TextView tv8;
    private TextView tv9;
    private TextView tv10;
    private TextView tv11;
    private TextView tv12;
    private TextView tv13;
    private TextView tv14;
    private TextView tv15;
    private TextView tv16;
    private TextView tv17;
    private Button abtn;
    private SharedPreferences preferences;
    // English Flag
    private String language;
    private boolean isEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        tv = findViewById(R.id.faqttl1);
        tv1 = findViewById(R.id.faqtxt1);
        tv2 = findViewById(R.id.faqttl2);
        tv3 = findViewById(R.id.faqtxt2);
        tv4 = findViewById(R.id.faqttl3);
        tv5 = findViewById(R.id.faqtxt3);
        tv6 = findViewById(R.id.faqttl4);
        tv7 = findViewById(R.id.faqtxt4);
        tv8 = findViewById(R.id.faqttl5);
        tv9 = findViewById(R.id.faqtxt5);
        tv10 = findViewById(R.id.faqttl6);
        tv11= findViewById(R.id.faqtxt6);
        tv12 = findViewById(R.id.faqttl7);
        tv13= findViewById(R.id.faqtxt7);
        tv14 = findViewById(R.id.faqttl8);
        tv15= findViewById(R.id.faqtxt8);
        tv16 = findViewById(R.id.faqttl9);
        tv17= findViewById(R.id.faqtxt9);
        abtn = findViewById(R.id.acceptBtn1);

        // English flag
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads the literal key "LA1"; a missing key yields "en".
        language = preferences.getString("LA1","en");
        // Any stored value other than "en", in any letter case, selects the Arabic texts.
        isEnglish = language.equalsIgnoreCase("en");
        // Both branches fill every view and the button, so a new entry needs a view lookup plus
        // both an "e" and an "a" string resource.
        if (isEnglish)
        {
            abtn.setText("Close");
            tv.setText(getString(R.string.faqttl1e));
            tv1.setText(getString(R.string.faqtxt1e));
            tv2.setText(getString(R.string.faqttl2e));
            tv3.setText(getString(R.string.faqtxt2e));
            tv4.setText(getString(R.string.faqttl3e));
            tv5.setText(getString(R.string.faqtxt3e));
            tv6.setText(getString(R.string.faqttl4e));
            tv7.setText(getString(R.string.faqtxt4e));
            tv8.setText(getString(R.string.faqttl5e));
            tv9.setText(getString(R.string.faqtxt5e));
            tv10.setText(getString(R.string.faqttl6e));
            tv11.setText(getString(R.string.faqtxt6e));
            tv12.setText(getString(R.string.faqttl7e));
            tv13.setText(getString(R.string.faqtxt7e));
            tv14.setText(getString(R.string.faqttl8e));
            tv15.setText(getString(R.string.faqtxt8e));
            tv16.setText(getString(R.string.faqttl9e));
            tv17.setText(getString(R.string.faqtxt9e));
        }
        else
        {
            abtn.setText("إغلاق");
            tv.setText(getString(R.string.faqttl1a));
            tv1.setText(getString(R.string.faqtxt1a));
            tv2.setText(getString(R.string.faqttl2a));
            tv3.setText(getString(R.string.faqtxt2a));
            tv4.setText(getString(R.string.faqttl3a));
            tv5.setText(getString(R.string.faqtxt3a));
            tv6.setText(getString(R.string.faqttl4a));
            tv7.setText(getString(R.string.faqtxt4a));
            tv8.setText(getString(R.string.faqttl5a));
            tv9.setText(getString(R.string.faqtxt5a));
            tv10.setText(getString(R.string.faqttl6a));
            tv11.setText(getString(R.string.faqtxt6a));
            tv12.setText(getString(R.string.faqttl7a));
            tv13.setText(getString(R.string.faqtxt7a));
            tv14.setText(getString(R.string.faqttl8a));
            tv15.setText(getString(R.string.faqtxt8a));
            tv16.setText(getString(R.string.faqttl9a));
            tv17.setText(getString(R.string.faqtxt9a));
        }
    }

    /**
     * Takes a View so it matches the android:onClick handler signature. Finishing returns to the
     * screen that opened this one.
     */
    public void accept(View view)
    {
        finish();
    }
}
