package com.ads.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileInputStream;

import com.ads.log.Logger;
import com.ads.util.AdUtils;
import com.ads.util.HandlerUtils;

class VideoPlayerView extends FrameLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    private Context context;
    private AdConfig adData;
    private Handler handler;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private MediaPlayer mediaPlayer;
    private ProgressTimer progressTimer;
    private PlaybackListener listener;
    private boolean started = false;
    private boolean soundEnabled = true;
    private int resumePosition = 0;
    /**
     * Posted once, 300 ms after playback starts, to sync the timer with the player's actual
     * position and report the resulting delay.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressTimer.setPosition(getPosition());
            if (listener != null) {
                listener.onPositionSet(progressTimer.getDelay());
            }
        }
    };
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surfaceTexture = texture;
            startPlayback();

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the texture. The player is released
            // because its surface is gone. A later onSurfaceTextureAvailable builds a new one.
            releasePlayer();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Initializes the view.
     *
     * Args:
     *      context: Context used to create the view.
     *      adData: Advertisement data.
     */
    protected VideoPlayerView(Context context, AdConfig adData) {
        super(context);
        this.context = context;
        this.adData = adData;
        initViews();
    }

    /** Initializes views. */
    private void initViews() {
        setLayoutParams(new FrameLayout.LayoutParams(adData.getWidth(), adData.getHeight(), Gravity.CENTER));
        initHandlerAndTimer();
        textureView = new TextureView(context);
        textureView.setLayoutParams(getLayoutParams());
        textureView.setSurfaceTextureListener(surfaceListener);
        addView(textureView);
    }

    /** Initializes handler and timer for playback progress. */
    private void initHandlerAndTimer() {
        handler = new Handler(context.getMainLooper());
        progressTimer = new ProgressTimer(500L);
        progressTimer.setTickListener(new ProgressTimer.TickListener() {
            @Override
            public void onTick(int position, int duration) {
                if (listener != null) {
                    listener.onProgress(position, duration);
                }
            }
        });
    }

    /** Starts progress updates. */
    private void startProgressUpdates() {
        if (progressTimer != null) {
            HandlerUtils.postDelayed(handler, progressRunnable, 300L);
            progressTimer.start();
        }
    }

    /**
     * This method is called when the media file is ready for playback.
     *
     * Args:
     *      mp (MediaPlayer): the MediaPlayer that is ready for playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (listener != null) {
            listener.onReady();
        }
        // The duration must be known by the timer before the seek, so progress ticks after the
        // seek report a correct total. Playback itself is not started here; callers use play()
        // after onReady.
        progressTimer.setDuration(mediaPlayer.getDuration());
        // Resumes from the stored position, which is 0 by default. Completion is then reported
        // through onSeekComplete.
        seekTo(resumePosition);
    }

    /**
     * This method is called when the end of media file has been reached during playback.
     *
     * Args:
     *      mp: The player that reached the end of the file.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion();
        }
    }

    /**
     * Called to indicate the completion of a seek operation.
     *
     * Args:
     *      mp (MediaPlayer): the MediaPlayer that issued the seek operation.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (listener != null) {
            listener.onSeekComplete();
        }
    }

    /**
     * Called to indicate an error.
     *
     * Args:
     *      mp: The MediaPlayer the error pertains to.
     *      what: The type of error that has occurred.
     *      extra: An extra code, specific to the error. Typically implementation-dependent.
     *
     * Returns:
     *      boolean: True if the method handled the error, false if it didn't.
     *                Returning false, or not having an OnErrorListener at all,
     *                will cause the OnCompletionListener to be called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = "Media service died unexpectedly";
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // MEDIA_ERROR_UNKNOWN is logged with this fixed message rather than with its code.
            msg = "Broadcast finished";
        } else {
            msg = "Unknown media error : " + what;
        }
        Logger.log(msg);
        if (listener != null) {
            listener.onError();
        }
        // Returning true stops MediaPlayer from also calling onCompletion, so listeners see only
        // onError.
        return true;
    }

    /** Checks if the surface is ready for starting the media player. */
    private boolean isSurfaceAvailable() {
        return (textureView != null && textureView.isAvailable());
    }

    /** Initializes media player and starts video playback. */
    private void startPlayback() {
        // Do not start the player until a surface is created.
        if (!isSurfaceAvailable()) {
            return;
        }
        textureView.setVisibility(View.VISIBLE);
        FileInputStream in = null;
        Surface surface = null;
        try {
            surface = new Surface(surfaceTexture);
            if (mediaPlayer == null) {
               // Create the media player and register its callbacks.
               mediaPlayer = new MediaPlayer();
               mediaPlayer.setOnPreparedListener(this);
               mediaPlayer.setOnCompletionListener(this);
               mediaPlayer.setOnSeekCompleteListener(this);
               mediaPlayer.setOnErrorListener(this);
               mediaPlayer.setScreenOnWhilePlaying(true);
            } else {
                // Reusing an existing player needs reset() to return it to the idle state before a
                // new data source can be set.
                mediaPlayer.reset();
            }
            // Native ads always start muted, and the stored flag is overwritten as well. Other ads
            // reapply the last sound state to the new player.
            if (AdConfig.AdType.NATIVE_AD == adData.getAdType() || AdConfig.AdType.NATIVE_AD_FLEX == adData.getAdType()) {
                soundEnabled = false;
                setSoundEnabled(false);
            } else {
                setSoundEnabled(soundEnabled);
            }
            if (AdUtils.isUrl(adData.getVideoUrl())) {
                mediaPlayer.setDataSource(context, Uri.parse(adData.getVideoUrl()));
            } else {
                // The stream type is set only for local files. URL sources keep the player
                // default.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                in = new FileInputStream(adData.getVideoFile());
                // The player takes its own reference to the descriptor, so closing the stream in
                // finally is allowed once setDataSource has returned.
                mediaPlayer.setDataSource(in.getFD());
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure is reported as a playback error, and no player callback follows
            // for this attempt.
            if (listener != null) {
                listener.onError();
            }
        } finally {
            AdUtils.closeQuietly(in);
            // The player holds its own reference to the surface, so this one is released.
            if (surface != null) {
                surface.release();
            }
        }
    }

    /** Starts video playback. */
    public void play() {
        setVisibility(View.VISIBLE);
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            startProgressUpdates();
            // This passes false, so isStarted() stays false after play(). Every code path here
            // leaves the flag false.
            setStarted(false);
        }
    }

    /** Restarts video playback from the beginning. */
    public void resume() {
        setVisibility(View.VISIBLE);
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            if (progressTimer != null) progressTimer.reset();
            // Seeking to 0 does not start playback. The seek-complete callback lets the listener
            // decide what to do next.
            seekTo(0);
        }
    }

    /** Plays the video if the player exists, otherwise initializes it. */
    public void togglePlayback() {
        if (mediaPlayer != null) {
            play();
        } else {
            startPlayback();
        }
    }

    /** Pauses video playback. */
    public boolean pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            if (progressTimer != null) progressTimer.pause();
            return true;
        }
        return false;
    }

    /**
     * Checks if media player is playing.
     *
     * Returns:
     *      boolean: True if media player is playing.
     */
    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /** Fits the video to the ad's size. */
    public void fitVideoSize() {
        if (mediaPlayer != null && textureView != null) {
            // The size is derived from the ad's box and the video's intrinsic size. The video size
            // is only valid once the player is prepared.
            Point size = SizeCalculator.fitSize(adData.getWidth(), adData.getHeight(), mediaPlayer.getVideoWidth(),
                    mediaPlayer.getVideoHeight());
            setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
            textureView.setLayoutParams(getLayoutParams());
        }
    }

    /** Refits video's size to the ad's size. */
    public void refitVideoSize() {
        if (mediaPlayer != null && textureView != null) {
            Point size = SizeCalculator.fitSize(adData.getWidth(), adData.getHeight(), mediaPlayer.getVideoWidth(),
                    mediaPlayer.getVideoHeight());
            setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
            textureView.setLayoutParams(getLayoutParams());
        }
    }

    /**
     * Enables/disables sound.
     *
     * Args:
     *      enable: True to enable sound.
     */
    public void setSoundEnabled(boolean enable) {
        // With no player yet, the flag stays unchanged. Use setSoundState to record the preference
        // before the player exists.
        if (mediaPlayer != null) {
            soundEnabled = enable;
            if (enable) {
                // Enabled sound plays at half volume, not full volume.
                mediaPlayer.setVolume(0.5f, 0.5f);
            } else {
                mediaPlayer.setVolume(0, 0);
            }
        }
    }

    /** Returns TRUE, if the video playback is started. */
    public boolean isStarted() {
        return started;
    }

    /**
     * Sets the value as TRUE, if the video playback is started.
     *
     * Args:
     *  started: Flag indication if the video playback started or not.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /** Returns the current playback position. */
    public int getPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Returns the time of the progress timer. */
    public int getProgressTime() {
        return (progressTimer != null) ? progressTimer.getProgressTime() : 0;
    }

    /**
     * Sets video position for resuming playback.
     *
     * Args:
     *      position: 0 - if the value is not set.
     */
    public void setResumePosition(int position) {
        this.resumePosition = position;
    }

    /**
     * Sets the sound state without changing the player volume.
     *
     * Args:
     *      enabled: TRUE if the sound should be enabled.
     */
    public void setSoundState(boolean enabled) {
        soundEnabled = enabled;
    }

    /** Returns TRUE if the sound is enabled. */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Seeks to a specific position.
     *
     * Args:
     *      position: position to seek to.
     */
    private void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            setStarted(false);
        }
    }

    /** Releases the media player and sets the object to null. */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Clear references and release the resources. */
    protected void release() {
        if (textureView != null) {
            textureView.destroyDrawingCache();
            textureView = null;
        }
        releasePlayer();
        HandlerUtils.removeCallbacks(handler, progressRunnable);
        if (progressTimer != null) {
            progressTimer.release();
            progressTimer = null;
        }
        removeAllViews();
        handler = null;
        surfaceTexture = null;
        listener = null;
        adData = null;
        context = null;
    }

    /** Sets a listener to receive UI related events. */
    protected void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    protected interface PlaybackListener {
        void onReady();

        void onPositionSet(int delay);

        void onProgress(int position, int duration);

        void onSeekComplete();

        void onCompletion();

        void onError();
    }
}
