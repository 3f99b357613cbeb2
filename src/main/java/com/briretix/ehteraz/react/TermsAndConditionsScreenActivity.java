/*
 * Hosts the React Native component "TermsAndConditionScreenForAndroid", passing buildType
 * "release" as its initial props. When created, it adds an entry to the React Native developer
 * menu. Choosing that entry shows a Toast when notifications are enabled for the app, and an
 * AlertDialog otherwise.
 */
package com.briretix.ehteraz.react;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.devsupport.interfaces.DevOptionHandler;
import com.briretix.ehteraz.Application;

import wrapper.delegate.ActivityDelegateWrapper;

public class TermsAndConditionsScreenActivity extends ReactActivity {

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ActivityDelegateWrapper(
        this,
        new ReactActivityDelegate(this, getMainComponentName()) {
          @Override
          protected Bundle getLaunchOptions() {
            Bundle initialProperties = new Bundle();
            initialProperties.putString("buildType", "release");
            return initialProperties;
          }
        });
  }

  @Override
  protected String getMainComponentName() {
    return "TermsAndConditionScreenForAndroid";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The cast requires the running application to be com.briretix.ehteraz.Application, and
    // because the option is added on every onCreate, a recreated activity adds it again.
    super.onCreate(savedInstanceState);

    ((Application) getApplication()).getReactNativeHost().getReactInstanceManager().getDevSupportManager().addCustomDevOption(
        "Custom dev option",
        new DevOptionHandler() {
          @Override
          public void onOptionSelected() {
            // NotificationManagerCompat reports whether the user allows notifications for this
            // app, which chooses between the Toast and the dialog.
            boolean enabled = NotificationManagerCompat.from(TermsAndConditionsScreenActivity.this).areNotificationsEnabled();
            if (enabled) {
              Toast.makeText(TermsAndConditionsScreenActivity.this, "Hello from custom dev option!", Toast.LENGTH_LONG).show();
            } else {
              AlertDialog alertDialog = new AlertDialog.Builder(TermsAndConditionsScreenActivity.this).create();
              alertDialog.setTitle("Dev option");
              alertDialog.setMessage("Hello from custom dev option!");
              alertDialog.show();
            }
          }
        });
  }
}
