/*
 * Adapts Unity Ads rewarded video to the Lorlevik rewarded-video custom-event interface. The
 * constructor writes the GDPR consent metadata and registers an inner listener with the shared
 * LorlevikRewardedVideoUnityAdsManager singleton under this instance's placement ID. load, show
 * and getSdkVersion all delegate to that same manager. Manager callbacks come back through
 * UnityAdsListenerExtend, which updates mAdnetworkStatus and forwards events to mListener.
 * mIsInitialNotificationForAdapter allows at most one load result per instance: the first matching
 * ready event, or the first error that is not a playback error.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

/**
 * Rewarded-video adapter that forwards placement events from the shared
 * LorlevikRewardedVideoUnityAdsManager to the Lorlevik listener, reporting only the first ready or load
 * error per instance.
 */
public class LorlevikRewardedVideoUnityAds extends LorlevikRewardedVideoCustomEvent {
    /**
     * Lets the package-private constructor take its MetaData from the caller; the public
     * constructor passes an implementation that simply builds a new MetaData.
     */
    interface IDependency {
        MetaData createMetadata(Context applicationContext);
    }

    /**
     * Keys looked up in serverParams; a missing key leaves the matching ID null.
     */
    private static final String GAME_ID_KEY = "game_id";
    private static final String PLACEMENT_ID_KEY = "placement_id";
    private static final String NAME = "Unity Ads";
    private final String mGameId;
    private final String mPlacementId;
    /**
     * Starts true and is cleared by the first load outcome that gets reported, so later ready
     * events or load errors are not reported again.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoUnityAds(Map<String, String> serverParams, Activity activity, Boolean testMode, Boolean debugMode, Listener listener, LorlevikAdRequestTargeting targeting) {
        this(serverParams, activity, testMode, debugMode, listener, targeting, new IDependency() {
            @Override
            public MetaData createMetadata(Context applicationContext) {
                return new MetaData(applicationContext);
            }
        });
    }

    LorlevikRewardedVideoUnityAds(Map<String, String> serverParams, Activity activity, Boolean testMode, Boolean debugMode, Listener listener, LorlevikAdRequestTargeting targeting, IDependency dependency) {
        super(serverParams, testMode, debugMode, listener, targeting);
        mGameId = serverParams.get(GAME_ID_KEY);
        // If the key is absent, mPlacementId is null and placementId.equals(null) is false in
        // onUnityAdsReady, so onLoaded is never reported.
        mPlacementId = serverParams.get(PLACEMENT_ID_KEY);
        mIsInitialNotificationForAdapter = true;

        // GDPR対応: 同意年齢未満の場合は gdpr.consent を false に設定し、それ以外は削除する
        boolean radocEnabled = targeting!=null ? targeting.isUnderAgeOfConsent() : false;

        // The MetaData is built from the application context, not from the Activity itself.
        final MetaData metaData = dependency.createMetadata(activity.getApplicationContext());
        // radocEnabled is true only when targeting is non-null and reports under age of consent; a
        // null targeting takes the delete branch.
        if (radocEnabled) {
            metaData.set("gdpr.consent", false);
        } else {
            metaData.delete("gdpr.consent");
        }
        // Commit runs after either branch, so the set or the delete is applied before the manager
        // loads anything.
        metaData.commit();

        // Add to listener list and start to observe.
        UnityAdsListenerExtend eventListener = new UnityAdsListenerExtend();
        // Registration happens once, in the constructor, so events can arrive for this instance
        // even before load is called.
        LorlevikRewardedVideoUnityAdsManager
                .getInstance()
                .addListener(mPlacementId, eventListener);
    }

    @Override
    public void load(Map<String, String> serverParams, Activity activity) {
        // Status stays LOADING until onUnityAdsReady sets LOADED or onUnityAdsError sets
        // NOT_DISPLAYABLE.
        mAdnetworkStatus = AdnetworkStatus.LOADING;

        LorlevikRewardedVideoUnityAdsManager
                .getInstance()
                .load(mGameId, mPlacementId, mTestMode, mDebugMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        LorlevikRewardedVideoUnityAdsManager
                .getInstance()
                .show(mPlacementId, activity);
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoUnityAdsManager
                .getInstance()
                .getSdkVersion();
    }

    /**
     * Package-private read of the one-shot flag; it is false once a load result has been reported.
     */
    Boolean getIsInitialNotificationForAdapter() {
        return mIsInitialNotificationForAdapter;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * A non-static inner class, so its callbacks read and write the enclosing adapter's status,
     * flag and listener.
     */
    class UnityAdsListenerExtend implements LorlevikRewardedVideoUnityAdsManager.UnityAdsManagerListener {
        @Override
        public void onUnityAdsReady(String placementId) {
            // Both conditions must hold: for example, a ready event for another placement, or a
            // second ready event for this one, changes nothing.
            if (mIsInitialNotificationForAdapter && placementId.equals(mPlacementId)) {
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoUnityAds.this);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // Opened is reported before started, both on the same start event.
            mListener.onOpened(LorlevikRewardedVideoUnityAds.this);
            mListener.onStarted(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // finishState is not read, so every finish reports a reward and then a close.
            mListener.onShouledReward(LorlevikRewardedVideoUnityAds.this);
            mListener.onClosed(LorlevikRewardedVideoUnityAds.this);
        }

        @Override
        public void onUnityAdsError(UnityAdsErrorExtend unityAdsErrorExtend, String s) {
            // Every error, playback or load, marks the ad as not displayable.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;

            // Playback errors are reported on every occurrence and leave the one-shot flag
            // untouched.
            if (unityAdsErrorExtend == UnityAdsErrorExtend.VIDEO_PLAYER_ERROR ||
                    unityAdsErrorExtend == UnityAdsErrorExtend.SHOW_ERROR) {
                mListener.onFailedToPlay(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, unityAdsErrorExtend.toString());
            } else if (mIsInitialNotificationForAdapter) {
                mIsInitialNotificationForAdapter = false;
                mListener.onFailedToLoad(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.LOAD_FAILED, unityAdsErrorExtend.toString());
            }

        }

        @Override
        public void onUnityAdsClick(String placementId) {
            mListener.onClicked(LorlevikRewardedVideoUnityAds.this);
        }
    }

    /**
     * Error kinds passed to onUnityAdsError; VIDEO_PLAYER_ERROR and SHOW_ERROR are treated as
     * playback failures and all others as load failures.
     */
    enum UnityAdsErrorExtend {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED,
        FILE_IO_ERROR,
        DEVICE_ID_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR,
        NOT_LOADED,
        NO_ACTIVITY,
        NO_FILL
    }
}
