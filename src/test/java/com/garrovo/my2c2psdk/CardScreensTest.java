/*
 * Drives the SDK's card, stored card and installment screens under Robolectric by typing into
 * fields and clicking views. It then checks what reached Gateway and what My3DSActivity returned.
 * Each test resets the gateway, opens the activity through MerchantApp and picks a payment type by
 * its title. It then uses the small helpers at the bottom, which drain the main looper after each
 * action so views and dialogs are current. A decline shows an alert and keeps the screen open, a
 * field error shows a toast and sends nothing, and an approval finishes the activity with
 * RESULT_OK.
 */
package com.garrovo.my2c2psdk;

import static com.garrovo.my2c2psdk.MerchantApp.choose;
import static com.garrovo.my2c2psdk.MerchantApp.result;
import static com.garrovo.my2c2psdk.MerchantApp.start;
import static com.garrovo.my2c2psdk.MerchantApp.uiRequest;
import static com.garrovo.my2c2psdk.MerchantApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.cores.CvvDialog;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.Country;
import com.garrovo.my2c2psdk.stub.Gateway;
import com.garrovo.my2c2psdk.stub.GatewayKeys;
import com.garrovo.my2c2psdk.stub.Merchants;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Card, stored card and installment payments on the SDK's screens, as a buyer enters them. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * The expiry is MMYY for December three years ahead, with the year cut to two zero-padded
	 * digits, so it is never in the past when the tests run.
	 */
	private static final String EXPIRY = String.format("12%02d", (YEAR + 3) % 100);

	@Before
	public void resetGateway() {
		// The gateway is started before reset. The request counts asserted later depend on every
		// test beginning from the same gateway state.
		Gateway.start();
		Gateway.reset();
	}

	@Test
	public void newCardGoesThroughTheSecureEndpoint() {
		My2c2pSDK sdk = uiRequest("INV7001");
		// With this set, the form sends storeCard "Y", which is checked on the paid request below.
		sdk.enableStoreCard = true;
		My3DSActivity activity = start(sdk).get();
		choose(activity, R.string.my2c2pSDK_payment_type_cc);
		enterCard(activity, "4111111111111111", "Test Buyer", EXPIRY, "123");
		click(activity, R.id.et_bankCountry);
		List<Country> countries = Country.getCountryList();
		// The country picker shows one row per entry of Country.getCountryList, so the two counts
		// match.
		assertEquals(countries.size(), ((ListView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.list_installment_option)).getCount());
		// Thailand's row is searched for because its position depends on the default locale's
		// names and sort order.
		int th = 0;
		while (!countries.get(th).getCode().equals("TH")) {
			th++;
		}
		pick(th);
		// The field shows the country name, while the request carries the code "TH", checked on
		// the paid request.
		assertEquals(countries.get(th).getName(), text(activity, R.id.et_bankCountry));
		// The second info button opens a CvvDialog, and its close button dismisses it.
		click(activity, R.id.ib_info2);
		Dialog cvvHelp = ShadowDialog.getLatestDialog();
		assertTrue(cvvHelp instanceof CvvDialog && cvvHelp.isShowing());
		cvvHelp.findViewById(R.id.btn_close).performClick();
		assertFalse(cvvHelp.isShowing());

		// The first submit runs without approveNext, so it is declined. The alert that follows the
		// progress dialog shows the transaction's failReason, and the screen stays open for
		// another try.
		click(activity, R.id.btn_submit);
		String shown = shownMessage();
		assertEquals(Gateway.transaction("INV7001").get("failReason"), shown);
		assertFalse(activity.isFinishing());
		List<Map<String, String>> requests = Gateway.requests();
		// A new card makes two calls: the secure endpoint second to last, then the pay endpoint
		// last. "#path" holds the recorded path without HOST.
		assertEquals(GatewayKeys.SECURE_PAY_URL, GatewayKeys.HOST + requests.get(requests.size() - 2).get("#path"));
		Map<String, String> paid = requests.get(requests.size() - 1);
		assertEquals(GatewayKeys.PAY_URL, GatewayKeys.HOST + paid.get("#path"));
		assertEquals("4111111111111111", paid.get("pan"));
		assertEquals("123", paid.get("securityCode"));
		assertEquals("12", paid.get("month"));
		// The expiry's two-digit year is sent with "20" in front, e.g. "28" becomes "2028".
		assertEquals("20" + EXPIRY.substring(2), paid.get("year"));
		assertEquals("TH", paid.get("panCountry"));
		assertEquals("Test Buyer", paid.get("cardholderName"));
		assertEquals("Y", paid.get("storeCard"));

		// approveNext makes the next payment approved. The activity then finishes with RESULT_OK,
		// a masked pan and the stored card ID the gateway issued.
		Gateway.approveNext();
		click(activity, R.id.btn_submit);
		My2c2pResponse approved = result(activity, Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, approved.getRespCode());
		assertEquals(Merchants.mask("4111111111111111"), approved.getPan());
		assertEquals(Gateway.transaction("INV7001").get("storeCardUniqueID"), approved.getStoreCardUniqueID());
	}

	@Test
	public void storedCardSendsOnlyTheCvvAndCanBeChanged() {
		My2c2pSDK sdk = uiRequest("INV8001");
		// A stored card ID that Merchants knows makes the card screen show the masked stored card
		// instead of the card fields.
		sdk.storedCardUniqueID = Merchants.STORED_CARD_ID;
		My3DSActivity activity = start(sdk).get();
		choose(activity, R.string.my2c2pSDK_payment_type_cc);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_storeCardDetails).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_cardDetails).getVisibility());
		// The masked number is shown in groups of four, with stars for the hidden digits.
		assertEquals("4111 **** **** 1111", text(activity, R.id.tv_maskedCardNo));
		type(activity, R.id.et_cvv, "321");
		click(activity, R.id.btn_submit);
		String shown = shownMessage();
		assertEquals(Gateway.transaction("INV8001").get("failReason"), shown);
		// Only the stored card ID and the CVV carry values. The pan and month go as empty strings,
		// and the gateway records the stored card's pan, masked, on the transaction.
		Map<String, String> paid = Gateway.lastRequest("PaymentRequest");
		assertEquals(Merchants.STORED_CARD_ID, paid.get("storeCardUniqueID"));
		assertEquals("321", paid.get("securityCode"));
		assertEquals("", paid.get("pan"));
		assertEquals("", paid.get("month"));
		assertEquals(Merchants.mask(Merchants.STORED_CARD_PAN), Gateway.transaction("INV8001").get("pan"));

		// Changing the card brings back the empty card fields, and submitting them is refused with
		// a toast before any request is sent.
		click(activity, R.id.btn_changeCard);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cardDetails).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_storeCardDetails).getVisibility());
		click(activity, R.id.btn_submit);
		assertEquals(activity.getString(R.string.my2c2pSDK_err_empty_card), toast());
	}

	@Test
	public void installmentSendsBankAndPlan() {
		My3DSActivity activity = start(uiRequest("INV9001")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_installment);
		// Picks the first bank and then its second plan, which is labelled "6 months".
		click(activity, R.id.et_bank);
		pick(0);
		click(activity, R.id.et_installmentOption);
		pick(1);
		assertEquals("6 months", text(activity, R.id.et_installmentOption));
		// A card number outside the picked bank's BINs is refused with a toast. The request count
		// stays at the one request made before the screen appeared.
		checkToast(activity, "5105105105105100", "Test Buyer", EXPIRY, R.string.my2c2pSDK_installment_installment_option_not_support);
		assertEquals(1, Gateway.requests().size());

		// Only the card number is replaced. The other fields keep their values, and this number
		// matches the bank's BINs.
		type(activity, R.id.et_cardNo, "4111111111111111");
		Gateway.approveNext();
		click(activity, R.id.btn_submit);
		My2c2pResponse approved = result(activity, Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, approved.getRespCode());
		assertEquals("6", approved.getIppPeriod());
		Map<String, String> paid = Gateway.lastRequest("PaymentRequest");
		assertEquals(GatewayKeys.PAY_URL, GatewayKeys.HOST + paid.get("#path"));
		assertEquals("Y", paid.get("ippTransaction"));
		assertEquals("6", paid.get("installmentPeriod"));
		// The plan's interest type and the panCountry come from the picked bank and plan, not from
		// the country picker.
		assertEquals("M", paid.get("interestType"));
		assertEquals("SG", paid.get("panCountry"));
		assertEquals("4111111111111111", paid.get("pan"));
	}

	@Test
	public void installmentWithAStoredCardAsksForThePlan() {
		My2c2pSDK sdk = uiRequest("INV9201");
		sdk.storedCardUniqueID = Merchants.STORED_CARD_ID;
		My3DSActivity activity = start(sdk).get();
		choose(activity, R.string.my2c2pSDK_payment_type_installment);
		// With a known stored card, the installment screen already shows the card's bank, so no
		// bank is picked here.
		assertEquals("Riverside Savings Bank", text(activity, R.id.tv_maskedBankName));
		type(activity, R.id.et_cvv, "321");
		// Submitting without a plan shows a toast and sends nothing.
		click(activity, R.id.btn_submit);
		assertEquals(activity.getString(R.string.my2c2pSDK_installment_empty_option), toast());
		assertEquals(1, Gateway.requests().size());

		click(activity, R.id.et_maskedInstallmentOption);
		pick(0);
		Gateway.approveNext();
		click(activity, R.id.btn_submit);
		assertEquals("3", result(activity, Activity.RESULT_OK).getIppPeriod());
		assertEquals(Merchants.STORED_CARD_ID, Gateway.lastRequest("PaymentRequest").get("storeCardUniqueID"));

		// A stored card ID the gateway does not know brings back the full card fields on the
		// installment screen.
		sdk = uiRequest("INV9202");
		sdk.storedCardUniqueID = "GV0001CARD99";
		My3DSActivity unknownCard = start(sdk).get();
		choose(unknownCard, R.string.my2c2pSDK_payment_type_installment);
		assertEquals(View.VISIBLE, unknownCard.findViewById(R.id.ll_installement_cardDetails).getVisibility());
	}

	@Test
	public void cardFieldErrorsShowAToastAndSendNothing() {
		My3DSActivity activity = start(uiRequest("INV7101")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_cc);
		// The expiry is January of last year, so it is always in the past.
		String expired = String.format("01%02d", (YEAR - 1) % 100);
		// This number differs from the valid 4111111111111111 only in its last digit, so it fails
		// the check digit rather than the length check.
		checkToast(activity, "4111111111111112", "Test Buyer", EXPIRY, R.string.my2c2pSDK_err_invalid_pan);
		checkToast(activity, "4111111111111111", "", EXPIRY, R.string.my2c2pSDK_err_empty_card_holder);
		checkToast(activity, "4111111111111111", "Test Buyer", expired, R.string.my2c2pSDK_err_invalid_expiry_date);
		// Three digits is too short, so this fails the length check.
		checkToast(activity, "601", "Test Buyer", EXPIRY, R.string.my2c2pSDK_invalid_length_pan);
		// All four errors are caught before sending, so the only request is the one made at start.
		assertEquals(1, Gateway.requests().size());
	}

	@Test
	public void installmentAsksForTheBankAndTheFullCardNumber() {
		My3DSActivity activity = start(uiRequest("INV9101")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_installment);
		// Without a bank picked, the card is refused before its length is checked.
		checkToast(activity, "4111111111111111", "Test Buyer", EXPIRY, R.string.my2c2pSDK_err_card_none);
		click(activity, R.id.et_bank);
		pick(0);
		// With a bank picked, a four-digit number fails on length.
		checkToast(activity, "4111", "Test Buyer", EXPIRY, R.string.my2c2pSDK_invalid_length_pan);
		assertEquals(1, Gateway.requests().size());
	}

	/** Enters the card, submits, and checks the toast. */
	private static void checkToast(Activity activity, String pan, String holder, String expiry, int messageId) {
		// Every field is overwritten on each call, so several checks can run one after another on
		// the same screen.
		enterCard(activity, pan, holder, expiry, "123");
		click(activity, R.id.btn_submit);
		assertEquals(activity.getString(messageId), toast());
	}

	private static void enterCard(Activity activity, String pan, String holder, String expiry, String cvv) {
		type(activity, R.id.et_cardNo, pan);
		type(activity, R.id.et_cardHolderName, holder);
		type(activity, R.id.et_expiryDate, expiry);
		type(activity, R.id.et_cvv2, cvv);
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// A click can post work to the main looper, so the looper is drained before the caller's
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a row of the list in the open picker dialog. */
	private static void pick(int position) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(R.id.list_installment_option);
		// The view is null, and the position doubles as the row id.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a row must close the picker. A dialog that is still open fails the test.
		assertFalse(dialog.isShowing());
	}

	/** Waits for the alert that follows the progress dialog and returns its message. */
	private static String shownMessage() {
		// ProgressDialog is itself an AlertDialog, so this polls until the latest alert is a
		// different one. The payment answers on another thread.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}
}
