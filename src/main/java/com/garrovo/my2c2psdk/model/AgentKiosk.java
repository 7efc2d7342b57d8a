/*
 * Holds one kiosk agent's name, agent code, channel code and image link. Gson fills these fields
 * by matching JSON keys, and a key absent from the JSON leaves its field, and so its getter, null.
 */
package com.garrovo.my2c2psdk.model;

/**
 * A kiosk agent, read by Gson from the merchant details. Unlike a counter agent it also names the
 * channel to pay through.
 */
public final class AgentKiosk {
    private String name;
    private String code;
    private String channelCode;
    private String imageUrl;

    public String getName() {
        return name;
    }

    /**
     * Sent as the request's agentCode.
     */
    public String getCode() {
        return code;
    }

    /**
     * Sent as the request's channelCode.
     */
    public String getChannelCode() {
        return channelCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
