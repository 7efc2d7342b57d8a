/*
 * Shows a credit card form that either takes a new card or re-charges a stored one, then checks
 * the input and starts the payment. onCreateView binds the views, decides whether the store-card
 * option is offered, and calls showCardDetails to pick the stored-card or new-card panel.
 * showCardDetails sets cardUniqueId, and onClick reads it on submit to choose which checks to run.
 * A valid submit writes its values into fields of m2C2PSDK, builds the remark JSON from the secure
 * fields, clears the plain card fields and restarts loader 1 with submitSecurePayment. onDestroy
 * nulls the view and state references.
 */
package com.garrovo.my2c2psdk.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.adapter.CountryAdapter;
import com.garrovo.my2c2psdk.cores.CvvDialog;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.Country;
import com.garrovo.my2c2psdk.secure.ui.SecureEditText;
import com.garrovo.my2c2psdk.utils.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Credit card payment fragment, for a new card or a stored card.
 */
public final class CreditCardFragment extends ThreeDSFragment implements View.OnClickListener {

    /**
     * Takes focus at the start of every click, so the input being edited loses focus before the
     * click is handled.
     */
    private LinearLayout rootLayout;
    private LinearLayout llCardDetails;
    private LinearLayout llStoreCardDetails;
    private LinearLayout llStoreCardEmail;
    private TextView tvFragmentTitle;
    private TextView tvMaskedCardNo;
    private EditText etCardHolderName;
    private EditText etBankCountry;
    private EditText etBankName;
    private EditText etEmail;
    private EditText etStoredCardEmail;
    private SecureEditText etCardNo;
    private SecureEditText etExpiryDate;
    private SecureEditText etCVV;
    private SecureEditText etCVV2;
    private CheckBox cbStoreCard;
    private Button btnCancel;
    private Button btnChangeCard;
    private Button btnSubmit;
    private ImageButton ibInfo;
    private ImageButton ibInfo2;
    private CvvDialog mCVVDialog;
    /**
     * Empty means new-card mode and non-empty means stored-card mode; showCardDetails is what sets
     * it while the fragment is live.
     */
    private String cardUniqueId;
    /**
     * Code of the country picked in the dialog, empty until one is chosen; it is sent as
     * panCountry and must be non-null because onClick calls equals on it.
     */
    private String mSelectedCountryCode;
    /**
     * Index in countryList of the current country code, used to scroll the picker to that row.
     */
    private int mSelectedCountryPos;
    /**
     * Loaded lazily on the first tap on the country field and then reused.
     */
    private ArrayList<Country> countryList;

