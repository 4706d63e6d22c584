/*
 * Hosts one HTML ad in a WebView that sits as the only child of a FrameLayout, and passes messages
 * between the page and the app. The constructor builds the WebView with this handler's
 * WebViewClient and WebChromeClient, starts a global layout listener that checks the container's
 * children, and connects a VisibilityTracker to onViewabilityChanged. load renders the HTML, loads
 * it under ORIGIN_URL, adds the view at index 0 and starts tracking. Navigation from the page
 * reaches handleUrl, which sends lorlevik-scheme URIs to load results, mraid-scheme URIs to ad
 * events answered with JavaScript from jsCommandFactory, and other valid URLs to the Callback.
 * Trusted-origin errors, a failed load event or an altered view tree end in destroy, which runs
 * its teardown once.
 */
package jp.lorlevik.fluctsdk.internal.webview;

import android.net.Uri;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.webkit.WebViewFeature;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.webview.html.HtmlRenderer;
import jp.lorlevik.fluctsdk.internal.webview.mraid.AdEvent;
import jp.lorlevik.fluctsdk.internal.webview.mraid.JsCommand;
import jp.lorlevik.fluctsdk.internal.webview.mraid.JsCommandFactory;
import jp.lorlevik.fluctsdk.internal.visibility.ViewabilityInfo;
import jp.lorlevik.fluctsdk.internal.visibility.VisibilityTracker;

/**
 * Most members are public, and several are marked VisibleForTesting, so tests can drive the
 * callbacks directly without a live WebView.
 */
public class AdWebViewHandler {

    private static final String TAG = "LorlevikAdWebViewHandler";

    /**
     * An error fails the ad only when its URL string equals an entry here exactly; errors from any
     * other URL are only logged. This is a static mutable HashSet, so every handler in the process
     * shares it.
     */
    public static final Set<String> trustedOrigins = new HashSet<>();
    /**
     * Base URL for the rendered HTML, so the page's origin and relative references resolve against
     * this host, the same one as the trusted entry.
     */
    private static final String ORIGIN_URL = "https://pdn.adingo.jp";

    static {
        trustedOrigins.add("https://pdn.adingo.jp/p.js"); // javascript tag url
    }

    @NonNull public final String adId;
    @NonNull public final String slotId;
    @NonNull public final AdConfig config;
    @NonNull public final WebView webView;
    @NonNull public final JsCommandFactory jsCommandFactory;
    @NonNull public final FrameLayout container;
    @NonNull public final Callback callback;
    @NonNull public final Logger logger;
    @NonNull public final WebViewClient webViewClient;
    @NonNull public final HtmlRenderer htmlRenderer;
    @NonNull public final DeviceInfo deviceInfo;
    @NonNull public final UriResolver uriResolver;
    @NonNull public final FrameLayout.LayoutParams layoutParams;
    @NonNull public final VisibilityTracker viewabilityObserver;
    /**
     * Either size may be null here, but handleLoadSucceeded throws if either is still null when
     * the page reports success.
     */
    @Nullable public final Integer width;
    @Nullable public final Integer height;

    /**
     * Holding pixel size of {@link #width} or {@link #height}.
     */
    public final int widthPx, heightPx;

    /**
     * Set to STARTED by load and to DESTROYED by destroy; checkViewTreeIntact reads it to decide
     * how many children the container must hold.
     */
    public ViewState state = ViewState.INITIALIZED;

    /**
     * Supplies defaults for the injectable parts: a DensityConverter from the container's context,
     * and a UriResolver backed by Uri.parse. It passes nulls so the main constructor creates the
     * WebView provider, tracker and device info itself.
     */
    public AdWebViewHandler(@NonNull FrameLayout container,
                            @NonNull AdConfig config,
                            @NonNull String adId,
                            @NonNull String slotId,
                            @Nullable Integer width,
                            @Nullable Integer height,
                            @NonNull Callback callback,
                            @NonNull Logger logger,
                            @NonNull HtmlRenderer htmlRenderer) {

        this(
                container,
                config,
                adId,
                slotId,
                width,
                height,
                callback,
                logger,
                htmlRenderer,
                new DensityConverter(container.getContext()),
                new UriResolver() {
                    @Override
                    public Uri parse(String uri) {
                        return Uri.parse(uri);
                    }
                },
                null,
                null,
                null);
    }

