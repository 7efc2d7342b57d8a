/*
 * Hosts a spinner dialog that cannot be cancelled and shows a fixed message passed to newInstance.
 * The message lives in a field rather than in fragment arguments.
 */
package com.garrovo.my2c2psdk.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garrovo.my2c2psdk.utils.ProgressDialogEx;

public final class ProgressDialogFragment extends DialogFragment {
    private CharSequence message;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setCancelable(false);
        fragment.message = message;
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps the message field across configuration changes. A recreated fragment
        // would have a null message, because the message is never put in a bundle.
        setRetainInstance(true);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Deliberately empty: super is not called.
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialogEx progressDialog = new ProgressDialogEx(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Back presses and outside taps are both blocked: on the fragment by newInstance and on
        // the dialog here.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
