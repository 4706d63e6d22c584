/*
 * Launches the fullscreen video activity at most once from a host fragment and reports its
 * lifecycle to an event-bus subscriber that is looked up by group and unit ID. The host calls
 * onResumeTryStartingActivity on resume. That method starts the activity for a result and reports
 * onOpened, and the started flag blocks a second launch. onSaveInstanceState stores the flag and
 * the constructor restores it, so recreating the fragment does not relaunch the video.
 * onActivityResult reports onClosed only for this request code with RESULT_OK.
 */
package jp.lorlevik.fluctsdk.fullscreenads.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

/* package */class FullscreenVideoFragmentDelegate {

    private static final String TAG = FullscreenVideoFragmentDelegate.class.getSimpleName();
    /**
     * onActivityResult matches this code, so results of other requests started from the same
     * fragment are ignored.
     */
    private static final int REQUEST_CODE = 23724;
    private static final String STATE_ACTIVITY_STARTED = "FullscreenVideoFragmentDelegate.STATE_ACTIVITY_STARTED";
    private final LorlevikRewardedVideoLorlevikEventBus.Subscriber eventBusSubscriber;
    private final FragmentWrapper<?> self;
    private final String groupId;
    private final String unitId;

    private boolean isFullscreenVideoActivityStarted;

    FullscreenVideoFragmentDelegate(
            FragmentWrapper<?> self, Bundle savedInstanceState, String groupId, String unitId) {
        // Takes the subscriber from the shared event bus. A null subscriber makes every resume
        // return false without launching.
        this(self, savedInstanceState, groupId, unitId,
                LorlevikRewardedVideoLorlevikEventBus.getInstance().getSubscriber(groupId, unitId));
    }

    FullscreenVideoFragmentDelegate(
            FragmentWrapper<?> self, Bundle savedInstanceState, String groupId, String unitId,
            LorlevikRewardedVideoLorlevikEventBus.Subscriber eventBusSubscriber) {
        this.self = self;
        this.groupId = groupId;
        this.unitId = unitId;
        // A null bundle means a fresh fragment, so the flag starts false.
        isFullscreenVideoActivityStarted =
                savedInstanceState != null && savedInstanceState.getBoolean(STATE_ACTIVITY_STARTED);
        this.eventBusSubscriber = eventBusSubscriber;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE) {
            return;
        }

        // Skipped when the fragment is no longer attached to an activity.
        if (eventBusSubscriber != null && self.getActivity() != null) {
            eventBusSubscriber.onClosed(self.getActivity());
        }
    }

    public boolean onResumeTryStartingActivity() {
        if (eventBusSubscriber == null) {
            LorlevikInternalLog.d(TAG, "onResume: No subscriber found");
            return false;
        }

        if (isFullscreenVideoActivityStarted) {
            LorlevikInternalLog.d(TAG, "onResume: Already started");
            return false;
        }

        // The flag is set before the context check, so a later resume returns false even if the
        // check below throws.
        isFullscreenVideoActivityStarted = true;

        Context context = self.getContext();

        if (context == null) {
            throw new IllegalStateException("Context already released.");
        }

        Intent fullscreenVideoActivityIntent = LorlevikFullscreenVideoActivity.createIntent(context, groupId, unitId);
        // The result comes back with REQUEST_CODE, which onActivityResult checks before reporting
        // onClosed.
        self.startActivityForResult(fullscreenVideoActivityIntent, REQUEST_CODE);
        eventBusSubscriber.onOpened();
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        // The host must call this from its save hook, or the already-started guard is lost on
        // recreation.
        outState.putBoolean(STATE_ACTIVITY_STARTED, isFullscreenVideoActivityStarted);
    }
}
