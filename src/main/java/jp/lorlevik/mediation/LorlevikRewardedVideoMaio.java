/*
 * Adapts maio rewarded video to the custom-event contract, one zone per instance. Unless the
 * request is child-directed, the constructor registers an inner listener with the shared manager.
 * load then either fails at once or asks the manager to load, and manager callbacks flow back
 * through that listener to mListener. mIsInitialNotificationForAdapter lets only the first
 * readiness or load-failure notification count, while playback failures and playback events are
 * always forwarded.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

/**
 * Rewarded-video adapter for maio. All SDK access goes through the shared
 * LorlevikRewardedVideoMaioManager, keyed by zone id.
 */
public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    private static final String NAME = "Maio";
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";

    private final String mMediaId;
    private final String mZoneId;
    private final boolean isChildDirectedSession;
    /**
     * Stays true until the first onChangedCanShow(true) or the first non-VIDEO failure is handled;
     * later load-related notifications are then ignored.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoMaio(Map<String, String> config, Activity activity, Boolean testMode, Boolean environmentFlag, Listener listener, LorlevikAdRequestTargeting targeting){
        super(config, testMode, environmentFlag, listener, targeting);

        mMediaId = config.get(MEDIA_ID);
        mZoneId = config.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;
        // Decided once at construction; a child-directed adapter never registers a listener, so it
        // receives no manager callbacks.
        isChildDirectedSession = mTargeting != null && ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs());
        if (!isChildDirectedSession) {
            LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, new MaioAdsListenerExtend());
        }
    }

    @Override
    public void load(Map<String, String> config, Activity activity){
        // The child-directed rejection is reported synchronously from load, not from the
        // constructor.
        if(isChildDirectedSession){
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        mAdnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoMaioManager.getInstance().load(mMediaId, mZoneId, mTestMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus(){
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity){
        // No status check is made here; the manager decides whether the zone can show and sends a
        // VIDEO failure if it cannot.
        LorlevikRewardedVideoMaioManager.getInstance().show(mZoneId);
    }

    @Override
    public String getSdkVersion(){
        return LorlevikRewardedVideoMaioManager.getInstance().getSdkVersion();
    }

    @Override
    public String getName(){
        return NAME;
    }

    /**
     * The manager converts SDK reasons by calling valueOf on their names, so each SDK constant it
     * receives needs a constant of the same name here, or valueOf throws IllegalArgumentException.
     */
    enum FailNotificationReasonExtend{
        RESPONSE,
        NETWORK_NOT_READY,
        NETWORK,
        UNKNOWN,
        AD_STOCK_OUT,
        VIDEO,
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener{

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue){
            if(!mIsInitialNotificationForAdapter){
                return;
            }
            // A false value or a different zone id leaves the adapter waiting for a later
            // notification.
            if(zoneId.equals(mZoneId) && newValue){
                mIsInitialNotificationForAdapter = false;
                mAdnetworkStatus = AdnetworkStatus.LOADED;
                mListener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onOpenAd(String zoneId){
            mListener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId){
            mListener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId){
            // A skipped video earns no reward.
            if(!skipped){
                mListener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClosedAd(String zoneId){
            mListener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId){
            mListener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFailed(FailNotificationReasonExtend reason, String zoneId){
            // The status becomes NOT_DISPLAYABLE even when the notification below is then ignored.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // 再生時のエラー通知は受け取るべき
            // 読み込み時のエラーは、初回の通知以外は無視する
            if(reason == FailNotificationReasonExtend.VIDEO){
                mListener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, reason.toString());
            }else{
                if(!mIsInitialNotificationForAdapter){
                    return;
                }
                mIsInitialNotificationForAdapter = false;
                // AD_STOCK_OUT maps to NO_ADS; every other non-VIDEO reason maps to LOAD_FAILED,
                // with the reason name passed as the additional text.
                if(reason == FailNotificationReasonExtend.AD_STOCK_OUT){
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, reason.toString());
                }else{
                    mListener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, reason.toString());
                }
            }
        }
    }

}
