/*
 * Builds one shared configuration object that holds test and production endpoint strings, public
 * keys and a private key. getInstance reads the bundled raw resource and hands its text to
 * CmsCipher.decryptEmbedded. It then Base64-decodes and zlib-inflates that output through
 * inflateBase64 and maps the resulting JSON onto the public fields with Gson. initPK runs the same
 * decode chain on a caller-supplied string and copies only the private-key pair into the shared
 * instance, loading that instance first if needed.
 */
package com.garrovo.my2c2psdk.cores;

import android.content.Context;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.connections.CmsCipher;
import com.garrovo.my2c2psdk.utils.Base64Decoder;
import com.garrovo.my2c2psdk.utils.PaymentException;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

public class My2c2pConfig {

    /**
     * Stays null until a load succeeds; because a failed load leaves it null, the next getInstance
     * call tries the whole read again.
     */
    private static My2c2pConfig instance;

    /** -------------------------------TEST-------------------------------- */
    public boolean isProductionMode;
    public String baseUrl;
    public String baseSecureUrl;
    public String apiTermUrl;
    public String apiTermUrlRegex;
    public String apiACSUrl;
    public String apiMerchantPaymentOptionUrl;
    public String publicKey;
    public String publicKeyHostedPay;

    /** -------------------------------PRODUCTION-------------------------------- */
    public String baseUrlProd;
    public String baseSecureUrlProd;
    public String apiTermUrlProd;
    public String apiTermUrlProdRegex;
    public String apiACSUrlProd;
    public String apiMerchantPaymentOptionUrlProd;
    public String publicKeyProd;
    public String publicKeyHostedPayProd;

    /** -------------------------------PRIVATE-------------------------------- */
    public String privateKey;
    public String privateKeyPwd;

    /**
     * Any exception while reading, decrypting, inflating or parsing is printed and swallowed, so
     * this returns null rather than throwing when the resource cannot be turned into a config.
     */
    public static My2c2pConfig getInstance(Context context) {
        if (instance == null) {
            try {
                InputStream is = context.getResources().openRawResource(R.raw.my2c2p);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                String result = new String(buffer);
                String decryptedEmbedded = CmsCipher.decryptEmbedded(result);
                result = new String(inflateBase64(decryptedEmbedded));
                instance = new Gson().fromJson(result, My2c2pConfig.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns null for null input or on any failure. The decoded bytes go to a default Inflater,
     * which expects a zlib header, and are drained 1024 bytes at a time until it reports finished.
     */
    private static byte[] inflateBase64(String compressedBase64Data) {
        if (compressedBase64Data == null)
            return null;
        ByteArrayOutputStream baos = null;
        try {
            Inflater decompresser = new Inflater();
            byte[] result;
            byte[] compressedData = Base64Decoder.decode(compressedBase64Data);
            baos = new ByteArrayOutputStream(
                    compressedData.length);
            decompresser.setInput(compressedData);
            byte[] buffer = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                baos.write(buffer, 0, count);
            }
            baos.close();
            result = baos.toByteArray();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void initPK(Context context, String result) throws PaymentException {
        try {
            String decryptedEmbedded = CmsCipher.decryptEmbedded(result);
            result = new String(inflateBase64(decryptedEmbedded));
            My2c2pConfig my2c2pConfig = new Gson().fromJson(result, My2c2pConfig.class);
            // Each line goes through getInstance, so the resource is loaded on first use; every
            // parsed field other than these two is discarded.
            getInstance(context).privateKey = my2c2pConfig.privateKey;
            getInstance(context).privateKeyPwd = my2c2pConfig.privateKeyPwd;
        } catch (PaymentException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
