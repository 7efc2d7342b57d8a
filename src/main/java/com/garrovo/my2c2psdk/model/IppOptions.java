/*
 * Holds one installment plan as Gson reads it: its label, its length in months and its interest
 * type. A JSON plan with no option key reads as 0 months, because the field is an int and keeps
 * its default.
 */
package com.garrovo.my2c2psdk.model;

/**
 * One installment plan of a bank, read by Gson from the merchant details.
 */
public final class IppOptions {
    private String optionLabel;
    private int option;
    private String interestType;

    /**
     * The text shown for the plan in the picker.
     */
    public String getOptionLabel() {
        return optionLabel;
    }

    /**
     * The number of months, sent as the request's installmentPeriod.
     */
    public int getOption() {
        return option;
    }

    /**
     * "C" or "M", sent as the request's interestType.
     */
    public String getInterestType() {
        return interestType;
    }
}
