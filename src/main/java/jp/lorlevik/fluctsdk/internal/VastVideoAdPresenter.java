/*
 * Shows a VAST video ad in a VideoAdView and reports its lifecycle. Calling setAdListener starts
 * an asynchronous load, and VideoLoadListener fills the view with media, icons and an optional
 * endcard before handing the ad to the host. After that, VideoViewListener receives playback
 * callbacks, ViewStateListener receives in-view changes from a VisibilityTracker, and a screen
 * broadcast receiver handles lock and unlock. Between them they play or pause the video, send
 * tracking events and tracking-URL requests, and manage audio focus. The shared mutable fields
 * (state, soundState, endedPending, visibilityTracker, vastAd) link these callbacks, and release()
 * tears everything down.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.internal.loader.ImageDownloader;
import jp.lorlevik.fluctsdk.internal.tracking.TrackingEvent;
import jp.lorlevik.fluctsdk.internal.tracking.TrackingEventFactory;
import jp.lorlevik.fluctsdk.shared.VideoView;
import jp.lorlevik.fluctsdk.shared.io.CacheService;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;
import jp.lorlevik.fluctsdk.shared.network.VideoDownloader;
import jp.lorlevik.fluctsdk.shared.vast.ErrorContainer;
import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;
import jp.lorlevik.fluctsdk.shared.vast.Utils;
import jp.lorlevik.fluctsdk.shared.vast.VastAd;
import jp.lorlevik.fluctsdk.shared.vast.VastParser;

/**
 * The host must call setAdListener before anything else, because every load and playback callback
 * reports to adListener.
 */
public class VastVideoAdPresenter extends AdPresenter {
    private final VideoAdView videoAdView;

    private final Context context;
    private final SdkConfig sdkConfig;
    private final AdEventTracker eventTracker;
    private final LruCache<String, Bitmap> imageCache;
    private final AudioManager audioManager;
    private final VideoLoader videoLoader;
    /**
     * An AsyncTask instance can be executed only once, so this task is used only for the single
     * media-file removal in release().
     */
    private final CacheRemoveTask cacheRemover;
    /**
     * Registered while the ad view is visible and unregistered when it is hidden or released, so
     * lock and unlock broadcasts are handled only while the ad is on screen.
     */
    private final BroadcastReceiver screenReceiver;
    private final IntentFilter screenFilter;

