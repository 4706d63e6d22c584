/*
 * Converts Google Mobile Ads mediation inputs into lorlevik SDK objects, and lorlevik results back
 * into GMA values. Rewarded settings, interstitial settings and request targeting are read as
 * Parcelables from the mediation extras bundle under fixed keys. When nothing usable is found,
 * each reader builds fresh defaults, so callers never receive null from these readers. Targeting
 * taken from the bundle is then overlaid with the configuration's child-directed, under-age and
 * content-rating tags. Server parameters of the form "groupId,unitId" are split and checked here,
 * and error codes and content ratings are mapped from one SDK's constants to the other's; the
 * class holds no fields.
 */
package jp.lorlevik.mediation.gma.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.MediationOption;

/**
 * Static helpers for converting between GMA mediation configuration and lorlevik SDK types.
 */
public class AdapterUtils {

    /**
     * Used by parseGroupAndUnit to split the server "parameter" string into group and unit ids.
     */
    public static final String SEPARATOR = ",";

    /**
     * Key in the extras bundle under which a LorlevikAdRequestTargeting Parcelable may be
     * supplied.
     */
    public static final String TARGETING_KEY = "targeting";
    /**
     * Rewarded and interstitial settings share this key; each reader checks the Parcelable's type,
     * so a value of the other type is ignored and defaults are used.
     */
    public static final String SETTINGS_KEY = "settings";

    public static Activity toActivity(@Nullable final Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }

