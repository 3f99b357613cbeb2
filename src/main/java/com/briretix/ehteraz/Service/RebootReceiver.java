/*
 * Reacts to any broadcast it receives by logging and then asking the Application singleton to
 * start the service work through startEhteraz.
 */
package com.briretix.ehteraz.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briretix.ehteraz.Application;
import com.briretix.ehteraz.Logging.OrbisLogging;

public class RebootReceiver extends BroadcastReceiver {
    String TAG = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent arg) {
        OrbisLogging.Logd(TAG, "Starting");
        Application.getInstance().startEhteraz();
    }

}
