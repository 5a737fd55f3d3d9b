/*
 * Robolectric tests of the UI the engine drives through MainGameActivity callbacks: the splash
 * images, loading overlay, soft keyboard, alert dialogs, outside intents and window brightness.
 * Helpers walk the content view tree to find widgets and the splash image. Because the activity's
 * timers run on real threads, awaitUi polls the paused main looper, and each check idles it before
 * reading views. Replies to the engine are read through GameStart.engineCalls, and dialog helpers
 * come from StartupTest.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.createSurface;
import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static com.syrario.wds.StartupTest.alertMessage;
import static com.syrario.wds.StartupTest.clickAlertButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.wdsgame.world.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Keyboard, splash, loading dialog, dialogs, intents, brightness. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Runs everything queued on the paused main looper, where the activity's UI posts land.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in real time until done, for up to 10 s: the code's timers are real threads. */
    static void awaitUi(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms. It returns early once done is true and does not fail on timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Depth-first search from root, checking root before its children in child order. Returns
     * every view of the given type, or an empty list.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Resource id of the first ImageView under the content view, or 0 when there is none, which
     * the tests read as the splash being gone.
     */
    static int imageOf(MainGameActivity activity) {
        List<ImageView> images = views(activity.findViewById(android.R.id.content), ImageView.class);
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        return images.isEmpty() ? 0 : shadowOf(images.get(0).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashShowsTheCloserAspectSwapsAfterThreeSecondsAndHides() throws Exception {
        MainGameActivity activity = launch();
        createSurface(activity);
        // 320x470 is closer to 4:3 than to 16:9.
        assertEquals(R.drawable.splash4x3, imageOf(activity));
        // Waits up to 10 s for the timed swap from the aspect splash to splash_platform.
        awaitUi(() -> imageOf(activity) == R.drawable.splash_platform);
        assertEquals(R.drawable.splash_platform, imageOf(activity));
        // After hiding, no ImageView remains, so imageOf returns 0.
        activity.JavaCallback_HideSplash();
        idle();
        assertEquals(0, imageOf(activity));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aWideScreenGetsTheWideSplash() {
        MainGameActivity activity = launch();
        createSurface(activity);
        assertEquals(R.drawable.splash, imageOf(activity));
    }

    @Test
    public void loadingDialogShowsProgressAndHidesAtAHundred() throws Exception {
        MainGameActivity activity = launch();
        activity.JavaCallback_LoadingDialogShow(0);
        idle();
        // The overlay is taken as the great-grandparent FrameLayout of the first TextView, so a
        // change in the layout's nesting breaks this lookup.
        FrameLayout layout = (FrameLayout) views(activity.findViewById(android.R.id.content), TextView.class).get(0).getParent().getParent().getParent();
        TextView percent = activity.findViewById(R.id.tv_text);
        assertEquals("0%", percent.getText().toString());
        int image = shadowOf(layout.getBackground()).getCreatedFromResId();
        // The background must be one of six frames from either the 4:3 set or the wide set; the
        // range check assumes each set's ids are consecutive in R.
        assertTrue(image >= R.drawable.loading4x3_0 && image <= R.drawable.loading4x3_5 || image >= R.drawable.loading_0 && image <= R.drawable.loading_5);

        // The shown percent moves to the target over time. The wait, extra sleep and idle check
        // that it settles on 30% rather than going past it.
        activity.JavaCallback_LoadingDialogSetProgress(30);
        awaitUi(() -> percent.getText().toString().equals("30%"));
        Thread.sleep(200);
        idle();
        assertEquals("30%", percent.getText().toString());
        // Hiding first fills the text to 100% and only then makes the overlay invisible.
        activity.JavaCallback_LoadingDialogHide();
        awaitUi(() -> layout.getVisibility() == View.INVISIBLE);
        assertEquals("100%", percent.getText().toString());
        assertEquals(View.INVISIBLE, layout.getVisibility());

        // Style 1 reuses the same overlay but shows the game logo instead of the loading frames.
        activity.JavaCallback_LoadingDialogShow(1);
        idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(R.drawable.game_logo, shadowOf(layout.getBackground()).getCreatedFromResId());
    }

    @Test
    public void softKeyboardSendsTheTrimmedTextAndHoldsTouches() {
        MainGameActivity activity = launch();
        // The field keeps the given text with its spaces; only the reply to the engine is trimmed.
        activity.JavaCallback_ShowKeyBoard("  hello ", 10, 20, 200, 40, 16, "font", 24);
        idle();
        EditText field = views(activity.findViewById(android.R.id.content), EditText.class).get(0);
        assertEquals("  hello ", field.getText().toString());
        ShadowLog.reset();
        // While the keyboard is up, a touch is not passed to the engine.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(engineCalls().isEmpty());
        // The Done action sends the trimmed text and removes the field from the view tree.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("NativeCallback_KeyboardFinished hello"), engineCalls());
        assertTrue(views(activity.findViewById(android.R.id.content), EditText.class).isEmpty());

        activity.JavaCallback_ShowKeyBoard("x", 0, 0, 100, 40, 16, "font", 24);
        idle();
        // Releasing Enter also finishes input and becomes the second engine call.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("NativeCallback_KeyboardFinished x", engineCalls().get(1));

        activity.JavaCallback_ShowKeyBoard("y", 0, 0, 100, 40, 16, "font", 24);
        idle();
        // Hiding from the engine closes the field without another KeyboardFinished, so the count
        // stays 2. Touches then reach the engine again: action 0 at 5,5.
        activity.JavaCallback_HideKeyBoard(true);
        idle();
        assertEquals(2, engineCalls().size());
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("NativeCallback_InputEvent 0 5 5 0 0", engineCalls().get(2));
    }

    @Test
    public void exitAndUnlicensedDialogs() {
        MainGameActivity activity = launch();
        activity.JavaCallback_ShowExitDialog();
        idle();
        assertEquals(activity.getString(R.string.ConfirmExit), alertMessage());

        // A second activity, so the unlicensed dialog becomes the latest alert.
        MainGameActivity other = launch();
        other.ShowUnlicensedDialog();
        idle();
        assertEquals(other.getString(R.string.NotLicensed), alertMessage());
        // The dialog can't be cancelled, so it can only be left by its button, which finishes the
        // activity.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
    }

    static EditText input() {
        // The input dialogs set their EditText as the dialog view itself.
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void userInputDialogsAnswerTheEngine() {
        MainGameActivity activity = launch();
        ShadowLog.reset();
        // OK replies with the typed text and the first callback name; cancel replies with empty
        // text and the second. The multi-line dialog uses its one callback for both, and its text
        // is form-encoded, so "a b&c" becomes a+b%26c.
        activity.JavaCallback_GetUserInput("Name", "kim", "", "OnName", "OnNoName", "12");
        idle();
        input().setText("lee");
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        activity.JavaCallback_GetUserInput("Name", "kim", "", "OnName", "OnNoName", "12");
        idle();
        clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
        activity.JavaCallback_GetUserInputMulti("Note", "", "OnNote", true);
        idle();
        input().setText("a b&c");
        clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        activity.JavaCallback_GetUserInputMulti("Note", "draft", "OnNote", false);
        idle();
        clickAlertButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("NativeCallback_UserInputDone lee OnName", "NativeCallback_UserInputDone  OnNoName",
                "NativeCallback_UserInputDone a+b%26c OnNote", "NativeCallback_UserInputDone  OnNote"), engineCalls());
    }

    @Test
    public void webMarketSmsAndEmailScreensAreAskedFor() {
        MainGameActivity activity = launch();
        // A web page is opened as ACTION_VIEW on the given URL.
        activity.JavaCallback_ShowWebPage("https://example.org/news");
        idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/news"), web.getData());
        // Opens the market details page for the app's own package.
        activity.GoToOurApp();
        idle();
        assertEquals(Uri.parse("market://details?id=com.wdsgame.world"), shadowOf(activity).getNextStartedActivity().getData());

        // The SMS screen is asked for by MIME type, with the text in sms_body.
        activity.JavaCallback_SendSms("join me");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("join me", sms.getStringExtra("sms_body"));

        // The mail intent is wrapped in a chooser and carried in its EXTRA_INTENT.
        activity.JavaCallback_SendEmail("Hi", "Body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void brightnessIsSetOnTheWindowAndGivenBack() {
        MainGameActivity activity = launch();
        // The value is taken out of 255: 128 gives about 0.502.
        activity.JavaCallback_SetBrightness(128);
        idle();
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        // 0 is raised to 1, giving 1/255 rather than 0.
        activity.JavaCallback_SetBrightness(0);
        idle();
        assertEquals(1 / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        // A negative value gives brightness back to the system with BRIGHTNESS_OVERRIDE_NONE.
        activity.JavaCallback_SetBrightness(-1);
        idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
        // None of these brightness values may raise an alert.
        assertNull(alertMessage());
    }
}
