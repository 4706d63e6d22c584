/*
 * Bridges a Google Mobile Ads custom-event banner request to BidLiftBannerOptimizer.
 * requestBannerAd stores the Google listener, splits the server parameter into three IDs, builds
 * an optimizer that uses the listener field, and requests an ad at the slot size. The listener
 * field forwards optimizer events to the stored Google listener, skipping them while it is null.
 * onDestroy unloads the optimizer if one was created.
 */
package jp.lorlevik.mediation.gma;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.gma.internal.AdapterUtils;

/**
 * Ad manager custom-event banner adapter that loads a Lorlevik banner through BidLiftBannerOptimizer.
 */
public class LorlevikMediationBannerAdAdapterOptimizer implements CustomEventBanner {
    public static final String TAG = LorlevikMediationBannerAdAdapterOptimizer.class.getSimpleName();
    /**
     * Assigned at the start of requestBannerAd; it is null until then, which is why the optimizer
     * callbacks check it.
     */
    public CustomEventBannerListener customEventListener;
    /**
     * Remains null when no request has been made or the server parameter was rejected.
     */
    public BidLiftBannerOptimizer optimizer;

    /**
     * Created once per adapter instance and handed to every optimizer that requestBannerAd builds.
     */
    public final BidLiftBannerOptimizer.Listener listener = new BidLiftBannerOptimizer.Listener() {
        @Override
        public void onFailedToLoad(LorlevikErrorCode lorlevikErrorCode) {
            Log.w(TAG, "didFailed Lorlevik Banner request with LorlevikErrorCode: " + lorlevikErrorCode.label);

            if (customEventListener != null) {
                // The Lorlevik error code is translated into a Google error code by
                // AdapterUtils.toErrorCode.
                customEventListener.onAdFailedToLoad(AdapterUtils.toErrorCode(lorlevikErrorCode));
            }
        }

        @Override
        public void onLeftApplication() {
            if (customEventListener != null) {
                // A single leave-application event is reported to Google as a click followed by
                // leaving the application.
                customEventListener.onAdClicked();
                customEventListener.onAdLeftApplication();
            }
        }

        @Override
        public void onLoaded(LorlevikAdView adView) {
            if (customEventListener != null) {
                // The loaded LorlevikAdView itself is handed to Google as the banner view.
                customEventListener.onAdLoaded(adView);
            }
        }
    };


    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String s, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        customEventListener = customEventBannerListener;

        // Expects "appId,spotId,adspaceId". For example, "a,b,c" gives 3 parts and proceeds, while
        // "a,b," gives 2 because String.split drops trailing empty strings, so it fails.
        String[] params = s.split(",");
        if (params.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        String appId = params[0];
        String spotId = params[1];
        String adspaceId = params[2];

        optimizer = new BidLiftBannerOptimizer(
                appId,
                spotId,
                adspaceId,
                listener
        );
        // The width and height of the requested AdSize are passed straight to the optimizer.
        optimizer.request(adSize.getWidth(), adSize.getHeight(), context);
    }

    @Override
    public void onDestroy() {
        // The null check covers destroy after an invalid parameter or before any request.
        if (optimizer != null) {
            optimizer.unloadAd();
        }
    }

    /**
     * Pause and resume are not forwarded to the optimizer.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
