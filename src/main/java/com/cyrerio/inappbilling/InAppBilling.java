/*
 * Connects SNB requests to Google Play in-app billing through IabHelper, and answers each one by
 * sending a new SNBRequest back under the same namespace. onCreate stores the activity and
 * registers the singleton as the SNB listener. receiveSNBRequest then dispatches on sAction to
 * initialize, queryInventory, queryMetaData, requestProductPurchase or consumeProduct. initialize
 * must come first because it creates mHelper, which every other call uses. Its setup is
 * asynchronous, and onIsInitialized is sent only when setup succeeds. Purchase results return
 * through the host activity passing onActivityResult into handleActivityResult, so IabHelper can
 * deliver the outcome to mPurchaseFinishedListener.
 */
package com.cyrerio.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyrerio.inappbilling.util.IabHelper;
import com.cyrerio.inappbilling.util.IabResult;
import com.cyrerio.inappbilling.util.Inventory;
import com.cyrerio.inappbilling.util.Purchase;
import com.cyrerio.inappbilling.util.SkuDetails;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBListenerInterface;
import com.cyrerio.snb.SNBRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppBilling implements SNBListenerInterface
{
	public static final String LOG_TAG = "INAPPBILLING-JAVA";
	public static final String NAMESPACE = "com.cyrerio.inappbilling";
	public static final Boolean DEBUG = Boolean.FALSE;
	public static final int IAB_VERSION = 3;
	/**
	 * Created on the first getInstance call and kept afterwards; every request handler routes
	 * through this one object, so activity and mHelper are shared by all of them.
	 */
	static private InAppBilling instance = null;
	/**
	 * Both log and logE write only when DEBUG is true; with DEBUG false, the errors caught below
	 * leave no trace at all.
	 */
	public void log( String sMessage ) { if( DEBUG ) Log.d( LOG_TAG, "InAppBilling: " + sMessage ); }
	public void logE( String sMessage ) { if( DEBUG ) Log.e( LOG_TAG, "InAppBilling: " + sMessage ); }
	public static InAppBilling getInstance()
	{
		if( instance == null )
		{
			instance = new InAppBilling();
		}
		return instance;
	}
	
	private InAppBilling() {}
	/**
	 * Set by onCreate and null until then; it is the context for IabHelper and the parent activity
	 * of the purchase flow.
	 */
	protected Activity activity;
	public void onCreate( Activity activity, Bundle savedInstanceState )
	{
		log( "onCreate(" + activity + ")" );
		this.activity = activity;
		// Registering under NAMESPACE is what routes incoming SNB requests to receiveSNBRequest;
		// onDestroy removes this registration.
		SNB.getInstance().addListener( NAMESPACE, this );
	}
	
	public void onDestroy()
	{
		SNB.getInstance().removeListener(NAMESPACE);
	}
	
	  // Listener for SNB
	  public void receiveSNBRequest( SNBRequest oRequest )
	  {
		  try
		  {
			  // Unknown actions fall through every branch and get no reply; any exception from a
			  // branch is only logged, so the SNB side also receives nothing in that case.
			  String sAction = oRequest.getStringParameter("sAction");
			  log( "Received request: " + sAction );

			  if (sAction.equals("onInitialize")) // IAB_VERSION >= 3
			  {
				  String sInitKey = oRequest.getStringParameter("sInitKey");
				  getInstance().initialize( sInitKey ); // IAB_VERSION >=3
			  } else
			  if (sAction.equals("onQueryInventory")) // IAB_VERSION >= 3
			  {
				  getInstance().queryInventory(); // IAB_VERSION >=3
			  } else
			  if (sAction.equals("onQueryMetaData")) // IAB_VERSION >= 3
			  {
				  String sSkusCsv = oRequest.getStringParameter("sSkusCsv");
				  getInstance().queryMetaData(sSkusCsv); // IAB_VERSION >=3
			  } else
			  if (sAction.equals("onRequestProductPurchase")) // IAB_VERSION >= 3
			  {
				  log("receiveSNBRequest");
				  String sId = oRequest.getStringParameter("sId");
				  getInstance().requestProductPurchase(sId); // IAB_VERSION >=3
			  } else
			  if (sAction.equals("onConsumeProduct")) // IAB_VERSION >= 3
			  {
				  String sId = oRequest.getStringParameter("sId");
				  getInstance().consumeProduct(sId); // IAB_VERSION >=3
			  }
		  }
		  catch (Exception e)
		  {
			  logE( "receiveSNBRequest() " + e.getMessage() );
		  }
	  }
	  
	  boolean isInitialized = false;
	  // IAB_VERSION >= 3 //
	  IInAppBillingService mService;
	  IabHelper mHelper;
	  // IAB_VERSION >= 3 //
	  
	  // IAB_VERSION >= 3 //
	  void initialize(String publicKey)
	  {
		  // Each call builds a fresh IabHelper that replaces the previous one, using the public
		  // key sent from the SNB side.
		  mHelper = new IabHelper( activity, publicKey );
		  mHelper.enableDebugLogging( true );
		  
		  // Start setup. This is asynchronous and the specified listener
		  // will be called once setup completes.
		  log( "Starting setup." );
		  mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
		  {
			  public void onIabSetupFinished( IabResult result )
			  {
				  log( "Setup finished." );

				  // On failure the method returns without notifying SNB, so onIsInitialized is
				  // never sent.
				  if( !result.isSuccess() )
				  {
					  logE( "Problem setting up in-app billing: " + result );
					  return;
				  }
				  
				  try
				  {
				    	// onIsInitialized tells the SNB side that queries and purchases can now be
				    	// issued.
				    	SNBRequest oRequest = new SNBRequest( NAMESPACE );
				    	oRequest.addParameter( "sAction", "onIsInitialized" );
				    	SNB.getInstance().sendRequest( oRequest );
				  }
				  catch( Exception e )
				  {
					  logE( "onIabSetupFinished() " + e.getMessage() );
				  }
				  
				  isInitialized = true;
			  }
		  } );
	  }
	  
	  void queryInventory()
	  {
		  try
		  {
			  // true asks for SKU details along with purchases; the null lists mean no extra SKUs
			  // are queried, so details cover only what the inventory already holds.
			  Inventory inventory = mHelper.queryInventory( true, null, null );
			  InAppBilling.getInstance().sendInventory( inventory, "onReceiveInventory" );
		  }
		  catch( Exception e )
		  {
			  logE( "queryInventory() " + e.getMessage() );
		  }
	  }
	  
	  void queryMetaData( String sSkusCsv )
	  {
		  try
		  {
			  // The string is split on commas with no trimming: "coins,gems" gives [coins, gems],
			  // but "coins, gems" keeps a leading space in " gems". It is copied into an ArrayList
			  // because Arrays.asList is fixed-size.
			  List<String> moreItems = new ArrayList<String>( Arrays.asList(sSkusCsv.split(",")) );
			  Inventory inventory = mHelper.queryInventory( true, moreItems, null );
			  log( "queryMetaData() inventory.getAllSkus();.size()=" + inventory.getAllSkus().size() );
			  InAppBilling.getInstance().sendInventory( inventory, "onReceiveMetaData" );
		  }
		  catch( Exception e )
		  {
			  logE( "queryMetaData() " + e.getMessage() );
		  }
	  }
	  
	  /**
	   * Flattens the inventory into indexed keys: nSize, then i_Sku, i_Type, i_Price and so on.
	   * For example, two SKUs produce nSize=2 plus keys 0_* and 1_*.
	   */
	  void sendInventory( Inventory inventory, String sAction )
	  {
		  try
		  {
			  SNBRequest oRequest = new SNBRequest( NAMESPACE );
			  oRequest.addParameter( "sAction", sAction );
			  
			    List<String> skus; // sku
			    // An onReceiveInventory reply lists owned SKUs; any other action lists every SKU
			    // that has details.
			    if( sAction == "onReceiveInventory" )
			    	skus = inventory.getAllOwnedSkus(); // all SKUs from products that user owns
			    else
			    	skus = inventory.getAllSkus(); // all SKUs from products whose details have been downloaded
			    
			    int nSize = skus.size();
				  oRequest.addParameter( "nSize", nSize );
				  for( int i = 0; i < nSize; i++ )
				  {
				    	String sku = skus.get( i );
						  SkuDetails details = inventory.getSkuDetails( sku );
						  
						  oRequest.addParameter( i + "_Sku", sku );
						  // An owned SKU may have no details loaded, so empty strings and 0.0f are
						  // sent to keep every index's key set complete.
						  oRequest.addParameter( i + "_Type", details != null ? details.getType() : "" );
						  oRequest.addParameter( i + "_Price", details != null ? details.getPrice() : "" );
						  oRequest.addParameter( i + "_PriceAmountMicros", details != null ? details.getPriceAmountMicros() : 0.0f );
						  oRequest.addParameter( i + "_PriceCurrencyCode", details != null ? details.getPriceCurrencyCode() : "" );
						  oRequest.addParameter( i + "_Title", details != null ? details.getTitle() : "" );
						  oRequest.addParameter( i + "_Description", details != null ? details.getDescription() : "" );
				  }
			  SNB.getInstance().sendRequest( oRequest );
		  }
		  catch( Exception e )
		  {
			  logE( "sendInventory() " + e.getMessage() );
		  }
	  }
	  
	  // Callback for when a purchase is finished
	  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	  {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
		   	 log( "Purchase finished: " + result + ", purchase: " + purchase );

	       // On failure nothing is sent to SNB, so the requesting side gets no reply for that
	       // purchase.
	       if (result.isFailure())
	       {
			  logE( "Error purchasing: " + result );
	          return;
	       }

		   	 log( "Purchase successful." );
	           
		   	try {
		       String sId = purchase.getSku();
		       // The developer payload is only logged; it is neither checked nor forwarded.
		       String sDeveloperPayload = purchase.getDeveloperPayload();
		       log( "payload=" + (sDeveloperPayload == null ? "" : sDeveloperPayload) );
			      SNBRequest promisedSNBRequest = new SNBRequest( NAMESPACE );
			      promisedSNBRequest.addParameter( "sAction", "onReceiveProductPurchase" );
			      promisedSNBRequest.addParameter( "sId", sId );
			      SNB.getInstance().sendRequest( promisedSNBRequest );
			  }
			  catch( Exception e )
			  {
				  logE( "OnIabPurchaseFinishedListener() " + e.getMessage() );
			  }
	    }
	  };
	  
	  // IAB_VERSION >= 3 //
	  void requestProductPurchase( String sSku )
	  {
		  try
		  {
			  // RC_REQUEST must equal the requestCode that later arrives in handleActivityResult
			  // for IabHelper to match this flow.
			  mHelper.launchPurchaseFlow( InAppBilling.getInstance().activity, sSku, RC_REQUEST, mPurchaseFinishedListener ); // IAB_VERSION >=3
		  }
		  catch( IabHelper.IabAsyncInProgressException e )
		  {
			logE( "requestProductPurchase() Error launching purchase flow. Another async operation in progress." );
			return;
		  }
	  }

	  void consumeProduct( String sSku ) // called by a SNBRequest
	  {
		  try
		  {
			    // Re-queries purchases without details (false) to obtain the Purchase object that
			    // consume needs; onReceiveProductConsumed is sent only if consume returns without
			    // throwing.
			    Inventory inventory = mHelper.queryInventory( false, null, null );
			    Purchase purchase = inventory.getPurchase( sSku );
			    
			    mHelper.consume( purchase ); // synchronous
			    
		      SNBRequest consumeSNB = new SNBRequest( NAMESPACE );
		      consumeSNB.addParameter( "sAction", "onReceiveProductConsumed" );
		      consumeSNB.addParameter( "sId", sSku );
		      SNB.getInstance().sendRequest( consumeSNB );
		  }
		  catch( Exception e )
		  {
			  logE( "consumeProduct() " + e.getMessage() );
		  }
	  }
	  
	  // IAB_VERSION >= 3 //

	    static final int RC_REQUEST = 10001; // (arbitrary) request code for the purchase flow

	  public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
	  {
			  // Returns false while initialize has not yet created mHelper, leaving the caller to
			  // handle the result itself.
			  return mHelper != null && mHelper.handleActivityResult( requestCode, resultCode, data ); // IAB_VERSION >=3
	  }
}