    public CreditCardFragment() {
        new WeakHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Also set again on each successful submit, just before the request values are filled in.
        m2C2PSDK.version = "9.1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my2c2p_payment_cc, container, false);
        // If hasSecureEditTexts returns false, the inflated view is returned with no fields bound
        // and no listeners attached.
        if (!hasSecureEditTexts(v)) {
            return v;
        } else {

            rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
            llCardDetails = (LinearLayout) v.findViewById(R.id.ll_cardDetails);
            llStoreCardDetails = (LinearLayout) v.findViewById(R.id.ll_storeCardDetails);
            llStoreCardEmail = (LinearLayout) v.findViewById(R.id.ll_storeCardEmail);
            RelativeLayout llStoreCard = (RelativeLayout) v.findViewById(R.id.ll_storeCard);
            tvFragmentTitle = (TextView) v.findViewById(R.id.tv_fragment_title);
            tvMaskedCardNo = (TextView) v.findViewById(R.id.tv_maskedCardNo);
            etCardNo = (SecureEditText) v.findViewById(R.id.et_cardNo);
            etExpiryDate = (SecureEditText) v.findViewById(R.id.et_expiryDate);
            etCVV2 = (SecureEditText) v.findViewById(R.id.et_cvv2);
            etCVV = (SecureEditText) v.findViewById(R.id.et_cvv);
            etCardHolderName = (EditText) v.findViewById(R.id.et_cardHolderName);
            etBankCountry = (EditText) v.findViewById(R.id.et_bankCountry);
            etBankName = (EditText) v.findViewById(R.id.et_bankName);
            etEmail = (EditText) v.findViewById(R.id.et_email);
            etStoredCardEmail = (EditText) v.findViewById(R.id.et_storedCardEmail);
            cbStoreCard = (CheckBox) v.findViewById(R.id.cb_storeCard);
            btnCancel = (Button) v.findViewById(R.id.btn_cancel);
            btnChangeCard = (Button) v.findViewById(R.id.btn_changeCard);
            btnSubmit = (Button) v.findViewById(R.id.btn_submit);
            ibInfo = (ImageButton) v.findViewById(R.id.ib_info);
            ibInfo2 = (ImageButton) v.findViewById(R.id.ib_info2);

            // Empty rather than null, so the isEmpty checks and the equals call in onClick work
            // before any card or country is chosen.
            cardUniqueId = "";
            mSelectedCountryCode = "";

            // Each of the four secure fields gets the same production flag from m2C2PSDK.
            etCardNo.setIsProductionMode(m2C2PSDK.productionMode);
            etExpiryDate.setIsProductionMode(m2C2PSDK.productionMode);
            etCVV2.setIsProductionMode(m2C2PSDK.productionMode);
            etCVV.setIsProductionMode(m2C2PSDK.productionMode);

            // add listeners
            btnCancel.setOnClickListener(this);
            btnSubmit.setOnClickListener(this);
            // A tap on the country field opens the country picker dialog in onClick.
            etBankCountry.setOnClickListener(this);
            btnChangeCard.setOnClickListener(this);
            ibInfo.setOnClickListener(this);
            ibInfo2.setOnClickListener(this);

            // initialize view
            tvFragmentTitle.setText(getResources().getString(R.string.my2c2pSDK_payment_type_cc));
            String storedCardUniqueID = m2C2PSDK.storedCardUniqueID;

            cbStoreCard.setChecked(false);
            // The store-card row is shown and pre-checked only when store card is enabled and
            // tokenizeWithoutAuthorization is false. Otherwise it is hidden and left unchecked, so
            // storeCard becomes false on submit.
            if (m2C2PSDK.enableStoreCard & !m2C2PSDK.tokenizeWithoutAuthorization) {
                llStoreCard.setVisibility(View.VISIBLE);
                cbStoreCard.setChecked(true);
            } else {
                llStoreCard.setVisibility(View.GONE);
            }

            // A non-empty stored card id opens the stored-card panel, showing the masked PAN from
            // merchantInfo when its payment is present and an empty string when it is not.
            if (PaymentHelper.isNotEmpty(storedCardUniqueID)) {
                if (merchantInfo != null && merchantInfo.getPayment() != null) {
                    showCardDetails(true, storedCardUniqueID, merchantInfo.getPayment().getMaskedPan());
                } else {
                    showCardDetails(true, storedCardUniqueID, "");
                }
            } else {
                showCardDetails(false, "", "");
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Drops every view and state reference before the superclass teardown runs.
        rootLayout = null;
        llCardDetails = null;
        llStoreCardDetails = null;
        llStoreCardEmail = null;
        tvFragmentTitle = null;
        tvMaskedCardNo = null;
        etCardNo = null;
        etExpiryDate = null;
        etCVV = null;
        etCVV2 = null;
        etCardHolderName = null;
        etBankCountry = null;
        etBankName = null;
        etEmail = null;
        etStoredCardEmail = null;
        cbStoreCard = null;
        btnCancel = null;
        btnChangeCard = null;
        btnSubmit = null;
        ibInfo = null;
        ibInfo2 = null;
        mCVVDialog = null;
        errorMessage = null;
        signedHash = null;
        cardUniqueId = null;
        mSelectedCountryCode = null;
        mSelectedCountryPos = 0;
        countryList = null;

        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        // Pulling focus to the root first ends any edit in progress before the field values are
        // read below.
        rootLayout.requestFocus();
        if (v == btnChangeCard) {
            // Clearing the stored id and PAN makes the later submit take the new-card branch,
            // matching the panel switched to here.
            m2C2PSDK.storedCardUniqueID = "";
            m2C2PSDK.pan = "";
            showCardDetails(false, "", "");
        } else if (v == btnCancel) {
            ((My3DSActivity) getActivity()).navigateNext();
        } else if (v == ibInfo || v == ibInfo2) {
            if (mCVVDialog == null)  {
                // The CVV help dialog is created once and reused by both info buttons.
                mCVVDialog = new CvvDialog(getActivity());
            }

            mCVVDialog.show();
        } else if (v == etBankCountry) {
            if (countryList == null) {
                // initCountryList must run before getCountryList so the list is filled.
                Country.initCountryList();
                countryList = Country.getCountryList();
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);
            final ListView listView = (ListView) view.findViewById(R.id.list_installment_option);

            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.my2c2psdk_white));

            // Linear search for the selected code. On a match, the index is saved and j is set to
            // the size to end the loop. For example, a match at index 3 sets mSelectedCountryPos
            // to 3 and exits. With no match, nothing is scrolled.
            for (int j = 0; j < countryList.size(); j++) {
                if (mSelectedCountryCode.equals(countryList.get(j).getCode())) {
                    mSelectedCountryPos = j;
                    // The posted runnable runs after this handler returns and the adapter below is
                    // attached, so setSelection acts on a filled list.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(mSelectedCountryPos);
                        }
                    }, 50);

                    j = countryList.size();
                }
            }

            // The adapter also gets the selected code.
            CountryAdapter countryAdapter = new CountryAdapter(getActivity(), countryList, mSelectedCountryCode);
            listView.setAdapter(countryAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null entry leaves the previous country as it was, but the dialog is still
                    // dismissed.
                    Country country = countryList.get(position);
                    if (country != null) {
                        etBankCountry.setText(country.getName());
                        mSelectedCountryCode = country.getCode();
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.setView(view);
            alertDialog.show();
        } else if (v == btnChangeCard) {
            m2C2PSDK.storedCardUniqueID = "";
            m2C2PSDK.pan = "";
            showCardDetails(false, "", "");
        } else if (v == btnSubmit) {

            // This local shadows the errorMessage field, which holds validator messages later.
            // Only the first failing check is kept.
            String errorMessage = null;
            if (PaymentHelper.isEmpty(cardUniqueId)) {
                // All four secure validators run up front, but the chain below reports only the
                // first failure, in this order: card number, card type, holder name empty, special
                // characters, expiry, CVV, country, email. A bad number plus a bad expiry shows
                // only the number error.
                String cardNoErr = etCardNo.validateCardNumber();
                String cardTypeErr = etCardNo.validateAllowedCardType(merchantInfo.getOptions());
                String cvvErr = etCVV2.validateCVV();
                String expiryDateErr = etExpiryDate.validateExpiryDate();

                if (cardNoErr != null) {
                    errorMessage = cardNoErr;
                    etCardNo.requestFocus();
                } else if (cardTypeErr != null) {
                    errorMessage = cardTypeErr;
                    etCardNo.requestFocus();
                } else if (PaymentHelper.isEmpty(etCardHolderName.getText())) {
                    errorMessage = getResources().getString(R.string.my2c2pSDK_err_empty_card_holder);
                    etCardHolderName.requestFocus();
                } else if (PaymentHelper.hasSpecialCharacters(etCardHolderName.getText().toString())) {
                    errorMessage = getResources().getString(R.string.my2c2pSDK_err_invalid_card_holder);
                    etCardHolderName.requestFocus();
                } else if (expiryDateErr != null) {
                    errorMessage = expiryDateErr;
                    etExpiryDate.requestFocus();
                } else if (cvvErr != null) {
                    errorMessage = cvvErr;
                    etCVV2.requestFocus();
                } else if (PaymentHelper.isEmpty(etBankCountry.getText())) {
                    // No focus request here, since the country is chosen through the dialog rather
                    // than typed.
                    errorMessage = getResources().getString(R.string.my2c2pSDK_err_empty_country);
                } else if (etEmail != null && etEmail.getText().toString().trim().length() > 0 &&
                        !PaymentHelper.isValidEmail(etEmail.getText().toString())) {
                    errorMessage = getResources().getString(R.string.my2c2pSDK_err_invalid_email);
                    etEmail.requestFocus();
                }

            } else {
                // In stored-card mode only the stored-card CVV is checked, plus the stored-card
                // email when m2C2PSDK has no cardHolderEmail yet.
                String cvvErr = etCVV.validateCVV();
                if (cvvErr != null) {
                    errorMessage = cvvErr;
                    etCVV.requestFocus();
                } else if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail) && etStoredCardEmail != null &&
                        etStoredCardEmail.getText().toString().trim().length() > 0 &&
                        !PaymentHelper.isValidEmail(etStoredCardEmail.getText().toString())){
                    errorMessage = getResources().getString(R.string.my2c2pSDK_err_invalid_email);
                    etStoredCardEmail.requestFocus();
                }
            }

            boolean isSuccess = false;

            if (errorMessage != null) {
                DialogUtils.showToast(getActivity(), errorMessage);
            } else {
                isSuccess = true;
            }

            // Besides the field checks above, checkSecureEditTexts must accept all four secure
            // fields before any request values are written.
            if (isSuccess && checkSecureEditTexts(etCardNo, etCVV, etCVV2, etExpiryDate)) {
                // Cleared so that validateTokenizeRequest or validatePaymentRequest can fill it
                // with the message shown on failure.
                this.errorMessage = "";
                // Installment and recurring values are reset so values from an earlier transaction
                // do not carry into this card payment.
                m2C2PSDK.ippTransaction = false;
                m2C2PSDK.installmentPeriod = -1;
                m2C2PSDK.interestType = "";
                m2C2PSDK.chargeNextDate = "";
                m2C2PSDK.payCategoryID = "";
                m2C2PSDK.statementDescriptor = "";

                PaymentHelper.log("my3ds is " + m2C2PSDK.request3DS);

                // Reflects the checkbox, which stays false when the store-card row is hidden.
                m2C2PSDK.storeCard = cbStoreCard.isChecked();
                m2C2PSDK.version = "9.1";

                // Branches on the SDK stored id, which the Change Card button clears at the same
                // time it switches panels, so this matches the mode showCardDetails set.
                if (PaymentHelper.isNotEmpty(m2C2PSDK.storedCardUniqueID)) {
                    // For a stored card the remark JSON is built from the CVV only, and the masked
                    // PAN is copied from the label.
                    m2C2PSDK.storedCardUniqueID = cardUniqueId;
                    m2C2PSDK.pan = tvMaskedCardNo.getText().toString();
                    m2C2PSDK.remark = buildCardJson(etCVV);

                    // The email typed on the stored-card panel is used only when the SDK has no
                    // cardHolderEmail.
                    if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail) && etStoredCardEmail != null) {
                        m2C2PSDK.cardHolderEmail = etStoredCardEmail.getText().toString();
                    }
                } else {
                    // For a new card, the bank name, country code and holder name are copied, and
                    // the remark is built from the card number, CVV and expiry fields.
                    m2C2PSDK.storedCardUniqueID = "";
                    m2C2PSDK.panBank = etBankName.getText().toString();
                    m2C2PSDK.panCountry = mSelectedCountryCode;
                    m2C2PSDK.cardHolderName = etCardHolderName.getText().toString();
                    m2C2PSDK.remark = buildSecureJson(etCardNo, etCVV2, etExpiryDate);
                    if (etEmail != null) {
                        m2C2PSDK.cardHolderEmail = etEmail.getText().toString();
                    }
                }
                // Plain card fields are blanked once remark (the secure card JSON) has been built in either
                // branch.
                m2C2PSDK.pan = "";
                // Blanking these after remark is built means the card details travel only inside
                // remark, whichever branch ran.
                m2C2PSDK.cardExpireMonth = "";
                m2C2PSDK.cardExpireYear = "";
                m2C2PSDK.securityCode = "";

                // Both modes start loader id 1 with submitSecurePayment. restartLoader replaces
                // any earlier loader with that id, so each submit runs a new request.
                if (m2C2PSDK.tokenizeWithoutAuthorization) {
                    if (validateTokenizeRequest()) {
                        getActivity().getSupportLoaderManager()
                                .restartLoader(1, null, submitSecurePayment());
                    } else {
                        // Shows the message the validator stored in the errorMessage field.
                        DialogUtils.showToast(getActivity(), this.errorMessage);
                    }
                } else {
                    if (validatePaymentRequest()) {
                        getActivity().getSupportLoaderManager()
                                .restartLoader(1, null, submitSecurePayment());
                    } else {
                        DialogUtils.showToast(getActivity(), this.errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Switches between the stored-card and new-card panels and keeps cardUniqueId in step. The
     * stored id is set in the first case and emptied in the second.
     */
    private void showCardDetails(boolean isStoredCard, String storedCardUniqueId, String maskedCardNo) {
        if (isStoredCard) {
            llCardDetails.setVisibility(View.GONE);
            llStoreCardDetails.setVisibility(View.VISIBLE);
            tvMaskedCardNo.setText(PaymentHelper.maskCardNumber(maskedCardNo));
            cardUniqueId = storedCardUniqueId;

            // The stored-card email row is shown only when the SDK has no cardHolderEmail; this
            // method never hides it again.
            if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail) && llStoreCardEmail != null) {
                llStoreCardEmail.setVisibility(View.VISIBLE);
            }
        } else {
            llCardDetails.setVisibility(View.VISIBLE);
            llStoreCardDetails.setVisibility(View.GONE);
            // Pre-fills the holder name and email from values already held in m2C2PSDK.
            etCardHolderName.setText(m2C2PSDK.cardHolderName);

            if (etEmail != null) {
                etEmail.setText(m2C2PSDK.cardHolderEmail);
            }
            cardUniqueId = "";
        }

        // Only the tokenize-without-authorization mode relabels the submit button; the default
        // label is otherwise kept.
        if (m2C2PSDK.tokenizeWithoutAuthorization) {
            btnSubmit.setText(getResources().getString(R.string.my2c2pSDK_continue));
        }
    }

    /** handler utilities */
    static final class WeakHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep the fragment from being garbage
         * collected.
         */
        private final WeakReference<CreditCardFragment> fragmentRef;

        public WeakHandler(CreditCardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CreditCardFragment fragment = fragmentRef.get();
            ProgressDialog loadingDialog = null;

            // Messages are handled only while the fragment is still reachable.
            if (fragment != null) {
                switch (msg.what) {
                    case 101: // request results/response
                        if (!fragment.getActivity().isFinishing() && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        break;
                }
            }
        }
    }
}
