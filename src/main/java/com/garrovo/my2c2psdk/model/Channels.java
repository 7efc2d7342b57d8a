/*
 * Holds one payment method's display name and code. Gson fills both from same-named JSON keys, and
 * either stays null when its key is absent.
 */
package com.garrovo.my2c2psdk.model;

/**
 * One payment method (channel) of a 123 bank, read by Gson from the merchant details.
 */
public final class Channels {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    /**
     * Sent as the request's channelCode.
     */
    public String getCode() {
        return code;
    }
}
