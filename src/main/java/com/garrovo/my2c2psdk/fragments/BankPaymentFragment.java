/*
 * Collects a bank agent, one of that agent's payment channels, and the payer's name, email and
 * mobile number, then submits them through the payment flow inherited from ThreeDSFragment.
 * onCreate fixes the version and payment channel on the shared m2C2PSDK object. onCreateView binds
 * the views and routes all four clickable views to the single onClick. The bank must be chosen
 * before the channel, and choosing a new bank discards any chosen channel. Generating a slip
 * validates the inputs in order, copies them onto m2C2PSDK, runs validatePaymentRequest, and on
 * success restarts loader 1 with the callbacks from submitPayment.
 */
package com.garrovo.my2c2psdk.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.BankAdapter;
import com.garrovo.my2c2psdk.adapter.ChannelAdapter;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.Bank;
import com.garrovo.my2c2psdk.model.Channels;
import com.garrovo.my2c2psdk.utils.DialogUtils;

/**
 * Fragment created to handle 123 bank payment channel.
 */
public final class BankPaymentFragment extends ThreeDSFragment implements View.OnClickListener {

    /* UI */
    private LinearLayout rootLayout;
    private TextView titleView;
    private Button cancelButton;
    private Button generateSlipButton;
    private EditText bankField;
    private EditText paymentMethodField;
    private EditText usernameField;
    private EditText emailField;
    private EditText mobileField;

