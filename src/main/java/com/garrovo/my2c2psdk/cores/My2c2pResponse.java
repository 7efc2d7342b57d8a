/*
 * Holds one transaction result as 33 string fields, which start empty and are filled either from a
 * JSON object or from an Android Parcel. The JSON constructor copies only the keys that are
 * present and leaves the rest as empty strings. writeToParcel and the Parcel constructor pass all
 * fields through one string array whose slot order both sides must share. CREATOR lets Android
 * rebuild the object from a Parcel, and toString prints every field, one per line.
 */
package com.garrovo.my2c2psdk.cores;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, so the parcel form is a single string array rather than one typed write
 * per field.
 */
public class My2c2pResponse implements Parcelable {

	/**
	 * Public constant holding the string "Response"; nothing in this class reads it.
	 */
	public static final String RESPONSE = "Response";
	private String version;
	private String timeStamp;
	private String merchantID;
	private String respCode;
	private String pan;
	/**
	 * Filled from the JSON key "amt", the only field whose JSON key differs from its own name.
	 */
	private String amount;
	private String uniqueTransactionCode;
	private String tranRef;
	private String approvalCode;
	private String refNumber;
	private String eci;
	private String dateTime;
	private String status;
	private String failReason;
	private String userDefined1;
	private String userDefined2;
	private String userDefined3;
	private String userDefined4;
	private String userDefined5;
	private String storeCardUniqueID;
	private String recurringUniqueID;
	private String hashValue;
	private String ippPeriod;
	private String ippInterestType;
	private String ippInterestRate;
	private String ippMerchantAbsorbRate;
	private String paidChannel;
	private String paidAgent;
	private String paymentChannel;
	private String backendInvoice;
	private String issuerCountry;
	private String bankName;

	/**
	 * Read from the JSON key "raw" like the others, carried in parcel slot 17 and printed last by
	 * toString.
	 */
	private String raw;

	/**
	 * Setting every field to an empty string lets the JSON constructor skip absent keys while
	 * getters still return "" rather than null; the Parcel constructor does not run this.
	 */
	public My2c2pResponse() {
		version = "";
		timeStamp = "";
		merchantID = "";
		respCode = "";
		pan = "";
		amount = "";
		uniqueTransactionCode = "";
		tranRef = "";
		approvalCode = "";
		refNumber = "";
		dateTime = "";
		eci = "";
		status = "";
		failReason = "";
		userDefined1 = "";
		userDefined2 = "";
		userDefined3 = "";
		userDefined4 = "";
		userDefined5 = "";
		storeCardUniqueID = "";
		raw = "";
		recurringUniqueID = "";
		hashValue = "";
		ippPeriod = "";
		ippInterestType = "";
		ippInterestRate = "";
		ippMerchantAbsorbRate = "";
		paidChannel = "";
		paidAgent = "";
		paymentChannel = "";
		backendInvoice = "";
		issuerCountry = "";
		bankName = "";
	}

	@Override
	public String toString() {
		// Each field appears on its own line as name = "value", with raw last. The order here
		// differs from the parcel slot order, so it is no guide to which slot holds which field.
		return "\n  version = \"" + version + "\"" + "\n  timeStamp = \"" + timeStamp + "\"" + "\n  merchantID = \"" + merchantID
				+ "\"" + "\n  respCode = \"" + respCode + "\"" + "\n  pan = \"" + pan + "\"" + "\n  amount = \"" + amount + "\""
				+ "\n  uniqueTransactionCode = \"" + uniqueTransactionCode + "\"" + "\n  tranRef = \"" + tranRef + "\""
				+ "\n  approvalCode = \"" + approvalCode + "\"" + "\n  refNumber = \"" + refNumber + "\"" + "\n  dateTime = \""
				+ dateTime + "\"" + "\n  eci = \"" + eci + "\"" + "\n  status = \"" + status + "\"" + "\n  failReason = \""
				+ failReason + "\"" + "\n  userDefined1 = \"" + userDefined1 + "\"" + "\n  userDefined2 = \"" + userDefined2
				+ "\"" + "\n  userDefined3 = \"" + userDefined3 + "\"" + "\n  userDefined4 = \"" + userDefined4 + "\""
				+ "\n  userDefined5 = \"" + userDefined5 + "\"" + "\n  storeCardUniqueID = \"" + storeCardUniqueID + "\""
				+ "\n  recurringUniqueID = \"" + recurringUniqueID + "\"" + "\n  hashValue = \"" + hashValue + "\""
				+ "\n  ippPeriod = \"" + ippPeriod + "\"" + "\n  ippInterestType = \"" + ippInterestType + "\""
				+ "\n  ippInterestRate = \"" + ippInterestRate + "\"" + "\n  ippMerchantAbsorbRate = \"" + ippMerchantAbsorbRate + "\""
				+ "\n  paidChannel = \"" + paidChannel + "\"" + "\n  paidAgent = \"" + paidAgent + "\""
				+ "\n  paymentChannel = \"" + paymentChannel + "\"" + "\n  backendInvoice = \"" + backendInvoice + "\""
				+ "\n  issuerCountry = \"" + issuerCountry + "\"" + "\n  bankName = \"" + bankName + "\"" + "\n  raw = \"" + raw + "\"";
	}

