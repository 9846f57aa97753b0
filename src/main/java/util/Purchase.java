/*
 * Reads productId and purchaseToken from the market's purchase JSON and keeps the JSON and
 * signature unchanged. Text that is not a JSON object makes the constructor throw JSONException,
 * which verifyPurchase turns into null.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the market reports it: its JSON and the market's signature over it
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString gives "" for a missing key, so such a purchase is filed under the SKU "".
        this.mSku = o.optString("productId");
        this.mToken = o.optString("purchaseToken");
        this.mOriginalJson = json;
        this.mSignature = signature;
    }

    public String getSku() {
        return this.mSku;
    }

    public String getToken() {
        return this.mToken;
    }

    public String getOriginalJson() {
        return this.mOriginalJson;
    }

    public String getSignature() {
        return this.mSignature;
    }
}
