/*
 * Shares AdColony's single global interstitial and reward listeners among many rewarded-video
 * instances. Each event is routed to the IListener registered in mListeners for the event's zone
 * id. One process-wide instance, sInstance, is reached through getInstance. A caller calls
 * reconfigureIfNeeded, then addListener for its zone, then load. reconfigureIfNeeded remembers the
 * last zone ids and targeting, so AdColony is configured again only when they change. SDK calls go
 * through IDependency, which newInstance() fills with the static AdColony methods, except for
 * reading the current app options.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;

class LorlevikRewardedVideoAdColonyManager {

    interface IDependency {
        AdColonyRewardListener getRewardListener();

        boolean setRewardListener(AdColonyRewardListener listener);

        boolean requestInterstitial(
                String zoneId,
                AdColonyInterstitialListener listener,
                AdColonyAdOptions adOptions
        );

        boolean configureAdColony(
                Activity activity,
                AdColonyAppOptions options,
                String appId,
                String[] allZoneIds
        );
    }

    /**
     * Lets each SDK callback pass its per-zone action to execWithListenerIfExists.
     */
    private interface IListenerTask {
        void exec(IListener listener);
    }

    interface IListener {
        void onRequestFilled(AdColonyInterstitial ad);
        void onRequestNotFilled();
        void onExpiring();
        void onOpened();
        void onClosed();
        void onClicked();
        void onReward();
    }

    private static final String KEY_ADCOLONY_APPOPTIONS_APP_ID = "app_id";

    private static final String TAG = "LorlevikRewardedVideoAdColonyManager";

    /**
     * Created eagerly when the class loads, wired to the real AdColony calls.
     */
    private static final LorlevikRewardedVideoAdColonyManager sInstance = newInstance();

    /**
     * Zone ids and targeting from the last configure attempt. It stays null until the first call,
     * so that first call always configures.
     */
    private String[] mLastConfiguredAllZoneIds = null;

    private LorlevikAdRequestTargeting mLastConfiguredTargeting = null;

    /**
     * Holds one listener per zone id. A later addListener for the same zone replaces the earlier
     * one, so only the newest listener receives events.
     */
    final Map<String, IListener> mListeners = new HashMap<>();


    final AdColonyInterstitialListener mGlobalInterstitialListener;
    final AdColonyRewardListener mGlobalRewardListener;

    private final IDependency deps;

    private LorlevikRewardedVideoAdColonyManager(IDependency deps) {
        this.deps = deps;
        // Each callback looks up the zone id carried by the ad or zone and does nothing if no
        // listener is registered for it.
        mGlobalInterstitialListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(final AdColonyInterstitial ad) {
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onRequestFilled(ad);
                    }
                });
            }

            @Override
            public void onRequestNotFilled(final AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                execWithListenerIfExists(zone.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onRequestNotFilled();
                    }
                });
            }

            @Override
            public void onExpiring(final AdColonyInterstitial ad) {
                super.onExpiring(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onExpiring();
                    }
                });

            }

            @Override
            public void onOpened(final AdColonyInterstitial ad) {
                super.onOpened(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onOpened();
                    }
                });
            }

            @Override
            public void onClosed(final AdColonyInterstitial ad) {
                super.onClosed(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onClosed();
                    }
                });
            }

            @Override
            public void onClicked(final AdColonyInterstitial ad) {
                super.onClicked(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(IListener listener) {
                        listener.onClicked();
                    }
                });
            }
        };
        mGlobalRewardListener = new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
                // Failed rewards are dropped, so IListener.onReward always means a successful
                // reward.
                if (reward.success()) {
                    execWithListenerIfExists(reward.getZoneID(), new IListenerTask() {
                        @Override
                        public void exec(IListener listener) {
                            listener.onReward();
                        }
                    });
                }
            }
        };
    }

    /**
     * Binds each IDependency method to the matching static AdColony call.
     */
    private static LorlevikRewardedVideoAdColonyManager newInstance() {
        return newInstance(new IDependency() {
            @Override
            public AdColonyRewardListener getRewardListener() {
                return AdColony.getRewardListener();
            }

            @Override
            public boolean setRewardListener(AdColonyRewardListener listener) {
                return AdColony.setRewardListener(listener);
            }

            @Override
            public boolean requestInterstitial(
                    String zoneId,
                    AdColonyInterstitialListener listener,
                    AdColonyAdOptions adOptions
            ) {
                return AdColony.requestInterstitial(zoneId, listener, adOptions);
            }

            @Override
            public boolean configureAdColony(
                    Activity activity,
                    AdColonyAppOptions options,
                    String appId,
                    String[] allZoneIds
            ) {
                return AdColony.configure(activity, options, appId, allZoneIds);
            }
        });
    }

    static LorlevikRewardedVideoAdColonyManager newInstance(IDependency deps) {
        return new LorlevikRewardedVideoAdColonyManager(deps);
    }

    static LorlevikRewardedVideoAdColonyManager getInstance() {
        return sInstance;
    }

    /**
     * Returns whether a listener was registered and ran the task. An event for a zone with no
     * listener is discarded without any log.
     */
    private boolean execWithListenerIfExists(String zoneId, IListenerTask task) {
        if (mListeners.containsKey(zoneId)) {
            task.exec(mListeners.get(zoneId));
            return true;
        }
        return false;
    }

    AdColonyAppOptions createConfiguredAppOptions(
            final boolean testModeEnabled,
            final LorlevikAdRequestTargeting targeting
    ) {
        // Test mode is set on every call. The user id and GDPR fields are added only when
        // targeting is present.
        AdColonyAppOptions opts = createEmptyAppOptions().setTestModeEnabled(testModeEnabled);
        if (targeting != null) {
            opts = opts.setUserID(targeting.getHashedUserId());
            if (targeting.isUnderAgeOfConsent()) {
                // When the user is under the age of consent, GDPR is marked required and the
                // consent string is set to "0".
                opts = opts.setGDPRRequired(true).setGDPRConsentString("0");
            }
        }
        return opts;
    }

    AdColonyAppOptions createEmptyAppOptions() {
        return new AdColonyAppOptions();
    }

    /**
     * Reads the app id the SDK currently holds, straight from AdColony rather than through deps.
     */
    Object getCurrentConfiguredAppId() {
        return AdColony.getAppOptions().getOption(
                KEY_ADCOLONY_APPOPTIONS_APP_ID
        );
    }

    /**
     * Reconfigure AdColony SDK if old settings is not match the new one.
     */
    void reconfigureIfNeeded(
            String appId,
            String[] allZoneIds,
            Activity activity,
            Boolean debugMode,
            Boolean testModeEnabled,
            LorlevikAdRequestTargeting targeting
    ) {
        // Arrays.equals is order-sensitive: ["a","b"] after ["b","a"] counts as a change and
        // triggers a new configure.
        final boolean isSameAllZones = mLastConfiguredAllZoneIds != null && Arrays.equals(allZoneIds, mLastConfiguredAllZoneIds);
        // Targeting is compared with LorlevikUtils.objectsEquals, and both comparisons must match
        // to skip.
        final boolean isSameTargeting = LorlevikUtils.objectsEquals(mLastConfiguredTargeting, targeting);
        if (isSameAllZones && isSameTargeting) {
            // debugMode is unboxed here, so a null value throws NullPointerException.
            if (debugMode) {
                LorlevikInternalLog.d(TAG, "AllZoneIds and Targeting are same. Do nothing.");
            }
            return;
        }

        final AdColonyAppOptions options = createConfiguredAppOptions(testModeEnabled, targeting);
        // A false return is only logged, and only when the SDK holds a different app id than the
        // one requested; it never stops the caller.
        if (!deps.configureAdColony(activity, options, appId, allZoneIds)) {
            final Object tag = getCurrentConfiguredAppId();
            if (!appId.equals(tag)) {
                LorlevikInternalLog.w(TAG, "`AdColony::configure` was failed. Different app_id detected: " + tag);
            }
        }

        // The cache is updated even after a failed configure, so an identical later call skips
        // configuring.
        mLastConfiguredAllZoneIds = allZoneIds;
        mLastConfiguredTargeting = targeting;
    }

    /**
     * The zone listener is stored in every case. The method returns false only when installing the
     * reward listener fails.
     */
    boolean addListener(String zoneId, IListener interstitialListener) {
        mListeners.put(zoneId, interstitialListener);
        final AdColonyRewardListener listener = deps.getRewardListener();
        // Compares by reference. Any other reward listener, or none, is replaced with
        // mGlobalRewardListener, and the warning appears only when a different non-null listener
        // was present.
        if (listener != mGlobalRewardListener) {
            if (listener != null) {
                LorlevikInternalLog.w(TAG, "Different `AdColony::getRewardListener` was detected. Will be overwritten.");
            }
            return deps.setRewardListener(mGlobalRewardListener);
        } else {
            return true;
        }
    }

    boolean load(String zoneId, AdColonyAdOptions adOptions) {
        // Every request uses the shared mGlobalInterstitialListener, and its callbacks route the
        // result to the listener for zoneId.
        return deps.requestInterstitial(zoneId, mGlobalInterstitialListener, adOptions);
    }
}
