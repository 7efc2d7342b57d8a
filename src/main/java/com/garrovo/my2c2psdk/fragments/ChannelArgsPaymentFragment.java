/*
 * Submits a payment for the channel passed in the fragment arguments, with no user input. onCreate
 * records the channel, the version and the finish-on-result flag on the shared m2C2PSDK state.
 * onCreateView then validates that state and starts the submit loader at once, or shows the
 * validation error.
 */
package com.garrovo.my2c2psdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;

public final class ChannelArgsPaymentFragment extends ThreeDSFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnResult = true;
        m2C2PSDK.version = "9.1";
        // Without arguments, the channel already held by m2C2PSDK is kept.
        if (getArguments() != null) {
            m2C2PSDK.paymentChannel = (My2c2pSDK.PaymentChannel) getArguments().getSerializable("PaymentChannel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my2c2p_payment_payment_channel, container, false);

        boolean valid = validatePaymentRequest();

        if (valid) {
            getActivity().getSupportLoaderManager().restartLoader(1, null, submitPayment(null));
        } else {
            showError("", errorMessage, null);
        }
        return v;
    }
}
