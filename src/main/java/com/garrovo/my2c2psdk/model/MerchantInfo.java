/*
 * Models the decrypted merchant details answer as nested objects that Gson fills by key name. The
 * parts are the result code and text, the merchant shown on screen, payment details the gateway
 * already holds, and the offered options. Any part absent from the JSON stays null, so a caller
 * must check a part before reading inside it, as MerchantPaymentOption does for the options.
 */
package com.garrovo.my2c2psdk.model;

/**
 * The merchant details answer, decrypted and read by Gson. Field names are the JSON keys.
 */
public final class MerchantInfo {
    private String resCode;
    private String resDesc;
    private Merchant merchant;
    private Payment payment;
    /**
     * Null when the JSON has no options part. MerchantPaymentOption then offers no payment type.
     */
    private Options options;

    /**
     * "000" on success.
     */
    public String getResCode() {
        return resCode;
    }

    public String getResDesc() {
        return resDesc;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public Payment getPayment() {
        return payment;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The merchant shown in the header of the payment screens.
     */
    public static final class Merchant {
        private String tradingName;
        private String address;
        private String email;
        private String logoUrl;
        /**
         * A missing key reads as false, the boolean default, so the failure is shown on screen
         * first unless the merchant sets this.
         */
        private boolean autoRedirectImmediate;

        public String getTradingName() {
            return tradingName;
        }

        public String getAddress() {
            return address;
        }

        public String getEmail() {
            return email;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        /**
         * True returns the payment result at once instead of showing a failure on screen first.
         */
        public boolean getAutoRedirectImmediate() {
            return autoRedirectImmediate;
        }
    }

    /**
     * Details of this payment that the gateway already knows.
     */
    public static final class Payment {
        private String promotion;
        private String maskedPan;

        /**
         * Replaces the request's promotion whenever the payment part is sent, even when null.
         */
        public String getPromotion() {
            return promotion;
        }

        /**
         * The stored card's number with its middle digits hidden, e.g. "411111XXXXXX1111", for a
         * request with a storedCardUniqueID.
         */
        public String getMaskedPan() {
            return maskedPan;
        }
    }
}
