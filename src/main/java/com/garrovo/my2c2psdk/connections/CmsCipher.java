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

/**
 * Static helpers for CMS enveloped data: encrypt to the configured certificate, and decrypt with a
 * Base64-encoded BKS keystore.
 */
public final class CmsCipher {
	private static String embeddedKeystore = "AAAAAQAAABRvQtJ6JEy4eCyr3aiEUTmZ2Xy/0QAABSQEAAExAAABRSw71N4AAAABAAVYLjUwOQAA\n"
			+ "BGkwggRlMIIDTaADAgECAgkA6a0e/lQFe58wDQYJKoZIhvcNAQEFBQAwfjELMAkGA1UEBhMCU0cx\n"
			+ "CzAJBgNVBAgTAlNHMRIwEAYDVQQHEwlTaW5nYXBvcmUxDTALBgNVBAoTBDJjMnAxDTALBgNVBAsT\n"
			+ "BDJjMnAxDzANBgNVBAMTBm15MmMycDEfMB0GCSqGSIb3DQEJARYQbHVzaWFuYUAyYzJwLmNvbTAe\n"
			+ "Fw0xNDA0MDMwNjUyMzJaFw0xNzA0MDIwNjUyMzJaMH4xCzAJBgNVBAYTAlNHMQswCQYDVQQIEwJT\n"
			+ "RzESMBAGA1UEBxMJU2luZ2Fwb3JlMQ0wCwYDVQQKEwQyYzJwMQ0wCwYDVQQLEwQyYzJwMQ8wDQYD\n"
			+ "VQQDEwZteTJjMnAxHzAdBgkqhkiG9w0BCQEWEGx1c2lhbmFAMmMycC5jb20wggEiMA0GCSqGSIb3\n"
			+ "DQEBAQUAA4IBDwAwggEKAoIBAQC3P57SswUvrrCfoz29VP6f7dbw8WU9ismyG0GDju/4OGBXTYPY\n"
			+ "LtkVQbBjByutoK3TYDwSEqaLXX8ihZj+J4uljSgArK7lME6/4769cmRkE+Xb7tsortTuObgxkWwD\n"
			+ "7AKA5T6tLTR9iUR0bsjyv9fNgj7dF+yUNf72/Kt41Ngdum+2ijrWoV1TB0hJAFVVfKnxm1jS3wuA\n"
			+ "TEp51l37JDe1GIlxtg0+JAnYYLNrGlUHdSm3O9VXEkFSqLSrmUopjSpL3Mq+RGPWvxIvlWkZ93Zy\n"
			+ "lcEflwlWcxwsJAe9hYmJ+VS2z4HxIW/0AXyDdjn8CEsXS35hE2P6GMSlMDymtEs5AgMBAAGjgeUw\n"
			+ "geIwHQYDVR0OBBYEFBXrtS8oXDWj2lLS6zX+6m5MwEhbMIGyBgNVHSMEgaowgaeAFBXrtS8oXDWj\n"
			+ "2lLS6zX+6m5MwEhboYGDpIGAMH4xCzAJBgNVBAYTAlNHMQswCQYDVQQIEwJTRzESMBAGA1UEBxMJ\n"
			+ "U2luZ2Fwb3JlMQ0wCwYDVQQKEwQyYzJwMQ0wCwYDVQQLEwQyYzJwMQ8wDQYDVQQDEwZteTJjMnAx\n"
			+ "HzAdBgkqhkiG9w0BCQEWEGx1c2lhbmFAMmMycC5jb22CCQDprR7+VAV7nzAMBgNVHRMEBTADAQH/\n"
			+ "MA0GCSqGSIb3DQEBBQUAA4IBAQBKe4W5Co/hyVZdjhQz/jHZScFdvTm7Y4jpvBbs0hSTruu5UC4f\n"
			+ "T9qrmkiaaZgjykRPNIFyRJYo9Q+pkjrsRfOdmf1C6o74MZNs+KrINYcd+OPKcdU8fiU87vGjVV1w\n"
			+ "uCNISz3gjUuinzJwqqcdjxtYKmD1FwWOvhrVxd0wvDGDhT4YKICtoESxtHlFx1JbRvQnmREcwrT4\n"
			+ "QLIkjrsuxNU1pdeiOnT20TVDQ2iuJkINkSbzfq8NDVwFxccs48XkZXkWiYG6py9q2LlXm2LqtCiu\n"
			+ "+UlIcv2MbDxiLbZH/oqvYE5ecFQIoJjsQU9lZPuNsJImIKS2AnNuB6B59bQAcHLxAAAE9AAAABQj\n"
			+ "1izzVqvgL83f+zt6OXFzckrU1gAABmFhUc+ip74ubYIcDNBqB3JvI6GxxM4GztYSybAkxvUSx3KT\n"
			+ "aV5cWL4vAxtQfaMeZVfE3eF8Fsr1xZjg6oSVoHE9xiRyE/SXdsvfHwsZtoA4J5kN42fq8mGqts8J\n"
			+ "tI8PKPTmx+v5qx5shm9DyRyrYHSeKcgrQYkBn3Ohgy9ezMPoBs6eQSJ42OS2ZwN4UKh6Y8FugdlQ\n"
			+ "kng2G3VARSys6thTtf5YyStPe6vAVu4fxJ9lslj8oXI5v2OGAUpX8bZtP4dsJDosZFphHKA8y7rI\n"
			+ "rRhHyHYn17i9rZx5tZc7agt91P8O+xJv0MJSE552DK10nesHQ2ueENw9a6aJDdvGg6LQgFR0Q+VC\n"
			+ "0G6mZAfVMyOwjZXjMk6FuZyU/Par1yN6eJA9zWabdW7mCsSQyg0Lce+UW+e7D1vb1ltvNdn77znQ\n"
			+ "D9YKYE4G4KnTLc7M2XJC8e1vIsWKnMSqDDIFMHFtGdg4wLAnSXYFmb3CXbcDs2UF09giPV8m2Hy+\n"
			+ "L0kQe6hAjH9eU/PsA4JMHUb7dvRmew5rqhg/6LiaR2cqftEgngz2leqR0iAA7nu6gyICO2+7wvVu\n"
			+ "GdOMg9JaTKFFRTUnjPtZ5x4xeK4fGiTvskZuVy9I/oXjO5PgF21C/1VcVLuhjD0BUKIgZqF1+9JP\n"
			+ "LbMG1XBKcSSJcWLf3UOcTtnx4rIMWa3xq3mebxA2zgFCvGW3fp4dEeq5qLHZlm1lx5CL9y7emsmf\n"
			+ "Ydjo22CuuMskZ6o1PLcoyy9R8lw64R0EzD5eKSPzOs/CuAONlNjzbsKSt2FPiLS+o5Gi2B9ZlB7B\n"
			+ "AjUgAyBIM3k/0UUU33QFBx/ArGf51xE1nrTeOerIjt6QuV89MktG+kvbIX4XnSqAkR1xCqlF3lD8\n"
			+ "Xr+OdRxX3YVrYnXri/uOu49tbtzqy06aMjq5e3fq/r8kGCuhvklz9nflomhmbBxo93HuugAWbVjr\n"
			+ "Ip2/eHH0pA6xv4xvcPEM4Ikz3uarfd79DcR2jYmH84MnxNIinpvJ9kOq2Uu18nl6VqkF5HweLa0o\n"
			+ "LEm43IBLWT+7Qsa9vcfUALoKm1rmqZeWhYmStwPHLpMekhZg1LSaELGpIaaqe4p3Dsx5ZeOrb8Gy\n"
			+ "vdW+TmwmBVYfq3rDm2BpFmIe4rpXPKg9Vld/HMavJPfF95pToW0OPRUu4cAJja1E0XyVe2q8Ny9W\n"
			+ "gPGbetl1l6apzeLkD6xkX/6c9A49Pp0yDi8/ps2Wi7Mx+agtl7jXa20TncAgtMifjn6jpHzhel13\n"
			+ "i7rSTi1+YLv3oJ4oi8cfszUXLI3tfO+W7d+5vukCe20BOAoWTdfd1RGDe7l0ftkhhI0CU4qJS4q8\n"
			+ "W/Z3yjps5tbEhQ+M9itfROe2iL84b8WmYqLdd7wt4tLqAXRVRHsIn6xqa/Xki9gbCjtqda9bqNff\n"
			+ "vGvyWWrmmhjXyuZsmt8dcsCQSnGLoVvucG9z+cXq9Gc3zjwDNXE03qmgmbxzX+2Z9PKO3gbXmI0e\n"
			+ "dj0/aCZGK4vOcUL9dhN4K0imE1ak70g8P1IMR4loALLd49S5XeaBuqCyxNelt9j+X8FlnFX0l7Le\n"
			+ "W1wHrjBe5zPubxUNmslNeggSgy6SfMTUcETCIsZSrJ9zm0lVMVa7ievnAG8CDQP5xPuG3Yj1QiV2\n"
			+ "LCrMH50XEvS7AIrNEYCDSj095RB1BTLEMCB4eDNR\n";
	/** embedded keystore password */
	private static String keystorePassword = "<KEYSTORE_PASSWORD>";

