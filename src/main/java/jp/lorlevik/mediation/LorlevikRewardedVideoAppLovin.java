/*
 * Adapts an AppLovin incentivized interstitial to the mediation's rewarded-video custom event. The
 * constructor checks the zone in the server extras and sends the child-directed and consent flags
 * to the shared AppLovin manager. Only after that does it obtain the SDK instance and create the
 * ad object for the zone. load() preloads the ad or reports one that is already ready, and show()
 * plays it. A single inner listener receives the AppLovin callbacks, turns them into mListener
 * calls and updates mAdnetworkStatus. IDependency covers object creation and SDK lookup, so the
 * package-private constructor can take a substitute.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

public class LorlevikRewardedVideoAppLovin extends LorlevikRewardedVideoCustomEvent {
    private static final String TAG = "LorlevikRewardedVideoAppLovin";
    private static final String NAME = "AppLovin";
    /**
     * One object implementing all five callback interfaces. It is passed to preload() and in every
     * listener slot of show().
     */
    final AppLovinRewardedVideoListener mAppLovinListener;
    private final AppLovinIncentivizedInterstitial mAppLovinRewardedVideo;
    private final LorlevikRewardedVideoAppLovinManager manager;

    /**
     * Keys read from serverExtras: the ZONE_KEY value is required and names the ad zone, and the
     * SDK_KEY value goes to getAppLovinSdkInstance.
     */
    static final String SDK_KEY = "sdk_key";
    static final String ZONE_KEY = "zone";

    /**
     * Public entry point. It uses the manager singleton and dependencies that call AppLovin
     * directly, and createSettings passes its boolean argument to setVerboseLogging.
     */
    public LorlevikRewardedVideoAppLovin(Map<String, String> serverExtras, Activity activity, Boolean isAdultAudience, Boolean enableLocationInformation, Listener listener, LorlevikAdRequestTargeting targeting) {
        this(serverExtras, activity, isAdultAudience, enableLocationInformation, listener, targeting, LorlevikRewardedVideoAppLovinManager.getInstance(), new IDependency() {
            @Override
            public void logDebug(String message) {
                LorlevikInternalLog.d(TAG, message);
            }

            @Override
            public AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(String zoneId, AppLovinSdk sdk) {
                return new AppLovinIncentivizedInterstitial(zoneId, sdk);
            }

            @Override
            public AppLovinSdk getAppLovinSdkInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
                return AppLovinSdk.getInstance(sdkKey, settings, context);
            }

            @Override
            public AppLovinSdkSettings createSettings(boolean enableLocationInformation) {
                AppLovinSdkSettings settings = new AppLovinSdkSettings();
                settings.setVerboseLogging(enableLocationInformation);
                return settings;
            }
        });
    }

    LorlevikRewardedVideoAppLovin(Map<String, String> serverExtras, Activity activity, Boolean isAdultAudience, Boolean enableLocationInformation, Listener listener, LorlevikAdRequestTargeting targeting, LorlevikRewardedVideoAppLovinManager manager, IDependency dependencies) {
        super(serverExtras, isAdultAudience, enableLocationInformation, listener, targeting);
        mAppLovinListener = new AppLovinRewardedVideoListener();
        this.manager = manager;

        // A zone that is absent, empty or mapped to null throws WRONG_CONFIGURATION before any
        // privacy or SDK call. For example, {"zone": ""} throws. SDK_KEY is not checked, so its
        // value goes straight to the SDK lookup.
        if (!serverExtras.containsKey(ZONE_KEY) || "".equals(serverExtras.get(ZONE_KEY)) || serverExtras.get(ZONE_KEY) == null) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }

        // SDKインスタンスを取得する前にプライバシー設定をセットする
        Context applicationContext = activity.getApplicationContext();
        // Both flags stay false when targeting is null, so the manager clears the age restriction
        // and the consent step changes nothing.
        boolean childDirectedTreatmentRequired = false;
        boolean underAgeOfConsent = false;
        if (targeting != null) {
            ChildDirectedConfigs childDirectedConfigs = targeting.getChildDirectedConfigs();
            childDirectedTreatmentRequired = ChildDirectedConfigs.isChildDirectedTreatmentRequired(childDirectedConfigs);
            underAgeOfConsent = targeting.isUnderAgeOfConsent();
        }
        // The child-directed result is forwarded as AppLovin's age-restricted flag. An under-age
        // result can only ever set consent to false, and the manager keeps that state across
        // instances.
        manager.setChildDirectedTreatmentRequired(applicationContext, childDirectedTreatmentRequired);
        manager.setUnderAgeOfConsentIfCan(applicationContext, underAgeOfConsent);
        // A fresh settings object is built for each construction, and the ad object is bound to
        // the SDK instance returned for the given key.
        mAppLovinRewardedVideo = dependencies.createAppLovinRewardedVideo(serverExtras.get(ZONE_KEY), dependencies.getAppLovinSdkInstance(serverExtras.get(SDK_KEY), dependencies.createSettings(enableLocationInformation), activity.getApplicationContext()));
    }

    /**
     * If an ad is already ready, the status becomes LOADED and onLoaded fires synchronously.
     * Otherwise the status becomes LOADING, and the outcome arrives later in adReceived or
     * failedToReceiveAd.
     */
    @Override
    public void load(Map<String, String> serverExtras, Activity activity) {
        if (!mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mAppLovinRewardedVideo.preload(mAppLovinListener);
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    /**
     * Plays only a ready ad. Otherwise it reports VIDEO_PLAY_FAILED with "-300" as the detail, the
     * same code failedToReceiveAd maps to VIDEO_PLAY_FAILED. mAdnetworkStatus is left unchanged
     * here.
     */
    @Override
    public void show(Activity activity) {
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAppLovinRewardedVideo.show(activity, mAppLovinListener, mAppLovinListener, mAppLovinListener, mAppLovinListener);
        } else {
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(-300));
        }
    }

    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Non-static, so the callbacks update the outer mAdnetworkStatus and pass the outer instance
     * to mListener.
     */
    class AppLovinRewardedVideoListener implements AppLovinAdLoadListener,
            AppLovinAdDisplayListener,
            AppLovinAdVideoPlaybackListener,
            AppLovinAdClickListener,
            AppLovinAdRewardListener {

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * Every code sets NOT_DISPLAYABLE. Then -300 and -6 go to onFailedToPlay with
         * VIDEO_PLAY_FAILED, 204 goes to onFailedToLoad with NO_ADS, and any other code gets
         * LOAD_FAILED. The code is always passed on as a string, so -1 gives
         * onFailedToLoad(LOAD_FAILED, "-1").
         */
        @Override
        public void failedToReceiveAd(int errorCode) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            switch (errorCode) {
                case -300:
                case -6:
                    mListener.onFailedToPlay(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(errorCode));
                    break;
                case 204:
                    mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
                    break;
                default:
                    mListener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
                    break;
            }
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            mListener.onOpened(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            mListener.onStarted(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * Only the boolean argument decides the reward; the double is ignored. Playback that ends
         * with it false sends no notification.
         */
        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
            if (b) {
                mListener.onShouledReward(LorlevikRewardedVideoAppLovin.this);
            }
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            mListener.onClicked(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            mListener.onClosed(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * This and the other reward-validation and decline callbacks do nothing, so granting a
         * reward depends only on videoPlaybackEnded.
         */
        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        }
    }

    /**
     * Lets tests or callers replace logging, ad-object creation, SDK lookup and settings creation.
     */
    interface IDependency {
        void logDebug(String message);
        AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(String zoneId, AppLovinSdk sdk);
        AppLovinSdk getAppLovinSdkInstance(String sdkKey, AppLovinSdkSettings settings, Context context);
        AppLovinSdkSettings createSettings(boolean enableLocationInformation);
    }
}