	/**
	 * Chains to the no-argument constructor first, so every key missing from respJson leaves its
	 * field as "". Because each read is guarded by has, an absent key never throws; for example
	 * {"respCode":"00"} yields respCode "00" and 32 empty fields.
	 */
	public My2c2pResponse(JSONObject respJson) throws JSONException {
		this();

		if (respJson.has("version")) {
			this.version = respJson.getString("version");
		}

		if (respJson.has("timeStamp")) {
			this.timeStamp = respJson.getString("timeStamp");
		}

		if (respJson.has("respCode")) {
			this.respCode = respJson.getString("respCode");
		}

		if (respJson.has("merchantID")) {
			this.merchantID = respJson.getString("merchantID");
		}

		if (respJson.has("pan")) {
			this.pan = respJson.getString("pan");
		}

		// The amount arrives under the short key "amt"; a JSON key named "amount" is ignored.
		if (respJson.has("amt")) {
			this.amount = respJson.getString("amt");
		}

		if (respJson.has("uniqueTransactionCode")) {
			this.uniqueTransactionCode = respJson.getString("uniqueTransactionCode");
		}

		if (respJson.has("tranRef")) {
			this.tranRef = respJson.getString("tranRef");
		}

		if (respJson.has("approvalCode")) {
			this.approvalCode = respJson.getString("approvalCode");
		}

		if (respJson.has("refNumber")) {
			this.refNumber = respJson.getString("refNumber");
		}

		if (respJson.has("dateTime")) {
			this.dateTime = respJson.getString("dateTime");
		}

		if (respJson.has("eci")) {
			this.eci = respJson.getString("eci");
		}

		if (respJson.has("status")) {
			this.status = respJson.getString("status");
		}

		if (respJson.has("failReason")) {
			this.failReason = respJson.getString("failReason");
		}

		if (respJson.has("userDefined1")) {
			this.userDefined1 = respJson.getString("userDefined1");
		}

		if (respJson.has("userDefined2")) {
			this.userDefined2 = respJson.getString("userDefined2");
		}

		if (respJson.has("userDefined3")) {
			this.userDefined3 = respJson.getString("userDefined3");
		}

		if (respJson.has("userDefined4")) {
			this.userDefined4 = respJson.getString("userDefined4");
		}

		if (respJson.has("userDefined5")) {
			this.userDefined5 = respJson.getString("userDefined5");
		}

		if (respJson.has("storeCardUniqueID")) {
			this.storeCardUniqueID = respJson.getString("storeCardUniqueID");
		}

		if (respJson.has("hashValue")) {
			this.hashValue = respJson.getString("hashValue");
		}

		if (respJson.has("recurringUniqueID")) {
			this.recurringUniqueID = respJson.getString("recurringUniqueID");
		}

		if (respJson.has("raw")) {
			this.raw = respJson.getString("raw");
		}

		if (respJson.has("ippPeriod")) {
			this.ippPeriod = respJson.getString("ippPeriod");
		}

		if (respJson.has("ippInterestType")) {
			this.ippInterestType = respJson.getString("ippInterestType");
		}

		if (respJson.has("ippInterestRate")) {
			this.ippInterestRate = respJson.getString("ippInterestRate");
		}

		if (respJson.has("ippMerchantAbsorbRate")) {
			this.ippMerchantAbsorbRate = respJson.getString("ippMerchantAbsorbRate");
		}

		if (respJson.has("paidChannel")) {
			this.paidChannel = respJson.getString("paidChannel");
		}

		if (respJson.has("paidAgent")) {
			this.paidAgent = respJson.getString("paidAgent");
		}

		if (respJson.has("paymentChannel")) {
			this.paymentChannel = respJson.getString("paymentChannel");
		}

		if (respJson.has("backendInvoice")) {
			this.backendInvoice = respJson.getString("backendInvoice");
		}

		if (respJson.has("issuerCountry")) {
			this.issuerCountry = respJson.getString("issuerCountry");
		}

		if (respJson.has("bankName")) {
			this.bankName = respJson.getString("bankName");
		}
	}

	/**
	 * Getters return the stored string as is: "" for keys the JSON lacked, or whatever value came
	 * through a parcel.
	 */
	public String getMerchantID() {
		return merchantID;
	}

	/**
	 * Setters are final, so a subclass cannot override them; only some fields have setters, and
	 * the rest are set only by the constructors.
	 */
	public final void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public String getRespCode() {
		return respCode;
	}

	public final void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public final void setAmount(String amount) {
		this.amount = amount;
	}

	public String getUniqueTransactionCode() {
		return uniqueTransactionCode;
	}

	public final void setUniqueTransactionCode(String uniqueTransactionCode) {
		this.uniqueTransactionCode = uniqueTransactionCode;
	}

