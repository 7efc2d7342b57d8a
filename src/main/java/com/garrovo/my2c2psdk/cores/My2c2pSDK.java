/*
 * Holds one payment request as a flat set of public fields and lets it travel between Android
 * components as a Parcelable. Defaults come from the field initializers plus the constructor that
 * takes a private key. writeToParcel and the Parcel constructor move every instance field in one
 * fixed order: strings first, then ints, then doubles, then booleans as bytes. copy builds a
 * field-by-field duplicate through the public constructor. toString prints fields to standard
 * output, and two nested enums supply channel and option codes.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

public class My2c2pSDK implements Parcelable {

    public static final String PARAMS = "My2c2pSDK";
    public static final double API_VERSION_8_0 = 8.0;
    public static final double API_VERSION_8_2 = 8.2;
    public static final double API_VERSION_8_3 = 8.3;
    public static final double API_VERSION_8_4 = 8.4;
    public static final double API_VERSION_8_5 = 8.5;
    public static final double API_VERSION_8_6 = 8.6;
    public static final double API_VERSION_9_0 = 9.0;
    public static final double API_VERSION_9_1 = 9.1;
    /**
     * Points at the 9.1 constant; the version field below starts as the text "9.1", the same
     * number in string form, and nothing shown converts between the two.
     */
    public static final double API_VERSION_DEFAULT = API_VERSION_9_1;


    //region [Attributes]

    public String version = "9.1";
    /**
     * Text fields start as empty strings rather than null, so the masking checks in toString and
     * the parcel writes see a real value unless a caller assigns null.
     */
    public String merchantID = "";
    public String uniqueTransactionCode = "";
    public String desc = "";
    public double amount = 0.0;
    public String currencyCode = "";
    public String pan = "";
    public String cardExpireMonth = "";
    public String cardExpireYear = "";
    public String storedCardUniqueID = "";
    public String securityCode = "";
    public String panCountry = "";
    public String panBank = "";
    public String cardHolderName = "";
    public String cardHolderEmail = "";
    public String payCategoryID = "";
    public String userDefined1 = "";
    public String userDefined2 = "";
    public String userDefined3 = "";
    public String userDefined4 = "";
    public String userDefined5 = "";
    public boolean storeCard = false;
    public boolean ippTransaction = false;
    /**
     * installmentPeriod, recurringInterval and recurringCount default to -1; an unset value stays
     * -1 through copy and through a parcel round trip.
     */
    public int installmentPeriod = -1;
    public String interestType = "";
    public boolean recurring = false;
    public String invoicePrefix = "";
    public double recurringAmount = 0.0;
    public boolean allowAccumulate = false;
    public double maxAccumulateAmt = 0.0;
    public int recurringInterval = -1;
    public int recurringCount = -1;
    public String chargeNextDate = "";
    public String promotion = "";
    public String secretKey = "";
    public String privateKey = "";
    /**
     * The only text field with a non-empty default; a fresh request carries "Y" here until a
     * caller changes it.
     */
    public String request3DS = "Y";
    public String hashValue = "";
    public boolean enableStoreCard = false;
    public boolean productionMode = false;
    /**
     * Must stay non-null: toString and writeToParcel both call name() on it, which throws
     * NullPointerException on null.
     */
    public PaymentChannel paymentChannel = PaymentChannel.CREDIT_CARD;
    /**
     * No initializer, so it is null until a constructor assigns it: the key-taking constructor
     * sets ALL, and the Parcel constructor reads it from the parcel.
     */
    public PaymentOption paymentOption;
    public String remark = "";
    public String statementDescriptor = "";
    public boolean paymentUI = false;
    public String agentCode = "";
    public String channelCode = "";
    public String paymentExpiry = "";
    public String mobileNo = "";
    public String agentId = "";
    public boolean tokenizeWithoutAuthorization = false;
    public String inquiryHashValue = "";

    //endregion

    public My2c2pSDK(String privateKey) {
        // Most of these assignments repeat the field initializers and change nothing. Besides the
        // key, the one with effect is paymentOption = ALL, since that field has no initializer.
        this.privateKey = privateKey;
        secretKey = "";
        enableStoreCard = false;
        productionMode = false;
        paymentUI = false;
        agentCode = "";
        channelCode = "";
        paymentExpiry = "";
        mobileNo = "";
        agentId = "";
        tokenizeWithoutAuthorization = false;
        inquiryHashValue = "";
        this.paymentOption = PaymentOption.ALL;
    }

    @Override
    public String toString() {
        // Each line goes to System.out rather than into the returned string, which is Object's
        // default class-name-and-hash text. privateKey, hashValue, remark, agentId and
        // inquiryHashValue are not printed at all.
        System.out.println("version : " + version);
        System.out.println("merchantID : " + merchantID);
        System.out.println("uniqueTransactionCode : " + uniqueTransactionCode);
        System.out.println("desc : " + desc);
        System.out.println("currencyCode : " + currencyCode);
        // card data and keys are masked so they never reach the log
        System.out.println("pan : " + (pan == null || pan.isEmpty() ? pan : "****"));
        System.out.println("cardExpireMonth : " + cardExpireMonth);
        System.out.println("cardExpireYear : " + cardExpireYear);
        System.out.println("storedCardUniqueID : " + storedCardUniqueID);
        // The same rule as for pan: null prints as null, an empty code prints as nothing, and any
        // other value, for example 123, prints as ****.
        System.out.println("securityCode : " + (securityCode == null || securityCode.isEmpty() ? securityCode : "****"));
        System.out.println("panCountry : " + panCountry);
        System.out.println("panBank : " + panBank);
        System.out.println("cardHolderName : " + cardHolderName);
        System.out.println("cardHolderEmail : " + cardHolderEmail);
        System.out.println("payCategoryID : " + payCategoryID);
        System.out.println("userDefined1 : " + userDefined1);
        System.out.println("userDefined2 : " + userDefined2);
        System.out.println("userDefined3 : " + userDefined3);
        System.out.println("userDefined4 : " + userDefined4);
        System.out.println("userDefined5 : " + userDefined5);
        System.out.println("interestType : " + interestType);
        System.out.println("invoicePrefix : " + invoicePrefix);
        System.out.println("chargeNextDate : " + chargeNextDate);
        System.out.println("promotion : " + promotion);
        System.out.println("secretKey : " + (secretKey == null || secretKey.isEmpty() ? secretKey : "****"));
        System.out.println("request3DS : " + request3DS);
        System.out.println("installmentPeriod : " + installmentPeriod);
        System.out.println("recurringInterval : " + recurringInterval);
        System.out.println("recurringCount : " + recurringCount);
        System.out.println("paymentUI : " + paymentUI);
        System.out.println("storeCard : " + storeCard);
        System.out.println("enableStoreCard : " + enableStoreCard);
        System.out.println("ippTransaction : " + ippTransaction);
        System.out.println("recurring : " + recurring);
        System.out.println("allowAccumulate : " + allowAccumulate);
        System.out.println("productionMode : " + productionMode);
        System.out.println("amount : " + amount);
        System.out.println("recurringAmount : " + recurringAmount);
        System.out.println("maxAccumulateAmt : " + maxAccumulateAmt);
        // These name() calls throw NullPointerException if paymentChannel or paymentOption is
        // null, so both must be set before calling toString.
        System.out.println("paymentChannel : " + paymentChannel.name());
        System.out.println("statementDescriptor : " + statementDescriptor);
        System.out.println("agentCode : " + agentCode);
        System.out.println("channelCode : " + channelCode);
        System.out.println("paymentExpiry : " + paymentExpiry);
        System.out.println("mobileNo : " + mobileNo);
        System.out.println("tokenizeWithoutAuthorization : " + tokenizeWithoutAuthorization);
        System.out.println("paymentOption : " + paymentOption.name());
        return super.toString();
    }

    /**
     * Each constant carries a code that differs from its name for MASTER_PASS, whose code is
     * MPASS, and ONE_TWO_THREE, whose code is 123. The parcel code stores name(), not this code.
     */
    public enum PaymentChannel {
        CREDIT_CARD("CREDIT_CARD"),
        MPU("MPU"),
        ALIPAY("ALIPAY"),
        UPOP("UPOP"),
        MASTER_PASS("MPASS"),
        ONE_TWO_THREE("123");

        /**
         * Package-private and not final, so code in the same package could reassign it on the
         * shared enum constant.
         */
        String channelName;

        PaymentChannel(String channelName) {
            this.channelName = channelName;
        }

        public final String getChannelName() {
            return channelName;
        }
    }

    /**
     * Each option maps to a one-character code read through getOptionName. For example,
     * CREDIT_CARD_INSTALLMENT gives B, and ALL, the constructor default, gives A.
     */
    public enum PaymentOption {
        ALL("A"),
        FULL("F"),
        INSTALLMENT("I"),
        CREDIT_CARD("C"),
        CREDIT_CARD_INSTALLMENT("B"),
        ONE_TWO_THREE("1"),
        MPU("M"),
        UPOP("U"),
        ALIPAY("L");

        String optionName;

        PaymentOption(String optionName) {
            this.optionName = optionName;
        }

        public final String getOptionName() {
            return optionName;
        }
    }

    /**
     * Builds through the public constructor, then overwrites every field from obj, so none of the
     * constructor's defaults survive. Strings and enum constants are shared references, which is
     * enough because both are immutable. obj must not be null, since its privateKey is read first.
     */
    public static My2c2pSDK copy(My2c2pSDK obj) {
        My2c2pSDK req = new My2c2pSDK(obj.privateKey);
        req.version = obj.version;
        req.merchantID = obj.merchantID;
        req.uniqueTransactionCode = obj.uniqueTransactionCode;
        req.desc = obj.desc;
        req.currencyCode = obj.currencyCode;
        req.pan = obj.pan;
        req.cardExpireMonth = obj.cardExpireMonth;
        req.cardExpireYear = obj.cardExpireYear;
        req.storedCardUniqueID = obj.storedCardUniqueID;
        req.securityCode = obj.securityCode;
        req.panCountry = obj.panCountry;
        req.panBank = obj.panBank;
        req.cardHolderName = obj.cardHolderName;
        req.cardHolderEmail = obj.cardHolderEmail;
        req.payCategoryID = obj.payCategoryID;
        req.userDefined1 = obj.userDefined1;
        req.userDefined2 = obj.userDefined2;
        req.userDefined3 = obj.userDefined3;
        req.userDefined4 = obj.userDefined4;
        req.userDefined5 = obj.userDefined5;
        req.interestType = obj.interestType;
        req.invoicePrefix = obj.invoicePrefix;
        req.chargeNextDate = obj.chargeNextDate;
        req.promotion = obj.promotion;
        req.secretKey = obj.secretKey;
        // Repeats what the constructor call already did with obj.privateKey; the result is the
        // same.
        req.privateKey = obj.privateKey;
        req.request3DS = obj.request3DS;
        req.hashValue = obj.hashValue;
        req.installmentPeriod = obj.installmentPeriod;
        req.recurringInterval = obj.recurringInterval;
        req.recurringCount = obj.recurringCount;
        req.amount = obj.amount;
        req.recurringAmount = obj.recurringAmount;
        req.maxAccumulateAmt = obj.maxAccumulateAmt;
        req.paymentUI = obj.paymentUI;
        req.storeCard = obj.storeCard;
        req.enableStoreCard = obj.enableStoreCard;
        req.ippTransaction = obj.ippTransaction;
        req.recurring = obj.recurring;
        req.allowAccumulate = obj.allowAccumulate;
        req.productionMode = obj.productionMode;
        req.paymentChannel = obj.paymentChannel;
        req.paymentOption = obj.paymentOption;
        req.remark = obj.remark;
        req.statementDescriptor = obj.statementDescriptor;
        req.agentCode = obj.agentCode;
        req.channelCode = obj.channelCode;
        req.paymentExpiry = obj.paymentExpiry;
        req.mobileNo = obj.mobileNo;
        req.agentId = obj.agentId;
        req.tokenizeWithoutAuthorization = obj.tokenizeWithoutAuthorization;
        req.inquiryHashValue = obj.inquiryHashValue;
        return req;
    }

    //region [Parcelable]

    public static final Parcelable.Creator<My2c2pSDK> CREATOR = new Parcelable.Creator<My2c2pSDK>() {
        // Android calls this to rebuild an instance on the receiving side. It delegates to the
        // protected Parcel constructor, which reads the fields back in the order writeToParcel
        // wrote them.
        @Override
        public My2c2pSDK createFromParcel(Parcel in) {
            return new My2c2pSDK(in);
        }

        @Override
        public My2c2pSDK[] newArray(int size) {
            // Supplies an empty typed array of the requested length, which Android fills when a
            // whole array of requests is unparcelled.
            return new My2c2pSDK[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which fits because only strings, ints,
        // doubles and bytes are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the whole format: the Parcel constructor reads positionally, so
        // adding, removing or reordering a write without the matching read shifts every later
        // value into the wrong field.
        dest.writeString(version);
        dest.writeString(merchantID);
        dest.writeString(uniqueTransactionCode);
        dest.writeString(desc);
        dest.writeString(currencyCode);
        dest.writeString(pan);
        dest.writeString(cardExpireMonth);
        dest.writeString(cardExpireYear);
        dest.writeString(storedCardUniqueID);
        dest.writeString(securityCode);
        dest.writeString(panCountry);
        dest.writeString(panBank);
        dest.writeString(cardHolderName);
        dest.writeString(cardHolderEmail);
        dest.writeString(payCategoryID);
        dest.writeString(userDefined1);
        dest.writeString(userDefined2);
        dest.writeString(userDefined3);
        dest.writeString(userDefined4);
        dest.writeString(userDefined5);
        dest.writeString(interestType);
        dest.writeString(invoicePrefix);
        dest.writeString(chargeNextDate);
        dest.writeString(promotion);
        dest.writeString(secretKey);
        dest.writeString(privateKey);
        dest.writeString(request3DS);
        dest.writeString(hashValue);
        // Writes the enum constant name, for example MASTER_PASS rather than MPASS, because the
        // reader restores it with valueOf, which only accepts constant names.
        dest.writeString(paymentChannel.name());
        dest.writeString(remark);
        dest.writeString(statementDescriptor);
        dest.writeString(agentCode);
        dest.writeString(channelCode);
        dest.writeString(paymentExpiry);
        dest.writeString(mobileNo);
        dest.writeString(agentId);
        dest.writeString(inquiryHashValue);
        dest.writeString(paymentOption.name());
        // Ints and doubles follow all strings. The reader must keep this grouping, not the
        // declaration order of the fields.
        dest.writeInt(installmentPeriod);
        dest.writeInt(recurringInterval);
        dest.writeInt(recurringCount);
        dest.writeDouble(amount);
        dest.writeDouble(recurringAmount);
        dest.writeDouble(maxAccumulateAmt);
        // Parcel has no boolean write here, so each flag becomes one byte: true writes 1, false
        // writes 0.
        dest.writeByte((byte) (paymentUI ? 1 : 0));
        dest.writeByte((byte) (storeCard ? 1 : 0));
        dest.writeByte((byte) (enableStoreCard ? 1 : 0));
        dest.writeByte((byte) (ippTransaction ? 1 : 0));
        dest.writeByte((byte) (recurring ? 1 : 0));
        dest.writeByte((byte) (allowAccumulate ? 1 : 0));
        dest.writeByte((byte) (productionMode ? 1 : 0));
        dest.writeByte((byte) (tokenizeWithoutAuthorization ? 1 : 0));
    }

    /**
     * Field initializers run before this body, for example version becomes "9.1" first, and then
     * every field is overwritten from the parcel. A value written as null therefore comes back as
     * null, not as the empty default.
     */
    protected My2c2pSDK(Parcel in) {
        version = in.readString();
        merchantID = in.readString();
        uniqueTransactionCode = in.readString();
        desc = in.readString();
        currencyCode = in.readString();
        pan = in.readString();
        cardExpireMonth = in.readString();
        cardExpireYear = in.readString();
        storedCardUniqueID = in.readString();
        securityCode = in.readString();
        panCountry = in.readString();
        panBank = in.readString();
        cardHolderName = in.readString();
        cardHolderEmail = in.readString();
        payCategoryID = in.readString();
        userDefined1 = in.readString();
        userDefined2 = in.readString();
        userDefined3 = in.readString();
        userDefined4 = in.readString();
        userDefined5 = in.readString();
        interestType = in.readString();
        invoicePrefix = in.readString();
        chargeNextDate = in.readString();
        promotion = in.readString();
        secretKey = in.readString();
        privateKey = in.readString();
        request3DS = in.readString();
        hashValue = in.readString();
        // valueOf throws IllegalArgumentException for a name with no matching constant and
        // NullPointerException for null, so a parcel from a build whose enum lacks that constant
        // fails here.
        paymentChannel = PaymentChannel.valueOf(in.readString());
        remark = in.readString();
        statementDescriptor = in.readString();
        agentCode = in.readString();
        channelCode = in.readString();
        paymentExpiry = in.readString();
        mobileNo = in.readString();
        agentId = in.readString();
        inquiryHashValue = in.readString();
        // This is the only place besides the key-taking constructor that sets paymentOption, so a
        // parcelled request keeps whatever option the sender had, not ALL.
        paymentOption = PaymentOption.valueOf(in.readString());
        installmentPeriod = in.readInt();
        recurringInterval = in.readInt();
        recurringCount = in.readInt();
        amount = in.readDouble();
        recurringAmount = in.readDouble();
        maxAccumulateAmt = in.readDouble();
        // Any non-zero byte reads as true, mirroring the 1 or 0 written for each flag in the same
        // order.
        paymentUI = in.readByte() != 0;
        storeCard = in.readByte() != 0;
        enableStoreCard = in.readByte() != 0;
        ippTransaction = in.readByte() != 0;
        recurring = in.readByte() != 0;
        allowAccumulate = in.readByte() != 0;
        productionMode = in.readByte() != 0;
        tokenizeWithoutAuthorization = in.readByte() != 0;
    }

    //endregion
}
