/*
 * Loads and plays a full-screen video ad for one media and slot ID. It requests an ad
 * configuration, turns its creatives into a priority-ordered list of AdAdapter objects and tries
 * them in turn until one loads. load starts an asynchronous AdLoader request, and its success path
 * runs handleResponse, which parses the JSON, builds adapters through createAdapters and starts
 * the first with requestAdapter. Adapter callbacks then either advance adapterIndex after a
 * failure or move state from LOADING to LOADED, PLAY and back to NOT_LOADED, recording log events
 * through eventRecorder and reporting outcomes to the Listener. setActivity must run before load,
 * because the loader reads context and the adapters read the activity reference.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.DebugFlags;
import jp.lorlevik.fluctsdk.internal.ErrorMapper;
import jp.lorlevik.fluctsdk.internal.SdkFlags;
import jp.lorlevik.fluctsdk.internal.fullscreen.creative.Creative;
import jp.lorlevik.fluctsdk.internal.fullscreen.creative.CreativeSource;
import jp.lorlevik.fluctsdk.internal.loader.AdLoader;
import jp.lorlevik.fluctsdk.internal.loader.AdLoaderFactory;
import jp.lorlevik.fluctsdk.internal.loader.AdResponse;
import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own AdAdapter callbacks, so each callback checks both state and that the calling
 * adapter is the one at adapterIndex before acting; callbacks from any other adapter are ignored.
 */
public class FullscreenVideoAd implements AdAdapter.AdAdapterCallback {
    /**
     * One load-and-play cycle: load moves NOT_LOADED to LOADING, a loaded adapter moves it to
     * LOADED, a started one to PLAY, and closing or failing returns it to NOT_LOADED so load can
     * run again.
     */
    public enum State {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY
    }

    /**
     * Every event built by buildEventBuilder is tagged with this REWARDED endpoint.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Static, so one value is shared by every instance for the life of the process; it stays null
     * until rememberSettings first runs.
     */
    public static Integer settingsHash = null; //アプリ起動中に状態を見てsettingが変化してないかチェックする

    /**
     * Application context taken in setActivity and passed to the loader factory in load, so it is
     * null if setActivity was not called first.
     */
    public Context context;
    /**
     * Held weakly so this object does not keep the activity alive; requestAdapter and play report
     * ILLEGAL_STATE once it has been cleared.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Null until handleResponse builds it; kept sorted by creative priority, lowest value first.
     */
    public List<AdAdapter> adapters;
    /**
     * Position of the adapter being tried or shown; -1 until handleResponse sets it to 0, and only
     * onAdapterFailedToLoad advances it.
     */
    public int adapterIndex;
    public final String mediaId;
    public final String slotId;
    /**
     * Taken from the loader result on success or failure, then attached to every later event by
     * buildEventBuilder.
     */
    public AdvertisingInfo adInfo;
    public State state;
    /**
     * Source of the test and debug modes used for logging and for building adapters.
     */
    public final FullscreenVideoSettings settings;
    public Listener listener;
    public AdLoaderFactory adLoaderFactory;
    /**
     * Stored by load, forwarded to each adapter and, when non-null, attached to every event.
     */
    public LorlevikAdRequestTargeting targeting;
    public final LogEventRecorder eventRecorder;
    public final LogEventDataProvider dataProvider;
    /**
     * Creative sources handed to AdConfigParser when the response is parsed.
     */
    public final List<CreativeSource> creatives;

    /**
     * Delegates to the full constructor with the process-wide SdkFlags instance.
     */
    public FullscreenVideoAd(
            @NonNull String mediaId,
            @NonNull String slotId,
            @NonNull FullscreenVideoSettings settings,
            @NonNull LogEventDataProvider dataProvider,
            @NonNull LogEventRecorder eventRecorder,
            @NonNull AdLoaderFactory adLoaderFactory,
            @NonNull List<CreativeSource> creatives
    ) {
        this(mediaId, slotId, settings, dataProvider, eventRecorder, adLoaderFactory, creatives, SdkFlags.getInstance());
    }

