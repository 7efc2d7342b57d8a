/*
 * Runs a payment page in a WebView and returns the outcome to the calling activity as a
 * My2c2pResponse stored under My2c2pResponse.RESPONSE. onCreate reads the parcelled My2c2pSDK and
 * the MY2C2P_OPEN_URL extra, then picks the production or test term URL and its regex.
 * PaymentWebViewClient follows each page load: it switches the cancel button and progress bar,
 * flags process, slip and result pages, and when the loaded URL matches the term URL it injects
 * script that reads the paymentResponse field. That script calls JsBridge.my2c2pCallback, which
 * decodes, decrypts and parses the value into the response before finishing. The cancel button,
 * load errors and setup failures also finish the activity with their own responses.
 */
package com.garrovo.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrovo.my2c2psdk.R;
import com.garrovo.my2c2psdk.connections.CmsCipher;
import com.garrovo.my2c2psdk.adapter.BankAdapter.PaymentHelper;
import com.garrovo.my2c2psdk.utils.FontUtils;
import com.garrovo.my2c2psdk.utils.PaymentException;
import com.garrovo.my2c2psdk.utils.XmlToJsonHandler;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class OTPActivity extends FragmentActivity
{
    /**
     * Hidden at page start for channels other than ONE_TWO_THREE and for WEBPAY; after each load
     * its label is set to Close or Cancel.
     */
    private Button cancelButton;

    private WebView webView;

    private ProgressBar progressBar;

    private LinearLayout rootLayout;

    private String openUrl;

    /**
     * Starts as "" in onCreate and is then replaced from My2c2pConfig; it is compared with each
     * finished page URL to find the term page.
     */
    private String termUrl;

    /**
     * Applied to both the term URL and the page URL; the span of its group 1 is cut out before the
     * two results are compared.
     */
    private String termUrlRegex;

    /**
     * Mirrors whether the progress bar is shown, so onPageStarted does not show it again and
     * onPageFinished hides it only once.
     */
    private boolean progressShowing;

    /**
     * Becomes true only when a finished page is recognised as the term page, and is cleared by
     * every page start whose URL is not a javascript: URL. JsBridge ignores callbacks while it is
     * false.
     */
    private boolean termPageLoaded;

    private My2c2pSDK m2C2PSDK;

    /**
     * These three flags are recomputed from the URL on every onPageFinished and read by the cancel
     * handler and the button label logic.
     */
    boolean isPaymentProcessPage = false;

    boolean isSlipPage = false;

    boolean isResultPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my2c2p_otp);
        FontUtils.init(this);
        FontUtils.overrideFonts(this, findViewById(android.R.id.content));
        // Gives termUrl a non-null value even when no extras arrive, although openUrl then stays
        // null and the activity ends below.
        termUrl = "";
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);

        progressBar = (ProgressBar) findViewById(R.id.pb_loading);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        // The cancel handler always returns RESULT_CANCELED; only the response inside differs
        // between the two branches.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent();

                My2c2pResponse response = new My2c2pResponse();

                // For example, a ONE_TWO_THREE payment with channelCode "WEBPAY" reports status
                // 003 and paymentChannel "003", while the same channel with another code on the
                // slip page reports 001 "success (pending)" and paymentChannel "002". Every other
                // case reports status C with code 301.
                if (m2C2PSDK.paymentChannel.equals(My2c2pSDK.PaymentChannel.ONE_TWO_THREE) && (isPaymentProcessPage || isSlipPage || m2C2PSDK.channelCode.equalsIgnoreCase("WEBPAY")))
                {
                    if (m2C2PSDK.channelCode.equalsIgnoreCase("WEBPAY"))
                    {
                        response.setStatus("003");
                        response.setRespCode("003");
                        response.setFailReason("The transaction is canceled");
                    }
                    else
                    {
                        response.setStatus("001");
                        response.setRespCode("001");
                        response.setFailReason("success (pending)");
                    }

                    response.setVersion(m2C2PSDK.version);
                    response.setMerchantID(m2C2PSDK.merchantID);
                    // The amount is formatted together with the currency code by PaymentHelper,
                    // not copied as stored.
                    response.setAmount(PaymentHelper.formatAmount(m2C2PSDK.currencyCode, m2C2PSDK.amount));
                    response.setUniqueTransactionCode(m2C2PSDK.uniqueTransactionCode);
                    response.setPaymentChannel(m2C2PSDK.channelCode.equalsIgnoreCase("WEBPAY") ? "003" : "002");
                }
                else
                {
                    response.setStatus("C");
                    response.setRespCode("301");
                    response.setFailReason("The transaction is canceled");
                }

                i.putExtra(My2c2pResponse.RESPONSE, response);
                setResult(RESULT_CANCELED, i);
                finish();

            }
        });
        Bundle extras = getIntent().getExtras();


        if (extras != null)
        {
            m2C2PSDK = extras.getParcelable(My2c2pSDK.PARAMS);

            // A bundle without a readable My2c2pSDK ends the activity at once with code 501.
            if (m2C2PSDK == null)
            {
                finishWithError(getResources().getString(R.string.my2c2pSDK_invalid_sdk));
                return;
            }
            termUrl = m2C2PSDK.productionMode ? My2c2pConfig.getInstance(this).apiTermUrlProd : My2c2pConfig.getInstance(this).apiTermUrl;
            termUrlRegex = m2C2PSDK.productionMode ? My2c2pConfig.getInstance(this).apiTermUrlProdRegex : My2c2pConfig.getInstance(this).apiTermUrlRegex;
            openUrl = extras.getString("MY2C2P_OPEN_URL");
        }

        // Placed after the extras block so it also covers an intent that has no extras at all.
        if (openUrl == null || openUrl.isEmpty())
        {
            finishWithError(getResources().getString(R.string.my2c2pSDK_invalid_open_url));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Set together with the visible bar so that the first onPageStarted returns early instead
        // of showing it again.
        progressShowing = true;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, 101);
        webView = new WebView(this);
        webView.setLayoutParams(layoutParams);
        // JavaScript is required both for the payment pages and for the script injected on the
        // term page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        webView.setWebViewClient(new PaymentWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        JsBridge jsBridge = new JsBridge();
        // The name HTMLOUT must match window.HTMLOUT in the script built in onPageFinished, or the
        // callback never reaches JsBridge.
        webView.addJavascriptInterface(jsBridge, "HTMLOUT");
        webView.loadUrl(openUrl);
        rootLayout.addView(webView);

    }

    // Back navigation is disabled while the payment page is shown.
    @Override
    public void onBackPressed()
    {

    }

    /**
     * Reports status F with code 501 and the given message under RESULT_OK, so the caller tells
     * failure from success by the response status, not the result code.
     */
    private void finishWithError(String message)
    {
        Intent i = new Intent();
        My2c2pResponse response = new My2c2pResponse();
        response.setStatus("F");
        response.setRespCode("501");
        response.setFailReason(message);
        i.putExtra(My2c2pResponse.RESPONSE, response);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Receives the decrypted payment result from page script; the call comes in off the UI thread,
     * so all work is posted to it.
     */
    final class JsBridge
    {
        @JavascriptInterface
        public void my2c2pCallback(final String jsResult)
        {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // Drops callbacks that arrive while the term page is not flagged, for example
                    // after a later navigation has cleared termPageLoaded.
                    if (!getActivity().termPageLoaded)
                    {
                        return;
                    }
                    PaymentHelper.log("cookies jsResult: " + jsResult);
                    try
                    {
                        getActivity().progressBar.setVisibility(View.INVISIBLE);
                        getActivity().progressShowing = false;
                        // Runs before CmsCipher.decrypt so the private key from the SDK parameters
                        // is set up first.
                        My2c2pConfig.initPK(getActivity(), getActivity().m2C2PSDK.privateKey);
                        // jsResult is the Base64 text taken from the paymentResponse field; the
                        // decoded bytes are what get decrypted.
                        byte[] decryptBytes = Base64.decode(jsResult);
                        String resultValue = CmsCipher.decrypt(getActivity(), decryptBytes);

                        // When decryption yields null, parsing and setResult are skipped, but the
                        // activity still finishes below.
                        if (resultValue != null)
                        {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            // External general and parameter entities are turned off, so the
                            // parser does not fetch outside content named in the XML.
                            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            SAXParser sp = spf.newSAXParser();
                            XMLReader xr = sp.getXMLReader();
                            // These element names, together with the PaymentResponse element name,
                            // are handed to XmlToJsonHandler to build the JSON from which the
                            // response is made.
                            String[] keys = new String[]{"version", "timeStamp", "merchantID", "respCode", "pan", "amt", "uniqueTransactionCode", "tranRef", "approvalCode", "refNumber", "eci", "dateTime", "status", "failReason", "userDefined1", "userDefined2", "userDefined3", "userDefined4", "userDefined5", "acsURL", "PaReq", "TermUrl", "MD", "storeCardUniqueID", "ippPeriod", "ippInterestType", "ippInterestRate", "ippMerchantAbsorbRate", "paidChannel", "paidAgent", "paymentChannel", "backendInvoice", "issuerCountry", "bankName"};
                            XmlToJsonHandler xmlToJsonHandler = new XmlToJsonHandler(new HashSet<String>(Arrays.asList(keys)), "PaymentResponse");
                            xr.setContentHandler(xmlToJsonHandler);
                            // getBytes uses the platform default charset to turn the decrypted
                            // text back into bytes for the parser.
                            xr.parse(new InputSource(new ByteArrayInputStream(resultValue.getBytes())));
                            SystemClock.sleep(500);


                            JSONObject responseJSON = xmlToJsonHandler.getResult();
                            Intent i = new Intent();
                            My2c2pResponse response = new My2c2pResponse(responseJSON);
                            // Keeps the original Base64 string alongside the parsed fields.
                            response.setRaw(jsResult);
                            i.putExtra(My2c2pResponse.RESPONSE, response);
                            getActivity().setResult(Activity.RESULT_OK, i);
                        }

                        getActivity().finish();
                    }
                    catch (Exception e)
                    {
                        Intent i = new Intent();
                        My2c2pResponse response = new My2c2pResponse();
                        response.setStatus("F");
                        response.setRespCode("501");
                        if (e instanceof PaymentException)
                        {
                            PaymentException ex = (PaymentException) e;
                            ex.printStackTrace();
                            response.setFailReason(ex.getMessage());
                        }
                        else
                        {
                            e.printStackTrace();
                            response.setFailReason("parsing error");
                        }
                        i.putExtra(My2c2pResponse.RESPONSE, response);
                        getActivity().setResult(Activity.RESULT_OK, i);
                        getActivity().finish();
                    }
                }

            });

        }

        final OTPActivity getActivity()
        {
            return OTPActivity.this;
        }

    }

    /**
     * Drives the cancel button, progress bar and page flags from WebView events and detects the
     * term page so its result can be pulled out.
     */
    final class PaymentWebViewClient extends WebViewClient
    {

        // Shows the cancel button if a page is still loading after the delay.
        private Runnable revealCancelTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (pageLoading && getActivity().cancelButton != null)
                {
                    getActivity().cancelButton.setVisibility(View.VISIBLE);
                }
            }
        };
        /**
         * True between onPageStarted and onPageFinished; it is also left true on a result page, so
         * a reveal task still pending there shows the button when it runs.
         */
        private boolean pageLoading;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            // Loads whose URL starts with javascript: keep the flag, so the injected script does
            // not clear it before the callback arrives.
            if (url == null || !url.startsWith("javascript:"))
            {
                getActivity().termPageLoaded = false;
            }
            try
            {
                if (getActivity().cancelButton != null)
                {
                    // Each page start posts another reveal 62000 ms later; onPageFinished removes
                    // pending reveals except on a result page.
                    getActivity().cancelButton.postDelayed(revealCancelTask, 62000);
                    if (!getActivity().m2C2PSDK.paymentChannel.equals(My2c2pSDK.PaymentChannel.ONE_TWO_THREE) || getActivity().m2C2PSDK.channelCode.equals("WEBPAY"))
                    {
                        getActivity().cancelButton.setVisibility(View.GONE);
                    }
                }
                // Returns early when the bar is already up, for instance from onCreate or an
                // earlier start with no finish yet.
                if (getActivity().progressShowing)
                {
                    return;
                }
                // Looks the bar up again if the field has become null.
                if (getActivity().progressBar == null)
                {
                    getActivity().progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_loading);
                }

                if (getActivity().progressBar != null)
                {
                    getActivity().progressBar.setVisibility(View.VISIBLE);
                }
                getActivity().progressShowing = true;
            }
            catch (Exception e)
            {

            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            pageLoading = false;
            // Only currentUrl drops the query, for the term comparison; for example a URL ending
            // in "/t?x=1" becomes one ending in "/t". The page patterns below are matched against
            // the full url.
            String currentUrl = url;
            if (url.indexOf("?") != -1)
            {
                currentUrl = url.substring(0, url.indexOf("?"));
            }
            try
            {
                try {
                    // matches() needs the whole URL to fit: an https host of letters, digits and
                    // dots, the path /payment/paywith123process.aspx, then only letters, digits,
                    // ?, = and &.
                    Pattern p = Pattern.compile("(?i)^https://([a-zA-Z0-9.]+)/payment/paywith123process.aspx([?a-zA-Z0-9=&]*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(url);
                    getActivity().isPaymentProcessPage = m.matches();

                    // The host part may contain slashes, and nothing may follow /payment/pay/slip,
                    // not even a query, since the full URL has to match.
                    p = Pattern.compile("(?i)^https://([a-zA-Z0-9./]+)/payment/pay/slip", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(url);
                    getActivity().isSlipPage = m.matches();

                    // A result page needs a ?response= segment followed by at least one letter,
                    // digit, ?, = or &.
                    p = Pattern.compile("(?i)^https://([a-zA-Z0-9.]+)/payment/result([?a-zA-Z0-9=&.]*)\\?response=([?a-zA-Z0-9=&]+)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(url);
                    getActivity().isResultPage = m.matches();
                } catch (Exception e){}


                if (getActivity().cancelButton != null && revealCancelTask != null)
                {
                    // On any page that is not a result page the button is shown and pending
                    // reveals are removed; on a result page it is hidden and pageLoading is set to
                    // true again.
                    if (!getActivity().isResultPage)
                    {
                        getActivity().cancelButton.setVisibility(View.VISIBLE);
                        getActivity().cancelButton.removeCallbacks(revealCancelTask);
                    }
                    else
                    {
                        pageLoading = true;
                        getActivity().cancelButton.setVisibility(View.GONE);
                    }
                }

                // Process, slip and result pages and WEBPAY get the Close label; all other pages
                // get Cancel.
                if (getActivity().isResultPage || getActivity().isSlipPage || getActivity().isPaymentProcessPage || getActivity().m2C2PSDK.channelCode.equals("WEBPAY"))
                {
                    getActivity().cancelButton.setText(getActivity().getResources().getString(R.string.my2c2pSDK_close));
                }
                else
                {
                    getActivity().cancelButton.setText(getActivity().getResources().getString(R.string.my2c2pSDK_btn_cancel));
                }

                // Hides the bar only if it is marked as shown and resets the flag so the next page
                // start can show it.
                if (getActivity().progressShowing)
                {
                    if (getActivity().progressBar == null)
                    {
                        getActivity().progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_loading);
                    }
                    if (getActivity().progressBar != null)
                    {
                        getActivity().progressBar.setVisibility(View.GONE);
                    }
                    getActivity().progressShowing = false;

                }
                if (getActivity().termUrl != null && getActivity().termUrlRegex != null)
                {
                    try
                    {
                        String termDomain = "";
                        String currentDomain = "";
                        // Removing group 1 lets two URLs that differ only in that part compare
                        // equal. For example, a match "abcXYZdef" whose group 1 "XYZ" spans 3 to 6
                        // leaves "abcdef". At least two groups are needed.
                        Pattern p = Pattern.compile(getActivity().termUrlRegex);
                        Matcher m = p.matcher(getActivity().termUrl);
                        if (m.find() && m.groupCount() > 1)
                        {
                            StringBuilder sbTerm = new StringBuilder(m.group(0));
                            sbTerm.replace(m.start(1), m.end(1), "");
                            termDomain = sbTerm.toString();
                        }
                        m = p.matcher(currentUrl);
                        if (m.find() && m.groupCount() > 1)
                        {
                            StringBuilder sbCurrent = new StringBuilder(m.group(0));
                            sbCurrent.replace(m.start(1), m.end(1), "");
                            currentDomain = sbCurrent.toString();
                        }
                        // A term page is found when both cut-down matches are non-empty and equal
                        // regardless of case. The cancel button is then hidden, the flag is set,
                        // and the result is pulled out.
                        if (!termDomain.isEmpty() && !currentDomain.isEmpty() && termDomain.equalsIgnoreCase(currentDomain))
                        {
                            if (getActivity().cancelButton != null)
                            {
                                getActivity().cancelButton.setVisibility(View.GONE);
                            }
                            getActivity().termPageLoaded = true;
                            // Reads the value of the element with id paymentResponse and passes it
                            // to JsBridge.my2c2pCallback through the HTMLOUT interface.
                            String script = "javascript:( function () { "
                                    + "var resultSrc = document.getElementById(\"paymentResponse\").value; "
                                    + "window.HTMLOUT.my2c2pCallback(resultSrc); } ) ()";
                            view.loadUrl(script);
                        }
                        if (termDomain.isEmpty() && currentDomain.isEmpty() && getActivity().termUrl.replaceAll("(https:|http:)","").equalsIgnoreCase(currentUrl.replaceAll("(https:|http:)","")))
                        {
                            if (getActivity().cancelButton != null)
                            {
                                getActivity().cancelButton.setVisibility(View.GONE);
                            }
                            getActivity().termPageLoaded = true;
                            String script =
                                "javascript:( function () { "
                                + "var resultSrc = document.getElementById(\"paymentResponse\")" + ".value; "
                                + "window.HTMLOUT.my2c2pCallback(resultSrc); " + "} ) ()";
                            view.loadUrl(script);
                        }
                    }
                    catch (Exception e)
                    {
                        if (getActivity().termUrl.replaceAll("(https:|http:)","").equalsIgnoreCase(currentUrl.replaceAll("(https:|http:)","")))
                        {
                            if (getActivity().cancelButton != null)
                            {
                                getActivity().cancelButton.setVisibility(View.GONE);
                            }
                            getActivity().termPageLoaded = true;
                            String script = "javascript:( function () { "
                                    + "var resultSrc = document.getElementById(\"paymentResponse\").value; "
                                    + "window.HTMLOUT.my2c2pCallback(resultSrc); } ) ()";
                            view.loadUrl(script);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (getActivity().cancelButton != null)
                {
                    getActivity().cancelButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url)
        {
            // Returning true stops the WebView from loading URLs that start with "alipays"; every
            // other URL goes through the default handling.
            if (url != null && url.startsWith("alipays"))
            {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl)
        {
            if (failingUrl.contains("unionpay.com") && errorCode == WebViewClient.ERROR_HOST_LOOKUP)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }
            getActivity().progressShowing = false;
            getActivity().progressBar.setVisibility(View.INVISIBLE);
            Intent i = new Intent();
            My2c2pResponse response = new My2c2pResponse();
            response.setStatus("F");
            // The WebView's own description is used when there is one, followed by a retry hint;
            // otherwise a generic connection message is used.
            if (description != null && !description.isEmpty())
            {
                response.setFailReason(description + " , Please try again.");
            }
            else
            {
                response.setFailReason("Couldn't connect to server, Please try again.");
            }
            response.setRespCode("500");
            i.putExtra(My2c2pResponse.RESPONSE, response);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }

        final OTPActivity getActivity()
        {
            return OTPActivity.this;
        }
    }
}
