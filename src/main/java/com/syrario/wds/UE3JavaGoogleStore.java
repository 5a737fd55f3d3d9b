/*
 * Connects the game to Google Play in-app billing through an IabHelper and sends purchase and
 * product results back to the game activity through its native callbacks. CreateStore must run
 * first. It builds the helper, and only a successful setup sets the connected flag and queries the
 * product list; before that, RequestPurchase fails at once. A purchase result reaches its listener
 * through the activity result that OnAppActivityResult hands to the helper. Consumables take an
 * extra asynchronous consume step, and the shared consume listener, not the purchase listener,
 * then reports them as complete.
 */
package com.syrario.wds;

import android.content.Intent;

import com.example.android.trivialdrivesample.util.Base64;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class UE3JavaGoogleStore extends UE3JavaStore
{
	//******Google Billing**************************
	private IabHelper mBillingHelper;
	/**
	 * Set only by a successful setup and cleared in onDestroy; it gates RequestPurchase and
	 * disposal.
	 */
	private boolean mIsConnected = false;
	
	static final int RC_CONSUMABLE = 10001;   //Arbitrary request code for purchase completion callback. 
	static final int RC_NONCONSUMABLE= 10002;

	private String ActualRequestedSku = "";
	private static final boolean UseTestSku = false;
	final String TestSku = "android.test.purchased"; 
	
	/**
	 * Shared by RequestPurchase and the inventory query, so a consume started from either place
	 * ends here.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedCallback;
	
	@Override
	public void Init(MainGameActivity InActivity)
	{
		super.Init(InActivity);
	}
	
	
	{
	// Built in an instance initializer, so it exists before Init or CreateStore runs. Both
	// branches report the purchase as complete with its SKU and payload; a failed consume differs
	// only in its log line.
	mConsumeFinishedCallback = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
            if (result.isSuccess()) 
            {
	            Logger.LogOut("INFO: Consume request success. Item available for purchase again.");
	            
            	String Payload = GetPurchasePayload(purchase);
            	
            	Logger.LogOut("purchase.getSku():" + purchase.getSku());
            	mGameActivity.NativeCallback_PurchaseComplete(true, purchase.getSku(), Payload);
 
            } 
            else 
            {
            	Logger.LogOut("ERROR: Could not successfully consume item. Will attempt again on next inventory update.");
            	String Payload = GetPurchasePayload(purchase);
            	
            	mGameActivity.NativeCallback_PurchaseComplete(true, purchase.getSku(), Payload);
            	
            }
        }
    };
	}

    /**
     * Packs the purchase into one string for the engine: developer payload, signature, and the
     * original JSON Base64-encoded from its bytes in the platform's default charset. For example,
     * payload "42" gives "orderID:42,digest:<signature>,base64Json:<encoded JSON>".
     */
    private String GetPurchasePayload(Purchase purchase)
    {
    	return "orderID:" + purchase.getDeveloperPayload() + ",digest:" +  purchase.getSignature() + ",base64Json:" + Base64.encode( purchase.getOriginalJson().getBytes());
    }
    
	@Override
	public void CreateStore(String ProductKey, final String[] ProductIDs, final boolean[] bConsumable)
	{
	   	// On failure this only logs and leaves mIsConnected false, so no product list is sent and
	   	// later purchase requests fail at once.
	   	IabHelper.OnIabSetupFinishedListener SetupCompleteCallback = new
	   	IabHelper.OnIabSetupFinishedListener() 
	   	{
        	public void onIabSetupFinished(IabResult result) 
	      	{
        		if (!result.isSuccess()) 
	         	{
        			// Oh noes, there was a problem.
        			Logger.LogOut("Problem setting up In-app Billing: " + result);
               	}
               	else
               	{
               		// Hooray, IAB is fully set up!  
	               	Logger.LogOut("Successfully connected to the In-App Billing service!");
	               	mIsConnected = true;

	               	UpdateProductList(ProductIDs, bConsumable);
	        }
	        }
		}; 

	   	//Kick-off setup of In-App Billing.
	   	Logger.LogOut("startSetup In-app Billing:");
		mBillingHelper = new IabHelper(mGameActivity, ProductKey);
		mBillingHelper.startSetup(SetupCompleteCallback);
	}
	
	@Override
	public boolean CanMakePurchases()
	{
		// Returns true whether or not setup has finished; a missing connection is caught in
		// RequestPurchase instead.
		return true;
	}
	
	@Override
	public void RequestPurchase(String Product, String OrderID, boolean bConsume)
	{
		int RequestCode = bConsume ? RC_CONSUMABLE : RC_NONCONSUMABLE;
		// The engine's order ID doubles as the developer payload: it is sent with the purchase and
		// must come back unchanged for the purchase to count.
		String DevPayload = OrderID;
	
	   	// Callback for when a purchase is finished
		IabHelper.OnIabPurchaseFinishedListener PurchaseFinishedCallback = new IabHelper.OnIabPurchaseFinishedListener() 
		{
        	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	        {
        		// A failed flow reports the requested product ID with an empty payload and does
        		// not read the Purchase.
        		if (result.isFailure())
	         	{
        			Logger.LogOut("Error purchasing: " + result);
	        		//Report Purchase as failed
        			mGameActivity.NativeCallback_PurchaseComplete( false, Product, "");
        			Logger.LogOut("After call to NativeCallback_PurchaseComplete.");
        		}
        		else if (DevPayload.equals(purchase.getDeveloperPayload()))
        		{
        			// Consumables are not reported here; mConsumeFinishedCallback reports them
        			// once consumeAsync ends.
        			if (bConsume)
        			{
        				Logger.LogOut("INFO: Purchase Success. Requesting Item be consumed.");
	  	    			mBillingHelper.consumeAsync(purchase, mConsumeFinishedCallback);
        			}
        			else
        			{
        				Logger.LogOut("INFO: Purchase Successful!");
        				
        				String Payload = GetPurchasePayload(purchase);

	        			mGameActivity.NativeCallback_PurchaseComplete(true, purchase.getSku(), Payload);
        			}
        		}
			    else 
			    {
			    	Logger.LogOut("ERROR: Developer payload returned incorrect!*****");
			    	Logger.LogOut("Expected DevPayload: " + DevPayload);
			    	Logger.LogOut("Received DevPayload: " + purchase.getDeveloperPayload());
			    	// A payload mismatch reports failure under the SKU of the returned purchase,
			    	// not the requested product.
			    	mGameActivity.NativeCallback_PurchaseComplete( false, purchase.getSku(), "");
	        	}
               
	        }
	    };
		
	    if (mIsConnected == true)
		{
			Logger.LogOut("Requesting purchase of item " + Product);
			mBillingHelper.launchPurchaseFlow(mGameActivity,  Product, RequestCode,  PurchaseFinishedCallback, DevPayload);
		}
		else
		{
			Logger.LogOut("No connection to In App Service. Cannot complete UE3JavaIabPurchase request!");
			// Without a connection, the third argument is the order ID, where the other failures
			// pass an empty string.
			mGameActivity.NativeCallback_PurchaseComplete( false, Product,  OrderID);
		}
	}
	
	
	    
	/**
	 * bConsumable must be indexed like ProductIDs and be at least as long, since the callback
	 * reads it by the same index.
	 */
	private void UpdateProductList(String[] ProductIDs, final boolean[] bConsumable)
	{
		final List<String> theSkuList = new ArrayList<String>();		
		for (int Product = 0; Product < ProductIDs.length; Product++)
		{
	   		theSkuList.add(ProductIDs[Product]);
   		}
		
   		IabHelper.QueryInventoryFinishedListener InventoryQueryCallback = new IabHelper.QueryInventoryFinishedListener()
		{
			// Listener that's called when we finish querying the items and subscriptions we own
			public void onQueryInventoryFinished(IabResult result, Inventory inv) 
		    {
				if (result.isFailure())
				{
					Logger.LogOut("ERROR: Failed to build list of purchasable products!");
				}
		        else
		        {	        			            
			   	   	// The arrays are sized for every requested SKU but filled only for SKUs the
			   	   	// store has details for, packed at the front. For example, SKUs A, B, C with
			   	   	// no details for B give ids {A, C, null} and ProductNum 2, so only the first
			   	   	// ProductNum entries are valid.
			   	   	String ids[] = new String[theSkuList.size()];
		        	String names[] = new String[theSkuList.size()];
		        	String descriptions[] = new String[theSkuList.size()];
		        	String prices[] = new String[theSkuList.size()];
		    
		    		int ProductNum = 0;
		    		Logger.LogOut("INFO: Product inventory received from store:");
			        for (int i = 0; i < theSkuList.size(); i++)
			        {
			        	String sku = theSkuList.get(i);
			        	if (inv.hasDetails(sku))
			        	{
				        	ids[ProductNum] = sku;
				        	names[ProductNum] = inv.getSkuDetails(sku).getTitle();
				        	descriptions[ProductNum] = inv.getSkuDetails(sku).getDescription();
				        	prices[ProductNum] = inv.getSkuDetails(sku).getPrice();
				        	
				        	Logger.LogOut("***********Product: " + ids[ProductNum] + ", Name: " + names[ProductNum] + ", Cost: " + prices[ProductNum]);
		    	   			ProductNum++;
			        	}
			        	
			        	// A consumable still owned from an earlier purchase is consumed now, and
			        	// its consume callback reports it to the engine as a completed purchase.
			        	if (bConsumable[i] && inv.hasPurchase(sku))
				        {
				        	Logger.LogOut("Found unconsumed consumable. Attempting to consume: " + sku);
				        	mBillingHelper.consumeAsync(inv.getPurchase(sku), mConsumeFinishedCallback);
				        }
			        }
			        mGameActivity.NativeCallback_ProcessProductList(ProductNum, ids, names, descriptions, prices);
		        }
		    }
		};

		//Request a list of the product inventory from Google.
		//This call will trigger the QueryInventoryFinishedListener when complete.
		mBillingHelper.queryInventoryAsync(true, theSkuList, InventoryQueryCallback);
	}
	
	
	/**
	 * Joins the fixed "USERNAME" prefix and the product with a dot, so product "gem_pack" gives
	 * "USERNAME.gem_pack".
	 */
	private String GeneratePayload( String Product)
	{
		String userName = "USERNAME"; 
		String payload = userName + "." + Product; 
		Logger.LogOut("Generated Payload: " + payload);
		return payload;
	}
	
	   @Override
	   public void OnAppActivityResult (int requestCode, int resultCode, Intent data)
	   {
		      // Pass on the activity result to the helper for handling, if it exists.
		      if (mBillingHelper != null)
		      {
		          mBillingHelper.handleActivityResult(requestCode, resultCode, data);
		      }
	   }
	   
	   @Override
	   public void onDestroy()
	   {
		   // Disposal happens only after a successful setup. The helper is then nulled, so a later
		   // activity result is not forwarded to it.
		   if (mIsConnected == true)
		   {
		       if (mBillingHelper != null) 
		       {
		    	   mBillingHelper.dispose();
		    	   mBillingHelper = null;
		    	   mIsConnected = false;
		       }
		   }
	   }
	   


}
