/*
 * Holds the offered payment options as lists that Gson fills by key. Each getter returns the list
 * itself, not a copy. MerchantPaymentOption only tests these lists for emptiness, or
 * paymentChannelList for a channel name, so the order of entries does not change which payment
 * types appear.
 */
package com.garrovo.my2c2psdk.model;

import java.util.ArrayList;

/**
 * What the merchant offers, read by Gson from the "options" part of the merchant details. Each
 * non-empty list switches on one payment type in MerchantPaymentOption. A list missing from the
 * JSON stays empty.
 */
public final class Options {
    // card number prefixes accepted for card payments, e.g. "4" or "5"
    private ArrayList<String> allowedCardTypeList = new ArrayList<String>();
    /**
     * Installment banks. An empty list hides the installment type.
     */
    private ArrayList<IppBankOptions> ippBankOptions = new ArrayList<IppBankOptions>();
    /**
     * Banks for the bank type, each holding its own channel list.
     */
    private ArrayList<Bank> agentBankList = new ArrayList<Bank>();
    private ArrayList<Agent> agentList = new ArrayList<Agent>();
    private ArrayList<AgentKiosk> agentKioskList = new ArrayList<AgentKiosk>();
    // channel names as in PaymentChannel.getChannelName(), e.g. "ALIPAY"
    private ArrayList<String> paymentChannelList = new ArrayList<String>();

    public ArrayList<String> getAllowedCardTypeList() {
        return allowedCardTypeList;
    }

    public ArrayList<IppBankOptions> getIppBankOptions() {
        return ippBankOptions;
    }

    public ArrayList<Bank> getAgentBankList() {
        return agentBankList;
    }

    public ArrayList<Agent> getAgentList() {
        return agentList;
    }

    public ArrayList<AgentKiosk> getAgentKioskList() {
        return agentKioskList;
    }

    public ArrayList<String> getPaymentChannelList() {
        return paymentChannelList;
    }
}
