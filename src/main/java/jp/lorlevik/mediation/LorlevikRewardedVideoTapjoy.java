/*
 * Adapts Tapjoy placements to the lorlevik rewarded-video contract. load first makes sure the
 * shared Tapjoy session is connected through LorlevikRewardedVideoTapjoyManager. On success a
 * limited placement is created with both listeners attached and its content is requested, after
 * which the placement callbacks drive mAdnetworkStatus and the lorlevik listener. show plays
 * content only when the status is LOADED and the placement reports content ready. Logging and the
 * hop to the main thread go through ILogger and IMainRunner, which the public constructor binds to
 * LorlevikInternalLog and a main-looper Handler; each instance connects and requests content at
 * most once.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

/**
 * This is a wrapper {@link LorlevikRewardedVideoCustomEvent} for Tapjoy.
 *
 */
public class LorlevikRewardedVideoTapjoy extends LorlevikRewardedVideoCustomEvent {

    /* package */ enum TapjoyErrorExt {
        /**
         * Each name doubles as the adnetwork error string handed to the lorlevik listener.
         */
        CONNECTION_FAILED("CONNECTION_FAILED"),
        NO_ADS("NO_ADS"),
        CANT_SHOW("CANT_SHOW");

        /**
         * Text passed as the adnetwork error argument of onFailedToLoad or onFailedToPlay.
         */
        public final String adnetworkError;

        TapjoyErrorExt(String adnetworkError) {
            this.adnetworkError = adnetworkError;
        }
    }

    private static final String NAME = "Tapjoy";

    private static final String TAG = "LorlevikRewardedVideoTapjoy";

    /**
     * Given to setMediationName on every placement this adapter creates.
     */
    private static final String TAPJOY_MEDIATION_NAME = "lorlevik";

    private final String mSdkKey;
    private final String mPlacementName;
    private final ILogger mLogger;
    private final IMainRunner mRunner;
    /**
     * Stays null until a connection succeeds; load treats a non-null placement as a load already
     * under way, and show treats null as nothing to show.
     */
    TJPlacement mPlacement = null;

