// Stand-in for an app market's billing service, which can't be had here. It answers unpaid:
// billing supported, nothing owned, a purchase not paid. Only test code sets paidJson and paidSignature.
package market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import util.IabHelper;

public class MarketStandIn extends IInAppBillingService.Stub {
    public String paidJson;
    public String paidSignature;

    // Installs the market app into Robolectric: its package, its billing service for the bind intent, and this binder
    public static MarketStandIn install(int market) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(IabHelper.getMarketNamespace(market), "BillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(IabHelper.getBindAction(market)));
        MarketStandIn standIn = new MarketStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(service, standIn);
        return standIn;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Returns null, where the billing service answers with a Bundle holding RESPONSE_CODE and
        // the details list.
        return null;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // Puts no RESPONSE_CODE, which the real service sets. IabHelper's getInt reads the missing
        // key as 0, success.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("market.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Has no code and no lists, so IabHelper reads 0 and a null data list.
        return new Bundle(); // owns nothing
    }

    // Plays the market's purchase screen: answers the buyer's purchase request, if it made one
    public void answerPurchase(Activity buyer) {
        ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        if (request == null) {
            return;
        }
        Intent data = new Intent().putExtra("RESPONSE_CODE", this.paidJson == null ? 1 : 0);
        data.putExtra("INAPP_PURCHASE_DATA", this.paidJson).putExtra("INAPP_DATA_SIGNATURE", this.paidSignature);
        shadowOf(buyer).callOnActivityResult(request.requestCode, this.paidJson == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
}
