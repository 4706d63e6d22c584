/*
 * Adapts AdColony rewarded interstitials to the LorlevikRewardedVideoCustomEvent contract,
 * tracking progress in mAdnetworkStatus from NOT_LOADED through LOADING to LOADED or
 * NOT_DISPLAYABLE. load configures the SDK through the shared
 * LorlevikRewardedVideoAdColonyManager, registers mInterstitialListener for this zone and requests
 * an ad. The manager later routes AdColony events for that zone into mInterstitialListener, which
 * updates the status, keeps the filled ad in mAd and forwards events to the caller's Listener.
 * show plays mAd only once it is loaded. SDK and logging access goes through ILogger and
 * IDependency, which the public constructor fills with the real AdColony calls and the
 * package-private one accepts as arguments.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyUserMetadata;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

public class LorlevikRewardedVideoAdColony extends LorlevikRewardedVideoCustomEvent {
    /**
     * Each constant carries the string passed as the ad-network error, next to a
     * LorlevikErrorCode, in the listener's failure callbacks.
     */
    enum AdColonyErrorExt {
        NOT_FILLED("NOT_FILLED"),
        EXPIRING("-2"),
        CONFIGURE_FAILED("CONFIGURE_FAILED"),
        REWARD_LISTENER_SET_FAILED("REWARD_LISTENER_SET_FAILED"),
        REQUEST_INTERSTITIAL_FAILED("REQUEST_INTERSTITIAL_FAILED"),
        PRELOAD_NOT_COMPLETED("PRELOAD_NOT_COMPLETED"),
        CANT_SHOW("CANT_SHOW"),
        ;

        public final String adnetworkError;

        AdColonyErrorExt(String adnetworkError) {
            this.adnetworkError = adnetworkError;
        }
    }

    private static final String TAG = "LorlevikRewardedVideoAdColony";

    private static final String NAME = "AdColony";

    /**
     * Params key holding every zone id of the app as one comma-separated string; it is split into
     * mAllZoneIds for SDK configuration.
     */
    private static final String KEY_ALL_ZONE_IDS_PROCESSED = "all_zone_ids_processed";

    private static final String DELIMITER_ALL_ZONE_IDS_PROCESSED = ",";

    /**
     * The logger and SDK-access interfaces let the package-private constructor receive
     * replacements for the logging and the static AdColony calls.
     */
    interface ILogger {
        void warn(String msg);
    }

    interface IDependency {
        String getSDKVersion();

        AdColonyUserMetadata createEmptyUserMetadata();

        AdColonyAdOptions createEmptyAdOptions();

        LorlevikRewardedVideoAdColonyManager mgr();
    }

    private final String mAppId;

    private final String mZoneId;

    private final String[] mAllZoneIds;

    private final ILogger mLogger;

    private final IDependency deps;

    public LorlevikRewardedVideoAdColony(
            Map<String, String> params,
            Activity activity,
            Boolean testModeEnabled,
            Boolean debugMode,
            Listener listener,
            LorlevikAdRequestTargeting targeting
    ) {
        // Delegates with implementations that log through LorlevikInternalLog and call AdColony
        // and the manager singleton directly.
        this(
                params,
                activity,
                testModeEnabled,
                debugMode,
                listener,
                targeting,
                new LorlevikRewardedVideoAdColony.ILogger() {
                    @Override
                    public void warn(String msg) {
                        LorlevikInternalLog.w(TAG, msg);
                    }
                },
                new LorlevikRewardedVideoAdColony.IDependency() {
                    @Override
                    public String getSDKVersion() {
                        return AdColony.getSDKVersion();
                    }

                    @Override
                    public AdColonyUserMetadata createEmptyUserMetadata() {
                        return new AdColonyUserMetadata();
                    }

                    @Override
                    public AdColonyAdOptions createEmptyAdOptions() {
                        return new AdColonyAdOptions();
                    }

                    @Override
                    public LorlevikRewardedVideoAdColonyManager mgr() {
                        return LorlevikRewardedVideoAdColonyManager.getInstance();
                    }
                }
        );
    }

    LorlevikRewardedVideoAdColony(
            Map<String, String> params,
            Activity activity,
            Boolean testModeEnabled,
            Boolean debugMode,
            Listener listener,
            LorlevikAdRequestTargeting targeting,
            ILogger logger,
            IDependency deps
    ) {
        super(
                params,
                testModeEnabled,
                debugMode,
                listener,
                targeting
        );

        this.mLogger = logger;
        this.deps = deps;
        // Every instance starts NOT_LOADED, the only status in which load sends a request.
        mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;

        mAppId = params.get("app_id");
        mZoneId = params.get("zone_id");
        // A missing all_zone_ids_processed key makes split throw NullPointerException. "z1,z2"
        // gives ["z1","z2"], and because String.split drops trailing empty strings, "z1,z2," gives
        // the same two ids.
        mAllZoneIds = params.get(KEY_ALL_ZONE_IDS_PROCESSED).split(DELIMITER_ALL_ZONE_IDS_PROCESSED);
    }

    /**
     * The manager dispatches to this only the events for mZoneId; load registers it under that
     * zone.
     */
    final LorlevikRewardedVideoAdColonyManager.IListener mInterstitialListener = new LorlevikRewardedVideoAdColonyManager.IListener() {
        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            // The ad is stored before the status becomes LOADED and before onLoaded fires, so show
            // called from inside onLoaded finds it ready.
            LorlevikRewardedVideoAdColony.this.mAd = ad;
            LorlevikRewardedVideoAdColony.this.mAdnetworkStatus = AdnetworkStatus.LOADED;
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onLoaded(LorlevikRewardedVideoAdColony.this);
        }

        @Override
        public void onRequestNotFilled() {
            // Marks the instance unusable, so a later load reports LOAD_FAILED instead of sending
            // another request.
            LorlevikRewardedVideoAdColony.this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onFailedToLoad(
                    LorlevikRewardedVideoAdColony.this,
                    LorlevikErrorCode.NO_ADS,
                    AdColonyErrorExt.NOT_FILLED.adnetworkError
            );
        }

        @Override
        public void onExpiring() {
            // Expiry is reported as a play failure rather than a load failure, and the
            // NOT_DISPLAYABLE status makes later show and load calls fail.
            LorlevikRewardedVideoAdColony.this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onFailedToPlay(
                    LorlevikRewardedVideoAdColony.this,
                    LorlevikErrorCode.EXPIRED,
                    AdColonyErrorExt.EXPIRING.adnetworkError
            );
        }

        // One AdColony open event produces two callbacks, onOpened and then onStarted.
        @Override
        public void onOpened() {
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onOpened(LorlevikRewardedVideoAdColony.this);
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onStarted(LorlevikRewardedVideoAdColony.this);
        }

        @Override
        public void onClosed() {
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onClosed(LorlevikRewardedVideoAdColony.this);
        }

        @Override
        public void onClicked() {
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onClicked(LorlevikRewardedVideoAdColony.this);
        }

        // The manager calls this only for rewards whose success() is true.
        @Override
        public void onReward() {
            ((Listener)LorlevikRewardedVideoAdColony.this.mListener).onShouledReward(LorlevikRewardedVideoAdColony.this);
        }
    };

    /**
     * Set in onRequestFilled; show needs it non-null together with LOADED status.
     */
    public AdColonyInterstitial mAd = null;

    /**
     * MALE gives "male" and FEMALE gives "female". Null and any other value give null, which
     * leaves the gender unset in the metadata.
     */
    private static String getAdColonyGenderFromLorlevikGender(final LorlevikAdRequestTargeting.LorlevikGender gender) {
        if (gender == null) {
            return null;
        }
        switch (gender) {
            case MALE:
                return "male";
            case FEMALE:
                return "female";
            default:
                return null;
        }
    }

    @Override
    public void load(Map<String, String> params, Activity activity) {
        // A NOT_DISPLAYABLE instance fails at once with LOAD_FAILED and keeps its status.
        if (loadStatus() == AdnetworkStatus.NOT_DISPLAYABLE) {
            ((Listener)mListener).onFailedToLoad(
                    this,
                    LorlevikErrorCode.LOAD_FAILED,
                    AdColonyErrorExt.CONFIGURE_FAILED.adnetworkError
            );
        } else if (loadStatus() == AdnetworkStatus.NOT_LOADED) {
            // Setting LOADING first sends any repeat load call to the warning branch while the
            // request is in flight.
            this.mAdnetworkStatus = AdnetworkStatus.LOADING;

            // The manager skips configuration when the zone ids and targeting match its previous
            // call.
            deps.mgr().reconfigureIfNeeded(mAppId, mAllZoneIds, activity, mDebugMode, mTestMode, mTargeting);

            // The listener is registered before the request so the manager can route the fill or
            // no-fill event for this zone. A false result means the manager could not install its
            // reward listener.
            if (!deps.mgr().addListener(mZoneId, mInterstitialListener)) {
                this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                ((Listener) mListener).onFailedToLoad(
                        this,
                        LorlevikErrorCode.WRONG_CONFIGURATION,
                        AdColonyErrorExt.REWARD_LISTENER_SET_FAILED.adnetworkError
                );
                return;
            }

            AdColonyAdOptions options = createConfiguredAdOptions(mTargeting);
            // A false return means the request was not accepted. Otherwise the outcome arrives
            // later through mInterstitialListener.
            if (!deps.mgr().load(mZoneId, options)) {
                this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                ((Listener) mListener).onFailedToLoad(
                        this,
                        LorlevikErrorCode.WRONG_CONFIGURATION,
                        AdColonyErrorExt.REQUEST_INTERSTITIAL_FAILED.adnetworkError
                );
            }
        } else {
            // LOADING, LOADED and any other status end here without changing anything.
            mLogger.warn("`LorlevikRewardedVideoAdColony#load` was already fired. Do nothing.");
        }
    }

    /**
     * Builds per-request options with user metadata taken from targeting. Child-directed targeting
     * with no age gets ChildDirectedConfigs.GOOGLE_CHILD_RATE.maxAge as its age and never gets a
     * gender. Non-child targeting with age 30 and FEMALE gets age 30 and "female". Null targeting
     * leaves the metadata empty.
     */
    AdColonyAdOptions createConfiguredAdOptions(LorlevikAdRequestTargeting targeting) {
        AdColonyAdOptions options = deps.createEmptyAdOptions();
        AdColonyUserMetadata metadata = deps.createEmptyUserMetadata();
        if (targeting != null) {
            if (ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs())) {
                if (targeting.getAge() != null) {
                    metadata = metadata.setUserAge(targeting.getAge());
                } else {
                    metadata.setUserAge(ChildDirectedConfigs.GOOGLE_CHILD_RATE.maxAge);
                }
            } else {
                if (targeting.getAge() != null) {
                    metadata = metadata.setUserAge(targeting.getAge());
                }
                final String adColonyGenderFromLorlevikGender = getAdColonyGenderFromLorlevikGender(targeting.getGender());
                if (adColonyGenderFromLorlevikGender != null) {
                    metadata = metadata.setUserGender(adColonyGenderFromLorlevikGender);
                }
            }
        }
        // Confirmation and results dialogs are switched off, and the metadata is attached last.
        return options
                .enableConfirmationDialog(false)
                .enableResultsDialog(false)
                .setUserMetadata(metadata);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Both checks matter because onRequestFilled sets mAd and LOADED together. Any other state
        // reports PRELOAD_NOT_COMPLETED without changing the status.
        if (loadStatus() == AdnetworkStatus.LOADED && this.mAd != null) {
            // A false return means AdColony did not start playback, so the instance becomes
            // NOT_DISPLAYABLE and reports CANT_SHOW.
            if (!this.mAd.show()) {
                this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                ((Listener) mListener).onFailedToPlay(
                        this,
                        LorlevikErrorCode.VIDEO_PLAY_FAILED,
                        AdColonyErrorExt.CANT_SHOW.adnetworkError
                );
            }
        } else {
            ((Listener) mListener).onFailedToPlay(
                    this,
                    LorlevikErrorCode.VIDEO_PLAY_FAILED,
                    AdColonyErrorExt.PRELOAD_NOT_COMPLETED.adnetworkError
            );
        }
    }

    @Override
    public String getSdkVersion() {
        // Goes through IDependency so a replacement dependency can supply the version.
        return deps.getSDKVersion();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
