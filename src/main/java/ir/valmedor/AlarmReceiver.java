/*
 * Posts a daily reminder notification and keeps its repeating alarms scheduled across reboots.
 * setNotificationAlarm saves each reminder's enabled flag and "hours:minutes" time in the
 * "MyAppSettings" preferences, under keys ending in the reminder's tag. It then replaces that
 * tag's daily alarm, which targets this receiver with the tag as the intent action. On boot,
 * onReceive calls setNotificationAlarm again for every enabled tag it finds; any other broadcast
 * counts as an alarm firing and posts the notification.
 */
package ir.valmedor;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // Re-schedule every enabled reminder after a reboot
            SharedPreferences prefs = context.getSharedPreferences("MyAppSettings", Context.MODE_PRIVATE);
            // Only the numeric tags 1 through 99 are restored, so a reminder saved under any other
            // tag gets no alarm after a reboot.
            for (int i = 1; i < 100; i++) {
                if (prefs.getBoolean("notificationEnabled" + i, false)) {
                    String time = prefs.getString("time" + i, "18:0");
                    setNotificationAlarm(context, String.valueOf(i), true, time);
                }
            }
            return;
        }
        // Every non-boot action reaches this point, so all tags post the same notification under
        // one fixed id, replacing any copy still shown; tapping it opens the app's launch
        // activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int resource_id = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        ((NotificationManager) context.getSystemService("notification")).notify(12374, new NotificationCompat.Builder(context).setContentTitle("\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc").setContentText("\u0645\u0631\u0648\u0631 \u06a9\u0627\u0631\u062a\u0647\u0627 \u0648 \u0622\u0632\u0645\u0648\u0646 \u0627\u0645\u0631\u0648\u0632 \u0641\u0631\u0627\u0645\u0648\u0634 \u0646\u0634\u0648\u062f!").setTicker("\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc\u060c \u0645\u0627\u0646\u0627").setSmallIcon(resource_id).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true).setContentIntent(pendingIntent).build());
    }

    public static void setNotificationAlarm(Context context, String tag, boolean notificationEnabled, String time) {
        // The time must be two integers joined by a colon, as in "18:0"; a missing colon or a
        // non-number throws here, before anything is saved or scheduled.
        String[] t = time.split(":");
        int hours = Integer.parseInt(t[0]);
        int minutes = Integer.parseInt(t[1]);
        SharedPreferences prefs = context.getSharedPreferences("MyAppSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("notificationEnabled" + tag, notificationEnabled);
        edit.putString("time" + tag, time).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Using the tag as the action makes each reminder's PendingIntent distinct even though all
        // use request code 0, so cancel and setRepeating touch only this tag's alarm.
        intent.setAction(tag);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Cancelling first lets a repeated call replace the old schedule, and it leaves a disabled
        // reminder with no alarm at all.
        alarmManager.cancel(pIntent);
        if (notificationEnabled) {
            Calendar c = Calendar.getInstance();
            // If today's time has already passed, start tomorrow
            if (hours < c.get(Calendar.HOUR_OF_DAY) || (hours == c.get(Calendar.HOUR_OF_DAY) && minutes <= c.get(Calendar.MINUTE))) {
                c.add(Calendar.DATE, 1);
            }
            c.set(Calendar.HOUR_OF_DAY, hours);
            c.set(Calendar.MINUTE, minutes);
            alarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
        }
    }
}
