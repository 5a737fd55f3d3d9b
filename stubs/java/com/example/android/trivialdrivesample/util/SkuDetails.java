/*
 * Part of the in-app billing stand-in: billing is not rebuilt here. The service is always there,
 * and it sells nothing: a purchase answers unpaid unless a test itself marked that sku paid
 * (IabHelper.setPaidForTest). Product details and owned purchases are only those that a test put
 * in (IabHelper.putSkuDetailsForTest, putPurchaseForTest).
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public SkuDetails(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
