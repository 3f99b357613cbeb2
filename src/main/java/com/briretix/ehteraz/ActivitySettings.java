/*
 * Settings screen with one switch that flips the app between English (off) and Arabic (on).
 * Changing the switch writes the new language to shared preferences at once, then shows a
 * non-cancelable dialog in the new language. Its OK button stops the background service and starts
 * MainActivity in a fresh task, so screens are built again and read the saved choice. The title
 * and transitions follow the same pattern as the other launchable screens.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.briretix.ehteraz.Service.EhterazService;
import com.briretix.ehteraz.Utils.Constants;

public class ActivitySettings extends AppCompatActivity {

    private Switch languageSwitch;
    private SharedPreferences preferences;
    private String language;
    private boolean isEnglish;

    public static void launchActivity(Activity activity) {
        activity.startActivity(new Intent(activity,ActivitySettings.class));
        activity.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language = preferences.getString(Constants.LANG_PREF,"en");
        // Same rule as elsewhere: only "en", in any letter case, means English; any other value
        // means Arabic.
        isEnglish = language.equalsIgnoreCase("en");

        //Language Switch
        languageSwitch = findViewById(R.id.switchs1);
        // Set before the listener is attached, so showing the saved state does not trigger a save
        // and the restart dialog.
        languageSwitch.setChecked(!isEnglish);

        languageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means Arabic and unchecked means English, matching
                // setChecked(!isEnglish) above.
                if(isChecked)
                {
                   SharedPreferences.Editor editor = preferences.edit();
                   editor.putString(Constants.LANG_PREF,"ar");
                   // commit writes synchronously, so the new value is stored before the restart
                   // below reads it.
                   editor.commit();

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
                    builder.setMessage("سيتم إعادة تشغيل البرنامج لتطبيق الإعدادات الجديدة");
                    // With cancel off, back and outside taps are ignored; OK, which restarts, is
                    // the only way out.
                    builder.setCancelable(false);
                    builder.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            //Restart app
                            try
                            {
                                // Blocks the calling thread for 200 ms; if interrupted, the
                                // exception is only printed and the restart still goes ahead.
                                Thread.sleep(200);
                            }
                            catch (InterruptedException e)
                            {

                                e.printStackTrace();
                            }
                            Intent intent = new Intent(ActivitySettings.this, EhterazService.class);
                            // Stops the background service before the new task is started.
                            ActivitySettings.this.stopService(intent);
                            // MainActivity starts a new task in place of this one, so no screen in
                            // the old language stays on the back stack.
                            Intent mStartActivity = new Intent(ActivitySettings.this, MainActivity.class);
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ActivitySettings.this.startActivity(mStartActivity);
                        }
                    });


                    // Create the AlertDialog object and show it
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    // Same save-and-restart path as the Arabic branch, with English text in the
                    // dialog.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(Constants.LANG_PREF,"en");
                    editor.commit();

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
                    builder.setMessage("App will restart for setting to take effect");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            //Restart app
                            try
                            {
                                Thread.sleep(200);
                            }
                            catch (InterruptedException e)
                            {

                                e.printStackTrace();
                            }
                            Intent intent = new Intent(ActivitySettings.this, EhterazService.class);
                            ActivitySettings.this.stopService(intent);
                            Intent mStartActivity = new Intent(ActivitySettings.this, MainActivity.class);
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            ActivitySettings.this.startActivity(mStartActivity);

                        }
                    });


                    // Create the AlertDialog object and show it
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }
        });


        //Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));

        // The title string follows the language read at creation, not the switch's current
        // position.
        if(isEnglish)
            getSupportActionBar().setTitle(getString(R.string.action_settingse));
        else
            getSupportActionBar().setTitle(getString(R.string.action_settingsa));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide of launchActivity when leaving.
        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
    }
}
