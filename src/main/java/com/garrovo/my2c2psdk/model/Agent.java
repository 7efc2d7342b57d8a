/*
 * Holds one counter agent's name, code and image link, filled by Gson from JSON keys of the same
 * names. A key absent from the JSON leaves its getter returning null.
 */
package com.garrovo.my2c2psdk.model;

/**
 * A 123 counter agent, read by Gson from the merchant details.
 */
public final class Agent {
    private String name;
    private String code;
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

    public String getImageUrl() {
        return imageUrl;
    }
}
