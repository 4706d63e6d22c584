/*
 * Forwards the mediation's privacy flags to AppLovinPrivacySettings through one process-wide
 * instance. Every AppLovin rewarded-video instance shares it, so its consent state applies to all
 * of them. The child-directed flag is forwarded on every call, in either direction. Consent,
 * however, can only be switched to "no", and later attempts to undo that merely log.
 */
package jp.lorlevik.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

class LorlevikRewardedVideoAppLovinManager {

    private final static String TAG = "LorlevikRewardedVideoAppLovinManager";
    private static final LorlevikRewardedVideoAppLovinManager instance = new LorlevikRewardedVideoAppLovinManager(new IDependency() {
        @Override
        public void logDebug(String message) {
            LorlevikInternalLog.d(TAG, message);
        }

        @Override
        public void setHasUserConsent(Context applicationContext, boolean hasUserConsent) {
            AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, applicationContext);
        }

        @Override
        public void setIsAgeRestrictedUser(Context applicationContext, boolean isAgeRestrictedUser) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(isAgeRestrictedUser, applicationContext);
        }
    });

    private final IDependency dependencies;

    /**
     * Set to true by the first under-age call and never reset; it lives as long as the instance.
     */
    private boolean userConsentFlagAlreadyDefined = false;

    /**
     * Package-visible so that another IDependency can be injected in place of the direct AppLovin
     * calls.
     */
    LorlevikRewardedVideoAppLovinManager(IDependency dependencies) {
        this.dependencies = dependencies;
    }

    static LorlevikRewardedVideoAppLovinManager getInstance() {
        return instance;
    }

    /**
     * Passed through as the age-restricted flag on each call, whether true or false.
     */
    void setChildDirectedTreatmentRequired(Context appContext, boolean isChildDirectedTreatmentRequired) {
        dependencies.setIsAgeRestrictedUser(appContext, isChildDirectedTreatmentRequired);
    }

    /**
     * Trace: a call with true calls setHasUserConsent(false) and sets the flag. A later call with
     * false only logs. A call with false before any true call does nothing at all.
     */
    void setUnderAgeOfConsentIfCan(Context appContext, boolean isUnderAgeOfConsent) {
        if (isUnderAgeOfConsent) {
            dependencies.setHasUserConsent(appContext, false);
            userConsentFlagAlreadyDefined = true;
        } else {
            if (userConsentFlagAlreadyDefined) {
                dependencies.logDebug("AppLovin is can't reset `isUnderAgeOfConsent` flag.");
            }
        }
    }

    interface IDependency {
        void setHasUserConsent(Context appContext, boolean hasUserConsent);
        void setIsAgeRestrictedUser(Context appContext, boolean isAgeRestrictedUser);
        void logDebug(String message);
    }
}
