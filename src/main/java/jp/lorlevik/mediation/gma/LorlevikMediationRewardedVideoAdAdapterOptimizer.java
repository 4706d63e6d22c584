/*
 * Adapts a BidLiftRewardedVideoOptimizer to the rewarded-ad adapter contract of the Google Mobile
 * Ads SDK. loadRewardedAd checks the comma-separated server parameter and the context, builds the
 * optimizer with a listener, and starts loading. The listener then passes each optimizer event on
 * to the SDK. Two fields carry state between calls: optimizer is set during load and used by
 * showAd, and rewardedAdCallback is set only once loading succeeds and is checked before each
 * playback event is forwarded. loadRewardedAd must get as far as building the optimizer before
 * showAd is called.
 */
package jp.lorlevik.mediation.gma;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.OnImmersiveModeUpdatedListener;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.List;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.internal.AdapterUtils;

/**
 * AdMob のアダプター(最適化利用)
 */
public class LorlevikMediationRewardedVideoAdAdapterOptimizer extends Adapter implements MediationRewardedAd, OnImmersiveModeUpdatedListener {

    public static final String TAG = LorlevikMediationRewardedVideoAdAdapterOptimizer.class.getSimpleName();

    /**
     * Stays null until the load callback's onSuccess returns it, so playback events that arrive
     * earlier are dropped by the null checks in the listener.
     */
    public MediationRewardedAdCallback rewardedAdCallback;

    /**
     * Assigned only after the parameter and context checks pass; showAd uses it directly with no
     * null check.
     */
    public BidLiftRewardedVideoOptimizer optimizer;

    @Override
    public VersionInfo getVersionInfo() {
        // The adapter version and the SDK version report the same triple.
        return new VersionInfo(8, 7, 9);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(8, 7, 9);
    }

    @Override
    public void initialize(Context context,
                           InitializationCompleteCallback initializationCompleteCallback,
                           List<MediationConfiguration> list) {
        // Reports success at once and uses neither the context nor the configuration list.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                               MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Runs before any validation, so it takes effect even when the load then fails.
        AdapterUtils.setMediationOption();

        // server parameter
        String parameter = mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
        if (parameter == null) {
            // no server parameter
            Log.w(TAG, "No server parameter");
            mediationAdLoadCallback.onFailure("No server parameter");
            return;
        }
        // String.split drops trailing empty strings, so "app,content," yields two parts and is
        // rejected, while "app,,1" yields three parts with an empty content id.
        String[] splits = parameter.split(",");
        if (splits.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            mediationAdLoadCallback.onFailure("Invalid server parameter");
            return;
        }
        // application_id, content_id, bid_only
        String applicationId = splits[0];
        String contentId = splits[1];
        String bidOnly = splits[2];

        // setup listener
        BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                // Hands this adapter back to the SDK as the loaded ad and keeps the returned
                // callback for every later playback event.
                rewardedAdCallback = mediationAdLoadCallback.onSuccess(LorlevikMediationRewardedVideoAdAdapterOptimizer.this);
            }

            @Override
            public void onFailedToLoad(String errorMessage, LorlevikErrorCode errorCode) {
                mediationAdLoadCallback.onFailure(errorMessage);
            }

            @Override
            public void onOpened() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdOpened();
                }
            }

            @Override
            public void onStarted() {
                if (rewardedAdCallback != null) {
                    // Here the impression is reported before the video start event.
                    rewardedAdCallback.reportAdImpression();
                    rewardedAdCallback.onVideoStart();
                }
            }

            @Override
            public void onClicked() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.reportAdClicked();
                }
            }

            @Override
            public void onFailedToPlay(String errorMessage, LorlevikErrorCode errorCode) {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdFailedToShow(errorMessage);
                }
            }

            @Override
            public void onShouldReward() {
                if (rewardedAdCallback != null) {
                    // Completion is reported first, then the reward, using the SDK's default
                    // reward item rather than an amount taken from the server parameter.
                    rewardedAdCallback.onVideoComplete();
                    rewardedAdCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            }

            @Override
            public void onClosed() {
                if (rewardedAdCallback != null) {
                    rewardedAdCallback.onAdClosed();
                }
            }
        };

        Context context = mediationRewardedAdConfiguration.getContext();
        // A context that is not an Activity fails the load before any optimizer is built, so
        // optimizer keeps whatever an earlier load left in it.
        if (!(context instanceof Activity)) {
            Log.w(TAG, "Passed context is not activity.");
            mediationAdLoadCallback.onFailure("Passed context is not activity.");
            return;
        }
        Activity activity = (Activity) context;
        LorlevikRewardedVideoSettings settings = AdapterUtils.settingsFromConfiguration(mediationRewardedAdConfiguration);
        LorlevikAdRequestTargeting targeting = AdapterUtils.targetingFromConfiguration(mediationRewardedAdConfiguration);
        // The optimizer gets the application context, while load below gets the Activity itself
        // together with the targeting.
        optimizer = new BidLiftRewardedVideoOptimizer(
                applicationId,
                contentId,
                bidOnly,
                listener,
                settings,
                activity.getApplicationContext()
        );
        optimizer.load(activity, targeting);
    }

    @Override
    public void showAd(Context context) {
        optimizer.show(context);
    }

    @Override
    public void onImmersiveModeUpdated(boolean immersiveModeEnabled) {
        // Intentionally left blank
    }
}
