/*
 * Part of the sign-in SDK stand-in: a sign-in service is not rebuilt here, and nothing signs in
 * by itself. LoginManager opens a sign-in screen for a result; the result that screen gives back
 * (a user id and token, a cancel, or anything else) reaches the registered callback through
 * CallbackManager.onActivityResult.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
