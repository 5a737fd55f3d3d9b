/*
 * Tests the activity's store callbacks against the billing helper under Robolectric. Each test
 * launches the activity and sets billing state through IabHelper's test hooks. It then calls a
 * JavaCallback_* method and checks the NativeCallback_* lines from engineCalls and the helper's or
 * game's log lines. storeWith creates a store and clears the log, so later assertions see only
 * what follows. payload rebuilds the text the activity reports for a completed purchase.
 */
package com.syrario.wds;

import static com.syrario.wds.GameStart.engineCalls;
import static com.syrario.wds.GameStart.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.Base64;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The store, through the engine's JavaCallback_* calls. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static MainGameActivity storeWith(String... skus) {
        MainGameActivity activity = launch();
        boolean[] consumable = new boolean[skus.length];
        // A sku is consumable exactly when it starts with "gem": storeWith("gem2", "shield")
        // passes {true, false}.
        for (int i = 0; i < skus.length; i++) {
            consumable[i] = skus[i].startsWith("gem");
        }
        activity.JavaCallback_CreateStore("key", skus, consumable);
        // Clearing the log here keeps the store's own setup calls out of what the test later
        // asserts on.
        ShadowLog.reset();
        return activity;
    }

    static String payload(Purchase p) {
        // For developer payload "A1" this gives "orderID:A1,digest:" plus the purchase's
        // signature, then ",base64Json:" plus the Base64 of its JSON.
        return "orderID:" + p.getDeveloperPayload() + ",digest:" + p.getSignature() + ",base64Json:" + Base64.encode(p.getOriginalJson().getBytes());
    }

    @Test
    public void createStoreListsTheKnownProductsAndConsumesLeftovers() {
        IabHelper.putSkuDetailsForTest("gem1", "Gems", "A bag of gems", "$1.00");
        IabHelper.putSkuDetailsForTest("sword", "Sword", "A sword", "$2.00");
        Purchase leftover = new Purchase("gem1", "A1", "order.1");
        IabHelper.putPurchaseForTest(leftover);
        MainGameActivity activity = launch();
        ShadowLog.reset();
        // "unknown" has no details, so the list reports 2 products while its arrays keep three
        // slots, the last left null. The leftover gem1 purchase is reported as complete before the
        // list.
        activity.JavaCallback_CreateStore("key", new String[] {"gem1", "unknown", "sword"}, new boolean[] {true, true, false});
        assertEquals(List.of(
                "NativeCallback_PurchaseComplete true gem1 " + payload(leftover),
                "NativeCallback_ProcessProductList 2 [gem1, sword, null] [Gems, Sword, null] [A bag of gems, A sword, null] [$1.00, $2.00, null]"),
                engineCalls());
        assertTrue(activity.JavaCallback_CanMakePurchases());
    }

    @Test
    public void purchasesAreUnpaidUnlessMarkedPaid() {
        MainGameActivity activity = storeWith("gem2", "shield");
        activity.JavaCallback_RequestPurchase("gem2", "B7", true);
        // gem2 was not marked paid, so the helper answers cancelled and the engine gets false with
        // an empty payload.
        assertEquals(List.of("NativeCallback_PurchaseComplete false gem2 "), engineCalls());

        // A null payload makes the helper answer with the one passed in, so the order ids B8 and
        // B9 come back.
        IabHelper.setPaidForTest("gem2", null);
        IabHelper.setPaidForTest("shield", null);
        ShadowLog.reset();
        activity.JavaCallback_RequestPurchase("gem2", "B8", true);
        activity.JavaCallback_RequestPurchase("shield", "B9", false);
        List<String> calls = engineCalls();
        assertEquals(2, calls.size());
        // Only the prefix is checked because the signature hashes JSON holding the purchase time,
        // which changes per run.
        assertTrue(calls.get(0).startsWith("NativeCallback_PurchaseComplete true gem2 orderID:B8,digest:"));
        assertTrue(calls.get(1).startsWith("NativeCallback_PurchaseComplete true shield orderID:B9,digest:"));
        // Only the consumable was consumed.
        assertTrue(StartupTest.logs("logger_ExampleStudio").contains("INFO: Consume request success. Item available for purchase again."));
        assertTrue(StartupTest.logs("logger_ExampleStudio").contains("INFO: Purchase Successful!"));
    }

    @Test
    public void aDifferentDeveloperPayloadFailsThePurchase() {
        MainGameActivity activity = storeWith("gem3");
        // The helper answers with this payload instead of C1, and the activity reports that
        // purchase as failed.
        IabHelper.setPaidForTest("gem3", "someone else's");
        activity.JavaCallback_RequestPurchase("gem3", "C1", true);
        assertEquals(List.of("NativeCallback_PurchaseComplete false gem3 "), engineCalls());
    }

    @Test
    public void withoutAConnectionThePurchaseFailsWithItsOrder() {
        MainGameActivity activity = launch();
        ShadowLog.reset();
        // No store was created here, and unlike the unpaid case the failure carries the order id
        // D1 as its payload.
        activity.JavaCallback_RequestPurchase("gem4", "D1", true);
        assertEquals(List.of("NativeCallback_PurchaseComplete false gem4 D1"), engineCalls());
    }

    @Test
    public void chargePageRequestsAConsumablePurchaseOnlyWithBothKeys() {
        MainGameActivity activity = storeWith("gem5");
        // This text has goodsID but no gameOrderID, so nothing reaches the engine.
        activity.JavaCallback_ShowChargePage("goodsID:gem5:price:6");
        assertTrue(engineCalls().isEmpty());
        IabHelper.setPaidForTest("gem5", null);
        activity.JavaCallback_ShowChargePage("goodsID:gem5:gameOrderID:E1");
        assertTrue(engineCalls().get(0).startsWith("NativeCallback_PurchaseComplete true gem5 orderID:E1,"));
        assertTrue(StartupTest.logs("logger_ExampleStudio").contains("INFO: Consume request success. Item available for purchase again."));
    }

    @Test
    public void activityResultsReachTheBillingHelper() {
        MainGameActivity activity = storeWith("gem6");
        activity.JavaCallback_RequestPurchase("gem6", "F1", true);
        // The purchase flow recorded request code 10001, so 10002 finds no purchase waiting and
        // 10001 does.
        activity.onActivityResult(10002, Activity.RESULT_OK, null);
        activity.onActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals(List.of("handleActivityResult 10002 false", "handleActivityResult 10001 true"),
                StartupTest.logs("IabHelper").subList(1, 3));
        // Delivering results must not dispose of the helper, or its next call would throw.
        assertFalse(StartupTest.logs("IabHelper").contains("dispose"));
    }
}
