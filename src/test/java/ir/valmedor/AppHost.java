package ir.valmedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import market.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

// The start: plays the host (Android and the app's Qt side) on input from the command line; see README
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager alarmManager = (AlarmManager) app.getSystemService("alarm");

    @Test
    public void run() throws Exception {
        if (System.getProperty("reminders") != null) {
            for (String reminder : System.getProperty("reminders").split(",")) {
                String[] r = reminder.split(":");
                AlarmReceiver.setNotificationAlarm(this.app, r[0], r[3].equals("on"), r[1] + ":" + r[2]);
            }
            printAlarms("scheduled");
            if (!shadowOf(this.alarmManager).getScheduledAlarms().isEmpty()) {
                shadowOf(this.alarmManager).getScheduledAlarms().get(0).operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf((NotificationManager) this.app.getSystemService("notification")).getAllNotifications()) {
                    System.out.println("notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText() + " | ticker " + n.tickerText
                            + " | icon 0x" + Integer.toHexString(n.getSmallIcon().getResId()) + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(this.alarmManager).getScheduledAlarms()) {
                this.alarmManager.cancel(alarm.operation);
            }
            this.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            printAlarms("after reboot");
        }
        if (System.getProperty("purchase") != null) {
            Intent intent = new Intent(this.app, PaymentGatewayActivity.class);
            if (System.getProperty("sku") != null) {
                intent.putExtra("sku", System.getProperty("sku"));
            }
            if (System.getProperty("market") != null) {
                intent.putExtra("market", Integer.parseInt(System.getProperty("market")));
            }
            Activity activity = buy(intent, System.getProperty("purchase").equals("installed") ? MarketStandIn.install(intent.getIntExtra("market", 2)) : null);
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
            for (Intent started = shadowOf(this.app).getNextStartedActivity(); started != null; started = shadowOf(this.app).getNextStartedActivity()) {
                System.out.println("started: " + started);
            }
            System.out.println("result: " + shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent());
        }
        if (System.getProperty("prices") != null) {
            for (String price : System.getProperty("prices").split(",")) {
                try {
                    System.out.println(price + " rials: " + PaymentGatewayActivity.convertCurrency(price));
                } catch (RuntimeException e) {
                    System.out.println(price + " rials: " + e);
                }
            }
        }
    }

    // Starts the activity as a caller would and runs the main looper until it finishes, the market answering its purchase screen
    static Activity buy(Intent intent, MarketStandIn market) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (market == null || !market.answerPurchase(activity)) {
                Thread.sleep(10);
            }
        }
        return activity;
    }

    void printAlarms(String when) {
        System.out.println(when + ": " + shadowOf(this.alarmManager).getScheduledAlarms().size() + " alarms");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(this.alarmManager).getScheduledAlarms()) {
            System.out.println("  tag " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval / 60000 + " min");
        }
    }
}
