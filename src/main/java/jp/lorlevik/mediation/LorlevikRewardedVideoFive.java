/*
 * Adapts the Five rewarded-video SDK to the mediation custom-event contract. The constructor
 * checks that the app and slot ids are present and rejects child-directed requests. It initializes
 * the Five SDK only if it is not already initialized, then creates one reward object wired to an
 * internal listener. load moves the status from NOT_LOADED to LOADING and starts an asynchronous
 * load. The listener routes each Five callback into a method that checks the shared
 * mAdnetworkStatus field and forwards to mListener; a callback that arrives in the wrong status is
 * reported as a load or play error and leaves the adapter NOT_DISPLAYABLE.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdState;
import com.elvovia.ad.FiveAdVideoReward;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

public class LorlevikRewardedVideoFive extends LorlevikRewardedVideoCustomEvent {
    static final String KEY_APP_ID = "app_id";
    static final String KEY_SLOT_ID = "slot_id";
    private static final String NAME = "FIVE";
    /**
     * Only the rewarded-video format is requested from Five when the config is built.
     */
    private static final EnumSet<FiveAdFormat> FORMATS = EnumSet.of(FiveAdFormat.VIDEO_REWARD);
    private static final String FORMAT_FIVE_AD_TAG = "LorlevikRewardedVideoFive-%s";
    private static final String TAG = LorlevikRewardedVideoFive.class.getSimpleName();

    /**
     * Every call the adapter makes into the Five SDK or Android logging goes through this
     * interface, so the second constructor can be given substitutes; the first constructor
     * supplies one backed by the real SDK.
     */
    interface IDependencies {
        void logWarn(String message);
        FiveAdConfig createAdConfig(String appId);
        FiveAdVideoReward createReward(Activity activity, String slotId);
        int getSdkVersion();
        boolean isChildDirectedTreatmentRequired(LorlevikAdRequestTargeting targeting);
        boolean isInitialized();
        void initializeAd(Activity activity, FiveAdConfig adConfig);
    }

    private final IDependencies deps;
    private final FiveAdVideoReward reward;
    private final FiveAdConfig adConfig;
    private final Context context;

    /**
     * Delegates with default dependencies that call FiveAd, FiveAdConfig, FiveAdVideoReward,
     * ChildDirectedConfigs and Log directly.
     */
    public LorlevikRewardedVideoFive(Map<String, String> config, Activity activity, Boolean testMode, Boolean environmentFlag, Listener listener, LorlevikAdRequestTargeting targeting) {
        this(config, activity, testMode, environmentFlag, listener, targeting, new IDependencies() {
            @Override
            public void logWarn(String message) {
                Log.w(TAG, message);
            }

            @Override
            public FiveAdConfig createAdConfig(String appId) {
                return new FiveAdConfig(appId);
            }

            @Override
            public FiveAdVideoReward createReward(Activity activity, String slotId) {
                return new FiveAdVideoReward(activity, slotId);
            }

            @Override
            public int getSdkVersion() {
                return FiveAd.getSdkVersion();
            }

            public boolean isChildDirectedTreatmentRequired(LorlevikAdRequestTargeting targeting) {
                return ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
            }

            @Override
            public boolean isInitialized() {
                return FiveAd.isInitialized();
            }

            @Override
            public void initializeAd(Activity activity, FiveAdConfig adConfig) {
                FiveAd.initialize(activity, adConfig);
            }
        });
    }

    /**
     * Reports bad input by throwing AdnetworkCreativeParseException rather than returning a failed
     * adapter, so callers must handle the exception at construction time.
     */
    public LorlevikRewardedVideoFive(Map<String, String> config, Activity activity, Boolean testMode, Boolean environmentFlag, Listener listener, LorlevikAdRequestTargeting targeting, IDependencies deps) {
        super(config, testMode, environmentFlag, listener, targeting);
        this.deps = deps;
        this.context = activity;

        // Only the presence of each key is checked, not its value, so an empty id passes here.
        if (!config.containsKey(KEY_APP_ID) || !config.containsKey(KEY_SLOT_ID)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }

        // A null targeting skips the child-directed check entirely.
        if (mTargeting != null && deps.isChildDirectedTreatmentRequired(mTargeting)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY);
        }

        // The formats and test flag must be set before initializeAd, because the SDK is
        // initialized with this same config object.
        this.adConfig = deps.createAdConfig(config.get(KEY_APP_ID));
        this.adConfig.formats = FORMATS;
        this.adConfig.isTest = testMode;
        // The Five SDK is initialized through this path at most once per process; later instances
        // only log a warning, so their test flag and formats are not passed to initializeAd.
        if (!deps.isInitialized()) {
            deps.initializeAd(activity, this.adConfig);
        } else {
            deps.logWarn("FiveAd is already initialized.");
        }
        this.reward = deps.createReward(activity, config.get(KEY_SLOT_ID));
        // fiveAdListener is declared further down, but instance field initializers run before this
        // constructor body, so it is not null here.
        this.reward.setListener(this.fiveAdListener);
        this.reward.setFiveAdTag(generateFiveAdTag());
    }

    /**
     * Each reward gets a unique tag, for example "LorlevikRewardedVideoFive-" followed by a random
     * UUID. Locale.ROOT keeps the formatting independent of the device locale.
     */
    private static String generateFiveAdTag() {
        return String.format(Locale.ROOT, FORMAT_FIVE_AD_TAG, UUID.randomUUID().toString());
    }

    /**
     * Called from onFiveAdLoad. A load callback is accepted only while LOADING; for example, a
     * second load callback arriving after LOADED is reported as UNSUPPORTED_OPERATION and makes
     * the adapter NOT_DISPLAYABLE.
     */
    void onLoaded() {
        if (loadStatus() != AdnetworkStatus.LOADING) {
            notifyLoadError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    /**
     * The Five error code is passed on as its numeric string in the additional field. Once the ad
     * has loaded, an error is a play failure.
     */
    void onError(FiveAdListener.ErrorCode errorCode) {
        // Any status other than LOADED, including LOADING and NOT_LOADED, is treated as a load
        // failure.
        if (loadStatus() == AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(errorCode.toInt()));
        } else {
            notifyLoadError(LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode.toInt()));
        }
    }

    private void onClicked() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
        } else {
            mListener.onClicked(this);
        }
    }

    /**
     * Both notify helpers set NOT_DISPLAYABLE before calling the listener, so loadStatus already
     * reads the failure inside that callback.
     */
    private void notifyLoadError(LorlevikErrorCode error, String additional) {
        mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        mListener.onFailedToLoad(this, error, additional);
    }

    private void notifyPlayError(LorlevikErrorCode error, String additional) {
        mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        mListener.onFailedToPlay(this, error, additional);
    }

    @Override
    public void load(Map<String, String> config, Activity activity) {
        // Allows one load per instance: any status other than NOT_LOADED, including after a
        // failure, is ignored with only a warning and no listener call.
        if (loadStatus() != AdnetworkStatus.NOT_LOADED) {
            deps.logWarn("LorlevikRewardedVideoFive#load already fired.");
            return;
        }
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        // The result arrives later through fiveAdListener as onFiveAdLoad or onFiveAdError.
        reward.loadAdAsync();
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Showing before the load completes is reported as ILLEGAL_STATE through onFailedToPlay
        // instead of throwing.
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
        } else {
            this.reward.show(activity);
        }
    }

    void onClose() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
        } else if (this.reward.getState() == FiveAdState.ERROR) {
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(this.reward.getState().toInt()));
        } else {
            mListener.onClosed(this);
        }
    }

    /**
     * Five's view-through callback is the point at which the reward is granted through
     * onShouledReward.
     */
    void onViewThrough() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
        } else {
            mListener.onShouledReward(this);
        }
    }

    /**
     * Five has a single start callback, so it produces both onOpened and onStarted, in that order.
     */
    void onStarted() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
        } else {
            mListener.onOpened(this);
            mListener.onStarted(this);
        }
    }

    @Override
    public String getSdkVersion() {
        return String.valueOf(deps.getSdkVersion());
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Bridges Five callbacks to the adapter's state-checking methods; the ad argument is ignored
     * because each adapter owns a single reward.
     */
    private final FiveAdListener fiveAdListener = new FiveAdListener() {

        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            onLoaded();
        }

        @Override
        public void onFiveAdError(FiveAdInterface ad, FiveAdListener.ErrorCode code) {
            onError(code);
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
            onClicked();
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
            onClose();
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
            onViewThrough();
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
            onStarted();
        }
        
        // Pause, resume, stall, recover, replay and image-impression events have no counterpart in
        // the listener contract and are dropped.
        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdStall(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdRecover(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdImpressionImage(FiveAdInterface ad) {
        }
    };
}