	/**
	 * Returns Base64 of DER-encoded CMS enveloped data. Every failure, including unchecked ones,
	 * is rethrown as PaymentException carrying only the original message.
	 */
	@SneakyThrows
	public static String encrypt(Context context, byte[] message) {
		String alias = "";
		try {
			// The production flag selects which configured certificate text is used. It must parse
			// as X.509 text.
			String publicKeyStr = My2c2pConfig.getInstance(context).isProductionMode ? 
					My2c2pConfig.getInstance(context).publicKeyProd : My2c2pConfig.getInstance(context).publicKey;
			InputStream in = new ByteArrayInputStream(publicKeyStr.getBytes());
			KeyStore keyStore = KeyStore.getInstance("BKS", "BC");
			Certificate certificate = CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
			// Loading with a null stream creates an empty keystore. It must run before
			// setCertificateEntry, or the keystore reports it is not initialized.
			keyStore.load(null, "".toCharArray());
			keyStore.setCertificateEntry(alias, certificate);
			in.close();
			// addProvider returns -1 and changes nothing when a provider with the same name is
			// already installed, so repeated calls do not stack up.
			Security.addProvider(new BouncyCastleProvider());
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addKeyTransRecipient(cert);
			// A fresh AES-128-CBC content key encrypts the message. That key is wrapped with the
			// certificate's public key for the single recipient added above.
			CMSEnvelopedData envelopedData = gen.generate(new CMSProcessableByteArray(message), CMSEnvelopedDataGenerator.AES128_CBC, "BC");
			// Base64 output is ASCII only, so decoding it as UTF-8 loses nothing.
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
	 * The input must be Base64 text. The embedded keystore's password also unlocks its key entry.
	 */
	public static String decryptEmbedded(String cipherText) {
		byte[] myNsData = Base64.decode(cipherText);
		return decryptWithKeystore(embeddedKeystore, keystorePassword, myNsData);
	}

	/**
	 * Unlike decryptEmbedded, this takes raw DER bytes, not Base64. The configured privateKey
	 * holds the Base64 keystore, and privateKeyPwd unlocks the key entry.
	 */
	public static String decrypt(Context context, byte[] myNsData) {
		return decryptWithKeystore(My2c2pConfig.getInstance(context).privateKey, My2c2pConfig.getInstance(context).privateKeyPwd, myNsData);
	}

	@SneakyThrows
	private static String decryptWithKeystore(String keystore, String password,
			byte[] myNsData) {
		try {
			Security.addProvider(new BouncyCastleProvider());
			byte[] bytes = Base64Decoder.decode(keystore);
			InputStream ins = new ByteArrayInputStream(bytes);
			KeyStore ks = KeyStore.getInstance("BKS");

			// the keystore itself is always opened with the embedded password; the given one unlocks the key
			ks.load(ins, keystorePassword.toCharArray());
			// Only the first alias is used, so the private key must be the first entry. An empty
			// keystore throws NoSuchElementException, which ends up as a PaymentException.
			String alias = ks.aliases().nextElement();
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias,
					password.toCharArray());
			CMSEnvelopedData envelopedData = new CMSEnvelopedData(myNsData);
			Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();
			// Only the first recipient is tried. A message addressed to several recipients
			// decrypts only when this key matches that first one. A non key-transport recipient
			// fails the cast, which also ends up as a PaymentException.
			KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();
			byte[] recData = recipientInfo.getContent(new JceKeyTransEnvelopedRecipient(
					privateKey).setProvider("BC"));

			// This uses the platform default charset, which is UTF-8 on Android.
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
