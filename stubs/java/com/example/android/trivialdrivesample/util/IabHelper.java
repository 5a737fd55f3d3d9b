/*
 * Part of the in-app billing stand-in: billing is not rebuilt here. The service is always there,
 * and it sells nothing: a purchase answers unpaid unless a test itself marked that sku paid
 * (IabHelper.setPaidForTest). Product details and owned purchases are only those that a test put
 * in (IabHelper.putSkuDetailsForTest, putPurchaseForTest).
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** What the billing service knows: product details and owned purchases. */
    private static final Inventory sStore = new Inventory();
    /** Skus that a test marked paid, with the payload to answer with (null: the one passed in). */
    private static final Map<String, String> sPaid = new HashMap<String, String>();

    private boolean mDisposed = false;
    private int mRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The key would check the store's signatures; this stand-in's purchases are its own. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the store lists this product. */
    public static void putSkuDetailsForTest(String sku, String title, String description, String price) {
        sStore.addSkuDetails(new SkuDetails(sku, title, description, price));
    }

    /** For tests only: the user owns this purchase. */
    public static void putPurchaseForTest(Purchase purchase) {
        sStore.addPurchase(purchase);
    }

    /** For tests only: buying this sku succeeds, answering with payload (null: the one passed in). */
    public static void setPaidForTest(String sku, String payload) {
        sPaid.put(sku, payload);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        for (String sku : moreSkus) {
            if (querySkuDetails && sStore.hasDetails(sku)) {
                inventory.addSkuDetails(sStore.getSkuDetails(sku));
            }
            if (sStore.hasPurchase(sku)) {
                inventory.addPurchase(sStore.getPurchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        Log.i(TAG, "launchPurchaseFlow " + sku + " " + requestCode);
        mRequestCode = requestCode;
        if (!sPaid.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not paid: " + sku), null);
            return;
        }
        String payload = sPaid.get(sku) != null ? sPaid.get(sku) : extraData;
        Purchase purchase = new Purchase(sku, payload, "order." + System.currentTimeMillis());
        sStore.addPurchase(purchase);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** True when a purchase flow of this helper was waiting for requestCode. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean waiting = requestCode == mRequestCode;
        Log.i(TAG, "handleActivityResult " + requestCode + " " + waiting);
        if (waiting) {
            mRequestCode = -1;
        }
        return waiting;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkNotDisposed();
        if (!sStore.hasPurchase(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not owned: " + purchase.getSku()));
            return;
        }
        sStore.erasePurchase(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void dispose() {
        Log.i(TAG, "dispose");
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }
}
