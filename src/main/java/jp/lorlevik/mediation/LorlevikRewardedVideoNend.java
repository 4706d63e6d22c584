/*
 * Adapts the nend rewarded-video SDK to the lorlevik custom-event contract. The constructor reads
 * the spot id and API key from the params map and decides once whether the session is
 * child-directed. Only outside such sessions does it create and configure the nend video object,
 * copying targeting age, gender and birthday into a nend user feature. load either starts a nend
 * request or reports an already loaded ad at once. The inner listener turns nend callbacks into
 * lorlevik listener calls and keeps mAdnetworkStatus, which loadStatus returns, up to date.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;

import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdUserFeature;
import net.nend.android.NendAdVideo;

/**
 * This is a wrapper {@link LorlevikRewardedVideoCustomEvent} for nend.
 *
 */
public class LorlevikRewardedVideoNend extends LorlevikRewardedVideoCustomEvent {

    private static final String NAME = "nend";
    private static final String SPOT_ID_KEY = "spot_id";
    private static final String API_KEY = "api_key";

    private final NendAdRewardedVideo mNendAdRewardedVideo;
    private final NendRewardedVideoListener mNendListener = new NendRewardedVideoListener();
    /**
     * Fixed at construction; when true the nend object is never created and load fails every
     * request without touching it.
     */
    private final boolean isChildDirectedSession;

    public LorlevikRewardedVideoNend(
            Map<String, String> params,
            Activity activity,
            Boolean debugMode,
            Boolean testMode,
            Listener listener,
            LorlevikAdRequestTargeting targeting) {
        super(params, debugMode, testMode, listener, targeting);
        // Integer.parseInt throws NumberFormatException when spot_id is absent or not a decimal
        // number, so the adapter cannot be built without a valid spot id.
        final int spotId = Integer.parseInt(params.get(SPOT_ID_KEY));
        final String apiKey = params.get(API_KEY);
        isChildDirectedSession = mTargeting != null &&
                ChildDirectedConfigs.isChildDirectedTreatmentRequired(mTargeting.getChildDirectedConfigs());
        if (!isChildDirectedSession) {
            // The application context is given rather than the activity, so the nend object does
            // not hold the activity passed in here.
            mNendAdRewardedVideo = new NendAdRewardedVideo(activity.getApplicationContext(), spotId, apiKey);
            mNendAdRewardedVideo.setLocationEnabled(false);
            mNendAdRewardedVideo.setAdListener(mNendListener);
            // Targeting is copied here, before any loadAd, so the user feature applies from the
            // first request on.
            NendAdUserFeature nendAdUserFeature = getNendAdUserFeature(targeting);
            if (nendAdUserFeature != null) {
                mNendAdRewardedVideo.setUserFeature(nendAdUserFeature);
            }
        } else {
            // Assigned null so the final field is set on both branches; load returns before
            // dereferencing it when the session is child-directed.
            mNendAdRewardedVideo = null;
        }
    }

