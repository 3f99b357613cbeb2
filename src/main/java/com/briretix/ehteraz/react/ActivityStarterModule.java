/*
 * Exposes a React Native module named ActivityStarter so JavaScript can open Android screens, dial
 * a number, read the current activity's class name and call back into JavaScript. Navigation
 * methods start an Intent from the current activity and do nothing when there is none. Data
 * requests pass their Promise or Callback unchanged to the static instances of HomeScreenActivity,
 * MainActivity or RegistrationScreenActivity, which settle it, so those screens must exist before
 * JavaScript calls them.
 */
package com.briretix.ehteraz.react;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.briretix.ehteraz.MainActivity;
import com.briretix.ehteraz.SetHomeActivity;

final class ActivityStarterModule extends ReactContextBaseJavaModule {
    ActivityStarterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    @Override
    public String getName() {
        return "ActivityStarter";
    }

@ReactMethod
 void navigateToTermsAndConditionsScreen() {
        // getCurrentActivity returns null when no activity is attached, so each navigation call
        // checks it before building the Intent.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, TermsAndConditionsScreenActivity.class);
            currentActivity.startActivity(intent);
        }
    }
    @ReactMethod
    void navigateToSetHomeActivity() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, SetHomeActivity.class);
            currentActivity.startActivity(intent);
        }
    }
    @ReactMethod
    void navigateToExample() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, RegistrationScreenActivity.class);
            currentActivity.startActivity(intent);
        }
    }

    @ReactMethod
    void navigateToHomeScreen() {


        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, HomeScreenActivity.class);
            currentActivity.startActivity(intent);
            // finishAffinity closes this activity and those below it in the same task, so Back
            // from the home screen does not return to earlier screens.
            currentActivity.finishAffinity();

        }
    }
    @ReactMethod
    void dialNumber(String number)
    {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity != null) {

            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call. The number is appended as given, e.g. "123" becomes tel:123.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
            currentActivity.startActivity(intent);


        }
    }

    @ReactMethod
    void verifyCredentials()
    {
    // Uses the static HomeScreenActivity instance and makes no null check, so the home screen must
    // have been created first.
    HomeScreenActivity.getInstance().verifyUser();

    }
    @ReactMethod
    void getActivityName(Callback successCallback) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            String activityName = currentActivity.getClass().getSimpleName();
            // With no activity the callback still receives a string, "No current activity", which
            // has the same type as a class name. The promise version rejects with code NO_ACTIVITY
            // instead.
            successCallback.invoke(activityName);
        } else {
            successCallback.invoke("No current activity");
        }
    }

    @ReactMethod
    void getActivityNameAsPromise(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            String activityName = currentActivity.getClass().getSimpleName();
            promise.resolve(activityName);
        } else {
            promise.reject("NO_ACTIVITY", "No current activity");
        }
    }
    @ReactMethod
    public void getVersionCodeOfApplication(Promise promise) {
        // This getter and those below hand the Promise to HomeScreenActivity untouched; that
        // activity resolves or rejects it.
        HomeScreenActivity.getInstance().getVersionName(promise);
    }

    @ReactMethod
    public void getNotificationData(Promise promise) {
        HomeScreenActivity.getInstance().getNotificationItems(promise);
    }
    @ReactMethod
    public void getInfoData(Promise promise) {
        HomeScreenActivity.getInstance().getInfoStats(promise);
    }
    @ReactMethod
    public void getVaccinatedDateData(Promise promise) {

        HomeScreenActivity.getInstance().getVaccinationInfo(promise);
    }
    @ReactMethod
    public void getVaccinationVerifyRecovered(Promise promise) {
        HomeScreenActivity.getInstance().getVerificationFlags(promise);

    }
    @ReactMethod
    public void getDataForHome(Promise promise) {
        HomeScreenActivity.getInstance().getVerificationStatus(promise);

    }
    @ReactMethod
    public void getArrayNotification(Promise promise) {
        HomeScreenActivity.getInstance().getNotificationList(promise);
    }

    @ReactMethod
    void callJavaScript() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // The cast requires the Application to implement ReactHostApplication. Before the
            // React context is loaded it is null, and the call is skipped.
            ReactContext reactContext = ((ReactHostApplication) currentActivity.getApplication())
                    .getReactHost().getInstanceManager().getCurrentReactContext();
            if (reactContext != null) {
                CatalystInstance catalystInstance = reactContext.getCatalystInstance();
                WritableNativeArray params = new WritableNativeArray();
                params.pushString("Hello, JavaScript!");
                // Calls the alert function of the JavaScript module registered as
                // JavaScriptVisibleToJava with one string argument.
                catalystInstance.callFunction("JavaScriptVisibleToJava", "alert", params);
            }
        }
    }
    @ReactMethod
    void callStartButtonFromSplashScreen(Callback success) {
        MainActivity.getInstance().callStartButton(success);
    }
    /**
     * Arguments arrive positionally from JavaScript and are forwarded in the same order, so the JS
     * call must match this parameter order.
     */
    @ReactMethod
    void passRegistrationValidationDataToRegistrationScreen(String idNumber, String birthDate,
                                                            String registrationType, String passportNumber, String nationality, String passportSubtype,
                                                            String countryDialingCode, String phoneNumber, String subtype , Callback callbackReceiver) {
        // Call the method in RegistrationScreen and pass the data along with the Callback
        RegistrationScreenActivity.getInstance().submitRegistration(idNumber, birthDate, registrationType, passportNumber,
                nationality, passportSubtype, countryDialingCode, phoneNumber, subtype , callbackReceiver);
    }

    @ReactMethod
    void passOtp(String otp, Callback callbackReceiver) {
        // React Native lets a Callback be invoked only once, so callbackReceiver can report a
        // single result of startRegistration.
        RegistrationScreenActivity.getInstance().startRegistration(otp, callbackReceiver);
    }

}
