/*
 * Shows a terms-and-conditions and privacy-policy screen in English or Arabic and stores the
 * chosen language in the default shared preferences under Constants.LANG_PREF. onCreate looks up
 * every view, fills them with English strings, writes "en", and then attaches a switch listener
 * that rewrites every text and the stored language each time the switch flips. The preferences
 * object and all view fields are state shared between onCreate and that listener. accept, reject
 * and showTC take a single View parameter, the signature used for click handlers named in a
 * layout; nothing in this class attaches them itself.
 */
package com.briretix.ehteraz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Utils.Constants;

public class TermsAndConditionActivity extends AppCompatActivity {
     Button abtn;
     Button link;
     Button rbtn;
     TextView tv;
     TextView tv1;
     /**
      * Privacy-policy heading, always shown underlined in whichever language is active.
      */
     TextView pritl;
     /**
      * Section titles 1 to 13 pair with the body views prvttxt1 to prvttxt13 by number; numbers 12
      * and 13 are only ever filled with Arabic strings.
      */
     TextView prvttl1;
     TextView prvttl2;
    TextView prvttl3;
    TextView prvttl4;
    TextView prvttl5;
    TextView prvttl6;
    TextView prvttl7;
    TextView prvttl8;
    TextView prvttl9;
    TextView prvttl10;
    TextView prvttl11;
    TextView prvttl12;
    TextView prvttl13;
    TextView prvttxt1;
    TextView prvttxt2;
    TextView prvttxt3;
    TextView prvttxt4;
    TextView prvttxt5;
    TextView prvttxt6;
    TextView prvttxt7;
    TextView prvttxt8;
    TextView prvttxt9;
    TextView prvttxt10;
    TextView prvttxt11;
    TextView prvttxt12;
    TextView prvttxt13;
    /**
     * Checked means Arabic and unchecked means English; the listener below is the only code that
     * reacts to it.
     */
    Switch sw;
    /**
     * Assigned in onCreate before the listener is attached, so the listener never sees it null.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call, otherwise every lookup below
        // returns null and the later setText calls throw.
        setContentView(R.layout.activity_terms_and_condition);
        tv=(TextView)findViewById( R.id.tandcTitle );
        tv1=(TextView)findViewById( R.id.tandcText );
        link=(Button) findViewById( R.id.link );
        pritl=(TextView) findViewById( R.id.pritl );
        prvttl1=(TextView)findViewById( R.id.privttl1 );
        prvttl2=(TextView)findViewById( R.id.privttl2 );
        prvttl3=(TextView)findViewById( R.id.privttl3 );
        prvttl4=(TextView)findViewById( R.id.privttl4 );
        prvttl5=(TextView)findViewById( R.id.privttl5 );
        prvttl6=(TextView)findViewById( R.id.privttl6 );
        prvttl7=(TextView)findViewById( R.id.privttl7 );
        prvttl8=(TextView)findViewById( R.id.privttl8 );
        prvttl9=(TextView)findViewById( R.id.privttl9 );
        prvttl10=(TextView)findViewById( R.id.privttl10 );
        prvttl11=(TextView)findViewById( R.id.privttl11 );
        prvttl12=(TextView)findViewById( R.id.privttl12 );
        prvttl13=(TextView)findViewById( R.id.privttl13 );
        prvttxt1=(TextView)findViewById( R.id.privtxt1 );
        prvttxt2=(TextView)findViewById( R.id.privtxt2 );
        prvttxt3=(TextView)findViewById( R.id.privtxt3 );
        prvttxt4=(TextView)findViewById( R.id.privtxt4 );
        prvttxt5=(TextView)findViewById( R.id.privtxt5 );
        prvttxt6=(TextView)findViewById( R.id.privtxt6 );
        prvttxt7=(TextView)findViewById( R.id.privtxt7 );
        prvttxt8=(TextView)findViewById( R.id.privtxt8 );
        prvttxt9=(TextView)findViewById( R.id.privtxt9 );
        prvttxt10=(TextView)findViewById( R.id.privtxt10 );
        prvttxt11=(TextView)findViewById( R.id.privtxt11 );
        prvttxt12=(TextView)findViewById( R.id.privtxt12 );
        prvttxt13=(TextView)findViewById( R.id.privtxt13 );



        // All three views must exist in activity_terms_and_condition, since none of the lookups is
        // checked for null.
        sw=(Switch)findViewById( R.id.switch1 );
        abtn=(Button) findViewById(R.id.acceptBtn);
        rbtn=(Button) findViewById(R.id.rejectBtn);

        // English is loaded unconditionally here, and the listener is attached only later, so
        // setting it does not fire it for whatever checked state the switch already has.
        prvttl1.setText( R.string.privacy_ttl1e );
        prvttl2.setText( R.string.privacy_ttl2e );
        prvttl3.setText( R.string.privacy_ttl3e );
        prvttl4.setText( R.string.privacy_ttl4e );
        prvttl5.setText( R.string.privacy_ttl5e );
        prvttl6.setText( R.string.privacy_ttl6e );
        prvttl7.setText( R.string.privacy_ttl7e );
        prvttl8.setText( R.string.privacy_ttl8e );
        prvttl9.setText( R.string.privacy_ttl9e );
        prvttl10.setText( R.string.privacy_ttl10e );
        prvttl11.setText( R.string.privacy_ttl11e );

        prvttxt1.setText( R.string.privacy_txt1e );
        prvttxt2.setText( R.string.privacy_txt2e );
        prvttxt3.setText( R.string.privacy_txt3e );
        prvttxt4.setText( R.string.privacy_txt4e );
        prvttxt5.setText( R.string.privacy_txt5e );
        prvttxt6.setText( R.string.privacy_txt6e );
        prvttxt7.setText( R.string.privacy_txt7e );
        prvttxt8.setText( R.string.privacy_txt8e );
        prvttxt9.setText( R.string.privacy_txt9e );
        prvttxt10.setText( R.string.privacy_txt10e );
        prvttxt11.setText( R.string.privacy_txt11e );

        // Sections 12 and 13 exist only in the Arabic text
        prvttl12.setVisibility( View.INVISIBLE );
        // INVISIBLE hides the view but keeps its space in the layout, unlike GONE, so the screen's
        // height stays the same when switching languages.
        prvttl13.setVisibility( View.INVISIBLE );

        prvttxt12.setVisibility( View.INVISIBLE );
        prvttxt13.setVisibility( View.INVISIBLE );


        // The underline span covers the whole string, from index 0 to length, so for a
        // 20-character title it spans characters 0 to 19; flags 0 applies the default span
        // behaviour.
        SpannableString t=new SpannableString( getString( R.string.tandcttle) );
        t.setSpan( new UnderlineSpan(),0,t.length(),0 );
        tv.setText( t );
        tv1.setText( getString( R.string.tandctxte ) );
        // The underline flag is OR-ed into the existing paint flags, so the button's other text
        // flags stay as they were.
        link.setPaintFlags( link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        // This label is a literal rather than a string resource, unlike most texts on the screen,
        // so it is also set as a literal in both listener branches.
        link.setText("Terms and Conditions");
        SpannableString u=new SpannableString( getString( R.string.privacy_policye));
        u.setSpan( new UnderlineSpan(),0,u.length(),0 );
        pritl.setText(u);
        abtn.setText( getString( R.string.accepte ) );
        rbtn.setText( R.string.declinee);

        // The application context's default preferences are shared with other screens, which can
        // read LANG_PREF from the same file.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // Each time the activity is created the language is reset to "en", even if Arabic was
        // chosen before, which matches the English texts just applied.
        editor.putString(Constants.LANG_PREF, "en");
        // commit writes synchronously and returns a success flag that is ignored here.
        editor.commit();

        // Switch toggles the screen between Arabic (checked) and English
        sw.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // Each branch rewrites every view so the screen never mixes languages, and stores
                // the matching code before touching the views.
                if (isChecked) {

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(Constants.LANG_PREF, "ar");
                    editor.commit();
                    SpannableString u=new SpannableString( getString( R.string.privacy_policya));
                    u.setSpan( new UnderlineSpan(),0,u.length(),0 );
                    pritl.setText(u);
                    SpannableString t1=new SpannableString( getString( R.string.tandcttla) );
                    t1.setSpan( new UnderlineSpan(),0,t1.length(),0 );
                    tv.setText( t1 );
                    tv1.setText( getString( R.string.tandctxta ) );
                    // Arabic literal for the link button, the counterpart of the English literal
                    // set in onCreate.
                    link.setText("الشروط والأحكام");
                    abtn.setText( getString( R.string.accepta ) );
                    rbtn.setText( getString( R.string.declinea) );

                    prvttl1.setText( R.string.privacy_ttl1a );
                    prvttl2.setText( R.string.privacy_ttl2a );
                    prvttl3.setText( R.string.privacy_ttl3a );
                    prvttl4.setText( R.string.privacy_ttl4a );
                    prvttl5.setText( R.string.privacy_ttl5a );
                    prvttl6.setText( R.string.privacy_ttl6a );
                    prvttl7.setText( R.string.privacy_ttl7a );
                    prvttl8.setText( R.string.privacy_ttl8a );
                    prvttl9.setText( R.string.privacy_ttl9a );
                    prvttl10.setText( R.string.privacy_ttl10a );
                    prvttl11.setText( R.string.privacy_ttl11a );
                    // Sections 12 and 13 get their text before being made visible below, so they
                    // never appear empty.
                    prvttl12.setText( R.string.privacy_ttl12a );
                    prvttl13.setText( R.string.privacy_ttl13a );

                    prvttxt1.setText( R.string.privacy_txt1a );
                    prvttxt2.setText( R.string.privacy_txt2a );
                    prvttxt3.setText( R.string.privacy_txt3a );
                    prvttxt4.setText( R.string.privacy_txt4a );
                    prvttxt5.setText( R.string.privacy_txt5a );
                    prvttxt6.setText( R.string.privacy_txt6a );
                    prvttxt7.setText( R.string.privacy_txt7a );
                    prvttxt8.setText( R.string.privacy_txt8a );
                    prvttxt9.setText( R.string.privacy_txt9a );
                    prvttxt10.setText( R.string.privacy_txt10a );
                    prvttxt11.setText( R.string.privacy_txt11a );
                    prvttxt12.setText( R.string.privacy_txt12a );
                    prvttxt13.setText( R.string.privacy_txt13a );
                    // Made visible only after their Arabic text is set; the English branch hides
                    // them again.
                    prvttl12.setVisibility( View.VISIBLE );
                    prvttl13.setVisibility( View.VISIBLE );

                    prvttxt12.setVisibility( View.VISIBLE );
                    prvttxt13.setVisibility( View.VISIBLE );


                } else {

                    // Restores the same English state that onCreate builds, so toggling back and
                    // forth always ends where it started.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(Constants.LANG_PREF, "en");
                    editor.commit();

                    SpannableString u=new SpannableString( getString( R.string.privacy_policye));
                    u.setSpan( new UnderlineSpan(),0,u.length(),0 );
                    pritl.setText(u);
                    SpannableString t1=new SpannableString( getString( R.string.tandcttle) );
                    t1.setSpan( new UnderlineSpan(),0,t1.length(),0 );
                    tv.setText( t1 );
                    tv1.setText( getString( R.string.tandctxte ) );

                    abtn.setText( getString( R.string.accepte ) );
                    rbtn.setText( R.string.declinee);
                    // Sections 12 and 13 are not given English text here; they keep their Arabic
                    // strings while hidden, which is harmless because they cannot be seen.
                    link.setText("Terms and Conditions");
                    prvttl1.setText( R.string.privacy_ttl1e );
                    prvttl2.setText( R.string.privacy_ttl2e );
                    prvttl3.setText( R.string.privacy_ttl3e );
                    prvttl4.setText( R.string.privacy_ttl4e );
                    prvttl5.setText( R.string.privacy_ttl5e );
                    prvttl6.setText( R.string.privacy_ttl6e );
                    prvttl7.setText( R.string.privacy_ttl7e );
                    prvttl8.setText( R.string.privacy_ttl8e );
                    prvttl9.setText( R.string.privacy_ttl9e );
                    prvttl10.setText( R.string.privacy_ttl10e );
                    prvttl11.setText( R.string.privacy_ttl11e );

                    prvttxt1.setText( R.string.privacy_txt1e );
                    prvttxt2.setText( R.string.privacy_txt2e );
                    prvttxt3.setText( R.string.privacy_txt3e );
                    prvttxt4.setText( R.string.privacy_txt4e );
                    prvttxt5.setText( R.string.privacy_txt5e );
                    prvttxt6.setText( R.string.privacy_txt6e );
                    prvttxt7.setText( R.string.privacy_txt7e );
                    prvttxt8.setText( R.string.privacy_txt8e );
                    prvttxt9.setText( R.string.privacy_txt9e );
                    prvttxt10.setText( R.string.privacy_txt10e );
                    prvttxt11.setText( R.string.privacy_txt11e );


                    // Hidden with INVISIBLE, as in onCreate, so the layout keeps the same spacing
                    // in both languages.
                    prvttl12.setVisibility( View.INVISIBLE );
                    prvttl13.setVisibility( View.INVISIBLE );

                    prvttxt12.setVisibility( View.INVISIBLE );
                    prvttxt13.setVisibility( View.INVISIBLE );

                }

            }

        } );

    }
    /**
     * Opens Registration without finishing this activity, so pressing back from registration
     * returns to this screen.
     */
    public void accept(View v) {
        Intent intent = new Intent( this, Registration.class );
        startActivity( intent );
    }

    public void reject(View v){
        // finishAffinity closes this activity and the activities below it in the current task that
        // share its affinity, so declining leaves those screens of the app.
        finishAffinity();
    }

    public void showTC(View v){
        // Opens TcActivity on top of this screen; the language switch state is not passed along in
        // the intent.
        Intent intent = new Intent( this, TcActivity.class );
        startActivity( intent );

    }
}
