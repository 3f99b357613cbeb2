/*
 * Screen with two direct-call buttons, one for health and one for technical help, labelled in
 * English or Arabic from the saved language. close ends the screen; its View parameter lets a
 * layout onClick attribute name it.
 */
package com.briretix.ehteraz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Utils.Constants;

public class CallActivity extends AppCompatActivity {

    private Button call_close;
    private TextView tech_text,health_text;
    private ImageButton healthButton, techButton;
    private SharedPreferences preferences;
    private String language;
    private boolean isEnglish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        tech_text = findViewById(R.id.tech_text);
        health_text = findViewById(R.id.health_text);
        call_close = findViewById(R.id.call_close);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        // Only "en", in any letter case, gives English; any other saved value gives Arabic.
        isEnglish = language.equalsIgnoreCase("en");

        if(isEnglish)
        {
            tech_text.setText(getString(R.string.tech_calle));
            health_text.setText(getString(R.string.health_calle));
            call_close.setText(getString(R.string.closee));
        }
        else
        {
            tech_text.setText(getString(R.string.tech_calla));
            health_text.setText(getString(R.string.health_calla));
            call_close.setText(getString(R.string.closea));
        }

        healthButton = findViewById(R.id.ac_call_healthBtn);
        healthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call at once without showing the dialer, which needs the
                // CALL_PHONE permission; without it, startActivity throws a SecurityException.
                Intent call = new Intent(Intent.ACTION_CALL);
                call.setData(Uri.parse("tel:16000"));
                startActivity(call);
            }
        });

        techButton = findViewById(R.id.ac_call_techBtn);
        techButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same direct call as the health button, with the other number.
                Intent call = new Intent(Intent.ACTION_CALL);
                call.setData(Uri.parse("tel:109"));
                startActivity(call);
            }
        });
    }

    public void close(View view) {
        finish();
    }
}
