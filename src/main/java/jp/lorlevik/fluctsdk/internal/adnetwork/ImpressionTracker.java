/*
 * Turns visibility changes of an ad view into a single impression callback. VisibilityTracker
 * reports state changes to ViewabilityObserver. INVIEW schedules ImpressionCheckTask on the
 * handler after delayMillis, and any other state removes that pending check. If the check runs
 * while the view is still in view, it switches tracking off for good, clears the tracker and fires
 * onImpression.
 */
package jp.lorlevik.fluctsdk.internal.adnetwork;

import android.os.Handler;
import android.view.View;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.NativeAdData;
import jp.lorlevik.fluctsdk.internal.VisibilityTracker;

/**
 * インプレッション測定とViewability制御を行う
 */
public class ImpressionTracker {

    public static final String LOG_TAG = "p";

    public final ViewabilityObserver observer = new ViewabilityObserver();
    public final ImpressionCheckTask checkTask = new ImpressionCheckTask();

    public final int delayMillis;
    public final Handler handler;
    public final ImpressionCallback callback;

    public final VisibilityTracker.Dimensions viewSize;

    public boolean inView = false;
    /**
     * Once this becomes false it never turns true again, so after an impression or stopTracking no
     * checks are scheduled and startTracking does nothing.
     */
    public boolean trackingEnabled = true;

    public VisibilityTracker tracker;

    public interface ImpressionCallback {
        void onImpression();
    }

    public ImpressionTracker(View view, NativeAdData.ViewConfig viewConfig, final ImpressionCallback callback) {
        // The minimum viewable size is used for both dimensions. new Handler() binds to the
        // calling thread's Looper, so this constructor must run on a thread that has one.
        this(view, new VisibilityTracker.Dimensions(viewConfig.getMinViewableSize(), viewConfig.getMinViewableSize()),
                viewConfig.getImpressionDelayMillis(), new Handler(), callback);
    }

    public ImpressionTracker(View view, VisibilityTracker.Dimensions viewSize, int delayMillis,
                             Handler handler, final ImpressionCallback callback) {
        this.tracker = new VisibilityTracker(view, viewSize, observer);
        this.viewSize = viewSize;
        this.delayMillis = delayMillis;
        this.handler = handler;
        this.callback = callback;
    }

    public void startTracking(View view) {
        if (!trackingEnabled) {
            return;
        }
        // The old tracker is cleared first so the previous view stops reporting to the shared
        // observer.
        tracker.clear();
        tracker = new VisibilityTracker(view, viewSize, observer);
    }

    /**
     * With delayMillis 1000: the view comes into view at 0 ms and leaves at 600 ms, which cancels
     * the check. It returns at 800 ms, so the impression fires at 1800 ms if it stays in view.
     */
    public void scheduleCheck() {
        handler.postDelayed(checkTask, delayMillis);
    }

    public void stopTracking() {
        trackingEnabled = false;
        tracker.clear();
        handler.removeCallbacks(checkTask);
    }

    public class ViewabilityObserver implements VisibilityTracker.VisibilityListener {

        @Override
        public void onVisibilityChanged(final VisibilityTracker.VisibilityState newState) {
            if (newState == VisibilityTracker.VisibilityState.INVIEW) {
                LorlevikInternalLog.d(LOG_TAG, "Became InView");
                inView = true;
                if (trackingEnabled) {
                    scheduleCheck();
                }
            } else {
                LorlevikInternalLog.d(LOG_TAG, "Became OutView");
                // Going out of view removes pending checks, so the delay counts from the next
                // INVIEW.
                inView = false;
                handler.removeCallbacks(checkTask);
            }
        }
    }

    public class ImpressionCheckTask implements Runnable {

        @Override
        public void run() {
            if (!inView) {
                return;
            }
            // Tracking is disabled before the callback so a later INVIEW cannot schedule a second
            // impression.
            trackingEnabled = false;
            tracker.clear();
            handler.removeCallbacks(checkTask);
            callback.onImpression();
        }
    }
}
