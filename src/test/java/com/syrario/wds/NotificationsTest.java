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

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Job 21: local notifications scheduled, posted, opened and cancelled; push launches. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aScheduledNotificationIsPostedAndOpensTheGameWithItsLaunchInfo() throws Exception {
        MainGameActivity activity = launch();
        long before = System.currentTimeMillis();
        activity.JavaCallback_ScheduleNotification(0, "Energy", "Your energy is full", new String[] {"a", "1", "b", "2", "odd"}, 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 3600_000) < 1000);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Energy", shadowOf(notification).getContentTitle());
        assertEquals("Your energy is full", shadowOf(notification).getContentText());
        assertEquals(RUtil.getInstance().getDrawable("icon"), notification.getSmallIcon().getResId());

        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent tap = opened[opened.length - 1];
        assertEquals(MainGameActivity.class.getName(), tap.getComponent().getClassName());
        ShadowLog.reset();
        launch(tap);
        assertTrue(engineCalls().contains("NativeCallback_NotificationLaunchInfo Your energy is full [a, b] [1, 2] true"));
    }

    @Test
    public void aBroadcastWithAnotherActionPostsNothing() {
        launch();
        new UE3JavaAppNotifications.NotificationsReceiver().onReceive(context(), new Intent("com.wdsgame.world.OTHER"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aPushLaunchTellsTheEngineItsExtras() {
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
        activity.JavaCallback_ScheduleNotification(0, "Two", "Second", new String[0], 120);
        assertEquals(2, alarms().getScheduledAlarms().size());
        activity.JavaCallback_CancelAllNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
