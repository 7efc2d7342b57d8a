/*
 * Posts a payment or merchant-details payload to a URL and returns the response body, optionally
 * with a decrypted copy. send either URL-encodes the payload as a form field or passes its bytes
 * through CmsCipher.encrypt. It then builds a fresh OkHttp client limited to modern TLS over
 * My2c2pTLSSocketFactory and runs the POST synchronously, so it must run off Android's main
 * thread. Every failure, whether network, TLS setup or cipher, leaves send as a PaymentException
 * carrying a message and a code string.
 */
package com.garrovo.my2c2psdk.connections;

import android.content.Context;

import com.garrovo.my2c2psdk.utils.PaymentException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.spongycastle.util.encoders.Base64;

public final class PaymentHttpClient {
    private Context mContext;
    private boolean encrypt;
    private boolean skipDecryptResponse;
    private String url;
    private String payload; // could be payment xml or merchant details string


    public PaymentHttpClient(Context context,String url, String payload, boolean encrypt, boolean skipDecryptResponse) {
        mContext = context;
        this.url = url;
        this.payload = payload;
        this.encrypt = encrypt;
        this.skipDecryptResponse = skipDecryptResponse;
    }

    /**
     * Leaves every field unset. send then fails on the null payload and reports it as a
     * PaymentException with code 501.
     */
    public PaymentHttpClient() {

    }

    /**
     * Both timeouts are 90 seconds, and OkHttp may retry after a connection failure. A new client,
     * with its own connection pool, is built on every call, including each call to getHttpClient.
     */
    private static OkHttpClient buildHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(My2c2pTLSSocketFactory.getInstance());
        builder.connectionSpecs(Collections.singletonList(spec));
        builder.connectTimeout(90000, TimeUnit.MILLISECONDS);
        builder.readTimeout(90000, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        return builder.build();
    }

    public static OkHttpClient getHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        return buildHttpClient();
    }

    public final ArrayList<String> send() throws PaymentException {
        try {
            ArrayList<String> strings = null;
            String postData;
            // When encrypt is true, the payload goes unencrypted as the URL-encoded paymentRequest
            // form field. When false, the output of CmsCipher.encrypt is posted as the whole body.
            if (encrypt) {
                postData = "paymentRequest=" + URLEncoder.encode(payload, "UTF-8");
            } else {
                postData = CmsCipher.encrypt(mContext, payload.getBytes()); //payment details or merchant details
            }


            Response rawResponse = buildHttpClient().newCall(new Request.Builder()
                    .url(url).
                            post(RequestBody.create(MediaType.parse("charset=utf-8"), postData))
                            .addHeader("User-Agent", "Android").
                            addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .build()).execute();

            // A non-2xx status throws here with code 501. The PaymentException handler below
            // rethrows it with the same message and code.
            if (rawResponse != null && !rawResponse.isSuccessful()) {
                throw new PaymentException(rawResponse.code() + " " + rawResponse.message(), "501");
            }
            if (rawResponse != null) { // full response

                strings = new ArrayList<>();
                // string() reads the whole body into memory and closes it.
                String responseBody = rawResponse.body().string();
                if (responseBody != null) {
                    strings.add(responseBody);
                    // Element 0 is the raw body. Element 1, the decrypted text of the
                    // Base64-decoded body, is added only on the form-field path when
                    // skipDecryptResponse is false, so callers get a list of one or two strings.
                    if (encrypt && !skipDecryptResponse) { // true = payment api and false no need to decrypt response
                        strings.add(CmsCipher.decrypt(mContext, Base64.decode(responseBody)));
                    }
                }
            }


            return strings; // return full response.
        } catch (UnknownHostException e) {
            // UnknownHostException, SocketTimeoutException and UnsupportedEncodingException are
            // all subclasses of IOException, so their handlers must stay ahead of the IOException
            // handler. Otherwise they would fall into it and lose their own codes and messages.
            e.printStackTrace();
            throw new PaymentException("Unable to connect to server. Please check your internet connection", "500");
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new PaymentException("Connection Timeout", "500");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "501");
        } catch (IOException e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "501");
        }  catch (KeyManagementException e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "Exception thrown while setting SSL socket factory");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "Exception thrown while setting SSL socket factory");
        } catch (PaymentException e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "501");
        } catch (Exception e) {
            e.printStackTrace();
            throw new PaymentException(e.getMessage(), "501");
        }

    }
}
