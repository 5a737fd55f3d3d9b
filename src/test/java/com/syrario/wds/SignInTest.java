/*
 * Tests of sign-in started by JavaCallback_ShowLogin. The activity starts
 * LoginManager.ACTION_SIGN_IN for a result, asking for public_profile, and the result fed back
 * through receiveResult decides what the engine hears. An OK result with user id and token yields
 * NativeCallback_UserLoggedIn. A cancel, or an OK result without that data, is only logged.
 * Results for other request codes still reach the store's IabHelper.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Sign-in through the engine's JavaCallback_ShowLogin. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Returns the started intent so a test can answer it; the log is reset so only calls made
     * while handling the result are seen.
     */
    static Intent showLogin(MainGameActivity activity) {
        activity.JavaCallback_ShowLogin();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_SIGN_IN, asked.intent.getAction());
        assertEquals(List.of("public_profile"), asked.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        ShadowLog.reset();
        return asked.intent;
    }

    @Test
    public void aSignInResultTellsTheEngineTheUser() {
        MainGameActivity activity = launch();
        Intent signIn = showLogin(activity);
        // The engine gets the user id and token in that order.
        Intent result = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "u42").putExtra(LoginManager.EXTRA_TOKEN, "t-9");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        assertEquals(List.of("NativeCallback_UserLoggedIn u42 t-9"), engineCalls());
    }

    @Test
    public void cancelOrErrorTellsTheEngineNothing() {
        MainGameActivity activity = launch();
        Intent signIn = showLogin(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(StartupTest.logs("UE3App").contains("FacebookCallbackManager onCancel"));
        // OK with no user id or token is handled as an error, not a sign-in.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertTrue(StartupTest.logs("UE3App").contains("FacebookCallbackManager onError"));
        assertFalse(engineCalls().stream().anyMatch(c -> c.startsWith("NativeCallback_UserLoggedIn")));
    }

    @Test
    public void activityResultsStillReachTheStore() {
        MainGameActivity activity = launch();
        // Creating the store and asking for a purchase makes IabHelper a receiver of activity
        // results.
        activity.JavaCallback_CreateStore("key", new String[] {"gem"}, new boolean[] {true});
        activity.JavaCallback_RequestPurchase("gem", "A1", true);
        Intent signIn = showLogin(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // Delivered directly; IabHelper must see both results, answering false for the login
        // request code and true for 10001.
        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(List.of("handleActivityResult " + LoginManager.LOGIN_REQUEST_CODE + " false", "handleActivityResult 10001 true"),
                StartupTest.logs("IabHelper"));
    }
}
