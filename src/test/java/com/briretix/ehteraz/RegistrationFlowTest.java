/*
 * Walks the three registration paths screen by screen: from the Registration form to the OTP
 * request screen, then the verify screen, then home. It checks the Intent extras each screen
 * passes on and what ends up in SharedPreferences and Configuration. Robolectric only records the
 * activities a screen starts, so each next screen is built by hand from the recorded Intent. The
 * OTP is read back from the runner's server by phone number. onMainThread sends the app's calls
 * through a local relay and records any request made while the main thread was inside one of the
 * app's native methods; the tests expect that list to be empty.
 */
package com.briretix.ehteraz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.briretix.ehteraz.Utils.Configuration;
import com.briretix.ehteraz.Utils.Constants;
import com.hbb20.CountryCodePicker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QID, document and visa registrations, screen by screen, against the stand-in. */
@RunWith(StandInRunner.class)
public class RegistrationFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that a started screen opens, and checks its class. */
    private static Intent next(Activity from, Class<?> want) throws InterruptedException {
        // 200 tries × 50 ms gives about 10 s; idling lets callbacks posted by background requests
        // run and start the next screen.
        for (int i = 0; i < 200; i++) {
            idle();
            Intent in = shadowOf(from).getNextStartedActivity();
            if (in != null) {
                // Fails at once if a screen other than the expected one opens.
                assertEquals(want.getName(), in.getComponent().getClassName());
                return in;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing opened from " + from);
    }

    /** Waits for the message of an alert that is not a progress dialog. */
    private static String alert() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it has to be excluded by type; dialogs that
            // are already dismissed are skipped.
            if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) {
                // Dismissing the alert keeps a later alert() call from returning the same one
                // again.
                d.dismiss();
                return shadowOf(d).getMessage().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert");
    }

    private static void awaitDismissed(Dialog d) throws InterruptedException {
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(d.isShowing());
    }

    private static <T extends Activity> T start(Class<T> c, Intent in) {
        T a = Robolectric.buildActivity(c, in).setup().get();
        idle();
        return a;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Registration with the form at spinner position pos; gives the activity. */
    private Registration form(int pos) {
        Registration reg = start(Registration.class, null);
        ((Spinner) reg.findViewById(R.id.regOptionSpinner)).setSelection(pos);
        idle();
        return reg;
    }

    private static View formView(Registration reg) {
        // The form lives in a platform fragment in regFragment, not in a support fragment.
        return reg.getFragmentManager().findFragmentById(R.id.regFragment).getView();
    }

    private static void code(Activity verify, String phone) throws Exception {
        // Types the code the runner's server last issued to that phone; for documents, the phone
        // is the country code followed by the number.
        type(verify.getWindow().getDecorView(), R.id.otpEntry, StandInRunner.server().lastCode(phone));
    }

    @Test
    public void qidRegistrationReachesHomeWithTheProfileLoaded() throws Exception {
        Registration reg = form(0);
        View v = formView(reg);
        v.findViewById(R.id.get_pin_btn).performClick();
        // Pressing with an empty form is rejected before any request is made.
        assertEquals("Fill Missing Data", alert());

        type(v, R.id.phoneEntry1, "55100002");
        // Ten digits fail the QID check; the eleven-digit value given below passes it.
        type(v, R.id.qidEntry1, "2876340000");
        v.findViewById(R.id.datePicker1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, so (2030, 0, 1) arrives as the "exp" extra "2030-01-01".
        picker.updateDate(2030, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        v.findViewById(R.id.get_pin_btn).performClick();
        assertEquals("Enter Valid QID number", alert());

        type(v, R.id.qidEntry1, "28763400002");
        v.findViewById(R.id.get_pin_btn).performClick();
        Intent in = next(reg, ReqOTPActivity.class);
        assertEquals("2030-01-01", in.getStringExtra("exp"));
        // ReqOTPActivity asks for the code and then opens VerifyOTP with the Intent it built.
        Intent otp = next(start(ReqOTPActivity.class, in), VerifyOTP.class);
        // The profile and counter are fetched off the main thread.
        assertEquals(List.of(), onMainThread(() -> {
            VerifyOTP verify = start(VerifyOTP.class, otp);
            code(verify, "55100002");
            verify.reg(null);
            return next(verify, HomeActivity.class);
        }));

        assertTrue(prefs.getBoolean(Constants.REG_PREF, false));
        assertEquals("28763400002", prefs.getString(Constants.QID_PREF, ""));
        assertTrue(prefs.getBoolean(Constants.IS_QID_PREF, false));
        assertFalse(prefs.getString(Constants.DATE_PREF, "").isEmpty());
        // The default is true, so false means false was actually stored.
        assertFalse(prefs.getBoolean(Constants.LOC_PREF, true)); // no home saved yet
        assertFalse(prefs.getString(Constants.START, "").isEmpty()); // confined: the window
        assertEquals("Mariam Khalid", Configuration.nameE);
        assertEquals("ffca3c", Configuration.color);
        assertNotNull(Configuration.QR);
        assertTrue(Integer.parseInt(Configuration.Major) > 0 && Integer.parseInt(Configuration.Minor) > 0);
        assertEquals(32, Configuration.key.length());
        assertTrue(Configuration.isVerified);
    }

    @Test
    public void verifyOtpResendsTwiceAtMostAndShowsTheServersMessageForAWrongCode() throws Exception {
        // These are the extras VerifyOTP reads when it is opened from ReqOTPActivity.
        Intent in = new Intent(app, VerifyOTP.class).putExtra("PHONE", "55100003")
                .putExtra("QID", "28763400003").putExtra("DATE", "2030-01-01");
        VerifyOTP verify = start(VerifyOTP.class, in);
        View resend = verify.findViewById(R.id.otp_resend);
        // Each round: resend is disabled during the countdown and enabled after 61 s, and a resend
        // shows a progress dialog that closes once the request ends.
        for (int i = 0; i < 2; i++) {
            assertFalse(resend.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(resend.isEnabled());
            verify.resend(resend);
            awaitDismissed(ShadowDialog.getLatestDialog());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After two resends, the third countdown ends with resend still disabled.
        assertFalse(resend.isEnabled());
        assertNotNull(StandInRunner.server().lastCode("55100003"));

        // "x" is not the issued code; the alert text is the message from the server's reply.
        type(verify.getWindow().getDecorView(), R.id.otpEntry, "x");
        verify.reg(null);
        assertEquals("The code is not correct.", alert());
    }

    /**
     * Fills the document form with the number, the type and subtype spinner positions, the country
     * code and the phone, and goes through to verification. Subtype 0 continues to ReqVisaOTP and
     * any other subtype to home; the method returns the Intent of that screen.
     */
    private Intent document(String doc, int type, int subtype, int phoneCode, String phone) throws Exception {
        Registration reg = form(1);
        View v = formView(reg);
        type(v, R.id.docEntry1, doc);
        ((Spinner) v.findViewById(R.id.typeSpinner)).setSelection(type);
        ((Spinner) v.findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) v.findViewById(R.id.subtypeSpinner)).setSelection(subtype);
        ((CountryCodePicker) v.findViewById(R.id.ccp)).setCountryForPhoneCode(phoneCode);
        type(v, R.id.phoneEntry1, phone);
        v.findViewById(R.id.get_pin_btn).performClick();
        Intent in = next(reg, ReqDocOTP.class);
        in = next(start(ReqDocOTP.class, in), VerifyDocOtp.class);
        VerifyDocOtp verify = start(VerifyDocOtp.class, in);
        code(verify, phoneCode + phone);
        verify.reg(null);
        return next(verify, subtype == 0 ? ReqVisaOTP.class : HomeActivity.class);
    }

    @Test
    public void documentRegistrationReachesHome() throws Exception {
        assertEquals(List.of(), onMainThread(() -> document("D7654321", 1, 1, 44, "7700900123")));
        assertTrue(prefs.getBoolean(Constants.IS_DOC_PREF, false));
        assertFalse(prefs.getBoolean(Constants.IS_QID_PREF, true));
        assertEquals("D7654321", prefs.getString(Constants.DOC_PREF, ""));
        // Type spinner position 1 is stored as "2".
        assertEquals("2", prefs.getString(Constants.DOC_TYPE_PREF, ""));
        assertEquals("Emma Brown", Configuration.nameE);
    }

    @Test
    public void aDocumentUnderAVisaGoesOnToTheVisaOtpAndReachesHome() throws Exception {
        // Not wrapped in onMainThread; only the visa verification below is checked for requests
        // made on the main thread.
        Intent in = document("P1234567", 0, 0, 971, "501234567");
        // The visa number arrives as the "visa" extra from the document verification step.
        assertEquals("201900012345", in.getStringExtra("visa"));
        Intent otp = next(start(ReqVisaOTP.class, in), VerifyOTPVisa.class);
        assertEquals(List.of(), onMainThread(() -> {
            VerifyOTPVisa verify = start(VerifyOTPVisa.class, otp);
            code(verify, "971501234567");
            verify.reg(null);
            return next(verify, HomeActivity.class);
        }));
        assertEquals("201900012345", prefs.getString(Constants.VISA_PREF, ""));
        assertFalse(prefs.getBoolean(Constants.IS_QID_PREF, true));
        assertFalse(prefs.getBoolean(Constants.IS_DOC_PREF, true));
        assertTrue(prefs.getBoolean(Constants.REG_PREF, false));
        assertEquals("John Smith", Configuration.nameE);
    }

    /**
     * Runs flow with Constants.url served by a relay to the stand-in; gives the operations that
     * reached the relay while the main thread waited on them inside one of the app's natives.
     */
    private static List<String> onMainThread(Callable<?> flow) throws Exception {
        // The looper's thread is captured so the relay's handler threads can read its stack while
        // a request is in flight.
        Thread main = Looper.getMainLooper().getThread();
        String url = Constants.url;
        List<String> ops = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The main thread's stack is sampled when the request arrives; a native app frame
            // there means the main thread is waiting on this call.
            for (StackTraceElement f : main.getStackTrace()) {
                if (f.isNativeMethod() && f.getClassName().startsWith("com.briretix.ehteraz.")) {
                    // Records only the last path segment: a/b/Op becomes Op.
                    ops.add(path.substring(path.lastIndexOf('/') + 1));
                    break;
                }
            }
            // Forwards the call to the saved url with the same path. setDoOutput makes it a POST;
            // only the status and body are copied back, not the headers.
            HttpURLConnection c = (HttpURLConnection) URI.create(url).resolve(path).toURL().openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] reply = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(c.getResponseCode(), reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        relay.start();
        // Only the host and port change; keeping the original path lets paths resolved against
        // Constants.url still match.
        Constants.url = "http://127.0.0.1:" + relay.getAddress().getPort() + URI.create(url).getPath();
        try {
            flow.call();
        } finally {
            // Restored in finally, so later tests reach the server directly even when flow throws.
            Constants.url = url;
            relay.stop(0);
        }
        return ops;
    }

    @Test
    public void aVerifyScreenDestroyedDuringItsCountdownOpensNothingLater() {
        for (Class<? extends Activity> c : List.of(VerifyDocOtp.class, VerifyOTP.class, VerifyOTPVisa.class)) {
            // Each verify screen is destroyed before its countdown can end.
            Activity a = Robolectric.buildActivity(c).setup().pause().stop().destroy().get();
            // Idles 1 s past OTP_TIMER, when the countdown would have opened the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.OTP_TIMER + 1000));
            assertNull(c.getSimpleName(), shadowOf(a).getNextStartedActivity());
        }
    }
}
