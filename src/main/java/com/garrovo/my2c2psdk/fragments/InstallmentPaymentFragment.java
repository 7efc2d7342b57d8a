/*
 * Collects and submits an installment card payment, using either a newly entered card or a card
 * already stored for the customer. onCreateView binds the form, shows the stored-card view when
 * m2C2PSDK carries a stored card ID and the new-card form otherwise, and routes clicks to onClick.
 * The user picks a bank, and that bank's installment options feed a second picker; both choices
 * are written to the shared m2C2PSDK state as they are made. On submit the form is checked, card
 * data is packed into a secure remark, the plain card fields are cleared, and the request goes
 * through submitSecurePayment's loader.
 */
package com.garrovo.my2c2psdk.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.adapter.IppBankOptionsAdapter;
import com.garrovo.my2c2psdk.adapter.IppOptionsAdapter;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.IppBankOptions;
import com.garrovo.my2c2psdk.model.IppOptions;
import com.garrovo.my2c2psdk.secure.ui.SecureEditText;
import com.garrovo.my2c2psdk.utils.DialogUtils;

public final class InstallmentPaymentFragment extends ThreeDSFragment implements View.OnClickListener {

    private LinearLayout rootLayout;
    private LinearLayout cardDetailsLayout;
    private LinearLayout storedCardDetailsLayout;
    private LinearLayout storedCardEmailLayout;
    private TextView titleText;
    private TextView maskedCardNoText;
    private TextView maskedBankNameText;
    private TextView maskedCardHolderNameText;
    private SecureEditText cardNoEdit;
    private SecureEditText expiryDateEdit;
    private SecureEditText cvv2Edit;
    private SecureEditText cvvEdit;
    private EditText cardHolderNameEdit;
    private EditText bankEdit;
    private EditText emailEdit;
    private EditText maskedInstallmentOptionEdit;
    private EditText installmentOptionEdit;
    private EditText storedCardEmailEdit;
    private CheckBox storeCardCheckBox;
    private Button cancelButton;
    private Button changeCardButton;
    private Button submitButton;
    /**
     * Empty for a new card; holds the stored card ID while the stored-card view is shown. Whether
     * it is empty decides which set of checks onClick applies and which message
     * showInstallmentOptions gives.
     */
    private String cardUniqueId;
    /**
     * The bank chosen in the bank picker or matched from a stored card's BIN; installment options
     * are offered only once this is set.
     */
    private IppBankOptions selectedBankOption;
    /**
     * The chosen installment plan of the selected bank; it is cleared whenever the bank changes.
     */
    private IppOptions selectedInstallmentOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m2C2PSDK.version = "9.1";
        // Marks the shared request as an installment transaction before any view exists.
        m2C2PSDK.ippTransaction = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my2c2p_payment_installment, container, false);

        // If the layout lacks its secure fields, the bare view is returned with nothing bound, so
        // no field or listener of this fragment is set.
        if (!hasSecureEditTexts(v)) {
            return v;
        }

        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        cardDetailsLayout = (LinearLayout) v.findViewById(R.id.ll_installement_cardDetails);
        storedCardDetailsLayout = (LinearLayout) v.findViewById(R.id.ll_installement_storeCardDetails);
        storedCardEmailLayout = (LinearLayout) v.findViewById(R.id.ll_storeCardEmail);
        RelativeLayout storeCardLayout = (RelativeLayout) v.findViewById(R.id.ll_storeCard);
        maskedBankNameText = (TextView) v.findViewById(R.id.tv_maskedBankName);
        maskedCardNoText = (TextView) v.findViewById(R.id.tv_maskedCardNo);
        maskedCardHolderNameText = (TextView) v.findViewById(R.id.tv_maskedCardHolderName);
        storeCardCheckBox = (CheckBox) v.findViewById(R.id.cb_storeCard);
        cardNoEdit = (SecureEditText) v.findViewById(R.id.et_cardNo);
        expiryDateEdit = (SecureEditText) v.findViewById(R.id.et_expiryDate);
        cvv2Edit = (SecureEditText) v.findViewById(R.id.et_cvv2);
        cvvEdit = (SecureEditText) v.findViewById(R.id.et_cvv);
        cardHolderNameEdit = (EditText) v.findViewById(R.id.et_cardHolderName);
        bankEdit = (EditText) v.findViewById(R.id.et_bank);
        emailEdit = (EditText) v.findViewById(R.id.et_email);
        storedCardEmailEdit = (EditText) v.findViewById(R.id.et_storedCardEmail);
        maskedInstallmentOptionEdit = (EditText) v.findViewById(R.id.et_maskedInstallmentOption);
        installmentOptionEdit = (EditText) v.findViewById(R.id.et_installmentOption);
        cardUniqueId = "";
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        changeCardButton = (Button) v.findViewById(R.id.btn_changeCard);
        submitButton = (Button) v.findViewById(R.id.btn_submit);
        titleText = (TextView) v.findViewById(R.id.tv_fragment_title);

        titleText.setText(getResources().getString(R.string.my2c2pSDK_payment_type_installment));

        cardNoEdit.setIsProductionMode(m2C2PSDK.productionMode);
        expiryDateEdit.setIsProductionMode(m2C2PSDK.productionMode);
        cvv2Edit.setIsProductionMode(m2C2PSDK.productionMode);
        cvvEdit.setIsProductionMode(m2C2PSDK.productionMode);

        cancelButton.setOnClickListener(this);
        changeCardButton.setOnClickListener(this);
        maskedInstallmentOptionEdit.setOnClickListener(this);
        installmentOptionEdit.setOnClickListener(this);
        bankEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        String storedCardUniqueId = m2C2PSDK.storedCardUniqueID;
        // The store-card box starts unchecked and is hidden unless enableStoreCard is set, in
        // which case it is shown already checked; the submit step copies its state into storeCard.
        storeCardCheckBox.setChecked(false);
        if (m2C2PSDK.enableStoreCard) {
            storeCardLayout.setVisibility(View.VISIBLE);
            storeCardCheckBox.setChecked(true);
        } else {
            storeCardLayout.setVisibility(View.GONE);
        }

        if (PaymentHelper.isNotEmpty(storedCardUniqueId)) {
            // A stored card ID selects the saved-card view, which uses the masked pan from
            // merchantInfo's payment, or an empty string when either of those is missing.
            showCardState(true, storedCardUniqueId, merchantInfo == null || merchantInfo.getPayment() == null ? "" : merchantInfo.getPayment().getMaskedPan());
        } else {
            showCardState(false, "", "");
        }

        // When no bank is selected at this point, clicking change card discards any stored card
        // and shows the new-card form. Example: the masked pan 411111XXXXXX1111 gives the BIN
        // 411111; if no bank lists that BIN, selectedBankOption stays null and the stored card is
        // dropped here.
        if (selectedBankOption == null) {
            changeCardButton.performClick();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Drops every view reference, the inherited errorMessage and signedHash, and the chosen
        // card, bank and plan before the superclass teardown.
        this.rootLayout = null;
        this.cardDetailsLayout = null;
        this.storedCardDetailsLayout = null;
        this.storedCardEmailLayout = null;
        this.titleText = null;
        this.maskedCardNoText = null;
        this.maskedBankNameText = null;
        this.maskedCardHolderNameText = null;
        this.cardNoEdit = null;
        this.expiryDateEdit = null;
        this.cvv2Edit = null;
        this.cvvEdit = null;
        this.cardHolderNameEdit = null;
        this.bankEdit = null;
        this.emailEdit = null;
        this.storedCardEmailEdit = null;
        this.maskedInstallmentOptionEdit = null;
        this.installmentOptionEdit = null;
        this.storeCardCheckBox = null;
        this.cancelButton = null;
        this.changeCardButton = null;
        this.submitButton = null;
        this.errorMessage = null;
        this.signedHash = null;
        this.cardUniqueId = null;
        this.selectedInstallmentOption = null;
        this.selectedBankOption = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Focus leaves whichever field held it; a failed check then moves focus to the field at
        // fault.
        rootLayout.requestFocus();

        if (v == changeCardButton) {
            // Clearing the SDK's stored card ID and pan sends the next submit down the new-card
            // path, and the bank and plan must be picked again.
            m2C2PSDK.storedCardUniqueID = "";
            m2C2PSDK.pan = "";
            showCardState(false, "", "");
            selectedBankOption = null;
            selectedInstallmentOption = null;
        } else if (v == cancelButton) {
            ((My3DSActivity) getActivity()).navigateNext();
        } else if (v == maskedInstallmentOptionEdit) {
            // The stored-card view and the new-card form each have their own installment field;
            // both open the same picker, which writes the label into the field that was tapped.
            showInstallmentOptions(maskedInstallmentOptionEdit);
        } else if (v == installmentOptionEdit) {
            showInstallmentOptions(installmentOptionEdit);
        } else if (v == bankEdit) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);

            ListView listInstallment = (ListView) dialogView.findViewById(R.id.list_installment_option);
            // Banks come from merchantInfo's IPP bank options, and the tapped position indexes
            // that same list.
            IppBankOptionsAdapter adapter = new IppBankOptionsAdapter(getActivity(), merchantInfo.getOptions().getIppBankOptions());

            listInstallment.setAdapter(adapter);
            listInstallment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    selectedBankOption = merchantInfo.getOptions().getIppBankOptions().get(position);
                    bankEdit.setText(selectedBankOption.getBankName());
                    // The bank code and the bank's getCountryCodeA2 value go straight into the
                    // shared request.
                    m2C2PSDK.panBank = selectedBankOption.getBankCode();

                    m2C2PSDK.panCountry = selectedBankOption.getCountryCodeA2();
                    // A new bank invalidates the previously chosen installment option
                    installmentOptionEdit.setText("");
                    selectedInstallmentOption = null;
                    m2C2PSDK.installmentPeriod = -1;
                    m2C2PSDK.interestType = "";
                    dialog.dismiss();
                }
            });
            listInstallment.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            dialog.setView(dialogView);
            dialog.show();
        } else if (v == submitButton) {
            String message = null;
            boolean valid = true;

            // An empty cardUniqueId means the new-card form is showing. The checks run in this
            // order: card number, the bank list check on the card number, holder name, expiry,
            // CVV2, optional email, bank, plan; only the first failure is reported. All four
            // secure-field validators run up front, but their messages are used in that order.
            if (PaymentHelper.isEmpty(cardUniqueId)) {
                String errCardNo = cardNoEdit.validateCardNumber();
                String errBin = cardNoEdit.validateAllowedBankBinList(selectedBankOption);
                String errCVV2 = cvv2Edit.validateCVV();
                String errExpiryDate = expiryDateEdit.validateExpiryDate();

                if (errCardNo != null) {
                    message = errCardNo;
                    cardNoEdit.requestFocus();
                } else if (errBin != null) {
                    message = errBin;
                    cardNoEdit.requestFocus();
                } else if (PaymentHelper.isEmpty(cardHolderNameEdit.getText())) {
                    message = getResources().getString(R.string.my2c2pSDK_err_empty_card_holder);
                    cardHolderNameEdit.requestFocus();
                } else if (PaymentHelper.hasSpecialCharacters(cardHolderNameEdit.getText().toString())) {
                    message = getResources().getString(R.string.my2c2pSDK_err_invalid_card_holder);
                    cardHolderNameEdit.requestFocus();
                } else if (errExpiryDate != null) {
                    message = errExpiryDate;
                    expiryDateEdit.requestFocus();
                } else if (errCVV2 != null) {
                    message = errCVV2;
                    cvv2Edit.requestFocus();
                } else if (emailEdit != null && emailEdit.getText().toString().trim().length() > 0 && !PaymentHelper.isValidEmail(emailEdit.getText().toString())) {
                    message = getResources().getString(R.string.my2c2pSDK_err_invalid_email);
                    emailEdit.requestFocus();
                } else if (selectedBankOption == null) {
                    message = getResources().getString(R.string.my2c2pSDK_installment_empty_bank_name);
                    if (null != bankEdit) {
                        bankEdit.requestFocus();
                    }
                } else if (selectedInstallmentOption == null) {
                    message = getResources().getString(R.string.my2c2pSDK_installment_empty_option);
                    if (null != installmentOptionEdit) {
                        installmentOptionEdit.requestFocus();
                    }
                }
            } else {
                // For a stored card, only the CVV, an optional email (when the SDK has none), the
                // bank and the plan are checked; a missing plan sends focus to this view's masked
                // installment field.
                String errCVV = cvvEdit.validateCVV();
                if (errCVV != null) {
                    message = errCVV;
                    cvvEdit.requestFocus();
                } else if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail)
                        && storedCardEmailEdit != null && storedCardEmailEdit.getText().toString().trim().length() > 0 && !PaymentHelper.isValidEmail(storedCardEmailEdit.getText().toString())) {
                    message = getResources().getString(R.string.my2c2pSDK_err_invalid_email);
                    storedCardEmailEdit.requestFocus();
                } else if (selectedBankOption == null) {
                    message = getResources().getString(R.string.my2c2pSDK_installment_empty_bank_name);
                    if (null != bankEdit) {
                        bankEdit.requestFocus();
                    }
                } else if (selectedInstallmentOption == null) {
                    message = getResources().getString(R.string.my2c2pSDK_installment_empty_option);
                    if (null != maskedInstallmentOptionEdit) {
                        maskedInstallmentOptionEdit.requestFocus();
                    }
                }
            }

            if (message != null) {
                valid = false;
                DialogUtils.showToast(getActivity(), message);
            }

            // Submission also needs checkSecureEditTexts to pass over all four secure fields; when
            // it fails, nothing is sent and no message is shown here.
            if (valid && checkSecureEditTexts(cardNoEdit, cvvEdit, cvv2Edit, expiryDateEdit)) {
                errorMessage = "";
                // Charge date, pay category and statement descriptor are emptied on the shared
                // request for this payment.
                m2C2PSDK.chargeNextDate = "";
                m2C2PSDK.payCategoryID = "";
                m2C2PSDK.statementDescriptor = "";

                PaymentHelper.log("my3ds is " + m2C2PSDK.request3DS);

                m2C2PSDK.storeCard = storeCardCheckBox.isChecked();

                // The branch follows the SDK's stored card ID, which change card empties. A stored
                // card sends its ID with buildCardJson over the CVV, and it takes the email from
                // the stored-card field only when the SDK has none.
                if (PaymentHelper.isNotEmpty(m2C2PSDK.storedCardUniqueID)) {
                    m2C2PSDK.storedCardUniqueID = cardUniqueId;
                    m2C2PSDK.pan = cardNoEdit.getText().toString();
                    m2C2PSDK.remark = buildCardJson(cvvEdit);

                    if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail) && storedCardEmailEdit != null) {
                        m2C2PSDK.cardHolderEmail = storedCardEmailEdit.getText().toString();
                    }
                } else {
                    // A new card sends no stored ID, and its remark is built from the card number,
                    // CVV2 and expiry. panBank is replaced by the bank field's visible text, the
                    // bank name, in place of the code set when the bank was picked.
                    m2C2PSDK.storedCardUniqueID = "";
                    m2C2PSDK.pan = cardNoEdit.getText().toString();
                    m2C2PSDK.panBank = bankEdit.getText().toString();
                    m2C2PSDK.cardHolderName = cardHolderNameEdit.getText().toString();
                    m2C2PSDK.remark = buildSecureJson(cardNoEdit, cvv2Edit, expiryDateEdit);

                    if (emailEdit != null) {
                        m2C2PSDK.cardHolderEmail = emailEdit.getText().toString();
                    }
                }

                // Plain card data is cleared once it has been packed into the secure payload
                m2C2PSDK.pan = "";
                m2C2PSDK.cardExpireMonth = "";
                m2C2PSDK.cardExpireYear = "";
                m2C2PSDK.securityCode = "";

                // The secure submit loader is used here rather than submitPayment; if the check
                // fails, the inherited errorMessage, cleared above, is shown as a toast.
                if (validatePaymentRequest()) {
                    getActivity().getSupportLoaderManager().restartLoader(1, null, submitSecurePayment());
                } else {
                    DialogUtils.showToast(getActivity(), errorMessage);
                }
            }
        }
    }

    /**
     * Switches between the saved-card view and the new-card form and sets cardUniqueId to match,
     * which later decides the submit checks. For a saved card it also tries to find the card's
     * bank from the BIN, so the installment picker can work without a bank choice.
     */
    private void showCardState(boolean isSavedCard, String storedCardUniqueId, String maskPan) {
        if (isSavedCard) {
            cardDetailsLayout.setVisibility(View.GONE);
            storedCardDetailsLayout.setVisibility(View.VISIBLE);
            maskedCardHolderNameText.setText(m2C2PSDK.cardHolderName);

            // Stays null when no bank matches, which leaves the bank name blank.
            String bankName = null;
            // The masked pan shows the stored card's first six digits, its BIN. It is empty when
            // the gateway does not know the stored card.
            String maskedBin = maskPan.length() < 6 ? maskPan : maskPan.substring(0, 6);

            // Pick the first bank whose BIN list contains the card's first six digits
            bankLoop:
            for (int i = 0; i < merchantInfo.getOptions().getIppBankOptions().size(); i++) {
                IppBankOptions bankOptions = merchantInfo.getOptions().getIppBankOptions().get(i);

                for (String bin : bankOptions.getBinList()) {
                    if (bin.equalsIgnoreCase(maskedBin)) {
                        bankName = bankOptions.getBankName();
                        selectedBankOption = bankOptions;
                        break bankLoop;
                    }
                }
            }

            maskedBankNameText.setText(bankName);
            maskedCardNoText.setText(PaymentHelper.maskCardNumber(maskPan));
            cardUniqueId = storedCardUniqueId;
            // The email field for a stored card appears only when the SDK has no customer email.
            if (PaymentHelper.isEmpty(m2C2PSDK.cardHolderEmail) && storedCardEmailLayout != null) {
                storedCardEmailLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // The new-card form is prefilled from the name and email already on the shared
            // request.
            cardDetailsLayout.setVisibility(View.VISIBLE);
            storedCardDetailsLayout.setVisibility(View.GONE);
            cardHolderNameEdit.setText(m2C2PSDK.cardHolderName);

            if (null != emailEdit) {
                emailEdit.setText(m2C2PSDK.cardHolderEmail);
            }
            cardUniqueId = "";
        }
    }

    /**
     * Opens the installment picker for the selected bank, writing the chosen label into target and
     * the plan's period and interest type into m2C2PSDK.
     */
    private void showInstallmentOptions(final EditText target) {
        if (selectedBankOption == null) {
            // With no bank, the message depends on the view: a new card still needs a bank picked,
            // while a stored card whose BIN matched no bank gets the not-supported message.
            if (PaymentHelper.isEmpty(cardUniqueId)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.my2c2pSDK_installment_empty_bank_name), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.my2c2pSDK_installment_installment_option_not_support), Toast.LENGTH_LONG).show();
            }
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);

        ListView listInstallment = (ListView) dialogView.findViewById(R.id.list_installment_option);
        IppOptionsAdapter adapter = new IppOptionsAdapter(getActivity(), selectedBankOption.getIppOptions());

        listInstallment.setAdapter(adapter);
        listInstallment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                selectedInstallmentOption = selectedBankOption.getIppOptions().get(position);
                target.setText(selectedInstallmentOption.getOptionLabel());
                m2C2PSDK.installmentPeriod = selectedInstallmentOption.getOption();
                m2C2PSDK.interestType = selectedInstallmentOption.getInterestType();
                dialog.dismiss();
            }
        });
        listInstallment.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        dialog.setView(dialogView);
        dialog.show();
    }
}
