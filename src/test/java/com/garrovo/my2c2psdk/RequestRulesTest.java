/*
 * Robolectric tests for the parts the payment flow rests on, called directly: PaymentHelper's
 * checks and formats, XmlToJsonHandler driven by a SAX reader, Base64Decoder, and parceling of the
 * request and response through an Intent. None of them touch Gateway or an activity.
 */
package com.garrovo.my2c2psdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.utils.Base64Decoder;
import com.garrovo.my2c2psdk.utils.XmlToJsonHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules the payments rest on: PaymentHelper, the XML and Base64 decoders, parceling. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

	/**
	 * Changing one digit breaks the Luhn sum, whether it is the last digit or the one before it.
	 */
	@Test
	public void luhnAcceptsValidNumbersAndRejectsAChangedDigit() {
		assertTrue(PaymentHelper.isValidLuhn("4111111111111111"));
		assertTrue(PaymentHelper.isValidLuhn("5555555555554444"));
		assertFalse(PaymentHelper.isValidLuhn("4111111111111112"));
		assertFalse(PaymentHelper.isValidLuhn("4111111111111121"));
	}

	@Test
	public void emailNeedsUserDomainAndTwoLetterEnding() {
		// Plus signs, dots and hyphens are accepted, but an ending of one letter is refused.
		assertTrue(PaymentHelper.isValidEmail("pay+1.user@shop-mail.example.com"));
		assertFalse(PaymentHelper.isValidEmail("user@example.c"));
		assertFalse(PaymentHelper.isValidEmail("user.example.com"));
		// A leading space is refused rather than trimmed, and null yields false instead of
		// throwing.
		assertFalse(PaymentHelper.isValidEmail(" user@example.com"));
		assertFalse(PaymentHelper.isValidEmail(null));
	}

	/**
	 * A card stays valid through its expiry month, given as MMYYYY, so this month passes and last
	 * month fails; both values come from Calendar, so the test holds on any day.
	 */
	@Test
	public void cardExpiresAfterItsMonth() {
		Calendar now = Calendar.getInstance();
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		// Calendar.MONTH counts from 0, hence the +1; for example month index 5 gives "06"
		// followed by the year.
		assertTrue(PaymentHelper.isCardNotExpired(String.format("%02d%d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR))));
		assertFalse(PaymentHelper.isCardNotExpired(String.format("%02d%d", last.get(Calendar.MONTH) + 1, last.get(Calendar.YEAR))));
		assertFalse(PaymentHelper.isCardNotExpired("1x2030"));
		assertTrue(PaymentHelper.isValidYear(String.valueOf(now.get(Calendar.YEAR))));
		// isValidYear wants the four-digit year, so "30" fails.
		assertFalse(PaymentHelper.isValidYear("30"));
	}

	/**
	 * The currency code sets the number of decimals: 764 keeps two (12.5 → 1250), 392 none (1000.4
	 * → 1000, the fraction dropped) and 48 three (12.345 → 12345), padded to 12 digits.
	 */
	@Test
	public void amountGoesOutInMinorUnitsOfTheCurrency() {
		assertEquals("000000001250", PaymentHelper.formatAmount("764", 12.5));
		assertEquals("000000001000", PaymentHelper.formatAmount("392", 1000.4));
		assertEquals("000000012345", PaymentHelper.formatAmount("48", 12.345));
		Locale locale = Locale.getDefault();
		// Under a locale whose decimal separator is a comma, 7.125 must still come out as 7125, so
		// the formatting cannot rely on the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("000000007125", PaymentHelper.formatAmount("48", 7.125));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void hmacAndMasking() {
		// RFC 2202 test case 2
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", PaymentHelper.hmacSha1("what do ya want for nothing?", "Jefe"));
		// Sixteen digits keep the first and last four, with the middle shown as two starred groups
		// of four.
		assertEquals("4111 **** **** 1111", PaymentHelper.maskCardNumber("4111111111111111"));
		// Twelve digits are returned unchanged.
		assertEquals("411111111111", PaymentHelper.maskCardNumber("411111111111"));
	}

	/**
	 * Only listed fields inside the named root are taken: the respCode 77 outside it is ignored,
	 * the unlisted secret is dropped, and an empty element gives "".
	 */
	@Test
	public void xmlHandlerTakesOnlyListedFieldsInsideTheRoot() throws Exception {
		String xml = "<Outer><respCode>77</respCode><PaymentResponse><respCode>00</respCode><pan>4111</pan>"
				+ "<secret>x</secret><failReason/></PaymentResponse></Outer>";
		XmlToJsonHandler handler = new XmlToJsonHandler(new HashSet<String>(Arrays.asList("respCode", "pan", "failReason")), "PaymentResponse");
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes())));
		JSONObject result = handler.getResult();
		assertEquals("00", result.getString("respCode"));
		assertEquals("4111", result.getString("pan"));
		assertEquals("", result.getString("failReason"));
		assertFalse(result.has("secret"));
	}

	@Test
	public void base64DecoderReadsWrappedText() {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		// The MIME encoder breaks lines at 76 characters, and 200 bytes encode to 268 characters,
		// so the decoder must skip the line breaks.
		String encoded = Base64.getMimeEncoder().encodeToString(data);
		assertArrayEquals(data, Base64Decoder.decode(encoded));
		// "YWI=" checks that a trailing pad character is handled.
		assertArrayEquals("ab".getBytes(StandardCharsets.UTF_8), Base64Decoder.decode("YWI="));
	}

	/**
	 * An Intent holding both objects is written to a Parcel and read back; the position is rewound
	 * to 0 before reading, and the class loader is set so the SDK's Parcelable classes can be
	 * rebuilt.
	 */
	@Test
	public void requestAndResponseSurviveAnIntent() throws Exception {
		My2c2pSDK sdk = new My2c2pSDK("key");
		sdk.merchantID = "M1";
		sdk.amount = 12.5;
		sdk.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
		sdk.paymentOption = My2c2pSDK.PaymentOption.MPU;
		sdk.installmentPeriod = 6;
		sdk.tokenizeWithoutAuthorization = true;
		sdk.inquiryHashValue = "h";
		JSONObject json = new JSONObject().put("respCode", "00").put("merchantID", "M1").put("bankName", "B").put("raw", "R");
		My2c2pResponse response = new My2c2pResponse(json);

		Intent intent = new Intent().putExtra(My2c2pSDK.PARAMS, sdk).putExtra(My2c2pResponse.RESPONSE, response);
		android.os.Parcel parcel = android.os.Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		copy.setExtrasClassLoader(My2c2pSDK.class.getClassLoader());

		// The request passes through My2c2pSDK.copy, and its key, enums, int, boolean and hash
		// value must all survive.
		My2c2pSDK sdkBack = My2c2pSDK.copy((My2c2pSDK) copy.getParcelableExtra(My2c2pSDK.PARAMS));
		assertEquals("key", sdkBack.privateKey);
		assertEquals("M1", sdkBack.merchantID);
		assertEquals(12.5, sdkBack.amount, 0);
		assertEquals(My2c2pSDK.PaymentChannel.ONE_TWO_THREE, sdkBack.paymentChannel);
		assertEquals(My2c2pSDK.PaymentOption.MPU, sdkBack.paymentOption);
		assertEquals(6, sdkBack.installmentPeriod);
		assertTrue(sdkBack.tokenizeWithoutAuthorization);
		assertEquals("h", sdkBack.inquiryHashValue);

		// The response built from JSON keeps its fields, including raw.
		My2c2pResponse responseBack = copy.getParcelableExtra(My2c2pResponse.RESPONSE);
		assertEquals("00", responseBack.getRespCode());
		assertEquals("M1", responseBack.getMerchantID());
		assertEquals("B", responseBack.getBankName());
		assertEquals("R", responseBack.getRaw());
	}
}
