/*
 * Builds the country picker's entries from the platform's ISO country codes and their names in the
 * default locale, and maps numeric currency codes to letter codes through java.util.Currency.
 * initCountryList fills the one static list that getCountryList hands out, so it must run before
 * any caller reads that list. Each call puts a whole new list in its place. Instances are made
 * only inside initCountryList, through the private constructor.
 */
package com.garrovo.my2c2psdk.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

/**
 * A country of the bank country picker. The list and the currency labels come from the
 * platform's own locale and currency data, not from a table kept here.
 */
public final class Country {
    /**
     * Shared by every caller. This class replaces it as a whole and never changes it in place.
     */
    private static ArrayList<Country> countryList;

    private String code;
    private String name;

    private Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Builds a new list of every ISO 3166 country, named in the default locale and sorted by that
     * name. Lists handed out before stay as they were.
     */
    public static void initCountryList() {
        ArrayList<Country> list = new ArrayList<Country>();
        for (String code : Locale.getISOCountries()) {
            // An empty language plus the country code gives a locale whose display country is that
            // country's name in the default locale, e.g. "Thailand" for "TH" under English.
            list.add(new Country(code, new Locale("", code).getDisplayCountry()));
        }
        // A Collator sorts by the default locale's rules, so accented names sit among their plain
        // letters instead of after "Z" as raw String order would put them.
        final Collator collator = Collator.getInstance();
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });
        countryList = list;
    }

    /**
     * Null until initCountryList has run.
     */
    public static ArrayList<Country> getCountryList() {
        return countryList;
    }

    /**
     * Returns the ISO 4217 letter code for a numeric currency code, e.g. "THB" for "764". A code
     * that is not a number, or that no currency has, comes back unchanged.
     */
    public static String getcurrency(String numericCode) {
        String match = null;
        try {
            // "764" parses to 764 and is looked up. "THB" throws here, is caught, and is returned
            // unchanged.
            int number = Integer.parseInt(numericCode);
            for (Currency currency : Currency.getAvailableCurrencies()) {
                // A few numbers belong to an old and a new currency, e.g. 532. The set has no
                // order, so the lowest letter code is taken to give the same label every time.
                if (currency.getNumericCode() == number
                        && (match == null || currency.getCurrencyCode().compareTo(match) < 0)) {
                    match = currency.getCurrencyCode();
                }
            }
        } catch (NumberFormatException e) {
            // not a number, so there is nothing to look up
        }
        return match != null ? match : numericCode;
    }

    public String getName() {
        return name;
    }

    /**
     * The two-letter ISO 3166 code in capitals, e.g. "TH", sent as the request's panCountry.
     */
    public String getCode() {
        return code;
    }
}
