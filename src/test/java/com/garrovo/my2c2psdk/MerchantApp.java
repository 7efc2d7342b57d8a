/*
 * Plays the merchant app's side for the tests. cardRequest and uiRequest build requests for the
 * merchant in Merchants. start and choose open My3DSActivity and pick a payment type. waitFor and
 * result wait for work done on other threads and read the outcome. These helpers drive the main
 * looper themselves, so callers need not idle it after them.
 */
package com.garrovo.my2c2psdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.PaymentTypeInfo;
import com.garrovo.my2c2psdk.stub.Gateway;
import com.garrovo.my2c2psdk.stub.Merchants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What a merchant app does: builds a request, starts My3DSActivity with it, reads the result. */
final class MerchantApp {

	private MerchantApp() {
	}

	/** A card payment of the stand-in's merchant, without UI, that passes the SDK's checks. */
	static My2c2pSDK cardRequest(String invoice) {
		// Started first so that Gateway.merchantKey() can be read for the request.
		Gateway.start();
		My2c2pSDK sdk = new My2c2pSDK(Gateway.merchantKey());
		sdk.merchantID = Merchants.MERCHANT_ID;
		sdk.secretKey = Merchants.SECRET_KEY;
		sdk.uniqueTransactionCode = invoice;
		sdk.desc = "Test order";
		sdk.amount = 12.5;
		// "764" is the numeric code that Country.getcurrency maps to "THB".
		sdk.currencyCode = "764";
		sdk.pan = "4111111111111111";
		sdk.cardExpireMonth = "12";
		sdk.cardExpireYear = "2031";
		sdk.securityCode = "123";
		sdk.cardHolderName = "Test Buyer";
		sdk.panCountry = "TH";
		sdk.request3DS = "N";
		return sdk;
	}

	/** The same payment with the SDK's payment UI: the buyer enters the card on its screens. */
	static My2c2pSDK uiRequest(String invoice) {
		My2c2pSDK sdk = cardRequest(invoice);
		sdk.paymentUI = true;
		// The card fields are emptied, so the payment uses what the test types on the screens
		// instead of these defaults.
		sdk.pan = "";
		sdk.cardExpireMonth = "";
		sdk.cardExpireYear = "";
		sdk.securityCode = "";
		sdk.cardHolderName = "";
		sdk.panCountry = "";
		return sdk;
	}

	/** Waits for the payment type list and clicks the row with that title, as the buyer does. */
	static void choose(My3DSActivity activity, int titleId) {
		// The list appears only after the merchant details arrive on another thread, so this waits
		// for it.
		waitFor(() -> activity.findViewById(R.id.listview) != null);
		ListView list = activity.findViewById(R.id.listview);
		String title = activity.getString(titleId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((PaymentTypeInfo) list.getAdapter().getItem(i)).getPaymentTypeTitle())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached when no row has the title, e.g. a type the merchant's options or the
		// paymentOption leave out.
		throw new AssertionError("no payment type " + title);
	}

	static ActivityController<My3DSActivity> start(My2c2pSDK sdk) {
		// setup() runs the activity through its launch lifecycle, so it is showing when returned.
		return Robolectric.buildActivity(My3DSActivity.class, new Intent().putExtra(My2c2pSDK.PARAMS, sdk)).setup();
	}

	/** Runs the main looper until the condition holds; loaders answer on other threads. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 30 seconds. Each round drains the main looper, then sleeps 20 ms so other
		// threads can post their answers.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One last drain runs anything posted while the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to finish and returns the response it set. */
	static My2c2pResponse result(Activity activity, int resultCode) {
		waitFor(activity::isFinishing);
		// A wrong result code fails here, before the response is read.
		org.junit.Assert.assertEquals(resultCode, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getParcelableExtra(My2c2pResponse.RESPONSE);
	}
}
