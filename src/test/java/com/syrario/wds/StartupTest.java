/*
 * Tests of app and game start-up through the manifest, the GPU surface callbacks, graphics calls
 * and the device facts the activity answers. System properties named after engine calls
 * (Initialize, InitEGLCallback) steer start-up into its error dialogs, and clearAnswers removes
 * them after each test. Helpers read ShadowLog messages by tag and the latest alert dialog. They
 * press dialog buttons and then idle the main looper so click handlers run before assertions.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.createSurface;
import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.gpuView;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.wdsgame.world.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** App and game start, the GPU surface, graphics, device facts. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @After
    public void clearAnswers() {
        System.clearProperty("UnrealEngine3.Initialize");
        System.clearProperty("UnrealEngine3.InitEGLCallback");
    }

    /**
     * Messages only, in logging order; an empty list when the tag has no lines.
     */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Null when no alert has been shown in this test, otherwise its message text.
     */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Needs a dialog to exist; idling afterwards runs what the click posted.
     */
    static void clickAlertButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameStartsThroughTheManifestAndReachesInitialize() {
        MainGameActivity activity = launch();
        // A launch without notification extras is reported as a non-notification launch.
        assertTrue(engineCalls().contains("NativeCallback_AppNonNotificationLaunch"));
        assertEquals("Google", activity.JavaCallback_ESDKType());
        assertEquals("-log\n", activity.JavaCallback_GetAppCommandLine());

        // Creating the surface drives EGL setup, a post-init update with the 320x470 size, the
        // language, Initialize and system info.
        createSurface(activity);
        List<String> calls = engineCalls();
        assertTrue(calls.contains("NativeCallback_InitEGLCallback"));
        assertTrue(calls.contains("NativeCallback_PostInitUpdate 320 470"));
        assertTrue(calls.contains("NativeCallback_LanguageSet en"));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("NativeCallback_Initialize 320 470 ")));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("NativeCallback_SetSystemInfo ")));
        assertEquals(null, alertMessage());
    }

    @Test
    public void appStartReportsCrashesFromTheMainProcessOnly() {
        // Robolectric's pid has no /proc entry: the name can't be read, so the process uploads.
        assertTrue(logs("CrashReport").contains("init YOUR_BUGLY_APP_ID package com.wdsgame.world upload true"));
        // Saved so the JVM's handler can be put back at the end.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // Re-running onCreate over the recording handler must wrap it: the crash below is logged
        // as a report and still passed on, exactly once.
        RuntimeEnvironment.getApplication().onCreate();
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handedOn);
        assertTrue(logs("CrashReport").contains("report YOUR_BUGLY_APP_ID com.wdsgame.world " + crash));

        // This JVM's own process is named "java...", not the package: it doesn't upload.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(logs("CrashReport").contains("init YOUR_BUGLY_APP_ID package com.wdsgame.world upload false"));
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void withoutStorageTheGameStopsAtTheNoSdCardDialog() {
        MainGameActivity activity = launch();
        // Storage is removed after launch; the check only happens when the surface is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        createSurface(activity);
        assertEquals(activity.getString(R.string.NoSDCard), alertMessage());
        assertFalse(engineCalls().stream().anyMatch(c -> c.startsWith("NativeCallback_Initialize")));
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initializeAnsweringFalseShowsInitFailed() {
        // "false" makes the engine's Initialize fail.
        System.setProperty("UnrealEngine3.Initialize", "false");
        MainGameActivity activity = launch();
        createSurface(activity);
        assertEquals(activity.getString(R.string.Init_Failed), alertMessage());
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eglFailureShowsOpenGlFailed() {
        System.setProperty("UnrealEngine3.InitEGLCallback", "false");
        MainGameActivity activity = launch();
        createSurface(activity);
        assertEquals(activity.getString(R.string.OpenGL_Failed), alertMessage());
        assertFalse(engineCalls().stream().anyMatch(c -> c.startsWith("NativeCallback_Initialize")));
    }

    @Test
    public void surfaceGrowsOnlyWhenWiderAndItsLossPausesTheGame() {
        MainGameActivity activity = launch();
        SurfaceHolder holder = createSurface(activity);
        // Copied so the callbacks can be called directly; the first one is the activity's.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(gpuView(activity)).getFakeSurfaceHolder().getCallbacks());
        ShadowLog.reset();
        // Only width is compared: 200x900 is taller but narrower and is ignored, while 1000x600 is
        // shorter but wider and is reported.
        callbacks.get(0).surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 900);
        assertTrue(engineCalls().isEmpty());
        callbacks.get(0).surfaceChanged(holder, PixelFormat.RGBA_8888, 1000, 600);
        assertEquals(List.of("NativeCallback_PostInitUpdate 1000 600"), engineCalls());

        assertTrue(activity.JavaCallback_makeCurrent());
        // Losing the surface interrupts the game, and makeCurrent and swapBuffers then fail.
        callbacks.get(0).surfaceDestroyed(holder);
        assertTrue(engineCalls().contains("NativeCallback_InterruptionChanged true"));
        assertFalse(activity.JavaCallback_makeCurrent());
        assertFalse(activity.JavaCallback_swapBuffers());

        // A new surface is bound again, and the game resumes on it.
        callbacks.get(0).surfaceCreated(holder);
        assertTrue(engineCalls().contains("NativeCallback_InterruptionChanged false"));
        assertTrue(activity.JavaCallback_swapBuffers());
    }

    @Test
    public void graphicsCallsWorkOnTheChosenConfig() {
        MainGameActivity activity = launch();
        // Before any surface exists the depth is 24; it becomes the chosen config's depth
        // afterwards.
        assertEquals(24, activity.JavaCallback_GetDepthSize());
        createSurface(activity);
        // The engine's defaults ask for 5/6/5 with a 16-bit depth: the device's 5/6/5/16 config wins.
        assertEquals(16, activity.JavaCallback_GetDepthSize());
        assertTrue(activity.JavaCallback_makeCurrent());
        assertTrue(activity.JavaCallback_swapBuffers());
        assertTrue(activity.JavaCallback_unMakeCurrent());

        // Gives the view a 320x470 size for the scale to apply to: 0.3 of each is 96 and 141.
        gpuView(activity).layout(0, 0, 320, 470);
        activity.JavaCallback_SetFixedSizeScale(0.3f);
        shadowOf(Looper.getMainLooper()).idle();
        // 96x141 rounds up to multiples of 8.
        assertTrue(StartupTest.logs("logger_ExampleStudio").contains("JavaCallback_SetFixedSizeScale - adjusted width and height: 96x144"));
    }

    @Test
    public void expansionFilesOnStorageOverrideTheBuiltPaths() throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.wdsgame.world");
        assertTrue(obb.mkdirs());
        // Files found on storage, with versions 7 and 8, replace the built names, and the
        // expansion is then not taken from the APK.
        assertTrue(new File(obb, "main.7.com.wdsgame.world.obb").createNewFile());
        assertTrue(new File(obb, "patch.8.com.wdsgame.world.obb").createNewFile());
        MainGameActivity activity = launch();
        assertEquals(obb + "/main.7.com.wdsgame.world.obb", activity.JavaCallback_GetMainAPKExpansionName());
        assertEquals(obb + "/patch.8.com.wdsgame.world.obb", activity.JavaCallback_GetPatchAPKExpansionName());
        assertFalse(activity.JavaCallback_IsExpansionInAPK());
    }

    @Test
    public void deviceAndPackageFacts() {
        // Set before launch so the device id reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        MainGameActivity activity = launch();
        assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir, activity.JavaCallback_GetAPKFilePath());
        assertNotNull(activity.JavaCallback_GetAPKFilePath());
        // With no file on storage, the main name is built with version 1.
        String built = Environment.getExternalStorageDirectory() + "/Android/obb/com.wdsgame.world/main.1.com.wdsgame.world.obb";
        assertEquals(built, activity.JavaCallback_GetMainAPKExpansionName());
        assertEquals(Build.MODEL, ApplicationInformation.GetModel());
        assertEquals(Build.MODEL, activity.JavaCallback_GetDeviceModel());
        assertEquals(35, activity.JavaCallback_GetSDKVersion());
        assertEquals("a1b2", activity.JavaCallback_GetDeviceID());
    }

    @Test
    public void otherEngineCalls() {
        MainGameActivity activity = launch();
        activity.JavaCallback_ShutDownApp();
        // Shutting down kills the activity's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.JavaCallback_LoggerLogOut("engine says hi");
        assertTrue(logs("logger_ExampleStudio").contains("engine says hi"));
        // The string is read as key:value pairs, and the unpaired trailing "left" is dropped,
        // giving {"level":"12","name":"kim"}.
        activity.JavaCallback_setExtraBundleForSkynet("level:12:name:kim:left");
        assertTrue(logs("logger_ExampleStudio").contains("setExtraBundleForSkynet here jsonObject = {\"level\":\"12\",\"name\":\"kim\"}"));
        activity.JavaCallback_RestartApplication();
        // The restart is started from the application context and clears the task.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainGameActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
