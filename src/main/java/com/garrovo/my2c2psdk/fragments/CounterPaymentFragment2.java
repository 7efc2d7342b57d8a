/*
 * Collects the details for a counter payment at an agent kiosk and submits it through the
 * ONE_TWO_THREE channel. onCreate fixes the channel and version on the shared m2C2PSDK state, and
 * onCreateView binds the form and routes its clicks to onClick. The agent field opens a list
 * dialog of the merchant's kiosks, which fills selectedAgent. The generate button checks the form,
 * copies agent and customer details into m2C2PSDK and starts the submit loader, while cancel hands
 * control back to the host activity.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.adapter.AgentKioskAdapter;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;
import com.garrovo.my2c2psdk.model.AgentKiosk;
import com.garrovo.my2c2psdk.utils.DialogUtils;

public final class CounterPaymentFragment2 extends ThreeDSFragment implements View.OnClickListener {

    private LinearLayout rootLayout;
    private TextView titleText;
    private EditText agentEdit;
    private EditText usernameEdit;
    private EditText emailEdit;
    private EditText mobileNoEdit;
    private Button cancelButton;
    private Button generateSlipButton;
    /**
     * The kiosk picked in the agent dialog; it is null until a row is tapped, and the generate
     * step refuses to go on while it is null.
     */
    private AgentKiosk selectedAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m2C2PSDK.version = "9.1";
        m2C2PSDK.paymentChannel = My2c2pSDK.PaymentChannel.ONE_TWO_THREE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my2c2p_payment_counter, container, false);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        titleText = (TextView) v.findViewById(R.id.tv_fragment_title);

        titleText.setText(getResources().getString(R.string.my2c2pSDK_payment_type_kiosk));

        agentEdit = (EditText) v.findViewById(R.id.et_agent);
        usernameEdit = (EditText) v.findViewById(R.id.et_username);
        emailEdit = (EditText) v.findViewById(R.id.et_email);
        mobileNoEdit = (EditText) v.findViewById(R.id.et_mobile_no);
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        generateSlipButton = (Button) v.findViewById(R.id.btn_generate_slip);

        cancelButton.setOnClickListener(this);
        generateSlipButton.setOnClickListener(this);
        // The agent field is clicked rather than typed into; the click opens the kiosk picker in
        // onClick.
        agentEdit.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        // Drops every view and the chosen agent before the superclass teardown.
        this.rootLayout = null;
        this.cancelButton = null;
        this.generateSlipButton = null;
        this.titleText = null;
        this.agentEdit = null;
        this.usernameEdit = null;
        this.emailEdit = null;
        this.mobileNoEdit = null;
        this.selectedAgent = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Focus first moves to the root layout, taking it off whatever field held it; a failed
        // check below then puts focus on the field at fault.
        rootLayout.requestFocus();

        // Cancel relies on the host being a My3DSActivity, since the cast fails for any other
        // activity.
        if (v == cancelButton) {
            ((My3DSActivity) getActivity()).navigateNext();
        } else if(v == agentEdit) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.layout_my2c2p_payment_installment_option_droplist, null, false);

            ListView listAgent = (ListView) dialogView.findViewById(R.id.list_installment_option);
            // The dialog reuses the installment drop-list layout and lists the kiosks from
            // merchantInfo; a tapped row's position indexes that same list.
            AgentKioskAdapter adapter = new AgentKioskAdapter(getActivity(), merchantInfo.getOptions().getAgentKioskList());

            listAgent.setAdapter(adapter);
            listAgent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    selectedAgent = merchantInfo.getOptions().getAgentKioskList().get(position);
                    agentEdit.setText(selectedAgent.getName());
                    dialog.dismiss();
                }
            });
            listAgent.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            dialog.setView(dialogView);
            dialog.show();
        } else if (v == generateSlipButton) {

            String message = null;
            boolean valid = true;

            // The checks run in order and only the first failure is reported: agent, name present,
            // name without special characters, email present, email well formed. For example, a
            // blank name together with a bad email reports only the missing name. The mobile
            // number has no check here.
            if (selectedAgent == null) {
                message = getResources().getString(R.string.my2c2pSDK_counter_empty_agent);
                agentEdit.requestFocus();
            } else if (usernameEdit.getText().toString().isEmpty()) {
                message = getResources().getString(R.string.my2c2pSDK_counter_username_empty);
                usernameEdit.requestFocus();
            } else if (PaymentHelper.hasSpecialCharacters(usernameEdit.getText().toString())){
                message = getResources().getString(R.string.my2c2pSDK_err_invalid_name);
                usernameEdit.requestFocus();
            } else if (emailEdit.getText().toString().isEmpty()) {
                message = getResources().getString(R.string.my2c2pSDK_counter_email_empty);
                emailEdit.requestFocus();
            } else if (!PaymentHelper.isValidEmail(emailEdit.getText().toString())) {
                message = getResources().getString(R.string.my2c2pSDK_counter_email_invalid);
                emailEdit.requestFocus();
            }

            if (message != null) {
                valid = false;
                DialogUtils.showToast(getActivity(), message);
            }

            if (valid) {
                // Channel and agent codes come from the chosen kiosk; name, email and mobile are
                // stored trimmed.
                m2C2PSDK.channelCode = selectedAgent.getChannelCode();
                m2C2PSDK.agentCode = selectedAgent.getCode();
                m2C2PSDK.cardHolderName = usernameEdit.getText().toString().trim();
                m2C2PSDK.cardHolderEmail = emailEdit.getText().toString().trim();
                m2C2PSDK.mobileNo = mobileNoEdit.getText().toString().trim();

                // errorMessage is cleared so that the toast below shows only what
                // validatePaymentRequest reports for this attempt.
                errorMessage = "";
                if (validatePaymentRequest()) {
                    // restartLoader replaces any loader already started under id 1, so a second
                    // tap begins a fresh submission.
                    getActivity().getSupportLoaderManager().restartLoader(1, null, submitPayment(null));
                } else {
                    DialogUtils.showToast(getActivity(), errorMessage);
                }
            }
        }
    }
}
