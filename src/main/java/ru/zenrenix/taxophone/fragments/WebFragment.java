/*
 * Shows either a remote page or a local HTML text in a WebView. attachTo picks the content from
 * the host listener's concrete type, and must run before onCreateView, which reads url and html to
 * decide how to set up and fill the view. The remote mode turns on scripts, DOM storage and pinch
 * zoom without caching; the local mode wraps the text in a grey font over a nearly transparent
 * background. LinkWebViewClient moves link taps out of the view only in local mode and reports
 * finished loads and errors back to the listener.
 */
package ru.zenrenix.taxophone.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.net.URISyntaxException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.web.base.BaseInputFragment;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class WebFragment extends BaseInputFragment {
    /**
     * Host told about finished loads and load errors; while null, those events are dropped.
     */
    private WebPageListener listener;

    /**
     * Local HTML text; besides choosing the local render path, a non-null value makes handleUrl
     * open every tapped link outside the view.
     */
    private String html;
    /**
     * When set it wins over html in onCreateView, so with both set the url is loaded.
     */
    private String url;

    private boolean hasHtml() {
        return html != null;
    }

    private boolean hasUrl() {
        return url != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        final WebView webView = (WebView) rootView;
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new LinkWebViewClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setInitialScale(0);
            webView.loadUrl(url);
        }
        else {
            // Colours the whole text #3e4446. If attachTo matched no html source, html is still
            // null and string concatenation makes the page show the word null.
            html = "<font color='#3e4446'>" + html + "</font>";

            // Alpha 1 out of 255 leaves the view almost fully transparent, so whatever lies behind
            // the fragment shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            // Loaded as data rather than from an address, so every link in it reaches handleUrl
            // with hasHtml true.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        return rootView;
    }

    /**
     * Stores the listener and picks content by its runtime type: AgreementActivity and the three
     * about-text hosts fill html, while AddCardActivity and PaymentAuthActivity fill url, all from
     * the PaymentManager and OfficeInfoRepository singletons. The checks are independent, so a
     * host matching none leaves both fields as they were.
     */
    public void attachTo(WebPageListener listener) {
        this.listener = listener;

        if (listener instanceof AgreementActivity) {
            html = PaymentManager.getInstance().getToken();
        }

        if (listener instanceof TaxiCompanyActivity || listener instanceof AuthStartFragment || listener instanceof PrivacyVersionUpdatedActivity) {
            html = OfficeInfoRepository.getInstance().getAboutText();
        }

        if (listener instanceof AddCardActivity) {
            url = PaymentManager.getInstance().getClientId();
        }

        if (listener instanceof PaymentAuthActivity) {
            url = PaymentManager.getInstance().getCardNumber();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks Google Play services to update the security provider before onCreateView loads
        // anything; both failure kinds are caught and ignored, so the fragment is still created
        // when Play services are missing or need repair.
        try {
            ProviderInstaller.installIfNeeded(getContext());
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {}
    }

    /**
     * Callbacks fired on the host by LinkWebViewClient; the host's class also decides the content
     * in attachTo.
     */
    public interface WebPageListener {
        void onPageLoaded();

        void onLoadError();
    }

    private class LinkWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        // Links inside local html are opened outside the web view
        private boolean handleUrl(String url) {
            // Returning true stops the WebView from navigating, so in local mode every link is
            // consumed, and one whose scheme matches no branch below is simply dropped. In url
            // mode, false lets the page follow its own links.
            if (hasHtml()) {
                Intent intent;

                // Prefix match, so https links take this branch too and go to whatever app handles
                // ACTION_VIEW for the address.
                if (url.startsWith("http")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else if (url.startsWith("mailto")) {
                    // Only the recipient of the mailto link is kept; the chooser lists apps that
                    // accept the message/rfc822 type.
                    MailTo mailTo = MailTo.parse(url);

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
                    intent.setType("message/rfc822");

                    startActivity(Intent.createChooser(intent, null));
                }
                else if (url.startsWith("tel:")) {
                    // The prefix check puts the index at 0, so the number is everything after the
                    // four characters of tel:, trimmed; tel: 123 gives 123. An empty number or a
                    // host that is not an AppCompatActivity means no call.
                    int indexOfColon = url.indexOf("tel:");
                    String phone = url.substring(indexOfColon + 4).trim();

                    if (getContext() instanceof AppCompatActivity) {
                        if (!phone.isEmpty()) {
                            PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                        }
                    }

                    return true;
                }
                else if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:")) {
                    try {
                        // Intent, market and callto links become intents. BROWSABLE is added and
                        // the explicit component and selector cleared, so only an activity
                        // accepting implicit browsable intents can receive it, and it starts only
                        // when the package manager resolves a default activity.
                        Intent intentFromUri = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intentFromUri != null) {
                            intentFromUri.addCategory(Intent.CATEGORY_BROWSABLE);
                            intentFromUri.setComponent(null);
                            intentFromUri.setSelector(null);

                            ResolveInfo resolveInfo = getContext().getPackageManager().resolveActivity(intentFromUri, PackageManager.MATCH_DEFAULT_ONLY);

                            if (resolveInfo != null) {
                                if (getContext() instanceof AppCompatActivity) {
                                    getContext().startActivity(intentFromUri);
                                }
                            }
                        }
                        else {
                            // Dial the number of a callto: link as a tel: one
                            String resultUrl = url.replace("callto:", "tel:");

                            if (resultUrl != null && !resultUrl.isEmpty() && resultUrl.startsWith("tel:")) {
                                int indexOfColon = url.indexOf("tel:");
                                String phone = resultUrl.substring(indexOfColon + 5).trim();

                                if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                    PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                                }
                            }
                        }
                    }
                    catch (URISyntaxException exception) {
                        Logger.getInstance().logException(exception);
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires for every finished load in both modes.
            super.onPageFinished(view, url);

            if (listener != null) {
                listener.onPageLoaded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This request-based overload runs for subresources as well as the main page, so a
            // failed image can raise onLoadError next to onPageLoaded; below API 23 it is not
            // called at all.
            super.onReceivedError(view, request, error);

            if (listener != null) {
                listener.onLoadError();
            }
        }
    }
}
