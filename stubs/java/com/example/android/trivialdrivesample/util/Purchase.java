/*
 * Part of the in-app billing stand-in: billing is not rebuilt here. The service is always there,
 * and it sells nothing: a purchase answers unpaid unless a test itself marked that sku paid
 * (IabHelper.setPaidForTest). Product details and owned purchases are only those that a test put
 * in (IabHelper.putSkuDetailsForTest, putPurchaseForTest).
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    /** The purchase record as JSON, signed with the SHA-256 digest of that JSON. */
    public Purchase(String sku, String developerPayload, String orderId) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        try {
            mOriginalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", developerPayload).toString();
            mSignature = Base64.encode(MessageDigest.getInstance("SHA-256")
                    .digest(mOriginalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
