/*
 * Runs a priority-ordered waterfall of ad adapters for one ad unit and slot. It builds adapters
 * from an AdConfig's creatives, loads them one at a time and moves to the next adapter when one
 * fails, until one loads or none are left. Adapter callbacks then move a shared PlayState and are
 * passed on to a FullscreenVideoListener, and each step is recorded through the LogEventRecorder.
 * setActivity must come before startLoading, and startLoading before show, because adapters are
 * only built and loaded while an Activity is reachable. Each callback is acted on only when its
 * adapter is adapters.get(currentIndex) and the state matches, so late or stray callbacks are
 * dropped.
 */
package jp.lorlevik.fluctsdk.internal.fullscreen;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.loader.TrackingClient;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class FullscreenVideoController implements AdAdapter.AdAdapterCallback {

    /**
     * Endpoint type stamped on every log event that createLogEventBuilder produces.
     */
    public final static FullscreenVideoLogEventBuilder.EndpointType endpointType = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Transitions: loadAdapter sets LOADING, onAdapterLoaded sets LOADED and onAdapterStarted sets
     * PLAY. onAdapterClosed, onAdapterFailedToPlay, and a load failure on the last adapter return
     * it to NOT_LOADED.
     */
    public enum PlayState {
        NOT_LOADED,
        LOADING,
        LOADED,
        PLAY,
    }

    public final String adUnitId;
    public final String slotId;

    public final LogEventRecorder logEventRecorder;
    public final LogEventDataProvider dataProvider;
    public final FullscreenVideoSettings settings;

    public LorlevikAdRequestTargeting targeting;
    public AdvertisingInfo advertisingInfo;

    public final AdapterFactory adapterFactory;

    public final TrackingClient trackingClient;

    /**
     * Null until startLoading runs, then sorted by ascending creative priority; it can be shorter
     * than the config's creative list when some adapters failed to build.
     */
    public List<AdAdapter> adapters;
    /**
     * Held weakly, so the Activity can still be collected while the controller lives; every use
     * checks both for a null reference and for a cleared referent.
     */
    public WeakReference<Activity> activityRef;

    /**
     * -1 until startLoading succeeds, then the position of the adapter being loaded or shown;
     * callbacks from any other adapter are ignored.
     */
    public int currentIndex;

    public FullscreenVideoListener listener;

    public PlayState state;

    public FullscreenVideoController(String adUnitId,
                              String slotId,
                              FullscreenVideoSettings settings,
                              LorlevikAdRequestTargeting targeting,
                              LogEventDataProvider dataProvider,
                              LogEventRecorder logEventRecorder,
                              AdvertisingInfo advertisingInfo,
                              FullscreenVideoListener listener,
                              AdapterFactory adapterFactory,
                              TrackingClient client) {
        this.adUnitId = adUnitId;
        this.slotId = slotId;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
        this.advertisingInfo = advertisingInfo;

        currentIndex = -1;
        state = PlayState.NOT_LOADED;

        this.listener = listener;
        this.adapterFactory = adapterFactory;
        this.trackingClient = client;
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    public void setActivity(Activity activity) {
        setActivityRef(new WeakReference<>(activity));
    }

    /**
     * Returns an empty list when no Activity is reachable. Test and debug mode are passed to the
     * factory only for non-fallback configs. A creative whose adapter cannot be built is logged as
     * CREATIVE_PARSE_ERROR and skipped, so the remaining creatives are still tried.
     */
    public List<AdAdapter> createAdapters(AdConfig config) {
        List<AdAdapter> list = new ArrayList<>();

        if (activityRef == null) {
            return list;
        }

        Activity activity = activityRef.get();
        if (activity == null) {
            return list;
        }

        for (Creatives.Creative creative : config.getCreatives()) {
            try {
                list.add(adapterFactory.create(creative, activity,
                        !config.isFallback() && settings.isTestMode(),
                        !config.isFallback() && settings.isDebugMode(),
                        this,
                        targeting));
            } catch (Throwable e) {
                // A failure raised inside a reflectively invoked constructor or method arrives
                // wrapped, so its cause is unwrapped before it is classified and its stack trace
                // logged.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException) e).getTargetException();
                }

                final LogEvent logEvent;

                // A creative parse failure carries its own error code; any other throwable is
                // reported as WRONG_CONFIGURATION.
                if (e instanceof AdnetworkCreativeParseException) {
                    logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(((AdnetworkCreativeParseException) e).errorCode)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                } else  {
                    logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CREATIVE_PARSE_ERROR)
                            .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                            .setCreative(creative)
                            .setStackTrace(Log.getStackTraceString(e))
                            .build();
                }
                logEventRecorder.addEvent(logEvent);
                logDebug(logEvent);
            }
        }
        // Lower priority values sort first and are therefore loaded first; for example priorities
        // 3, 1, 2 are loaded in the order 1, 2, 3.
        Collections.sort(list, new Comparator<AdAdapter>() {
            @Override
            public int compare(AdAdapter o1, AdAdapter o2) {
                return o1.getCreative().getPriority() < o2.getCreative().getPriority() ? -1 : 1;
            }
        });

        return list;
    }

    /**
     * There are two early failures, both reported as WRONG_CONFIGURATION: the config has no
     * creatives (FAILED_MAKE_AD_CONFIG), or no adapter could be built (FAILED_MAKE_ADAPTERS).
     * Otherwise loading starts at index 0, and its outcome arrives later through the
     * AdAdapterCallback methods.
     */
    public void startLoading(AdConfig config) {
        if (config.getCreatives().size() == 0) {
            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_AD_CONFIG)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onFailedToLoad(adUnitId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        adapters = createAdapters(config);
        if (adapters.size() == 0) {
            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_MAKE_ADAPTERS)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onFailedToLoad(adUnitId, slotId, LorlevikErrorCode.WRONG_CONFIGURATION);
            }
            return;
        }

        currentIndex = 0;
        loadAdapter(adapters, currentIndex);
    }

    /**
     * Shows the current adapter. It reports NOT_READY while no adapter exists and ILLEGAL_STATE when
     * the Activity is gone. Any exception is recorded as CRASH and rethrown.
     */
    public void show() {
        try {
            if (adapters == null || adapters.isEmpty()) {
                if (listener != null) {
                    listener.onFailedToPlay(adUnitId, slotId, LorlevikErrorCode.NOT_READY);
                }
                return;
            }

            if (activityRef == null) {
                if (listener != null) {
                    listener.onFailedToPlay(adUnitId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }

            Activity activity = activityRef.get();
            if (activity == null) {
                if (listener != null) {
                    listener.onFailedToPlay(adUnitId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
                }
                return;
            }

            // PlayState is not checked here, so this shows whatever adapter currentIndex points
            // at; isAdapterReady is the way to ask first. onOpened and onStarted reach the
            // listener later through the adapter callbacks.
            adapters.get(currentIndex).show(activity);
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * False while no adapters exist; otherwise the answer comes from the current adapter. Any
     * exception is logged as CRASH and rethrown.
     */
    public boolean isAdapterReady() {
        try {
            return adapters != null && !adapters.isEmpty() && adapters.get(currentIndex).isReady();
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    public boolean isDebugMode() {
        return settings.isDebugMode();
    }

    /**
     * Fails with ILLEGAL_STATE when the Activity is gone or the list slot is null, and in that
     * case the state is left unchanged.
     */
    public void loadAdapter(List<AdAdapter> adapterList, int index) {
        if (activityRef == null) {
            if (listener != null) {
                listener.onFailedToLoad(adUnitId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }

        AdAdapter adapter = adapterList.get(index);
        Activity activity = activityRef.get();

        if (adapter == null || activity == null) {
            if (listener != null) {
                listener.onFailedToLoad(adUnitId, slotId, LorlevikErrorCode.ILLEGAL_STATE);
            }
            return;
        }

        // The state must be LOADING before load is called, so that a load callback fired
        // synchronously from inside load still passes the LOADING check in onAdapterLoaded or
        // onAdapterFailedToLoad.
        state = PlayState.LOADING;
        adapter.load(activity);

        final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.REQUEST_ADNW)
                .setCreative(adapter.getCreative())
                .setAdapter(adapter)
                .build();
        logEventRecorder.addEvent(logEvent);
        logDebug(logEvent);
    }

    /**
     * Every event is stamped with the endpoint, a MediaId from adUnitId and slotId, the data
     * provider, the targeting and the current advertising info.
     */
    public final FullscreenVideoLogEventBuilder createLogEventBuilder(FullscreenVideoLogEventBuilder.Event event) {
        FullscreenVideoLogEventBuilder builder = new FullscreenVideoLogEventBuilder(endpointType, event)
                .setMediaId(new MediaId(adUnitId, slotId))
                .setDataProvider(dataProvider)
                .setUserTargetingInfo(targeting)
                .setAdInfo(advertisingInfo);

        if (targeting != null) {
            builder.setUserTargetingInfo(targeting);
        }

        return builder;
    }

    /**
     * Only prints to logcat in debug mode; callers have already handed the event to the recorder
     * either way.
     */
    public final void logDebug(final LogEvent logEvent) {
        if (!isDebugMode()) {
            return;
        }

        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

    public final void logCrash(Exception ex) {
        final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CRASH)
                .setStackTrace(Log.getStackTraceString(ex))
                .build();
        logEventRecorder.addEvent(logEvent);
        logDebug(logEvent);
    }


    /**
     * Logs FAILED_READY, then either ends the waterfall or loads the next adapter. With 3
     * adapters, a failure at index 0 gives 2 <= 0, which is false, so index 1 loads; a failure at
     * index 2 gives 2 <= 2, so the state becomes NOT_LOADED, NOFILL is logged and the listener
     * gets NO_ADS.
     */
    @Override
    public void onAdapterFailedToLoad(AdAdapter adapter, LorlevikErrorCode code, String adnwErrorCode) {
        try {
            if (state != PlayState.LOADING ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(code)
                    .setAdnwErrorCode(adnwErrorCode)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (adapters.size() - 1 <= currentIndex) {
                state = PlayState.NOT_LOADED;

                logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.NOFILL)
                        .setCreative(adapter.getCreative())
                        .setAdapter(adapter)
                        .setErrorCode(code)
                        .setAdnwErrorCode(adnwErrorCode)
                        .build();
                logEventRecorder.addEvent(logEvent);
                logDebug(logEvent);

                if (listener != null) {
                    listener.onFailedToLoad(adUnitId, slotId, LorlevikErrorCode.NO_ADS);
                }
                return;
            }

            // loadAdapter sets LOADING again, so the next adapter's callbacks pass the state
            // check.
            currentIndex++;
            loadAdapter(adapters, currentIndex);

        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Moves from LOADING to LOADED, logs READY and notifies the listener; later adapters in the
     * list are not loaded.
     */
    @Override
    public void onAdapterLoaded(AdAdapter adapter) {
        try {
            if (state != PlayState.LOADING ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            state = PlayState.LOADED;

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.READY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onLoaded(adUnitId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Accepted only in LOADED, so an open reported after onAdapterStarted has moved to PLAY is
     * dropped. It changes no state, records no event and has no crash logging.
     */
    @Override
    public void onAdapterOpened(AdAdapter adapter) {
        if (state != PlayState.LOADED ||
                adapters == null ||
                adapter != adapters.get(currentIndex)) {
            return;
        }

        if (listener != null) {
            listener.onOpened(adUnitId, slotId);
        }
    }

    /**
     * Moves from LOADED to PLAY. For ADNW creatives it also fires the creative's tracking URL
     * before logging START. Exceptions are logged as CRASH but not rethrown.
     */
    @Override
    public void onAdapterStarted(AdAdapter adapter) {
        try {
            if (state != PlayState.LOADED ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            state = PlayState.PLAY;

            if (adapter.getCreative().getType() == Creatives.Creative.Type.ADNW) {
                trackingClient.getTracker().sendTrackingEvent(adapter.getCreative().getTrackingUrl());
            }

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.START)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onStarted(adUnitId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * Accepted in LOADED or PLAY and resets to NOT_LOADED, so completion, close and click
     * callbacks from this adapter are ignored afterwards. The adapter's own error code is
     * forwarded unchanged, and exceptions are logged but not rethrown.
     */
    @Override
    public void onAdapterFailedToPlay(AdAdapter adapter, LorlevikErrorCode errorCode, String adnwErrorCode) {
        try {
            if ((state != PlayState.LOADED && state != PlayState.PLAY) ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            state = PlayState.NOT_LOADED;

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .setErrorCode(errorCode)
                    .setAdnwErrorCode(adnwErrorCode)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onFailedToPlay(adUnitId, slotId, errorCode);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * The state stays PLAY, so close and click callbacks are still accepted after the reward
     * notification.
     */
    @Override
    public void onAdapterCompleted(AdAdapter adapter) {
        try {
            if (state != PlayState.PLAY ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.COMPLETE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onShouldReward(adUnitId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Returns to NOT_LOADED while leaving adapters and currentIndex in place, so later completion
     * or click callbacks from this adapter are dropped.
     */
    @Override
    public void onAdapterClosed(AdAdapter adapter) {
        try {
            if (state != PlayState.PLAY ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            state = PlayState.NOT_LOADED;

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLOSE)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onClosed(adUnitId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
            throw e;
        }
    }

    /**
     * Every click reported while in PLAY is logged and forwarded, including repeats; exceptions
     * are logged but not rethrown.
     */
    @Override
    public void onAdapterClicked(AdAdapter adapter) {
        try {

            if (state != PlayState.PLAY ||
                    adapters == null ||
                    adapter != adapters.get(currentIndex)) {
                return;
            }

            final LogEvent logEvent = createLogEventBuilder(FullscreenVideoLogEventBuilder.Event.CLICK)
                    .setCreative(adapter.getCreative())
                    .setAdapter(adapter)
                    .build();
            logEventRecorder.addEvent(logEvent);
            logDebug(logEvent);

            if (listener != null) {
                listener.onClicked(adUnitId, slotId);
            }
        } catch (Exception e) {
            logCrash(e);
        }
    }

    /**
     * onFailedToLoad receives WRONG_CONFIGURATION from startLoading, ILLEGAL_STATE from
     * loadAdapter or NO_ADS at the end of the waterfall. onFailedToPlay receives NOT_READY or
     * ILLEGAL_STATE from show, or the adapter's own code.
     */
    public interface FullscreenVideoListener {

        /**
         * 広告の読み込み完了のコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onLoaded(String adUnitId, String slotId);

        /**
         * 広告の読み込み失敗のコールバック
         *
         * @param adUnitId  広告ユニット ID
         * @param slotId    広告枠 ID
         * @param errorCode エラーコード
         */
        void onFailedToLoad(String adUnitId, String slotId, LorlevikErrorCode errorCode);

        /**
         * 広告の表示開始のコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onOpened(String adUnitId, String slotId);

        /**
         * 広告の再生開始のコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onStarted(String adUnitId, String slotId);

        /**
         * 広告の再生失敗のコールバック
         *
         * @param adUnitId  広告ユニット ID
         * @param slotId    広告枠 ID
         * @param errorCode エラーコード
         */
        void onFailedToPlay(String adUnitId, String slotId, LorlevikErrorCode errorCode);

        /**
         *　報酬を付与するコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onShouldReward(String adUnitId, String slotId);

        /**
         * 広告のクリックイベントのコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onClicked(String adUnitId, String slotId);

        /**
         * 広告が閉じられた際のコールバック
         *
         * @param adUnitId 広告ユニット ID
         * @param slotId   広告枠 ID
         */
        void onClosed(String adUnitId, String slotId);
    }
}
