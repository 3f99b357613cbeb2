/*
 * Registers a QID person on the HealthServer through VerifyOTP's private calls, in this order:
 * request an OTP, register with the code that was sent, fetch the QR profile, then fetch the
 * counter. It then stores the preferences a registered app holds and reloads Configuration from
 * them. Any step that answers other than true stops the set-up with an IllegalStateException.
 */
package com.briretix.ehteraz;

import android.content.Context;
import android.preference.PreferenceManager;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;

import java.lang.reflect.Method;

/**
 * Test set-up: registers a QID person of the stand-in's registry on this app's store the way
 * VerifyOTP does (its own natives: OTP request, register with the code the stand-in sent, profile,
 * counter), then writes the preferences VerifyOTP writes and loads Configuration.
 */
final class Users {
    private Users() {
    }

    static void registerQid(Context context, String qid, String phone) throws Exception {
        VerifyOTP screen = new VerifyOTP();
        // The ID expiry date sent with both registration calls.
        String date = "2030-01-01";
        expect("true", call(screen, "getOTPQID", Constants.regUrl, phone, qid, date));
        String code = StandInRunner.server().lastCode(phone);
        expect("true", call(screen, "registerPhone", Constants.regUrl, phone, qid, code, date));
        expect("true", call(screen, "getQR", Constants.url, qid));
        // The counter answer sets LOC_PREF: the string false sets it to true, and any other answer
        // sets it to false.
        String counter = call(screen, "getCounter", Constants.url, qid);
        // DATE_PREF is set far in the past so that the daily update check is due at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Constants.REG_PREF, true)
                .putString(Constants.QID_PREF, qid)
                .putBoolean(Constants.IS_QID_PREF, true)
                .putBoolean(Constants.LOC_PREF, counter.equals("false"))
                .putString(Constants.DATE_PREF, "2020-01-01 00:00:00")
                .commit();
        Configuration.loadQR();
        Configuration.loadConfigurations();
    }

    /**
     * Looks the method up with one String parameter per argument, so the number of arguments must
     * match exactly.
     */
    private static String call(Object target, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (String) m.invoke(target, (Object[]) args);
    }

    private static void expect(String want, String got) {
        if (!want.equals(got)) throw new IllegalStateException("stand-in answered " + got);
    }
}
