/*
 * Robolectric tests that pass a fully filled card or 123 request to the activity without the
 * payment UI, then check the request Gateway received and the My2c2pResponse returned. Gateway
 * decides each outcome: a card payment is declined unless approve(invoice) or approveNext was
 * called first, and requests() and lastRequest show what reached it. The 3-D Secure test also
 * drives OTPActivity by hand, playing the browser's part, and feeds its result back into the first
 * activity.
 */
package com.garrovo.my2c2psdk;

import static com.garrovo.my2c2psdk.MerchantApp.cardRequest;
import static com.garrovo.my2c2psdk.MerchantApp.result;
import static com.garrovo.my2c2psdk.MerchantApp.start;
import static com.garrovo.my2c2psdk.MerchantApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.cores.OTPActivity;
import com.garrovo.my2c2psdk.stub.Gateway;
import com.garrovo.my2c2psdk.stub.GatewayKeys;
import com.garrovo.my2c2psdk.stub.Merchants;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The payments without UI, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsWithoutUiTest {

	@Before
	public void resetGateway() {
		Gateway.start();
		Gateway.reset();
	}

	@Test
	public void cardPaymentIsDeclinedUnlessTheGatewayApproves() {
		My2c2pSDK sdk = cardRequest("INV1001");
		// A user-defined value containing & must come back unchanged in the response.
		sdk.userDefined1 = "Gift & wrap";
		My2c2pResponse declined = result(start(sdk).get(), Activity.RESULT_OK);
		assertEquals("Gift & wrap", declined.getUserDefined1());
		assertEquals(Gateway.DECLINED, declined.getRespCode());
		assertEquals(Gateway.transaction("INV1001").get("failReason"), declined.getFailReason());
		assertEquals(Merchants.MERCHANT_ID, declined.getMerchantID());
		assertEquals("INV1001", declined.getUniqueTransactionCode());
		// The amount comes back as 12 zero-padded digits in minor units, the format
		// PaymentHelper.formatAmount produces.
		assertEquals("000000001250", declined.getAmount());
		assertEquals(Merchants.mask("4111111111111111"), declined.getPan());
		// The full card number goes to Gateway, while the response gives only the masked form.
		assertEquals("4111111111111111", Gateway.lastRequest("PaymentRequest").get("pan"));

		// Approval is tied to an invoice, so a fresh invoice approved before its start is approved
		// without touching INV1001.
		Gateway.approve("INV1002");
		My2c2pResponse approved = result(start(cardRequest("INV1002")).get(), Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, approved.getRespCode());
		assertEquals("INV1002", approved.getUniqueTransactionCode());
		assertEquals(Gateway.transaction("INV1002").get("approvalCode"), approved.getApprovalCode());
	}

	/**
	 * Each bad field stops the payment before anything is sent and returns status F with the
	 * matching string resource as failReason: a PAN failing Luhn, an expiry year the SDK refuses,
	 * an empty merchant id and a null currency code.
	 */
	@Test
	public void badFieldsStopInTheSdk() {
		My2c2pSDK sdk = cardRequest("INV2001");
		sdk.pan = "4111111111111112";
		My2c2pResponse response = result(start(sdk).get(), Activity.RESULT_OK);
		assertEquals("F", response.getStatus());
		assertEquals(string(R.string.my2c2pSDK_invalid_pan), response.getFailReason());

		sdk = cardRequest("INV2002");
		sdk.cardExpireYear = "2020";
		assertEquals(string(R.string.my2c2pSDK_invalid_expiryYear), result(start(sdk).get(), Activity.RESULT_OK).getFailReason());

		sdk = cardRequest("INV2003");
		sdk.merchantID = "";
		assertEquals(string(R.string.my2c2pSDK_empty_merchantID), result(start(sdk).get(), Activity.RESULT_OK).getFailReason());

		sdk = cardRequest("INV2004");
		sdk.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
		sdk.currencyCode = null;
		assertEquals(string(R.string.my2c2pSDK_empty_currencyCode), result(start(sdk).get(), Activity.RESULT_OK).getFailReason());
		// With paymentUI set, the same missing currency code ends with respCode 406 instead of a
		// failReason check.
		sdk.paymentUI = true;
		assertEquals("406", result(start(sdk).get(), Activity.RESULT_OK).getRespCode());
		// None of these cases reached Gateway.
		assertTrue(Gateway.requests().isEmpty());
	}

	@Test
	public void unknownMerchantGetsTheGatewaysError() {
		My2c2pSDK sdk = cardRequest("INV2101");
		sdk.merchantID = "NOSUCH";
		assertEquals(Gateway.UNKNOWN_MERCHANT, result(start(sdk).get(), Activity.RESULT_OK).getRespCode());
	}

	@Test
	public void tokenizeWithoutAuthorization() {
		My2c2pSDK sdk = cardRequest("INV3001");
		sdk.tokenizeWithoutAuthorization = true;
		sdk.securityCode = "";
		Gateway.approveNext();
		My2c2pResponse response = result(start(sdk).get(), Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, response.getRespCode());
		assertEquals("Y", Gateway.lastRequest("PaymentRequest").get("tokenizeWithoutAuthorization"));
	}

	@Test
	public void threeDSecureGoesThroughTheOtpPage() throws Exception {
		My2c2pSDK sdk = cardRequest("INV4001");
		sdk.request3DS = "Y";
		Gateway.approve("INV4001");
		My3DSActivity activity = start(sdk).get();
		ShadowActivity shadow = shadowOf(activity);
		// For 3-D Secure the activity starts OTPActivity for a result, passing the ACS URL plus
		// the transaction reference in MY2C2P_OPEN_URL.
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent otpIntent = shadow.peekNextStartedActivityForResult().intent;
		String openUrl = otpIntent.getStringExtra("MY2C2P_OPEN_URL");
		assertTrue(openUrl.startsWith(GatewayKeys.ACS_URL));
		// The reference is what follows the ACS URL; it is needed to build the term URL and its
		// response.
		String tranRef = openUrl.substring(GatewayKeys.ACS_URL.length());

		OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, otpIntent).setup().get();
		LinearLayout root = otp.findViewById(R.id.ll_root);
		// The WebView is the last child of ll_root, and it must have loaded exactly the URL it was
		// given.
		WebView webView = (WebView) root.getChildAt(root.getChildCount() - 1);
		assertEquals(openUrl, shadowOf(webView).getLastLoadedUrl());
		// The browser's part: the page reaches the term URL and its script hands over the response.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, GatewayKeys.TERM_URL + tranRef);
		// The response is handed over through the HTMLOUT JavaScript interface, invoked here by
		// reflection with the term page's answer.
		Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
		java.lang.reflect.Method callback = bridge.getClass().getMethod("my2c2pCallback", String.class);
		// setAccessible lets the method be invoked whatever the access of the bridge's class.
		callback.setAccessible(true);
		callback.invoke(bridge, Gateway.termPageResponse(tranRef));
		My2c2pResponse otpResponse = result(otp, Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, otpResponse.getRespCode());

		// The OTP activity's result intent is fed back to the first activity, which then finishes
		// with APPROVED for the same invoice.
		shadow.receiveResult(otpIntent, Activity.RESULT_OK, shadowOf(otp).getResultIntent());
		My2c2pResponse response = result(activity, Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, response.getRespCode());
		assertEquals("INV4001", response.getUniqueTransactionCode());
	}

	@Test
	public void otpCancelReturns301() {
		My2c2pSDK sdk = cardRequest("INV4101");
		// The request and any ACS URL are enough to build OTPActivity; nothing is loaded before
		// the cancel.
		Intent intent = new Intent().putExtra(My2c2pSDK.PARAMS, sdk).putExtra("MY2C2P_OPEN_URL", GatewayKeys.ACS_URL + "x");
		OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, intent).setup().get();
		otp.findViewById(R.id.btn_cancel).performClick();
		My2c2pResponse response = result(otp, Activity.RESULT_CANCELED);
		assertEquals("C", response.getStatus());
		assertEquals("301", response.getRespCode());
	}

	/**
	 * A 123 payment without UI needs no card: the version, agent, channel and email are set
	 * directly, and the PAN is left empty.
	 */
	@Test
	public void oneTwoThreeOpensTheSlipAndAsksOnResume() {
		My2c2pSDK sdk = cardRequest("INV5001");
		sdk.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
		sdk.version = "9.0";
		sdk.pan = "";
		sdk.agentCode = "BANKB";
		sdk.channelCode = "ATM";
		sdk.cardHolderEmail = "buyer@example.com";
		ActivityController<My3DSActivity> controller = start(sdk);
		ShadowActivity shadow = shadowOf(controller.get());
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith(GatewayKeys.SLIP_PATH));
		Map<String, String> request = Gateway.lastRequest("PaymentRequest");
		assertEquals("123", request.get("paymentChannel"));
		assertEquals("BANKB", request.get("agentCode"));

		Gateway.approve("INV5001");
		// As in the UI flow, the status query runs on resume, so approval must be set before it.
		controller.pause().resume();
		My2c2pResponse response = result(controller.get(), Activity.RESULT_OK);
		assertEquals(Gateway.PAID_123, response.getRespCode());
		assertEquals("INV5001", Gateway.lastRequest().get("invoiceNo"));
	}

	private static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
