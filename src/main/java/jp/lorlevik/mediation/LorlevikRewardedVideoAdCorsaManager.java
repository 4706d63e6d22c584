/*
 * Routes rewarded-video load, play and reward events from the GlossomAds SDK to a listener for
 * each zone. One process-wide instance keeps a map from zone ID to IListener. load() registers the
 * caller's listener, initializes the SDK through the bridge if it is not yet configured, and then
 * requests a load with the shared loadListener. show() plays the ad with the shared adListener,
 * and every SDK callback looks up the zone's listener in the map. Reward events arrive separately,
 * through the reward listener the constructor registers.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.glossomads.listener.GlossomAdsAdListener;
import com.glossomads.listener.GlossomAdsAdRewardListener;
import com.glossomads.listener.GlossomAdsLoadListener;
import com.glossomads.sdk.GlossomAds;
import com.glossomads.sdk.GlossomAdsAdReward;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

class LorlevikRewardedVideoAdCorsaManager {
    static final String TAG = "LorlevikRewardedVideoAdCorsaManager";

    /**
     * Every SDK call goes through this bridge, so swapping it redirects initialization, loading,
     * showing and reward registration together.
     */
    final private IAdCorsaBridge mBridge;

    /**
     * Passed as the options argument each time load() has to initialize the SDK.
     */
    static final String CLIENT_OPTIONS = "";

    /**
     * ゾーンをキーにしている。
     */
    private final Map<String, IListener> mListeners;
    /**
     * In the shown code, only the reward callback uses this, to warn when it receives a null
     * reward.
     */
    private final LorlevikRewardedVideoAdCorsa.ILogger mLogger;

    private LorlevikRewardedVideoAdCorsaManager(LorlevikRewardedVideoAdCorsa.ILogger logger, IAdCorsaBridge bridge) {
        mLogger = logger;
        mBridge = bridge;

        mListeners = new HashMap<>();
        // Registering here, before any load, makes mGlobalAdRewardListener the single receiver of
        // reward notifications for every zone of this instance.
        mBridge.setAdRewardListener(mGlobalAdRewardListener);
        // SDKの初期化は load() 内で必要な場合にのみ行う。
    }

    // シングルトン。
    private static final LorlevikRewardedVideoAdCorsaManager sInstance = newInstance();
    static LorlevikRewardedVideoAdCorsaManager getInstance() {
        return sInstance;
    }

    /**
     * Package-visible factory for supplying another logger and bridge; each call yields a separate
     * instance with its own listener map and its own reward registration.
     */
    static LorlevikRewardedVideoAdCorsaManager newInstance(LorlevikRewardedVideoAdCorsa.ILogger logger, IAdCorsaBridge bridge) {
        return new LorlevikRewardedVideoAdCorsaManager(logger, bridge);
    }

    /**
     * Production wiring: the logger forwards to LorlevikInternalLog and each bridge method
     * forwards to the static GlossomAds method of the same purpose.
     */
    private static LorlevikRewardedVideoAdCorsaManager newInstance() {
        LorlevikRewardedVideoAdCorsa.ILogger logger = new LorlevikRewardedVideoAdCorsa.ILogger() {
            @Override
            public void logWarn(String className, String log) {
                LorlevikInternalLog.w(className, log);
            }

            @Override
            public void logDebug(String className, String log) {
                LorlevikInternalLog.d(className, log);
            }
        };
        IAdCorsaBridge bridge = new IAdCorsaBridge() {
            @Override
            public boolean showRewardVideo(String zoneId, GlossomAdsAdListener listener) {
                return GlossomAds.showRewardVideo(zoneId, listener);
            }

            @Override
            public void initialize(Activity activity, String clientOptions, String appId, String[] trackingIds) {
                GlossomAds.initialize(activity, clientOptions, appId, trackingIds);
            }

            @Override
            public void load(String zoneId, GlossomAdsLoadListener listener) {
                GlossomAds.load(zoneId, listener);
            }

            @Override
            public void setAdRewardListener(GlossomAdsAdRewardListener listener) {
                // complete の callbackを扱うためには必ず必要。
                GlossomAds.setAdRewardListener(listener);
            }

            @Override
            public boolean isConfigured() {
                return GlossomAds.isConfigured();
            }
        };
        return newInstance(logger, bridge);
    }

    /**
     * A null reward is logged and dropped. Otherwise reward.success() becomes the completed flag
     * of onReward on the listener registered for the reward's zone. If no listener is registered
     * for that zone, nothing happens.
     */
    final GlossomAdsAdRewardListener mGlobalAdRewardListener = new GlossomAdsAdRewardListener() {
        @Override
        public void onGlossomAdsAdReward(GlossomAdsAdReward reward) {
            if (reward == null) {
                mLogger.logWarn(TAG, "zoneId is null. Do nothing.");
                return;
            }

            IListener listener = getListenerIfExists(reward.getZoneId());
            // MEMO 起こり得る事なのでwarning logは不要。
            if (listener != null) {
                listener.onReward(reward.success());
            }
        }
    };

    /**
     * Returns null both for an unknown zone and for a zone that was stored with a null listener.
     */
    private IListener getListenerIfExists(String zoneId) {
        return mListeners.containsKey(zoneId) ? mListeners.get(zoneId) : null;
    }

    /**
     * Shared by all zones: the zoneId argument picks the listener. Each callback dereferences the
     * map entry directly, so load() must have registered a listener for that zone first.
     */
    final GlossomAdsLoadListener loadListener = new GlossomAdsLoadListener() {
      @Override
      public void onGlossomAdsLoadSuccess(String zoneId) {
        mListeners.get(zoneId).onLoaded();
      }

      @Override
      public void onGlossomAdsLoadFail(String zoneId, GlossomAds.GlossomAdsError glossomAdsError) {
        mListeners.get(zoneId).onLoadFailed(glossomAdsError);
      }
    };

    /**
     * Same lookup pattern as loadListener. Each video event goes to the matching IListener method,
     * the finish flag passes through unchanged, and a play error becomes onPlayFailed.
     */
    final GlossomAdsAdListener adListener = new GlossomAdsAdListener() {
      @Override
      public void onGlossomAdsVideoStart(String zoneId) {
        mListeners.get(zoneId).onStart();
      }

      @Override
      public void onGlossomAdsVideoPause(String zoneId) {
        mListeners.get(zoneId).onPause();
      }

      @Override
      public void onGlossomAdsVideoResume(String zoneId) {
        mListeners.get(zoneId).onResume();
      }

      @Override
      public void onGlossomAdsVideoFinish(String zoneId, boolean completed) {
        mListeners.get(zoneId).onFinish(completed);
      }

      @Override
      public void onGlossomAdsVideoClose(String zoneId) {
        mListeners.get(zoneId).onClose();
      }

      @Override
      public void onGlossomAdsVideoSkip(String zoneId) {
        mListeners.get(zoneId).onSkip();
      }

      @Override
      public void onGlossomAdsVideoClick(String zoneId) {
        mListeners.get(zoneId).onClick();
      }

      @Override
      public void onGlossomAdsVideoPlayError(String zoneId, GlossomAds.GlossomAdsError glossomAdsError) {
        mListeners.get(zoneId).onPlayFailed(glossomAdsError);
      }
    };

    /**
     * put() replaces any earlier listener for this zone, so only the latest caller receives that
     * zone's callbacks. Initialization runs only while isConfigured() is false, so the trackId and
     * adTag of the call that initialized are the ones used, and later values are ignored.
     */
    void load(String trackId, String zoneId, String[] adTag, Activity activity, IListener listener) {
        // Registered before the load request so that the load callbacks can find the listener.
        mListeners.put(zoneId, listener);

        // client options は不要。
        if (!mBridge.isConfigured()) {
            mBridge.initialize(activity /* not null */, CLIENT_OPTIONS, trackId, adTag);
        }

        /*
         * load(String zoneId, GlossomAdsLoadListener listener)
         * 設定されたListenerは loadListenerの onGlossomAdsLoadSuccess(String zoneId), onGlossomAdsLoadFail(String zoneId, GlossomAdsError error)に返ってくる。
         */
        mBridge.load(zoneId, loadListener);
    }

    /**
     * Returns the bridge's result directly. Playback events are delivered through adListener,
     * which relies on the map entry made by load(), so this call should follow load() for the same
     * zone.
     */
    boolean show(String zoneId) {
        IListener listener = mListeners.get(zoneId);

        /*
         * showRewardVideo(String zoneId, GlossomAdsAdListener listener)
         * 第二引数の GlossomAdsAdListenerは onGlossomAdsVideoStart(String zoneId)や onGlossomAdsVideoFinish(String zoneId)に返ってくる。
         * Rewardの付与等は GlossomAdsAdRewardListenerの onGlossomAdsAdReward(GlossomAdsAdReward reward)にて通知される。
         */
        return mBridge.showRewardVideo(zoneId, adListener);
    }

    /**
     * Receiver for a single zone's events. onReward is fed by the global reward listener, onLoaded
     * and onLoadFailed by loadListener, and the rest by adListener.
     */
    interface IListener {
        void onLoaded();
        void onStart();
        void onResume();
        void onPause();
        void onFinish(boolean completed);

        /**
         * @see GlossomAdsAdRewardListener#onGlossomAdsAdReward(GlossomAdsAdReward)
         */
        void onReward(boolean completed);

        void onClose();
        void onSkip();
        void onClick();

        void onLoadFailed(GlossomAds.GlossomAdsError error);
        void onPlayFailed(GlossomAds.GlossomAdsError error);
    }

    /**
     * A thin seam over the static GlossomAds calls. The manager calls initialize only when
     * isConfigured() returns false.
     */
    interface IAdCorsaBridge {
        boolean showRewardVideo(String zoneId, final GlossomAdsAdListener listener);
        void initialize(Activity activity, String options, String appId, final String[] trackingIds);
        void load(String zoneId, GlossomAdsLoadListener listener);
        void setAdRewardListener(GlossomAdsAdRewardListener listener);
        boolean isConfigured();
    }

}
