/*
 * Drives one native ad through request, rendering and teardown, and relays the outcome to the
 * caller's AdListener. load rejects the request early on several checks, otherwise starts an
 * AdLoader on the thread pool; LoaderCallback parses the response and builds a presenter, and
 * LoadListener forwards presenter results to the caller. renderView works only after onAdLoaded
 * has stored content and a presenter exists; it inflates views through NativeAdViewBuilder and
 * hands them to the presenter. The mutable fields are shared by these callbacks and feed every
 * event built by recordEvent, and destroy or a new load clears the per-ad part of them.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.internal.loader.AdLoader;
import jp.lorlevik.fluctsdk.internal.loader.AdLoaderFactory;
import jp.lorlevik.fluctsdk.internal.loader.AdResponse;
import jp.lorlevik.fluctsdk.internal.tracking.TrackingEvent;
import jp.lorlevik.fluctsdk.internal.tracking.TrackingEvent.TrackingEventType;
import jp.lorlevik.fluctsdk.internal.tracking.TrackingEventRecorder;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A controller for native ads
 */
public class NativeAdRouter implements TrackingEventRecorder {

    /**
     * Held weakly; once the context is collected, load and renderView report ILLEGAL_STATE instead
     * of proceeding.
     */
    public final WeakReference<Context> contextRef;

    public final AdLoaderFactory loaderFactory;
    public final AdPresenterFactory rendererFactory;

    public final MediaId mediaId;
    public final LorlevikViewBinder viewBinder;
    public final AdListener callback;

    public final AdEventTracker eventTracker;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder eventRecorder;

    public final PlayServicesChecker playServicesChecker;

    public final NativeAdViewBuilder viewBuilder;

    /**
     * Set on each response before the presenter is built and not cleared by resetState, so events
     * and no-fill handling after a reset still see the last parsed response.
     */
    public ParsedAdResponse adResponse;
    /**
     * Null until onResponse builds a presenter; while null, renderView reports NOT_READY and a new
     * load only cancels the pending task.
     */
    public AdPresenter renderer;
    /**
     * Taken from the presenter after a successful response; recordEvent prefers it over
     * adResponse.
     */
    public NativeAdInfo adInfo;
    public LorlevikNativeAdContent adContent;
    /**
     * One instance is reused by every presenter created by this router.
     */
    public final LoadListener loadListener = new LoadListener();
    public AdLoader loadTask;
    public AdvertisingInfo advertisingInfo;
    public LorlevikAdRequestTargeting targeting;

    /**
     * Builds the default collaborators; the event recorder gets the application context, the data
     * provider the given context.
     */
    public NativeAdRouter(Context context,
                   MediaId mediaId,
                   LorlevikViewBinder viewBinder,
                   AdListener callback) {
        this(context, mediaId, viewBinder, callback,
                new AdLoaderFactory(), new AdPresenterFactory(context), new AdEventTracker(),
                LogEventDataProvider.getInstance(context),
                LogEventRecorder.getInstance(context.getApplicationContext()),
                new PlayServicesChecker(),
                new NativeAdViewBuilder(viewBinder));
    }

    /**
     * Only the context is wrapped weakly; every other collaborator is stored as given.
     */
    public NativeAdRouter(Context context,
                   MediaId mediaId,
                   LorlevikViewBinder viewBinder,
                   AdListener callback,
                   AdLoaderFactory loaderFactory,
                   AdPresenterFactory rendererFactory,
                   AdEventTracker eventTracker,
                   LogEventDataProvider dataProvider,
                   LogEventRecorder eventRecorder,
                   PlayServicesChecker playServicesChecker,
                   NativeAdViewBuilder viewBuilder) {
        this.contextRef = new WeakReference<>(context);
        this.mediaId = mediaId;
        this.viewBinder = viewBinder;
        this.callback = callback;
        this.loaderFactory = loaderFactory;
        this.rendererFactory = rendererFactory;
        this.eventTracker = eventTracker;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        this.playServicesChecker = playServicesChecker;
        this.viewBuilder = viewBuilder;
    }

