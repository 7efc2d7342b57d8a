/*
 * Runs a payment or merchant-details request on a loader thread and hands the result to
 * LoaderManager callbacks as a JSONObject. The api_format parameter picks the path. "xml", the
 * default, posts payment_xml and optionally decrypts the reply and parses it with a SAX handler.
 * Any other value posts merchant_details and wraps the raw reply. Failures do not escape: they
 * become a JSON object with an HTTP_error key, which PaymentLoaderCallbacks routes to onError
 * instead of onSuccess. The last result stays in the loader, so a restart delivers it without a
 * new request.
 */
package com.garrovo.my2c2psdk.connections;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.garrovo.my2c2psdk.utils.PaymentException;
import com.garrovo.my2c2psdk.utils.XmlToJsonHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

// Loader that posts the payment xml or merchant details and returns the response as JSON

public final class PaymentLoader extends AsyncTaskLoader<JSONObject> {
    private Context mContext;
    private final String url;
    private final Map<String, String> params;
    /**
     * Compared with equals, so only the exact lowercase "xml" selects the payment path; "XML" goes
     * to merchant details.
     */
    private String apiFormat = "xml";

    /**
     * Written on the loader thread in fetchResult and read on the main thread in onStartLoading.
     */
    private volatile JSONObject result;
    private volatile boolean resultReady;
    /**
     * Passed on as skipDecryptResponse, so in raw mode the reply is neither decrypted nor parsed.
     */
    private boolean rawMode; // return without parsing xml

    public PaymentLoader(Context context,String url, Map<String, String> params, boolean rawMode) {
        super(context);

        // Only these three are checked here. A missing payment_xml or merchant_details entry
        // surfaces later as an error result with resCode 999.
        if (url == null || params == null || context == null) {
            throw new IllegalArgumentException();
        }

        this.url = url;
        this.params = params;
        this.mContext = context;
        this.rawMode = rawMode;

        if (params.get("api_format") != null) {
            apiFormat = params.get("api_format").toString();
        }
    }

    @Override
    protected final void onStartLoading() {
        // Once any result exists, even an error object, a restart reuses it with no new network
        // call.
        if (resultReady) {
            // If result ready, return directly.
            deliverResult(result);
        } else {
            // If the result isn't ready, start loading.
            forceLoad();
        }
    }

    private JSONObject fetchResult() {
        // Cleared first so that a start during this fetch triggers a new load instead of
        // delivering the previous result.
        this.resultReady = false;

        try {
            if (apiFormat.equals("xml")) {
                PaymentHttpClient paymentHttpClient = new PaymentHttpClient(mContext,url, params.get("payment_xml").toString(), true, rawMode);
                ArrayList<String> resultList  = paymentHttpClient.send();

                if (rawMode) {
                    // In raw mode only the first list item is used, stored under "raw".
                    if (resultList != null && resultList.size() != 0) {
                        result = new JSONObject();
                        result.put("raw", resultList.get(0));
                    }
                } else {
                    // Exactly two items means the reply was decrypted, so element 1 is parsed and
                    // element 0 is kept under "raw". Any other size leaves result as it was, null
                    // on a first load, which the callbacks treat as an error.
                    if (resultList != null && resultList.size() == 2) {
                        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();
                        // Do not resolve external entities in the response
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        // The set of response element names handed to XmlToJsonHandler, along with
                        // the root name PaymentResponse.
                        HashSet<String> fields = new HashSet<>(Arrays.asList(
                                "version", "timeStamp",
                                "merchantID", "respCode",
                                "pan", "amt",
                                "uniqueTransactionCode", "tranRef",
                                "approvalCode", "refNumber",
                                "eci", "dateTime",
                                "status", "failReason",
                                "userDefined1", "userDefined2",
                                "userDefined3", "userDefined4",
                                "userDefined5", "storeCardUniqueID",
                                "recurringUniqueID", "hashValue",
                                "ippPeriod", "ippInterestType",
                                "ippInterestRate", "ippMerchantAbsorbRate",
                                "paidChannel", "paidAgent",
                                "paymentChannel", "backendInvoice"
                        ));
                        String paymentResponseXML = resultList.get(1);
                        XmlToJsonHandler handler = new XmlToJsonHandler(fields, "PaymentResponse");
                        xmlReader.setContentHandler(handler);
                        // getBytes uses the platform's default charset to turn the decrypted text
                        // back into bytes for the parser.
                        xmlReader.parse(new InputSource(new ByteArrayInputStream(paymentResponseXML.getBytes())));

                        result = handler.getResult();
                        result.put("raw", resultList.get(0));
                    }
                }


            } else {
                // With encrypt false, merchant details go through CmsCipher.encrypt.
                // PaymentHttpClient decrypts only when encrypt is true, so the list holds just the
                // raw body.
                PaymentHttpClient paymentHttpClient = new PaymentHttpClient(mContext, this.url, params.get("merchant_details").toString(), false, false);
                ArrayList<String> resultList = paymentHttpClient.send();

                if (resultList != null) {
                    result = new JSONObject();
                    result.put("merchantDetailRes", resultList.get(0));
                }

            }

        } catch (PaymentException e) {
            //Exception occur during connection
            result = new JSONObject();
            try {
                // Connection and HTTP failures keep the code carried by the PaymentException, for
                // example 500 for a timeout or 501 for a bad status.
                result.put("HTTP_error", "1");
                result.put("resDesc", e.getMessage());
                result.put("resCode", e.getCode());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } catch (Exception e) {
            // Any other failure, such as a missing map entry or an XML parse error, is reported
            // with resCode 999.
            result = new JSONObject();
            try {
                result.put("HTTP_error", "1");
                result.put("resDesc", e.getMessage());
                result.put("resCode", "999");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        // Set even after a failure, so the error object is what a later restart delivers.
        resultReady = true;


        return result;
    }

    /**
     * Returns the context passed to the constructor, the same one handed to PaymentHttpClient.
     */
    public final Context getContext() {
        return mContext;
    }

    @Override
    public JSONObject loadInBackground() {
        return fetchResult();
    }

    /**
     * Abstract callbacks that create a PaymentLoader from stored settings and split finished
     * results into onSuccess and onError, which subclasses provide.
     */
    public static abstract class PaymentLoaderCallbacks implements LoaderManager.LoaderCallbacks<JSONObject> {
        private boolean rawMode;
        private Context context;
        private String resource;
        private Map<String, String> params;
        public PaymentLoaderCallbacks(Context context, Map<String, String> params, String resource, boolean rawMode) {
            this.context = context;
            this.resource = resource;
            this.params = params;
            this.rawMode = rawMode;
        }

        @Override
        public Loader<JSONObject> onCreateLoader(int loaderId, Bundle args) {
            return new PaymentLoader(context,resource, params, rawMode);
        }

        public abstract void onSuccess(PaymentLoader loader, JSONObject data);
        public abstract void onError(JSONObject data);

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            onLoadResult(loader, data);
        }

        public void onLoadResult(Loader<JSONObject> loader, JSONObject data) {
            // data is null when no result was produced, so onError can receive null.
            if (data == null || (data != null && data.has("HTTP_error"))) {
                // Request failed
                onError(data);
            }
            else {
                // Success response
                onSuccess((PaymentLoader) loader, data);
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    }
}
