/*
 * Checks AlarmReceiver's daily reminders under Robolectric, through the shadow alarm and
 * notification managers. Reminders are set by tag, enabled flag and an "H:M" time string. Alarms
 * are fired by sending their pending intents and idling the main looper, which delivers the
 * broadcast. AppHost.reboot plays a device restart to check that the enabled reminders come back.
 */
package ir.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.os.Looper;

import ir.brinovel.manaleitner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));

    /**
     * Formats the local hour and minute without zero padding, the same form the tests pass in:
     * 9:05 gives "9:5". Seconds are dropped.
     */
    static String hhmm(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    // A time still ahead today is set for today, one already past for tomorrow
    @Test
    public void setsDailyAlarmAtNextTime() {
        long now = System.currentTimeMillis();
        // The time is two minutes ahead with its seconds dropped, so the alarm is due between one
        // and two minutes from now. 180000 allows some slack.
        AlarmReceiver.setNotificationAlarm(app, "7", true, hhmm(now + 120000));
        // The current minute has already begun, so tag "8" is due tomorrow, a little under 24
        // hours ahead. The 23 to 25 hour bounds also hold a day that is an hour shorter or longer.
        AlarmReceiver.setNotificationAlarm(app, "8", true, hhmm(now));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            long ahead = alarm.triggerAtTime - now;
            assertTrue(shadowOf(alarm.operation).getSavedIntent().getAction().equals("7") ? ahead > 60000 && ahead < 180000 : ahead > 23 * 3600000L && ahead <= 25 * 3600000L);
        }
        // Checked after the loop, which would pass with no alarms at all.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsNotification() throws Exception {
        AlarmReceiver.setNotificationAlarm(app, "1", true, "8:30");
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the notification that AlarmReceiver posts under id 12374.
        Notification n = shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(12374);
        assertEquals("\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc", shadowOf(n).getContentTitle());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("org.qtproject.qt5.android.bindings.QtActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // A disabled reminder is cancelled, and a reboot sets again only the enabled ones
    @Test
    public void bootReschedulesEnabledReminders() {
        AlarmReceiver.setNotificationAlarm(app, "1", true, "8:30");
        AlarmReceiver.setNotificationAlarm(app, "2", true, "9:0");
        // Disabling tag "2" cancels its alarm, leaving tags "1" and "99".
        AlarmReceiver.setNotificationAlarm(app, "2", false, "9:0");
        AlarmReceiver.setNotificationAlarm(app, "99", true, "21:15");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // reboot cancels every alarm first, so the two found afterwards must have been set again
        // from state kept outside the alarm manager.
        AppHost.reboot(app);
        // The TreeMap orders the tags, giving a fixed string to compare.
        Map<String, String> scheduled = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            scheduled.put(shadowOf(alarm.operation).getSavedIntent().getAction(), hhmm(alarm.triggerAtTime));
        }
        assertEquals("{1=8:30, 99=21:15}", scheduled.toString());
    }
}
