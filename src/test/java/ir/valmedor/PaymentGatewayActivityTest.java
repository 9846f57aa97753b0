/*
 * Runs PaymentGatewayActivity through AppHost.buy, with or without MarketStandIn installed. Each
 * test checks the toast, the activities started and the activity's canceled result. Each intent
 * carries SKU "Gold" and a market number. A static toast field is cleared before every test.
 */
package ir.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import market.MarketStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayActivityTest {
    static final String PURCHASE_FAILED = "\u062e\u0631\u06cc\u062f \u0646\u0627\u0645\u0648\u0641\u0642!";
    Application app = RuntimeEnvironment.getApplication();

    // Robolectric's Toast has no view: the activity's last toast must not outlive a test
    @Before
    public void clearToast() throws Exception {
        Field toast = PaymentGatewayActivity.class.getDeclaredField("toast");
        toast.setAccessible(true);
        // The field is static, so the instance argument is null.
        toast.set(null, null);
    }

    Intent intent(int market) {
        return new Intent(app, PaymentGatewayActivity.class).putExtra("sku", "Gold").putExtra("market", market);
    }

    void assertCanceled(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void missingMarketOpensItsSite() throws Exception {
        // Market 4 has no service installed, so IabHelper reports billing unavailable during
        // setup. The activity then opens the market's site in a viewer and finishes canceled.
        Activity activity = AppHost.buy(intent(4), null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\u0646\u0635\u0628 \u0646\u06cc\u0633\u062a"));
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://myket.ir", site.getDataString());
        assertCanceled(activity);
    }

    @Test
    public void purchaseThroughMarketIsNotPaid() throws Exception {
        Activity activity = AppHost.buy(intent(2), MarketStandIn.install(2));
        // The first started activity is the buy screen that MarketStandIn's pending intent opens,
        // carrying the requested SKU.
        assertEquals("Gold", shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
        // The unpaid answer is RESULT_CANCELED with code 1, so handleActivityResult reports code 1
        // with no purchase.
        assertEquals(PURCHASE_FAILED, ShadowToast.getTextOfLatestToast());
        assertCanceled(activity);
    }

    @Test
    public void paidPurchaseFailingSignatureCheckIsNotPaid() throws Exception {
        MarketStandIn market = MarketStandIn.install(6);
        market.paidJson = "{\"productId\":\"Gold\",\"purchaseToken\":\"token\"}";
        // With paidJson set, the answer is RESULT_OK with code 0. This signature fails
        // verification, so verifyPurchase gives null and the result becomes IABHELPER_ERROR.
        market.paidSignature = "Zm9yZ2Vk";
        Activity activity = AppHost.buy(intent(6), market);
        assertEquals(PURCHASE_FAILED, ShadowToast.getTextOfLatestToast());
        assertCanceled(activity);
    }

    @Test
    public void convertsRialsToToman() {
        assertEquals("\u0631\u0627\u06cc\u06af\u0627\u0646", PaymentGatewayActivity.convertCurrency(0));
        // Rials are divided by ten and grouped by thousands: 12345670 gives 1,234,567. The String
        // form is checked alongside the int form.
        assertEquals("1,234,567 \u062a\u0648\u0645\u0627\u0646", PaymentGatewayActivity.convertCurrency("12345670"));
        // A negative amount keeps its sign, written after the digits.
        assertEquals("1,000- \u062a\u0648\u0645\u0627\u0646", PaymentGatewayActivity.convertCurrency(-10000));
    }
}