    public FullscreenVideoAd(
            @NonNull String mediaId,
            @NonNull String slotId,
            @NonNull FullscreenVideoSettings settings,
            @NonNull LogEventDataProvider dataProvider,
            @NonNull LogEventRecorder eventRecorder,
            @NonNull AdLoaderFactory adLoaderFactory,
            @NonNull List<CreativeSource> creatives,
            @NonNull SdkFlags flags
    ) {
        this.mediaId = mediaId;
        this.slotId = slotId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.eventRecorder = eventRecorder;
        // -1 marks that no adapter list exists yet.
        this.adapterIndex = -1;
        this.state = State.NOT_LOADED;
        this.creatives = creatives;

        this.adLoaderFactory = adLoaderFactory;
        // The pending flag is cleared before INIT is recorded, so only the first instance built
        // while it is set reports INIT with the ad network activation status.
        if (flags.isInitPending()) {
            flags.setInitPending(false);
            eventRecorder.addEvent(buildEventBuilder(FullscreenVideoLogEventBuilder.Event.INIT)
                    .setActivations(settings.getAdNetworkStatus())
                    .build());
        }
    }

    /**
     * Passes when debug flags are on or nothing has been remembered yet; otherwise the hash must
     * match. For example, after settings with hash 42 are remembered, passing settings whose hash
     * is 7 throws IllegalArgumentException naming both values.
     */
    public static void verifySettings(@NonNull FullscreenVideoSettings settings) {
        boolean ok = DebugFlags.enabled || settingsHash == null;
        // Reaching this check with ok false means settingsHash is non-null, so unboxing it for the
        // comparison cannot fail.
        if (!ok && settingsHash != settings.hashCode()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Different settings are not allowed. Expected hashCode is %d, Actual is %d.", settingsHash, settings.hashCode()));
        }
    }

    /**
     * Keeps only the first hash; later calls never overwrite it, even with different settings.
     */
    public static void rememberSettings(@NonNull FullscreenVideoSettings settings) {
        if (settingsHash == null) {
            settingsHash = settings.hashCode();
        }
    }

    /**
     * Verification runs first, so mismatching settings throw before anything could be remembered.
     */
    public static void verifyAndRemember(@NonNull FullscreenVideoSettings settings) {
        verifySettings(settings);
        rememberSettings(settings);
    }

