/*
 * Holds one bank's name, code and payment method list, filled by Gson from same-named JSON keys.
 * The channel list is created empty with the object and is returned as the same list, not a copy.
 */
package com.garrovo.my2c2psdk.model;

import java.util.ArrayList;

/**
 * A 123 bank and the payment methods it offers, read by Gson from the merchant details.
 */
public final class Bank {
    private String name;
    private String code;
    // A bank sent without channels gets an empty list, so its payment method picker shows no rows.
    private ArrayList<Channels> channels = new ArrayList<Channels>();

    public String getName() {
        return name;
    }

    /**
     * Sent as the request's agentCode.
     */
    public String getCode() {
        return code;
    }

    public ArrayList<Channels> getChannels() {
        return channels;
    }
}
