package ir.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import ir.brinovel.manaleitner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));

    static String hhmm(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    // The scheduled alarms' times of day, by tag
    Map<String, String> scheduled() {
        Map<String, String> times = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : this.alarms.getScheduledAlarms()) {
            times.put(shadowOf(alarm.operation).getSavedIntent().getAction(), hhmm(alarm.triggerAtTime));
        }
        return times;
    }

    @Test
    public void setsDailyAlarmAtNextTime() {
        long now = System.currentTimeMillis();
        AlarmReceiver.setNotificationAlarm(this.app, "7", true, hhmm(now + 120000));
        assertEquals(hhmm(now + 120000), this.app.getSharedPreferences("MyAppSettings", 0).getString("time7", null));
        ShadowAlarmManager.ScheduledAlarm alarm = this.alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime > now + 60000 && alarm.triggerAtTime < now + 180000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(hhmm(now + 120000), scheduled().get("7"));
    }

    @Test
    public void timeAlreadyPastMovesToTomorrow() {
        long now = System.currentTimeMillis();
        AlarmReceiver.setNotificationAlarm(this.app, "7", true, hhmm(now));
        long at = this.alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at > now + 23 * 3600000L && at <= now + 25 * 3600000L);
    }

    @Test
    public void alarmPostsNotification() throws Exception {
        AlarmReceiver.setNotificationAlarm(this.app, "1", true, "8:30");
        this.alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) this.app.getSystemService("notification")).getNotification(12374);
        assertEquals("\u06cc\u0627\u062f\u0622\u0648\u0631\u06cc", shadowOf(n).getContentTitle());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("org.qtproject.qt5.android.bindings.QtActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // A disabled reminder is cancelled, and a reboot sets again only the enabled ones
    @Test
    public void bootReschedulesEnabledReminders() {
        AlarmReceiver.setNotificationAlarm(this.app, "1", true, "8:30");
        AlarmReceiver.setNotificationAlarm(this.app, "2", true, "9:0");
        AlarmReceiver.setNotificationAlarm(this.app, "2", false, "9:0");
        AlarmReceiver.setNotificationAlarm(this.app, "99", true, "21:15");
        assertEquals(2, this.alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : this.alarms.getScheduledAlarms()) {
            ((AlarmManager) this.app.getSystemService("alarm")).cancel(alarm.operation);
        }
        assertEquals(0, this.alarms.getScheduledAlarms().size());
        this.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "8:30");
        expected.put("99", "21:15");
        assertEquals(expected, scheduled());
    }
}
