/*
 * Runs the activity through its lifecycle with Robolectric's ActivityController and checks, at
 * each step, the engine calls in the log, the wake lock from ShadowPowerManager and the values in
 * the "com.wdsgame.world" shared preferences that prefs() opens. Pause, resume and focus are
 * checked in one sequence, since the game's paused state follows both.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.createSurface;
import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.gpuView;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** Pause and resume, stop, destroy, configuration change. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The same preference file the game writes, so tests see what pause, stop and destroy stored.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.wdsgame.world", Context.MODE_PRIVATE);
    }

    @Test
    public void pauseAndResumeTellTheEngineAndHoldTheWakeLockOnlyWhileRunning() {
        ActivityController<? extends MainGameActivity> game = launch(null);
        createSurface(game.get());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        ShadowLog.reset();
        game.get().onUserLeaveHint();
        game.pause();
        // Leaving and pausing pause the game once.
        assertEquals(List.of("NativeCallback_InterruptionChanged true"), engineCalls());
        assertFalse(lock.isHeld());
        // Pausing stores the language; after destroy it reads as the text "null".
        assertEquals("en", prefs().getString("language", null));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported connected before resume, so the resume sends NetworkUpdate true true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Focus is dropped first to show that resume alone does not unpause the game.
        game.get().onWindowFocusChanged(false);
        ShadowLog.reset();
        game.resume();
        // Without focus the game stays paused.
        assertEquals(List.of("NativeCallback_KeyPadChange false", "NativeCallback_NetworkUpdate true true"), engineCalls());
        game.get().onWindowFocusChanged(true);
        // With focus back the game unpauses; the latest wake lock is checked, since it may be a
        // new one.
        assertTrue(engineCalls().contains("NativeCallback_InterruptionChanged false"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopCopiesTheSettingsToTheLastWorkingOnes() {
        ActivityController<? extends MainGameActivity> game = launch(null);
        game.pause().stop();
        // With no current settings stored yet, the first stop writes -1 and 1 as the last working
        // ones.
        assertEquals(-1, prefs().getInt("lw_performance", 0));
        assertEquals(1f, prefs().getFloat("lw_resolution_scale", 0), 0);
        // New current values go straight into the preferences; after the next stop the game
        // reports them, 2 and 0.75.
        prefs().edit().putInt("cur_performance", 2).putFloat("cur_resolution_scale", 0.75f).commit();
        game.restart().resume().pause().stop();
        assertEquals(2, game.get().JavaCallback_GetPerformanceLevel());
        assertEquals(0.75f, game.get().JavaCallback_GetResolutionScale(), 0);
    }

    @Test
    public void destroyCleansUpAndEndsTheProcess() {
        ActivityController<? extends MainGameActivity> game = launch(null);
        createSurface(game.get());
        // A store is created so destroy has something to dispose, seen in the IabHelper log.
        game.get().JavaCallback_CreateStore("key", new String[] {"gem"}, new boolean[] {true});
        ShadowLog.reset();
        game.pause().stop().destroy();
        assertEquals("null", prefs().getString("language", null));
        assertTrue(engineCalls().contains("NativeCallback_Cleanup"));
        assertTrue(StartupTest.logs("IabHelper").contains("dispose"));
        // After destroy makeCurrent fails and the process is recorded as killed.
        assertFalse(game.get().JavaCallback_makeCurrent());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void configurationChangeReportsTheKeypadAndRestoresThePortraitSize() {
        MainGameActivity activity = launch();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        config.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
        // Shrunk first so the check below shows that the configuration change resets the size.
        gpuView(activity).getLayoutParams().width = 10;
        ShadowLog.reset();
        activity.onConfigurationChanged(config);
        // Portrait with navigation shown reports the keypad as present; the view is set back to
        // 320 by 470.
        assertEquals(List.of("NativeCallback_KeyPadChange true"), engineCalls());
        assertEquals(320, gpuView(activity).getLayoutParams().width);
        assertEquals(470, gpuView(activity).getLayoutParams().height);
    }
}
