/*
 * Turns the merchant's options and the request's paymentOption into the rows of the payment type
 * list. getPaymentOptionList checks each type in a fixed order: card, installment, bank, counter,
 * kiosk, then MPU, UPOP and Alipay, so rows come out in that order. For each type that is offered
 * and allowed, it builds a fragment whose arguments carry the request. The context is used only to
 * load titles and icons.
 */
package com.garrovo.my2c2psdk.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentChannel;
import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentOption;
import com.garrovo.my2c2psdk.fragments.BankPaymentFragment;
import com.garrovo.my2c2psdk.fragments.ChannelArgsPaymentFragment;
import com.garrovo.my2c2psdk.fragments.CounterPaymentFragment;
import com.garrovo.my2c2psdk.fragments.CounterPaymentFragment2;
import com.garrovo.my2c2psdk.fragments.CreditCardFragment;
import com.garrovo.my2c2psdk.fragments.InstallmentPaymentFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Works out the payment types to offer: each one the merchant's options have and the request's
 * paymentOption allows. ALL allows every type, FULL every type but installment, and each other
 * option only its own types (CREDIT_CARD_INSTALLMENT: card and installment, ONE_TWO_THREE: bank,
 * counter and kiosk).
 */
public final class MerchantPaymentOption {
    private Context mContext;
    private MerchantInfo merchantInfo;
    /**
     * Its paymentOption field is read again on every call, so a change made before
     * getPaymentOptionList shows in the next list.
     */
    private My2c2pSDK sdk;

    public MerchantPaymentOption(Context context, MerchantInfo merchantInfo, My2c2pSDK sdk) {
        mContext = context;
        this.merchantInfo = merchantInfo;
        this.sdk = sdk;
    }

    /**
     * Builds a new list with new fragments on every call, so a type chosen again after a cancel
     * opens a fresh screen, and each screen gets the request as it is at that time. Empty when the
     * merchant details have no options.
     */
    public ArrayList<PaymentTypeInfo> getPaymentOptionList() {
        ArrayList<PaymentTypeInfo> list = new ArrayList<PaymentTypeInfo>();
        Options options = merchantInfo.getOptions();
        // Missing options give an empty list rather than an exception.
        if (options == null) {
            return list;
        }

        // The card type needs at least one accepted card prefix and a paymentOption of FULL,
        // CREDIT_CARD, CREDIT_CARD_INSTALLMENT or ALL.
        if (!options.getAllowedCardTypeList().isEmpty()
                && allows(PaymentOption.FULL, PaymentOption.CREDIT_CARD, PaymentOption.CREDIT_CARD_INSTALLMENT)) {
            list.add(create(R.string.my2c2pSDK_payment_type_cc, R.drawable.icon_payment_type_cc,
                    new CreditCardFragment(), null));
        }
        // FULL leaves installment out. For example, paymentOption CREDIT_CARD gives a card row but
        // no installment row.
        if (!options.getIppBankOptions().isEmpty()
                && allows(PaymentOption.INSTALLMENT, PaymentOption.CREDIT_CARD_INSTALLMENT)) {
            list.add(create(R.string.my2c2pSDK_payment_type_installment, R.drawable.icon_payment_type_installment,
                    new InstallmentPaymentFragment(), null));
        }
        // Bank, counter and kiosk share one rule: a non-empty list plus FULL or ONE_TWO_THREE.
        // ONE_TWO_THREE with agents but an empty bank list gives a counter row and no bank row.
        if (!options.getAgentBankList().isEmpty() && allows(PaymentOption.FULL, PaymentOption.ONE_TWO_THREE)) {
            list.add(create(R.string.my2c2pSDK_payment_type_bank, R.drawable.icon_payment_type_bank,
                    new BankPaymentFragment(), null));
        }
        if (!options.getAgentList().isEmpty() && allows(PaymentOption.FULL, PaymentOption.ONE_TWO_THREE)) {
            list.add(create(R.string.my2c2pSDK_payment_type_counter, R.drawable.icon_payment_type_counter,
                    new CounterPaymentFragment(), null));
        }
        if (!options.getAgentKioskList().isEmpty() && allows(PaymentOption.FULL, PaymentOption.ONE_TWO_THREE)) {
            list.add(create(R.string.my2c2pSDK_payment_type_kiosk, R.drawable.icon_payment_type_kiosk,
                    new CounterPaymentFragment2(), null));
        }

        // The channel-only types are switched on by their channel name in paymentChannelList.
        ArrayList<String> channels = options.getPaymentChannelList();
        // MPU, UPOP and Alipay all open a ChannelArgsPaymentFragment. Only the channel passed to
        // create tells them apart.
        if (channels.contains(PaymentChannel.MPU.getChannelName()) && allows(PaymentOption.FULL, PaymentOption.MPU)) {
            list.add(create(R.string.my2c2pSDK_payment_type_mpu, R.drawable.icon_payment_type_mpu,
                    new ChannelArgsPaymentFragment(), PaymentChannel.MPU));
        }
        if (channels.contains(PaymentChannel.UPOP.getChannelName()) && allows(PaymentOption.FULL, PaymentOption.UPOP)) {
            list.add(create(R.string.my2c2pSDK_payment_type_upop, R.drawable.icon_payment_type_upop,
                    new ChannelArgsPaymentFragment(), PaymentChannel.UPOP));
        }
        if (channels.contains(PaymentChannel.ALIPAY.getChannelName()) && allows(PaymentOption.FULL, PaymentOption.ALIPAY)) {
            list.add(create(R.string.my2c2pSDK_payment_type_alipay, R.drawable.icon_payment_type_alipay,
                    new ChannelArgsPaymentFragment(), PaymentChannel.ALIPAY));
        }
        return list;
    }

    /**
     * True when the request's paymentOption is ALL or one of the given options.
     */
    private boolean allows(PaymentOption... allowed) {
        // A null paymentOption is neither ALL nor contained in the list, so it allows no type.
        // Every add above is guarded by this check, so the list then comes out empty.
        return sdk.paymentOption == PaymentOption.ALL || Arrays.asList(allowed).contains(sdk.paymentOption);
    }

    /**
     * Gives the fragment the request under "My2c2pSDK", as every payment fragment reads it, and a
     * non-null channel under "PaymentChannel" for ChannelArgsPaymentFragment.
     */
    private PaymentTypeInfo create(int titleId, int iconId, Fragment fragment, PaymentChannel channel) {
        Bundle arguments = new Bundle();
        // Puts the request object in as a Parcelable, under the same key the tests use for the
        // My3DSActivity intent.
        arguments.putParcelable(My2c2pSDK.PARAMS, sdk);
        if (channel != null) {
            // Enum constants are Serializable. The key "PaymentChannel" is the one
            // ChannelArgsPaymentFragment reads.
            arguments.putSerializable("PaymentChannel", channel);
        }
        // The fragment was just created and is not yet attached, which setArguments requires.
        fragment.setArguments(arguments);
        // The title and icon are loaded from resources anew for each row on each call.
        return new PaymentTypeInfo(mContext.getString(titleId), ContextCompat.getDrawable(mContext, iconId),
                fragment);
    }
}
