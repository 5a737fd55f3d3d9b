/*
 * Part of the sign-in SDK stand-in: a sign-in service is not rebuilt here, and nothing signs in
 * by itself. LoginManager opens a sign-in screen for a result; the result that screen gives back
 * (a user id and token, a cancel, or anything else) reaches the registered callback through
 * CallbackManager.onActivityResult.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** Hands a result to the handler registered for its request code; true when one took it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Handles the activity results of one request code. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** The CallbackManager that Factory makes: result handlers by request code. */
    final class Registry implements CallbackManager {
        private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

        public void register(int requestCode, ResultHandler handler) {
            mHandlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = mHandlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
