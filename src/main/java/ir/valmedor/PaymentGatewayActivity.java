/*
 * Runs one in-app purchase through a store billing helper and returns the outcome to the activity
 * that started it. onCreate reads the "sku" and "market" extras and calls purchase. purchase shows
 * a spinner and then calls initInAppPurchase, which builds and sets up the IabHelper only once and
 * runs a callback when setup ends. That callback either reports why billing is unavailable,
 * finishes an already owned purchase, or launches the purchase flow. The flow's result comes back
 * through onActivityResult and mPurchaseFinishedListener, and complete hands the purchase data
 * back with RESULT_OK. Every other path finishes with RESULT_CANCELED.
 */
package ir.valmedor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

public class PaymentGatewayActivity extends Activity {
    private static final String TAG = "PAYMENT_GATEWAY_ACTIVITY";
    /**
     * These two are static, so all instances share them; toastLongPeriod uses them to tell whether
     * a toast is still on screen and what it says.
     */
    private static String mLastToastMsg = null;
    private static Toast toast = null;
    static final int LOGIN_REQUEST = 4798;
    static final int RC_REQUEST = 123458;
    IabHelper mHelper;
    int market;
    /**
     * This sku is used when the starting intent has no "sku" extra.
     */
    String sku = "Widget504SKU";
    /**
     * On success, the purchase completes only if its sku matches the one requested; a purchase for
     * any other sku leaves the activity open, with no result set.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                PaymentGatewayActivity.this.toastLongPeriod("\u062e\u0631\u06cc\u062f \u0646\u0627\u0645\u0648\u0641\u0642!");
                PaymentGatewayActivity.this.setResult(RESULT_CANCELED);
                PaymentGatewayActivity.this.finish();
                return;
            }
            if (purchase.getSku().equals(PaymentGatewayActivity.this.sku)) {
                PaymentGatewayActivity.this.complete(purchase);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        inAppPurchase();
    }

    private void inAppPurchase() {
        if (getIntent().hasExtra("sku")) {
            this.sku = getIntent().getStringExtra("sku");
        }
        // If the "market" extra is missing, market 2 is used; it picks the public key, the store
        // package and the billing permission checked below.
        this.market = getIntent().getIntExtra("market", 2);
        purchase(null);
    }

    private void initInAppPurchase(final Runnable runAfter) {
        // The helper is built only once, so later calls go straight to runAfter. A failed setup
        // clears it back to null, which both the callback in purchase and onActivityResult take as
        // the sign that billing is unavailable.
        if (this.mHelper == null) {
            // Market codes: 2 = Cafe Bazaar, 4 = Myket, 6 = Avval Market
            String key = null;
            if (this.market == 2) {
                key = "YOUR_CAFEBAZAAR_PUBLIC_KEY";
            } else if (this.market == 4) {
                key = "YOUR_MYKET_PUBLIC_KEY";
            } else if (this.market == 6) {
                key = "YOUR_AVVALMARKET_PUBLIC_KEY";
            }
            // Markets other than 2, 4 and 6 reach this point with a null key.
            this.mHelper = new IabHelper(key, this);
            this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        PaymentGatewayActivity.this.mHelper = null;
                    }
                    // runAfter runs whether setup succeeded or not, so it must check mHelper
                    // itself.
                    if (runAfter != null) {
                        runAfter.run();
                    }
                }
            }, this.market);
        } else if (runAfter != null) {
            runAfter.run();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here releases the helper's link to the store, and nulling it keeps later code
        // from using a disposed helper.
        if (this.mHelper != null) {
            this.mHelper.dispose();
        }
        this.mHelper = null;
    }

    /**
     * The view argument is never read. The spinner cannot be cancelled by the user; it is
     * dismissed only in the callbacks below.
     */
    public void purchase(View v) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("\u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f...");
        pd.setCancelable(false);
        pd.show();
        initInAppPurchase(new Runnable() {
            @Override
            public void run() {
                // A null helper means setup failed. If the store app is missing, the user is sent
                // to its site. If the store is present but this app lacks its billing permission,
                // the installer is opened on this app's own APK. Either way the activity then
                // cancels.
                if (PaymentGatewayActivity.this.mHelper == null) {
                    pd.dismiss();
                    String marketNS = IabHelper.getMarketNamespace(PaymentGatewayActivity.this.market);
                    if (!PaymentGatewayActivity.this.appInstalledOrNot(marketNS)) {
                        PaymentGatewayActivity.this.toastLongPeriod("\u0622\u062e\u0631\u06cc\u0646 \u0646\u0633\u062e\u0647 \u0627\u067e \u0627\u0633\u062a\u0648\u0631 \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a! \u0644\u0637\u0641\u0627 \u0622\u0646\u0631\u0627 \u0646\u0635\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f");
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(PaymentGatewayActivity.this.market == 2 ? "http://cafebazaar.ir" : PaymentGatewayActivity.this.market == 4 ? "http://myket.ir" : PaymentGatewayActivity.this.market == 6 ? "http://avvalmarket.ir" : ""));
                        try {
                            PaymentGatewayActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            PaymentGatewayActivity.this.toastLongPeriod("\u0634\u0631\u062d \u062e\u0637\u0627: " + e.getMessage());
                        }
                    } else {
                        String permission = PaymentGatewayActivity.this.market == 2 ? "com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR" : PaymentGatewayActivity.this.market == 4 ? "ir.mservices.market.BILLING" : PaymentGatewayActivity.this.market == 6 ? "com.hrm.android.market.permission.PAY_THROUGH_MARKET" : "";
                        if (PaymentGatewayActivity.this.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            PaymentGatewayActivity.this.toastLongPeriod("\u0645\u062c\u0648\u0632 \u062e\u0631\u06cc\u062f \u0627\u0632 \u0628\u0627\u0632\u0627\u0631 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f!\n\u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u06cc\u06a9\u0628\u0627\u0631 \u062f\u06cc\u06af\u0631 \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f \u0634\u0627\u06cc\u062f \u0645\u0634\u06a9\u0644 \u0628\u0631\u0637\u0631\u0641 \u06af\u0631\u062f\u062f");
                            // Offer to reinstall this app's own APK
                            Intent newApk = new Intent("android.intent.action.VIEW");
                            // getPackageCodePath is the path of the installed APK, so this
                            // installer intent reinstalls the same package.
                            newApk.setDataAndType(Uri.fromFile(new File(PaymentGatewayActivity.this.getPackageCodePath())), "application/vnd.android.package-archive");
                            newApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PaymentGatewayActivity.this.startActivity(newApk);
                        }
                    }
                    PaymentGatewayActivity.this.setResult(RESULT_CANCELED);
                    PaymentGatewayActivity.this.finish();
                    return;
                }
                PaymentGatewayActivity.this.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        pd.dismiss();
                        // A query that fails cancels the purchase with a message instead of
                        // launching the flow.
                        if (result.isSuccess()) {
                            // A sku that is already owned completes at once without opening the
                            // purchase flow.
                            if (inv.hasPurchase(PaymentGatewayActivity.this.sku)) {
                                Purchase ownedPurchase = inv.getPurchase(PaymentGatewayActivity.this.sku);
                                PaymentGatewayActivity.this.toastLongPeriod("\u0627\u06cc\u0646 \u0627\u0639\u062a\u0628\u0627\u0631 \u0642\u0628\u0644\u0627 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a.");
                                PaymentGatewayActivity.this.complete(ownedPurchase);
                                return;
                            }
                            // RC_REQUEST tags this flow so that onActivityResult can pass its
                            // result to the helper, which then calls mPurchaseFinishedListener.
                            PaymentGatewayActivity.this.mHelper.launchPurchaseFlow(PaymentGatewayActivity.this, PaymentGatewayActivity.this.sku, PaymentGatewayActivity.RC_REQUEST, PaymentGatewayActivity.this.mPurchaseFinishedListener);
                            return;
                        }
                        PaymentGatewayActivity.this.toastLongPeriod("\u0644\u0637\u0641\u0627 \u0642\u0628\u0644 \u0627\u0632 \u062e\u0631\u06cc\u062f \u062f\u0631 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u062f\u0631 \u06a9\u0627\u0641\u0647 \u0628\u0627\u0632\u0627\u0631 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f");
                        PaymentGatewayActivity.this.setResult(RESULT_CANCELED);
                        PaymentGatewayActivity.this.finish();
                    }
                });
            }
        });
    }

    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_REQUEST) {
            // If the helper is gone when the purchase result arrives, it is set up again and the
            // same result is handled once more after setup.
            if (this.mHelper == null) {
                initInAppPurchase(new Runnable() {
                    @Override
                    public void run() {
                        PaymentGatewayActivity.this.onActivityResult(requestCode, resultCode, data);
                    }
                });
            } else if (this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        } else if (requestCode == LOGIN_REQUEST) {
            inAppPurchase();
        }
    }

    /**
     * The caller gets the sku, token, original JSON and signature as extras for its own use; this
     * class does not check them.
     */
    private void complete(Purchase purchase) {
        Intent intent = new Intent();
        intent.putExtra("sku", purchase.getSku());
        intent.putExtra("purchase_token", purchase.getToken());
        intent.putExtra("original_json", purchase.getOriginalJson());
        intent.putExtra("signature", purchase.getSignature());
        setResult(RESULT_OK, intent);
        finish();
    }

    // Converts an amount in rials to a comma-grouped toman string
    public static String convertCurrency(int price) {
        // Amounts are in rials and are divided by 10 to give tomans; a value of 0 returns a fixed
        // string instead of a number.
        boolean negative = false;
        String result = "";
        if (price == 0) {
            result = "\u0631\u0627\u06cc\u06af\u0627\u0646";
        } else {
            if (price < 0) {
                negative = true;
                price = -price;
            }
            // groups holds one slot per block of up to three digits. For 12345670 rials the toman
            // text is "1234567", which has 7 digits, so there are (6/3)+1 = 3 slots.
            String[] groups = new String[((String.valueOf(price / 10).length() - 1) / 3) + 1];
            // Digits are cut from the right in steps of three. For "1234567", i=6 takes "567", i=3
            // takes "234" and i=0 takes "1", which joins to "1,234,567". Amounts from 1 to 9 rials
            // give "0".
            for (int i = String.valueOf(price / 10).length() - 1; i >= 0; i -= 3) {
                groups[i / 3] = String.valueOf(price / 10).substring(Math.max(i - 2, 0), i + 1);
            }
            // For a negative amount the minus sign goes after the digits and before the currency
            // word.
            result = TextUtils.join(",", groups) + (negative ? "-" : "") + " \u062a\u0648\u0645\u0627\u0646";
        }
        return result;
    }

    /**
     * A non-numeric string throws NumberFormatException.
     */
    public static String convertCurrency(String priceStr) {
        return convertCurrency(Integer.parseInt(priceStr));
    }

    private void toastLongPeriod(String msg) {
        // A new toast is shown if none exists or the last one is gone. While one is visible, a
        // different message replaces it, and the same message is skipped so repeats do not pile
        // up.
        if (toast == null || !toast.getView().isShown()) {
            mLastToastMsg = msg;
            toast = makeToast(this, msg, Toast.LENGTH_LONG);
        } else if (!msg.equals(mLastToastMsg)) {
            toast.cancel();
            mLastToastMsg = msg;
            toast = makeToast(this, msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * The toast is shown before it is returned, and the caller keeps it so it can later check
     * whether it is visible or cancel it.
     */
    public Toast makeToast(Context context, String msg, int duration) {
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
        return toast;
    }
}
