/*
 * Part of the in-app billing stand-in: billing is not rebuilt here. The service is always there,
 * and it sells nothing: a purchase answers unpaid unless a test itself marked that sku paid
 * (IabHelper.setPaidForTest). Product details and owned purchases are only those that a test put
 * in (IabHelper.putSkuDetailsForTest, putPurchaseForTest).
 */
package com.example.android.trivialdrivesample.util;

public class Base64 {
    /** Standard Base64 with padding. */
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