    /**
     * The field initializers for chromeClient, layoutListener and viewabilityListener have already
     * run before this body, so they can be handed out here.
     */
    @VisibleForTesting
    public AdWebViewHandler(@NonNull FrameLayout container,
                     @NonNull AdConfig config,
                     @NonNull String adId,
                     @NonNull String slotId,
                     @Nullable Integer width,
                     @Nullable Integer height,
                     @NonNull Callback callback,
                     @NonNull Logger logger,
                     @NonNull HtmlRenderer htmlRenderer,
                     @NonNull DensityConverter converter,
                     @NonNull UriResolver uriResolver,
                     @Nullable WebViewProvider webViewProvider,
                     @Nullable VisibilityTracker visibilityTracker,
                     @Nullable DeviceInfo deviceInfo) {

        this.adId = adId;
        this.slotId = slotId;
        this.width = width;
        this.height = height;
        this.container = container;
        this.jsCommandFactory = new JsCommandFactory(converter);
        this.callback = callback;
        this.config = config;
        this.logger = logger;
        this.htmlRenderer = htmlRenderer;
        this.uriResolver = uriResolver;

        // Built before the provider below, which receives it; creating it later would give the
        // default provider a null client.
        this.webViewClient = createWebViewClient();

        {
            // Begin tracking illegal view modification
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            logger.info(TAG, "Start illegal webview changes watching...");
        }

        // A supplied provider replaces the default one, and the chromeClient and webViewClient are
        // then not passed to it here.
        final WebViewProvider provider;
        if (webViewProvider == null) {
            provider = new WebViewProvider(container.getContext(), chromeClient, webViewClient, logger);
        } else {
            provider = webViewProvider;
        }

        if (deviceInfo == null) {
            this.deviceInfo = new DeviceInfo(container.getContext());
        } else {
            this.deviceInfo = deviceInfo;
        }

        // widthPx is also sent to the renderer; both pixel sizes go into layoutParams, which load
        // uses when adding the view.
        this.widthPx = converter.toPixelsSafe(width);
        this.heightPx = converter.toPixelsCompat(height);
        this.layoutParams = AdViewDelegate.createLayoutParams(widthPx, heightPx);
        // Created after the pixel sizes are known and before the default tracker, which is built
        // around this view.
        this.webView = provider.create();

        if (visibilityTracker == null) {
            this.viewabilityObserver = new VisibilityTracker(webView);
        } else {
            this.viewabilityObserver = visibilityTracker;
        }

        // From here on, each tracker report reaches onViewabilityChanged.
        viewabilityObserver.setCallback(viewabilityListener);
    }

    /**
     * Returns at once once DESTROYED, so teardown and callback.destroyed happen only on the first
     * call. The state is set before the view is removed, so a layout check running afterwards
     * expects zero children and passes.
     */
    public void destroy() {
        if (state == ViewState.DESTROYED) {
            return;
        }
        state = ViewState.DESTROYED;

        viewabilityObserver.stop();

        // Guarded because destroy can run before load added the view, for example when the check
        // fails while INITIALIZED.
        if (container.indexOfChild(webView) >= 0) {
            container.removeView(webView);
        }

        // On API 19 and later the WebView is destroyed; on older releases it is only navigated to
        // a blank page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.destroy();
        } else {
            webView.loadUrl("about:blank");
        }

        // Removed after the view has left the container, so no later layout pass reruns the check
        // for this handler.
        container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        logger.info(TAG, "Stop illegal webview changes watching.");