    /**
     * Returns null only for null targeting; otherwise a feature is always built, even when age,
     * gender and birthday are all unset. Any gender other than MALE or FEMALE is passed to the
     * builder as null.
     */
    static NendAdUserFeature getNendAdUserFeature(LorlevikAdRequestTargeting targeting) {
        if (targeting == null) return null;
        NendAdUserFeature.Gender gender = null;
        if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.MALE) {
            gender = NendAdUserFeature.Gender.MALE;
        } else if (targeting.getGender() == LorlevikAdRequestTargeting.LorlevikGender.FEMALE) {
            gender = NendAdUserFeature.Gender.FEMALE;
        }
        NendAdUserFeature.Builder builder = getUserFeatureBuilder();
        // Age is copied only when present; otherwise the builder keeps its own default.
        if (targeting.getAge() != null) {
            builder.setAge(targeting.getAge());
        }
        builder.setGender(gender);
        Date birthday = targeting.getBirthday();
        if (birthday != null) {
            // The calendar uses the device's default time zone, so the year, month and day passed
            // are those of the birthday in local time.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(birthday);
            // Calendar.MONTH is zero-based, so one is added: a birthday in March is passed as
            // month 3, like the natural year and day.
            builder.setBirthday(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE));
        }
        return builder.build();
    }
    
    /* package */ static NendAdUserFeature.Builder getUserFeatureBuilder() {
        // The only place a user-feature builder is created; getNendAdUserFeature calls it for
        // every non-null targeting.
        return new NendAdUserFeature.Builder();
    }

    /**
     * Maps nend callbacks onto the lorlevik listener; the reward is granted on onCompleted, so
     * onRewarded is left empty to avoid granting twice.
     */
    class NendRewardedVideoListener implements NendAdRewardedListener {

        @Override
        public void onLoaded(NendAdVideo nendAdVideo) {
            // LOADED is set before the listener is told, so a loadStatus call made from inside
            // onLoaded already sees the ad as ready.
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onShown(NendAdVideo nendAdVideo) {
            mListener.onOpened(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onStarted(NendAdVideo nendAdVideo) {
            mListener.onStarted(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onStopped(NendAdVideo nendAdVideo) {
            // do nothing.
        }

        @Override
        public void onCompleted(NendAdVideo nendAdVideo) {
            mListener.onShouledReward(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onAdClicked(NendAdVideo nendAdVideo) {
            mListener.onClicked(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onInformationClicked(NendAdVideo nendAdVideo) {
            // do nothing.
        }

        @Override
        public void onClosed(NendAdVideo nendAdVideo) {
            mListener.onClosed(LorlevikRewardedVideoNend.this);
        }

        @Override
        public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
            // Both failure kinds leave the status NOT_DISPLAYABLE, and the numeric nend code is
            // passed on as text: code 204 becomes NO_ADS with "204", while for example code 500
            // becomes LOAD_FAILED with "500".
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // 204: no ad available
            if (errorCode == 204) {
                mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.NO_ADS, String.valueOf(errorCode));
            } else {
                mListener.onFailedToLoad(LorlevikRewardedVideoNend.this, LorlevikErrorCode.LOAD_FAILED, String.valueOf(errorCode));
            }
        }

        @Override
        public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem nendAdRewardItem) {
            // do nothing.
        }

        @Override
        public void onFailedToPlay(NendAdVideo nendAdVideo) {
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // The adnetwork error text is the enum constant's name, "PLAY_FAILED", the same text
            // show sends when nothing is loaded.
            mListener.onFailedToPlay(LorlevikRewardedVideoNend.this, LorlevikErrorCode.VIDEO_PLAY_FAILED,
                    LorlevikRewardedVideoNend.NendErrorCodeExtend.PLAY_FAILED.toString());
        }
    }

    enum NendErrorCodeExtend {
        PLAY_FAILED
    }

    @Override
    public void load(Map<String, String> params, Activity activity) {
        if (isChildDirectedSession) {
            // block this adnetwork from loading adinventory for children
            mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            mListener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null);
            return;
        }
        // An ad nend already holds is reported straight away through onLoaded without a new
        // request; otherwise the outcome arrives later through onLoaded or onFailedToLoad in the
        // inner listener.
        if (!mNendAdRewardedVideo.isLoaded()) {
            mAdnetworkStatus = AdnetworkStatus.LOADING;
            mNendAdRewardedVideo.loadAd();
        } else {
            mAdnetworkStatus = AdnetworkStatus.LOADED;
            mListener.onLoaded(this);
        }
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return mAdnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // A failed show here reports VIDEO_PLAY_FAILED but leaves mAdnetworkStatus unchanged,
        // unlike a play failure reported by nend.
        if (mNendAdRewardedVideo.isLoaded()) {
            mNendAdRewardedVideo.showAd(activity);
        } else {
            mListener.onFailedToPlay(this, LorlevikErrorCode.VIDEO_PLAY_FAILED,
                    LorlevikRewardedVideoNend.NendErrorCodeExtend.PLAY_FAILED.toString());
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getSdkVersion() {
        return "";
    }
}
