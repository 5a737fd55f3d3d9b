/*
 * Part of the sign-in SDK stand-in: a sign-in service is not rebuilt here, and nothing signs in
 * by itself. LoginManager opens a sign-in screen for a result; the result that screen gives back
 * (a user id and token, a cancel, or anything else) reaches the registered callback through
 * CallbackManager.onActivityResult.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    /** Nothing is sent: the activation is only logged. */
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
