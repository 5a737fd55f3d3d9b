/*
 * Tests of the settings screen, UE3JavaPreferences, opened from the game, and of the performance
 * level and resolution scale the activity hands back to the engine. System properties named after
 * engine calls set the values the engine reports, as the first test's assertions show;
 * clearAnswers removes them after each test. Choices are stored in shared preferences under
 * cur_performance and cur_resolution_scale. Leaving the screen with back stores them and reports
 * them once through NativeCallback_UpdatePerformanceSettings.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static com.syrario.wds.LifecycleTest.prefs;
import static com.syrario.wds.ScreensTest.idle;
import static com.syrario.wds.StartupTest.clickAlertButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The settings screen and the performance values that the engine reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Removes both answers so one test's engine values don't carry into later tests in the same
     * JVM.
     */
    @After
    public void clearAnswers() {
        System.clearProperty("UnrealEngine3.GetPerformanceLevel");
        System.clearProperty("UnrealEngine3.GetResolutionScale");
    }

    /**
     * Checks that the started intent targets UE3JavaPreferences, then builds that activity from
     * the same intent, since Robolectric only records the start.
     */
    static UE3JavaPreferences openSettings(MainGameActivity activity) {
        activity.JavaCallback_OpenSettingsMenu();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UE3JavaPreferences.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(UE3JavaPreferences.class, opened).setup().get();
    }

    @SuppressWarnings("deprecation")
    static ListPreference pref(UE3JavaPreferences settings, String key) {
        return (ListPreference) settings.findPreference(key);
    }

    /** What the list does when the user picks a value. */
    static void pick(ListPreference list, String value) {
        // Calls the change listener as the framework would; the value is stored only if the
        // listener accepts it, so a change held for a confirm dialog keeps the old value.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void theEngineSeedsTheSettingsOnceWithTheScaleSnapped() {
        System.setProperty("UnrealEngine3.GetPerformanceLevel", "2");
        // 0.7 is stored as 0.75, one of the values the resolution list offers.
        System.setProperty("UnrealEngine3.GetResolutionScale", "0.7");
        MainGameActivity activity = launch();
        openSettings(activity);
        assertEquals(2, prefs().getInt("cur_performance", -1));
        assertEquals(0.75f, prefs().getFloat("cur_resolution_scale", -1), 0);
        assertEquals(2, activity.JavaCallback_GetPerformanceLevel());
        assertEquals(0.75f, activity.JavaCallback_GetResolutionScale(), 0);

        // On a second opening with a different engine scale, nothing is asked of the engine and
        // the lists keep 2 and 0.75, so seeding happens only once.
        System.setProperty("UnrealEngine3.GetResolutionScale", "0.4");
        ShadowLog.reset();
        UE3JavaPreferences settings = openSettings(activity);
        assertEquals(List.of(), engineCalls());
        assertEquals("2", pref(settings, "performance_key").getValue());
        assertEquals("0.75", pref(settings, "resolution_key").getValue());
    }

    @Test
    public void raisingAsksFirstAndLoweringHidesTheResolution() {
        MainGameActivity activity = launch();
        // The engine's defaults: performance 1, scale 1.0, so the resolution list starts hidden.
        UE3JavaPreferences settings = openSettings(activity);
        ListPreference performance = pref(settings, "performance_key");
        assertNull(pref(settings, "resolution_key"));

        // Raising from 1 to 2 shows a warning; cancelling keeps 1 and leaves the resolution list
        // hidden.
        pick(performance, "2");
        idle();
        assertEquals("Increasing quality setting may impact application performance.", StartupTest.alertMessage());
        clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", performance.getValue());
        assertNull(pref(settings, "resolution_key"));

        pick(performance, "2");
        idle();
        // Confirming applies level 2 and adds the resolution list.
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(pref(settings, "resolution_key"));
        pref(settings, "resolution_key").setValue("0.5");

        // Lowering to 0 needs no dialog and hides the list again. The 0.5 set above is not kept:
        // back stores scale 1.0 and reports "0 1.0".
        pick(performance, "0");
        assertNull(pref(settings, "resolution_key"));
        ShadowLog.reset();
        settings.onBackPressed();
        assertEquals(0, prefs().getInt("cur_performance", -1));
        assertEquals(1.0f, prefs().getFloat("cur_resolution_scale", -1), 0);
        assertEquals(List.of("NativeCallback_UpdatePerformanceSettings 0 1.0"), engineCalls());
    }

    @Test
    public void backSavesTheChosenResolution() {
        // Level 2 and scale 0.5 are stored before the screen opens, so the resolution list is
        // present at once.
        prefs().edit().putInt("cur_performance", 2).putFloat("cur_resolution_scale", 0.5f).commit();
        UE3JavaPreferences settings = openSettings(launch());
        // Set directly, bypassing the listener; back still saves it and reports "2 0.75".
        pref(settings, "resolution_key").setValue("0.75");
        ShadowLog.reset();
        settings.onBackPressed();
        assertEquals(0.75f, prefs().getFloat("cur_resolution_scale", -1), 0);
        assertEquals(List.of("NativeCallback_UpdatePerformanceSettings 2 0.75"), engineCalls());
    }

    @Test
    public void maxPerformanceThreeOffersTheFourLevelLists() {
        MainGameActivity activity = launch();
        UE3JavaPreferences settings = openSettings(activity);
        // By default the level list offers three values; after a max of 3, a reopened screen
        // offers four.
        assertEquals(3, pref(settings, "performance_key").getEntryValues().length);
        activity.JavaCallback_SetMaxPerformanceLevel(3);
        settings = openSettings(activity);
        assertEquals(4, pref(settings, "performance_key").getEntryValues().length);
    }
}
