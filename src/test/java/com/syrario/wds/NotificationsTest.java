/*
 * Robolectric tests of local notifications and push launches, driving MainGameActivity through its
 * JavaCallback methods. Results are read from the shadow AlarmManager and NotificationManager, and
 * from the engine calls that GameStart.engineCalls collects. The main test fires each scheduled
 * alarm by sending its PendingIntent, then relaunches the activity with each posted notification's
 * saved content intent, and expects that launch to report that notification's own text and extras.
 * The other tests check that an unrelated broadcast posts nothing, that push extras are reported
 * with a false flag, and that one cancel call clears every alarm.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.wdsgame.world.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Local notifications scheduled, posted, opened and cancelled; push launches. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The Robolectric application context; every service shadow below is read from it.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The shadow alarm service lets tests list and fire alarms without waiting for real time to
     * pass.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * All notifications the shadow NotificationManager has posted so far, whatever their ids.
     */
    static List<Notification> posted() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationsArePostedInANewProcessAndEachOpensTheGameWithItsOwnInfo() throws Exception {
        MainGameActivity activity = launch();
        // Taken before scheduling so the trigger time can be checked as now plus the delay in
        // seconds: 3600 s is about 3,600,000 ms later.
        long before = System.currentTimeMillis();
        // Extras are read as key/value pairs. The trailing "odd" has no value, and the expected
        // launch info lists only [a, b] and [1, 2], so an unpaired last key is dropped.
        activity.JavaCallback_ScheduleNotification(0, "Stamina", "Stamina is full", new String[] {"a", "1", "b", "2", "odd"}, 3600);
        // Spaces the two schedule calls apart; both alarms must then stay scheduled, so the count
        // is 2 rather than one replacing the other.
        Thread.sleep(5);
        activity.JavaCallback_ScheduleNotification(0, "Raid Boss", "The dragon has returned!", new String[] {"boss", "7"}, 7200);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The next alarm is the earliest one, the 3600 s Stamina alarm, not the 7200 s one.
        ShadowAlarmManager.ScheduledAlarm first = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertTrue(Math.abs(first.getTriggerAtMs() - before - 3600_000) < 1000);

        // The game's process has ended: the alarms fire where RUtil was never given the activity.
        RUtil.sRUtil = null;
        // Each PendingIntent is sent and the main looper idled, so the receiver posts its
        // notification before the next alarm is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(2, posted().size());
        // A mutable copy keyed by title. Each posted notification removes its own entry, so a
        // duplicate or unknown title gets null and fails, and any entry left over fails the
        // isEmpty check.
        Map<String, String> expected = new HashMap<>(Map.of(
                "Stamina", "NativeCallback_NotificationLaunchInfo Stamina is full [a, b] [1, 2] true",
                "Raid Boss", "NativeCallback_NotificationLaunchInfo The dragon has returned! [boss] [7] true"));
        for (Notification notification : posted()) {
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
            String launchInfo = expected.remove(shadowOf(notification).getContentTitle().toString());
            // The shown text must match the text inside that notification's launch info, between a
            // space and the extras lists.
            assertTrue(launchInfo.contains(" " + shadowOf(notification).getContentText() + " ["));
            Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
            // The last saved intent of the content PendingIntent is the one a tap starts.
            Intent tap = opened[opened.length - 1];
            assertEquals(MainGameActivity.class.getName(), tap.getComponent().getClassName());
            // Clears the log so that engineCalls after this relaunch holds only this launch's
            // calls.
            ShadowLog.reset();
            launch(tap);
            // The trailing true in the expected info marks a local-notification launch; the push
            // launch below expects false.
            assertTrue(engineCalls().contains(launchInfo));
        }
        assertTrue(expected.isEmpty());
    }

    @Test
    public void aBroadcastWithAnotherActionPostsNothing() {
        launch();
        // The receiver is called directly with an action other than the one it posts for.
        new UE3JavaAppNotifications.NotificationsReceiver().onReceive(context(), new Intent("com.wdsgame.world.OTHER"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aPushLaunchTellsTheEngineItsExtras() {
        // Push extras arrive as a Bundle under PushNotificationLaunch. Keys go into the first list
        // and values into the second.
        Bundle push = new Bundle();
        push.putString("Message", "Event started");
        launch(new Intent().putExtra("PushNotificationLaunch", push));
        assertTrue(engineCalls().contains("NativeCallback_NotificationLaunchInfo Event started [Message] [Event started] false"));
    }

    @Test
    public void cancelAllCancelsEveryScheduledAlarm() throws Exception {
        MainGameActivity activity = launch();
        activity.JavaCallback_ScheduleNotification(0, "One", "First", new String[0], 60);
        Thread.sleep(5);
        // Empty extras and delays of 60 s and 120 s; both alarms must exist before the cancel.
        activity.JavaCallback_ScheduleNotification(0, "Two", "Second", new String[0], 120);
        assertEquals(2, alarms().getScheduledAlarms().size());
        // This single call must remove both alarms.
        activity.JavaCallback_CancelAllNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
