/*
 * Collects a counter agent and the payer's name, email and mobile number, then submits them
 * through the payment flow inherited from ThreeDSFragment. onCreate fixes the version and payment
 * channel on the shared m2C2PSDK object, and onCreateView binds the views and sends three
 * clickable views to onClick. The agent field opens a list dialog whose pick sets selectedAgent.
 * The generate button validates in order, copies the values onto m2C2PSDK, runs
 * validatePaymentRequest, and on success restarts loader 1 with the callbacks from submitPayment.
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

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.AgentAdapter;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.Agent;
import com.garrovo.my2c2psdk.utils.DialogUtils;

/**
 * Fragment created to handle counter payment channel.
 */
public final class CounterPaymentFragment extends ThreeDSFragment implements View.OnClickListener {

    /* UI */
    private LinearLayout rootLayout;
    private TextView titleView;
    private Button cancelButton;
    private Button generateSlipButton;
    private EditText agentField;
    private EditText usernameField;
    private EditText emailField;
    private EditText mobileField;

    /* Payment objects */
    private Agent selectedAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // region - Set details Payment
        m2C2PSDK.version = "9.1";
        // Set before any view exists, so every later click works against these values.
        m2C2PSDK.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
        // endregion
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my2c2p_payment_counter, container, false);

        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        titleView = (TextView) rootView.findViewById(R.id.tv_fragment_title);
        titleView.setText(getResources().getString(R.string.my2c2pSDK_payment_type_counter));
        agentField = (EditText) rootView.findViewById(R.id.et_agent);
        usernameField = (EditText) rootView.findViewById(R.id.et_username);
        emailField = (EditText) rootView.findViewById(R.id.et_email);
        mobileField = (EditText) rootView.findViewById(R.id.et_mobile_no);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        generateSlipButton = (Button) rootView.findViewById(R.id.btn_generate_slip);

        cancelButton.setOnClickListener(this);
        generateSlipButton.setOnClickListener(this);
        // Only the agent field opens a picker; the other text fields are typed into directly.
        agentField.setOnClickListener(this);

        return rootView;
    }

    /**
     * References are cleared before super.onDestroy, so a chosen agent is not kept when the
     * fragment is recreated.
     */
    @Override
    public void onDestroy() {
        // region - Dispose UI components
        rootLayout = null;
        titleView = null;
        cancelButton = null;
        generateSlipButton = null;
        agentField = null;
        usernameField = null;
        emailField = null;
        mobileField = null;
        // endregion

        // region - Dispose payment model
        selectedAgent = null;
        // endregion
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Pulls focus off the text fields first; a failing check below may then move focus to the
        // field at fault.
        rootLayout.requestFocus();

        // The cast assumes the host activity is a My3DSActivity; any other host throws
        // ClassCastException.
        if (v == cancelButton) {
            ((My3DSActivity) getActivity()).navigateNext();

        } else if (v == agentField) {
            // Declared final so the item listener can dismiss this same dialog after a pick.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

            // region --- inflate options related to agent in ListView Dialog ---
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);
            ListView lv = (ListView) layout.findViewById(R.id.list_installment_option);

            // The adapter and the listener both read getAgentList(), so position N maps to the
            // same Agent shown at row N as long as the list is unchanged in between.
            lv.setAdapter(new AgentAdapter(getActivity(), merchantInfo.getOptions().getAgentList()));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedAgent = merchantInfo.getOptions().getAgentList().get(position);
                    agentField.setText(selectedAgent.getName());
                    dialog.dismiss();
                }
            });
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dialog.setView(layout);
            // endregion

            dialog.show();

        } else if (v == generateSlipButton) {
            boolean isValid = false;
            // Only the first failing check in the chain below sets this message; for example, with
            // no agent chosen and an empty email, only the agent message shows.
            String errorMessage = null;

            // region --- user inputs validation respective to counter payment channel ---
            if (selectedAgent == null) {
                // Focus goes to the agent field itself here, which opens no dialog because focus
                // alone is not a click.
                errorMessage = getResources().getString(R.string.my2c2pSDK_counter_empty_agent);
                agentField.requestFocus();

            } else if (usernameField.getText().toString().isEmpty()) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_counter_username_empty);
                usernameField.requestFocus();

            } else if (PaymentHelper.hasSpecialCharacters(usernameField.getText().toString())) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_err_invalid_name);
                usernameField.requestFocus();

            } else if (emailField.getText().toString().isEmpty()) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_counter_email_empty);
                emailField.requestFocus();

            } else if (!PaymentHelper.isValidEmail(emailField.getText().toString())) {
                errorMessage = getResources().getString(R.string.my2c2pSDK_counter_email_invalid);
                emailField.requestFocus();

            }

            // The mobile number has no check in the chain, so it may be empty when copied below.
            if (errorMessage != null) {
                DialogUtils.showToast(getActivity(), errorMessage);
            } else {
                isValid = true;
            }
            // endregion

            if (isValid) {
                // region - Create Payment
                m2C2PSDK.agentCode = selectedAgent.getCode();
                // Trimmed text is what the submission reads from the shared SDK object;
                // selectedAgent is non-null here because validation rejects null.
                m2C2PSDK.cardHolderName = usernameField.getText().toString().trim();
                m2C2PSDK.cardHolderEmail = emailField.getText().toString().trim();
                m2C2PSDK.mobileNo = mobileField.getText().toString().trim();
                // endregion

                // region - Pay 123 request
                this.errorMessage = "";
                // this.errorMessage is the inherited field, which the local errorMessage above
                // hides, and it is cleared so a failure shows only what validatePaymentRequest
                // writes.
                if (validatePaymentRequest()) {
                    // restartLoader with id 1 replaces any running loader with that id, so a
                    // second tap starts the submission over.
                    getActivity().getSupportLoaderManager().restartLoader(1, null, submitPayment(null));
                } else {
                    DialogUtils.showToast(getActivity(), this.errorMessage);
                }
                // endregion
            }
        }
    }
}