    private final VideoLoadListener loadListener = new VideoLoadListener();
    private final ViewStateListener viewStateListener = new ViewStateListener();
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener
            = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            VastVideoAdPresenter.this.onAudioFocusChanged(focusChange);
        }
    };
    /**
     * Stays null until the video view becomes ready or the user unlocks the device, and is reset
     * to null on screen-off. While it is null, onVideoClick ignores taps.
     */
    private VisibilityTracker visibilityTracker;
    /**
     * Key of the loaded video's cached image. release() evicts it from imageCache.
     */
    private String cacheKey;
    /**
     * The user's last chosen sound setting, starting muted. Audio-focus changes do not overwrite
     * it, so restoreViewState and the in-view handler always show the user's choice on the sound
     * control.
     */
    private VideoAdView.SoundState soundState = VideoAdView.SoundState.OFF;
    /**
     * Each of these two flags makes its report go out once: progress offset URLs, and the
     * FAILED_PLAY event.
     */
    private boolean progressOffsetReported = false;
    private boolean errorReported = false;
    /**
     * Only moves forward, because every milestone handler compares ordinals before advancing it.
     * Once it reaches SHOW_ENDCARD, no later milestone reports anything.
     */
    private PlaybackState state = PlaybackState.NOT_READY;
    /**
     * Set when playback ends and cleared by restoreViewState after it calls showEndcard. This lets
     * the endcard come back after the view is hidden and restored.
     */
    private boolean endedPending = false;
    /**
     * Null until onVideoLoaded runs. getClickThroughUrl, getImpressionUrls, the click handlers and
     * the milestone handlers all dereference it without a check, so they must not run before a
     * successful load.
     */
    private VastAd vastAd;

    /**
     * Convenience constructor that builds the default view, tracker, loader and cache-removal
     * task, and takes the AudioManager from the context's system service.
     */
    public VastVideoAdPresenter(
            Context context, SdkConfig sdkConfig,
            CacheService cacheService, LruCache<String, Bitmap> imageCache,
            TrackingEventFactory trackingFactory, LogEventDataProvider logEventDataProvider) {
        this(
                context, sdkConfig,
                new VideoAdView(context),
                new AdEventTracker(),
                imageCache,
                trackingFactory,
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                new VideoLoader(
                        sdkConfig, cacheService, imageCache,
                        new ImageDownloader(), new VideoDownloader(), new VastParser()
                ), new CacheRemoveTask(cacheService),
                logEventDataProvider
        );
    }

    /**
     * Wires the sound toggle and the tracker's finish listener, and builds the screen receiver and
     * its filter without registering them. Registration waits until the view becomes visible.
     */
    public VastVideoAdPresenter(
            Context context, SdkConfig sdkConfig,
            VideoAdView videoAdView,
            AdEventTracker eventTracker,
            LruCache<String, Bitmap> imageCache,
            TrackingEventFactory trackingFactory,
            AudioManager audioManager,
            VideoLoader videoLoader,
            CacheRemoveTask cacheRemoveTask,
            LogEventDataProvider logEventDataProvider
    ) {
        this.context = context;
        this.sdkConfig = sdkConfig;
        this.videoAdView = videoAdView;
        videoAdView.setSoundStateChangeListener(new VideoAdView.SoundStateListener() {
            @Override
            public void onSoundStateChanged(VideoAdView.SoundState newSoundState) {
                VastVideoAdPresenter.this.onSoundStateChanged(newSoundState);
            }
        });
        this.eventTracker = eventTracker;
        this.eventTracker.setOnFinishListener(new FinishListener());
        this.imageCache = imageCache;
        this.trackingFactory = trackingFactory;
        this.audioManager = audioManager;
        this.videoLoader = videoLoader;
        this.cacheRemover = cacheRemoveTask;
        this.screenReceiver = createScreenReceiver();
        this.screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
    }

    /**
     * Ignores broadcasts while the ad view is not visible. On screen-off it pauses, restores
     * controls and drops the visibility tracker. On unlock it rebuilds the tracker and resyncs
     * playback.
     */
    public BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (videoAdView.getVisibility() != View.VISIBLE || intent == null) {
                    return;
                }

                final String action = intent.getAction();
                final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Stays false when PowerManager is unavailable, so a screen-off broadcast then
                // always pauses. isInteractive is used from API 20, and the older isScreenOn below
                // that.
                boolean isScreenOn = false;
                if (pm != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        isScreenOn = pm.isInteractive();
                    } else {
                        isScreenOn = pm.isScreenOn();
                    }
                }

                // The PowerManager check skips a screen-off broadcast that arrives after the
                // screen is already back on.
                if (Intent.ACTION_SCREEN_OFF.equals(action) && !isScreenOn) {
                    videoAdView.pause();
                    restoreViewState();
                    if (visibilityTracker != null) {
                        visibilityTracker.stop();
                        visibilityTracker = null;
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Unlocking builds a fresh visibility tracker. Screen-off usually dropped the
                    // old one; one that is still there is stopped first. Playback then resyncs to
                    // the stored position.
                    if (visibilityTracker != null) {
                        visibilityTracker.stop();
                    }
                    createVisibilityTracker();
                    videoAdView.getVideoView().seekToCurrentTime();
                }
            }
        };
    }

    /**
     * Every event from this presenter is tagged with the video format. The universal id is added
     * only after a VAST ad with an id has loaded.
     */
    @Override
    public TrackingEvent createTrackingEvent(TrackingEvent.TrackingEventType eventType) {
        TrackingEvent trackingEvent = new TrackingEvent(eventType)
                .setFormat(TrackingEvent.TrackingFormat.VIDEO);

        if (vastAd != null && vastAd.getUniversalId() != null) {
            trackingEvent.setUniversalId(vastAd.getUniversalId());
        }

        return trackingEvent;
    }

    /**
     * Muting abandons audio focus and silences the player at once. Unmuting requests music-stream
     * focus and sets full volume only if focus is granted. If focus is denied, soundState still
     * records ON but the player volume is left as it was.
     */
    public void onSoundStateChanged(final VideoAdView.SoundState newSoundState) {
        this.soundState = newSoundState;

        if (newSoundState == VideoAdView.SoundState.OFF) {
            audioManager.abandonAudioFocus(audioFocusListener);
            videoAdView.getVideoView().setSoundState(VideoView.SoundState.OFF);
        } else {
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                videoAdView.getVideoView().setSoundState(VideoView.SoundState.ON_FULL);
            }
        }
    }

    /**
     * Maps a focus change to a player volume and a control icon. Loss and transient loss mute
     * both. Can-duck lowers the volume while the icon still shows sound on. Gain restores full
     * volume. Any other code mutes. soundState itself is left unchanged.
     */
    public void onAudioFocusChanged(int focusChange) {
        final VideoView.SoundState vvSoundState;
        final VideoAdView.SoundState vaSoundState;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                vvSoundState = VideoView.SoundState.OFF;
                vaSoundState = VideoAdView.SoundState.OFF;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                vvSoundState = VideoView.SoundState.ON_DUCK;
                vaSoundState = VideoAdView.SoundState.ON;
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                vvSoundState = VideoView.SoundState.ON_FULL;
                vaSoundState = VideoAdView.SoundState.ON;
                break;

            default:
                vvSoundState = VideoView.SoundState.OFF;
                vaSoundState = VideoAdView.SoundState.OFF;
        }

        videoAdView.setSoundControlVisibility(vaSoundState);
        videoAdView.getVideoView().setSoundState(vvSoundState);
    }

    @Override
    public AdConfig getConfig() {
        return sdkConfig;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Returns an empty list when no ad is loaded or the ad has no creative-view URL, and otherwise
     * a one-element list. In "afio" mode the list goes through AfioUtils.appendAfioId. getMode()
     * must not return null, because equals is called on it.
     */
    @Override
    public List<String> getExtensionCreativeViewUrls() {
        if (vastAd == null || vastAd.getExtensionCreativeViewUrl() == null) {
            return Collections.emptyList();
        }

        final List<String> result = Collections.singletonList(vastAd.getExtensionCreativeViewUrl());

        if (sdkConfig.getMode().equals("afio")) {
            return AfioUtils.appendAfioId(result, getAfioId());
        } else {
            return result;
        }
    }

    @Override
    public LruCache<String, Bitmap> getImageCache() {
        return imageCache;
    }

    @Override
    public String getClickThroughUrl() {
        return vastAd.getVideoClickThroughUri();
    }

    @Override
    public List<String> getImpressionUrls() {
        return vastAd.impressions;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored here. The steps then free the media player, cancel any pending load, evict the
     * cached image and stop the tracker.
     */
    @Override
    public void release() {
        super.release();
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        if (videoAdView.getVideoView() != null) {
            videoAdView.getVideoView().releaseMediaPlayer();
        }

        videoLoader.cancelLoad();
        if (cacheKey != null) {
            imageCache.remove(cacheKey);
        }

        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }

        // Removes the downloaded media file from the cache service on a background thread, using
        // the URI as the key.
        if (vastAd != null && vastAd.getMediaFile() != null) {
            cacheRemover.execute(vastAd.getMediaFile().uri);
        }
    }

    @Override
    public AdEventTracker getEventTracker() {
        return eventTracker;
    }

    /**
     * Assigning the listener is what starts loading, so the load callbacks always find adListener
     * set.
     */
    @Override
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
        videoLoader.load(loadListener);
    }

    /**
     * Each milestone handler records its event and sends its VAST tracking URLs only when state is
     * below that milestone, then raises state to it. For example, if midpoint (ordinal 4) arrives
     * before start (ordinal 2), state jumps to 4 and the later start callback (2 < 4 is false) is
     * dropped.
     */
    public class VideoViewListener implements VideoAdView.EndcardListener {
        @Override
        public void onEndcardVisible() {
            // Runs once, because it sets the last state. After that, every playback milestone is
            // suppressed.
            if (state.ordinal() < PlaybackState.SHOW_ENDCARD.ordinal()) {
                VastVideoAdPresenter.this.recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.ENDCARD_VISIBLE));

                final List<String> urls = vastAd.getVideoTrackingEventUris("creativeView");

                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                VastVideoAdPresenter.this.sendTrackingEvents(completeUrls, "endcard visible");
                state = PlaybackState.SHOW_ENDCARD;
            }
        }

        @Override
        public void onVideoViewDestroyed(int lastPlayPositionMillisecond) {
            videoAdView.getVideoView().setCurrentTime(lastPlayPositionMillisecond);
            videoAdView.setEndcardVisibility(View.INVISIBLE);
            videoAdView.setPlayIconVisibility(View.VISIBLE);
            videoAdView.setSoundControlVisibility(soundState);
        }

        @Override
        public void videoViewBecameReady(int lastPlayPositionMillisecond) {
            if (visibilityTracker == null) {
                createVisibilityTracker();
            }
            adListener.onReady();
            if (state.ordinal() < PlaybackState.READY.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_READY));
                state = PlaybackState.READY;
            }
        }

        @Override
        public void videoViewStarted() {
            if (state.ordinal() < PlaybackState.STARTED.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_START));

                final List<String> urls = vastAd.getVideoTrackingEventUris("start");
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                sendTrackingEvents(completeUrls, "video start");
                state = PlaybackState.STARTED;
            }
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            if (state.ordinal() < PlaybackState.REACHED_FIRST_QUARTILE.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_FIRST_QUARTILE));

                final List<String> urls = vastAd.getVideoTrackingEventUris("firstQuartile");
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                sendTrackingEvents(completeUrls, "video first quartile");
                state = PlaybackState.REACHED_FIRST_QUARTILE;
            }
        }

        /**
         * Not tied to PlaybackState: the argument already holds the URLs, and the
         * progressOffsetReported flag limits them to one send.
         */
        public void videoViewReachedProgressOffset(List<String> progressOffset) {
            if (!progressOffsetReported) {
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(progressOffset, getAfioId());
                } else {
                    completeUrls = progressOffset;
                }

                sendTrackingEvents(completeUrls, "video progress offset");
                progressOffsetReported = true;
            }
        }

        @Override
        public void videoViewReachedMidpoint() {
            if (state.ordinal() < PlaybackState.REACHED_MIDPOINT.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_MIDPOINT));

                final List<String> urls = vastAd.getVideoTrackingEventUris("midpoint");
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                sendTrackingEvents(completeUrls, "video midpoint");
                state = PlaybackState.REACHED_MIDPOINT;
            }
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            if (state.ordinal() < PlaybackState.REACHED_THIRD_QUARTILE.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_THIRD_QUARTILE));

                final List<String> urls = vastAd.getVideoTrackingEventUris("thirdQuartile");
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                sendTrackingEvents(completeUrls, "video third quartile");
                state = PlaybackState.REACHED_THIRD_QUARTILE;
            }
        }

        @Override
        public void videoViewReachedComplete() {
            if (state.ordinal() < PlaybackState.REACHED_COMPLETE.ordinal()) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VIDEO_COMPLETE));
                // Audio focus is abandoned at completion so other apps regain focus once playback
                // finishes.
                audioManager.abandonAudioFocus(audioFocusListener);

                final List<String> urls = vastAd.getVideoTrackingEventUris("complete");
                final List<String> completeUrls;

                if (sdkConfig.getMode().equals("afio")) {
                    completeUrls = AfioUtils.appendAfioId(urls, getAfioId());
                } else {
                    completeUrls = urls;
                }

                sendTrackingEvents(completeUrls, "video complete");
                state = PlaybackState.REACHED_COMPLETE;
            }
        }

        @Override
        public void videoViewUpdatedCurrentTime(int milliseconds) {

        }

        @Override
        public void videoViewBecameSkippable() {

        }

        @Override
        public void videoViewEnded() {
            endedPending = true;
            videoAdView.setSoundOnIconVisibility(View.INVISIBLE);
            videoAdView.setSoundOffIconVisibility(View.INVISIBLE);
            if (videoAdView.hasEndcard()) {
                videoAdView.setEndcardVisibility(View.VISIBLE);
            }
        }

        @Override
        public void videoViewErrorOccurred(ErrorContainer errorContainer, List<String> errorUrls) {
            if (!errorReported) {
                recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.FAILED_PLAY)
                        .setErrorCode(LorlevikErrorCode.VIDEO_PLAY_FAILED)
                        .setErrorInfo(String.valueOf(errorContainer.errorCode))
                );
                errorReported = true;
            }

            final MacroKeyValue keyValue = new MacroKeyValue();
            keyValue.put("ERRORCODE", errorContainer.errorCode.getValueString());
            keyValue.put("TIMESTAMP", Utils.getTimestamp());
            getEventTracker().sendTrackingEvents(errorUrls, keyValue);

            audioManager.abandonAudioFocus(audioFocusListener);
            adListener.onFailedToLoad(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void videoViewFailedReady(Exception e) {
            recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.FAILED_VIDEO_READY)
                            .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                            .setStackTrace(Log.getStackTraceString(e))
            );
            adListener.onFailedToLoad(LorlevikErrorCode.LOAD_FAILED);
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            if (visibility == View.VISIBLE) {
                context.registerReceiver(screenReceiver, screenFilter);
                if (sdkConfig.getDisplayConfig().isAutoPlay() &&
                        visibilityTracker != null &&
                        visibilityTracker.getState() == VisibilityTracker.VisibilityState.INVIEW) {
                    videoAdView.play();
                }
            } else {
                videoAdView.pause();
                restoreViewState();
                try {
                    context.unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        @Override
        public void onDetachedFromWindow() {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Declaration order is significant: the handlers compare ordinal() values, so reordering these
     * constants changes which milestones are reported.
     */
    public enum PlaybackState {
        NOT_READY,
        READY,
        STARTED,
        REACHED_FIRST_QUARTILE,
        REACHED_MIDPOINT,
        REACHED_THIRD_QUARTILE,
        REACHED_COMPLETE,
        SHOW_ENDCARD
    }

    /**
     * In view, it restores the sound control and plays when auto-play is on. Out of view, it
     * pauses and shows the play icon unless the endcard is showing.
     */
    public class ViewStateListener implements VisibilityTracker.VisibilityListener {
        @Override
        public void onViewStateChanged(VisibilityTracker.VisibilityState newState) {
            if (newState == VisibilityTracker.VisibilityState.INVIEW) {
                videoAdView.setSoundControlVisibility(soundState);

                if (sdkConfig.getDisplayConfig().isAutoPlay()) {
                    videoAdView.play();
                }
            } else {
                videoAdView.setPlayIconVisibility(videoAdView.getEndcardVisible() ? View.INVISIBLE : View.VISIBLE);
                videoAdView.pause();
            }
        }
    }

    public class VideoLoadListener implements VideoLoader.LoadListener {
        /**
         * Wiring order: record the cache key, record ASSET_READY, give the view its resources and
         * a new VideoViewListener, set the icons, the ad, the endcard and the click handlers. Only
         * then is onLoaded called, so the host never sees a half-wired view.
         */
        @Override
        public void onVideoLoaded(VideoLoader.LoadedVideo loadedVideo) {
            cacheKey = loadedVideo.getCacheKey();

            recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.ASSET_READY));

            final VideoView.VideoResources videoResources = new VideoView.VideoResources(
                    loadedVideo.getCacheKey(), loadedVideo.getVideoUri(), loadedVideo.getEndcardHtml());
            videoAdView.setVideoResources(videoResources, new VideoViewListener());

            videoAdView.setPlayIcon(loadedVideo.getPlayIcon());
            videoAdView.setSoundIcon(loadedVideo.getSoundIcon());

            // vastAd is assigned with or without an endcard; tracking and clicks read it.
            vastAd = loadedVideo.getVastAd();
            if (loadedVideo.getEndcard() != null) {
                videoAdView.setEndcard(loadedVideo.getEndcard());
            }

            // The progress offset is passed to the view only when auto-play is off.
            if (!sdkConfig.getDisplayConfig().isAutoPlay()) {
                videoAdView.setProgressOffset(loadedVideo.getProgressOffset());
            }

            videoAdView.getVideoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VastVideoAdPresenter.this.onVideoClick();
                }
            });

            // The endcard image view may be absent, for example when no endcard was loaded, so its
            // click handler is attached only when it exists.
            if (videoAdView.getEndcardImageView() != null) {
                videoAdView.getEndcardImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VastVideoAdPresenter.this.onEndcardClick();
                    }
                });
            }

            adListener.onLoaded(getAdBuilder()
                    .setVideoView(videoAdView)
                    .build());
        }

        @Override
        public void onVideoLoadFailed(VideoLoader.LoadErrorType errorType, Exception e) {
            TrackingEvent.TrackingEventType eventType = null;

            switch (errorType) {
                case VIDEO_PLAYER_ICON_DOWNLOAD_ERROR:
                    eventType = TrackingEvent.TrackingEventType.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;

                case ENDCARD_IMAGE_DOWNLOAD_ERROR:
                    eventType = TrackingEvent.TrackingEventType.ENDCARD_IMAGE_LOAD_FAILED;
                    break;

                case NO_VIDEO_RESOURCE_URL_IN_VAST:
                case VIDEO_DOWNLOAD_ERROR:
                    eventType = TrackingEvent.TrackingEventType.VIDEO_LOAD_FAILED;
                    break;
            }

            recordEvent(createTrackingEvent(eventType)
                    .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .setStackTrace(Log.getStackTraceString(e))
            );
            adListener.onFailedToLoad(new LorlevikAdError(
                            LorlevikErrorCode.LOAD_FAILED, ErrorMessage.DOWNLOAD_FAILED.getMessage())
            );
        }

        @Override
        public void onVastParseFailed(ErrorContainer errorContainer, List<String> errorUrls) {
            final String errorCode = errorContainer != null ? String.valueOf(errorContainer.errorCode) : null;

            recordEvent(createTrackingEvent(TrackingEvent.TrackingEventType.VAST_PARSE_ERROR)
                    .setErrorCode(LorlevikErrorCode.WRONG_CONFIGURATION)
                    .setErrorInfo(errorCode)
            );

            final MacroKeyValue keyValue = new MacroKeyValue();
            if (errorContainer != null) {
                keyValue.put("ERRORCODE", errorContainer.errorCode.getValueString());
            }
            keyValue.put("TIMESTAMP", Utils.getTimestamp());
            getEventTracker().sendTrackingEvents(errorUrls, keyValue);

            adListener.onFailedToLoad(new LorlevikAdError(
                    LorlevikErrorCode.WRONG_CONFIGURATION, ErrorMessage.INTERNAL_ERROR.getMessage())
            );
        }
    }

    /**
     * Resets controls after a pause: the play icon for manual play, a visible endcard hidden, and
     * a pending end turned into showEndcard exactly once. For example, after the video ends and
     * the view goes out of view, the endcard is hidden, showEndcard runs, and endedPending becomes
     * false.
     */
    public void restoreViewState() {
        if (!sdkConfig.getDisplayConfig().isAutoPlay()) {
            videoAdView.setPlayIconVisibility(View.VISIBLE);
        }

        if (videoAdView.getEndcardVisible()) {
            videoAdView.setEndcardVisibility(View.INVISIBLE);
        }

        if (endedPending) {
            videoAdView.showEndcard();
            endedPending = false;
        }

        videoAdView.setSoundControlVisibility(soundState);
    }

    /**
     * Sizes the tracker from the display config and replaces the field without stopping the old
     * tracker, so callers stop any existing one first.
     */
    private void createVisibilityTracker() {
        final VisibilityTracker.Dimensions dimensions = new VisibilityTracker.Dimensions(
                sdkConfig.getDisplayConfig().getWidth(), sdkConfig.getDisplayConfig().getHeight());
        visibilityTracker = new VisibilityTracker(videoAdView, dimensions, viewStateListener);
    }

    /**
     * Does nothing when the ad has no companion ad. Otherwise it records CLICK and ENDCARD_CLICK
     * and sends the companion click-tracking URLs. onClicked fires even when the click-through URL
     * cannot be opened, in which case CANNOT_OPEN_URL is recorded with that URL.
     */
    public void onEndcardClick() {
        if (vastAd.getCompanionAd() == null) {
            return;
        }

        // CLICK イベントを送信
        this.recordEvent(this.createTrackingEvent(TrackingEvent.TrackingEventType.CLICK));

        this.recordEvent(this.createTrackingEvent(TrackingEvent.TrackingEventType.ENDCARD_CLICK));
        this.sendTrackingEvents(vastAd.getCompanionAd().companionClickTrackingUris, "endcard click");

        if (!openUrl(vastAd.getCompanionAd().clickThroughUri)) {
            this.recordEvent(this.createTrackingEvent(TrackingEvent.TrackingEventType.CANNOT_OPEN_URL)
                    .setExtraInfo(vastAd.getCompanionAd().clickThroughUri));
        }
        adListener.onClicked();
    }

    /**
     * Taps are ignored without a tracker or while out of view. When the play icon is visible, the
     * first tap only starts playback and hides the icon. Any later tap counts as a click and opens
     * the click-through URL.
     */
    public void onVideoClick() {
        if (visibilityTracker == null || visibilityTracker.getState() == VisibilityTracker.VisibilityState.OUTVIEW) {
            return;
        }

        if (videoAdView.getVideoPlayImageView() != null &&
                videoAdView.getVideoPlayImageView().getVisibility() == View.VISIBLE) {
            videoAdView.play();
            videoAdView.setPlayIconVisibility(View.INVISIBLE);
        } else {
            // CLICK イベントを送信
            this.recordEvent(this.createTrackingEvent(TrackingEvent.TrackingEventType.CLICK));

            this.sendTrackingEvents(vastAd.getVideoClickTrackings(), "video click");

            if (!openUrl(vastAd.getVideoClickThroughUri())) {
                this.recordEvent(this.createTrackingEvent(TrackingEvent.TrackingEventType.CANNOT_OPEN_URL)
                        .setExtraInfo(vastAd.getVideoClickThroughUri()));
            }
            adListener.onClicked();
        }
    }

    /**
     * Only the first argument passed to execute is removed from the cache service. The removal
     * runs on a background thread.
     */
    public static class CacheRemoveTask extends AsyncTask<String, Void, Void> {
        private final CacheService cacheService;

        public CacheRemoveTask(CacheService cacheService) {
            this.cacheService = cacheService;
        }

        @Override
        public Void doInBackground(String... params) {
            cacheService.remove(params[0]);
            return null;
        }
    }
}
