/*
 * Keeps one process-wide manager that initializes the maio SDK and fans its zone-keyed callbacks
 * out to adapter listeners. Adapters register through addListener, then call load and show with
 * their zone id. The first load with a media id initializes the SDK, and readiness then arrives
 * asynchronously through MaioAdsListener; later loads check canShow immediately. Failures reported
 * on the NOT_LOADED, VIDEO and SDK paths remove the zone's listener from the map. Every SDK call
 * goes through IDependency, and getInstance supplies an implementation backed by MaioAds.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

class LorlevikRewardedVideoMaioManager {
    // インスタンスはシングルトンで実装
    static LorlevikRewardedVideoMaioManager sInstance = null;

    private final MaioAdsListener mMaioListener = new MaioAdsListener();
    /**
     * Holds one listener per zone id; registering a second adapter for the same zone replaces the
     * first, so only the latest receives that zone's callbacks.
     */
    private Map<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend> mMaioAdsListenerExtends = new HashMap<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend>();
    /**
     * Set on the first load with a non-empty media id and never cleared, so the test mode and
     * media id of that first call are the ones used to initialize the SDK.
     */
    private Boolean mIsInitialized = false;

    static LorlevikRewardedVideoMaioManager getInstance(){
        if(sInstance == null){
            sInstance = new LorlevikRewardedVideoMaioManager(new LorlevikRewardedVideoMaioManager.IDependency() {
                @Override
                public void setAdTestMode(boolean bl) {
                    MaioAds.setAdTestMode(bl);
                }

            @Override
            public void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
                MaioAds.init(activity, mediaId, listener);
            }

            @Override
            public boolean canShow(String zoneId) {
                return MaioAds.canShow(zoneId);
            }

            @Override
            public void show(String zoneId) {
                MaioAds.show(zoneId);
            }

            @Override
            public String getSdkVersion() {
                return MaioAds.getSdkVersion();
            }
        });
        }
        return sInstance;
    }

    // インスタンスを生成
    LorlevikRewardedVideoMaioManager(IDependency dep){
        deps = dep;
    }

    private final IDependency deps;

    void addListener(String zoneId, LorlevikRewardedVideoMaio.MaioAdsListenerExtend listener){
        mMaioAdsListenerExtends.put(zoneId, listener);
    }

    void load(String mediaId, String zoneId, Boolean testMode, Activity activity){
        if(mediaId == null || mediaId.isEmpty()){
            for (Map.Entry<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend> entry : mMaioAdsListenerExtends.entrySet()) {
                entry.getValue().onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            }
            return;
        }
        // No synchronous result is sent on the first load; the adapter waits for the SDK's
        // onChangedCanShow.
        if(!mIsInitialized){
            mIsInitialized = true;
            deps.setAdTestMode(testMode);
            deps.init(activity, mediaId, mMaioListener);
        }else{
            // Later loads answer synchronously from canShow; a zone with no registered listener
            // gets no notification at all.
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend adsListener = mMaioAdsListenerExtends.get(zoneId);
            if(adsListener == null){
                return;
            }

            // For example, when canShow is false the adapter receives NOT_LOADED, which it reports
            // as LOAD_FAILED if this is its first notification, and the zone then loses its
            // listener.
            if(deps.canShow(zoneId)){
                adsListener.onChangedCanShow(zoneId, true);
            }else{
                adsListener.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NOT_LOADED, zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    /**
     * Shows only when the SDK reports the zone ready; otherwise the zone's listener gets a VIDEO
     * failure, which the adapter always forwards as a play failure, and the listener is then
     * removed.
     */
    void show(String zoneId){
        if(deps.canShow(zoneId)){
            deps.show(zoneId);
        }else{
            if (mMaioAdsListenerExtends.get(zoneId) != null) {
                mMaioAdsListenerExtends.get(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.VIDEO, zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    String getSdkVersion(){
        return deps.getSdkVersion();
    }

    /**
     * Receives the SDK's callbacks and looks up the adapter listener by zone id; events for zones
     * without a listener are dropped.
     */
    class MaioAdsListener implements MaioAdsListenerInterface{
        @Override
        public void onInitialized(){
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onChangedCanShow(zoneId, newValue);
            }
        }

        @Override
        public void onOpenAd(String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onOpenAd(zoneId);
            }
        }

        @Override
        public void onStartedAd(String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onStartedAd(zoneId);
            }
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onFinishedAd(playtime, skipped, duration, zoneId);
            }
        }

        @Override
        public void onClickedAd(String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onClickedAd(zoneId);
            }
        }

        @Override
        public void onClosedAd(String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                client.onClosedAd(zoneId);
            }
        }

        @Override
        public void onFailed(FailNotificationReason reason, String zoneId){
            LorlevikRewardedVideoMaio.MaioAdsListenerExtend client = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if(client != null){
                // After the listener is told, it is removed, so later SDK events for that zone are
                // dropped until addListener is called again.
                client.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(reason.toString()), zoneId);
                LorlevikRewardedVideoMaioManager.this.mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    /**
     * Implemented by the adapter's inner listener; the methods mirror MaioAdsListenerInterface,
     * except that onFailed takes the adapter's own reason enum.
     */
    public interface MaioManagerListener{
        void onChangedCanShow(String zoneId, boolean newValue);
        void onOpenAd(String zoneId);
        void onStartedAd(String zoneId);
        void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);
        void onClosedAd(String zoneId);
        void onClickedAd(String zoneId);
        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend reason, String zoneId);
    }

    /**
     * Wraps each static MaioAds call the manager makes, so the constructor can receive
     * substitutes.
     */
    interface IDependency {
        void setAdTestMode(boolean bl);
        void init(Activity activity, String mediaId, MaioAdsListenerInterface listener);
        boolean canShow(String zoneId);
        void show(String zoneId);
        String getSdkVersion();
    }
}
