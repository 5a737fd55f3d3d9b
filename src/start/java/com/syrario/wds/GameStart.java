package com.syrario.wds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game in Robolectric as a phone would, and prints the log (logcat) to the terminal:
 * external storage mounted, MainGameActivity launched through the manifest's launcher intent, its
 * GPU surface created and sized as the device does, the main looper run. It does the host's part
 * only; the README's start command runs it, apart from the tests, which use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /** Launches the game from the manifest's launcher intent, up to resumed and visible. */
    public static MainGameActivity launch() {
        return launch(null).get();
    }

    /** As launch(), with extras on the launcher intent, such as a notification's. */
    public static ActivityController<? extends MainGameActivity> launch(Intent extras) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        try {
            Class<? extends MainGameActivity> activityClass = Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(MainGameActivity.class);
            return Robolectric.buildActivity(activityClass, launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's GPU view: its content view since systemInit. */
    public static SurfaceView gpuView(MainGameActivity activity) {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Creates the GPU surface and sizes it to the display, as the device does, then runs the main looper. */
    public static SurfaceHolder createSurface(MainGameActivity activity) {
        SurfaceHolder holder = gpuView(activity).getHolder();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(gpuView(activity)).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return holder;
    }

    /** What the engine was told so far, one "NativeCallback_Name arg ..." line a call. */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnrealEngine3")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        MainGameActivity activity = launch();
        createSurface(activity);
        // Long enough for the splash image to be swapped after its 3 s.
        for (int second = 0; second < 4; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
