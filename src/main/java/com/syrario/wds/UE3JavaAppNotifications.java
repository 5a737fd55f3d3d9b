/*
 * Schedules local notifications through AlarmManager and shows them when the alarms fire.
 * ScheduleNotification sets a wake-up alarm whose broadcast carries the title, message and
 * key/parameter strings in a bundle, and records the alarm's request code in shared preferences.
 * CancelAllNotifications rebuilds a matching pending intent from each stored code, cancels it, and
 * then empties the store. When an alarm fires, NotificationsReceiver hands the intent to the
 * static onReceive, which posts a notification that opens MainGameActivity on tap.
 */
package com.syrario.wds;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;

public class UE3JavaAppNotifications  {
    public static UE3JavaAppNotifications AppNotification = null;
    /**
     * This holds the nested receiver's class name, which ScheduleNotification resolves at run time
     * with Class.forName.
     */
    public static String BroadcastReceiverName = NotificationsReceiver.class.getName();
    /**
     * This string is the broadcast action, the filter checked in onReceive, and the name of the
     * preferences file that holds request codes.
     */
    public static String MessageSchedulerAction = "com.wdsgame.world.NOTIFY";
    private static Context mApplicationContext = null;
    private static Context mActivityContext = null;

    public void
    Init(Context InContext, Context InActivityContext) {
        mApplicationContext = InContext;
        mActivityContext = InActivityContext;
    }

    public static void
    ScheduleNotification(Context theContext, int Icon, String Title, String Message, String[] KeysAndParams, int SecondsOffset) {

        Calendar theCalendar = Calendar.getInstance();
        theCalendar.setTimeInMillis(System.currentTimeMillis());
        // For example, a SecondsOffset of 3600 fires one hour from now. A past trigger time makes
        // AlarmManager fire the alarm at once.
        theCalendar.add(Calendar.SECOND, SecondsOffset);

        AlarmManager am = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);

        // The current time in milliseconds, cast to int, becomes the request code, so separate
        // calls get separate pending intents and alarms. Two calls in the same millisecond share a
        // code, so the second one updates the first one's extras and replaces its alarm.
        int RequestCode = (int)System.currentTimeMillis();

        try {
            // If the class name does not resolve, ClassNotFoundException is caught below and no
            // alarm is set.
            Class<? extends BroadcastReceiver> ReceiverClass = (Class<? extends BroadcastReceiver>)Class.forName(BroadcastReceiverName);
            Intent intent = new Intent(theContext, ReceiverClass);
            intent.setAction(MessageSchedulerAction);

            Bundle bundle = new Bundle();
            bundle.putString("Title", Title);
            bundle.putString("Message", Message);
            // KeysAndParams is not read in this class. onReceive passes the whole bundle on to the
            // game activity.
            bundle.putStringArray("KeysAndParams", KeysAndParams);

            intent.putExtra("NotificationInfo", bundle);

            PendingIntent sender = PendingIntent.getBroadcast(theContext, RequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, theCalendar.getTimeInMillis(), sender);
            // Each alarm's request code is kept, so CancelAllNotifications can find it again.
            theContext.getSharedPreferences(MessageSchedulerAction, Context.MODE_PRIVATE).edit().putInt(Integer.toString(RequestCode), RequestCode).commit();



        } catch (Exception exc) {
            // Failures are only logged, so the caller receives no signal that nothing was
            // scheduled.
            Logger.ReportException("Error occurred while scheduling notification. ", exc);
        }
    }

    /**
     * Uses the context stored by Init, so Init must run first. Each alarm is matched as it was set:
     * same receiver, action and request code.
     */
    public void
    CancelAllNotifications() {
        SharedPreferences RequestCodes = mApplicationContext.getSharedPreferences(MessageSchedulerAction, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager)mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        // Each key is a request code stored as a string, and the values are not used. An empty
        // store cancels nothing.
        for (String RequestCode : RequestCodes.getAll().keySet()) {
            Intent intent = new Intent(mApplicationContext, NotificationsReceiver.class).setAction(MessageSchedulerAction);
            PendingIntent sender = PendingIntent.getBroadcast(mApplicationContext, Integer.parseInt(RequestCode), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Pending intents match on component, action and request code but not on extras, so
            // this bare intent is enough to find the original alarm.
            alarmManager.cancel(sender);
        }
        // commit writes synchronously, so the store is already empty when this method returns.
        RequestCodes.edit().clear().commit();
    }

    public static class NotificationsReceiver extends BroadcastReceiver {
        @Override
        public void
        onReceive(Context context, Intent intent) {
            UE3JavaAppNotifications.onReceive(context, intent);
        }
    };

    public static void
    onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (intentAction.equals(MessageSchedulerAction)) {

            Bundle bundle = intent.getBundleExtra("NotificationInfo");
            // The icon is looked up through the receiver's own context, so nothing from the game's
            // activity is needed: the alarm may fire in a process where the game has not run.
            int Icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(Icon)
                            .setContentTitle(bundle.getString("Title"))
                            .setContentText(bundle.getString("Message"));


            // A tap opens MainGameActivity and passes the original bundle under
            // "NotificationLaunch". addParentStack adds the activity's declared parents so Back
            // behaves as in a normal launch.
            Intent ResultIntent = new Intent(context, MainGameActivity.class);
            ResultIntent.putExtra("NotificationLaunch", bundle);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainGameActivity.class);
            stackBuilder.addNextIntent(ResultIntent);

            // A time-based ID posts each notification separately instead of replacing the previous
            // one, and is also its tap intent's request code, so each keeps its own bundle.
            int mID = (int)System.currentTimeMillis();
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(mID, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            // The notification is removed once the user taps it.
            mBuilder.setAutoCancel(true);

            mNotificationManager.notify(mID, mBuilder.build());

        }
    }

}
