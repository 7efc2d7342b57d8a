/*
 * Runs a payment flow for the parcelled My2c2pSDK request passed in the launching intent and hands
 * the outcome back with setResult. onCreate loads the private key into My2c2pConfig. In payment UI
 * mode it fills a summary screen and starts a loader that posts merchant details to the
 * payment-option endpoint; otherwise it shows ChannelPaymentFragment directly. onResume checks the
 * request fields and finishes with a failure response on the first problem. A successful loader
 * result is decrypted into MerchantInfo and MerchantPaymentOption, then ActivityHandler fills the
 * merchant views and shows PaymentTypeFragment.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.connections.CmsCipher;
import com.garrovo.my2c2psdk.connections.PaymentLoader;
import com.garrovo.my2c2psdk.fragments.ChannelPaymentFragment;
import com.garrovo.my2c2psdk.fragments.PaymentTypeFragment;
import com.garrovo.my2c2psdk.model.Country;
import com.garrovo.my2c2psdk.model.MerchantInfo;
import com.garrovo.my2c2psdk.model.MerchantPaymentOption;
import com.garrovo.my2c2psdk.utils.DialogUtils;
import com.garrovo.my2c2psdk.utils.ImageLoader;
import com.garrovo.my2c2psdk.utils.PaymentException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public class My3DSActivity extends FragmentActivity {
	
	/**
	 * Holds the activity only through a WeakReference, so messages still queued after the activity
	 * is gone do not keep it reachable.
	 */
	private final ActivityHandler handler = new ActivityHandler(this);
	
	private My2c2pSDK sdk;
	private MerchantInfo merchantInfo;
	private MerchantPaymentOption paymentOption;
	/**
	 * Starts empty; onResume finishes the activity whenever this is non-empty, so a key failure
	 * caught in onCreate surfaces there.
	 */
	private String errorMessage = "";
	
	// layout (payment UI)
	private Button cancelButton;
	private LinearLayout paymentMethodDetailsLayout;
	private LinearLayout invoiceNoDetailsLayout;
	private LinearLayout amountDetailsLayout;
	private RelativeLayout productDetailsLayout;
	private TextView productDetailsText,
					 invoiceNoText,
					 amountText,
					 merchantNameText,
					 addressText,
					 contactEmailText,
					 payingToTitleText;
	private ImageView merchantIconView;
	
	// dialog
	private ProgressDialog progressDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null) {
        	// When the extras or this parcelable are missing, sdk stays null and onResume finishes
        	// with code 201.
        	sdk = extrasBundle.getParcelable(My2c2pSDK.PARAMS);
        	if (sdk != null) {
        		errorMessage = "";
        		
        		try {
        			// A PaymentException or StringIndexOutOfBoundsException from here skips all
        			// layout setup and leaves errorMessage set, so the activity ends in onResume.
        			My2c2pConfig.initPK(this, sdk.privateKey);
        			
        			My2c2pConfig.getInstance(this).isProductionMode = sdk.productionMode;
        			
        			PaymentHelper.log("isProductionMode: " + My2c2pConfig.getInstance(this).isProductionMode);
                	
        			// init progress dialog
        			progressDialog = DialogUtils.getProgressDialog(this);
        			
        			// check payment UI
                	if (sdk.paymentUI) {        
                		// In UI mode the version carried in the request is overwritten before it
                		// is passed to the fragments.
                		sdk.version = "9.1";
                		
                		setContentView(R.layout.activity_my2c2p_3ds_payment_ui);
                		
                		paymentMethodDetailsLayout = (LinearLayout) findViewById(R.id.ll_paymentMethodDetails);
    		    		invoiceNoDetailsLayout = (LinearLayout) findViewById(R.id.ll_invoiceNoDetails);
    		    		amountDetailsLayout = (LinearLayout) findViewById(R.id.ll_amountDetails);
    		    		productDetailsLayout = (RelativeLayout) findViewById(R.id.rl_productDetails);
    		    		productDetailsText = (TextView) findViewById(R.id.tv_productDetails);
    		    		invoiceNoText = (TextView) findViewById(R.id.tv_invoiceNo);
    		    		amountText = (TextView) findViewById(R.id.tv_amount);
    		    		merchantNameText = (TextView) findViewById(R.id.tv_merchant_name);
    		    		addressText = (TextView) findViewById(R.id.tv_address);
    		    		contactEmailText = (TextView) findViewById(R.id.tv_contact_email);
    		    		payingToTitleText = (TextView) findViewById(R.id.tv_paying_to_title);
    		    		merchantIconView = (ImageView) findViewById(R.id.iv_merchant_icon);
    		    		
    		    		cancelButton = (Button) findViewById(R.id.btn_cancel);
    		    		cancelButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancelTransaction(); } });
    		    		
    		    		// layout
    		    		paymentMethodDetailsLayout.setVisibility(View.VISIBLE);
    					productDetailsText.setText(sdk.desc);
    					invoiceNoText.setText(sdk.uniqueTransactionCode);    					
    					// String.format uses the default locale, so 12.5 may come out as "12,50";
    					// the replace below turns that into "12.50". %.2f adds no grouping
    					// separators, so any comma found is the decimal mark.
    					String amount = String.format("%.2f", sdk.amount);
    					if (amount.indexOf(",") != -1) {
    						amount = amount.replace(",", ".");
    					}
    					amountText.setText(Country.getcurrency(sdk.currencyCode) + " " + amount);
    		    		
    		    		// for tokenize only
    		    		if (sdk.tokenizeWithoutAuthorization) {
    		    			payingToTitleText.setText(getResources().getString(R.string.my2c2pSDK_paying_tokenize));
    		    			
    		    			productDetailsLayout.setVisibility(View.GONE);
    		    			invoiceNoDetailsLayout.setVisibility(View.GONE);
    		    			amountDetailsLayout.setVisibility(View.GONE);
    		    			sdk.amount = 0.0;
    		    			sdk.uniqueTransactionCode = "";
    		    			sdk.storedCardUniqueID = "";
    		    		}
                		
    		    		// start load merchant information
            			getSupportLoaderManager().restartLoader(4, null, createMerchantLoader());
	    	    		
                	} else {
                		// Non-UI mode starts no merchant loader, so merchantInfo and paymentOption
                		// stay null and the UI-mode view fields are never bound.
                		setContentView(R.layout.activity_my2c2p_3ds_payment_non_ui);
                		
                		Bundle arguments = new Bundle();
                		arguments.putParcelable(My2c2pSDK.PARAMS, sdk);
                		
                		ChannelPaymentFragment fragment = new ChannelPaymentFragment();
                		fragment.setArguments(arguments);
                		
                		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                		transaction.replace(R.id.fragment_holder, fragment, fragment.getClass().getSimpleName());
                		transaction.addToBackStack(fragment.getClass().getSimpleName());
                		transaction.commit();
                	}
        			
        		} catch (PaymentException e) {
        			errorMessage = "Invalid My2c2pKey";
        			e.printStackTrace();
        		} catch (StringIndexOutOfBoundsException e) {
        			errorMessage = "Invalid My2c2pKey";
        			e.printStackTrace();
        		}
        	}
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (sdk == null) {
        	// Covers missing extras, a missing SDK parcelable, and a resume after onDestroy has
        	// cleared sdk.
        	finishWithResult("201", "My2c2pSDK param is not set", null);
        	return;
        }
		
		// validation
        String respCode = "";
		// Checks run only in UI mode and form one else-if chain, so the first failing field sets
		// the code. For example, channel ONE_TWO_THREE with currency "840" and a 15-character code
		// fails with 501 and the 12-character message. With currency "764", the same code passes
		// both length checks.
		if (sdk.paymentUI) {
			if (sdk.tokenizeWithoutAuthorization) {
				if (PaymentHelper.isEmpty(sdk.merchantID)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_merchantID);
					respCode = "03";
				} else if (PaymentHelper.isEmpty(sdk.secretKey)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_secretKey);
					respCode = "99";
				}
			} else {
				if (PaymentHelper.isEmpty(sdk.merchantID)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_merchantID);
					respCode = "03";
				} else if (PaymentHelper.isEmpty(sdk.desc)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_description);
					respCode = "303";
				} else if (PaymentHelper.isEmpty(sdk.uniqueTransactionCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_uniqueTransactionCode);
					respCode = "412";
				} else if (PaymentHelper.isNotEmpty(sdk.uniqueTransactionCode)
						&& sdk.paymentChannel.equals(My2c2pSDK.PaymentChannel.ONE_TWO_THREE)
						&& !"702".equalsIgnoreCase(sdk.currencyCode) 
						&& !"764".equalsIgnoreCase(sdk.currencyCode) 
						&& !"458".equalsIgnoreCase(sdk.currencyCode)
						&& sdk.uniqueTransactionCode.length() > 12) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_length_12);
					respCode = "501";
				} else if (PaymentHelper.isNotEmpty(sdk.uniqueTransactionCode)
						&& sdk.uniqueTransactionCode.length() > 20) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_length_20);
					respCode = "501";
				} else if (PaymentHelper.isNotEmpty(sdk.uniqueTransactionCode)
						&& !PaymentHelper.isAlphanumeric(sdk.uniqueTransactionCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_special);
					respCode = "501";
				} else if (PaymentHelper.isEmpty(sdk.currencyCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_currencyCode);
					respCode = "406";
				} else if (sdk.amount <= 0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_amount);
					respCode = "13";
				} else if (PaymentHelper.isNotEmpty(sdk.storedCardUniqueID)
						&& PaymentHelper.isEmpty(sdk.pan)
						&& !sdk.paymentUI) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_pan);
					respCode = "03";
				} else if (PaymentHelper.isEmpty(sdk.secretKey)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_secretKey);
					respCode = "99";
				}
			}
		}
		
		// When no check failed but onCreate set the key error, respCode is still "" here and the
		// result carries that empty code.
		if (PaymentHelper.isNotEmpty(errorMessage)) {
			finishWithResult(respCode, errorMessage, null);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The dialog must be dismissed before the reference is dropped, or a showing dialog would
		// outlive the activity window.
		sdk = null;
		cancelButton = null;
		paymentMethodDetailsLayout = null;
		invoiceNoDetailsLayout = null;
		amountDetailsLayout = null;
		productDetailsLayout = null;
		errorMessage = null;
		productDetailsText = null;
		invoiceNoText = null;
		amountText = null;
		merchantNameText = null;
		addressText = null;
		contactEmailText = null;
		payingToTitleText = null;
		merchantIconView = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}
	
	/**
	 * Does not call super, so the back key never pops fragments or closes the activity. The flow
	 * ends only through the cancel button or a result.
	 */
	public void onBackPressed() {
		// do nothing after push back button
	}
	
	/**
	 * New fragments slide in from the right. Each one is added to the back stack under its class's
	 * simple name.
	 */
	public final void showFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
		transaction.replace(R.id.fragment_holder, fragment, fragment.getClass().getSimpleName());
		transaction.addToBackStack(fragment.getClass().getSimpleName());
		transaction.commit();
	}
	
	/**
	 * When the loaded merchant offers exactly one payment option, going onward cancels the
	 * transaction. With no loaded options, as in non-UI mode, or with several, it shows the option
	 * list.
	 */
	public final void navigateNext() {
		if ((paymentOption != null)
			&& (paymentOption.getPaymentOptionList().size() == 1)) {
			cancelTransaction();
		} else {
			showPaymentOptions();
		}		
	}
	
	/**
	 * Uses the opposite slide direction to showFragment, so returning to the option list animates
	 * backwards.
	 */
	private void showPaymentOptions() {
		Bundle arguments = new Bundle();
		arguments.putParcelable(My2c2pSDK.PARAMS, sdk);
		
		PaymentTypeFragment fragment = new PaymentTypeFragment();
		fragment.setArguments(arguments);
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.fragment_holder, fragment, fragment.getClass().getSimpleName());
		transaction.addToBackStack(fragment.getClass().getSimpleName());
		transaction.commit();
	}
	
	/**
	 * Cancellation is the only path that returns RESULT_CANCELED, with status "C" and code 301.
	 */
	private void cancelTransaction() {
		Intent intent = new Intent();
		
		My2c2pResponse response = new My2c2pResponse();
		response.setStatus("C");
		response.setRespCode("301");
		response.setFailReason("The transaction is canceled");

		intent.putExtra(My2c2pResponse.RESPONSE, response);
		setResult(Activity.RESULT_CANCELED, intent);
		
		finish();
	}
	
	public final MerchantInfo getMerchantInfo() {
		return merchantInfo;
	}
	
	public final MerchantPaymentOption getPaymentOption() {
		return paymentOption;
	}
	
	/**
	 * Shows the progress dialog, builds the form post, and returns callbacks that parse the reply.
	 * If building the JSON throws, the exception is only printed and null is returned.
	 */
	private LoaderManager.LoaderCallbacks<JSONObject> createMerchantLoader() {
		
		LoaderManager.LoaderCallbacks<JSONObject> callbacks = null;
		
		try {
			// merchant payment option endpoint
			String url = (sdk.productionMode) ? (My2c2pConfig.getInstance(this).apiMerchantPaymentOptionUrlProd) : (My2c2pConfig.getInstance(this).apiMerchantPaymentOptionUrl);
			
			// Shown only while the activity is alive and not already showing. The loader's
			// onLoadResult hides it through WHAT_DISMISS_DIALOG.
			if (!isFinishing() && progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
			
			// - post params
			String merchantPaymentOptionParam = null;
			{
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("api_format", "json");
				
				// - merchant payment option
				{
					JSONObject merchantDetails = new JSONObject();
					merchantDetails.put("version", "1.0");
					merchantDetails.put("timestamp", "");
					merchantDetails.put("id", sdk.merchantID);
					merchantDetails.put("amount", sdk.amount);
					merchantDetails.put("uniqueTransactionCode", sdk.uniqueTransactionCode);
					merchantDetails.put("currencyCode", sdk.currencyCode);
					merchantDetails.put("interestType", sdk.interestType);
					merchantDetails.put("paymentOption", sdk.paymentOption.getOptionName());
					merchantDetails.put("request3DS", sdk.request3DS);
					merchantDetails.put("storedCardUniqueID", sdk.storedCardUniqueID);
					merchantDetails.put("recurring", sdk.recurring);
					merchantDetails.put("invoicePrefix", sdk.invoicePrefix);
					merchantDetails.put("promotion", sdk.promotion);
					merchantDetails.put("tokenizeWithoutAuthorization", sdk.tokenizeWithoutAuthorization);
					
					// The request is wrapped as {"merchantDetailReq": {...}} and sent as the
					// merchant_details form field beside api_format=json.
					JSONObject detailsJson = new JSONObject();
					detailsJson.put("merchantDetailReq", merchantDetails);
					merchantPaymentOptionParam = detailsJson.toString();
					
					postParams.put("merchant_details", merchantPaymentOptionParam);
				}
				
				// create
				callbacks = new PaymentLoader.PaymentLoaderCallbacks(this, postParams, url, false) {
					@Override
					public void onSuccess(PaymentLoader loader, JSONObject json) {
						try {
							// The reply field is Base64 text. Its decoded bytes go through
							// CmsCipher.decrypt to a JSON string, which Gson maps onto
							// MerchantInfo.
							if (json.has("merchantDetailRes")) {
								String encMerchantDetailRes = json.getString("merchantDetailRes");
								String merchantDetailsJsonStr = CmsCipher.decrypt(My3DSActivity.this, Base64.decode(encMerchantDetailRes));
								Gson gson = new GsonBuilder().create();
								merchantInfo = gson.fromJson(merchantDetailsJsonStr, MerchantInfo.class);
								if (merchantInfo != null) {
	    							// Only resCode "000" counts as success. Any other code is
	    							// returned to the caller together with resDesc, or "501" and a
	    							// default text when those are null.
	    							if (merchantInfo.getResCode().equals("000")) {
	    								paymentOption = new MerchantPaymentOption(My3DSActivity.this, merchantInfo, sdk);
	    								
	    								// update promotion
	    								sdk.promotion = (merchantInfo.getPayment() != null) ? (merchantInfo.getPayment().getPromotion()) : (sdk.promotion);
	    								
	    								// View updates are posted to the handler, which was
	    								// created with the activity and so runs them on the main
	    								// thread's looper.
	    								handler.sendEmptyMessage(ActivityHandler.WHAT_UPDATE_MERCHANT);
	    							} else {
	    								finishWithResult((merchantInfo.getResCode() != null) ? (merchantInfo.getResCode()) : ("501"),
	    												 (merchantInfo.getResDesc() != null) ? (merchantInfo.getResDesc()) : ("Merchent details is null"),
	    												 null);
	    							}
								} else {
									finishWithResult("501", "Merchent details is null", null);
								}
							} else {
								finishWithResult("501", "Merchent details not found", null);
							}
						} catch (Exception ex) {
							// Any failure in decoding, decryption, Gson parsing or the steps above
							// ends the flow as 501 "Invalid json".
							finishWithResult("501", "Invalid json", null);
						}
					};
					
					@Override
					public void onError(JSONObject data) {
						// Passing the server data lets its resCode and resDesc, when present,
						// replace the 501 and the connection message in finishWithResult.
						finishWithResult("501", 
										 My3DSActivity.this.getResources().getString(R.string.my2c2pSDK_err_connection), 
										 data);
					};
					
					@Override
					public void onLoadResult(Loader<JSONObject> loader, JSONObject data) {
						// After the superclass handles the result, the loader is destroyed by its
						// own id and the dialog is hidden, whatever the outcome.
						super.onLoadResult(loader, data);
						getSupportLoaderManager().destroyLoader(loader.getId());
						handler.sendEmptyMessage(ActivityHandler.WHAT_DISMISS_DIALOG);
					}
				};
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return callbacks;
	}
	
	/*******************************************************************************
	 **************** Inner Class
	 *******************************************************************************/
	static final class ActivityHandler extends Handler {
		
		/**
		 * Message codes: 0 fills the merchant views and shows the payment options; 1 hides the
		 * progress dialog.
		 */
		public static final int WHAT_UPDATE_MERCHANT = 0;
		public static final int WHAT_DISMISS_DIALOG = 1;
		
		private final WeakReference<My3DSActivity> activityRef;
		
		public ActivityHandler(My3DSActivity activity) {
			super();
			
			activityRef = new WeakReference<My3DSActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is silently dropped.
			final My3DSActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == WHAT_UPDATE_MERCHANT) {
					// Only sent after merchantInfo was parsed with resCode "000", and the loader
					// is only started in UI mode, where these views were bound in onCreate.
					activity.merchantNameText.setText(activity.merchantInfo.getMerchant().getTradingName());
					activity.addressText.setText(activity.merchantInfo.getMerchant().getAddress());
					activity.contactEmailText.setText(String.format(activity.getString(R.string.my2c2pSDK_contact_email), activity.merchantInfo.getMerchant().getEmail()));
					ImageLoader.getInstance(activity).loadImage(activity.merchantInfo.getMerchant().getLogoUrl(), activity.merchantIconView);
					
					activity.showPaymentOptions();
				} else if (msg.what == WHAT_DISMISS_DIALOG) {
					// Skips dismissal while finishing; onDestroy dismisses the dialog itself in
					// that case.
					if (!activity.isFinishing() && activity.progressDialog != null && activity.progressDialog.isShowing()) {
						activity.progressDialog.dismiss();
					}
				}
			}
		}
	}
	
	/**
	 * Failures use status "F" but still return RESULT_OK, so the caller must read the status in
	 * the response. Keys in the optional JSON override the arguments: with {"resCode":"05"} the
	 * code becomes "05", and the failReason argument is kept.
	 */
	public final void finishWithResult(String respCode,
									   String failReason,
									   JSONObject response) {
		try {
			Intent intent = new Intent();
			
			My2c2pResponse my2c2pResponse = new My2c2pResponse();
			my2c2pResponse.setStatus("F");
			my2c2pResponse.setRespCode(respCode);
			my2c2pResponse.setFailReason(failReason);
			if (response != null) {
				if (response.has("resDesc")) {
					my2c2pResponse.setFailReason(response.getString("resDesc"));
				}
				if (response.has("resCode")) {
					my2c2pResponse.setRespCode(response.getString("resCode"));
				}
			}

			intent.putExtra(My2c2pResponse.RESPONSE, my2c2pResponse);
			setResult(Activity.RESULT_OK, intent);
			
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
