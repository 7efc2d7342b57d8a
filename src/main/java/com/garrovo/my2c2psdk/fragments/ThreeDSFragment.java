/*
 * Runs one card or channel payment inside My3DSActivity: it checks the merchant's My2c2pSDK
 * request, builds a PaymentRequest XML, encrypts it with CmsCipher and posts it through a
 * PaymentLoader, then decrypts and parses the XML reply into a My2c2pResponse. Depending on the
 * reply it finishes the host activity with that response, opens OTPActivity or a browser, starts a
 * status inquiry, or shows a dialog and stays open. The instance state is shared across these
 * steps: onCreate fills m2C2PSDK, merchantInfo and the progress dialog, a validate method fills
 * signedHash and errorMessage, buildPaymentXml reads signedHash, and openUrlResponse links a
 * browser redirect to the inquiry made in onResume. Each submit method returns loader callbacks
 * that the caller must hand to the LoaderManager. Every request runs under loader id 1, so each
 * callback destroys its loader before the next request restarts that id.
 */
package com.garrovo.my2c2psdk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.connections.CmsCipher;
import com.garrovo.my2c2psdk.connections.PaymentLoader;
import com.garrovo.my2c2psdk.connections.PaymentLoader.PaymentLoaderCallbacks;
import com.garrovo.my2c2psdk.cores.My2c2pConfig;
import com.garrovo.my2c2psdk.cores.My2c2pConstants;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentChannel;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.cores.OTPActivity;
import com.garrovo.my2c2psdk.model.MerchantInfo;
import com.garrovo.my2c2psdk.model.MerchantPaymentOption;
import com.garrovo.my2c2psdk.secure.ui.SecureEditText;
import com.garrovo.my2c2psdk.utils.DialogUtils;
import com.garrovo.my2c2psdk.utils.PaymentException;
import com.garrovo.my2c2psdk.utils.XmlToJsonHandler;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base fragment for the payment screens. The host must be a My3DSActivity, because showError,
 * onCreate and MessageHandler cast getActivity() to that type, and a different host throws
 * ClassCastException.
 */
class ThreeDSFragment extends Fragment {
	/**
	 * Created in onCreate and shown by each submit method while a request runs. Message 0 to
	 * handler dismisses it, and onDestroy dismisses it and sets the field to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Each loader's onLoadResult sends message 0 here once a response or an error has arrived, so
	 * the progress dialog is closed on the main thread.
	 */
	final MessageHandler handler = new MessageHandler(this);

	/**
	 * Holds the fragment only through a WeakReference, so a message still queued cannot keep a
	 * destroyed fragment in memory. Once the fragment has been collected, messages are ignored.
	 */
	static final class MessageHandler extends Handler {
		private final WeakReference<ThreeDSFragment> fragmentRef;

		public MessageHandler(ThreeDSFragment fragment) {
			fragmentRef = new WeakReference<ThreeDSFragment>(fragment);
		}

		/**
		 * Dismisses the dialog only for message 0, and only while the fragment is attached and the
		 * dialog is actually showing. After that it separately checks the static finishOnResult
		 * flag and, if it is set, moves the host activity on through navigateNext.
		 */
		public void handleMessage(Message msg) {
			ThreeDSFragment fragment = fragmentRef.get();
			if (fragment != null) {
				if (msg.what == 0
					&& fragment.isAdded()
					&& fragment.progressDialog != null
					&& fragment.progressDialog.isShowing()
				) {
					fragment.progressDialog.dismiss();
				}

				// finishOnResult is static, so it is shared by every instance of this fragment.
				// onCreate resets it to false, and it is checked for each message whatever the
				// message code.
				if (finishOnResult) {
					((My3DSActivity) fragment.getActivity()).navigateNext();
				}
			}
		}
	}