    /**
     * Checks run in a fixed order: child-directed targeting, context, view binder, then Play
     * services status; only the binder failure records an event. Example: a binder without TITLE
     * yields INVALID_TITLE and a BAD_REQUEST error whose message is NATIVE_AD_NOT_SET_TITLE.
     */
    public void load(LorlevikAdRequestTargeting targeting) {
        Context context = contextRef.get();

        // Requests that require child-directed treatment are rejected.
        if (targeting != null && ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs())) {
            callback.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY,
                    ErrorMessage.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY.getMessage()));
            return;
        }

        if (context == null) {
            callback.onFailedToLoad(
                    new LorlevikAdError(LorlevikErrorCode.ILLEGAL_STATE, ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
            return;
        }

        ValidationResult result = validateBinder(viewBinder);
        if (result != ValidationResult.VALID) {
            // Falls back to INTERNAL_ERROR for any non-VALID result without its own message.
            ErrorMessage publicError = ErrorMessage.INTERNAL_ERROR;
            switch (result) {
                case INVALID_TITLE:
                    publicError = ErrorMessage.NATIVE_AD_NOT_SET_TITLE;
                    break;
                case INVALID_MAINMEDIA:
                    publicError = ErrorMessage.NATIVE_AD_NOT_SET_MAINMEDIA;
                    break;
                default:
                    break;
            }
            callback.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.BAD_REQUEST, publicError.getMessage()));
            recordEvent(new TrackingEvent(TrackingEventType.FAILED_READY)
                    .setErrorCode(LorlevikErrorCode.BAD_REQUEST));
            return;
        }

        int playServicesStatus = playServicesChecker.getPlayServicesStatus(context);
        // Zero counts as available; any other status is put into the format message, so status 2
        // yields that message with 2 filled in.
        if (playServicesStatus != 0) {
            callback.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.ADVERTISING_ID_UNAVAILABLE,
                            String.format(Locale.ROOT,
                                    ErrorMessage.PLAY_SERVICES_UNAVAILABLE_FORMAT.getMessage(),
                                    playServicesStatus)
                    )
            );
            return;
        }

        // Devices below API 17 get LegacyCompat.prepare before the request starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LegacyCompat.prepare(context);
        }

        // Reloading after a renderer exists calls destroy first. That records DESTROY, cancels the
        // earlier task, destroys the old renderer and clears its content before the new request
        // starts. Without a renderer, a request still in flight is cancelled.
        if (renderer != null) {
            destroy();
        } else {
            cancelLoad();
        }

        // Stored before the loader is created so the CRASH event and every later event carry the
        // targeting.
        this.targeting = targeting;
        try {
            loadTask = loaderFactory.create(context, mediaId, viewBinder, targeting);
            loadTask.setListener(new LoaderCallback());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            recordEvent(new TrackingEvent(TrackingEventType.CRASH)
                    .setStackTrace(Log.getStackTraceString(e)));
            LorlevikInternalLog.d("NativeAdRouter", e.toString());
            throw e;
        }
    }

    /**
     * The presenter receives the root view before binding so the clickable views and image loads
     * registered afterwards apply to it. Icon and AdChoices images load only when both the view
     * and the URL exist; the main image loads only for IMAGE ads.
     */
    public View renderView(ViewGroup viewGroup) {
        if (adContent == null || renderer == null) {
            callback.onFailedToRender(
                    new LorlevikAdError(LorlevikErrorCode.NOT_READY, ErrorMessage.NOT_READY.getMessage()));
            return null;
        }
        Context context = contextRef.get();
        if (context == null) {
            callback.onFailedToRender(
                    new LorlevikAdError(LorlevikErrorCode.ILLEGAL_STATE, ErrorMessage.CONTEXT_UNAVAILABLE.getMessage()));
            return null;
        }

        View rootView = viewBuilder.createView(viewGroup, context, adContent.getAdType(), LayoutInflater.from(context));
        renderer.setAdView(rootView);
        viewBuilder.prepareViews();
        viewBuilder.bindRequiredViews(adContent);
        viewBuilder.bindOptionalViews(adContent);

        // Registered without a null check because load rejects binders lacking TITLE.
        renderer.registerClickableView(viewBuilder.getTitleView());
        if (viewBuilder.getIconView() != null && adContent.getIconURL() != null) {
            renderer.loadImage(adContent.getIconURL(), viewBuilder.getIconView(), NativeAdViewBuilder.ImageType.ICON);
        }
        if (viewBuilder.getDescriptionView() != null) {
            renderer.registerClickableView(viewBuilder.getDescriptionView());
        }
        if (viewBuilder.getActionView() != null) {
            renderer.registerClickableView(viewBuilder.getActionView());
        }
        if (viewBuilder.getAdchoiceView() != null && adContent.getAdchoiceURL() != null) {
            renderer.loadImage(adContent.getAdchoiceURL(), viewBuilder.getAdchoiceView(), NativeAdViewBuilder.ImageType.ADCHOICE);
        }
        if (adContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
            renderer.loadImage(adContent.getMainImageURL(), viewBuilder.getMainImageView(), NativeAdViewBuilder.ImageType.MAIN_IMAGE);
        }

        return rootView;
    }

    /**
     * DESTROY is recorded first, while adInfo is still set, so the event carries the ad being torn
     * down; the state is cleared only after the task is cancelled and the presenter destroyed.
     */
    public void destroy() {
        recordEvent(new TrackingEvent(TrackingEventType.DESTROY));
        cancelLoad();
        releaseRenderer();
        resetState();
    }

    /**
     * Leaves the field set; resetState is what nulls it.
     */
    public final void releaseRenderer() {
        if (renderer != null) {
            renderer.destroy();
        }
    }

    /**
     * Renderer, content, task and the renderer's adInfo are cleared, so a new request's events do
     * not carry the previous ad's info. The parsed response, advertising info and targeting stay.
     */
    public final void resetState() {
        renderer = null;
        adContent = null;
        loadTask = null;
        adInfo = null;
    }

    /**
     * Adds the shared context to every event. Only one of adInfo or adResponse is attached, adInfo
     * winning when both exist; targeting is added only when a request has stored it.
     */
    @Override
    public void recordEvent(final TrackingEvent builder) {
        builder
                .setMediaId(mediaId)
                .setDataProvider(dataProvider)
                .setAdInfo(advertisingInfo)
                .setViewBinder(viewBinder);

        if (adInfo != null) {
            builder.setNativeAdInfo(adInfo);
        } else if (adResponse != null) {
            builder.setAdResponse(adResponse);
        }

        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }

        eventRecorder.addEvent(builder.build());
    }

    /**
     * Passes true so a running task may be interrupted; the field is not cleared here, so a
     * repeated call cancels the same task again.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Does nothing until a response has been parsed, so failures before any parse neither send
     * URLs nor record NOFILL. Each no-ad impression URL is sent once per call, in list order,
     * before the NOFILL event.
     */
    public final void handleNoFill() {
        if (adResponse == null) {
            return;
        }

        for (String urlStr : adResponse.getNoAdImpressionUrls()) {
            eventTracker.sendTrackingEvent(urlStr);
            LorlevikInternalLog.d("NativeAdRouter", "send no ad impression. URL is " + urlStr);
        }

        recordEvent(new TrackingEvent(TrackingEventType.NOFILL)
                .setErrorCode(LorlevikErrorCode.NO_ADS));
    }

    /**
     * Callback for ad loading and rendering
     */
    public interface AdListener {
        void onLoaded(LorlevikNativeAdContent adContent);

        void onFailedToLoad(LorlevikAdError error);

        void onFailedToRender(LorlevikAdError error);

        void onClicked();

        void onLoggingImpression();
    }

    /**
     * result of validation
     */
    public enum ValidationResult {
        VALID,
        INVALID_TITLE,
        INVALID_MAINMEDIA,
    }

    /**
     * TITLE is checked first, so a binder missing both elements reports INVALID_TITLE.
     */
    public final ValidationResult validateBinder(LorlevikViewBinder viewBinder) {
        if (!viewBinder.hasElement(LorlevikViewBinder.Element.TITLE)) {
            return ValidationResult.INVALID_TITLE;
        }
        if (!viewBinder.hasElement(LorlevikViewBinder.Element.MAIN_MEDIA)) {
            return ValidationResult.INVALID_MAINMEDIA;
        }
        return ValidationResult.VALID;
    }

    /**
     * Receives events from the ad presenter
     */
    public class LoadListener implements AdPresenter.AdListener {
        /**
         * Stops pending downloads, runs no-fill handling, then reports the presenter's error code
         * with the DOWNLOAD_FAILED message through onFailedToRender.
         */
        @Override
        public void onRenderFailed(LorlevikErrorCode errorCode) {
            if (renderer != null) {
                renderer.cancelDownloads();
            }
            handleNoFill();
            callback.onFailedToRender(
                    new LorlevikAdError(errorCode, ErrorMessage.DOWNLOAD_FAILED.getMessage()));
        }

        @Override
        public void onRendered() {
            // The presenter's own rendered signal is passed back to it, guarded in case the router
            // was reset meanwhile.
            if (renderer != null) {
                renderer.notifyRendered();
            }
        }

        @Override
        public void onClicked() {
            callback.onClicked();
        }

        @Override
        public void onLoggingImpression() {
            callback.onLoggingImpression();
        }

        @Override
        public void onFailedToLoad(LorlevikAdError error) {
            handleNoFill();
            callback.onFailedToLoad(error);
        }

        /**
         * Content is stored before notifying so a renderView call made inside onLoaded finds it.
         */
        @Override
        public void onAdLoaded(LorlevikNativeAdContent adContent) {
            NativeAdRouter.this.adContent = adContent;
            callback.onLoaded(adContent);
        }
    }

    /**
     * Receives the result of the ad request made by AdLoader
     */
    public class LoaderCallback implements AdLoader.AdRequestListener {
        /**
         * Advertising info and the parsed response are stored before the presenter is built, so
         * no-fill handling and events on the failure paths can use them. A null presenter means no
         * fill and gives NO_ADS; a JSON parse failure records FAILED_MAKE_AD_CONFIG and reports
         * WRONG_CONFIGURATION with the internal-error message.
         */
        @Override
        public void onResponse(AdResponse response, AdLoader.AdRequestResult result) {
            try {
                advertisingInfo = result.getAdvertisingInfo();
                // The body is parsed here and again by the presenter factory; a parse failure in
                // either ends in the JSONException branch.
                adResponse = new ParsedAdResponse(response.getBody());
                renderer = rendererFactory.create(response.getBody(), NativeAdRouter.this, dataProvider);
                if (renderer == null) {
                    // No fill
                    handleNoFill();
                    callback.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.NO_ADS, ErrorMessage.NO_ADS.getMessage()));
                    return;
                }
            } catch (JSONException e) {
                handleNoFill();
                recordEvent(new TrackingEvent(TrackingEventType.FAILED_MAKE_AD_CONFIG)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setStackTrace(Log.getStackTraceString(e)));
                callback.onFailedToLoad(new LorlevikAdError(LorlevikErrorCode.WRONG_CONFIGURATION, ErrorMessage.INTERNAL_ERROR.getMessage()));
                return;
            }

            // adInfo is captured before REQUEST_LORLEVIK is recorded so that event carries the native
            // ad info, and before load so later presenter events do too.
            adInfo = renderer.getNativeAdInfo();
            recordEvent(new TrackingEvent(TrackingEventType.REQUEST_LORLEVIK));
            renderer.load(loadListener);
        }

        /**
         * The code comes from ErrorMapper. When the mapper gives no message and a response exists,
         * the body's "messages" string is used, or the internal-error message if the body is not
         * JSON or lacks that key; with no response and no mapped message, the error carries a null
         * message.
         */
        @Override
        public void onError(AdResponse response, Exception e, AdLoader.AdRequestResult result) {
            advertisingInfo = result.getAdvertisingInfo();
            LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(response, e);

            String publicError = ErrorMapper.toMessage(errorCode);

            // Recorded before the public message is resolved, so the event carries only the code
            // and stack trace.
            recordEvent(new TrackingEvent(TrackingEventType.FAILED_REQUEST)
                    .setErrorCode(errorCode)
                    .setStackTrace(Log.getStackTraceString(e)));

            if (response != null && publicError == null) {
                try {
                    publicError = new JSONObject(response.getBody()).getString("messages");
                } catch (JSONException e1) {
                    publicError = ErrorMessage.INTERNAL_ERROR.getMessage();
                }
            }
            callback.onFailedToLoad(new LorlevikAdError(errorCode, publicError));
        }
    }
}
