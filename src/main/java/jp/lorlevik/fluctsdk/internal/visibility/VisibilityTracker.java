/*
 * Tracks how visible a view is and whether its host activity is in the background, the view is
 * shown, or it is detached, and reports changes through a Callback. start() adds a draw listener
 * to the activity's decor view tree observer and registers activity lifecycle callbacks on the
 * Application. Each draw, and each resume or pause of the host activity, leads into dispatchState.
 * dispatchState compares the four current values with the last ones and notifies only on a
 * difference. Destroying the host activity calls stop(), and reset() clears the remembered values.
 */
package jp.lorlevik.fluctsdk.internal.visibility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import jp.lorlevik.fluctsdk.LorlevikUtils;
import jp.lorlevik.fluctsdk.internal.ActivityLookup;

public class VisibilityTracker {
    public final View view;
    public final ViewVisibilityChecker visibilityChecker;

    public Callback callback;

    /**
     * Last dispatched values. Null means nothing has been dispatched since construction or reset,
     * so the first dispatchState always counts as a change and notifies.
     */
    public Float lastRatio;
    public Boolean lastInBackground;
    public Boolean lastShown;
    public Boolean lastDetached;

    public VisibilityTracker(View view) {
        this(view, new ActivityProvider(view));
    }

    public VisibilityTracker(View view, ActivityProvider activityProvider) {
        this.view = view;
        this.visibilityChecker = new ViewVisibilityChecker(view, activityProvider);
    }

    public interface Callback {
        void onVisibilityChanged(
                float ratio,
                boolean inBackground,
                boolean shown,
                boolean detached);
    }

    public ViewabilityInfo getVisibility() {
        return visibilityChecker.getViewabilityInfo();
    }

    public void reset() {
        lastInBackground = null;
        lastRatio = null;
        lastShown = null;
        lastDetached = null;
        // Because every remembered field is now null, this dispatch always differs and invokes the
        // callback with freshly computed state.
        dispatchState(null);
    }

    // Start visibility tracker.
    // Return `true` if started.
    public boolean start() {
        // The host activity is looked up through the view. start returns false and registers
        // nothing when the view has no activity or the activity has no window or decor view.
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();
        if (observer == null || application == null) {
            return false;
        }
        observer.addOnDrawListener(drawListener);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        return true;
    }

    // Stop visibility tracker.
    // Return `true` if stopped.
    public boolean stop() {
        // Resolves the observer and application again, as start does. When either is unavailable,
        // it returns false without unregistering anything.
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();
        if (observer == null || application == null) {
            return false;
        }
        observer.removeOnDrawListener(drawListener);
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        return true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final Activity getActivity() {
        return ActivityLookup.findActivity(view);
    }

    public final Application getApplication() {
        Activity activity = getActivity();
        return activity != null ? activity.getApplication() : null;
    }

    public final boolean isInBackground() {
        Activity activity = getActivity();

        // This method only supports checking in background for AndroidX AppCompat which has its own Activity.
        if (activity instanceof FragmentActivity) {
            // Any lifecycle state below RESUMED counts as background, for example STARTED after a
            // pause.
            return !((FragmentActivity) activity).getLifecycle()
                    .getCurrentState()
                    .isAtLeast(Lifecycle.State.RESUMED);
        }

        // Other Activity types always report foreground here. Only the lifecycle callbacks can
        // pass true for them.
        return false;
    }

    public final boolean isShown() {
        return view.isShown();
    }

    public final boolean isDetached() {
        return LorlevikUtils.isDetached(view);
    }

    public final Window getWindow() {
        Activity activity = getActivity();
        return activity != null ? activity.getWindow() : null;
    }

    public final View getDecorView() {
        Window window = getWindow();
        return window != null ? window.getDecorView() : null;
    }

    public final ViewTreeObserver getViewTreeObserver() {
        View view = getDecorView();
        return view != null ? view.getViewTreeObserver() : null;
    }

    public final void dispatchState(@Nullable Boolean passedInBackground) {
        // The lifecycle callbacks pass an explicit value, which overrides the lookup. Null, used
        // by draws and reset, means compute it from the activity.
        boolean inBackground = passedInBackground == null ? isInBackground() : passedInBackground;
        float ratio = visibilityChecker.getVisibilityRatio();
        boolean shown = isShown();
        boolean detached = isDetached();
        try {
            // callback when visibility ratio, activity visibility, shown or detached changed.
            if (!ObjectsCompat.equals(lastRatio, ratio)
                    || !ObjectsCompat.equals(lastInBackground, inBackground)
                    || !ObjectsCompat.equals(lastShown, shown)
                    || !ObjectsCompat.equals(lastDetached, detached)) {
                if (callback != null) {
                    callback.onVisibilityChanged(ratio, inBackground, shown, detached);
                }
            }
        } finally {
            // Running in finally records the state even if the callback throws, so the next draw
            // does not report the same state again.
            lastRatio = ratio;
            lastInBackground = inBackground;
            lastShown = shown;
            lastDetached = detached;
        }
    }

    /**
     * Fires on every draw pass of the window, so dispatchState runs often. The change comparison
     * keeps callbacks to real changes.
     */
    public final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            dispatchState(null);
        }
    };

    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Callbacks registered on the Application receive events for every activity, so only
            // the activity hosting this view is acted on.
            if (getActivity() == activity) {
                dispatchState(false);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (getActivity() == activity) {
                dispatchState(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (getActivity() == activity) {
                // Unregisters the draw listener and these lifecycle callbacks once the host
                // activity is destroyed.
                stop();
            }
        }
    };
}
