/*
 * Abstract in-app store interface. Init keeps the game activity for subclasses, which create the
 * store from a key and SKU list, report whether purchases can be made, handle activity results and
 * request purchases.
 */
package com.syrario.wds;

import android.content.Intent;

public abstract class UE3JavaStore {


	/**
	 * A single shared instance; nothing in this class assigns it.
	 */
	public static UE3JavaStore StoreSupport;

	protected MainGameActivity mGameActivity = null;


	public void Init(MainGameActivity InActivity)
	{
		mGameActivity = InActivity;	
	}

	public abstract void CreateStore(String publicKey,String[] SKUList,boolean[] restoreList);

	public abstract boolean CanMakePurchases();

	public abstract void OnAppActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void RequestPurchase(final String ProductID, final String timebase64str,final boolean isSubscription);
	
	public abstract void onDestroy();	
	
}
