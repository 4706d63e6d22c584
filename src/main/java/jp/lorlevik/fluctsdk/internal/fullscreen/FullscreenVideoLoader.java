/*
 * Fetches the ad configuration for one ad unit and slot on a background executor, parses it into
 * an AdConfig and reports the result to a LoadListener together with the advertising info. Parsing
 * accepts only adapter class names that AdNetwork declares for rewarded video or video
 * interstitial, and parse, request and crash outcomes are all recorded through the
 * LogEventRecorder. The advertisingInfo field is written by the request callbacks and read by
 * createLogEventBuilder, so each outcome's events carry it. setListener must be called before
 * results arrive, or they are only logged.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.ErrorMapper;
import jp.lorlevik.fluctsdk.internal.SdkFlags;
import jp.lorlevik.fluctsdk.internal.loader.AdLoader;
import jp.lorlevik.fluctsdk.internal.loader.AdLoaderFactory;
import jp.lorlevik.fluctsdk.internal.loader.AdResponse;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenVideoLoader {

    public final static FullscreenVideoLogEventBuilder.EndpointType endpointType =
            FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    public final String adUnitId;
    public final String slotId;

    public final FullscreenVideoSettings settings;
    public final LogEventDataProvider dataProvider;
    public final LogEventRecorder logEventRecorder;
    /**
     * Creative sources handed to AdConfigParser on each parse.
     */
    public final List<Creatives.CreativeSource> creatives;

    public AdLoaderFactory adRequestFactory;

    /**
     * Null until a response or error arrives, and overwritten on each one.
     */
    public AdvertisingInfo advertisingInfo;

    public LoadListener listener;

    public FullscreenVideoLoader(String adUnitId, String slotId,
                          FullscreenVideoSettings settings,
                          LogEventDataProvider dataProvider,
                          LogEventRecorder logEventRecorder,
                          AdLoaderFactory adRequestFactory,
                          List<Creatives.CreativeSource> creatives) {
        // Uses the SdkFlags object returned by SdkFlags.getInstance().
        this(adUnitId, slotId, settings, dataProvider, logEventRecorder, adRequestFactory, creatives, SdkFlags.getInstance());
    }

    public FullscreenVideoLoader(String adUnitId, String slotId,
                          FullscreenVideoSettings settings,
                          LogEventDataProvider dataProvider,
                          LogEventRecorder logEventRecorder,
                          AdLoaderFactory adRequestFactory,
                          List<Creatives.CreativeSource> creatives,
                          SdkFlags sdkFlags) {
        this.adUnitId = adUnitId;
        this.slotId = slotId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
        this.creatives = creatives;
        this.adRequestFactory = adRequestFactory;

        // The flag is cleared before the event is recorded, so only a loader built while it reads
        // true records INIT with the settings' ad network status; later loaders sharing the same
        // flags skip it.
        if (sdkFlags.isFirstRun()) {
            sdkFlags.setFirstRun(false);
            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus())
                    .build();
            logEventRecorder.addEvent(logEvent);
        }
    }

    /**
     * Builds an AdLoader for this ad unit, slot and targeting, attaches the callbacks and runs it
     * on AsyncTask.THREAD_POOL_EXECUTOR. Setup failures are logged as CRASH and rethrown.
     */
    public void requestAds(LorlevikAdRequestTargeting targeting,
                    Context context) {
        try {
            final AdLoader adLoader;

            adLoader = adRequestFactory.create(
                    context,
                    new MediaId(adUnitId, slotId),
                    targeting);

            adLoader.setRequestListener(new AdLoader.AdRequestListener() {

                @Override
                public void onResponse(AdResponse response, AdLoader.AdRequestResult result) {
                    try {
                        // Assigned before parsing, so every event parseCreatives builds, and the
                        // listener call, carry this response's advertising info.
                        advertisingInfo = result.getAdvertisingInfo();

                        parseCreatives(response);
                    } catch (Exception exp) {
                        logException(exp);
                        throw exp;
                    }
                }

                @Override
                public void onError(AdResponse response, Exception e, AdLoader.AdRequestResult result) {
                    advertisingInfo = result.getAdvertisingInfo();

                    // An error mapped to NO_ADS is logged as NO_CONTENT and anything else as
                    // FAILED_REQUEST. The exception text is added as the network error code only
                    // when an exception exists.
                    final LorlevikErrorCode errorCode = ErrorMapper.toErrorCode(response, e);
                    final FullscreenVideoLogEventBuilder.Event event;
                    if (errorCode == LorlevikErrorCode.NO_ADS) {
                        event = FullscreenVideoLogEventBuilder.Event.NO_CONTENT;
                    } else  {
                        event = FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;
                    }
                    final LogEventBuilder logEventBuilder = createLogEventBuilder(event)
                            .setErrorCode(errorCode);

                    if (e != null) {
                        logEventBuilder.setAdnwErrorCode(e.toString());
                    }

                    final LogEvent logEvent = logEventBuilder.build();
                    logEventRecorder.addEvent(logEvent);
                    logEvent(logEvent);

                    if (listener != null) {
                        listener.onFailed(adUnitId, slotId, errorCode, advertisingInfo);
                    }
                }
            });

            adLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception exp) {
            logException(exp);
            throw exp;
        }
    }

    /**
     * Reports exactly one outcome when no exception escapes: WRONG_CONFIGURATION for unparseable
     * JSON or an empty creative list, otherwise onSucceeded with the whole config.
     */
    public final void parseCreatives(AdResponse response) {
        final Set<String> adapterSet = new HashSet<>();
        // Collects both class names of every AdNetwork, skipping nulls; the set collapses names
        // shared by several networks.
        for (AdNetwork adNetwork : AdNetwork.values()) {
            if (adNetwork.getRewardedVideoClassName() != null) {
                adapterSet.add(adNetwork.getRewardedVideoClassName());
            }
            if (adNetwork.getVideoInterstitialClassName() != null) {
                adapterSet.add(adNetwork.getVideoInterstitialClassName());
            }
        }

        final AdConfigParser parser = new AdConfigParser(settings, creatives, adapterSet);
        parser.setParseErrorListener(new AdConfigParser.ParseErrorListener() {
            @Override
            public void onParseError(JSONObject creativeJson, Exception e) {
                // Creative のパースに失敗した際にイベントを記録する
                final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setCreativeJson(creativeJson)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
                logEventRecorder.addEvent(logEvent);
                logEvent(logEvent);
            }
        });

        final AdConfig adConfig;
        try {
            // JSON errors are caught here; the per-creative errors reported through the listener
            // above are only logged.
            adConfig = parser.parse(response.getJson());
        } catch (JSONException e) {
            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setStackTrace(Log.getStackTraceString(e))
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onFailed(adUnitId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION, advertisingInfo);
            }

            return;
        }

        // クリエイティブが無ければエラー終了
        if (adConfig.getCreatives().size() == 0) {
            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logEvent(logEvent);

            if (listener != null) {
                listener.onFailed(adUnitId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION, advertisingInfo);
            }
            return;
        }

        // クリエイティブをログ記録
        final Creatives.Creative creative = adConfig.getCreatives().get(0);
        final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                .setCreative(creative)
                .build();
        logEventRecorder.addEvent(logEvent);
        logEvent(logEvent);

        if (listener != null) {
            listener.onSucceeded(adUnitId, slotId, adConfig, advertisingInfo);
        }
    }

    /**
     * Unlike the controller's builder, no targeting is attached, since the loader does not store
     * it.
     */
    public final FullscreenVideoLogEventBuilder createLogEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        return new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(adUnitId, slotId))
                .setDataProvider(dataProvider)
                .setAdInfo(advertisingInfo);
    }

    /**
     * Prints only in debug mode; callers have already passed the event to the recorder.
     */
    public final void logEvent(final LogEvent logEvent) {
        if (!isDebugMode()) {
            return;
        }

        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    public final void logException(Exception exp) {
        final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(exp))
                .build();
        logEventRecorder.addEvent(logEvent);
        logEvent(logEvent);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * onSucceeded is called only with a config that has at least one creative; onFailed gets
     * WRONG_CONFIGURATION for parse problems, or the ErrorMapper code for request errors.
     */
    public interface LoadListener {
        void onSucceeded(String adUnitId,
                         String slotId,
                         AdConfig adConfig,
                         AdvertisingInfo advertisingInfo);

        void onFailed(String adUnitId,
                      String slotId,
                      LorlevikErrorCode errorCode,
                      AdvertisingInfo advertisingInfo);
    }
}
