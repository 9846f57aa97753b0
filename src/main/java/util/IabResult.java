/*
 * Holds one response code. isSuccess is true only for 0, so IABHELPER_ERROR and every other market
 * code count as failure.
 */
package util;

// The outcome of a billing call: the market's response code, 0 being success
public class IabResult {
    int mResponse;

    public IabResult(int response) {
        this.mResponse = response;
    }

    public boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