	public String getTranRef() {
		return tranRef;
	}

	public String getApprovalCode() {
		return approvalCode;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getEci() {
		return eci;
	}

	public String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public String getFailReason() {
		return failReason;
	}

	public final void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public String getUserDefined1() {
		return userDefined1;
	}

	public String getUserDefined2() {
		return userDefined2;
	}

	public String getUserDefined3() {
		return userDefined3;
	}

	public String getUserDefined4() {
		return userDefined4;
	}

	public String getUserDefined5() {
		return userDefined5;
	}

	public String getStoreCardUniqueID() {
		return storeCardUniqueID;
	}

	public String getRaw() {
		return raw;
	}

	public final void setRaw(String raw) {
		this.raw = raw;
	}

	public String getVersion() {
		return version;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getRecurringUniqueID() {
		return recurringUniqueID;
	}

	public String getHashValue() {
		return hashValue;
	}

	public String getIppPeriod() {
		return ippPeriod;
	}

	public String getIppInterestType() {
		return ippInterestType;
	}

	public String getIppInterestRate() {
		return ippInterestRate;
	}

	public String getIppMerchantAbsorbRate() {
		return ippMerchantAbsorbRate;
	}

	public String getPaidChannel() {
		return paidChannel;
	}

	public String getPaidAgent() {
		return paidAgent;
	}

	public String getPaymentChannel() {
		return paymentChannel;
	}

	public final void setPaymentChannel(String paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public String getBackendInvoice() {
		return backendInvoice;
	}

	public String getIssuerCountry() {
		return issuerCountry;
	}

	public String getBankName() {
		return bankName;
	}

	/**
	 * Returns 0, marking that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		// This slot order is the contract with the Parcel constructor: respCode is slot 0, raw
		// slot 17, merchantID slot 22, bankName slot 32. A new field must be appended at slot 33
		// here and read at the same index there, with that array size raised to 34.
		String[] mArray = {respCode, pan, amount, uniqueTransactionCode, tranRef, approvalCode, refNumber, dateTime, eci, status,
				failReason, userDefined1, userDefined2, userDefined3, userDefined4, userDefined5, storeCardUniqueID, raw, version,
				timeStamp, recurringUniqueID, hashValue, merchantID, ippPeriod, ippInterestType, ippInterestRate, ippMerchantAbsorbRate,
				paidChannel, paidAgent, paymentChannel, backendInvoice, issuerCountry, bankName};
		// The whole object goes out as one length-prefixed string array; parcelableFlags is not
		// used.
		dest.writeStringArray(mArray);
	}

	/**
	 * Android looks up this static field by name to rebuild instances, so it must stay public,
	 * static and named CREATOR; it delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<My2c2pResponse> CREATOR = new Creator<My2c2pResponse>() {
		@Override
		public My2c2pResponse createFromParcel(Parcel source) {
			return new My2c2pResponse(source);
		}

		@Override
		public My2c2pResponse[] newArray(int size) {
			return new My2c2pResponse[size];
		}
	};

	/**
	 * Calls super() rather than this(), so the empty-string defaults are skipped; each field takes
	 * exactly what its slot holds, which is null if a null was written.
	 */
	public My2c2pResponse(Parcel source) {
		super();
		// The length must equal the 33 entries writeToParcel writes, because readStringArray into
		// an existing array fails when the written length differs.
		String[] mArray = new String[33];
		source.readStringArray(mArray);
		// Assignments follow writeToParcel's order slot for slot; swapping the reads of slots 18
		// and 22 would put the version in merchantID and the merchant ID in version without any
		// error.
		this.respCode = mArray[0];
		this.pan = mArray[1];
		this.amount = mArray[2];
		this.uniqueTransactionCode = mArray[3];
		this.tranRef = mArray[4];
		this.approvalCode = mArray[5];
		this.refNumber = mArray[6];
		this.dateTime = mArray[7];
		this.eci = mArray[8];
		this.status = mArray[9];
		this.failReason = mArray[10];
		this.userDefined1 = mArray[11];
		this.userDefined2 = mArray[12];
		this.userDefined3 = mArray[13];
		this.userDefined4 = mArray[14];
		this.userDefined5 = mArray[15];
		this.storeCardUniqueID = mArray[16];
		this.raw = mArray[17];
		this.version = mArray[18];
		this.timeStamp = mArray[19];
		this.recurringUniqueID = mArray[20];
		this.hashValue = mArray[21];
		this.merchantID = mArray[22];
		this.ippPeriod = mArray[23];
		this.ippInterestType = mArray[24];
		this.ippInterestRate = mArray[25];
		this.ippMerchantAbsorbRate = mArray[26];
		this.paidChannel = mArray[27];
		this.paidAgent = mArray[28];
		this.paymentChannel = mArray[29];
		this.backendInvoice = mArray[30];
		this.issuerCountry = mArray[31];
		this.bankName = mArray[32];
	}
}
