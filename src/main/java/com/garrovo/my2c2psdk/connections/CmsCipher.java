/*
 * Wraps payment messages in CMS enveloped data and unwraps them. encrypt takes certificate text
 * from My2c2pConfig, chosen by production mode, and returns the Base64 text of an AES-128-CBC
 * envelope addressed to that certificate. decryptEmbedded and decrypt both hand off to
 * decryptWithKeystore: the first passes the keystore and password held in this class and expects
 * Base64 input, the second passes the keystore and key password from My2c2pConfig and expects raw
 * bytes. Failures inside encrypt and decryptWithKeystore are printed and rethrown as
 * PaymentException carrying the original message.
 */
package com.garrovo.my2c2psdk.connections;

import android.content.Context;

import com.garrovo.my2c2psdk.cores.My2c2pConfig;
import com.garrovo.my2c2psdk.utils.PaymentException;
import com.garrovo.my2c2psdk.utils.Base64Decoder;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import lombok.SneakyThrows;

import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.KeyTransRecipientInformation;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.encoders.Base64;

public final class CmsCipher {
	/**
	 * Base64 text of a BKS keystore, used only by decryptEmbedded; decryptWithKeystore reads only
	 * its first alias.
	 */
	private static String embeddedKeystore = "AAAAAgAAABQgonMDwDpRmsN3GO4afsGBP0VqywAABEEEAANzZGsAAAGiex4W2gAAAAEABVguNTA5\n"
			+ "AAAC/TCCAvkwggHhoAMCAQICCCtCitGVYqWVMA0GCSqGSIb3DQEBCwUAMCsxEDAOBgNVBAoTB0dh\n"
			+ "cnJvdm8xFzAVBgNVBAMTDlNESyBjb25maWcga2V5MB4XDTI1MTIxNTE5MTEzOVoXDTQ2MTIxMDE5\n"
			+ "MTEzOVowKzEQMA4GA1UEChMHR2Fycm92bzEXMBUGA1UEAxMOU0RLIGNvbmZpZyBrZXkwggEiMA0G\n"
			+ "CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkBRswuxpB1GwbEdNXfB4dOlW3Eh6OqdDIza1xXmzD\n"
			+ "PxtRyzPm6upUMOOeOLr43SmVqck450PygQpSgJ0qQTCTgZ/eHaFCS/+PIpARsUKFQJ5+oQM+NMiy\n"
			+ "pzlqjHcaP/QArXK/phKd6FT22vA2RxqPo/M5v4QYnm4fooVi92q6nZWGqoAlh373HVaRkPsJrNnv\n"
			+ "MX9vSUFTTGBhRNigMj/uouPuvJqsL1q9Z3+4ZIf2vCdZNS3QdRroY2+P7z9gffXPZZiEGzGTSTj5\n"
			+ "1tf3C41j9eJr/xQZYQ2ZhbIwU2ElAsSzN7L88GyFYS3tXbBYD0gewE+T/Fcdju0FsItuMEuvAgMB\n"
			+ "AAGjITAfMB0GA1UdDgQWBBQdrodpLK9coB460XYzJop489VF8jANBgkqhkiG9w0BAQsFAAOCAQEA\n"
			+ "U1GKz4dOm7JBQA/IQBPv1JMeoIGJTHPjWAkZGdsse5mjM/iZVeBge1eK1dFvatF74YHF0PKefJ4D\n"
			+ "hvJeXnNUX0ndrRRmnaawo4Kel81fj9lVgEaNaV0/+qzhRsYjJxQsrtlLF8rcmDuSkuK1XYeLSgxT\n"
			+ "iTYMsTLiPuwkFePjsHtJz++O2BECwnkCvMljzxx23u3RTHNIycsymy9WwWOGNIoBxufrd1x2iHex\n"
			+ "eG5ULxlAoE/j2Mgob2sMCr2thKuC5DFZL211OgllHhwNLHEhcFcMrlrw8iZvQ2R+zw1EoJ+S8JOx\n"
			+ "PDJJXsQamNMVPrYlCUa2QmiA0jnC1STCs41Z+gAABPQAAAAU5xTDqDeTCP2zjAHvuFYContRx1sA\n"
			+ "AAa3LTuHW0DJTQ8qo5PwR3VvT+cjQzOmSLxXMxz9ye6nXTeVHDp5TVTxcOkuaLwL+10v4LCPtLh/\n"
			+ "FYo8ViUDEdn/MX2gX5SBtIfP5Zz/25B5vy1G5ABSjQOqmXv452Qo4JOjFoOR2WGZ2gdj8iry6sj3\n"
			+ "AEC83/waerCNGSKyXLx+fsf7cz224UdORru8EB3dEuR1s3fjvRVpAcKZCIU/VlnACRbYljPLJeig\n"
			+ "EL4j4oEb+VBSs2RAf3ghftEara04qNjQRz+Qhtyei3LnX6gGi5B5Fc8h/ngq3F+1srolfTCdPg2u\n"
			+ "rwcGAZu7GYKBMWn1C7h2Vg9CLfZg4KN2hLRzEiKXn62M7k/nDcq5inOpkEdB+AV4Pb8zTcP7QYY4\n"
			+ "u55Tdsmk27krK44s7qd1qXHa7y/8s9tWhrtGjTM/rN60DwaQUsiNt6kKtV+ggU5JSYGTRrMJVNFI\n"
			+ "L1HeT8Ul32OPHoz/e+sw/Ar6p1yiHw2MlC2LtsWBX2JZKdxU3hIxmV3hw9dUl+ck/BPE503LzXiy\n"
			+ "ihN2ZJVvRO5bTzbYgJZ0xWNGYAAO83jAA98SBM/YBcN0pYSvw1myGwv+KARU6/RIJWXBLKbEOEEA\n"
			+ "eSkepJG0p0PFOTuSOdBjmlTm0ziIOEtj5T6hRWK7mHQeKFquMAfWgqmtILsTj2rCAH61Ssgm7BvL\n"
			+ "fV07yOjAYh8DJy5THa5b+NWnsOiVK4hiwz268sDYJnceToygta1rgJXZ7jWlku01lBApdJWHiUyX\n"
			+ "LbTeiEvuPhzTRNJEMoDXq/GxAv0SSzd5ZNtp3pNiKXDFnQDkrTf62mBmEU/adoAURp9JJlgbh1C0\n"
			+ "jvLhg/sWFGLcPY4yo+j5cDzc70jYSR7EDoXukVGmolc+PBvuTqUM5i4i2vibCfKfgpWVEewlf7mq\n"
			+ "vjpUrltHu9zmQzVsP9XfxNmpe0ovWaUyYYIdzvbmJNnL0Kk6smQ/1/gp9wlMtcJ38AyKIjq/7tD1\n"
			+ "inhUlCWj4a7jwn/utCDi06JMEttpxoCB7Wzwn/jmqIVn/QjYZXNo2J6OlF7unktotgigMVUURo7P\n"
			+ "KpyYETa4TQsCb/IQHsOq/GzReoGIGPNfHpMe1GhZH4AafJ1V+co+4fkFuJHVwoHfm52Rw/3ctCDc\n"
			+ "Qm3PvsfTp1jVpNuQPnTzUDG7nU04vsEhul9X8cTm5CDePAQ4eSa//ChmhCDD+mIkmU56H8+HBsle\n"
			+ "bVO2iZKlv1JdykfxOP2dglNzccx49zbPCTaLRSTfSVLVC/9bS50B6Qn9XGAbO2NImUsOjGpjX/8u\n"
			+ "z57yKaLnY8mOuyTbk1z7I39ik64qmrr4OjwZlfuBh+xy/d7qiYljpmjkI1//xqd+n0TjVUZj8SMv\n"
			+ "gD2Pd9qCoiosySRBDVo6gO67P816llMn4uWVxwadkOT3hArKpf/r7IFBavRwQOcd3bBvluCok0sA\n"
			+ "ZWReW9FQK0FGa0BtMt17/Ak0EzYvAD7rcdWmzeQZmK7waZOTUI97tXPzbbbrM9lRmRvVG55JrGUH\n"
			+ "mUMBeOWEaAZQ6+NbBD22ky46tn7RPqGq5TJnrqVlyClF0stf8KpzbacRsEpW9T+fqpPj06GFdzP4\n"
			+ "ahdm2ocnmP1TqCS8GJEZjJCv/66YWQ+K10MdFT719eDzFaqtvx5rhnXyOHB4mwB0FRT+na4thc7X\n"
			+ "ZKyw6dC5ZAfaYA==\n";
	/** embedded keystore password */
	private static String keystorePassword = "<KEYSTORE_PASSWORD>";

