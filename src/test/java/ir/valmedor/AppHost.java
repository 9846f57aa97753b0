/*
 * Drives AlarmReceiver and PaymentGatewayActivity under Robolectric, from system properties that
 * turn each part on. "reminders" sets alarms, fires the first one, prints the notifications, then
 * plays a reboot. "purchase" opens the payment activity, optionally with the market's billing
 * binder installed, and prints its toasts, started activities and result. "prices" prints currency
 * conversions. buy and reboot are shared with the other tests.
 */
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
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));

    @Test
    public void run() throws Exception {
        if (p("reminders") != null) {
            // Each reminder is "tag:hour:minute:state", e.g. "1:8:30:on" sets tag "1" enabled at
            // "8:30". Any state but "on" disables it, and fewer than four parts throws.
            for (String reminder : p("reminders").split(",")) {
                String[] r = reminder.split(":");
                AlarmReceiver.setNotificationAlarm(app, r[0], r[3].equals("on"), r[1] + ":" + r[2]);
            }
            printAlarms("scheduled");
            if (!alarms.getScheduledAlarms().isEmpty()) {
                alarms.getScheduledAlarms().get(0).operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                for (Notification n : shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications()) {
                    System.out.println("notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText() + " | ticker " + n.tickerText
                            + " | icon 0x" + Integer.toHexString(n.getSmallIcon().getResId()) + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
                }
            }
            reboot(app);
            printAlarms("after reboot");
        }
        if (p("purchase") != null) {
            Intent intent = new Intent(app, PaymentGatewayActivity.class);
            if (p("sku") != null) {
                intent.putExtra("sku", p("sku"));
            }
            if (p("market") != null) {
                intent.putExtra("market", Integer.parseInt(p("market")));
            }
            // "installed" installs the binder for the market extra, or market 2 when none is
            // given. Any other value runs with no market app, so setup finds no service.
            Activity activity = buy(intent, p("purchase").equals("installed") ? MarketStandIn.install(intent.getIntExtra("market", 2)) : null);
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
                System.out.println("started: " + started);
            }
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("result: " + shadowOf(activity).getResultCode() + " " + (result == null ? "" : result.getExtras()));
        }
        if (p("prices") != null) {
            for (String price : p("prices").split(",")) {
                // A price that convertCurrency rejects is printed with its exception instead of
                // stopping the run.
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
        // setup() runs create, start and resume, as the system would for a caller's intent.
        Activity activity = Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup().get();
        // Up to 500 rounds of about 10 ms each. The sleep lets IabHelper's worker thread post its
        // result, and each idle runs what has been posted to the main thread.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (market != null) {
                // Does nothing until the activity has started a purchase screen.
                market.answerPurchase(activity);
            }
            Thread.sleep(10);
        }
        return activity;
    }

    // A reboot drops the alarms, then tells the receivers
    static void reboot(Application app) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService("alarm");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Robolectric keeps alarms when a boot broadcast is sent, while a real restart loses
            // them, so they are cancelled here first.
            alarmManager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the boot broadcast to the receivers before reboot returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when the property is unset, which turns that part of run off.
     */
    static String p(String name) {
        return System.getProperty(name);
    }

    void printAlarms(String when) {
        System.out.println(when + ": " + alarms.getScheduledAlarms().size() + " alarms");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The interval is printed in minutes, so a daily alarm shows 1440.
            System.out.println("  tag " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval / 60000 + " min");
        }
    }
}
