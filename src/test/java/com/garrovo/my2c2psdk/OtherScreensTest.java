/*
 * Robolectric tests that drive the bank, counter, kiosk and channel screens the way a buyer does,
 * by clicking pickers and typing into fields, then read the request Gateway recorded or the
 * response the activity returns. Private helpers carry out the repeated gestures: pick opens a
 * field's picker dialog and clicks the row with a given text, type sets a field, slip presses the
 * generate button and returns the intent that was started, assertSlipRefused checks that one toast
 * appeared and nothing was sent, and backToList cancels the shown screen. The main looper is idled
 * after clicks so that posted dialogs and fragment changes exist before they are read. types and
 * typeName exercise MerchantPaymentOption directly, without any activity.
 */
package com.garrovo.my2c2psdk;

import static com.garrovo.my2c2psdk.MerchantApp.choose;
import static com.garrovo.my2c2psdk.MerchantApp.result;
import static com.garrovo.my2c2psdk.MerchantApp.start;
import static com.garrovo.my2c2psdk.MerchantApp.uiRequest;
import static com.garrovo.my2c2psdk.MerchantApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentChannel;
import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentOption;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.MerchantInfo;
import com.garrovo.my2c2psdk.model.MerchantPaymentOption;
import com.garrovo.my2c2psdk.model.PaymentTypeInfo;
import com.garrovo.my2c2psdk.stub.Gateway;
import com.garrovo.my2c2psdk.stub.GatewayKeys;
import com.garrovo.my2c2psdk.stub.Merchants;
import com.garrovo.my2c2psdk.utils.DialogUtils;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The other payment screens, images, dialog helpers and the paymentOption filter, driven as a buyer drives them. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Before
	public void resetGateway() {
		Gateway.start();
		Gateway.reset();
	}

	/**
	 * Both pickers and the contact fields are filled before the slip, because the bank screen
	 * refuses it while any of them is missing, as bankScreenChecksEachFieldInTurn shows.
	 */
	@Test
	public void bankPaymentOpensTheSlipAndAsksOnResume() {
		ActivityController<My3DSActivity> controller = start(uiRequest("INV10001"));
		My3DSActivity activity = controller.get();
		choose(activity, R.string.my2c2pSDK_payment_type_bank);
		pick(activity, R.id.et_bank, "Riverside Savings Bank");
		pick(activity, R.id.et_payment_method, "Internet banking");
		type(activity, R.id.et_username, "Test Buyer");
		type(activity, R.id.et_email, "buyer@example.com");
		type(activity, R.id.et_mobile_no, "0812345678");
		Intent view = slip(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith(GatewayKeys.SLIP_PATH));
		// The rows picked by their display names go out as codes: the bank becomes agentCode RSB
		// and Internet banking becomes channelCode IBANKING, while paymentChannel is 123 for these
		// slip types.
		Map<String, String> request = Gateway.lastRequest("PaymentRequest");
		assertEquals("123", request.get("paymentChannel"));
		assertEquals("RSB", request.get("agentCode"));
		assertEquals("IBANKING", request.get("channelCode"));
		assertEquals("0812345678", request.get("mobileNo"));

		// The invoice is approved before the resume, so the status query the activity sends when
		// it comes back finds it paid.
		Gateway.approve("INV10001");
		// Pausing and resuming stands for the buyer coming back from the slip page, and this is
		// what makes the activity query the payment and finish with PAID_123.
		controller.pause().resume();
		My2c2pResponse response = result(activity, Activity.RESULT_OK);
		assertEquals(Gateway.PAID_123, response.getRespCode());
		// The request after the resume names this invoice, so a query follows the payment request
		// rather than the result coming from the slip alone.
		assertEquals("INV10001", Gateway.lastRequest().get("invoiceNo"));
	}

	/**
	 * The counter screen needs only an agent, a name and an email; no mobile number is typed here.
	 */
	@Test
	public void counterPaymentSendsTheAgent() {
		My3DSActivity activity = start(uiRequest("INV11001")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_counter);
		pick(activity, R.id.et_agent, "Post Office");
		type(activity, R.id.et_username, "Test Buyer");
		type(activity, R.id.et_email, "buyer@example.com");
		slip(activity);
		Map<String, String> request = Gateway.lastRequest("PaymentRequest");
		assertEquals("123", request.get("paymentChannel"));
		assertEquals("POST", request.get("agentCode"));
		assertEquals("buyer@example.com", request.get("cardholderEmail"));
	}

	/**
	 * Unlike counter, the kiosk request carries a channelCode of OVERTHECOUNTER as well as its
	 * agent code.
	 */
	@Test
	public void kioskPaymentSendsAgentAndChannel() {
		My3DSActivity activity = start(uiRequest("INV12001")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_kiosk);
		pick(activity, R.id.et_agent, "Station Kiosk");
		type(activity, R.id.et_username, "Test Buyer");
		type(activity, R.id.et_email, "buyer@example.com");
		slip(activity);
		Map<String, String> request = Gateway.lastRequest("PaymentRequest");
		assertEquals("KIOSK", request.get("agentCode"));
		assertEquals("OVERTHECOUNTER", request.get("channelCode"));
	}

	/**
	 * Channel types such as UPOP have no form: choosing one sends the payment request at once.
	 */
	@Test
	public void channelTypeSubmitsAtOnce() {
		My3DSActivity activity = start(uiRequest("INV13001")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_upop);
		waitFor(() -> Gateway.lastRequest("PaymentRequest") != null);
		assertEquals(PaymentChannel.UPOP.getChannelName(), Gateway.lastRequest("PaymentRequest").get("paymentChannel"));
		waitFor(() -> activity.findViewById(R.id.listview) != null);
		// While the invoice is not approved Gateway declines it, the decline shows as an alert,
		// and the activity goes back to the list instead of finishing.
		assertEquals("Payment declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the invoice approved, choosing Alipay from the same list submits again, and this
		// time the activity finishes with APPROVED and the chosen channel's name.
		Gateway.approve("INV13001");
		choose(activity, R.string.my2c2pSDK_payment_type_alipay);
		My2c2pResponse response = result(activity, Activity.RESULT_OK);
		assertEquals(Gateway.APPROVED, response.getRespCode());
		assertEquals(PaymentChannel.ALIPAY.getChannelName(), response.getPaymentChannel());
	}

	@Test
	public void logoAndAgentAndKioskIconsComeFromTheGateway() {
		My3DSActivity activity = start(uiRequest("INV14001")).get();
		// The merchant icon comes first, then every agent row's icon from the counter and kiosk
		// pickers, so 4 in all covers the icon plus the rows of both pickers.
		List<ImageView> images = new ArrayList<>(List.of((ImageView) activity.findViewById(R.id.iv_merchant_icon)));
		for (int type : new int[] {R.string.my2c2pSDK_payment_type_counter, R.string.my2c2pSDK_payment_type_kiosk}) {
			choose(activity, type);
			activity.findViewById(R.id.et_agent).performClick();
			// Idling lets the agent picker dialog be shown before it is looked up as the latest
			// alert dialog.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			ListView agents = picker.findViewById(R.id.list_installment_option);
			for (int i = 0; i < agents.getChildCount(); i++) {
				images.add(agents.getChildAt(i).findViewById(R.id.tv_payment_agent_option_icon));
			}
			// The picker is dismissed and the form cancelled, so the next choose finds the list
			// again.
			picker.dismiss();
			backToList(activity);
		}
		assertEquals(4, images.size());
		// Picasso hands its results over on a delayed message, so the clock must move. Its memory
		// cache lives as long as the JVM: an image an earlier test fetched is not fetched again.
		waitFor(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			return images.stream().allMatch(image -> image.getDrawable() != null);
		});
	}

	/**
	 * The dialog helpers are checked on a bare FragmentActivity with no payment flow, so only
	 * DialogUtils is under test.
	 */
	@Test
	public void dialogHelpersShowTheirMessage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The progress dialog lives in a DialogFragment tagged with the DialogUtils class name
		// plus ':progress', which is how the test finds it.
		String tag = DialogUtils.class.getName() + ":progress";
		DialogUtils.showProgressDialog(activity, "Please wait");
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		assertTrue(progress.isShowing());
		assertEquals("Please wait", shadowOf(progress).getMessage().toString());
		// Hiding removes the fragment and dismisses its dialog once the looper has run the pending
		// fragment transaction.
		DialogUtils.hideProgressDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
		assertFalse(progress.isShowing());
		// A show followed at once by a hide, before the looper runs, still leaves no fragment
		// behind, so hide also handles a show that is not yet committed.
		DialogUtils.showProgressDialog(activity, "Please wait");
		DialogUtils.hideProgressDialog(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));

		// The toast is read through toast(), which handles the text view DialogUtils places in it;
		// showDialog needs no idling, because its alert is already showing when the call returns.
		DialogUtils.showToast(activity, "Saved");
		assertEquals("Saved", toast());
		DialogUtils.showDialog(activity, "Declined");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Declined", shadowOf(dialog).getMessage().toString());
	}

	/**
	 * With paymentOption CREDIT_CARD the option list holds only the card type, so the activity
	 * opens the fragment tagged CreditCardFragment directly instead of showing the list.
	 */
	@Test
	public void creditCardOptionOpensTheCardAtOnce() {
		My2c2pSDK sdk = uiRequest("INV6101");
		sdk.paymentOption = PaymentOption.CREDIT_CARD;
		My3DSActivity activity = start(sdk).get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CreditCardFragment") != null);
		assertEquals(1, activity.getPaymentOption().getPaymentOptionList().size());
	}

	/**
	 * The listed types are those the merchant's details enable, narrowed by the request's option
	 * and kept in a fixed order: FULL is ALL without installment, and ONE_TWO_THREE is bank,
	 * counter and kiosk.
	 */
	@Test
	public void paymentOptionAndMerchantOptionsChooseTheTypes() {
		assertEquals("cc installment bank counter kiosk mpu upop alipay", types(Merchants.MERCHANT_ID, PaymentOption.ALL));
		assertEquals("cc bank counter kiosk mpu upop alipay", types(Merchants.MERCHANT_ID, PaymentOption.FULL));
		assertEquals("installment", types(Merchants.MERCHANT_ID, PaymentOption.INSTALLMENT));
		assertEquals("cc", types(Merchants.MERCHANT_ID, PaymentOption.CREDIT_CARD));
		assertEquals("cc installment", types(Merchants.MERCHANT_ID, PaymentOption.CREDIT_CARD_INSTALLMENT));
		assertEquals("bank counter kiosk", types(Merchants.MERCHANT_ID, PaymentOption.ONE_TWO_THREE));
		assertEquals("mpu", types(Merchants.MERCHANT_ID, PaymentOption.MPU));
		assertEquals("upop", types(Merchants.MERCHANT_ID, PaymentOption.UPOP));
		assertEquals("alipay", types(Merchants.MERCHANT_ID, PaymentOption.ALIPAY));
		// The second merchant enables only the card, so ALL yields just cc and ONE_TWO_THREE
		// yields an empty list, printed as the empty string.
		assertEquals("cc", types(Merchants.MERCHANT_ID_2, PaymentOption.ALL));
		assertEquals("", types(Merchants.MERCHANT_ID_2, PaymentOption.ONE_TWO_THREE));
	}

	/**
	 * The bank screen checks one field at a time and reports only the first that fails, so each
	 * refused slip below fixes one more field and expects the next field's message.
	 */
	@Test
	public void bankScreenChecksEachFieldInTurn() {
		My3DSActivity activity = start(uiRequest("INV10101")).get();
		choose(activity, R.string.my2c2pSDK_payment_type_bank);
		// Opening the payment method picker before a bank is chosen shows the empty-bank toast
		// instead of a picker.
		activity.findViewById(R.id.et_payment_method).performClick();
		assertEquals(activity.getString(R.string.my2c2pSDK_bank_empty_bank_agent), toast());
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_empty_bank_agent);
		pick(activity, R.id.et_bank, "Riverside Savings Bank");
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_empty_payment_method);
		pick(activity, R.id.et_payment_method, "ATM");
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_username_empty);
		// Angle brackets make the name invalid, while a name of only spaces passes the screen's
		// name checks, so the next refusal is about the email.
		type(activity, R.id.et_username, "Test <Buyer>");
		assertSlipRefused(activity, R.string.my2c2pSDK_err_invalid_name);
		type(activity, R.id.et_username, "   ");
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_email_empty);
		type(activity, R.id.et_email, "buyer@example");
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_email_invalid);
		type(activity, R.id.et_email, "buyer@example.com");
		// Picking a bank again clears the payment method, so the method check fails once more
		// until ATM is picked again.
		pick(activity, R.id.et_bank, "Riverside Savings Bank");
		assertEquals("", ((EditText) activity.findViewById(R.id.et_payment_method)).getText().toString());
		assertSlipRefused(activity, R.string.my2c2pSDK_bank_empty_payment_method);
		pick(activity, R.id.et_payment_method, "ATM");
		// the blank name passes the screen's checks and fails the SDK's; the name typed then goes
		assertSlipRefused(activity, R.string.my2c2pSDK_empty_cardHolderName);
		type(activity, R.id.et_username, "Test Buyer");
		slip(activity);
		assertEquals("ATM", Gateway.lastRequest("PaymentRequest").get("channelCode"));
	}

	/**
	 * Counter and kiosk run through the same sequence in one activity, and backToList at the end
	 * of each pass returns to the list for the next type.
	 */
	@Test
	public void counterAndKioskCheckEachFieldInTurn() {
		My3DSActivity activity = start(uiRequest("INV11101")).get();
		for (int type : new int[] {R.string.my2c2pSDK_payment_type_counter, R.string.my2c2pSDK_payment_type_kiosk}) {
			choose(activity, type);
			assertSlipRefused(activity, R.string.my2c2pSDK_counter_empty_agent);
			pick(activity, R.id.et_agent, type == R.string.my2c2pSDK_payment_type_kiosk ? "Station Kiosk" : "Corner Store");
			assertSlipRefused(activity, R.string.my2c2pSDK_counter_username_empty);
			// Parentheses make the name invalid, and an email without an @ is refused as invalid
			// rather than empty.
			type(activity, R.id.et_username, "Test (Buyer)");
			assertSlipRefused(activity, R.string.my2c2pSDK_err_invalid_name);
			type(activity, R.id.et_username, "   ");
			assertSlipRefused(activity, R.string.my2c2pSDK_counter_email_empty);
			type(activity, R.id.et_email, "buyer at example.com");
			assertSlipRefused(activity, R.string.my2c2pSDK_counter_email_invalid);
			type(activity, R.id.et_email, "buyer@example.com");
			// With email and agent valid, the blank name gets past the screen and is then refused
			// by the SDK's cardholder-name check.
			assertSlipRefused(activity, R.string.my2c2pSDK_empty_cardHolderName);
			type(activity, R.id.et_username, "Test Buyer");
			slip(activity);
			assertEquals("Test Buyer", Gateway.lastRequest("PaymentRequest").get("cardholderName"));
			backToList(activity);
		}
	}

	/** The types MerchantPaymentOption lists for the stand-in's merchant details and the request's option. */
	private static String types(String merchantId, PaymentOption option) {
		// The merchant details Merchants returns for the id are parsed with Gson into
		// MerchantInfo, then MerchantPaymentOption is built with a request carrying the given
		// option; names are joined with single spaces, so an empty list gives "".
		MerchantInfo info = new Gson().fromJson(Merchants.merchantInfo(Map.of("id", merchantId)), MerchantInfo.class);
		My2c2pSDK sdk = uiRequest("INV6201");
		sdk.paymentOption = option;
		StringBuilder names = new StringBuilder();
		for (PaymentTypeInfo type : new MerchantPaymentOption(RuntimeEnvironment.getApplication(), info, sdk).getPaymentOptionList()) {
			names.append(names.length() == 0 ? "" : " ").append(typeName(type));
		}
		return names.toString();
	}

	/**
	 * A type is matched back to its short name by comparing its title with each string resource;
	 * the first five types carry no PaymentChannel argument, so String.valueOf gives "null", while
	 * mpu, upop and alipay must carry a channel whose string form, lower-cased, equals the short
	 * name, for example "upop"; a title that matches nothing fails with that title.
	 */
	private static String typeName(PaymentTypeInfo type) {
		String[] names = {"cc", "installment", "bank", "counter", "kiosk", "mpu", "upop", "alipay"};
		int[] ids = {R.string.my2c2pSDK_payment_type_cc, R.string.my2c2pSDK_payment_type_installment,
				R.string.my2c2pSDK_payment_type_bank, R.string.my2c2pSDK_payment_type_counter,
				R.string.my2c2pSDK_payment_type_kiosk, R.string.my2c2pSDK_payment_type_mpu,
				R.string.my2c2pSDK_payment_type_upop, R.string.my2c2pSDK_payment_type_alipay};
		for (int i = 0; i < ids.length; i++) {
			if (RuntimeEnvironment.getApplication().getString(ids[i]).equals(type.getPaymentTypeTitle())) {
				Object channel = type.getFragment().getArguments().getSerializable("PaymentChannel");
				assertEquals(i >= 5 ? names[i] : "null", String.valueOf(channel).toLowerCase());
				return names[i];
			}
		}
		throw new AssertionError(type.getPaymentTypeTitle());
	}

	/** Clicks the picker field, then the row with that text in the list it opens. */
	private static void pick(Activity activity, int fieldId, String text) {
		// After the click and idling, the picker is the latest alert dialog; rows are either a
		// layout holding tv_payment_agent_option_title or a plain TextView, and only rows already
		// created as children are searched.
		activity.findViewById(fieldId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_installment_option);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.tv_payment_agent_option_title);
			title = title != null ? title : (TextView) list.getChildAt(i);
			if (text.equals(title.getText().toString())) {
				list.performItemClick(list.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(text, ((EditText) activity.findViewById(fieldId)).getText().toString());
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the shown screen's own cancel, which goes back to the list. */
	private static void backToList(My3DSActivity activity) {
		activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView()
				.findViewById(R.id.btn_cancel).performClick();
	}

	/** Asks for the slip and returns the slip URL's intent the SDK starts. */
	private static Intent slip(Activity activity) {
		// The test waits until the activity has started another activity; getNextStartedActivity
		// then removes that intent, so a later slip in the same test waits for a new one.
		activity.findViewById(R.id.btn_generate_slip).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Asks for the slip: the screen shows the message and sends nothing. */
	private static void assertSlipRefused(Activity activity, int messageId) {
		// Request and toast counts are taken before the click, so the check is that exactly one
		// new toast with the message appeared and no request was added.
		int sent = Gateway.requests().size();
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.btn_generate_slip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(messageId), toast());
		assertEquals(sent, Gateway.requests().size());
	}

	/** The latest toast's text: a plain one's, or that of the text view DialogUtils puts in it. */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) toast.getView()).getText().toString();
	}
}
