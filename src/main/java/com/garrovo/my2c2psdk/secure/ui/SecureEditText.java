/*
 * A card-entry text field that keeps its typed content away from ordinary readers and produces
 * encrypted values for hosted payment. Keystrokes reach the base class buffer through
 * SecureInputConnection, while getText, getEditableText and text watchers give callers nothing;
 * validation and encryption read that buffer through getTrimmedText. getSecureText encrypts the
 * value, or the expiry month and year, with a fresh random ten-character password using
 * password-based AES, then RSA-encrypts that password with a public key from My2c2pConfig.
 * setIsProductionMode chooses that key, so it must be set before getSecureText is called. Long
 * press, context menus and selection action modes are all refused.
 */
package com.garrovo.my2c2psdk.secure.ui;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.cores.My2c2pConfig;
import com.garrovo.my2c2psdk.model.IppBankOptions;
import com.garrovo.my2c2psdk.model.Options;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SecureEditText extends EditText {
	/**
	 * Every callback returns false, so the detector consumes no gesture and touches keep their
	 * normal handling.
	 */
	final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private GestureListener() {
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1,
				MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1,
				MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Returning false from onCreateActionMode stops the selection action mode from starting, so no
	 * cut, copy or paste bar appears.
	 */
	final class SelectionActionModeCallback implements ActionMode.Callback {
		private SelectionActionModeCallback() {
		}

		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			return false;
		}

		public boolean onCreateActionMode(ActionMode mode,
				Menu menu) {
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
		}

		public boolean onPrepareActionMode(ActionMode mode,
				Menu menu) {
			return false;
		}
	}

	/**
	 * Shared by all instances; it supplies both the per-call salts and the password characters.
	 */
	private static final Random secureRandom = new SecureRandom();
	/**
	 * Passed explicitly to the PBE lookups, because the algorithm name is resolved from this
	 * provider.
	 */
	private static final Provider cryptoProvider = new BouncyCastleProvider();
	/**
	 * Index positions in the list returned by getSecureText(false): the encrypted text, then the
	 * RSA-wrapped password.
	 */
	public static final int ENCRYPTED_TEXT = 0;
	public static final int ENCRYPTED_KEY = 1;
	/**
	 * Index positions in the list returned by getSecureText(true): month, its key, year, its key.
	 */
	public static final int ENCRYPTED_MONTH_TEXT = 0;
	public static final int ENCRYPTED_MONTH_KEY = 1;
	public static final int ENCRYPTED_YEAR_TEXT = 2;
	public static final int ENCRYPTED_YEAR_KEY = 3;
	public static final String HOSTED_PAY_CARD_NUMBER_KEY = "cardnumber";
	public static final String HOSTED_PAY_MONTH_KEY = "month";
	public static final String HOSTED_PAY_YEAR_KEY = "year";
	public static final String HOSTED_PAY_CVV_KEY = "cvv";
	public static final String HOSTED_PAY_ENCRYPTED_TEXT = "encrypted";
	public static final String HOSTED_PAY_ENCRYPTED_KEY = "key";
	/**
	 * Read by encryptWithRsa; false selects publicKeyHostedPay, true selects
	 * publicKeyHostedPayProd.
	 */
	private boolean isProductionMode = false;
	private GestureDetector gestureDetector;

	public SecureEditText(Context context) {
		super(context);
		init();
	}
	public SecureEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();

	}
	public SecureEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public SecureEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Every constructor calls this, so all instances get the same menu and long-press
	 * restrictions.
	 */
	private void init() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				public final void onCreateContextMenu(ContextMenu menu,
						View view, ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear();
				}
			});
		} else {
			setCustomSelectionActionModeCallback(new SelectionActionModeCallback());
		}
		setLongClickable(false);
		this.gestureDetector = new GestureDetector(getContext(),
				new GestureListener());
		this.gestureDetector.setOnDoubleTapListener(
				new GestureDetector.OnDoubleTapListener() {
					public final boolean onDoubleTap(MotionEvent e) {
						return false;
					}

					public final boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					public final boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}
				});
		// The detector sees every touch, but returning false lets EditText still handle focus and
		// cursor placement.
		setOnTouchListener(new OnTouchListener() {
			public final boolean onTouch(View view, MotionEvent event) {
				SecureEditText.this.gestureDetector.onTouchEvent(event);
				return false;
			}
		});
	}
	
	public void setIsProductionMode(boolean isProductionMode) {
		this.isProductionMode = isProductionMode;
	}

	/** Encrypts the text in the OpenSSL "Salted__" format; returns "" for empty input. */
	private static String encryptWithPassword(String password,
			String plainText) {
		try {
			// Empty text skips encryption and returns "", which getSecureText uses to tell that
			// nothing was entered.
			if (!PaymentHelper.isEmpty(plainText)) {
				// A new 8-byte salt on each call makes two encryptions of the same text differ.
				byte[] salt = new byte[8];
				secureRandom.nextBytes(salt);
				PBEKeySpec keySpec = new PBEKeySpec(
						password.toCharArray());
				SecretKeyFactory keyFactory = SecretKeyFactory
						.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL",
								cryptoProvider);
				PBEParameterSpec parameterSpec = new PBEParameterSpec(
						salt, 0);
				Cipher cipher = Cipher.getInstance(
						"PBEWITHMD5AND256BITAES-CBC-OPENSSL", cryptoProvider);
				cipher.init(Cipher.ENCRYPT_MODE,
						keyFactory.generateSecret(keySpec),
						parameterSpec);
				byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
				// Layout is the 8-byte marker, the 8 salt bytes, then the ciphertext, hence 16
				// extra bytes; a 16-byte ciphertext gives 32 bytes, which is 44 Base64 characters.
				ByteArrayOutputStream output = new ByteArrayOutputStream(
						16 + encrypted.length);
				output.write("Salted__".getBytes("UTF-8"));
				output.write(salt);
				output.write(encrypted);
				// Base64.DEFAULT inserts line breaks, so they are stripped to return a single-line
				// string.
				return Base64.encodeToString(
						output.toByteArray(), Base64.DEFAULT).replace(
						"\n", "");
			}

			return "";

		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Each of the 10 characters is drawn from the 76-character set; nextInt(76) yields 0 to 75,
	 * matching the string length.
	 */
	private static String generateRandomString() {
		String randomString = "";
		for (int i = 0; i < 10; i++) {
			randomString = randomString
					+ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-+=_"
							.charAt(secureRandom.nextInt(76));
		}
		return randomString;
	}

	/**
	 * Takes the first two characters, so "0527" gives "05"; null or text shorter than two
	 * characters throws inside the try and yields "".
	 */
	private static String getMonth(String expiryDate) {
		try {
			return expiryDate.substring(0, 2);
		} catch (Exception e) {
		}
		return "";
	}

	public ArrayList<String> getSecureText(boolean inputMonth) {
		if(inputMonth) {
			ArrayList<String> secureText = new ArrayList<String>();
			String password = generateRandomString();
			// The password is wrapped before validation, so a key failure throws even when the
			// date is invalid.
			String encryptedPassword = encryptWithRsa(password);

			// Only a valid expiry date adds entries; otherwise the returned list is empty.
			if (validateExpiryDate() == null) {
				String month = getMonth(getTrimmedText());
				String year = getYear(getTrimmedText());
				String encMonth = encryptWithPassword(password, month);
				String encYear = encryptWithPassword(password, year);
				// Month and year share one password, so the same wrapped password is added twice,
				// in the order of the ENCRYPTED_MONTH_* and ENCRYPTED_YEAR_* constants.
				secureText.add(encMonth);
				secureText.add(encryptedPassword);
				secureText.add(encYear);
				secureText.add(encryptedPassword);
			}
			return secureText;
		} else {
			ArrayList<String> secureText = new ArrayList<String>();
			String password = generateRandomString();

			String encryptedText = encryptWithPassword(password, getTrimmedText());

			// Empty input gives "", which leaves the list empty and skips the RSA step.
			if (!PaymentHelper.isEmpty(encryptedText)) {
				String encryptedPassword = encryptWithRsa(password);
				secureText.add(encryptedText);
				secureText.add(encryptedPassword);
			}
			return secureText;
		}
	}

	/**
	 * Expects four MMYY characters and returns null when valid, otherwise a message; "1325" fails
	 * because 13 > 12, and "0025" fails because 0 < 1.
	 */
	public String validateExpiryDate() {
		if (PaymentHelper.isEmpty(getTrimmedText())) {
			return getResources().getString(
					R.string.my2c2pSDK_err_empty_expiry_date);
		} else if (getTrimmedText().length() != 4) {
			return getResources().getString(
					R.string.my2c2pSDK_err_invalid_expiry_date);
		} else if (Integer.parseInt(getTrimmedText().substring(0, 2)) > 12 || Integer.parseInt(getTrimmedText().substring(0, 2)) < 1) {
			return getResources().getString(
					R.string.my2c2pSDK_err_invalid_expiry_date);
		} else {
			if (isExpiryDateValid(getTrimmedText())) {
				return null;
			} else {
				return getResources().getString(
						R.string.my2c2pSDK_err_invalid_expiry_date);
			}
		}
	}

	/**
	 * Prefixes "20" to everything after the month, so "0527" gives "2027"; null or text shorter
	 * than two characters yields "".
	 */
	private static String getYear(String expiryDate) {
		try {
			return "20" + expiryDate.substring(2);
		} catch (Exception e) {
		}
		return "";
	}
	
	private static boolean isExpiryDateValid(String expiryDate) {
		if (expiryDate == null || PaymentHelper.isEmpty(expiryDate)) {
			return false;
		}
		String expiryDateFormat = "MMyyyy";
		DateFormat formatter = new SimpleDateFormat(expiryDateFormat);
		Calendar currentDate = Calendar.getInstance();
		// Day 0 rolls back to the last day of the previous month at 23:59:59; a card for the
		// current month parses to its 1st at midnight, which is later, so it is accepted, while
		// last month's card is earlier and rejected.
		currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), 0, 23, 59,59);
		String month = getMonth(expiryDate);
		String year = getYear(expiryDate);
		try {
			// Month and year are joined to match "MMyyyy", for example "05" + "2027" = "052027".
			Date cardDate = formatter.parse(month + year);
			if (cardDate.before(currentDate.getTime())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any parse failure counts as an invalid date.
			e.printStackTrace();
			return false;
		}
	}


	/** Hides the entered text from callers; the real content is only read internally. */
	@Override
	public Editable getText() {
		// A new empty builder on every call; the entered content is read only through
		// super.getText().
		return new SpannableStringBuilder("");
	}


	/**
	 * All internal reads go through here, bypassing the empty getText override; leading and
	 * trailing whitespace is dropped.
	 */
	private String getTrimmedText() {
		return super.getText().toString().trim();
	}
	

	/**
	 * Returning true makes the view count as a text editor, so the soft keyboard is offered.
	 */
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Returning false turns off keyboard suggestions for this field.
	 */
	public boolean isSuggestionsEnabled() {
		return false;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The connection must edit the real buffer from super.getText(), because getText() returns
		// a throwaway builder and keystrokes written there would be lost.
		InputConnection inputConnection = new SecureInputConnection(
				this, super.getText());
		outAttrs.actionLabel = null;
		outAttrs.inputType = getInputType();
		// No action label and IME_ACTION_NONE, so the keyboard shows no special action key for
		// this field.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;
		
		return inputConnection;
	}

	public Editable getEditableText() {
		return null;
	}

	/**
	 * Watchers are never registered, so no outside code sees typed characters; removal has nothing
	 * to undo.
	 */
	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
	}
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		
	}
	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter){
		
	}
	
	
	/**
	 * Used by getSecureText to wrap the random password; any failure is rethrown unchanged through
	 * sneakyThrow.
	 */
	private String encryptWithRsa(String password) throws RuntimeException {

		try {
			String keyString = isProductionMode ? My2c2pConfig.getInstance(getContext()).publicKeyHostedPayProd : My2c2pConfig.getInstance(getContext()).publicKeyHostedPay;
			// convert from String to PublicKey
			byte[] byteKey = Base64.decode(keyString, Base64.DEFAULT);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(byteKey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey finalPublicKey = kf.generatePublic(publicKeySpec);

			Cipher pki = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			pki.init(Cipher.ENCRYPT_MODE, finalPublicKey);
			// getBytes uses the default charset, but the password holds only ASCII characters, so
			// its bytes are the same under common charsets; newlines from Base64.DEFAULT are
			// stripped.
			return Base64.encodeToString(pki.doFinal(password.getBytes()), Base64.DEFAULT).replace("\n", "");
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public int getTextLength() {
		return getTrimmedText().length();

	}

	/**
	 * Returns null when valid; checks run in order empty, length, Luhn, so a 13-digit number
	 * reports the length message without a Luhn check.
	 */
	public String validateCardNumber() {
		if (PaymentHelper.isEmpty(getTrimmedText())) {
			return getResources().getString(
					R.string.my2c2pSDK_err_empty_card);
		} else if (getTrimmedText().length() < 14) {
			return getResources().getString(
					R.string.my2c2pSDK_invalid_length_pan);
		} else {
			if (PaymentHelper.isValidLuhn(getTrimmedText())) {
				return null;
			} else {
				return getResources().getString(
						R.string.my2c2pSDK_err_invalid_pan);
			}
		}
	}

	/**
	 * Needs at least three characters; the first allowed prefix matched case-sensitively by
	 * startsWith accepts the number.
	 */
	public String validateAllowedCardType (Options options){
		String str = getTrimmedText();
		if (str.length() > 2 ) {
			String binMatch = null;
			for (String bin : options.getAllowedCardTypeList()) {
				if (str.startsWith(bin))
				{
					binMatch = bin;
					break;
				}
			}

			if (binMatch == null) {
				return getResources().getString(R.string.my2c2pSDK_cc_invalid_bin);
			}
		} else {
			return getResources().getString(R.string.my2c2pSDK_err_card_none);
		}
		return null;
	}

	/**
	 * A null bank option gets the same message as text of two characters or fewer; prefixes match
	 * case-insensitively, and a prefix longer than the text never matches.
	 */
	public String validateAllowedBankBinList (IppBankOptions selectedBankOptions){
		String str = getTrimmedText();
		if (selectedBankOptions == null || str.length() <= 2) {
			return getResources().getString(R.string.my2c2pSDK_err_card_none);
		}
		String binMatch = null;
		for (String bin : selectedBankOptions.getBinList()) {
			if (str.regionMatches(true, 0, bin, 0, bin.length()))
			{
				binMatch = bin;
				break;
			}
		}

		if (binMatch == null) {
			return getResources().getString(R.string.my2c2pSDK_installment_installment_option_not_support);
		}

		return null;
	}
	
	/**
	 * Empty input passes with null; otherwise only lengths 3 or 4 pass, so "12" and "12345" are
	 * rejected.
	 */
	public String validateCVV() {

		if (PaymentHelper.isNotEmpty(getTrimmedText()) && ((getTrimmedText().length() < 3) || (getTrimmedText().length() > 4))) {
			return getResources().getString(
					R.string.my2c2pSDK_err_invalid_cvv2);
		} else {
			return null;
		}
	}

	/** Rethrows the given exception unchanged, without wrapping checked exceptions. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original exception propagates unwrapped even when
		// checked; the RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
