package com.syrario.wds;

import android.app.Activity;
import android.os.Build;

/**
 * Facts about the device the game runs on, read once at start-up by AppInitialStartup.
 */
public class ApplicationInformation {
    private static String Model = "";

    public static void Init(Activity InActivity) {
        Model = Build.MODEL;
    }

    /** The device model, as initEGL compares it with "Kindle Fire". */
    public static String GetModel() {
        return Model;
    }
}