    /**
     * Runs only from NOT_LOADED; calls while loading, loaded or playing return without effect. The
     * request runs on the shared AsyncTask thread pool, and its result arrives through the
     * listener set below.
     */
    public void load(LorlevikAdRequestTargeting tgt) {
        try {
            if (this.state != State.NOT_LOADED) {
                return;
            }
            // State changes before the request starts, so a second load call made before the
            // response arrives is ignored.
            this.state = State.LOADING;

            this.targeting = tgt;
            AdLoader loader = adLoaderFactory.createLoader(this.context, new MediaId(mediaId, slotId), tgt);
            loader.setRequestListener(new AdLoader.AdRequestListener() {
                @Override
                public void onSuccess(@NonNull AdResponse response, @NonNull AdLoader.AdRequestResult result) {
                    try {
                        // adInfo is assigned before handleResponse so that every event built while
                        // parsing and creating adapters carries it.
                        adInfo = result.getAdvertisingInfo();
                        handleResponse(response);
                    } catch (Exception e) {
                        // The crash is recorded before rethrowing, so it is logged even though the
                        // exception still reaches the caller.
                        logCrash(e);
                        throw e;
                    }
                }

                @Override
                public void onFailure(AdResponse response, Exception error, @NonNull AdLoader.AdRequestResult result) {
                    // Returning to NOT_LOADED lets the caller retry load.
                    state = State.NOT_LOADED;
                    adInfo = result.getAdvertisingInfo();

                    LorlevikErrorCode errorCode = ErrorMapper.map(response, error);

                    // A failure mapped to NO_ADS is logged as NO_CONTENT; any other mapped code is
                    // logged as FAILED_REQUEST.
                    FullscreenVideoLogEventBuilder.Event event =
                            errorCode == LorlevikErrorCode.NO_ADS
                                    ? FullscreenVideoLogEventBuilder.Event.NO_CONTENT
                                    : FullscreenVideoLogEventBuilder.Event.FAILED_REQUEST;

                    LogEventBuilder builder = buildEventBuilder(event)
                            .setErrorCode(errorCode);

                    // The exception text is attached only when an exception was supplied.
                    if (error != null) {
                        builder.setAdnwErrorCode(error.toString());
                    }

                    LogEvent baseEvent = builder.build();
                    eventRecorder.addEvent(baseEvent);
                    logDebug(baseEvent);

                    if (listener != null) {
                        listener.onFailedToLoad(mediaId, slotId, errorCode);
                    }
                }
            });
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Three exits fail the load: unparseable JSON, a config with no creatives, and no adapter
     * surviving construction. Each resets state to NOT_LOADED, records an event and reports
     * WRONG_CONFIGURATION; otherwise the first adapter is requested.
     */
    public final void handleResponse(@NonNull AdResponse response) {
        // Collects each non-null rewarded-video and video-interstitial class name from every
        // AdNetwork value, and hands the set to the parser.
        Set<String> adnwClassNames = new HashSet<>();
        for (AdNetwork adNetwork : AdNetwork.values()) {
            String rewardedClassName = adNetwork.getRewardedVideoClassName();
            if (rewardedClassName != null) {
                adnwClassNames.add(rewardedClassName);
            }
            String videoClassName = adNetwork.getVideoInterstitialClassName();
            if (videoClassName != null) {
                adnwClassNames.add(videoClassName);
            }
        }

        AdConfigParser parser = new AdConfigParser(settings, creatives, adnwClassNames);
        // Errors reported through this listener only record a CREATIVE_PARSE_ERROR event with the
        // offending JSON; here the load fails only if parse throws JSONException or yields no
        // creatives.
        parser.setParseErrorListener(new AdConfigParser.ParseErrorListener() {
            @Override
            public void onParseError(@NonNull JSONObject json, @NonNull Exception e) {
                LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                        .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                        .setCreativeJson(json)
                        .setStackTrace(Log.getStackTraceString(e))
                        .build();
                eventRecorder.addEvent(event);
                logDebug(event);
            }
        });

        AdConfig config;
        try {
            config = parser.parse(response.getJson());
        } catch (JSONException e) {
            this.state = State.NOT_LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setStackTrace(Log.getStackTraceString(e))
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onFailedToLoad(mediaId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        if (config.getCreatives().size() == 0) {
            this.state = State.NOT_LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onFailedToLoad(mediaId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // createAdapters drops creatives whose adapter cannot be built, so this list can be empty
        // even when the config had creatives.
        adapters = createAdapters(config);
        if (adapters.size() == 0) {
            this.state = State.NOT_LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onFailedToLoad(mediaId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        // Starts at the highest-priority adapter; REQUEST_LORLEVIK is recorded once, before the
        // first network request.
        adapterIndex = 0;
        AdAdapter targetAdapter = adapters.get(adapterIndex);
        LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_LORLEVIK)
                .setAdapter(targetAdapter)
                .setCreative(targetAdapter.getCreative())
                .build();
        eventRecorder.addEvent(event);
        logDebug(event);

        requestAdapter(adapters, adapterIndex);
    }

    /**
     * Builds one adapter per creative with the current activity. A creative whose adapter
     * constructor throws is logged as CREATIVE_PARSE_ERROR and left out, and the loop goes on.
     * Test and debug modes from settings are passed on only when the config does not override
     * them.
     */
    public List<AdAdapter> createAdapters(AdConfig config) {
        List<AdAdapter> adapters = new ArrayList<>();
        for (Creative creative : config.getCreatives()) {
            try {
                AdAdapter adapter = new AdAdapter(
                        creative,
                        activityRef.get(),
                        !config.isOverride() && settings.isTestMode(),
                        !config.isOverride() && settings.isDebugMode(),
                        this,
                        this.targeting
                );
                adapters.add(adapter);
            } catch (Throwable e) {
                // Unwraps an InvocationTargetException so that the logged error code and stack
                // trace come from the underlying exception.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }
                LogEvent event;
                // An AdnetworkCreativeParseException carries its own error code; any other failure
                // is logged as WRONG_CONFIGURATION.
                if (e instanceof AdnetworkCreativeParseException) {
                    event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) e).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                } else {
                    event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                }
                eventRecorder.addEvent(event);
                logDebug(event);
            }
        }

        // Orders adapters by ascending creative priority, so a creative with priority 1 is tried
        // before one with priority 5.
        Collections.sort(adapters, new Comparator<AdAdapter>() {
            @Override
            public int compare(AdAdapter lhs, AdAdapter rhs) {
                return lhs.getCreative().getPriority() < rhs.getCreative().getPriority() ? -1 : 1;
            }
        });

        return adapters;
    }

    /**
     * Starts loading the adapter at index; the result comes back through onAdapterLoaded or
     * onAdapterFailedToLoad. If the activity has been cleared, the load ends with ILLEGAL_STATE
     * and no further adapters are tried.
     */
    public void requestAdapter(List<AdAdapter> adapters, int index) {
        AdAdapter targetAdapter = adapters.get(index);
        Activity activity = activityRef.get();
        if (targetAdapter != null && activity != null) {
            targetAdapter.load(activity);
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                    .setCreative(targetAdapter.getCreative())
                    .setAdapter(targetAdapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);

        } else {
            this.state = State.NOT_LOADED;
            if (listener != null) {
                listener.onFailedToLoad(mediaId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
        }
    }

    /**
     * Every event starts here, so the media and slot IDs, data provider, adInfo and targeting are
     * attached the same way; adInfo is still null before the ad request returns.
     */
    public final FullscreenVideoLogEventBuilder buildEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                // ログ送信先のリソースIDを指定
                .setMediaId(new MediaId(mediaId, slotId))
                // UserIDとCampaign情報の指定
                .setDataProvider(dataProvider)
                // レスポンスに含まれる広告リクエスト場所の情報を指定
                .setAdInfo(adInfo);

        // ターゲティング情報指定
        if (this.targeting != null) {
            builder.setUserTargetingInfo(this.targeting);
        }

        return builder;
    }

    public final void logDebug(LogEvent event) {
        // Events reach logcat only when settings enable debug mode; callers record them either
        // way.
        if (!isDebugMode()) return;
        Log.d("[LorlevikSDK]", event.logMessage());
    }

    /**
     * Records a CRASH event with the stack trace; the public methods and callbacks call it before
     * rethrowing or swallowing an exception.
     */
    public final void logCrash(Exception e) {
        final LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(e))
                .build();
        eventRecorder.addEvent(event);
        logDebug(event);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Any exception is recorded as CRASH and then rethrown to the caller.
     */
    public boolean isReady() {
        try {
            // This is false while no adapter exists. Once they exist it reflects only the adapter
            // at adapterIndex, which is the one that loaded or was last tried.
            return adapters != null && !adapters.isEmpty() && adapters.get(adapterIndex).isReady();
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Does not check state itself and shows whichever adapter sits at adapterIndex. With no
     * adapters it reports NOT_READY, and with a cleared activity ILLEGAL_STATE; any thrown
     * exception is recorded and rethrown.
     */
    public void play() {
        try {
            if (adapters == null || adapters.isEmpty()) {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, slotId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }
            Activity activity = activityRef.get();
            if (activity == null) {
                if (listener != null) {
                    listener.onFailedToPlay(mediaId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }
            adapters.get(adapterIndex).show(activity);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    public boolean isTestMode() {
        return settings.isTestMode();
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    /**
     * Only the adapter currently being tried may finish the load; a late success from another
     * adapter, or one arriving after the state has moved on, is ignored.
     */
    @Override
    public void onAdapterLoaded(AdAdapter adapter) {
        try {
            if (state != State.LOADING || adapter != adapters.get(adapterIndex)) {
                return;
            }
            this.state = State.LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);

            if (listener != null) {
                listener.onLoaded(mediaId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterStarted(AdAdapter adapter) {
        try {
            if (state != State.LOADED || adapter != adapters.get(adapterIndex)) {
                return;
            }
            state = State.PLAY;
            if (adapter.getCreative().getType() == Creative.Type.ADNW) {
                new AdEventTracker().sendTrackingEvent(adapter.getCreative().getTrackingUrl());
            }
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onStarted(mediaId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * Accepted only while LOADED, which is before onAdapterStarted moves the state to PLAY;
     * nothing is recorded, and only the listener is told.
     */
    @Override
    public void onAdapterOpened(AdAdapter adapter) {
        if (state != State.LOADED || adapter != adapters.get(adapterIndex)) {
            return;
        }
        if (listener != null) {
            listener.onOpened(mediaId, slotId);
        }
    }

    /**
     * Tells the listener to grant the reward. State stays PLAY, so the close callback is still
     * accepted afterwards.
     */
    @Override
    public void onAdapterCompleted(AdAdapter adapter) {
        try {
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onShouldReward(mediaId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Returning to NOT_LOADED lets load run again, though adapters and adapterIndex keep their old
     * values until the next handleResponse replaces them.
     */
    @Override
    public void onAdapterClosed(AdAdapter adapter) {
        try {
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }
            this.state = State.NOT_LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onClosed(mediaId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Clicks count only while playing; the event is recorded without notifying the listener, and
     * exceptions are not rethrown.
     */
    @Override
    public void onAdapterClicked(AdAdapter adapter) {
        try {
            if (state != State.PLAY || adapter != adapters.get(adapterIndex)) {
                return;
            }
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * Drives the fallback: records FAILED_READY, then either requests the next adapter or, after
     * the last one, records NOFILL and reports NO_ADS. With three adapters, a failure at index 0
     * moves to 1, a failure at 1 moves to 2, and at 2 the test 3 - 1 <= 2 ends the load.
     */
    @Override
    public void onAdapterFailedToLoad(AdAdapter adapter, LorlevikErrorCode adnwErrorCode, String adnwErrorMessage) {
        try {
            if (state != State.LOADING || adapter != adapters.get(adapterIndex)) {
                return;
            }

            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(adnwErrorCode)
                    .setAdnwErrorCode(adnwErrorMessage)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);

            if (adapters.size() - 1 <= adapterIndex) { //終わり
                this.state = State.NOT_LOADED;
                LogEvent noFillEvent = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .setErrorCode(adnwErrorCode)
                        .setAdnwErrorCode(adnwErrorMessage)
                        .build();
                eventRecorder.addEvent(noFillEvent);
                logDebug(noFillEvent);
                if (listener != null) {
                    listener.onFailedToLoad(mediaId, slotId, LorlevikErrorCode.NO_ADS);
                }
                return;
            }
            // State stays LOADING, so the next adapter's callbacks pass the guard above.
            adapterIndex += 1;
            requestAdapter(adapters, adapterIndex);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    @Override
    public void onAdapterFailedToPlay(AdAdapter adapter, LorlevikErrorCode adnwErrorCode, String adnwErrorMessage) {
        try {
            if ((state != State.LOADED && state != State.PLAY) || adapter != adapters.get(adapterIndex)) {
                return;
            }
            this.state = State.NOT_LOADED;
            LogEvent event = buildEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(adnwErrorCode)
                    .setAdnwErrorCode(adnwErrorMessage)
                    .build();
            eventRecorder.addEvent(event);
            logDebug(event);
            if (listener != null) {
                listener.onFailedToPlay(mediaId, slotId, adnwErrorCode);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * Replaces the weak reference and stores the application context, which outlives the activity;
     * a null activity throws NullPointerException when its context is read.
     */
    public void setActivity(Activity activity) {
        this.setActivityRef(new WeakReference<>(activity));
        this.context = activity.getApplicationContext();
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * onFailedToLoad can come from the request, from parsing, from adapter creation, from a
     * cleared activity or from the end of the adapter list; onShouldReward follows a completion
     * during play.
     */
    public interface Listener {
        void onLoaded(String mediaId, String slotId);

        void onFailedToLoad(String mediaId, String slotId, LorlevikErrorCode errorCode);

        void onStarted(String mediaId, String slotId);

        void onOpened(String mediaId, String slotId);

        void onFailedToPlay(String mediaId, String slotId, LorlevikErrorCode errorCode);

        void onClosed(String mediaId, String slotId);

        void onShouldReward(String mediaId, String slotId);
    }
}
