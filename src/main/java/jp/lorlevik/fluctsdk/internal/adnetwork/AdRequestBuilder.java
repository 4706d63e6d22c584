/*
 * Builds the ad request parameters and wraps the finished request in an AdLoader that will send
 * it. buildRequest first adds fixed device, app, network and locale fields. It then uses the
 * targeting's child-directed configuration to decide whether age, birthday and gender may be
 * attached, always sends the child and underage flags, and adds a content rating cap when one is
 * required. The same child-directed decision is handed to AdLoader so that it also leaves out the
 * advertising ID.
 */
package jp.lorlevik.fluctsdk.internal.adnetwork;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.SupportedMime;

public abstract class AdRequestBuilder {

    // AdRequestするAdLoaderを生成
    public AdLoader buildRequest(Context context, HttpRequest request, MediaId mediaId, LorlevikAdRequestTargeting targeting) {
        HttpRequest.HttpRequestBuilder loader = new HttpRequest.HttpRequestBuilder(request)
                .param("G", mediaId.getGroupId())
                .param("u", mediaId.getUnitId())
                .param("os", "Android")
                .param("sv", "8.7.9")
                .param("osv", Build.VERSION.RELEASE)
                .param("dm", Build.MODEL)
                .param("bundle", context.getPackageName())
                .param("ns", DeviceInfo.getNetworkTypeName(context))
                .param("loc", Locale.getDefault().toString())
                .param("make", Build.MANUFACTURER)
                .param("hwv", Build.PRODUCT)
                .param("apv", DeviceInfo.getAppVersionName(context))
                .param("mcc", DeviceInfo.getMobileCountryCode(context))
                .param("mnc", DeviceInfo.getMobileNetworkCode(context))
                .param("adcount", "1")
                .param("mimes", SupportedMime.getDlvParam());

        // These defaults apply when targeting is null: not child-directed and no rating cap, so no
        // rate parameter is sent.
        boolean isChildDirectedTreatmentRequired = false;
        MaxAdContentRating maxAdContentRating = null;
        if (targeting != null) {
            isChildDirectedTreatmentRequired = ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
            // Child-directed requests never carry age, birthday or gender. If the caller set any
            // of them, they are dropped with a warning instead of being sent.
            if (!isChildDirectedTreatmentRequired) {
                applyTargeting(loader, targeting);
            } else {
                if (LorlevikAdRequestTargeting.isTargetingInfoDefined(targeting)) {
                    LorlevikInternalLog.w("AdServerClientFactory", "Targeting info is ignored reason IBA disabled.");
                }
            }
            // Both flags are written in each branch, so the server always receives an explicit
            // "true" or "false".
            loader.param("child", isChildDirectedTreatmentRequired ? "true" : "false");
            // Underage flag
            loader.param("underage", targeting.isUnderAgeOfConsent() ? "true" : "false");

            maxAdContentRating = ChildDirectedConfigs.getRequiredMaxAdContentRating(targeting.getChildDirectedConfigs());
        } else {
            // targeting == null is not set child directed treatment.
            loader.param("child", "false");
            // Underage flag
            loader.param("underage", "false");
        }

        // rate is sent only when the child-directed configuration yields a maximum content rating,
        // and then as that rating's label.
        if(maxAdContentRating != null) {
            loader.param("rate", maxAdContentRating.label);
        }

        HttpRequest req = loader.build();
        // The child flag is passed on so that AdLoader skips reading the advertising ID for
        // child-directed requests.
        return new AdLoader(context, req, isChildDirectedTreatmentRequired);
    }

    public final void setBirthday(HttpRequest.HttpRequestBuilder loader, LorlevikAdRequestTargeting targeting) {
        if (targeting.getBirthday() == null) {
            return;
        }
        final String birthday = formatBirthday(targeting);
        loader.param("birthday", birthday);
    }

    public final void setGender(HttpRequest.HttpRequestBuilder loader, LorlevikAdRequestTargeting targeting) {
        if (targeting.getGender() == null) {
            return;
        }
        // Gender is sent as its enum ordinal, so reordering the enum constants changes the values
        // the server receives.
        final String gender = String.valueOf(targeting.getGender().ordinal());
        loader.param("gender", gender);
    }

    /**
     * Unlike the individual setters, this method is not final. It adds age, birthday and gender in
     * that order, skipping each one that is unset.
     */
    public void applyTargeting(HttpRequest.HttpRequestBuilder loader, LorlevikAdRequestTargeting adRequestTargeting) {
        setAge(loader, adRequestTargeting);
        setBirthday(loader, adRequestTargeting);
        setGender(loader, adRequestTargeting);
    }

    public final void setAge(HttpRequest.HttpRequestBuilder loader, LorlevikAdRequestTargeting targeting) {
        if (targeting.getAge() == null) {
            return;
        }
        final String age = String.valueOf(targeting.getAge());
        loader.param("age", age);
    }

    public final String formatBirthday(LorlevikAdRequestTargeting targeting) {
        final String BIRTHDAY_PATTERN = "yyyy-MM-dd";
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // Locale.ROOT keeps the output independent of the device locale, so a birthday on 5 March
        // 1990 becomes "1990-03-05".
        final DateFormat formatter = new SimpleDateFormat(BIRTHDAY_PATTERN, Locale.ROOT);
        return formatter.format(targeting.getBirthday());
    }
}
