/*
 * Binds to a market app's in-app billing service and wraps its calls. startSetup binds by an
 * intent built from the market number, and onServiceConnected stores the binder in mService and
 * reports whether version 3 billing works. Only after that success may queryInventoryAsync or
 * launchPurchaseFlow run, since both call mService directly. A purchase is started for a result,
 * and the caller's activity must pass its onActivityResult to handleActivityResult, which matches
 * the pending request and reports it once. Every purchase, owned or new, counts only after
 * verifyPurchase checks its signature; dispose unbinds.
 */
package util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// In-app billing version 3 through the market app's bound service
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The market could not be asked, or its answer did not hold
    public static final int IABHELPER_ERROR = -1000;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Base64 of an X.509 RSA public key, decoded again on each verifyPurchase call.
     */
    String mPublicKey;
    Context mContext;
    /**
     * Null until onServiceConnected runs, and again after the service disconnects; calls made
     * while it is null throw and are reported as IABHELPER_ERROR.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * The request code and listener of the purchase waiting for its result; a null listener means
     * none is pending.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(String base64PublicKey, Context context) {
        this.mPublicKey = base64PublicKey;
        // Keeps the application context, so the binding and the stored context are not tied to an
        // activity that may be destroyed.
        this.mContext = context.getApplicationContext();
    }

    // The market app's package: 2 = Cafe Bazaar, 4 = Myket, 6 = Avval Market
    public static String getMarketNamespace(int market) {
        return market == 2 ? "com.farsitel.bazaar" : market == 4 ? "ir.mservices.market" : market == 6 ? "com.hrm.android.market" : "";
    }

    public static String getBindAction(int market) {
        // Market 2 binds with an action whose prefix differs from its package; the other markets
        // build the action from their package name.
        return (market == 2 ? "ir.cafebazaar.pardakht" : getMarketNamespace(market)) + ".InAppBillingService.BIND";
    }

    public void startSetup(final OnIabSetupFinishedListener listener, int market) {
        Intent intent = new Intent(getBindAction(market)).setPackage(getMarketNamespace(market));
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Any exception from the remote call becomes IABHELPER_ERROR, so the listener
                    // always gets a result once the service connects.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // If no installed service answers the intent, or binding fails, the listener is called at
        // once, before startSetup returns. Otherwise it is called later from onServiceConnected.
        if (this.mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty() || !this.mContext.bindService(intent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
            this.mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    public void dispose() {
        if (this.mServiceConn != null) {
            // Unbinds only when a connection was made. A setup that failed to bind has already
            // cleared mServiceConn.
            this.mContext.unbindService(this.mServiceConn);
        }
        this.mServiceConn = null;
    }

    // Asks the market for the owned purchases off the main thread and answers on the main thread
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(() -> {
            final Inventory inv = new Inventory();
            int response;
            try {
                // The null continuation token asks for the first set of owned items.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                response = owned.getInt("RESPONSE_CODE");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A missing data list leaves the inventory empty but keeps the market's response
                // code; a missing signature list with data present throws and becomes
                // IABHELPER_ERROR.
                for (int i = 0; data != null && i < data.size(); i++) {
                    Purchase purchase = verifyPurchase(data.get(i), signatures.get(i));
                    // A purchase failing verification is dropped without changing the response
                    // code, so a success can come with fewer items than the market listed.
                    if (purchase != null) {
                        inv.mPurchaseMap.put(purchase.getSku(), purchase);
                    }
                }
            } catch (Exception e) {
                response = IABHELPER_ERROR;
            }
            final IabResult result = new IabResult(response);
            // The result is posted to the main looper, so the listener runs on the main thread
            // even though the work ran on this worker thread.
            new Handler(Looper.getMainLooper()).post(() -> listener.onQueryInventoryFinished(result, inv));
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        int response;
        try {
            Bundle buy = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The request code and listener are stored before the purchase screen starts, so
                // handleActivityResult can recognise its answer.
                this.mRequestCode = requestCode;
                this.mPurchaseListener = listener;
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            // An exception, such as mService being null or the bundle holding no buy intent,
            // clears any pending listener and reports IABHELPER_ERROR with no purchase.
            this.mPurchaseListener = null;
            response = IABHELPER_ERROR;
        }
        // Reached only on failure. A market code other than 0 goes to the listener at once, with a
        // null purchase.
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no purchase is pending, so the caller
        // can handle its own results.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        // The listener is cleared before it is called, so a second delivery of the same result
        // returns false.
        this.mPurchaseListener = null;
        // A result with no RESPONSE_CODE extra counts as 0.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK ? verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
        // Success needs a verified purchase. RESULT_OK with code 0 but a bad signature, or
        // RESULT_CANCELED with code 0, reports IABHELPER_ERROR; code 1 reports 1.
        listener.onIabPurchaseFinished(new IabResult(purchase == null && response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response), purchase);
        return true;
    }

    // A purchase whose signature fails the check against the public key, or a key that can't be read, is not paid
    Purchase verifyPurchase(String json, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call; a key that cannot be parsed throws into
            // the empty catch below.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.mPublicKey, Base64.DEFAULT))));
            sig.update(json.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                // Purchase parses the JSON here; text that is not a JSON object throws, and the
                // purchase is treated as unverified.
                return new Purchase(json, signature);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
