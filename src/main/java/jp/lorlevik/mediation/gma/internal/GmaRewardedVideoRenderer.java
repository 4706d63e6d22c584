/*
 * Adapts the lorlevik rewarded video SDK to the Google Mobile Ads mediation API. initialize reads
 * group and unit ids from the REWARDED server parameters. loadAd creates a LorlevikRewardedVideo
 * for those ids, attaches the shared listener and starts a request with targeting and settings
 * from AdapterUtils; showAd then plays it once it has loaded. Load results flow back through the
 * stored load callback, and on success GMA hands back a show callback, which the listener uses to
 * report start, open, reward, close and play failures. The ids, callbacks and video are plain
 * fields shared between these calls, so a successful loadAd must come before showAd.
 */
package jp.lorlevik.mediation.gma.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.gma.LorlevikMediationRewardedVideoAdAdapter;

/**
 * Bridges one lorlevik rewarded video to the Google Mobile Ads mediation callbacks; groupId and
 * unitId persist across initialize and loadAd calls on the same instance.
 */
public class GmaRewardedVideoRenderer {

    /**
     * Returned to GMA as the MediationRewardedAd on a successful load.
     */
    public final LorlevikMediationRewardedVideoAdAdapter adapter;

    /**
     * Set by parseServerParameters; once both ids are set, loadAd reuses them instead of reading
     * its own server parameters.
     */
    @Nullable
    public String groupId;

    @Nullable
    public String unitId;

    /**
     * Stored at the start of loadAd so the listener can report the asynchronous load result.
     */
    @Nullable
    public MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback;

    /**
     * Assigned only when onLoaded receives it from onSuccess; showAd and the play-phase listener
     * methods report through it.
     */
    @Nullable
    public MediationRewardedAdCallback showCallback;

    /**
     * Replaced on every loadAd with the instance obtained for the current ids.
     */
    @Nullable
    public LorlevikRewardedVideo rewardedVideo;

    /**
     * The mediation option is registered with the lorlevik SDK before any ad is created, so every
     * request carries the GMA SDK version.
     */
    public GmaRewardedVideoRenderer(LorlevikMediationRewardedVideoAdAdapter adapter) {
        AdapterUtils.setMediationOption();

        this.adapter = adapter;
    }

    @NonNull
    public VersionInfo getVersionInfo() {
        return new VersionInfo(8, 7, 9);
    }

    public void initialize(@NonNull final Context context,
                           @NonNull final InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull final List<MediationConfiguration> mediationConfigurations) {

        // Only an Activity context is accepted, matching AdapterUtils.toActivity in loadAd; the
        // check runs before any parameters are parsed.
        if (! (context instanceof Activity)) {
            initializationCompleteCallback.onInitializationFailed("Requires an Activity context to initialize");

            return;
        }

        // Each REWARDED configuration overwrites the ids, so the last one in the list wins. A
        // missing or malformed parameter is reported through the failure callback.
        try {
            for (MediationConfiguration mediationConfiguration : mediationConfigurations) {
                if (mediationConfiguration.getFormat() == AdFormat.REWARDED) {
                    parseServerParameters(mediationConfiguration.getServerParameters());
                }
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            initializationCompleteCallback.onInitializationFailed("Invalid parameters");

            return;
        }

        // If the list has no REWARDED configuration, the ids keep their previous values, which are
        // null on a fresh instance, so initialization fails.
        if (groupId == null || unitId == null || groupId.isEmpty() || unitId.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed("Invalid parameters");
        } else {
            initializationCompleteCallback.onInitializationSucceeded();
        }
    }

    public void loadAd(@NonNull final MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                       @NonNull final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Stored before any early return, so a later listener event still finds the callback for
        // this request.
        loadCallback = mediationAdLoadCallback;

        Context context = mediationRewardedAdConfiguration.getContext();
        // A context that is not an Activity is reported through the failure callback.
        Activity activity;
        try {
            activity = AdapterUtils.toActivity(context);
        } catch (IllegalArgumentException e) {
            mediationAdLoadCallback.onFailure("Requires an Activity context to load");
            return;
        }

        Bundle serverParameterBundle = mediationRewardedAdConfiguration.getMediationExtras();
        // Setting the loader lets a targeting Parcelable in the extras be read with the lorlevik
        // SDK's classes.
        serverParameterBundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());

        LorlevikRewardedVideoSettings settings = AdapterUtils.settingsFromConfiguration(mediationRewardedAdConfiguration);

        // Ids kept from initialize take precedence; server parameters are read here only when
        // initialize did not set both. A missing or malformed one fails the load.
        if (groupId == null || unitId == null) {
            try {
                parseServerParameters(mediationRewardedAdConfiguration.getServerParameters());
            } catch (IllegalArgumentException | NullPointerException e) {
                mediationAdLoadCallback.onFailure("Invalid parameters");
                return;
            }
        }

        // The listener is attached before loadAd so the load result reaches loadCallback.
        rewardedVideo = LorlevikRewardedVideo.getInstance(groupId, unitId, activity, settings);
        rewardedVideo.setListener(listener);

        LorlevikAdRequestTargeting targeting = AdapterUtils.targetingFromConfiguration(mediationRewardedAdConfiguration);
        rewardedVideo.loadAd(targeting);
    }

    public void showAd() {
        // If no ad has been loaded, the failure is reported through showCallback instead of
        // calling show.
        if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
            rewardedVideo.show();
        } else {
            showCallback.onAdFailedToShow("Faild to show.");
        }
    }

    // The server parameter holds "groupId,unitId".
    private void parseServerParameters(Bundle serverParameters) {
        // A missing "parameter" key gives null, which parseGroupAndUnit turns into a
        // NullPointerException that both callers catch; a null Bundle fails the same way.
        final String param = serverParameters.getString("parameter");

        final String[] groupAndUnit = AdapterUtils.parseGroupAndUnit(param);
        // Both fields are assigned only after parsing succeeds, so a failed parse leaves the
        // earlier ids unchanged.
        groupId = groupAndUnit[0];
        unitId = groupAndUnit[1];
    }

    public LorlevikRewardedVideo.Listener listener = new LorlevikRewardedVideo.Listener() {
        @Override
        public void onLoaded(String groupId, String unitId) {
            if (loadCallback != null) {
                // The adapter is handed to GMA as the loaded ad, and the returned callback is kept
                // for the show phase.
                showCallback = loadCallback.onSuccess(adapter);
            }
        }

        @Override
        public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
            if (loadCallback != null) {
                // The lorlevik error code is not forwarded; GMA receives only a fixed message.
                loadCallback.onFailure("Failed to load.");
            }
        }

        @Override
        public void onStarted(String groupId, String unitId) {
            // The play-phase methods use showCallback directly, because show runs only after
            // onLoaded has assigned it.
            showCallback.onVideoStart();
        }

        @Override
        public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
            showCallback.onAdFailedToShow("Faild to show.");
        }

        @Override
        public void onShouldReward(String groupId, String unitId) {
            // The reward is reported with a null reward item.
            showCallback.onUserEarnedReward(null);
        }

        @Override
        public void onOpened(String groupId, String unitId) {
            showCallback.onAdOpened();
        }

        @Override
        public void onClosed(String groupId, String unitId) {
            showCallback.onAdClosed();
        }
    };
}
