/*
 * Part of the in-app billing stand-in: billing is not rebuilt here. The service is always there,
 * and it sells nothing: a purchase answers unpaid unless a test itself marked that sku paid
 * (IabHelper.setPaidForTest). Product details and owned purchases are only those that a test put
 * in (IabHelper.putSkuDetailsForTest, putPurchaseForTest).
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
