/*
 * Holds one installment bank as Gson reads it: name, code, country, accepted card prefixes and
 * plans. Both lists are created empty and are returned as the same objects, so a caller who
 * changes a returned list changes this bank.
 */
package com.garrovo.my2c2psdk.model;

import java.util.ArrayList;

/**
 * A bank that offers installments, with the card BINs it accepts and its plans, read by Gson
 * from the merchant details.
 */
public final class IppBankOptions {
    private String bankName;
    private String bankCode;
    private String countryCodeA2;
    // Missing lists stay empty, so a bank sent without BINs matches no card instead of throwing.
    private ArrayList<String> binList = new ArrayList<String>();
    /**
     * An empty plan list leaves the bank with no plan to pick.
     */
    private ArrayList<IppOptions> ippOptions = new ArrayList<IppOptions>();

    public String getBankName() {
        return bankName;
    }

    /**
     * Sent as the request's panBank when the bank is picked.
     */
    public String getBankCode() {
        return bankCode;
    }

    /**
     * The bank's two-letter ISO country code, sent as the request's panCountry.
     */
    public String getCountryCodeA2() {
        return countryCodeA2;
    }

    /**
     * Card number prefixes of this bank. A card is matched by its leading digits, e.g. "411111".
     */
    public ArrayList<String> getBinList() {
        return binList;
    }

    public ArrayList<IppOptions> getIppOptions() {
        return ippOptions;
    }
}
