/*
 * Shows a fixed list of nine question-and-answer pairs in one of two languages, and closes when
 * its button is pressed. onCreate inflates one shared layout and looks up every title, body and
 * button view. It then reads the language preference once and fills each view from either the
 * English resource set (suffix e) or the alternate set (suffix a). The choice is made only at
 * creation, so a preference change takes effect the next time the screen is opened.
 */
package com.briretix.ehteraz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Utils.Constants;

public class FAQActivity extends AppCompatActivity {
    /**
     * Each ttlN title view pairs with the txtN body view of the same number; both are bound in
     * onCreate and filled from string resources with matching numbers.
     */
    private TextView ttl1;
    private TextView txt1;
    private TextView ttl2;
    private TextView txt2;
    private TextView ttl3;
    private TextView txt3;
    private TextView ttl4;
    private TextView txt4;
    private TextView ttl5;
    private TextView txt5;
    private TextView ttl6;
    private TextView txt6;
    private TextView ttl7;
    private TextView txt7;
    private TextView ttl8;
    private TextView txt8;
    private TextView ttl9;
    private TextView txt9;
    private Button abtn;
    private SharedPreferences preferences;
    // English Flag
    private String language;
    /**
     * Derived from language in onCreate; true only when the stored code equals "en" ignoring case.
     */
    private boolean isEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they would find no
        // views and return null.
        setContentView(R.layout.activity_faq);
        ttl1 = findViewById(R.id.faqttl1);
        txt1 = findViewById(R.id.faqtxt1);
        ttl2 = findViewById(R.id.faqttl2);
        txt2 = findViewById(R.id.faqtxt2);
        ttl3 = findViewById(R.id.faqttl3);
        txt3 = findViewById(R.id.faqtxt3);
        ttl4 = findViewById(R.id.faqttl4);
        txt4 = findViewById(R.id.faqtxt4);
        ttl5 = findViewById(R.id.faqttl5);
        txt5 = findViewById(R.id.faqtxt5);
        ttl6 = findViewById(R.id.faqttl6);
        txt6= findViewById(R.id.faqtxt6);
        ttl7 = findViewById(R.id.faqttl7);
        txt7= findViewById(R.id.faqtxt7);
        ttl8 = findViewById(R.id.faqttl8);
        txt8= findViewById(R.id.faqtxt8);
        ttl9 = findViewById(R.id.faqttl9);
        txt9= findViewById(R.id.faqtxt9);
        abtn = findViewById(R.id.acceptBtn1);

        // English flag
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key yields "en".
        language = preferences.getString(Constants.LANG_PREF,"en");
        // Example: a stored "EN" or "en" selects the English texts, while any other stored value
        // falls to the else branch.
        isEnglish = language.equalsIgnoreCase("en");
        if (isEnglish)
        {
            // The button label is a literal rather than a resource, so it follows the stored
            // preference, not the device locale.
            abtn.setText("Close");
            ttl1.setText(getString(R.string.faqttl1e));
            txt1.setText(getString(R.string.faqtxt1e));
            ttl2.setText(getString(R.string.faqttl2e));
            txt2.setText(getString(R.string.faqtxt2e));
            ttl3.setText(getString(R.string.faqttl3e));
            txt3.setText(getString(R.string.faqtxt3e));
            ttl4.setText(getString(R.string.faqttl4e));
            txt4.setText(getString(R.string.faqtxt4e));
            ttl5.setText(getString(R.string.faqttl5e));
            txt5.setText(getString(R.string.faqtxt5e));
            ttl6.setText(getString(R.string.faqttl6e));
            txt6.setText(getString(R.string.faqtxt6e));
            ttl7.setText(getString(R.string.faqttl7e));
            txt7.setText(getString(R.string.faqtxt7e));
            ttl8.setText(getString(R.string.faqttl8e));
            txt8.setText(getString(R.string.faqtxt8e));
            ttl9.setText(getString(R.string.faqttl9e));
            txt9.setText(getString(R.string.faqtxt9e));
        }
        else
        {
            // Fills the same nine pairs as the English branch, read from the resources ending in
            // a; both branches must be changed together if an entry is added or removed.
            abtn.setText("إغلاق");
            ttl1.setText(getString(R.string.faqttl1a));
            txt1.setText(getString(R.string.faqtxt1a));
            ttl2.setText(getString(R.string.faqttl2a));
            txt2.setText(getString(R.string.faqtxt2a));
            ttl3.setText(getString(R.string.faqttl3a));
            txt3.setText(getString(R.string.faqtxt3a));
            ttl4.setText(getString(R.string.faqttl4a));
            txt4.setText(getString(R.string.faqtxt4a));
            ttl5.setText(getString(R.string.faqttl5a));
            txt5.setText(getString(R.string.faqtxt5a));
            ttl6.setText(getString(R.string.faqttl6a));
            txt6.setText(getString(R.string.faqtxt6a));
            ttl7.setText(getString(R.string.faqttl7a));
            txt7.setText(getString(R.string.faqtxt7a));
            ttl8.setText(getString(R.string.faqttl8a));
            txt8.setText(getString(R.string.faqtxt8a));
            ttl9.setText(getString(R.string.faqttl9a));
            txt9.setText(getString(R.string.faqtxt9a));
        }
    }

    /**
     * Public with a single View parameter, the signature Android needs for a layout onClick
     * handler; finishing removes this screen and returns to the one beneath it.
     */
    public void accept(View view)
    {
        finish();
    }
}
