/*
 * Feeds the activity touch, key and joystick events built with Android's MotionEvent and KeyEvent
 * factories, and compares the NativeCallback lines that engineCalls reads from the log with the
 * expected ones. Key and axis events are tied to a fake gamepad through each event's shadow, so
 * the activity sees the device id DEVICE and the pad's axis ranges. The back-key test drives the
 * exit dialog through StartupTest's helpers, and the last test calls the setting and
 * app-local-value callbacks directly, checking their return values instead of the log.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.createSurface;
import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static com.syrario.wds.StartupTest.alertMessage;
import static com.syrario.wds.StartupTest.clickAlertButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wdsgame.world.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Touch, keys, joystick axes, user settings and app local values. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Device id written into the gamepad and into the key and stick events; it is the first number
     * of the joystick and keyboard engine lines.
     */
    static final int DEVICE = 7;

    /** A gamepad with X and Y joystick axes, as the device that the events come from. */
    static InputDevice gamepad() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // The name-only factory leaves the id unset, so the private field is set by reflection to
        // match the events' device id.
        ReflectionHelpers.setField(pad, "mId", DEVICE);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y}) {
            // Calls InputDevice's hidden addMotionRange with the axis, a joystick source, min -1,
            // max 1 and zero flat, fuzz and resolution, giving the pad ranges for X and Y.
            ReflectionHelpers.callInstanceMethod(pad, "addMotionRange", ClassParameter.from(int.class, axis),
                    ClassParameter.from(int.class, InputDevice.SOURCE_JOYSTICK), ClassParameter.from(float.class, -1f),
                    ClassParameter.from(float.class, 1f), ClassParameter.from(float.class, 0f),
                    ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f));
        }
        return pad;
    }

    static <T extends InputEvent> T from(InputDevice device, T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
        return event;
    }

    static MotionEvent touch(int action, float[][] points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids start at 10 so they differ from pointer indexes; the engine lines carry
            // the id (10, 11), not the index.
            props[i].id = 10 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Event time 500 is the last number of each engine touch line; device id here is 0.
        return MotionEvent.obtain(0, 500, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        // Event time 900 and device DEVICE on a joystick source; the single pointer carries only X
        // and Y axis values.
        return MotionEvent.obtain(0, 900, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, DEVICE, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void touchesReachTheEngineWithEveryPointer() {
        MainGameActivity activity = launch();
        ShadowLog.reset();
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{10, 20}}));
        // Pointer index 1 shifted into the action makes this a second finger going down; the
        // engine gets action 0 for pointer 11 alone.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] {{10, 20}, {30, 40}}));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{11, 21}, {31, 41}}));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] {{11, 21}, {31, 41}}));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{11, 21}}));
        // Engine action codes are 0 for down, 2 for move and 1 for up; the move reports both
        // pointers, while a pointer down or up reports just the pointer at its index.
        assertEquals(List.of("NativeCallback_InputEvent 0 10 20 10 500", "NativeCallback_InputEvent 0 30 40 11 500",
                "NativeCallback_InputEvent 2 11 21 10 500", "NativeCallback_InputEvent 2 31 41 11 500",
                "NativeCallback_InputEvent 1 31 41 11 500", "NativeCallback_InputEvent 1 11 21 10 500"), engineCalls());
    }

    @Test
    public void gameKeysAreJoystickButtonsAndOtherKeysKeyboardInput() {
        MainGameActivity activity = launch();
        InputDevice pad = gamepad();
        ShadowLog.reset();
        KeyEvent buttonA = new KeyEvent(100, 200, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, DEVICE, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, from(pad, buttonA)));
        KeyEvent letter = new KeyEvent(100, 200, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0, KeyEvent.META_SHIFT_ON, DEVICE, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_Q, from(pad, letter));
        KeyEvent buttonUp = new KeyEvent(100, 300, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, DEVICE, 0);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, from(pad, buttonUp)));
        assertEquals(List.of("NativeCallback_JoystickButtonEvent 7 0 96 200", "NativeCallback_KeyboardEvent 7 0 45 81",
                "NativeCallback_JoystickButtonEvent 7 1 96 300"), engineCalls());
    }

    /** Presses and releases the back key, as the device dispatches it, then runs the main looper. */
    static void pressBack(MainGameActivity activity) {
        // The down and the up must both be consumed before the looper runs what they posted.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backBeforeInitAsksToExitAndAfterInitGoesToTheEngine() {
        MainGameActivity activity = launch();
        // Before the surface exists, back shows the confirm-exit dialog instead of reaching the
        // engine.
        pressBack(activity);
        assertEquals(activity.getString(R.string.ConfirmExit), alertMessage());
        clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        createSurface(activity);
        // Kept so the assertSame below shows that back after the surface opens no new dialog.
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLog.reset();
        pressBack(activity);
        assertEquals(List.of("NativeCallback_HandleBackButtonPressed"), engineCalls());
        assertSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());

        // A fresh launch, again without a surface, to check that confirming the dialog finishes
        // the activity.
        MainGameActivity other = launch();
        pressBack(other);
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
    }

    @Test
    public void onlyChangedJoystickAxesReachTheEngine() {
        MainGameActivity activity = launch();
        InputDevice pad = gamepad();
        ShadowLog.reset();
        // X moves from 0 to 0.5 while Y stays 0, giving one line for axis 0; the next event
        // changes only Y, giving one line for axis 1 at -0.25.
        assertTrue(activity.dispatchGenericMotionEvent(from(pad, stick(0.5f, 0f))));
        assertTrue(activity.dispatchGenericMotionEvent(from(pad, stick(0.5f, -0.25f))));
        assertEquals(List.of("NativeCallback_JoystickAxisEvent 7 2 0 0.5 900", "NativeCallback_JoystickAxisEvent 7 2 1 -0.25 900"), engineCalls());
    }

    @Test
    public void userSettingsAndAppLocalValues() {
        MainGameActivity activity = launch();
        // A key never saved loads as an empty string.
        assertEquals("", activity.JavaCallback_LoadUserSetting("name"));
        activity.JavaCallback_SaveUserSetting("name", "kim");
        assertEquals("kim", activity.JavaCallback_LoadUserSetting("name"));
        activity.JavaCallback_SaveUserSettingLong("coins", 40);
        assertEquals(45, activity.JavaCallback_IncrementUserSettingLong("coins", 5));
        assertEquals(45, activity.JavaCallback_LoadUserSettingLong("coins"));
        // A key never saved counts from 0, so adding 3 gives 3; "coins" went 40 plus 5 to 45
        // above.
        assertEquals(3, activity.JavaCallback_IncrementUserSettingLong("fresh", 3));

        String external = activity.getExternalFilesDir(null) + "/";
        // STORAGE_ROOT is the external files directory plus the package name as a folder;
        // EXTERNAL_ROOT is the directory alone.
        assertEquals(external + "com.wdsgame.world/", activity.JavaCallback_getAppLocalValue("STORAGE_ROOT"));
        assertEquals("com.wdsgame.world", activity.JavaCallback_getAppLocalValue("BASE_DIR"));
        assertEquals(external, activity.JavaCallback_getAppLocalValue("EXTERNAL_ROOT"));
        assertTrue(activity.JavaCallback_hasAppLocalValue("LOCAL_IP"));
        // LOCAL_IP is expected to hold a non-loopback address.
        assertFalse(activity.JavaCallback_getAppLocalValue("LOCAL_IP").startsWith("127."));
        assertFalse(activity.JavaCallback_hasAppLocalValue("team"));
        // A key unknown so far reports false until set, then reads back.
        activity.JavaCallback_setAppLocalValue("team", "red");
        assertEquals("red", activity.JavaCallback_getAppLocalValue("team"));
    }
}
