/*
 * Part of the sign-in SDK stand-in: a sign-in service is not rebuilt here, and nothing signs in
 * by itself. LoginManager opens a sign-in screen for a result; the result that screen gives back
 * (a user id and token, a cancel, or anything else) reaches the registered callback through
 * CallbackManager.onActivityResult.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    /** The request code that the sign-in screen is started with. */
    public static final int LOGIN_REQUEST_CODE = 0x51C1;
    /** The sign-in screen's action, and the extras it reads and answers with. */
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "token";

    private static final LoginManager Instance = new LoginManager();

    private AccessToken mCurrentAccessToken;

    public static LoginManager getInstance() {
        return Instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
                String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && userId != null && token != null) {
                    mCurrentAccessToken = new AccessToken(userId, token);
                    callback.onSuccess(new LoginResult(mCurrentAccessToken));
                } else {
                    callback.onError(new FacebookException("Sign-in failed, result " + resultCode));
                }
            }
        });
    }

    public void logOut() {
        mCurrentAccessToken = null;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