	/**
	 * Returns the Base64 text of the DER-encoded envelope. The message bytes are encrypted
	 * unchanged, so the caller decides their character encoding.
	 */
	@SneakyThrows
	public static String encrypt(Context context, byte[] message) throws PaymentException {
		// The certificate is stored and read back under this same alias, so the two calls only
		// need to agree on it.
		String alias = "";
		try {
			// isProductionMode selects publicKeyProd over publicKey; the config instance is
			// fetched again for each field read.
			String publicKeyStr = My2c2pConfig.getInstance(context).isProductionMode ? 
					My2c2pConfig.getInstance(context).publicKeyProd : My2c2pConfig.getInstance(context).publicKey;
			// getBytes uses the platform default charset, which is fine for PEM or DER text that
			// is plain ASCII.
			InputStream in = new ByteArrayInputStream(publicKeyStr.getBytes());
			KeyStore keyStore = KeyStore.getInstance("BKS", "BC");
			Certificate certificate = CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
			// A KeyStore must be loaded before entries can be set; loading from null gives an
			// empty in-memory store.
			keyStore.load(null, "".toCharArray());
			keyStore.setCertificateEntry(alias, certificate);
			in.close();
			// addProvider makes no change when a provider with the same name is already installed,
			// so repeated calls are harmless.
			Security.addProvider(new BouncyCastleProvider());
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			// Adds a key-transport recipient: the random content key is encrypted with the
			// certificate's public key.
			gen.addKeyTransRecipient(cert);
			// Only the holder of the matching private key can recover the AES-128-CBC content key,
			// which decryptWithKeystore does for the other side.
			CMSEnvelopedData envelopedData = gen.generate(new CMSProcessableByteArray(message), CMSEnvelopedDataGenerator.AES128_CBC, "BC");
			return new String(Base64.encode(envelopedData.getEncoded()), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		}
	}

	/**
	 * Base64.decode runs before any try block, so malformed input fails here with a library
	 * exception rather than a PaymentException.
	 */
	public static String decryptEmbedded(String cipherText) throws PaymentException {
		// The same keystorePassword serves as both store and key password.
		byte[] cipherData = Base64.decode(cipherText);
		return decryptWithKeystore(embeddedKeystore, keystorePassword, cipherData);
	}

	/**
	 * cipherData must already be raw DER bytes, not Base64. privateKey is the keystore in Base64
	 * text form and privateKeyPwd unlocks its key entry.
	 */
	public static String decrypt(Context context, byte[] cipherData) throws PaymentException {
		return decryptWithKeystore(My2c2pConfig.getInstance(context).privateKey, My2c2pConfig.getInstance(context).privateKeyPwd, cipherData);
	}

	@SneakyThrows
	private static String decryptWithKeystore(String keystore, String password,
			byte[] cipherData) throws PaymentException {
		try {
			// The "BC" provider must be registered before setProvider("BC") below can resolve it.
			Security.addProvider(new BouncyCastleProvider());
			byte[] bytes = Base64Decoder.decode(keystore);
			InputStream ins = new ByteArrayInputStream(bytes);
			KeyStore ks = KeyStore.getInstance("BKS");

			// the keystore itself is always opened with the embedded password; the given one unlocks the key
			ks.load(ins, keystorePassword.toCharArray());
			// Only the first alias is used, so the keystore is expected to hold the key as its
			// first entry; an empty keystore makes nextElement throw, which the final catch wraps.
			String alias = ks.aliases().nextElement();
			// getKey returns null when the alias holds only a certificate, so recipient decryption
			// would then fail and be wrapped as a PaymentException.
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
					password.toCharArray());
			CMSEnvelopedData envelopedData = new CMSEnvelopedData(cipherData);
			Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();
			// Only the first recipient is tried, and it must be a key-transport recipient; a
			// different kind fails the cast and surfaces as a PaymentException.
			KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();
			byte[] recData = recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(
					privateKey).setProvider("BC"));

			// The plaintext is turned back into text with the platform default charset, so it
			// should match the encoding the sender used.
			return new String(recData);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (CMSException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new PaymentException(e.getMessage());
		}
	}
}