        // Any non-Activity, including null, is rejected, because the lorlevik SDK instance is created
        // with an Activity.
        throw new IllegalArgumentException("Passed context is not Activity.");
    }

    /**
     * Maps every LorlevikErrorCode onto one of four AdRequest codes. A constant added to the enum
     * later reaches the throw below rather than a default.
     */
    public static int toErrorCode(LorlevikErrorCode errorCode) {
        switch (errorCode) {
            case WRONG_CONFIGURATION:
            case INVALID_APP:
            case BAD_REQUEST:
            case ADVERTISING_ID_UNAVAILABLE:
            case UNSUPPORTED_OPERATION:
            case NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY:
            case EXPIRED:
            case NOT_READY:
            case BROWSER_NOT_FOUND:
                return AdRequest.ERROR_CODE_INVALID_REQUEST;
            case CONNECTION_TIMEOUT:
            case LOAD_FAILED:
            case NOT_CONNECTED_TO_INTERNET:
                return AdRequest.ERROR_CODE_NETWORK_ERROR;
            case NO_ADS:
                return AdRequest.ERROR_CODE_NO_FILL;
            case VIDEO_PLAY_FAILED:
            case ILLEGAL_STATE:
            case SERVER_ERROR:
            case UNKNOWN:
                return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }

        throw new UnsupportedOperationException("Unknown errorCode detected: " + errorCode.getCode());
    }

    // 0: unknown, 1: male, 2: female
    @Nullable
    public static LorlevikAdRequestTargeting.LorlevikGender toGender(int gender) {
        // Values other than 0, 1 or 2 fall through the switch and return null, e.g. toGender(3) ==
        // null.
        LorlevikAdRequestTargeting.LorlevikGender lorlevikGender = null;
        switch (gender) {
            case 0:
                lorlevikGender = LorlevikAdRequestTargeting.LorlevikGender.UNKNOWN;
                break;
            case 1:
                lorlevikGender = LorlevikAdRequestTargeting.LorlevikGender.MALE;
                break;
            case 2:
                lorlevikGender = LorlevikAdRequestTargeting.LorlevikGender.FEMALE;
                break;
        }
        return lorlevikGender;
    }

    public static LorlevikAdRequestTargeting targetingFromBundle(@Nullable final Bundle bundle) {
        final LorlevikAdRequestTargeting targeting;
        // A missing key also fails the instanceof check, because null is never an instance. In
        // that case, or with a null bundle, a new empty targeting is returned, so the result is
        // never null and callers can set fields on it directly.
        if (null != bundle && bundle.getParcelable(TARGETING_KEY) instanceof LorlevikAdRequestTargeting) {
            // The class loader is set so the Parcelable is read with the lorlevik SDK's classes.
            bundle.setClassLoader(LorlevikAdRequestTargeting.class.getClassLoader());
            targeting = bundle.getParcelable(TARGETING_KEY);
        } else {
            targeting = new LorlevikAdRequestTargeting();
        }
        return targeting;
    }

    public static LorlevikAdRequestTargeting targetingFromConfiguration(@NonNull MediationRewardedAdConfiguration configuration) {
        LorlevikAdRequestTargeting targeting = targetingFromBundle(configuration.getMediationExtras());

        // These two flags are always overwritten from the configuration's tags, replacing any
        // value carried in the bundle's targeting; the content rating is replaced only when the
        // configuration has one.
        targeting.setIsChildDirectedTreatmentRequired(isChildDirected(configuration));
        targeting.setIsUnderAgeOfConsent(isUnderAgeOfConsent(configuration));
        // toContentRating switches on the string, so this null check keeps a null rating from
        // reaching it; an unrecognized rating string yields null, which is then passed to the
        // setter.
        if(configuration.getMaxAdContentRating() != null) {
            targeting.setMaxAdContentRating(toContentRating(configuration.getMaxAdContentRating()));
        }

        return targeting;
    }

    /**
     * Each call builds a new option naming Google Mobile Ads and the running GMA SDK version, and
     * hands it to the lorlevik SDK's static setter.
     */
    public static void setMediationOption() {
        String gmaSdkVersion = MobileAds.getVersionString();
        MediationOption mediationOption = new MediationOption(MediationOption.MediationPlatform.GOOGLE_MOBILE_ADS, gmaSdkVersion);
        Lorlevik.setMediationOption(mediationOption);
    }

    public static String[] parseGroupAndUnit(String param) {
        // String.split drops trailing empty strings: "g1,u1" gives [g1, u1]; "g1," gives [g1] and
        // fails on the unit; ",u1" gives ["", u1] and fails on the group; "," gives an empty
        // array, which the length check catches. A null param throws NullPointerException here,
        // which callers catch alongside IllegalArgumentException.
        final String [] groupAndUnit = param.split(SEPARATOR);
        if (groupAndUnit.length < 1 || groupAndUnit[0].isEmpty()) {
            throw new IllegalArgumentException("GroupId is not contained.");
        }
        if (groupAndUnit.length < 2 || groupAndUnit[1].isEmpty()) {
            throw new IllegalArgumentException("UnitId is not contained.");
        }
        // Any entries after the second, as in "g,u,x", stay in the returned array; callers read
        // only indexes 0 and 1.
        return groupAndUnit;
    }

    public static LorlevikRewardedVideoSettings settingsFromConfiguration(@NonNull MediationRewardedAdConfiguration configuration) {
        Bundle bundle = configuration.getMediationExtras();
        bundle.setClassLoader(LorlevikRewardedVideoSettings.class.getClassLoader());
        // Settings supplied in the extras take precedence; otherwise defaults are built with test
        // mode following the ad request's test flag.
        if (bundle.getParcelable(SETTINGS_KEY) instanceof LorlevikRewardedVideoSettings) {
            return bundle.getParcelable(SETTINGS_KEY);
        } else {
            return new LorlevikRewardedVideoSettings.Builder()
                    .testMode(configuration.isTestRequest())
                    .build();
        }
    }

    public static LorlevikVideoInterstitialSettings interstitialSettingsFromBundle(@Nullable Bundle bundle) {
        // A null bundle, a missing key or a Parcelable of another type all yield default
        // interstitial settings built with no options.
        if (null != bundle) {
            bundle.setClassLoader(LorlevikVideoInterstitialSettings.class.getClassLoader());
            if (bundle.getParcelable(SETTINGS_KEY) instanceof LorlevikVideoInterstitialSettings) {
                return bundle.getParcelable(SETTINGS_KEY);
            }
        }
        return new LorlevikVideoInterstitialSettings.Builder().build();
    }

    /**
     * Returns null for any string other than the four GMA rating constants; a null argument makes
     * the string switch throw NullPointerException.
     */
    public static MaxAdContentRating toContentRating(String rating) {
        // G and PG both map to the strictest lorlevik level; MA means no restriction.
        switch (rating) {
            case RequestConfiguration.MAX_AD_CONTENT_RATING_G:
            case RequestConfiguration.MAX_AD_CONTENT_RATING_PG:
                return MaxAdContentRating.LESS_THAN_THIRTEEN;
            case RequestConfiguration.MAX_AD_CONTENT_RATING_T:
                return MaxAdContentRating.LESS_THAN_FIFTEEN;
            case RequestConfiguration.MAX_AD_CONTENT_RATING_MA:
                return MaxAdContentRating.FOR_EVERYONE;
            default:
                return null;
        }
    }

    public static boolean isChildDirected(MediationRewardedAdConfiguration configuration) {
        // Only an explicit TRUE tag counts; FALSE and UNSPECIFIED both give false.
        return configuration.taggedForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
    }

    public static boolean isUnderAgeOfConsent(MediationRewardedAdConfiguration configuration) {
        // As with isChildDirected, an unspecified tag is treated as false.
        return configuration.taggedForUnderAgeTreatment() == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE;
    }
}