	/**
	 * Returns "" for anything PaymentHelper.isEmpty accepts; String.format would print a null
	 * argument as the text "null". Other values are escaped as element text of the request XML.
	 */
	private static String getValue(String rawValue) {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again. For example "a<b&c" becomes "a&lt;b&amp;c", whereas replacing "&" last would turn
		// "&lt;" into "&amp;lt;".
		return PaymentHelper.isEmpty(rawValue) ? "" : rawValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Must run after validatePaymentRequest or validateTokenizeRequest, because it inserts
	 * signedHash as the hashValue element. It also changes m2C2PSDK as a side effect, by forcing
	 * storeCard on for recurring payments.
	 */
	private String buildPaymentXml() {
		// set storeCard to true when setRecurring(true)
		if (this.m2C2PSDK.recurring) {
			// Set before the format call so that the storeCard element below already reads Y for
			// every recurring request.
			this.m2C2PSDK.storeCard = true;
		}

		// The timestamp is day, month, two-digit year, then 24-hour hour, minute and second:
		// twelve digits, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
		// The format arguments fill the %s slots strictly in order, so any element added or
		// removed needs its argument at the same position. Text fields go through getValue and
		// become escaped or empty. Amounts are formatted per currency by formatAmount. The int
		// fields use -1 to mean unset, which becomes an empty element. Booleans become Y or N. The
		// hostedCardInfo element carries remark, mobilePaymentData carries agentId, clientIP is
		// always empty, and osVersion is the device API level.
		String xml = String.format(
			"<PaymentRequest>"
				+ "<version>%s</version>"
				+ "<timeStamp>%s</timeStamp>"
				+ "<merchantID>%s</merchantID>"
				+ "<uniqueTransactionCode>%s</uniqueTransactionCode>"
				+ "<desc>%s</desc>"
				+ "<amt>%s</amt>"
				+ "<currencyCode>%s</currencyCode>"
				+ "<pan>%s</pan>"
				+ "<expiry><month>%s</month><year>%s</year></expiry>"
				+ "<storeCardUniqueID>%s</storeCardUniqueID>"
				+ "<securityCode>%s</securityCode>"
				+ "<clientIP></clientIP>"
				+ "<panCountry>%s</panCountry>"
				+ "<panBank>%s</panBank>"
				+ "<cardholderName>%s</cardholderName>"
				+ "<cardholderEmail>%s</cardholderEmail>"
				+ "<payCategoryID>%s</payCategoryID>"
				+ "<userDefined1>%s</userDefined1>"
				+ "<userDefined2>%s</userDefined2>"
				+ "<userDefined3>%s</userDefined3>"
				+ "<userDefined4>%s</userDefined4>"
				+ "<userDefined5>%s</userDefined5>"
				+ "<storeCard>%s</storeCard>"
				+ "<ippTransaction>%s</ippTransaction>"
				+ "<installmentPeriod>%s</installmentPeriod>"
				+ "<interestType>%s</interestType>"
				+ "<recurring>%s</recurring>"
				+ "<invoicePrefix>%s</invoicePrefix>"
				+ "<recurringAmount>%s</recurringAmount>"
				+ "<allowAccumulate>%s</allowAccumulate>"
				+ "<maxAccumulateAmt>%s</maxAccumulateAmt>"
				+ "<recurringInterval>%s</recurringInterval>"
				+ "<recurringCount>%s</recurringCount>"
				+ "<chargeNextDate>%s</chargeNextDate>"
				+ "<promotion>%s</promotion>"
				+ "<hashValue>%s</hashValue>"
				+ "<request3DS>%s</request3DS>"
				+ "<paymentChannel>%s</paymentChannel>"
				+ "<hostedCardInfo>%s</hostedCardInfo>"
				+ "<statementDescriptor>%s</statementDescriptor>"
				+ "<agentCode>%s</agentCode>"
				+ "<channelCode>%s</channelCode>"
				+ "<paymentExpiry>%s</paymentExpiry>"
				+ "<mobileNo>%s</mobileNo>"
				+ "<deviceType>%s</deviceType>"
				+ "<sdkVersion>%s</sdkVersion>"
				+ "<paymentUI>%s</paymentUI>"
				+ "<mobilePaymentData>%s</mobilePaymentData>"
				+ "<tokenizeWithoutAuthorization>%s</tokenizeWithoutAuthorization>"
				+ "<osVersion>%s</osVersion>"
			+ "</PaymentRequest>",
			this.m2C2PSDK.version,
			sdf.format(new Date()),
			getValue(this.m2C2PSDK.merchantID),
			getValue(this.m2C2PSDK.uniqueTransactionCode),
			getValue(this.m2C2PSDK.desc),
			PaymentHelper.formatAmount(this.m2C2PSDK.currencyCode, this.m2C2PSDK.amount),
			getValue(this.m2C2PSDK.currencyCode),
			getValue(this.m2C2PSDK.pan),
			getValue(this.m2C2PSDK.cardExpireMonth),
			getValue(this.m2C2PSDK.cardExpireYear),
			getValue(this.m2C2PSDK.storedCardUniqueID),
			getValue(this.m2C2PSDK.securityCode),
			getValue(this.m2C2PSDK.panCountry),
			getValue(this.m2C2PSDK.panBank),
			getValue(this.m2C2PSDK.cardHolderName),
			getValue(this.m2C2PSDK.cardHolderEmail),
			getValue(this.m2C2PSDK.payCategoryID),
			getValue(this.m2C2PSDK.userDefined1),
			getValue(this.m2C2PSDK.userDefined2),
			getValue(this.m2C2PSDK.userDefined3),
			getValue(this.m2C2PSDK.userDefined4),
			getValue(this.m2C2PSDK.userDefined5),
			this.m2C2PSDK.storeCard ? "Y" : "N",
			this.m2C2PSDK.ippTransaction ? "Y" : "N",
			this.m2C2PSDK.installmentPeriod == -1 ? "" : this.m2C2PSDK.installmentPeriod,
			getValue(this.m2C2PSDK.interestType),
			this.m2C2PSDK.recurring ? "Y" : "N",
			getValue(this.m2C2PSDK.invoicePrefix),
			PaymentHelper.formatAmount(this.m2C2PSDK.currencyCode, this.m2C2PSDK.recurringAmount),
			this.m2C2PSDK.allowAccumulate ? "Y" : "N",
			PaymentHelper.formatAmount(this.m2C2PSDK.currencyCode, this.m2C2PSDK.maxAccumulateAmt),
			this.m2C2PSDK.recurringInterval == -1 ? "" : this.m2C2PSDK.recurringInterval,
			this.m2C2PSDK.recurringCount == -1 ? "" : this.m2C2PSDK.recurringCount,
			getValue(this.m2C2PSDK.chargeNextDate),
			getValue(this.m2C2PSDK.promotion),
			getValue(this.signedHash),
			getValue(this.m2C2PSDK.request3DS),
			getValue(this.m2C2PSDK.paymentChannel.equals(My2c2pSDK.PaymentChannel.CREDIT_CARD)
				// For Credit Card Only #paymentChannel param must be empty
				// Credit Card will not have any value in paymentChannel Field
				? ""
				: this.m2C2PSDK.paymentChannel.getChannelName()
			),
			getValue(this.m2C2PSDK.remark),
			getValue(this.m2C2PSDK.statementDescriptor),
			getValue(this.m2C2PSDK.agentCode),
			getValue(this.m2C2PSDK.channelCode),
			getValue(this.m2C2PSDK.paymentExpiry),
			getValue(this.m2C2PSDK.mobileNo),
			getValue("A"), // Android
			getValue(My2c2pConstants.CONSTANT_SDK_VERSION),
			this.m2C2PSDK.paymentUI ? "Y" : "N",
			getValue(this.m2C2PSDK.agentId),
			this.m2C2PSDK.tokenizeWithoutAuthorization ? "Y" : "N",
			Build.VERSION.SDK_INT
		);

		return xml;
	}

	/**
	 * Builds the hosted-card JSON when only the CVV is typed. The card number, month and year are
	 * sent as pairs of empty strings, so the JSON has the same four keys that buildSecureJson
	 * produces.
	 */
	protected final String buildCardJson(SecureEditText et_cvv) {
		try {

			JSONObject cardno = buildEncryptedJson("", "");
			// getSecureText(false) returns the encrypted text and its key at the indexes named by
			// the SecureEditText constants. An empty list means the field gave nothing, and the
			// empty pair from the line above is then kept.
			ArrayList<String> cvvList = et_cvv.getSecureText(false);
			JSONObject cvv = buildEncryptedJson("", "");
			if (cvvList.size() > 0) {
				cvv = buildEncryptedJson(cvvList.get(SecureEditText.ENCRYPTED_TEXT), cvvList.get(SecureEditText.ENCRYPTED_KEY));
			}

			JSONObject month = buildEncryptedJson("", "");
			JSONObject year = buildEncryptedJson("", "");

			// Each of the four keys maps to a small object made by buildEncryptedJson, holding the
			// encrypted text and the key that goes with it.
			JSONObject securedCard = new JSONObject();
			securedCard.put(SecureEditText.HOSTED_PAY_CARD_NUMBER_KEY, cardno);
			securedCard.put(SecureEditText.HOSTED_PAY_CVV_KEY, cvv);
			securedCard.put(SecureEditText.HOSTED_PAY_MONTH_KEY, month);
			securedCard.put(SecureEditText.HOSTED_PAY_YEAR_KEY, year);
			return securedCard.toString();

		} catch (Exception e) {
			// showError finishes the host activity with code 501. The empty string is still
			// returned to the caller afterwards.
			showError("501", "Invalid securePay json", null);
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Same shape as buildCardJson, but the card number, CVV and expiry all come from their
	 * SecureEditText fields. A field whose list is empty falls back to the empty pair.
	 */
	protected final String buildSecureJson(SecureEditText  et_cardNo, SecureEditText  et_cvv, SecureEditText  et_expiry) {
		try {

			ArrayList<String> cardnoList = et_cardNo.getSecureText(false);
			JSONObject cardno = buildEncryptedJson("", "");
			if (cardnoList.size() > 0) {
				cardno = buildEncryptedJson(cardnoList.get(SecureEditText.ENCRYPTED_TEXT), cardnoList.get(SecureEditText.ENCRYPTED_KEY));
			}

			ArrayList<String> cvvList = et_cvv.getSecureText(false);
			JSONObject cvv = buildEncryptedJson("", "");
			if (cvvList.size() > 0) {
				cvv = buildEncryptedJson(cvvList.get(SecureEditText.ENCRYPTED_TEXT), cvvList.get(SecureEditText.ENCRYPTED_KEY));
			}

			// Passing true makes the expiry field return separate month and year entries, read
			// through the ENCRYPTED_MONTH and ENCRYPTED_YEAR index constants.
			ArrayList<String> expiryList = et_expiry.getSecureText(true);
			JSONObject month = buildEncryptedJson("", "");
			JSONObject year = buildEncryptedJson("", "");
			if (expiryList.size() > 0) {
				month = buildEncryptedJson(expiryList.get(SecureEditText.ENCRYPTED_MONTH_TEXT), expiryList.get(SecureEditText.ENCRYPTED_MONTH_KEY));
				year = buildEncryptedJson(expiryList.get(SecureEditText.ENCRYPTED_YEAR_TEXT), expiryList.get(SecureEditText.ENCRYPTED_YEAR_KEY));
			}

			JSONObject securedCard = new JSONObject();
			securedCard.put(SecureEditText.HOSTED_PAY_CARD_NUMBER_KEY, cardno);
			securedCard.put(SecureEditText.HOSTED_PAY_CVV_KEY, cvv);
			securedCard.put(SecureEditText.HOSTED_PAY_MONTH_KEY, month);
			securedCard.put(SecureEditText.HOSTED_PAY_YEAR_KEY, year);
			return securedCard.toString();

		} catch (Exception e) {
			showError("501", "Invalid securePay json", null);
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Creates one text-and-key object. put declares JSONException, so both callers wrap their work
	 * in try blocks.
	 */
	private static JSONObject buildEncryptedJson(String encrypted, String key) throws JSONException {
		JSONObject encryptedPair = new JSONObject();
		encryptedPair.put(SecureEditText.HOSTED_PAY_ENCRYPTED_TEXT, encrypted);
		encryptedPair.put(SecureEditText.HOSTED_PAY_ENCRYPTED_KEY, key);
		return encryptedPair;
	}

	/**
	 * Builds callbacks for a payment-status inquiry. queryPaymentStatus is the only caller and
	 * starts them under loader id 1. Compared with submitPayment, the reply is parsed with a wider
	 * set of tags, and success is signalled by "000".
	 */
	private LoaderManager.LoaderCallbacks<JSONObject> submitPayment123Inquiry(final String payment_inquiry_xml) {
		PaymentHelper.log("my3ds activity submit123PaymentInquiry");

		// init My2c2p configuration
		if (PaymentHelper.isEmpty(My2c2pConfig.getInstance(getActivity()).privateKey)) {
			try {
				My2c2pConfig.initPK(getActivity(), this.m2C2PSDK.privateKey);
			} catch (PaymentException e) {
				showError("201", "Invalid My2c2pKey", null);
			}
		}

		// The dialog is shown only while the fragment is attached. It is closed again when
		// onLoadResult sends message 0.
		if (this.isAdded() &&
				this.progressDialog != null 
				&& !progressDialog.isShowing()
		) {
			progressDialog.show();
		}

		// The request has a single form field, payment_xml. If encryption throws, showError runs
		// and the map stays empty, yet the callbacks are still returned.
		Map<String, String> param = new HashMap<String, String>();
		try {
			String encrypted = CmsCipher.encrypt(getActivity(), payment_inquiry_xml.getBytes());
			param.put("payment_xml", encrypted);
		} catch (Exception e) {
			showError("501", e.getMessage(), null);
		}

		// productionMode chooses between the production and test base URLs. submitSecurePayment
		// uses the separate secure URLs instead.
		final String url;
		if (this.m2C2PSDK.productionMode) {
			url = My2c2pConfig.getInstance(getActivity()).baseUrlProd;
		} else {
			url = My2c2pConfig.getInstance(getActivity()).baseUrl;
		}

		// The fourth argument is true here and in submitSecurePayment, and false in submitPayment.
		// What it controls is decided inside PaymentLoaderCallbacks.
		return new PaymentLoaderCallbacks(getActivity(), param, url, true) {
			@Override
			public void onLoadResult(Loader<JSONObject> loader, JSONObject data) {
				super.onLoadResult(loader, data);
				getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
				ThreeDSFragment.this.handler.sendEmptyMessage(0);
			}

			@Override
			public final void onSuccess(PaymentLoader loader, JSONObject data) {
				try {
					// The reply's raw field is Base64 text. It is decoded and then decrypted with
					// CmsCipher to get the response XML; a missing field becomes an empty string.
					String raw = data.optString("raw", "");
					String rawResponse = CmsCipher.decrypt(getActivity(), Base64.decode(raw));

					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();

					// Only these tag names are copied from the XML into the result JSON by
					// XmlToJsonHandler.
					Set<String> dataSet = new HashSet<String>(Arrays.asList(
							"version", "timeStamp", "merchantID", "amt","respCode", "pan", "amt", 
							"uniqueTransactionCode", "tranRef", "approvalCode", "refNumber", "eci", 
							"dateTime", "status", "failReason", "userDefined1", "userDefined2", 
							"userDefined3", "userDefined4", "userDefined5", "acsURL", "PaReq", 
							"TermUrl", "MD", "storeCardUniqueID", "ippPeriod", "ippInterestType", 
							"ippInterestRate", "ippMerchantAbsorbRate", "paidChannel", "paidAgent", 
							"paymentChannel", "backendInvoice", "issuerCountry", "bankName"
					));

					// Inquiry replies are rooted at PaymentInquiryRes. Any reply that does not
					// contain that text is parsed as a PaymentResponse.
					String respName = rawResponse.contains("PaymentInquiryRes") ? "PaymentInquiryRes" : "PaymentResponse";

					XmlToJsonHandler handler = new XmlToJsonHandler(dataSet, respName);
					xmlReader.setContentHandler(handler);
					// The XML string is turned back into bytes with the platform's default charset
					// before SAX parses it.
					xmlReader.parse(new InputSource(new ByteArrayInputStream(rawResponse.getBytes())));

					JSONObject resultObj = handler.getResult();

					My2c2pResponse myRes = new My2c2pResponse(resultObj);
					// Keeps the still-encrypted Base64 string on the response object, alongside
					// the parsed fields.
					myRes.setRaw(raw);

					// The checks run in a fixed order. Without payment UI, without merchant info,
					// or with auto-redirect turned on, the activity finishes at once with the
					// response whatever its code. Only with payment UI does the code matter.
					if (!m2C2PSDK.paymentUI) {
						Intent resultData = new Intent();
						resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
						getActivity().setResult(Activity.RESULT_OK, resultData);
						getActivity().finish();
						return;
					}

					if (merchantInfo == null) {
						Intent resultData = new Intent();
						resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
						getActivity().setResult(Activity.RESULT_OK, resultData);
						getActivity().finish();
						return;
					}
					if (merchantInfo.getMerchant().getAutoRedirectImmediate()) {
						Intent resultData = new Intent();
						resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
						getActivity().setResult(Activity.RESULT_OK, resultData);
						getActivity().finish();
						return;
					}

					// "000" finishes with the response. Any other code shows failReason in a
					// dialog and leaves the activity open.
					if (myRes.getRespCode().equals("000")) {
						Intent resultData = new Intent();
						resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
						getActivity().setResult(Activity.RESULT_OK, resultData);
						getActivity().finish();
					} else {
						DialogUtils.showDialog(getActivity(), myRes.getFailReason());
					}

				} catch (JSONException e) {
					showError("501", "Invalid json", null);
					e.printStackTrace();
				} catch (Exception e) {
					showError("501", e.getMessage(), null);
				}

			}

			@Override
			public void onError(JSONObject data) {
				// A transport failure finishes the activity with code 501 and the connection error
				// text, and passes along whatever JSON the loader supplied.
				showError("501", getResources().getString(R.string.my2c2pSDK_err_connection), data);
			}
		};
	}

	/**
	 * The request parameters, taken in onCreate from the fragment arguments through
	 * My2c2pSDK.copy. The validate methods and buildPaymentXml read and change it.
	 */
	protected My2c2pSDK m2C2PSDK;
	/**
	 * Parsed reply of a 1001 response whose URL was opened in a browser. onResume uses it to start
	 * a status inquiry when the user comes back.
	 */
	protected JSONObject openUrlResponse;
	protected static boolean finishOnResult = false;


	/**
	 * HMAC placed in the request's hashValue element. The validate methods set it, either to the
	 * merchant's own hashValue or to one computed with secretKey.
	 */
	protected String signedHash = "";
	/**
	 * Empty after onCreate, and set to the first failed check's message. Both validate methods
	 * decide their result only from whether this is empty at the end.
	 */
	protected String errorMessage = null;

	/**
	 * Taken from the host activity in onCreate. When it is null, every response is passed straight
	 * back to the caller instead of showing a failure dialog.
	 */
	protected MerchantInfo merchantInfo;
	protected MerchantPaymentOption paymentOption;

	/**
	 * Checks a tokenize request through a single else-if chain, so only the first failing rule
	 * sets errorMessage. When paymentUI is on, the card-data rules are skipped, since the card is
	 * typed into this screen instead.
	 */
	protected final boolean validateTokenizeRequest() {
		boolean valid = true;

		try {
			// If version does not parse, it stays 0 and the invalid-version message is set. The
			// chain below still runs, though, so a non-numeric version such as "abc" then takes
			// the first branch and gets the 9.1 message instead.
			double version = 0;
			try {
				version = Double.parseDouble(this.m2C2PSDK.version) ;
			} catch (Exception e) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_version);
				e.printStackTrace();
			}

			if (PaymentHelper.isNotEmpty(this.m2C2PSDK.version) && version < My2c2pSDK.API_VERSION_9_1) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_tokenizeWithoutAuthorization_version91);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.merchantID)) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_merchantID);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.secretKey)) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_secretKey);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.pan) && !m2C2PSDK.paymentUI) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_pan);
			} else if ((this.m2C2PSDK.pan.length() < 14 || this.m2C2PSDK.pan.length() > 16) && !m2C2PSDK.paymentUI) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_length_pan);
			} else if (!PaymentHelper.isValidLuhn(m2C2PSDK.pan) && !m2C2PSDK.paymentUI) {
				errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_pan);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardExpireMonth) && !m2C2PSDK.paymentUI) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_expiryMonth);
			} else if (!(this.m2C2PSDK.cardExpireMonth.matches("\\d+(\\.\\d+)?")
					&& this.m2C2PSDK.cardExpireMonth.length() == 2
					&& Integer.parseInt(this.m2C2PSDK.cardExpireMonth) >= 1
					&& Integer.parseInt(this.m2C2PSDK.cardExpireMonth) <= 12) && !m2C2PSDK.paymentUI) {
				errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_expiryMonth);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_expiryYear);
			} else if (!(this.m2C2PSDK.cardExpireYear.matches("\\d+(\\.\\d+)?")
					&& this.m2C2PSDK.cardExpireYear.length() == 4) && !m2C2PSDK.paymentUI) {
				errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_expiryYear);
			} else if (!(this.m2C2PSDK.cardExpireYear.matches("\\d+(\\.\\d+)?")
					&& this.m2C2PSDK.cardExpireYear.length() != 4) && !PaymentHelper.isValidYear(this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
				errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_expiryYear);
			} else if (!PaymentHelper.isCardNotExpired(this.m2C2PSDK.cardExpireMonth + this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_expiryDate);
			} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderName)) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_empty_cardHolderName);
			} else if (!PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderEmail)
					&& !PaymentHelper.isValidEmail(this.m2C2PSDK.cardHolderEmail)) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_cardHolderEmail);
			}

			// Signed as a payment request is, with the secretKey checked above.
			if (PaymentHelper.isEmpty(errorMessage)) {
				// The HMAC is taken over merchantID, then uniqueTransactionCode, then the
				// currency-formatted amount, keyed by secretKey. This is the same input
				// validatePaymentRequest uses when the merchant gives no hashValue.
				this.signedHash = PaymentHelper.hmacSha1(this.m2C2PSDK.merchantID + this.m2C2PSDK.uniqueTransactionCode
						+ PaymentHelper.formatAmount(this.m2C2PSDK.currencyCode, this.m2C2PSDK.amount), this.m2C2PSDK.secretKey);
			}
		} catch (NumberFormatException e) {
			// An exception's message replaces errorMessage. The final check below then turns that
			// into false; the valid variable set here does not decide the result on its own.
			e.printStackTrace();
			valid = false;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			valid = false;
			errorMessage = e.getMessage();
		}

		// The result comes only from errorMessage. Any message, from a rule or from an exception,
		// makes the method return false.
		if (PaymentHelper.isEmpty(errorMessage)) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	/**
	 * Checks a payment request in stages. Each stage runs only while errorMessage is still empty,
	 * so the first failure stops all later checks. On success, signedHash is set so that
	 * buildPaymentXml can be called next.
	 */
	protected final boolean validatePaymentRequest() {

		boolean valid = true;

		try {
			double version = 0;
			try {
				version = Double.parseDouble(this.m2C2PSDK.version) ;
			} catch (Exception e) {
				errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_version);
				e.printStackTrace();
			}

			// The description is shortened before any check and even when the version is invalid.
			// A 60-character desc becomes its first 46 characters plus "...", 49 in all.
			if(this.m2C2PSDK.desc.length() > 46) {
				this.m2C2PSDK.desc = this.m2C2PSDK.desc.substring(0, 46) + "...";
			}

			// A version that does not parse skips this whole block, leaving the invalid-version
			// message in place.
			if (PaymentHelper.isEmpty(errorMessage)) {
				if (PaymentHelper.isEmpty(this.m2C2PSDK.version)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_version);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.merchantID)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_merchantID);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.uniqueTransactionCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_uniqueTransactionCode);
				} else if ((PaymentHelper.isNotEmpty(this.m2C2PSDK.uniqueTransactionCode) && this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE))
						&& !("702".equalsIgnoreCase(this.m2C2PSDK.currencyCode)
								|| "764".equalsIgnoreCase(this.m2C2PSDK.currencyCode) 
								|| "458".equalsIgnoreCase(this.m2C2PSDK.currencyCode)) 
						&& this.m2C2PSDK.uniqueTransactionCode.length() > 12) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_length_12);
				} else if (PaymentHelper.isNotEmpty(this.m2C2PSDK.uniqueTransactionCode) && this.m2C2PSDK.uniqueTransactionCode.length() > 20) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_length_20);
				} else if (PaymentHelper.isNotEmpty(this.m2C2PSDK.uniqueTransactionCode) && !PaymentHelper.isAlphanumeric(this.m2C2PSDK.uniqueTransactionCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_unique_transaction_code_special);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.desc)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_description);
				} else if(PaymentHelper.hasSpecialCharacters(this.m2C2PSDK.desc)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_description);
				} else if(PaymentHelper.isNotEmpty(this.m2C2PSDK.statementDescriptor) && this.m2C2PSDK.statementDescriptor.length() > 20) { 
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_statement_descriptor_length);
				} else if(PaymentHelper.isNotEmpty(this.m2C2PSDK.statementDescriptor)
						&& !PaymentHelper.isAlphanumeric(this.m2C2PSDK.statementDescriptor)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_statement_descriptor_special);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.amount)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_amount);
				} else if (this.m2C2PSDK.amount <= 0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_amount);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.currencyCode)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_currencyCode);
				} else if(version != My2c2pSDK.API_VERSION_8_3 && this.m2C2PSDK.paymentChannel.equals(PaymentChannel.CREDIT_CARD)) {
					if (PaymentHelper.isNotEmpty(this.m2C2PSDK.securityCode) 
							&& !this.m2C2PSDK.securityCode.matches("\\d+(\\.\\d+)?") && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_securityCode);
					} else if (PaymentHelper.isNotEmpty(this.m2C2PSDK.securityCode) 
							&& (this.m2C2PSDK.securityCode.length() < 3 
							|| this.m2C2PSDK.securityCode.length() > 4) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_length_securityCode);
					}
				}
				// request3DS is optional, but when it is set it must be Y, N or F in either case.
				if (PaymentHelper.isEmpty(errorMessage) && !PaymentHelper.isEmpty(this.m2C2PSDK.request3DS)) {
					if (!(this.m2C2PSDK.request3DS.equalsIgnoreCase("Y")
							|| this.m2C2PSDK.request3DS.equalsIgnoreCase("N")
							|| this.m2C2PSDK.request3DS.equalsIgnoreCase("F"))
					) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_request3DS);
					}
				}
			}

			// Runs only when no stored-card ID is given, meaning the card itself is sent. That
			// needs version 8.0 or higher, plus the full card checks when the channel is
			// CREDIT_CARD and the version is not 8.3. panCountry is also required.
			if (PaymentHelper.isEmpty(errorMessage) && PaymentHelper.isEmpty(this.m2C2PSDK.storedCardUniqueID)) {
				if (version < My2c2pSDK.API_VERSION_8_0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_non_stored_version80);
				} else if (version != My2c2pSDK.API_VERSION_8_3 && this.m2C2PSDK.paymentChannel.equals(PaymentChannel.CREDIT_CARD)) {
					if (PaymentHelper.isEmpty(this.m2C2PSDK.pan) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_pan);
					} else if ((this.m2C2PSDK.pan.length() < 14 || this.m2C2PSDK.pan.length() > 16) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_length_pan);
					} else if (!PaymentHelper.isValidLuhn(this.m2C2PSDK.pan) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_pan);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardExpireMonth) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_expiryMonth);
					} else if (!(this.m2C2PSDK.cardExpireMonth.matches("\\d+(\\.\\d+)?")
							&& this.m2C2PSDK.cardExpireMonth.length() == 2
							&& Integer.parseInt(this.m2C2PSDK.cardExpireMonth) >= 1
							&& Integer.parseInt(this.m2C2PSDK.cardExpireMonth) <= 12) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_expiryMonth);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_expiryYear);
					} else if (!(this.m2C2PSDK.cardExpireYear.matches("\\d+(\\.\\d+)?") && this.m2C2PSDK.cardExpireYear.length() == 4) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_expiryYear);
					} else if (!(this.m2C2PSDK.cardExpireYear.matches("\\d+(\\.\\d+)?") && this.m2C2PSDK.cardExpireYear.length() != 4)
								&& !PaymentHelper.isValidYear(this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_expiryYear);
					} else if (!PaymentHelper.isCardNotExpired(this.m2C2PSDK.cardExpireMonth + this.m2C2PSDK.cardExpireYear) && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_expiryDate);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderName)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_cardHolderName);
					} else if (version >= My2c2pSDK.API_VERSION_8_0 && !PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderEmail)
							&& !PaymentHelper.isValidEmail(this.m2C2PSDK.cardHolderEmail)) {
						errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_cardHolderEmail);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.panCountry)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_panCountry);
					}
				}
			}

			/* IPP transaction */
			if (PaymentHelper.isEmpty(errorMessage) && this.m2C2PSDK.ippTransaction) {
				if (version < My2c2pSDK.API_VERSION_8_2) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_version82);
				} else if (this.m2C2PSDK.installmentPeriod == -1) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_installmentPeriod);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.interestType)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_interestType);
				} else if (!(this.m2C2PSDK.interestType.equalsIgnoreCase("C") || this.m2C2PSDK.interestType.equalsIgnoreCase("M"))) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_interestType);
				}
			}

			/* Recurring */
			if (PaymentHelper.isEmpty(errorMessage) && this.m2C2PSDK.recurring) {
				if (version < My2c2pSDK.API_VERSION_8_0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_recurring_version80);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.invoicePrefix)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_invoicePrefix);
				} else if (PaymentHelper.isEmpty(this.m2C2PSDK.recurringAmount)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_recurringAmount);
				} else if (this.m2C2PSDK.recurringAmount <= 0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_recurringAmount);
				} else if (this.m2C2PSDK.recurringInterval == -1) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_recurringInterval);
				} else if (this.m2C2PSDK.recurringInterval > 365) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_recurringInterval);
				} else if (this.m2C2PSDK.recurringCount == -1) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_recurringCount);
				} else if (this.m2C2PSDK.allowAccumulate && PaymentHelper.isEmpty(this.m2C2PSDK.maxAccumulateAmt)) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_empty_maxAccumulateAmount);
				} else if (this.m2C2PSDK.allowAccumulate && this.m2C2PSDK.maxAccumulateAmt <= 0) {
					errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_maxAccumulateAmount);
				}

			}

			if (PaymentHelper.isEmpty(errorMessage)) {

				// hashValue
				if (version >= My2c2pSDK.API_VERSION_8_0) {
					if (PaymentHelper.isEmpty(this.m2C2PSDK.hashValue)) {
						if(PaymentHelper.isEmpty(this.m2C2PSDK.secretKey)) {
							errorMessage = getResources().getString(R.string.my2c2pSDK_empty_secretKey);

						} else {
							String formattedAmount = PaymentHelper.formatAmount(this.m2C2PSDK.currencyCode, this.m2C2PSDK.amount);
							this.signedHash = PaymentHelper.hmacSha1(
									this.m2C2PSDK.merchantID + this.m2C2PSDK.uniqueTransactionCode + formattedAmount,
									this.m2C2PSDK.secretKey);
						}
					} else {
						this.signedHash = this.m2C2PSDK.hashValue;
					}

				}

				if (PaymentHelper.isEmpty(errorMessage)) {
					// A stored-card ID is accepted only from version 8.0 up.
					if (PaymentHelper.isNotEmpty(this.m2C2PSDK.storedCardUniqueID) && version < My2c2pSDK.API_VERSION_8_0) {
						errorMessage =  getResources().getString(R.string.my2c2pSDK_invalid_stored_version80);
					}
				}

				if (PaymentHelper.isEmpty(errorMessage)) {
					// Channels other than CREDIT_CARD need version 8.4 or higher, unless the SDK's
					// own payment UI is used.
					if (!this.m2C2PSDK.paymentChannel.equals(PaymentChannel.CREDIT_CARD) &&
							version < My2c2pSDK.API_VERSION_8_4 && !m2C2PSDK.paymentUI) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_version84);
					}
				}

				// Applies only on devices below KitKat in production mode without payment UI.
				// There, version 8.3 is rejected outright, and 8.4 or higher is rejected when the
				// channel is MPU. Both cases use the same message.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && this.m2C2PSDK.productionMode
						&& PaymentHelper.isEmpty(errorMessage)
						&& (version == My2c2pSDK.API_VERSION_8_3 || version >= My2c2pSDK.API_VERSION_8_4) && !this.m2C2PSDK.paymentUI) {
					if (version == My2c2pSDK.API_VERSION_8_3) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_prod_mpu_version83);

					} else if (version >= My2c2pSDK.API_VERSION_8_4
							&& !this.m2C2PSDK.paymentChannel.equals(PaymentChannel.CREDIT_CARD)
							&& this.m2C2PSDK.paymentChannel.equals(PaymentChannel.MPU)) {

						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_prod_mpu_version83);
					}
				}

				// The ONE_TWO_THREE channel needs version 9.0 or higher, an agentCode, a
				// cardholder name, and a cardholder e-mail in a valid format.
				if (PaymentHelper.isEmpty(errorMessage)
						&& this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE)) {
					if (version < My2c2pSDK.API_VERSION_9_0) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_123_version90);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.agentCode)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_counter_agent_code_empty);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderName)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_cardHolderName);
					} else if (PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderEmail)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_empty_cardHolderEmail);
					} else if (!PaymentHelper.isEmpty(this.m2C2PSDK.cardHolderEmail)
							&& !PaymentHelper.isValidEmail(this.m2C2PSDK.cardHolderEmail)) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_cardHolderEmail);
					}
				}

				// The MASTER_PASS channel needs version 9.0 or higher.
				if (PaymentHelper.isEmpty(errorMessage)
						&& this.m2C2PSDK.paymentChannel.equals(PaymentChannel.MASTER_PASS)) {
					if (version < My2c2pSDK.API_VERSION_9_0) {
						errorMessage = getResources().getString(R.string.my2c2pSDK_invalid_master_pass_version90);
					}

				}
			}

			if (!PaymentHelper.isEmpty(errorMessage)) {
				valid = false;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			valid = false;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			valid = false;
			errorMessage = e.getMessage();
		}

		if (PaymentHelper.isEmpty(errorMessage)) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	/**
	 * Every error path ends here: the host activity is finished through finishWithResult with the
	 * code, the message and any loader data.
	 */
	protected final void showError(String errorCode, String errorMessage, JSONObject data) {
		((My3DSActivity) getActivity()).finishWithResult(errorCode, errorMessage, data);
	}

	/**
	 * Builds the callbacks for the payment request. With null, the XML is built and encrypted
	 * here, so a validate method must have run first. A non-null value is sent unchanged as
	 * payment_xml; submitSecurePayment uses this to forward the raw value from the secure
	 * endpoint.
	 */
	protected final LoaderManager.LoaderCallbacks<JSONObject> submitPayment(final String payment_xml) {
		PaymentHelper.log("my3ds activity submitPayment");

		// init My2c2p configuration
		if (PaymentHelper.isEmpty(My2c2pConfig.getInstance(getActivity()).privateKey)) {
			try {
				My2c2pConfig.initPK(getActivity(), this.m2C2PSDK.privateKey);
			} catch (PaymentException e) {
				showError("201", "Invalid My2c2pKey", null);
			}
		}

		if (this.isAdded() &&
				this.progressDialog != null
				&& !progressDialog.isShowing()) {
			progressDialog.show();
		}

		Map<String, String> param = new HashMap<String, String>();
		if (payment_xml == null) {
			try {
				String encrypted = CmsCipher.encrypt(getActivity(), buildPaymentXml().getBytes());
				param.put("payment_xml", encrypted);
			} catch (Exception e) {
				showError("501", e.getMessage(), null);
			}
		} else {
			param.put("payment_xml", payment_xml);
		}

		final String url;
		if (this.m2C2PSDK.productionMode) {
			url = My2c2pConfig.getInstance(getActivity()).baseUrlProd;
		} else {
			url = My2c2pConfig.getInstance(getActivity()).baseUrl;
		}

		return new PaymentLoaderCallbacks(getActivity(), param, url, false) {
			@Override
			public void onLoadResult(Loader<JSONObject> loader, JSONObject data) {
				super.onLoadResult(loader, data);
				getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
				ThreeDSFragment.this.handler.sendEmptyMessage(0);
			}

			@Override
			public final void onSuccess(PaymentLoader loader, JSONObject data) {
				try {
					// The response code is read from the loader's JSON before anything is
					// decrypted. "1000" and "1001" mean a redirect, and any other code is a final
					// result.
					My2c2pResponse myRes = new My2c2pResponse(data);

					boolean isEligible = myRes.getRespCode().equals("1000") || myRes.getRespCode().equals("1001");

					// The redirect codes go on only if PaymentHelper.isSdkSupported(true) agrees.
					// Otherwise the payment UI shows a dialog, or the activity finishes with code
					// 58 when there is no UI.
					if (isEligible && !PaymentHelper.isSdkSupported(true)) {
						if (m2C2PSDK.paymentUI) {
							DialogUtils.showDialog(getActivity(), getResources().getString(R.string.my2c2pSDK_err_sdk_tls_not_supported_ui));
						} else {
							showError("58", getResources().getString(R.string.my2c2pSDK_err_sdk_tls_not_supported), null);
						}
						return;
					}

					String rawResponse = CmsCipher.decrypt(getActivity(), Base64.decode(myRes.getRaw()));

					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();

					// A smaller tag set than the inquiry uses, with openURL added for the redirect
					// cases.
					Set<String> dataSet = new HashSet<String>(Arrays.asList(
							"respCode", "dateTime", "tranRef", "pan", "amt", "uniqueTransactionCode", 
							"openURL", "userDefined1", "userDefined2", "userDefined3", "userDefined4", "userDefined5"));
					XmlToJsonHandler handler = new XmlToJsonHandler(dataSet, "PaymentResponse");
					xmlReader.setContentHandler(handler);
					xmlReader.parse(new InputSource(new ByteArrayInputStream(rawResponse.getBytes())));

					JSONObject resultObj = handler.getResult();

					String openUrl = resultObj.optString("openURL", "");
					// "1000" opens the URL in OTPActivity under request code 2, and its result
					// comes back through onActivityResult. A missing URL becomes a dialog, or a
					// 501 finish when there is no UI.
					if(myRes.getRespCode().equals("1000")) {
						if(PaymentHelper.isNotEmpty(openUrl)) { 
							Intent intent = new Intent(getActivity(), OTPActivity.class);
							intent.putExtra(My2c2pSDK.PARAMS, m2C2PSDK);
							intent.putExtra("MY2C2P_OPEN_URL", openUrl);
							startActivityForResult(intent, 2);
						} else {
							if (m2C2PSDK.paymentUI) {
								DialogUtils.showDialog(getActivity(), "Open Url not found");
							} else {
								showError("501", "Open Url not found", null);
							}
						}
					} else if(myRes.getRespCode().equals("1001")) {
						openUrlResponse = resultObj;
						if (PaymentHelper.isNotEmpty(openUrl)) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
							try {
								startActivity(browserIntent);
							} catch (ActivityNotFoundException e) {
								openUrlResponse = null;
								if (m2C2PSDK.paymentUI) {
									DialogUtils.showDialog(getActivity(), "Web browser app not found");
								} else {
									showError("501", "Web browser app not found", null);
								}
							}
						} else {
							openUrlResponse = null;
							if (m2C2PSDK.paymentUI) {
								DialogUtils.showDialog(getActivity(), "Open Url not found");
							} else {
								showError("501", "Open Url not found", null);
							}
						}
					} else {
						// Any other code goes through the same decision order as the inquiry
						// reply. The only difference is that the success code here is "00".
						if (!m2C2PSDK.paymentUI) {
							Intent resultData = new Intent();
							resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
							getActivity().setResult(Activity.RESULT_OK, resultData);
							getActivity().finish();
							return;
						}

						if (merchantInfo == null) {
							Intent resultData = new Intent();
							resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
							getActivity().setResult(Activity.RESULT_OK, resultData);
							getActivity().finish();
							return;
						}
						if (merchantInfo.getMerchant().getAutoRedirectImmediate()) {
							Intent resultData = new Intent();
							resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
							getActivity().setResult(Activity.RESULT_OK, resultData);
							getActivity().finish();
							return;
						}
						if (myRes.getRespCode().equals("00")) {
							Intent resultData = new Intent();
							resultData.putExtra(My2c2pResponse.RESPONSE, myRes);
							getActivity().setResult(Activity.RESULT_OK, resultData);
							getActivity().finish();
							return;
						} else {
							DialogUtils.showDialog(getActivity(), myRes.getFailReason());
						}
					}
				} catch (JSONException e) {
					showError("501", "Invalid json", null);
					e.printStackTrace();
				} catch(Exception e) {
					showError("501", e.getMessage(), null);
				}
			}

			@Override
			public void onError(JSONObject data) {
				showError("501", getResources().getString(R.string.my2c2pSDK_err_connection), data);
			}
		};
	}

	/**
	 * A two-step submit. The encrypted payment XML goes first to the secure URL. On success, its
	 * raw reply is passed to submitPayment, which posts it to the base URL under loader id 1.
	 */
	protected final LoaderManager.LoaderCallbacks<JSONObject> submitSecurePayment() {
		PaymentHelper.log("my3ds activity submitSecurePayment");

		// init My2c2p configuration
		if (PaymentHelper.isEmpty(My2c2pConfig.getInstance(getActivity()).privateKey)) {
			try {
				My2c2pConfig.initPK(getActivity(), this.m2C2PSDK.privateKey);
			} catch (PaymentException e) {
				showError("201", "Invalid My2c2pKey", null);
			}
		}

		if (this.isAdded() &&
				this.progressDialog != null
				&& !progressDialog.isShowing()
		) {
			progressDialog.show();
		}

		Map<String, String> param = new HashMap<String, String>();

		try {
			String encrypted = CmsCipher.encrypt(getActivity(), buildPaymentXml().getBytes());
			param.put("payment_xml", encrypted);
		} catch (Exception e) {
			showError("501", e.getMessage(), null);
		}

		final String url;
		if (this.m2C2PSDK.productionMode) {
			url = My2c2pConfig.getInstance(getActivity()).baseSecureUrlProd;
		} else {
			url = My2c2pConfig.getInstance(getActivity()).baseSecureUrl;
		}

		return new PaymentLoaderCallbacks(getActivity(), param, url, true) {
			@Override
			public void onLoadResult(Loader<JSONObject> loader, JSONObject data) {
				// Unlike the other callbacks, this one does not dismiss the dialog, so it stays up
				// through the second request. submitPayment's onLoadResult closes it.
				super.onLoadResult(loader, data);
			}

			@Override
			public void onSuccess(PaymentLoader loader, JSONObject data) {
				// The first loader is destroyed before id 1 is restarted with the payment
				// callbacks.
				getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
				try {
					// getString throws JSONException when raw is missing, which ends in the 501
					// "Invalid securePay json" result.
					String base64 = data.getString("raw");
					getActivity().getSupportLoaderManager().restartLoader(1, null,
							submitPayment(base64));
				} catch (JSONException e) {
					showError("501", "Invalid securePay json", null);
					e.printStackTrace();
				} catch (Exception e) {
					showError("501", e.getMessage(), null);
				}
			}

			@Override
			public void onError(JSONObject data) {
				showError("501", getResources().getString(R.string.my2c2pSDK_err_connection), data);
			}
		};
	}

	// fragment callbacks //
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up all state the other methods rely on. It resets the static finish flag, reads
		// merchantInfo and paymentOption from the host, copies the request parameters, and creates
		// the progress dialog.
		super.onCreate(savedInstanceState);

		finishOnResult = false;

		this.merchantInfo = ((My3DSActivity) getActivity()).getMerchantInfo();
		this.paymentOption = ((My3DSActivity) getActivity()).getPaymentOption();

		if (this.getArguments() != null) {
			this.m2C2PSDK = My2c2pSDK.copy(this.getArguments().getParcelable(My2c2pSDK.PARAMS));
		}

		// Without the arguments bundle or the PARAMS parcelable, m2C2PSDK stays null, and the
		// activity is finished with code 201.
		if (this.m2C2PSDK == null) {
			showError("201", "My2c2pSDK param is not set", null);
		}

		// Starts with an empty message, because both validate methods treat any non-empty
		// errorMessage as a failure.
		errorMessage = "";
		this.progressDialog = DialogUtils.getProgressDialog(getActivity());
	}


	@Override
	public void onDestroy() {
		// Clears the references and dismisses the dialog. A handler message arriving later finds
		// progressDialog null and skips the dismiss.
		this.m2C2PSDK = null;
		this.openUrlResponse = null;
		this.signedHash = null;
		this.errorMessage = null;

		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 2 from OTPActivity. If data is missing, the result is passed
		// on as it is. Otherwise, for ONE_TWO_THREE, respCode "003" with paymentChannel "003"
		// starts a status inquiry.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
				// With no merchant info, the OTP result is passed straight back to the caller,
				// except in the inquiry case.
				if(merchantInfo == null) {
					if (data != null) {
						My2c2pResponse myRes = data.getParcelableExtra(My2c2pResponse.RESPONSE);

						if (this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE) && myRes.getRespCode().equals("003")) {
							if (myRes.getPaymentChannel().equals("003")) {
								queryPaymentStatus();
							} else {
								getActivity().setResult(resultCode, data);
								getActivity().finish();
							}
						} else {
							getActivity().setResult(resultCode, data);
							getActivity().finish();
						}
					} else {
						getActivity().setResult(resultCode, data);
						getActivity().finish();
			 		}
					return;
				}
				// With auto-redirect on, the handling is the same as with no merchant info.
				if (merchantInfo.getMerchant().getAutoRedirectImmediate()) {
					if (data != null) {
						My2c2pResponse myRes = data.getParcelableExtra(My2c2pResponse.RESPONSE);

						if (this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE) && myRes.getRespCode().equals("003")) {
							if (myRes.getPaymentChannel().equals("003")) {
								queryPaymentStatus();
							} else {
								getActivity().setResult(resultCode, data);
								getActivity().finish();
							}
						} else {
							getActivity().setResult(resultCode, data);
							getActivity().finish();
						}
					} else {
						getActivity().setResult(resultCode, data);
						getActivity().finish();
					}
					return;
				}
				if (data != null) {
					My2c2pResponse myRes = data.getParcelableExtra(My2c2pResponse.RESPONSE);
					// Otherwise "00", "001" and "000" finish with the result. Any other code shows
					// failReason and keeps the screen open, unless it is the ONE_TWO_THREE inquiry
					// case.
					if (myRes.getRespCode().equals("00")
							|| myRes.getRespCode().equals("001")
							|| myRes.getRespCode().equals("000")) {
						getActivity().setResult(resultCode, data);
						getActivity().finish();
					} else {
						if (this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE) && myRes.getRespCode().equals("003")) {
							if (myRes.getPaymentChannel().equals("003")) {
								queryPaymentStatus();
							} else {
								DialogUtils.showDialog(getActivity(), myRes.getFailReason());
							}
						} else {
							DialogUtils.showDialog(getActivity(), myRes.getFailReason());
						}
					}
				} else {
					getActivity().setResult(resultCode, data);
					getActivity().finish();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. A status inquiry is made only for ONE_TWO_THREE after a "1001"
		// reply whose URL was opened in a browser, which is the only time openUrlResponse is left
		// set.
		if (openUrlResponse != null && this.m2C2PSDK.paymentChannel.equals(PaymentChannel.ONE_TWO_THREE)) {
			String respCode = openUrlResponse.optString("respCode", "");
			String openUrl = openUrlResponse.optString("openURL", "");
			if (respCode.equals("1001") && PaymentHelper.isNotEmpty(openUrl)) {
				queryPaymentStatus();
			}
		}
	}

	/**
	 * Looks up the four secure-field ids in the given view. The first one that is missing or is
	 * not a SecureEditText is reported with its id name as a 501 finish, and the method returns
	 * false. Only that first failure is reported.
	 */
	protected final boolean hasSecureEditTexts(View view) {
		boolean valid = true;

		if (!(view.findViewById(R.id.et_cardNo) instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cardNo"), null);
			valid = false;
		} else if (!(view.findViewById(R.id.et_cvv) instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cvv"), null);
			valid = false;
		} else if (!(view.findViewById(R.id.et_cvv2) instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cvv2"), null);
			valid = false;
		} else if (!(view.findViewById(R.id.et_expiryDate) instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_expiryDate"), null);
			valid = false;
		}

		return valid;
	}

	/**
	 * Makes the same four checks on references the caller passes in. A null argument fails its
	 * instanceof test and is reported under that field's name.
	 */
	protected final boolean checkSecureEditTexts(
			SecureEditText et_cardNo, SecureEditText et_cvv, SecureEditText et_cvv2, SecureEditText et_expiryDate) {
		boolean valid = true;

		if (!(et_cardNo instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cardNo"), null);
			valid = false;
		} else if (!(et_cvv instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cvv"), null);
			valid = false;
		} else if (!(et_cvv2 instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_cvv2"), null);
			valid = false;
		} else if (!(et_expiryDate instanceof SecureEditText)) {
			showError("501", getResources().getString(R.string.my2c2pSDK_err_invalid_secure_edit_text, "et_expiryDate"), null);
			valid = false;
		}

		return valid;
	}


	private void queryPaymentStatus() {
		// The inquiry HMAC covers only merchantID and uniqueTransactionCode, keyed by secretKey.
		// It is used only when the merchant's inquiryHashValue is blank after trimming.
		String signHashInquiry = this.m2C2PSDK.merchantID + this.m2C2PSDK.uniqueTransactionCode;
		String hashedInquiry = PaymentHelper.hmacSha1(signHashInquiry, this.m2C2PSDK.secretKey);

		// The inquiry XML always sends version "7.0", and the invoice number is the
		// uniqueTransactionCode.
		String inquiryXml = String.format(
			"<PaymentInquiryReq>"
				+ "<invoiceNo>%s</invoiceNo>"
				+ "<merchantID>%s</merchantID>"
				+ "<version>%s</version>"
				+ "<hashValue>%s</hashValue>"
			+ "</PaymentInquiryReq>",
			getValue(this.m2C2PSDK.uniqueTransactionCode),
			getValue(this.m2C2PSDK.merchantID),
			getValue("7.0"),
			getValue(!this.m2C2PSDK.inquiryHashValue.trim().isEmpty() 
				? this.m2C2PSDK.inquiryHashValue : hashedInquiry)
		);

		// Restarting id 1 replaces any loader still registered there with the inquiry callbacks.
		getActivity().getSupportLoaderManager().restartLoader(1, null,
				submitPayment123Inquiry(inquiryXml));
	}

}
