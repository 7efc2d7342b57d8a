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
	final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private GestureListener() {
		}

		public boolean onDown(MotionEvent paramMotionEvent) {
			return false;
		}

		public boolean onFling(MotionEvent paramMotionEvent1,
				MotionEvent paramMotionEvent2, float paramFloat1,
				float paramFloat2) {
			return false;
		}

		public void onLongPress(MotionEvent paramMotionEvent) {
		}

		public boolean onScroll(MotionEvent paramMotionEvent1,
				MotionEvent paramMotionEvent2, float paramFloat1,
				float paramFloat2) {
			return false;
		}

		public void onShowPress(MotionEvent paramMotionEvent) {
		}

		public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
			return false;
		}
	}

	final class SelectionActionModeCallback implements ActionMode.Callback {
		private SelectionActionModeCallback() {
		}

		public boolean onActionItemClicked(ActionMode paramActionMode,
				MenuItem paramMenuItem) {
			return false;
		}

		public boolean onCreateActionMode(ActionMode paramActionMode,
				Menu paramMenu) {
			return false;
		}

		public void onDestroyActionMode(ActionMode paramActionMode) {
		}

		public boolean onPrepareActionMode(ActionMode paramActionMode,
				Menu paramMenu) {
			return false;
		}
	}

	private static final Random secureRandom = new SecureRandom();
	private static final Provider cryptoProvider = new BouncyCastleProvider();
	public static final int ENCRYPTED_TEXT = 0;
	public static final int ENCRYPTED_KEY = 1;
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
	
	private void init() {
		if (Build.VERSION.SDK_INT < 11) {
			setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				public final void onCreateContextMenu(ContextMenu paramAnonymousContextMenu,
						View paramAnonymousView, ContextMenu.ContextMenuInfo paramAnonymousContextMenuInfo) {
					paramAnonymousContextMenu.clear();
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
					public final boolean onDoubleTap(MotionEvent paramAnonymousMotionEvent) {
						return false;
					}

					public final boolean onDoubleTapEvent(MotionEvent paramAnonymousMotionEvent) {
						return false;
					}

					public final boolean onSingleTapConfirmed(MotionEvent paramAnonymousMotionEvent) {
						return false;
					}
				});
		setOnTouchListener(new OnTouchListener() {
			public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent) {
				SecureEditText.this.gestureDetector.onTouchEvent(paramAnonymousMotionEvent);
				return false;
			}
		});
	}
	
	public void setIsProductionMode(boolean isProductionMode) {
		this.isProductionMode = isProductionMode;
	}

	/** Encrypts the text in the OpenSSL "Salted__" format; returns "" for empty input. */
	private static String encryptWithPassword(String paramString1,
			String paramString2) {
		try {
			if (!PaymentHelper.isEmpty(paramString2)) {
				byte[] salt = new byte[8];
				secureRandom.nextBytes(salt);
				PBEKeySpec localPBEKeySpec = new PBEKeySpec(
						paramString1.toCharArray());
				SecretKeyFactory localSecretKeyFactory = SecretKeyFactory
						.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL",
								cryptoProvider);
				PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(
						salt, 0);
				Cipher localCipher = Cipher.getInstance(
						"PBEWITHMD5AND256BITAES-CBC-OPENSSL", cryptoProvider);
				localCipher.init(1,
						localSecretKeyFactory.generateSecret(localPBEKeySpec),
						localPBEParameterSpec);
				byte[] arrayOfByte4 = paramString2.getBytes("UTF-8");
				byte[] arrayOfByte5 = localCipher.doFinal(arrayOfByte4);
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(
						16 + arrayOfByte5.length);
				localByteArrayOutputStream.write("Salted__".getBytes("UTF-8"));
				localByteArrayOutputStream.write(salt);
				localByteArrayOutputStream.write(arrayOfByte5);
				String str = Base64.encodeToString(
						localByteArrayOutputStream.toByteArray(), 0).replace(
						"\n", "");
				return str;
			}

			return "";

		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	private static String generateRandomString() {
		Random localRandom = secureRandom;
		String str1 = "";
		for (int i = 0;; i++) {
			if (i >= 10)
				return str1;
			str1 = str1
					+ "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-+=_"
							.charAt(localRandom.nextInt(76));
		}
	}

	private static String getMonth(String paramString) {
		try {
			String str = paramString.substring(0, 2);
			return str;
		} catch (Exception localException) {
		}
		return "";
	}

	public ArrayList<String> getSecureText(boolean inputMonth) {
		if(inputMonth) {
			ArrayList<String> localArrayList = new ArrayList<String>();
			String featureCode = generateRandomString();
			String encrypt = encryptWithRsa(featureCode);

			if (validateExpiryDate() == null) {
				String m = getMonth(getTrimmedText());
				String y = getYear(getTrimmedText());
				String encMonth = encryptWithPassword(featureCode, m);
				String encYear = encryptWithPassword(featureCode, y);
				localArrayList.add(encMonth);
				localArrayList.add(encrypt);
				localArrayList.add(encYear);
				localArrayList.add(encrypt);
			}
			return localArrayList;
		} else {
			ArrayList<String> localArrayList = new ArrayList<String>();
			String featureCode = generateRandomString();

			String t = encryptWithPassword(featureCode, getTrimmedText());

			if (!PaymentHelper.isEmpty(t)) {
				String er = encryptWithRsa(featureCode);
				localArrayList.add(t);
				localArrayList.add(er);
			}
			return localArrayList;
		}
	}

	public String validateExpiryDate() {
		if (PaymentHelper.isEmpty(getTrimmedText())) {
			String str4 = getResources().getString(
					R.string.my2c2pSDK_err_empty_expiry_date);
			return str4;
		} else if (getTrimmedText().length() != 4) {
			String str3 = getResources().getString(
					R.string.my2c2pSDK_err_invalid_expiry_date);
			return str3;
		} else if (Integer.parseInt(getTrimmedText().substring(0, 2)) > 12 || Integer.parseInt(getTrimmedText().substring(0, 2)) < 1) {
			String str2 = getResources().getString(
					R.string.my2c2pSDK_err_invalid_expiry_date);
			return str2;
		} else {
			if (isExpiryDateValid(getTrimmedText()) == true) {
				return null;
			} else {
				String str1 = getResources().getString(
						R.string.my2c2pSDK_err_invalid_expiry_date);
				return str1;
			}
		}
	}

	private static String getYear(String paramString) {
		try {
			String str = "20" + paramString.substring(2);
			return str;
		} catch (Exception localException) {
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
		currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), 0, 23, 59,59);
		String month = getMonth(expiryDate);
		String year = getYear(expiryDate);
		try {
			Date cardDate = formatter.parse(month + year);
			if (cardDate.before(currentDate.getTime())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/** Hides the entered text from callers; the real content is only read internally. */
	@Override
	public Editable getText() {
		return new SpannableStringBuilder("");
	}


	private String getTrimmedText() {
		return super.getText().toString().trim();
	}
	

	public boolean onCheckIsTextEditor() {
		return true;
	}

	public boolean isSuggestionsEnabled() {
		return false;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection localMyInputConnection = new SecureInputConnection(
				this, super.getText());
		outAttrs.actionLabel = null;
		outAttrs.inputType = getInputType();
		outAttrs.imeOptions = 1;
		
		return localMyInputConnection;
	}

	public Editable getEditableText() {
		return null;
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
	}
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		
	}
	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter){
		
	}
	
	
	private String encryptWithRsa(String featureCode) throws RuntimeException {

		try {
			String keyString = isProductionMode ? My2c2pConfig.getInstance(getContext()).publicKeyHostedPayProd : My2c2pConfig.getInstance(getContext()).publicKeyHostedPay;
			// convert from String to PublicKey
			byte[] byteKey = Base64.decode(keyString, Base64.DEFAULT);
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey finalPublicKey = kf.generatePublic(X509publicKey);

			Cipher pki = Cipher.getInstance("RSA/NONE/PKCS1Padding");
			pki.init(Cipher.ENCRYPT_MODE, finalPublicKey);
			return Base64.encodeToString(pki.doFinal(featureCode.getBytes()), Base64.DEFAULT).replace("\n", "");
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public int getTextLength() {
		return getTrimmedText().length();

	}

	public String validateCardNumber() {
		if (PaymentHelper.isEmpty(getTrimmedText())) {
			String str5 = getResources().getString(
					R.string.my2c2pSDK_err_empty_card);
			return str5;
		} else if (getTrimmedText().length() < 14) {
			String str4 = getResources().getString(
					R.string.my2c2pSDK_invalid_length_pan);
			return str4;
		} else {
			if (PaymentHelper.isValidLuhn(getTrimmedText()) == true) {
				return null;
			} else {
				String str3 = getResources().getString(
						R.string.my2c2pSDK_err_invalid_pan);
				return str3;
			}
		}
	}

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
				String err = getResources().getString(R.string.my2c2pSDK_cc_invalid_bin);
				return err;
			}
		} else {
			String err = getResources().getString(R.string.my2c2pSDK_err_card_none);
			return err;
		}
		return null;
	}

	public String validateAllowedBankBinList (IppBankOptions selectedBankOptions){
		String str = getTrimmedText();
		if (selectedBankOptions == null || str.length() <= 2) {
			String err = getResources().getString(R.string.my2c2pSDK_err_card_none);
			return err;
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
			String err = getResources().getString(R.string.my2c2pSDK_installment_installment_option_not_support);
			return err;
		}

		return null;
	}
	
	public String validateCVV() {

		if (PaymentHelper.isNotEmpty(getTrimmedText()) && ((getTrimmedText().length() < 3) || (getTrimmedText().length() > 4))) {
			String str1 = getResources().getString(
					R.string.my2c2pSDK_err_invalid_cvv2);
			return str1;
		} else {
			return null;
		}
	}

	/** Rethrows the given exception unchanged, without wrapping checked exceptions. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
