// Stand-in for the payment gateway, which can't be had here; used by the tests and the example.
//
// GatewayKeys: the stand-in's URLs, key files and passwords, its crypto helpers, and the small
// tool that makes the SDK's encrypted config (src/main/res/raw/my2c2p) and the merchant key
// (stubs/merchant.key) from the keystores in stubs/ (stubs/make-keystores.sh makes those).
// It needs only the JDK, spongycastle and gson, so it also runs on its own. From the repo root:
//   M2=~/.m2/repository; SC=$M2/com/madgag
//   CP=$SC/scprov-jdk15on/1.47.0.3/scprov-jdk15on-1.47.0.3.jar:$SC/sc-light-jdk15on/1.47.0.3/sc-light-jdk15on-1.47.0.3.jar:$SC/scpkix-jdk15on/1.47.0.3/scpkix-jdk15on-1.47.0.3.jar:$M2/com/google/code/gson/gson/2.13.2/gson-2.13.2.jar
//   java -cp $CP stubs/com/garrovo/my2c2psdk/stub/GatewayKeys.java           writes both files
//   java -cp $CP stubs/com/garrovo/my2c2psdk/stub/GatewayKeys.java literal   prints the Java
//       literal of stubs/sdk-embedded.bks for CmsCipher.embeddedKeystore
// Every run encrypts afresh (new content key), so the written files differ from run to run.
package com.garrovo.my2c2psdk.stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class GatewayKeys {
    /** All URLs are on localhost, port 443 (OTPActivity's page patterns allow no port). */
    public static final String HOST = "https://localhost";
    public static final String PAY_URL = HOST + "/payment/api/pay";
    public static final String SECURE_PAY_URL = HOST + "/payment/api/securepay";
    public static final String MERCHANT_URL = HOST + "/payment/api/merchant";
    /** The OTP page of a transaction is ACS_URL + tranRef. */
    public static final String ACS_URL = HOST + "/payment/acs/";
    /** The term page of a transaction is TERM_URL + tranRef. */
    public static final String TERM_URL = HOST + "/payment/term/";
    /**
     * OTPActivity cuts group 1 (the transaction part) out of the term URL and of the page URL and
     * compares the rest; it wants at least two groups, group 2 is an optional trailing slash.
     */
    public static final String TERM_URL_REGEX = "^https://localhost/payment/term/([A-Za-z0-9]*)(/?)$";
    /** A 123 payment slip is HOST + "/slip/" + tranRef + SLIP_PATH (OTPActivity's slip pattern). */
    public static final String SLIP_PATH = "/payment/pay/slip";
    public static final String IMAGES_URL = HOST + "/images/";

    /** The password CmsCipher.keystorePassword holds: it opens every BKS keystore the SDK reads. */
    public static final String SDK_KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    /** Store and key password of gateway.p12, localhost.p12 and truststore.jks. */
    public static final String STUB_PASSWORD = "stubpass";
    /** Key password of the merchant's key in merchant.bks (the merchant key's privateKeyPwd). */
    public static final String MERCHANT_KEY_PASSWORD = "merchant-key-pwd";

    public static final String SDK_KEYSTORE = "sdk-embedded.bks";
    public static final String GATEWAY_KEYSTORE = "gateway.p12";
    public static final String MERCHANT_KEYSTORE = "merchant.bks";
    public static final String TLS_KEYSTORE = "localhost.p12";
    public static final String TRUSTSTORE = "truststore.jks";
    public static final String MERCHANT_KEY_FILE = "merchant.key";
    /** merchant.key starts with these comment lines; Gateway.merchantKey() leaves them out. */
    static final String MERCHANT_KEY_HEADER =
            "# Stand-in for the payment gateway, which can't be had here; used by the tests and the example.\n"
            + "# The merchant key of GV0001 and GV0002 (the SDK's privateKey), made by GatewayKeys; the\n"
            + "# key is the line below this comment, which Gateway.merchantKey() returns.\n";

    /** spongycastle's provider; its BKS keystore looks itself up by the name "SC", so it is registered too. */
    public static final Provider SC;

    static {
        Provider registered = Security.getProvider("SC");
        SC = registered != null ? registered : new BouncyCastleProvider();
        Security.addProvider(SC);
    }

    private GatewayKeys() {
    }

    /** The stubs folder: system property stubs.dir, else basedir/stubs, else ./stubs. */
    public static Path stubsDir() {
        String dir = System.getProperty("stubs.dir");
        if (dir != null) {
            return Paths.get(dir);
        }
        return Paths.get(System.getProperty("basedir", System.getProperty("user.dir")), "stubs");
    }

    /** Loads a keystore: .bks through spongycastle, .p12 and .jks through the JDK. */
    public static KeyStore loadKeyStore(Path file, String storePassword) throws Exception {
        String name = file.getFileName().toString();
        KeyStore ks = name.endsWith(".bks") ? KeyStore.getInstance("BKS", SC)
                : KeyStore.getInstance(name.endsWith(".jks") ? "JKS" : "PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, storePassword.toCharArray());
        }
        return ks;
    }

    /** The first alias of a keystore: the SDK, too, uses only the first entry. */
    public static String firstAlias(KeyStore ks) throws Exception {
        return ks.aliases().nextElement();
    }

    /** Base64 of DER CMS enveloped data (AES-128-CBC) addressed to the certificate. */
    public static String envelope(X509Certificate to, byte[] content) throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to).setProvider(SC));
        CMSEnvelopedData data = gen.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(SC).build());
        return Base64.getEncoder().encodeToString(data.getEncoded());
    }

    /** Opens Base64 CMS enveloped data with the key of its (first) recipient. */
    public static byte[] open(String base64, PrivateKey key) throws Exception {
        CMSEnvelopedData data = new CMSEnvelopedData(Base64.getMimeDecoder().decode(base64.trim()));
        RecipientInformation recipient = (RecipientInformation) data.getRecipientInfos().getRecipients().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setProvider(SC));
    }

    /** Lower-case hex HMAC-SHA1, as PaymentHelper.hmacSha1 makes it. */
    public static String hmacSha1(String value, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Opens one SecureEditText value: key is Base64 RSA/PKCS1 of a password under the hosted-pay
     * key; encrypted is Base64 of "Salted__" + 8-byte salt + AES-256-CBC (PKCS#5 padding), whose
     * key and IV are the first 48 bytes of D1 D2 D3 with D1 = MD5(password salt) and
     * Di = MD5(Di-1 password salt). Returns "" for an empty pair.
     */
    public static String openHostedField(String encrypted, String key, PrivateKey hostedKey) throws Exception {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", SC);
        rsa.init(Cipher.DECRYPT_MODE, hostedKey);
        byte[] password = rsa.doFinal(Base64.getMimeDecoder().decode(key));
        byte[] all = Base64.getMimeDecoder().decode(encrypted);
        if (!new String(all, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
            throw new IllegalArgumentException("not in the Salted__ format");
        }
        byte[] salt = Arrays.copyOfRange(all, 8, 16);
        byte[] keyAndIv = new byte[48];
        byte[] block = new byte[0];
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int done = 0; done < keyAndIv.length; done += block.length) {
            md5.update(block);
            md5.update(password);
            md5.update(salt);
            block = md5.digest();
            System.arraycopy(block, 0, keyAndIv, done, Math.min(block.length, keyAndIv.length - done));
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
                new IvParameterSpec(keyAndIv, 32, 16));
        return new String(aes.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    /** The certificate as PEM text, which CmsCipher.encrypt parses. */
    public static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** The SDK's file format: Base64 CMS (to the embedded certificate) of Base64 of zlib(json). */
    public static String sealForSdk(String json, X509Certificate embedded) throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] inner = Base64.getEncoder().encode(out.toByteArray());
        return envelope(embedded, inner);
    }

    /** The config JSON: every field of My2c2pConfig, test and Prod alike, at the stand-in. */
    static String configJson(X509Certificate gatewayCert) throws Exception {
        String certPem = pem(gatewayCert);
        String hostedKey = Base64.getEncoder().encodeToString(gatewayCert.getPublicKey().getEncoded());
        JsonObject json = new JsonObject();
        json.addProperty("isProductionMode", false);
        for (String prod : new String[] {"", "Prod"}) {
            json.addProperty("baseUrl" + prod, PAY_URL);
            json.addProperty("baseSecureUrl" + prod, SECURE_PAY_URL);
            json.addProperty("apiTermUrl" + prod, TERM_URL);
            json.addProperty("apiTermUrl" + prod + "Regex", TERM_URL_REGEX);
            json.addProperty("apiACSUrl" + prod, ACS_URL);
            json.addProperty("apiMerchantPaymentOptionUrl" + prod, MERCHANT_URL);
            json.addProperty("publicKey" + prod, certPem);
            json.addProperty("publicKeyHostedPay" + prod, hostedKey);
        }
        // The merchant key (My2c2pConfig.initPK) brings these two.
        json.addProperty("privateKey", "");
        json.addProperty("privateKeyPwd", "");
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json);
    }

    /** The merchant key's JSON: the merchant's BKS keystore and its key password. */
    static String merchantKeyJson(byte[] merchantKeystore) {
        JsonObject json = new JsonObject();
        json.addProperty("privateKey", Base64.getEncoder().encodeToString(merchantKeystore));
        json.addProperty("privateKeyPwd", MERCHANT_KEY_PASSWORD);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(json);
    }

    /** The Java literal of a keystore file, in CmsCipher's style: 76-character lines. */
    static String javaLiteral(byte[] keystore) {
        String b64 = Base64.getEncoder().encodeToString(keystore);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b64.length(); i += 76) {
            sb.append(i == 0 ? "\tprivate static String embeddedKeystore = \"" : "\t\t\t+ \"");
            sb.append(b64, i, Math.min(b64.length(), i + 76)).append("\\n\"");
            sb.append(i + 76 >= b64.length() ? ";\n" : "\n");
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        Path stubs = Paths.get("stubs");
        if (args.length > 0 && args[0].equals("literal")) {
            System.out.print(javaLiteral(Files.readAllBytes(stubs.resolve(SDK_KEYSTORE))));
            return;
        }
        KeyStore sdk = loadKeyStore(stubs.resolve(SDK_KEYSTORE), SDK_KEYSTORE_PASSWORD);
        X509Certificate embedded = (X509Certificate) sdk.getCertificate(firstAlias(sdk));
        KeyStore gateway = loadKeyStore(stubs.resolve(GATEWAY_KEYSTORE), STUB_PASSWORD);
        X509Certificate gatewayCert = (X509Certificate) gateway.getCertificate(firstAlias(gateway));

        Path config = Paths.get("src/main/res/raw/my2c2p");
        Files.createDirectories(config.getParent());
        write(config, sealForSdk(configJson(gatewayCert), embedded));
        byte[] merchantKeystore = Files.readAllBytes(stubs.resolve(MERCHANT_KEYSTORE));
        write(stubs.resolve(MERCHANT_KEY_FILE), MERCHANT_KEY_HEADER
                + sealForSdk(merchantKeyJson(merchantKeystore), embedded) + "\n");
        System.out.println("wrote " + config + " and " + stubs.resolve(MERCHANT_KEY_FILE));
    }

    private static void write(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    }
}
