/*
 * Shows a partner crew type's content in a WebView under a top bar. The crew type comes from
 * CrewTypeManager at construction when its group is PARTNER or FRAME_PARTNER, or is given later
 * through setCrewType. Each refreshView call builds a new WebView through setupWebView and
 * createWebView, then loads either the partner frame URL (FRAME_PARTNER) or the partner HTML text
 * (PARTNER). Phone, mail, intent, market and callto links are caught by the WebViewClient and
 * handed to other apps. The top bar click and handleBackPressed follow one rule: a FRAME_PARTNER
 * page steps back through its history first, and otherwise the listener is told and the WebView is
 * removed.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.net.URISyntaxException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class TaxophoneWebView extends BaseView {

    /**
     * Root of the inflated layout; createWebView inserts the WebView into it and removeWebView
     * takes it out.
     */
    private ConstraintLayout rootLayout;
    private TopBarView topBarView;
    /**
     * Null until the first refreshView with a crew type; each refresh replaces it with a new
     * instance.
     */
    private WebView webView;

    /**
     * While this is null, refreshView builds nothing; the link, click and back handlers read its
     * group properties to choose what to do.
     */
    private CrewType crewType;
    private OnMenuBackListener listener;

    /**
     * Detaches the current WebView from the layout; the field keeps pointing at it until the next
     * refreshView.
     */
    private void removeWebView() {
        rootLayout.removeView(webView);
    }

    private WebView createWebView() {
        WebView webView = new WebView(getContext());
        // Zero width and height leave the size to the constraints set below, which stretch the
        // view from the top bar to the root edges.
        webView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Drops any WebView left by an earlier refresh so repeated refreshView calls do not stack
        // views in the layout.
        for (int i = 0, count = rootLayout.getChildCount(); i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof WebView) {
                rootLayout.removeView(child);
            }
        }
        // The fixed id lets the ConstraintSet below address the new view.
        webView.setId(R.id.web_view);

        // Index 1 places the WebView right after the first child of the inflated layout in child
        // order.
        rootLayout.addView(webView, 1);

        // Place the web view below the top bar and stretch it over the rest of the root layout
        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning after addView makes the set include the new view while keeping the constraints
        // of the other children.
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.web_view, ConstraintSet.TOP, R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.START, rootLayout.getId(), ConstraintSet.START, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.END, rootLayout.getId(), ConstraintSet.END, 0);
        constraintSet.connect(R.id.web_view, ConstraintSet.BOTTOM, rootLayout.getId(), ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);

        return webView;
    }

    public TaxophoneWebView(Context context) {
        super(context);
        initView();
    }

    public TaxophoneWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TaxophoneWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflation must come first, since setupTopBar and the root lookup find their views in the
     * inflated layout.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_taxophone_web_view, this, true);

        setupTopBar();

        rootLayout = findViewById(R.id.root);

        initCrewType();
    }

    /**
     * Takes the manager's selected type only when no type is set yet and its group is PARTNER or
     * FRAME_PARTNER; any other group leaves crewType null, so refreshView shows nothing until
     * setCrewType is called.
     */
    private void initCrewType() {
        if (crewType == null) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType != null) {
                CrewType.CrewGroupProperties groupProperties = selectedType.getGroupProperties();
                if (groupProperties != null && (groupProperties == CrewType.CrewGroupProperties.PARTNER || groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER)) {
                    crewType = selectedType;
                }
            }
        }
    }

    /**
     * Does nothing if the layout has no top_bar_view; otherwise clicks go to onTopBarClicked,
     * which handles back navigation.
     */
    private void setupTopBar() {
        topBarView = findViewById(R.id.top_bar_view);

        if (topBarView != null) {
            topBarView.setClickListener(this::onTopBarClicked);
            topBarView.setBackButtonState(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
            topBarView.refreshView();
        }
    }

    /**
     * Always starts from a new WebView, so settings and page history from a previous load do not
     * carry over.
     */
    private void setupWebView() {
        webView = createWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off Safe Browsing checks, which the API offers from Android O onward.
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are handled only for PARTNER and FRAME_PARTNER types; returning false lets
                // the WebView load the URL itself, while true means the link was handed off or
                // dropped.
                CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();

                if (groupProperties != null && (groupProperties == CrewType.CrewGroupProperties.PARTNER || groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER)) {
                    if (url != null && !url.isEmpty()) {
                        if (url.startsWith("tel:")) {
                            int pos = url.indexOf("tel:");
                            // Because the URL starts with "tel:", pos is 0, so "tel: +7 900 "
                            // yields "+7 900" after trim; an empty number dials nothing but still
                            // blocks the load.
                            final String phone = url.substring(pos + 4).trim();

                            if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                PhoneUtils.dial((AppCompatActivity) getContext(), phone);
                            }

                            return true;
                        } else if (url.startsWith("mailto")) {
                            MailTo mailTo = MailTo.parse(url);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Only the recipient is taken from the mailto link; the message/rfc822
                            // type asks for apps that handle mail, and the chooser lets the user
                            // pick one.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
                            intent.setType("message/rfc822");

                            if (getContext() instanceof AppCompatActivity) {
                                // Starts only when the view sits in an AppCompatActivity;
                                // otherwise the link is ignored but still not loaded.
                                getContext().startActivity(Intent.createChooser(intent, null));
                            }

                            return true;
                        } else if (url.startsWith("intent") || url.startsWith("market")) {
                            try {
                                // Parses the intent: or market: URI into an Intent;
                                // resolveActivity checks that some app accepts it before starting,
                                // so startActivity is not called when nothing could handle it.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    restrictToBrowsable(intent);
                                    PackageManager packageManager = getContext().getPackageManager();
                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                // A malformed URI is only logged; the method still returns true,
                                // so the WebView does not load it.
                                Logger.getInstance().logException(e);
                            }

                            return true;
                        } else if (url.startsWith("callto:")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    restrictToBrowsable(intent);
                                    PackageManager packageManager = getContext().getPackageManager();
                                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    if (info != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    } else {
                                        // No app handles "callto:", so dial the number as a "tel:" link
                                        String tempUrl = url.replace("callto:", "tel:");
                                        if (tempUrl != null && !tempUrl.isEmpty() && tempUrl.startsWith("tel:")) {
                                            // For "callto:123", tempUrl becomes "tel:123"; the
                                            // original url holds no "tel:", so pos is -1 and
                                            // substring(4) gives "123".
                                            int pos = url.indexOf("tel:");
                                            final String phone = tempUrl.substring(pos + 5).trim();

                                            if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                                PhoneUtils.dial((AppCompatActivity) getContext(), phone);
                                            }
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                Logger.getInstance().logException(e);
                            }

                            return true;
                        } else {
                            // Ordinary http and other links fall through here and load inside the
                            // WebView.
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * PARTNER closes at once; FRAME_PARTNER first walks back through the page history and closes
     * only when there is nothing left to go back to. Nothing happens without a listener or for
     * other group types.
     */
    private void onTopBarClicked(View view) {
        if (listener != null) {
            CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();

            if (groupProperties != null) {
                if (groupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onMenuBack();
                    removeWebView();
                } else if (groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        listener.onMenuBack();
                        removeWebView();
                    }
                }
            }
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, outside this WebView.
     */
    private void openUrl(String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        getContext().startActivity(intent);
    }

    /**
     * Adding CATEGORY_BROWSABLE and clearing component and selector means a parsed intent can only
     * reach activities that accept browsable intents, not an explicit component named in the
     * page's URI.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void refreshView() {
        // With no crew type nothing is built and the previous WebView, if any, stays as it is.
        if (crewType != null) {
            setupWebView();

            if (crewType.getName() != null) {
                topBarView.setTitle(crewType.getName());
            }

            if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                // FRAME_PARTNER loads a remote page with JavaScript, DOM storage and pinch zoom
                // without on-screen buttons, with caching off; setInitialScale(0) keeps the
                // WebView's default scaling.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);
                webView.loadUrl(crewType.getLinkToPartnerFrame());
            } else if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAppCacheEnabled(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Alpha 1 of 255 makes the background almost fully transparent white, so the
                // layout behind shows through the HTML.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");
                // The partner HTML string is rendered from memory as UTF-8 with a null base URL.
                webView.loadDataWithBaseURL(null, crewType.getPartnerInfo(), "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Returns true when the press was consumed: PARTNER closes the view, FRAME_PARTNER goes back
     * in history or closes. Returns false without a listener, when not displayed, or for other
     * groups, leaving the press to the caller.
     */
    public boolean handleBackPressed() {
        if (listener != null && isDisplayed()) {
            CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();
            if (groupProperties == CrewType.CrewGroupProperties.PARTNER) {
                listener.onMenuBack();
                removeWebView();
                return true;
            } else if (groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    listener.onMenuBack();
                    removeWebView();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (webView != null) {
            // Passing true clears the cache files on disk as well when the view leaves the window.
            webView.clearCache(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Opens the trimmed partner site link (PARTNER) or frame link (FRAME_PARTNER) in an outside
     * app; null or empty links are skipped.
     */
    public void openCrewLink() {
        if (crewType != null) {
            CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();

            if (groupProperties != null) {
                if (groupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    if (crewType.getLinkToPartnerSite() != null && !crewType.getLinkToPartnerSite().isEmpty()) {
                        openUrl(crewType.getLinkToPartnerSite().trim());
                    }
                } else if (groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (crewType.getLinkToPartnerFrame() != null && !crewType.getLinkToPartnerFrame().isEmpty()) {
                        openUrl(crewType.getLinkToPartnerFrame().trim());
                    }
                }
            }
        }
    }

    /**
     * Replaces the type chosen in initCrewType; it takes effect on the next refreshView or reload.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(OnMenuBackListener listener) {
        this.listener = listener;
    }

    public interface OnMenuBackListener {
        void onMenuBack();
    }

    /**
     * Loads the page again in a fresh WebView (the same as refreshView).
     */
    public void reload() {
        refreshView();
    }
}
