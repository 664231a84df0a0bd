package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;

public class PromotionWebView extends NonClickableLayout implements BroadcastHub.BroadcastListener {

    private WebView webView;
    private Widget step;
    /**
     * Set once the redirect dismissal has fired, so later page loads, such as the about:blank
     * loaded during teardown, do nothing.
     */
    private boolean promotionDismissed;
    /**
     * Held weakly, so this view does not keep the listener alive.
     */
    private WeakReference<CtaButtonView.CtaListener> listenerRef;
    private PromotionStep2 promotion2;

    public PromotionWebView(final Context context, final PromotionStep2 promotion,final ElementProperties elementProperties, final Widget step, final CtaButtonView.CtaListener listener) {
       super(context, promotion);

       try {
           this.promotion2 = promotion;
           this.promotionDismissed = false;
           this.step = step;
           this.listenerRef = new WeakReference<CtaButtonView.CtaListener>(listener);

           final RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

           PromotionViewFactory.applyBackgroundStyle(this, viewParams, elementProperties);

           this.setClickable(true);

           this.createWebView(context);
           this.loadUrl();

           // Registration comes last, after the WebView exists, so a destroy broadcast always has
           // a WebView to tear down; a failure earlier in the constructor skips registration.
           BroadcastHub.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
       } catch (Exception e) {
           Logger.logError("Failed to create promotion");
       }
    }

    private void loadUrl() {
        final String url = this.getUrl();

        if (url != null) {
            String webUrl = url;
            if (!url.contains("http")) {
                webUrl = "http://" + url;
            }
            this.webView.loadUrl(webUrl);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(final Context context) {

        if (this.webView == null) {
            this.webView = new WebView(context);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (promotionDismissed) {
                        return;
                    }

                    Logger.logDebug("did finish loading url "+url);

                    if (step != null) {

                        String regex = step.getRedirectDismissRegex();

                        // String.matches needs the regex to match the whole URL, not just part of
                        // it.
                        if (regex != null && url.matches(regex)) {

                            final long promotionId = promotion2.getPromotionId();

                            if (listenerRef != null && listenerRef.get() != null) {
                                listenerRef.get().onCtaClicked(step.getCtaId(), "abbi://ok", promotionId);
                            }

                            BroadcastHub.getInstance().send("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                            promotionDismissed = true;
                        }
                    }
                }
            };

            final WebSettings webSettings = this.webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            this.webView.setWebViewClient(webViewClient);

            this.webView.setWebChromeClient(new WebChromeClient());

            RelativeLayout.LayoutParams fillParentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            webView.setLayoutParams(fillParentLayout);
            this.addView(webView);
        }
    }

    /**
     * The null check makes teardown run at most once.
     */
    private void destroyWebView() {
        if (this.webView != null) {
            try {
                this.webView.loadUrl("about:blank");
                this.webView.onPause();

                this.webView.removeAllViews();
                this.webView.destroyDrawingCache();
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            } finally {
                // Runs even if teardown throws, so the references are always dropped and the
                // broadcast listener is always removed.
                this.webView = null;
                this.listenerRef = null;
                BroadcastHub.getInstance().unregister(this);
            }
        }
    }

    /**
     * Returns the step's URI when a step was given, without checking for null; otherwise it scans
     * every component's widgets in the map's iteration order and returns the URI of the first with
     * type "url", or null if there is none.
     */
    private String getUrl() {

        if (this.step != null) {
            return this.step.getUri();
        }

        HashMap<Integer, ComponentData> canvas = promotion2.getCanvas();

        Iterator<ComponentData> iterator = canvas.values().iterator();

        while (iterator.hasNext()) {

            List<Widget> widgets = iterator.next().getWidgets();

            Iterator<Widget> iterator2 = widgets.iterator();

            while (iterator2.hasNext()) {

                Widget property = iterator2.next();

                if (property.getType().equals("url")) {
                    return property.getUri();
                }
            }
        }

        return null;
    }

    @Override
    public void onBroadcast(final String type, final Bundle message) {
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(type) && message != null) {
            // Other promotions broadcast the same type, so only a matching promotion_id destroys
            // this WebView.
            if (message.getLong("promotion_id") == promotion2.getPromotionId()) {
                this.destroyWebView();
            }
        }
    }
}
