/*
 * Submits the shared m2C2PSDK request as soon as its view is created, and shows the inherited
 * errorMessage when validation fails.
 */
package com.garrovo.my2c2psdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrovo.my2c2psdk.R;

public final class ChannelPaymentFragment extends ThreeDSFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my2c2p_payment_payment_channel, container, false);

        // When tokenizeWithoutAuthorization is set, the request is checked as a tokenization
        // rather than a payment; both cases then go through the same submitPayment loader.
        boolean valid = m2C2PSDK.tokenizeWithoutAuthorization ? validateTokenizeRequest() : validatePaymentRequest();

        if (valid) {
            getActivity().getSupportLoaderManager().restartLoader(1, null, submitPayment(null));
        } else {
            showError("", errorMessage, null);
        }

        return v;
    }
}
