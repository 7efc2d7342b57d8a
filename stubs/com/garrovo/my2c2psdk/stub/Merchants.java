// Stand-in for the payment gateway, which can't be had here; used by the tests and the example.
//
// Merchants: the stand-in gateway's own merchant data (IDs, secret keys, profiles, payment
// options, stored cards), and the merchant details answer built from it for a merchantDetailReq.
// Both merchants answer to the certificate in merchant.bks, the keystore inside merchant.key.
package com.garrovo.my2c2psdk.stub;

import com.garrovo.my2c2psdk.cores.My2c2pSDK.PaymentChannel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Merchants {
    /** The merchant key file (stubs/merchant.key) carries this merchants' keystore. */
    public static final String MERCHANT_ID = "GV0001";
    public static final String SECRET_KEY = "gv0001-stand-in-secret-key";
    /** A card merchant GV0001 has on file: storedCardUniqueID, number, month, year. */
    public static final String STORED_CARD_ID = "GV0001CARD01";
    public static final String STORED_CARD_PAN = "4111111111111111";

    /** A second merchant: cards only, and results go back to the app at once. */
    public static final String MERCHANT_ID_2 = "GV0002";
    public static final String SECRET_KEY_2 = "gv0002-stand-in-secret-key";

    /** One merchant's data. storedCards maps storedCardUniqueID to {pan, month, year}. */
    public record Merchant(String id, String secretKey, String tradingName, String address,
                           String email, boolean autoRedirectImmediate, JsonObject options,
                           Map<String, String[]> storedCards) {
    }

    private static final Map<String, Merchant> MERCHANTS = new LinkedHashMap<>();

    static {
        Map<String, String[]> cards = new LinkedHashMap<>();
        cards.put(STORED_CARD_ID, new String[] {STORED_CARD_PAN, "12", "2031"});
        MERCHANTS.put(MERCHANT_ID, new Merchant(MERCHANT_ID, SECRET_KEY, "Harbour Lane Books",
                "12 Harbour Lane, Riverside 10110", "orders@harbourlane.example", false,
                fullOptions(), cards));
        MERCHANTS.put(MERCHANT_ID_2, new Merchant(MERCHANT_ID_2, SECRET_KEY_2, "Hilltop Tea Rooms",
                "3 Hilltop Road, Upper Town 20220", "hello@hilltoptea.example", true,
                cardOnlyOptions(), new LinkedHashMap<>()));
    }

    private Merchants() {
    }

    /** The merchant with that ID, or null. */
    public static Merchant find(String merchantId) {
        return merchantId == null ? null : MERCHANTS.get(merchantId);
    }

    /** A stored card of that merchant ({pan, month, year}), or null. */
    public static synchronized String[] storedCard(Merchant merchant, String cardId) {
        return cardId == null || cardId.isEmpty() ? null : merchant.storedCards().get(cardId);
    }

    /** Keeps a card on file for the merchant and returns its new storedCardUniqueID. */
    public static synchronized String storeCard(Merchant merchant, String pan, String month, String year) {
        String id = merchant.id() + "CARD" + String.format("%02d", merchant.storedCards().size() + 1);
        merchant.storedCards().put(id, new String[] {pan, month, year});
        return id;
    }

    /** Drops the cards stored while running, keeping the ones defined here. */
    static synchronized void resetStoredCards() {
        for (Merchant merchant : MERCHANTS.values()) {
            merchant.storedCards().keySet().removeIf(id -> !id.equals(STORED_CARD_ID));
        }
    }

    /** "411111XXXXXX1111": the first six and last four digits shown. */
    public static String mask(String pan) {
        if (pan == null || pan.length() < 11) {
            return pan == null ? "" : pan;
        }
        return pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /**
     * The merchant details answer (JSON keys as model.MerchantInfo reads them) for the request's
     * merchantDetailReq fields: merchant profile and options from the merchant data, promotion
     * from the request, maskedPan from the stored card that storedCardUniqueID names.
     */
    public static JsonObject merchantInfo(Map<String, String> request) {
        JsonObject answer = new JsonObject();
        Merchant merchant = find(request.get("id"));
        if (merchant == null) {
            answer.addProperty("resCode", "03");
            answer.addProperty("resDesc", "Unknown merchant: " + request.get("id"));
            return answer;
        }
        answer.addProperty("resCode", "000");
        answer.addProperty("resDesc", "Merchant details of " + merchant.id());

        JsonObject profile = new JsonObject();
        profile.addProperty("tradingName", merchant.tradingName());
        profile.addProperty("address", merchant.address());
        profile.addProperty("email", merchant.email());
        profile.addProperty("logoUrl", GatewayKeys.IMAGES_URL + "merchant/" + merchant.id() + ".png");
        profile.addProperty("autoRedirectImmediate", merchant.autoRedirectImmediate());
        answer.add("merchant", profile);

        JsonObject payment = new JsonObject();
        payment.addProperty("promotion", request.getOrDefault("promotion", ""));
        String[] card = storedCard(merchant, request.get("storedCardUniqueID"));
        payment.addProperty("maskedPan", card == null ? "" : mask(card[0]));
        answer.add("payment", payment);

        answer.add("options", merchant.options().deepCopy());
        return answer;
    }

    private static JsonObject fullOptions() {
        JsonObject options = cardOnlyOptions();

        JsonObject plan3 = new JsonObject();
        plan3.addProperty("optionLabel", "3 months");
        plan3.addProperty("option", 3);
        plan3.addProperty("interestType", "C");
        JsonObject plan6 = new JsonObject();
        plan6.addProperty("optionLabel", "6 months");
        plan6.addProperty("option", 6);
        plan6.addProperty("interestType", "M");
        JsonObject ippBank = new JsonObject();
        ippBank.addProperty("bankName", "Riverside Savings Bank");
        ippBank.addProperty("bankCode", "RSB");
        ippBank.addProperty("countryCodeA2", "SG");
        ippBank.add("binList", strings("411111", "520000"));
        JsonArray plans = new JsonArray();
        plans.add(plan3);
        plans.add(plan6);
        ippBank.add("ippOptions", plans);
        JsonArray ippBanks = new JsonArray();
        ippBanks.add(ippBank);
        options.add("ippBankOptions", ippBanks);

        JsonArray channels = new JsonArray();
        channels.add(named("ATM", "ATM"));
        channels.add(named("Internet banking", "IBANKING"));
        JsonObject bank = named("Riverside Savings Bank", "RSB");
        bank.add("channels", channels);
        JsonArray banks = new JsonArray();
        banks.add(bank);
        options.add("agentBankList", banks);

        JsonArray agents = new JsonArray();
        for (String[] agent : new String[][] {{"Corner Store", "CORNER"}, {"Post Office", "POST"}}) {
            JsonObject item = named(agent[0], agent[1]);
            item.addProperty("imageUrl", GatewayKeys.IMAGES_URL + "agent/" + agent[1] + ".png");
            agents.add(item);
        }
        options.add("agentList", agents);

        JsonObject kiosk = named("Station Kiosk", "KIOSK");
        kiosk.addProperty("channelCode", "OVERTHECOUNTER");
        kiosk.addProperty("imageUrl", GatewayKeys.IMAGES_URL + "kiosk/KIOSK.png");
        JsonArray kiosks = new JsonArray();
        kiosks.add(kiosk);
        options.add("agentKioskList", kiosks);

        // every channel the SDK knows besides card and 123, which have their own lists
        JsonArray channelList = new JsonArray();
        for (PaymentChannel channel : PaymentChannel.values()) {
            if (channel != PaymentChannel.CREDIT_CARD && channel != PaymentChannel.ONE_TWO_THREE) {
                channelList.add(channel.getChannelName());
            }
        }
        options.add("paymentChannelList", channelList);
        return options;
    }

    private static JsonObject cardOnlyOptions() {
        JsonObject options = new JsonObject();
        options.add("allowedCardTypeList", strings("4", "5", "35", "6011"));
        return options;
    }

    private static JsonObject named(String name, String code) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("code", code);
        return item;
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }
}
