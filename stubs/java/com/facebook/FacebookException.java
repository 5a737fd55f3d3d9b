/*
 * Part of the sign-in SDK stand-in: a sign-in service is not rebuilt here, and nothing signs in
 * by itself. LoginManager opens a sign-in screen for a result; the result that screen gives back
 * (a user id and token, a cancel, or anything else) reaches the registered callback through
 * CallbackManager.onActivityResult.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