    /* Payment objects */
    private Bank selectedBank;
    /**
     * Taken only from selectedBank's channel list and reset to null whenever a new bank is picked,
     * so a non-null value always belongs to the current selectedBank.
     */
    private Channels selectedChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // region - Set details Payment
        m2C2PSDK.version = "9.1";
        // Set in onCreate, before any view exists, so every later click works against these
        // values.
        m2C2PSDK.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
        // endregion
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my2c2p_payment_bank, container, false);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        generateSlipButton = (Button) rootView.findViewById(R.id.btn_generate_slip);
        bankField = (EditText) rootView.findViewById(R.id.et_bank);
        paymentMethodField = (EditText) rootView.findViewById(R.id.et_payment_method);
        usernameField = (EditText) rootView.findViewById(R.id.et_username);
        emailField = (EditText) rootView.findViewById(R.id.et_email);
        mobileField = (EditText) rootView.findViewById(R.id.et_mobile_no);

        titleView = (TextView) rootView.findViewById(R.id.tv_fragment_title);
        titleView.setText(getResources().getString(R.string.my2c2pSDK_payment_type_bank));

        cancelButton.setOnClickListener(this);
        generateSlipButton.setOnClickListener(this);
        bankField.setOnClickListener(this);
        paymentMethodField.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each click first pulls focus to the root layout; a failing validation branch below may
        // then move focus to the field at fault.
        rootLayout.requestFocus();

        // The cast assumes the host activity is a My3DSActivity; any other host throws
        // ClassCastException here.
        if (v == cancelButton) {
            ((My3DSActivity) getActivity()).navigateNext();

        } else if (v == bankField) {
            // Declared final so the anonymous item listener can dismiss this same dialog after a
            // pick.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

            // region --- inflate options related to bank in ListView Dialog ---
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);
            ListView lv = (ListView) layout.findViewById(R.id.list_installment_option);

            // The adapter and the click listener both read getAgentBankList(), so a list position
            // maps to the same Bank as long as the list is unchanged between showing and tapping.
            lv.setAdapter(new BankAdapter(getActivity(), merchantInfo.getOptions().getAgentBankList()));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedBank = merchantInfo.getOptions().getAgentBankList().get(position);
                    bankField.setText(selectedBank.getName());
                    // The old channel came from the previous bank's list, so the channel text and
                    // selectedChannel are both cleared; otherwise a slip could pair a new agent
                    // code with another bank's channel code.
                    paymentMethodField.setText("");
                    selectedChannel = null;

                    dialog.dismiss();
                }
            });
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dialog.setView(layout);
            // endregion

            dialog.show();

        } else if (v == paymentMethodField) {

            // The channel list comes from selectedBank, so with no bank there is nothing to show
            // and only a toast appears.
            if (selectedBank == null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.my2c2pSDK_bank_empty_bank_agent), Toast.LENGTH_LONG).show();

            } else {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                // region --- inflate options related to payment method (channel) in ListView Dialog ---
                View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);
                ListView lv = (ListView) layout.findViewById(R.id.list_installment_option);

                // The list and the later get(position) both come from selectedBank.getChannels(),
                // keeping positions aligned.
                lv.setAdapter(new ChannelAdapter(getActivity(), selectedBank.getChannels()));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedChannel = selectedBank.getChannels().get(position);
                        paymentMethodField.setText(selectedChannel.getName());
                        dialog.dismiss();
                    }
                });
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                dialog.setView(layout);
                // endregion

                dialog.show();
            }

        } else if (v == generateSlipButton) {
            boolean isValid = false;
            // Checks run in a fixed order and the first failure wins: for example, with an empty
            // username and a bad email, only the username message is shown and focus goes to the
            // username field.
            String errorMessage = null;

            // region --- user inputs validation respective to bank payment channel ---
            if (selectedBank == null) {
                // The bank and channel failures move no focus, since those fields open dialogs on
                // click.
                errorMessage = getResources().getString(R.string.my2c2pSDK_bank_empty_bank_agent);

            } else if (selectedChannel == null) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_bank_empty_payment_method);

            } else if (usernameField.getText().toString().isEmpty()) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_bank_username_empty);
                usernameField.requestFocus();

            } else if (PaymentHelper.hasSpecialCharacters(usernameField.getText().toString())) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_err_invalid_name);
                usernameField.requestFocus();

            } else if (emailField.getText().toString().isEmpty()) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_bank_email_empty);
                emailField.requestFocus();

            } else if (!PaymentHelper.isValidEmail(emailField.getText().toString())) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_bank_email_invalid);
                emailField.requestFocus();

            }

            // The mobile number has no check in the chain above, so it may be empty when copied
            // below.
            if (errorMessage != null) {
                DialogUtils.showToast(getActivity(), errorMessage);
            } else {
                isValid = true;
            }
            // endregion

            if (isValid) {
                // region - Create Payment
                m2C2PSDK.agentCode = selectedBank.getCode();
                // selectedBank and selectedChannel are non-null here, because the validation chain
                // rejects either being null.
                m2C2PSDK.channelCode = selectedChannel.getCode();
                // The text is stored trimmed on the shared SDK object that the submission reads.
                m2C2PSDK.cardHolderName = usernameField.getText().toString().trim();
                m2C2PSDK.cardHolderEmail = emailField.getText().toString().trim();
                m2C2PSDK.mobileNo = mobileField.getText().toString().trim();
                // endregion

                // region - Pay 123 request
                this.errorMessage = "";
                // this.errorMessage is cleared first, so on failure the toast shows whatever
                // validatePaymentRequest leaves in it.
                if (validatePaymentRequest()) {
                    // restartLoader with id 1 discards any existing loader with that id and starts
                    // a new one, so a repeated tap restarts the submission instead of reusing the
                    // old loader.
                    getActivity().getSupportLoaderManager().restartLoader(1, null, submitPayment(null));
                } else {
                    // this.errorMessage is the field inherited from ThreeDSFragment, not the local above.
                    DialogUtils.showToast(getActivity(), this.errorMessage);
                }
                // endregion
            }
        }
    }

    /**
     * View and model references are dropped before super.onDestroy; selectedBank and
     * selectedChannel are not kept across recreation.
     */
    @Override
    public void onDestroy() {
        // region - Dispose UI components
        rootLayout = null;
        titleView = null;
        cancelButton = null;
        generateSlipButton = null;
        bankField = null;
        paymentMethodField = null;
        usernameField = null;
        emailField = null;
        mobileField = null;
        // endregion

        // region - Dispose payment model
        selectedBank = null;
        selectedChannel = null;
        // endregion

        super.onDestroy();
    }
}
