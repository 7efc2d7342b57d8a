/*
 * Pairs a row's title text and icon drawable with the fragment it opens. All three are fixed at
 * construction. MerchantPaymentOption builds one row per offered type, and the tests' choose
 * helper finds a row by its title.
 */
package com.garrovo.my2c2psdk.model;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

/**
 * One row of the payment type list: its title, its icon and the fragment it opens.
 */
public final class PaymentTypeInfo {
    private String paymentTypeTitle;
    private Drawable paymentTypeIcon;
    private Fragment fragment;

    public PaymentTypeInfo(String paymentTypeTitle, Drawable paymentTypeIcon, Fragment fragment) {
        this.paymentTypeTitle = paymentTypeTitle;
        this.paymentTypeIcon = paymentTypeIcon;
        this.fragment = fragment;
    }

    public String getPaymentTypeTitle() {
        return paymentTypeTitle;
    }

    public Drawable getPaymentTypeIcon() {
        return paymentTypeIcon;
    }

    /**
     * The fragment already carries its arguments.
     */
    public Fragment getFragment() {
        return fragment;
    }
}
