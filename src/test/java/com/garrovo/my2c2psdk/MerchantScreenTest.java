/*
 * Robolectric tests that launch the payment activity with a UI request built by MerchantApp and
 * check both what the merchant screen shows and the My2c2pResponse it finishes with. Every test
 * starts and resets Gateway first, so the requests it records and the outcomes it is told to give
 * belong to that test alone. start returns an activity controller, waitFor holds the test until a
 * condition the next step needs is true, and result reads the response the activity set under the
 * expected result code.
 */
package com.garrovo.my2c2psdk;

import static com.garrovo.my2c2psdk.MerchantApp.result;
import static com.garrovo.my2c2psdk.MerchantApp.start;
import static com.garrovo.my2c2psdk.MerchantApp.uiRequest;
import static com.garrovo.my2c2psdk.MerchantApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.stub.Gateway;
import com.garrovo.my2c2psdk.stub.Merchants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment UI loads the merchant's details and lists the payment types. */
@RunWith(RobolectricTestRunner.class)
public class MerchantScreenTest {

	/**
	 * Runs before each test, so lastRequest and requests only ever show what the current test
	 * caused.
	 */
	@Before
	public void resetGateway() {
		Gateway.start();
		Gateway.reset();
	}

	@Test
	public void showsMerchantAndListsItsTypesThenCancels() {
		// The merchant details arrive after the activity starts, so the list view is waited for
		// before any text on the screen is read.
		My3DSActivity activity = start(uiRequest("INV6001")).get();
		waitFor(() -> activity.findViewById(R.id.listview) != null);
		// The '#root' entry of the last recorded request must be merchantDetailReq, which shows
		// the merchant lookup is what the screen sends to draw this page.
		assertEquals("merchantDetailReq", Gateway.lastRequest().get("#root"));
		String name = ((TextView) activity.findViewById(R.id.tv_merchant_name)).getText().toString();
		assertEquals(Merchants.find(Merchants.MERCHANT_ID).tradingName(), name);
		assertEquals(Merchants.find(Merchants.MERCHANT_ID).address(), ((TextView) activity.findViewById(R.id.tv_address)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.tv_contact_email)).getText().toString()
				.contains(Merchants.find(Merchants.MERCHANT_ID).email()));
		ListView list = activity.findViewById(R.id.listview);
		// Each entry of the payment option list the activity built becomes one row, and more than
		// one row means the screen shows the list instead of jumping straight into a single type.
		assertEquals(activity.getPaymentOption().getPaymentOptionList().size(), list.getAdapter().getCount());
		assertTrue(list.getAdapter().getCount() > 1);

		// Cancelling from the list ends the activity with RESULT_CANCELED and a response of status
		// C and code 301, the same pair OTPActivity returns on cancel.
		activity.findViewById(R.id.btn_cancel).performClick();
		My2c2pResponse response = result(activity, Activity.RESULT_CANCELED);
		assertEquals("C", response.getStatus());
		assertEquals("301", response.getRespCode());
	}

	@Test
	public void unknownMerchantReturnsTheGatewaysAnswer() {
		My2c2pSDK sdk = uiRequest("INV6002");
		// An id Gateway does not know still ends under RESULT_OK, with Gateway's own response code
		// passed through unchanged.
		sdk.merchantID = "NOSUCH";
		My2c2pResponse response = result(start(sdk).get(), Activity.RESULT_OK);
		assertEquals(Gateway.UNKNOWN_MERCHANT, response.getRespCode());
	}

	@Test
	public void gatewayErrorStatusIsAConnectionError() {
		// failNext makes the next gateway call fail with an HTTP error, which the SDK turns into
		// code 501 carrying the status line as failReason.
		Gateway.failNext();
		My2c2pResponse response = result(start(uiRequest("INV6004")).get(), Activity.RESULT_OK);
		assertEquals("501", response.getRespCode());
		assertEquals("500 Internal Server Error", response.getFailReason());
	}

	@Test
	public void tokenizeHeaderHidesTheAmount() {
		My2c2pSDK sdk = uiRequest("INV6003");
		// In tokenize mode nothing is charged, so the title changes and the amount and invoice
		// rows are set to GONE, which also frees the space they took.
		sdk.tokenizeWithoutAuthorization = true;
		My3DSActivity activity = start(sdk).get();
		assertEquals(activity.getString(R.string.my2c2pSDK_paying_tokenize),
				((TextView) activity.findViewById(R.id.tv_paying_to_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_amountDetails).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_invoiceNoDetails).getVisibility());
	}
}