        callback.destroyed();
    }

    /**
     * The check first requires an empty container while INITIALIZED. state then becomes STARTED
     * before addView, so later layout checks expect exactly one child: the WebView at index 0.
     */
    public void load() {
        checkViewTreeIntact();

        state = ViewState.STARTED;

        // The renderer gets the pixel width together with the raw width and height, the device
        // info and the logger; its output is loaded as HTML text.
        String html = htmlRenderer.render(
                adId,
                slotId,
                config,
                deviceInfo.getInfo(),
                widthPx,
                width,
                height,
                logger);

        // The page is loaded under ORIGIN_URL with no history URL, so its requests to the tag URL
        // can match trustedOrigins when they fail.
        webView.loadDataWithBaseURL(
                ORIGIN_URL,
                html,
                "text/html",
                "utf-8",
                null);

        // checkViewTreeIntact in STARTED requires the view to be the only child, at exactly this
        // index.
        container.addView(
                webView,
                0, // index
                layoutParams); // frame view layout

        // Tracking starts last, after the view is attached.
        viewabilityObserver.start();
    }

    /**
     * Handles a URL loaded by the ad.
     *
     * @param uri the event url from creative
     */
    public void handleUrl(@NonNull Uri uri) {
        logger.debug(TAG, String.format(Locale.ROOT, "onUrlCalled: %s", uri.toString()));

        String scheme = uri.getScheme();
        // "lorlevik" must match exactly, while "mraid" is compared ignoring case. Any other URI
        // reaches the callback only if URLUtil accepts it; otherwise it is dropped.
        if ("lorlevik".equals(scheme)) {
            handleInternalEvent(uri);
        } else if ("mraid".equalsIgnoreCase(scheme)) {
            handleAdEvent(uri);
        } else if (URLUtil.isValidUrl(uri.toString())) {
            // For example, an https link from the creative passes URLUtil and goes to the app,
            // while a URI with an unlisted custom scheme is dropped silently.
            callback.onUrlLoading(uri);
        }
    }

    /**
     * from must equal a trustedOrigins entry exactly. A null code, which the API 23 path gives
     * when the feature is missing, becomes -1; toWebErrorCode maps that to UNKNOWN through its
     * default branch.
     */
    public void handleWebError(String from, @Nullable Integer errorCode) {
        if (trustedOrigins.contains(from)) {
            final int code = errorCode == null ? -1 : errorCode;
            notifyFailed(toWebErrorCode(code));
        } else {
            logger.warn(
                    TAG, String.format(Locale.ROOT,
                            "Transmission error detected from %s. WebViewClientErrorCode: %d",
                            from, errorCode));
        }
    }

    /**
     * From a trusted origin, statuses under 400 map to null and are ignored; for example, 404
     * gives SERVER_ERROR and fails the ad.
     */
    public void handleHttpError(String from, int statusCode) {
        if (trustedOrigins.contains(from)) {
            LorlevikErrorCode code = toHttpErrorCode(statusCode);
            if (code == null) {
                return;
            }
            notifyFailed(code);
        } else {
            logger.warn(
                    TAG, String.format(Locale.ROOT, "Http error detected from %s. StatusCode: %d",
                            from, statusCode));
        }
    }

    @VisibleForTesting
    public void onViewabilityChanged(float visibleRatio, boolean isAppBackground, boolean isShown, boolean isDetached) {

        // Viewable needs the app in the foreground, the view shown and attached, and at least half
        // of it visible: a ratio of 0.5 counts, 0.49 does not.
        final boolean isViewable = !isAppBackground
                && isShown
                && !isDetached
                && visibleRatio >= 0.5f;

        // JavaScript is sent only after the page has registered the matching listener through
        // handleListener; the flags are cleared again on load success.
        if (viewableListened) {
            logger.debug(TAG, String.format(Locale.ROOT, "isViewable: %b", isViewable));
            evaluateJs(jsCommandFactory.viewable(isViewable));
        } else {
            logger.info(TAG, "isViewable has not listened yet.");
        }

        if (exposureListened) {
            // Stays 0 when the app is in the background or the view is hidden or detached.
            // Otherwise the ratio is scaled to a percentage, floored at 0, rounded and capped at
            // 100: 0.374 gives 37, and 1.2 gives 100.
            int exposurePercent = 0;

            if (!isAppBackground && isShown && !isDetached) {
                float ratio = Math.max(visibleRatio * 100.0f, 0.0f);
                exposurePercent = Math.min(Math.round(ratio), 100);
            }

            logger.debug(TAG, String.format(Locale.ROOT, "viewability: %d", exposurePercent));

            evaluateJs(jsCommandFactory.viewabilityPercent(exposurePercent));
        } else {
            logger.info(TAG, "viewability has not listened yet.");
        }
    }

    /**
     * Page console output goes to the logger at a level mapped from the console level; a null
     * message is ignored.
     */
    @VisibleForTesting
    public void handleConsoleMessage(@Nullable ConsoleMessage consoleMessage) {
        if (consoleMessage == null) {
            return;
        }

        Logger.LogLevel level = Logger.LogLevel.fromConsoleLevel(consoleMessage.messageLevel());
        logger.log(level, TAG, String.format(Locale.ROOT, "WebView: %s", consoleMessage.message()));
    }

    /**
     * Receives load results and requests from the ad.
     * {@link #destroyed()} is called at {@link AdWebViewHandler#destroy()}.
     */
    public interface Callback {
        void onUrlLoading(@NonNull Uri uri);
        void onLoaded();
        void onFailedToLoad(@NonNull LorlevikErrorCode code);
        void onVideoRequested(@NonNull String uri);
        void destroyed();
    }

    /**
     * Parses URL strings in handleOpen; a resolver that returns null makes handleOpen drop the
     * event.
     */
    public interface UriResolver {
        Uri parse(String uri);
    }

    /**
     * Mapper from http status codes to {@link LorlevikErrorCode}.
     */
    @Nullable
    @VisibleForTesting
    public static LorlevikErrorCode toHttpErrorCode(int code) {
        // Examples: 302 gives null, 400 gives BAD_REQUEST, and 401, 404 or 503 give SERVER_ERROR.
        if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
            return null;
        }
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            return LorlevikErrorCode.BAD_REQUEST;
        }
        return LorlevikErrorCode.SERVER_ERROR;
    }

    /**
     * @param code see {@link android.webkit.WebViewClient#onReceivedError(WebView, int, String, String)}
     */
    @VisibleForTesting
    @NonNull
    public static LorlevikErrorCode toWebErrorCode(int code) {
        // The labeled block lets the four network failures break out and share the LOAD_FAILED
        // return below, while every other code returns inside the switch; unlisted codes become
        // UNKNOWN.
        path: {
            switch (code) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    break path;

                case WebViewClient.ERROR_BAD_URL:
                    return LorlevikErrorCode.BAD_REQUEST;

                case WebViewClient.ERROR_TIMEOUT:
                    return LorlevikErrorCode.CONNECTION_TIMEOUT;

                default:
                    return LorlevikErrorCode.UNKNOWN;
            }
        }

        // ERROR_CONNECT
        // ERROR_HOST_LOOKUP
        // ERROR_IO
        // ERROR_FAILED_SSL_HANDSHAKE
        return LorlevikErrorCode.LOAD_FAILED;
    }

    /**
     * An unrecognised event that has a host still gets a command built from that host and
     * evaluated in the page. A recognised event goes to one of three handlers, and any other
     * AdEvent subtype throws.
     */
    public final void handleAdEvent(Uri uri) {
        AdEvent adEvent = AdEvent.from(uri);

        if (adEvent == null) {
            logger.warn(TAG, "Unsupported ad event detected.");

            if (uri.getHost() != null) {
                evaluateJs(jsCommandFactory.command(uri.getHost()));
            }
            return;
        }

        if (adEvent instanceof AdEvent.OpenUrlEvent) {
            handleOpen((AdEvent.OpenUrlEvent) adEvent);
        } else if (adEvent instanceof AdEvent.ListenerEvent) {
            handleListener((AdEvent.ListenerEvent) adEvent);
        } else if (adEvent instanceof AdEvent.PlayVideoEvent) {
            handleVideo((AdEvent.PlayVideoEvent) adEvent);
        } else {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }
    }

    /**
     * The host of a lorlevik URI names the result. FAILED goes to handleFailedEvent, which reads
     * the code query parameter; hosts that map to nothing are logged and ignored.
     */
    public final void handleInternalEvent(Uri uri) {
        LoadResult result = LoadResult.fromHost(uri.getHost());

        if (result == null) {
            logger.warn(TAG, "Unsupported internal event detected.");
            return;
        }

        switch (result) {
            case SUCCEEDED:
                handleLoadSucceeded();
                break;
            case FAILED:
                handleFailedEvent(uri);
                break;
            default:
                break;
        }
    }

    /**
     * Throws when either size is null, since the size commands need both. The listener flags are
     * cleared first, so viewability JavaScript waits until the page registers again. The size,
     * state and init commands then go out in order, then any current viewability snapshot, and
     * finally onLoaded.
     */
    public final void handleLoadSucceeded() {
        if (width == null || height == null) {
            throw new IllegalArgumentException("Anomaly pattern detected!");
        }

        resetViewability();
                // The snapshot may be null, in which case no initial viewability command is sent.
                final ViewabilityInfo current = viewabilityObserver.getVisibility();

        evaluateJs(jsCommandFactory.resize(width, height));
        evaluateJs(jsCommandFactory.setVisibleSize(width, height));
        evaluateJs(jsCommandFactory.setMaxSize(width, height));
        evaluateJs(jsCommandFactory.setState("default"));
        evaluateJs(jsCommandFactory.init(
                config.layoutWidth,
                config.layoutHeight,
                config.left,
                config.top,
                false));

        if (current != null) {
            evaluateJs(jsCommandFactory.viewability(current));
        }
        callback.onLoaded();
    }

    /**
     * Reset all viewability listening.
     */
    public final void resetViewability() {
        viewableListened = false;
        exposureListened = false;
    }

    /**
     * The code query parameter, which may be missing, is parsed and mapped by ErrorParser, and the
     * result fails and destroys the handler.
     */
    public final void handleFailedEvent(Uri uri) {
        LorlevikErrorCode error = ErrorParser.toErrorCode(
                ErrorParser.parseCode(uri.getQueryParameter("code")));
        notifyFailed(error);
    }

    /**
     * The add-listener command is evaluated for every listener event before the type check, so
     * unknown types get it too. Registering for viewable or exposure changes sets that flag and
     * resets the tracker; READY is answered at once.
     */
    public final void handleListener(AdEvent.ListenerEvent event) {
        AdEvent.ListenerEvent.ListenerType type = event.getType();
        evaluateJs(jsCommandFactory.command(JsCommand.ADD_EVENT_LISTENER.value));

        if (type == null) {
            logger.warn(TAG, "Unsupported event listener type detected.");
            return;
        }

        switch (type) {
            case VIEWABLE_CHANGE:
                viewableListened = true;
                viewabilityObserver.reset();
                break;
            case EXPOSURE_CHANGE:
                exposureListened = true;
                viewabilityObserver.reset();
                break;
            case READY:
                evaluateJs(jsCommandFactory.ready());
                break;
            default:
                break;
        }
    }

    /**
     * The parsed URL goes back through handleUrl, so a nested lorlevik or mraid URI is dispatched
     * again instead of being opened. The open command is evaluated only when a URI was parsed.
     */
    public final void handleOpen(AdEvent.OpenUrlEvent event) {
        Uri uri = null;

        String from = event.getUrl();
        if (from != null) {
            uri = uriResolver.parse(from);
        }

        if (uri == null) {
            logger.warn(TAG, "Invalid URL detected.");
            return;
        }

        handleUrl(uri);
        evaluateJs(jsCommandFactory.command(JsCommand.OPEN.value));
    }

    /**
     * The video URL is passed on unparsed; when it is missing, both the callback and the playVideo
     * command are skipped.
     */
    public final void handleVideo(AdEvent.PlayVideoEvent event) {
        String uri = event.getUrl();
        if (uri == null) {
            logger.warn(TAG, "Invalid video url detected.");
            return;
        }

        callback.onVideoRequested(uri);
        evaluateJs(jsCommandFactory.command(JsCommand.PLAY_VIDEO.value));
    }

    /**
     * The failure is reported before destroy runs, so onFailedToLoad comes before the destroyed
     * notification that it triggers.
     */
    public final void notifyFailed(@NonNull LorlevikErrorCode errorCode) {
        callback.onFailedToLoad(errorCode);
        destroy();
    }

    /**
     * Every navigation returns true, so the WebView never leaves the ad page itself and handleUrl
     * decides what happens. The request-based overloads throw below API 24 and 23, the levels
     * where the platform added them; older releases call the string-based ones.
     */
    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(Uri.parse(url));
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    handleUrl(request.getUrl());
                } else {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
                Integer code = null;
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)) {
                    code = error.getErrorCode();
                }
                // The request URL here can belong to a subresource as well as the main frame, so
                // only exact trusted matches fail the ad.
                handleWebError(request.getUrl().toString(), code);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw new IllegalStateException("Anomaly pattern detected!");
                }
                handleHttpError(request.getUrl().toString(), errorResponse.getStatusCode());
            }

            // Older releases deliver errors through this overload; its int code is never null.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleWebError(failingUrl, errorCode);
            }
        };
    }

    /**
     * Always returns true about confirmation dialog.
     */
    @VisibleForTesting
    public boolean confirmDialog(@NonNull JsResult result) {
        logger.warn(TAG, "Dialog prevented and confirmed.");
        // Confirming settles the dialog without showing any UI, and returning true tells the
        // WebView the dialog was handled.
        result.confirm();

        return true;
    }

    /**
     * Destroys this handler and throws when the container's children were changed from outside.
     */
    @VisibleForTesting
    public void checkViewTreeIntact() {
        // Examples: in STARTED, a container holding the WebView plus one extra view has two
        // children and fails; in INITIALIZED or DESTROYED, any child at all fails. The handler is
        // destroyed before the exception is thrown.
        boolean isValid;

        switch (state) {
            case STARTED:
                isValid = container.getChildCount() == 1
                        && container.indexOfChild(webView) == 0;
                break;
            case INITIALIZED:
            case DESTROYED:
                isValid = container.getChildCount() == 0
                        && container.indexOfChild(webView) == -1;
                break;
            default:
                throw new IllegalStateException("Anomaly state detected!");
        }

        if (!isValid) {
            destroy();
            throw new IllegalStateException("ViewTree has modified from outside.");
        }
    }

    /**
     * Added in the constructor and removed in destroy, so every global layout of the container's
     * tree reruns the check while the handler is live.
     */
    @VisibleForTesting
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onLayoutChanged();
        }
    };

    @VisibleForTesting
    public void onLayoutChanged() {
        checkViewTreeIntact();
    }

    /**
     * Set by handleListener when the page registers viewable or exposure listeners, and cleared by
     * resetViewability on load success; onViewabilityChanged sends JavaScript only while the
     * matching flag is set.
     */
    public boolean viewableListened = false;
    public boolean exposureListened = false;

    public final VisibilityTracker.Callback viewabilityListener = new VisibilityTracker.Callback() {
        @Override
        public void onVisibilityChanged(float visibleRatio, boolean isAppBackground, boolean isShown, boolean isDetached) {
            onViewabilityChanged(visibleRatio, isAppBackground, isShown, isDetached);
        }
    };

    /**
     * Passed to the default WebViewProvider. Console messages go to the logger, and alert, prompt,
     * confirm and before-unload dialogs are all confirmed without UI.
     */
    @VisibleForTesting
    public final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            handleConsoleMessage(consoleMessage);

            // Returning false leaves the WebView's own console handling in place as well.
            return false;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return confirmDialog(result);
        }
    };

    public enum ViewState {
        INITIALIZED,
        STARTED,
        DESTROYED
    }

    /**
     * The script is logged in full at debug level. On API 19 and later it runs through
     * evaluateJavascript with no result callback; older releases load it as a javascript: URL.
     */
    public final void evaluateJs(@NonNull String js) {
        logger.debug(TAG, String.format(Locale.ROOT, "JS: `%s`", js));

        if (supportsJsEvaluation()) {
            webView.evaluateJavascript(js, null);
        } else {
            final String jsWrapper = "javascript:%s";
            webView.loadUrl(String.format(jsWrapper, js));
        }
    }

    /**
     * Uses the same API 19 cutoff that destroy uses to choose between destroying and blanking the
     * view.
     */
    public final boolean supportsJsEvaluation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

}
