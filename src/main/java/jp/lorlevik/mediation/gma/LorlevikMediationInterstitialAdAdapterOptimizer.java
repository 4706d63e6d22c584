/*
 * Bridges a Google Mobile Ads custom-event interstitial to BidLiftVideoInterstitialOptimizer.
 * requestInterstitialAd sets the mediation option, parses three IDs from the server parameter and
 * requires an Activity context. It then builds a listener bound to this request's Google listener,
 * reads the settings and targeting from the extras bundle, and loads through a new optimizer.
 * showInterstitial shows through the stored optimizer and context, so it needs a successful
 * request first; onDestroy clears both references.
 */
package jp.lorlevik.mediation.gma;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.mediation.gma.internal.AdapterUtils;

/**
 * Ad manager custom-event interstitial adapter that loads and shows a Lorlevik video interstitial
 * through BidLiftVideoInterstitialOptimizer.
 */
public class LorlevikMediationInterstitialAdAdapterOptimizer implements CustomEventInterstitial {
    public static final String TAG = LorlevikMediationInterstitialAdAdapterOptimizer.class.getSimpleName();

    public BidLiftVideoInterstitialOptimizer optimizer;
    /**
     * Kept for showInterstitial, which passes it to the optimizer; onDestroy sets it back to null.
     */
    public Context context;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String s, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Runs before the parameter check, so rejected requests still set the mediation option.
        AdapterUtils.setMediationOption();
        // Expects "appId,spotId,adSpaceId"; any other part count, such as "a,b", fails with
        // ERROR_CODE_INVALID_REQUEST.
        String[] params = s.split(",");
        if (params.length != 3) {
            Log.w(TAG, "Invalid server parameter");
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        String appId = params[0];
        String spotId = params[1];
        String adSpaceId = params[2];

        // Stored before the Activity check, so it is set even when that check fails.
        this.context = context;
        // A context that is not an Activity fails the request instead of throwing.
        Activity activity;
        try {
            activity = AdapterUtils.toActivity(context);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Requires an Activity context");
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Built per request and captures that request's Google listener, so events from this
        // optimizer go to the listener that asked for it.
        BidLiftFullscreenVideoOptimizer.Listener listener = new BidLiftFullscreenVideoOptimizer.Listener() {
            @Override
            public void onLoaded() {
                customEventInterstitialListener.onAdLoaded();
            }

            @Override
            public void onFailedToLoad(String fSpotId, LorlevikErrorCode code) {
                customEventInterstitialListener.onAdFailedToLoad(AdapterUtils.toErrorCode(code));
            }

            @Override
            public void onFailedToPlay(String fSpotId, LorlevikErrorCode errorCode) {
                // A play failure is reported to Google as a load failure with the translated code.
                customEventInterstitialListener.onAdFailedToLoad(AdapterUtils.toErrorCode(errorCode));
            }

            @Override
            public void onClicked() {
                // A click is reported as clicked and then as leaving the application.
                customEventInterstitialListener.onAdClicked();
                customEventInterstitialListener.onAdLeftApplication();
            }

            @Override
            public void onClosed() {
                customEventInterstitialListener.onAdClosed();
            }

            // Start and reward events have no interstitial counterpart and are dropped.
            @Override
            public void onStarted() {
            }

            @Override
            public void onOpened() {
                customEventInterstitialListener.onAdOpened();
            }

            @Override
            public void onShouldReward() {
            }
        };

        // Both the video settings and the targeting come from the mediation extras bundle.
        LorlevikVideoInterstitialSettings settings = AdapterUtils.interstitialSettingsFromBundle(bundle);
        LorlevikAdRequestTargeting targeting = AdapterUtils.targetingFromBundle(bundle);
        // The context is given to the constructor, and the Activity and targeting are given to
        // load.
        optimizer = new BidLiftVideoInterstitialOptimizer(appId, spotId, adSpaceId, listener, settings, context);
        optimizer.load(activity, targeting);
    }

    @Override
    public void showInterstitial() {
        // Both references are null after onDestroy or when no request got past parameter parsing;
        // either case throws rather than showing.
        if (optimizer == null || context == null) {
            throw new IllegalStateException("Optimizer or context was destroyed");
        }
        optimizer.show(context);
    }

    @Override
    public void onDestroy() {
        // Only the references are dropped; nothing is unloaded here, unlike the banner adapters.
        optimizer = null;
        context = null;
    }

    /**
     * Pause and resume are no-ops.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