    /**
     * Tapjoy callbacks may arrive off the main thread, so every lorlevik listener call is posted
     * through mRunner.
     */
    final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        public void onVideoStart(final TJPlacement tjPlacement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onStarted(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        public void onVideoError(final TJPlacement tjPlacement, final String s) {
            // The status changes at once on Tapjoy's calling thread, while the listener hears of
            // the failure only when the posted runnable runs, so a loadStatus call in between
            // already reads NOT_DISPLAYABLE.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mListener.onFailedToPlay(LorlevikRewardedVideoTapjoy.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, s);
                }
            });
        }

        @Override
        public void onVideoComplete(final TJPlacement tjPlacement) {
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    // The reward is signalled on video completion; the placement's onRewardRequest
                    // only logs a warning.
                    mListener.onShouledReward(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }
    };

    final TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(final TJPlacement tjPlacement) {
            // A successful request with no content is reported as NO_ADS here; when content is
            // available nothing is reported yet, and onContentReady later sets LOADED and calls
            // onLoaded.
            if (!tjPlacement.isContentAvailable()) {
                mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                mRunner.run(new Runnable() {
                    @Override
                    public void run() {
                        LorlevikRewardedVideoTapjoy.this.mListener.onFailedToLoad(LorlevikRewardedVideoTapjoy.this, LorlevikErrorCode.NO_ADS,
                                TapjoyErrorExt.NO_ADS.adnetworkError);
                    }
                });
                return;
            }
            // do nothing
        }

        @Override
        public void onRequestFailure(final TJPlacement tjPlacement, final TJError tjError) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    LorlevikRewardedVideoTapjoy.this.mListener
                            .onFailedToLoad(LorlevikRewardedVideoTapjoy.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(tjError.code));
                }
            });
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            // Ad has been loaded.
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    LorlevikRewardedVideoTapjoy.this.mListener.onLoaded(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // VC is launched.
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    LorlevikRewardedVideoTapjoy.this.mListener.onOpened(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // VC is dismissed.
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    LorlevikRewardedVideoTapjoy.this.mListener.onClosed(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }

        @Override
        public void onPurchaseRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String productId) {
            // 意味がないが実装必須なため残してあるもの
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    // Locale.ROOT keeps the formatted warning the same whatever the device locale.
                    mLogger.warn(String.format(Locale.ROOT,
                            "`onPurchaseRequest` was fired. Do nothing. reqId: `%s`, productId: `%s`.", tjActionRequest.getRequestId(), productId));
                }
            });
        }

        @Override
        public void onRewardRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String itemId, final int quantity) {
            // 意味がないが実装必須なため残してあるもの
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    mLogger.warn(String.format(Locale.ROOT,
                            "`onRewardRequest` was fired. Do nothing. reqId: `%s`, itemId: `%s`, quantity: `%d`.", tjActionRequest.getRequestId(), itemId, quantity));
                }
            });
        }

        @Override
        public void onClick(TJPlacement tjPlacement) {
            // Ad has been clicked.
            mRunner.run(new Runnable() {
                @Override
                public void run() {
                    LorlevikRewardedVideoTapjoy.this.mListener.onClicked(LorlevikRewardedVideoTapjoy.this);
                }
            });
        }
    };

    /**
     * Package-private so code in the same package can supply its own logger and runner. The status
     * starts at NOT_LOADED, the only state in which load will start a connection.
     */
    LorlevikRewardedVideoTapjoy(
            Map<String, String> params,
            Activity activity,
            Boolean debugMode,
            Boolean testMode,
            Listener listener,
            LorlevikAdRequestTargeting targeting,
            ILogger logger,
            IMainRunner runner) {
        super(params, debugMode, testMode, listener, targeting);
        mAdnetworkStatus = AdnetworkStatus.NOT_LOADED;
        // The sdk key and placement name are read once here; the params map passed to load is not
        // read again.
        mSdkKey = params.get("sdk_key");
        mPlacementName = params.get("placement_name");
        mLogger = logger;
        mRunner = runner;
    }

    public LorlevikRewardedVideoTapjoy(
            Map<String, String> params,
            Activity activity,
            Boolean debugMode,
            Boolean testMode,
            Listener listener,
            LorlevikAdRequestTargeting targeting) {
        this(params, activity, debugMode, testMode, listener, targeting, new ILogger() {
            @Override
            public void warn(String str) {
                LorlevikInternalLog.w(TAG, str);
            }
        }, new IMainRunner() {
            @Override
            public void run(Runnable runnable) {
                // A new Handler on the main looper is made for each call, so every runnable runs
                // later on the main thread in posting order, even when run is called from the main
                // thread.
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        });
    }

    @Override
    public void load(Map<String, String> params, Activity activity) {
        // Checked on each call, so a child-directed session is refused before any connection or
        // placement exists, and the failure is reported synchronously rather than through mRunner.
        if (mTargeting != null && ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs())) {
            // block this adnetwork from loading adinventory for children
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        // Any state other than NOT_LOADED, including LOADING while a connection is pending,
        // rejects the call, so repeated load calls cannot start a second connection or placement.
        if (loadStatus() != AdnetworkStatus.NOT_LOADED || mPlacement != null) {
            mLogger.warn("`LorlevikRewardedVideoTapjoy#load` was already fired. Do nothing.");
        } else {
            // Set before connecting so a load call arriving while the connection is pending is
            // turned away by the guard above.
            mAdnetworkStatus = AdnetworkStatus.LOADING;

            LorlevikRewardedVideoTapjoyManager.getInstance().connectIfNeeded(
                    activity.getApplicationContext(),
                    mSdkKey,
                    mDebugMode,
                    new LorlevikRewardedVideoTapjoyManager.IConnectionListener() {
                        @Override
                        public void onConnectSuccess(boolean connectExecuted) {
                            mRunner.run(new Runnable() {
                                @Override
                                public void run() {
                                    LorlevikRewardedVideoTapjoy.this.onConnectSuccess();
                                }
                            });
                        }

                        @Override
                        public void onConnectFailure() {
                            mRunner.run(new Runnable() {
                                @Override
                                public void run() {
                                    LorlevikRewardedVideoTapjoy.this.onConnectFailure();
                                }
                            });
                        }
                    });
        }
        // Runs after both branches, including a rejected repeated load, so Tapjoy is handed the
        // latest activity; only the child-directed path returns before it.
        Tapjoy.setActivity(activity);
    }

    /* package */ void onConnectFailure() {
        this.mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        this.mListener.onFailedToLoad(LorlevikRewardedVideoTapjoy.this, LorlevikErrorCode.LOAD_FAILED,
                TapjoyErrorExt.CONNECTION_FAILED.adnetworkError);
    }

    /* package */ void onConnectSuccess() {
        // Both listeners are attached before requestContent so callbacks from this request reach
        // them.
        this.mPlacement = Tapjoy.getLimitedPlacement(mPlacementName, placementListener);
        this.mPlacement.setMediationName(TAPJOY_MEDIATION_NAME);
        this.mPlacement.setAdapterVersion("8.7.9");
        this.mPlacement.setVideoListener(videoListener);
        this.mPlacement.requestContent();
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Both checks must pass: the status comes from the placement callbacks, while
        // isContentReady asks the placement itself. For example, a status of LOADED with content
        // no longer ready still fails with CANT_SHOW.
        final boolean placementRequestSuccessed = mPlacement != null && mPlacement.isContentReady();
        if (mAdnetworkStatus != AdnetworkStatus.LOADED || !placementRequestSuccessed) {
            // Once NOT_DISPLAYABLE is set, load on this instance only logs a warning, because the
            // status is no longer NOT_LOADED.
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED, TapjoyErrorExt.CANT_SHOW.adnetworkError);
        } else {
            mPlacement.showContent();
        }
    }

    @Override
    public String getSdkVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /* package */ interface ILogger {
        /**
         * Receives warning text only; the default implementation writes it through
         * LorlevikInternalLog under this class's tag.
         */
        void warn(String str);
    }

    interface IMainRunner {
        /**
         * Every lorlevik listener call and both connection outcomes pass through this; the default
         * posts the runnable to the main looper instead of running it inline.
         */
        void run(Runnable runnable);
    }

}
