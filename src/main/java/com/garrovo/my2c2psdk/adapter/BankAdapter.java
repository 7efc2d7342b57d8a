/*
 * Supplies rows for a list of banks, each showing only the bank's name, and hosts PaymentHelper,
 * which is both the row's view holder and a set of static helpers, used for example by the country
 * adapter for flag drawables. The helpers validate input (email, year, card expiry, Luhn check,
 * allowed characters), mask card numbers, turn amounts into a zero-padded 12-character digit
 * string, compute HMAC-SHA1 hex digests and log with a caller's class and method. Their only
 * shared state is the decimal places table that formatAmount builds on first use and keeps for
 * later calls.
 */
package com.garrovo.my2c2psdk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.model.Bank;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Adapter for bank listing
 */
public final class BankAdapter extends BaseAdapter {

    private ArrayList<Bank> banks;
    private Context mContext;

    public BankAdapter(Context context, ArrayList<Bank> list) {
        banks = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return banks.size();
    }

    @Override
    public Object getItem(int position) {
        return banks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // PaymentHelper doubles as the view holder here, holding only the row's title view.
        PaymentHelper holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.row_my2c2p_payment_installment_bank_options, parent, false);
            holder = new PaymentHelper();
            holder.title = (TextView) convertView.findViewById(R.id.tv_payment_install_option_title);
            convertView.setTag(holder);
        } else {
            holder = (PaymentHelper) convertView.getTag();
        }
        holder.title.setText(banks.get(position).getName());
        return convertView;
    }

    public static final class PaymentHelper {

        TextView title;
        private static HashMap<String, String> decimalPlaces;

        public static void log(String message) {
            // Reads the stack frame at depth 3 of the current thread and prefixes the message with
            // that frame's class name after its last dot and its method name; adding or removing a
            // call level in between changes which frame is named.
            StackTraceElement logLine = Thread.currentThread().getStackTrace()[3];
            Log.d("My2c2pSDK", logLine.getClassName().substring(logLine.getClassName().lastIndexOf('.') + 1) + "." + logLine.getMethodName() + " " + message);
        }

        public static boolean isValidEmail(Object value) {
            if (value != null) {
                // Null or blank values fail early; the pattern then runs on the untrimmed text, so
                // surrounding spaces also fail, and the address must end with a dot and at least
                // two letters.
                if (value.toString().trim().length() > 0) {
                    return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(value.toString()).matches();
                }
            }
            return false;
        }

        public static Drawable getDrawableByName(Context context, String countryCode) {
            try {
                // the drawable for the code "do" is named "do_"
                if (countryCode.equalsIgnoreCase("do")) {
                    countryCode = "do_";
                }
                Resources res = context.getResources();
                // The code is lower-cased before lookup; if no drawable has that name,
                // getIdentifier returns 0 and the lookup throws, which, like a null code, ends in
                // the catch and a null result.
                final int resourceId = res.getIdentifier(countryCode.toLowerCase(), "drawable",
                        context.getPackageName());

                return res.getDrawable(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public static boolean isEmpty(Object value) {
            if (value == null) {
                return true;
            }
            if (value.toString().trim().length() <= 0) {
                return true;
            }
            return false;
        }

        public static boolean isNotEmpty(Object value) {
            if (PaymentHelper.isEmpty(value)) {
                return false;
            }
            return true;
        }

        public static boolean isValidYear(String year) {
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int y = 0;
            try {
                // Text that does not parse leaves y at 0, below any current year, so it returns
                // false; a year equal to the current one passes.
                y = Integer.parseInt(year);
            } catch (Exception ex) {
            }
            if (currentYear <= y) {
                return true;
            }
            return false;
        }

        public static boolean isCardNotExpired(String strExpiryDate) {
            if (strExpiryDate == null || PaymentHelper.isEmpty(strExpiryDate)) {
                return false;
            }

            Date currentDate;
            Date cardDate;
            DateFormat sdf = new SimpleDateFormat("MMyyyy");
            Calendar c = Calendar.getInstance();
            // Day 0 rolls back to the last day of the previous month at 23:59:59, so an expiry in
            // the current month, parsed as its first day at midnight, still counts as not expired
            // while any earlier month fails.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 0, 23, 59, 59);
            currentDate = c.getTime();

            try {
                // A string that does not parse as MMyyyy is printed and treated as expired.
                cardDate = sdf.parse(strExpiryDate);
                if (!cardDate.before(currentDate)) {
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }

        public static boolean hasSpecialCharacters(String text) {
            String specialChars = "[" + Pattern.quote("!@#$%^&*()<>") + "]";
            // True when the text contains at least one character of the quoted set; Pattern.quote
            // keeps characters such as $ and ^ literal inside the class. A null text throws.
            return text.matches(".*" + specialChars + ".*");
        }

        public static boolean isAlphanumeric(String text) {
            // reject all letters in other languages
            String pattern = "^[a-zA-Z_0-9]+(?: [a-zA-Z_0-9 ]+)?$";
            // Letters, digits or underscores must come first, optionally followed by one space and
            // further such characters or spaces, so a leading space, a lone trailing space or any
            // letter outside A to Z fails.
            return text.matches(pattern);
        }


        public static boolean isValidLuhn(String cardNumber) {
            // The Luhn Algorithm.
            boolean bResult = false;
            int nCheck = 0;
            // Digits are walked from the right: even indexes add as they are, odd ones are doubled
            // with 9 taken off when the double reaches 10. For "18", reversed "81" gives 8 + 2 =
            // 10, so it passes; an empty string sums to 0 and also passes.
            String strippedField = new StringBuffer(cardNumber).reverse().toString();
            for (int n = 0; n < strippedField.length(); n++) {
                int cDigit = Character.digit(strippedField.charAt(n), 10);
                if ((n % 2) == 0) {
                    nCheck += cDigit;
                } else {
                    nCheck += 2 * cDigit;
                    if (cDigit >= 5) {
                        nCheck -= 9;
                    }
                }
            }
            if ((nCheck % 10) == 0) {
                bResult = true;
            }

            return bResult;
        }


        public static String maskCardNumber(String cardNumber) {
            // Input of 12 characters or fewer, or null, comes back unchanged. Otherwise four
            // characters stay, eight become asterisks, the rest stay, and spaces go in at 4, 9 and
            // 14 of the growing string: "1234567812345678" becomes "1234 **** **** 5678".
            if (cardNumber != null && cardNumber.length() > 12) {
                String front = cardNumber.substring(0, 4); //digits 0-4 (4 numbers)
                String masked = "********"; // masks digits 4-12
                String back = cardNumber.substring(12); //digits from index 12 on

                String maskedNumber = front + masked + back;

                maskedNumber = new StringBuilder(maskedNumber).insert(4, " ").toString();
                maskedNumber = new StringBuilder(maskedNumber).insert(9, " ").toString();
                maskedNumber = new StringBuilder(maskedNumber).insert(14, " ").toString();
                return maskedNumber;
            }
            return cardNumber;
        }

        public static String formatAmount(String currencyCode, double amount) {
            if (decimalPlaces == null) {
                decimalPlaces = new HashMap<>();
                decimalPlaces.put("48", "3");
                decimalPlaces.put("174", "0");
                decimalPlaces.put("262", "0");
                decimalPlaces.put("368", "3");
                decimalPlaces.put("392", "0");
                decimalPlaces.put("400", "3");
                decimalPlaces.put("410", "0");
                decimalPlaces.put("414", "3");
                decimalPlaces.put("512", "3");
                decimalPlaces.put("548", "0");
                decimalPlaces.put("600", "0");
                decimalPlaces.put("646", "0");
                decimalPlaces.put("788", "3");
                decimalPlaces.put("950", "0");
                decimalPlaces.put("952", "0");
                decimalPlaces.put("953", "0");
                decimalPlaces.put("704", "0"); //vietnamese dong
            }
            // Codes mapped to "0" are rounded to whole numbers, other listed codes get three
            // decimals and unlisted codes two; a comma written as the decimal separator by the
            // default locale becomes a dot before the point is stripped.
            String decimal = decimalPlaces.get(currencyCode);
            String amountStr;
            if (null != decimal) {
                if (decimal == "0") {
                    amountStr = String.format("%.0f", amount);
                } else {
                    amountStr = String.format("%.3f", amount).replace(",", ".");
                }
            } else {
                amountStr = String.format("%.2f", amount);
                if (amountStr.indexOf(",") != -1) {
                    amountStr = amountStr.replace(",", ".");
                }
            }
            log("before format " + amount + " after format " + amountStr);
            // With the point gone only digits remain, then zeros are added on the left up to 12
            // characters: an unlisted code with 12.5 gives "12.50", "1250", then "000000001250".
            // Strings of 12 or more are neither padded nor cut.
            String amountFormatted = amountStr.replace(".", ""); // remove decimal point

            String leadingZeroes = "";
            for (int i = 0; i < (12 - amountFormatted.length()); i++) {
                leadingZeroes += "0"; //pad amount to 12 digits
            }
            amountFormatted = leadingZeroes + amountFormatted;
            return amountFormatted;
        }

        public static String hmacSha1(String value, String key) {
            String type = "HmacSHA1";

            StringBuilder sb = new StringBuilder();
            try {
                SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), type);
                Mac mac = Mac.getInstance(type);
                mac.init(signingKey);

                byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
                for (int i = 0; i < rawHmac.length; i++) {
                    // Adding 0x100 forces three hex digits and dropping the first keeps two, so
                    // byte 0x0a yields "0a" and each byte gives exactly two lowercase characters.
                    sb.append(Integer.toString((rawHmac[i] & 0xff) + 0x100, 16).substring(1));
                }
            } catch (Exception e) {
                log("sha1 failed");
            }
            // Every step that can throw comes before any append, so on failure the error is only
            // logged and an empty string is returned.
            return sb.toString();
        }

        public static boolean isSdkSupported(boolean isTrial) {
            // Only a trial run on an API level below KITKAT is reported as unsupported; non-trial
            // runs pass on any level.
            if (isTrial) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }
}
