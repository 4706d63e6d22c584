/*
 * Hosts a single ad inside a FrameLayout: either a video player or an HTML playable, plus an end
 * card, a clickable card, a privacy card and timed skip, privacy, CTA and sound controls on top.
 * The constructor builds every child at once from the AdConfig. After that, the viewStatus state
 * machine and the clickableOpen and privacyOpen flags decide what onShown, pause, resume and the
 * player callbacks do. Player progress reveals the timed buttons, and the end of playback leads to
 * the end card or to removal from the parent. For native video ads, a one-second handler loop
 * pauses and restarts playback as the view leaves or enters the screen. Every outcome is reported
 * to the AdViewListener.
 */
package com.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.ads.util.AdUtils;
import com.ads.util.HandlerUtils;

public class NativeAdView extends FrameLayout {
	private WindowManager windowManager;
	private Context context;
	private Handler handler;
	private AdConfig adConfig;
	private AdViewListener adListener;
	/**
	 * Starts as NONE, and startPlayback does not start anything until onShown moves it to PLAY.
	 * release sets it to null.
	 */
	private ViewState viewStatus = ViewState.NONE;
	/**
	 * Set once startPlayback really starts the media. The visibility checker uses it to choose
	 * between a first start and a resume.
	 */
	private boolean playbackStarted = false;
	/**
	 * Becomes true on the player's onPrepared, or at once for HTML. Until then resume and tryPause
	 * leave playback alone.
	 */
	private boolean movieReady = false;
	/**
	 * skipShown, privacyShown and ctaShown make each timed control appear only once. replay resets
	 * them so the controls are timed again.
	 */
	private boolean skipShown = false;
	private boolean privacyShown = false;
	private boolean clickableOpen = false;
	private boolean privacyOpen = false;
	private boolean ctaShown = false;
	/**
	 * Cleared when the visibility checker pauses an off-screen native ad, so that resume() and
	 * onReadyToPlay cannot restart it. Set again once the view is visible.
	 */
	private boolean resumeAllowed = true;
	private boolean soundOn = false;
	private PlayableView playable;
	private VideoPlayerView moviePlayer;
	private FrameLayout dimLayer;
	private CardView endCard;
	private CardView clickableCard;
	private CardView privacyCard;
	private PrivacyButton privacyButton;
	/**
	 * Button sizes stay 0 when a button is absent. They are passed on so later controls can
	 * position themselves around the earlier ones.
	 */
	private int privacyButtonWidth;
	private int privacyButtonHeight;
	private SkipButton skipButton;
	private int skipButtonWidth;
	private int skipButtonHeight;
	private CtaLabel ctaButton;
	private SoundToggle soundToggle;

	public NativeAdView(Context context, AdConfig adConfig) {
		super(context);

		this.context = context;
		this.adConfig = adConfig;

		setupViews();
	}

	private void setupViews() {
		// Children are added in this order, so later ones draw above earlier ones. The order also
		// matters because skip setup reads the privacy button size, the CTA reads privacy and skip
		// sizes, and the sound toggle reads skip and CTA heights.
		setLayoutParams(new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER));

		// Only native non-HTML ads get a handler, and those are the only ads that
		// startVisibilityCheck and stopVisibilityCheck act on.
		if (isNativeAd() && !isHtml()) {
			handler = HandlerUtils.createHandler("sample_native_ad_view");
		}

		setupBackground();
		setupMoviePlayer();
		setupPlayable();
		setupEndCard();
		setupPrivacyButton();
		setupSkipButton();
		setupClickableCard();
		setupSoundToggle();
	}

	private void setupBackground() {
		// Flex ads get a transparent root with a black layer at 50% alpha, which gives a dimmed
		// backdrop. resize keeps this layer in step with the root.
		if (AdConfig.AdType.NATIVE_AD_FLEX == adConfig.getAdType()) {
			setBackgroundColor(Color.TRANSPARENT);
			dimLayer = new FrameLayout(context);
			dimLayer.setBackgroundColor(Color.BLACK);
			dimLayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			dimLayer.setAlpha(0.5f);
			addView(dimLayer);
		} else {
			setBackgroundColor(Color.BLACK);
		}
	}

	private void setupEndCard() {
		// HTML native ads get no end card, so showEndCardOrClose closes them directly.
		if (isHtml() && AdConfig.AdType.NATIVE_AD == adConfig.getAdType()) {
			return;
		}

		if (AdUtils.isNotEmpty(adConfig.getEndCardUrl())) {
			endCard = new CardView(context, adConfig, CardContent.CardType.END_CARD);
			endCard.setVisibility(View.INVISIBLE);

			// For example, a NATIVE_AD video that is not end-card-only shows the link button but
			// hides the close button.
			boolean linkVisible = !adConfig.isEndCardOnly() && !isHtml();
			boolean closeVisible = AdConfig.AdType.NATIVE_AD != adConfig.getAdType();

			endCard.setButtonVisibility(linkVisible, closeVisible);
			endCard.setListener(new CardView.CardListener() {
				@Override
				public void onClose() {
					close();
				}

				@Override
				public void onReplay() {
					replay();
				}

				@Override
				public void onDisplayed(String url) {
					// The LOAD event is sent only when a url is reported and the card says it has
					// loaded. Anything else counts as a plain display.
					if (null != url && endCard.isLoaded()) {
						notifyEvent(AdEvent.END_CARD_LOAD);
					} else {
						notifyEvent(AdEvent.END_CARD);
					}
				}

				@Override
				public void onLoadFinished(String url, boolean success) {
					if (null != adListener && !success) {
						// A failed load while the network is up is reported as a load error. The
						// same failure offline is reported as an invalid URL.
						if (AdUtils.isNetworkAvailable(context)) {
							adListener.onError(ErrorCode.END_CARD_LOAD_ERROR, url);
						} else {
							adListener.onError(ErrorCode.END_CARD_INVALID_URL, url);
						}
					}
				}
			});
			addView(endCard);
		}
	}

	private void setupPrivacyButton() {
		PrivacyConfig privacyConfig = adConfig.getPrivacyConfig();
		// The privacy control needs a config, a non-empty URL and an icon. The card is built first
		// so the button's click always has a card to open.
		if (null != privacyConfig && AdUtils.isNotEmpty(privacyConfig.getUrl()) && null != privacyConfig.getIcon()) {
			setupPrivacyCard();

			privacyButton = new PrivacyButton(context, adConfig);
			privacyButton.setOnClickListener(new ClickListener() {
				@Override
				public void onViewClicked(View view) {
					showPrivacyCard();
				}
			});
			privacyButton.setVisibility(View.INVISIBLE);
			addView(privacyButton);
			// With a display time of 0 or less, the button becomes visible at once. Otherwise
			// onProgress reveals it later.
			showPrivacyButton(0);
		}
	}

	private void setupPrivacyCard() {
		privacyCard = new CardView(context, adConfig, CardContent.CardType.PRIVACY_CARD);
		// The link button is hidden and the close button shown. The card is not added to this
		// layout; showPrivacyCard puts it in its own window.
		privacyCard.setButtonVisibility(false, true);
		privacyCard.setListener(new CardView.CardListener() {
			@Override
			public void onClose() {
				hidePrivacyCard();
			}

			@Override
			public void onDisplayed(String link) {
				if (null != link && privacyCard.isLoaded()) {
					notifyEvent(AdEvent.PRIVACY_CARD_LOAD);
				} else {
					notifyEvent(AdEvent.PRIVACY_CARD);
				}
			}

			@Override
			public void onLoadFinished(String url, boolean success) {
				if (null != adListener && !success) {
					if (AdUtils.isNetworkAvailable(context)) {
						adListener.onError(ErrorCode.PRIVACY_CARD_LOAD_ERROR, url);
					} else {
						adListener.onError(ErrorCode.PRIVACY_CARD_INVALID_URL, url);
					}
				}
			}

			@Override
			public void onReplay() {
			}
		});
		privacyCard.setVisibility(View.GONE);
	}

	private void setupSkipButton() {
		// End-card-only and HTML ads have no player, so they get no skip button.
		if (adConfig.isEndCardOnly() || isHtml()) {
			return;
		}
		if (null != privacyButton) {
			privacyButtonWidth = privacyButton.getButtonWidth();
			privacyButtonHeight = privacyButton.getButtonHeight();
		}
		OverlayConfig overlayConfig = adConfig.getOverlayConfig();
		if (null != overlayConfig && overlayConfig.isEnabled()) {
			skipButton = new SkipButton(context, adConfig, privacyButtonWidth, privacyButtonHeight);
			skipButton.setOnClickListener(new ClickListener() {
				@Override
				public void onViewClicked(View view) {
					skip();
				}
			});
			skipButton.setVisibility(View.INVISIBLE);
			addView(skipButton);
		}
		showSkipButton(0);
	}

	private void setupClickableCard() {
		if (adConfig.isEndCardOnly() || isHtml()) {
			return;
		}
		ClickableConfig clickableConfig = adConfig.getClickableConfig();
		if (null != clickableConfig && clickableConfig.isEnabled()) {
			// Only http and https URLs get an in-view card. Other valid URLs leave clickableCard
			// null, so openClickable opens them externally.
			if (AdUtils.isNotEmpty(clickableConfig.getUrl()) && AdViewUtils.isValidUrl(clickableConfig.getUrl())) {
				if (clickableConfig.getUrl().startsWith("http://") || clickableConfig.getUrl().startsWith("https://")) {
					clickableCard = new CardView(context, adConfig, CardContent.CardType.CLICKABLE_CARD);
					clickableCard.setVisibility(View.INVISIBLE);
					clickableCard.setButtonVisibility(false, true);
					clickableCard.setListener(new CardView.CardListener() {
						@Override
						public void onClose() {
							hideClickableCard();
						}

						@Override
						public void onDisplayed(String link) {
							if (null != link && clickableCard.isLoaded()) {
								notifyEvent(AdEvent.CLICKABLE_CARD_LOAD);
							} else {
								notifyEvent(AdEvent.CLICKABLE_CARD);
							}
						}

						@Override
						public void onLoadFinished(String url, boolean success) {
							if (null != adListener && !success) {
								if (AdUtils.isNetworkAvailable(context)) {
									adListener.onError(ErrorCode.CLICKABLE_CARD_LOAD_ERROR, url);
								} else {
									adListener.onError(ErrorCode.CLICKABLE_CARD_INVALID_URL, url);
								}
							}
						}

						@Override
						public void onReplay() {
						}
					});
					addView(clickableCard);
				}
				// With FULL_SCREEN alignment no CTA label is built. Only a tap on a clickable
				// movie can then call onCtaClick.
				if (ClickableConfig.ClickableAlignment.FULL_SCREEN != clickableConfig.getAlignment()) {
					if (null != skipButton) {
						skipButtonWidth = skipButton.getButtonWidth();
						skipButtonHeight = skipButton.getButtonHeight();
					}
					ctaButton = new CtaLabel(context, adConfig, privacyButtonWidth, privacyButtonHeight, skipButtonWidth, skipButtonHeight);
					ctaButton.setOnClickListener(new ClickListener() {
						@Override
						public void onViewClicked(View v) {
							onCtaClick();
						}
					});
					ctaButton.setVisibility(View.INVISIBLE);
					addView(ctaButton);
				}
				// Runs even without a label, because onCtaClick checks ctaShown and not the label.
				showCtaButton(0);
			}
		}
	}

	private void setupSoundToggle() {
		if (adConfig.isEndCardOnly()) {
			return;
		}

		if (isHtml()) {
			return;
		}

		if (adConfig.isSoundButtonEnabled()) {
			// Example: a LEFT_TOP skip button of height 40 and a LEFT_TOP CTA label of height 30
			// give a margin of 70, which places the toggle below both.
			int margin = 0;
			soundToggle = new SoundToggle(context);

			if (null != skipButton && null != adConfig.getOverlayConfig() && adConfig.getOverlayConfig().getAlignment().equals(OverlayConfig.Alignment.LEFT_TOP)) {
				margin += skipButton.getButtonHeight();
			}

			if (null != ctaButton && null != adConfig.getClickableConfig() && adConfig.getClickableConfig().getAlignment().equals(ClickableConfig.ClickableAlignment.LEFT_TOP)) {
				margin += ctaButton.getLabelHeight();
			}

			setSountButtonMargin(margin);

			// When the player starts muted, that state is pushed to the player, the listener and
			// the toggle so all three agree.
			if (null != moviePlayer && !moviePlayer.isSoundEnabled()) {
				moviePlayer.setSoundEnabled(moviePlayer.isSoundEnabled());
				if (null != adListener) {
					adListener.onSoundChanged(moviePlayer.isSoundEnabled());
				}
				soundToggle.setSoundOn(moviePlayer.isSoundEnabled());
			}
			// The toggle's current state is read before it is flipped, so the player and the
			// listener get the new state. Flipping the toggle first would hand them the old state.
			soundToggle.setOnClickListener(new ClickListener() {
				@Override
				public void onViewClicked(View view) {
					if (null != moviePlayer) {
						moviePlayer.setSoundEnabled(!soundToggle.isSoundOn());
					}
					if (null != adListener) {
						adListener.onSoundChanged(!soundToggle.isSoundOn());
					}
					soundToggle.setSoundOn(!soundToggle.isSoundOn());
				}
			});
			addView(soundToggle);
		}
	}

	private void setupMoviePlayer() {
		// End-card-only and HTML ads have no video player.
		if (adConfig.isEndCardOnly()) {
			return;
		}

		if (isHtml()) {
			return;
		}

		moviePlayer = new VideoPlayerView(context, adConfig);
		moviePlayer.setListener(new VideoPlayerView.PlaybackListener() {
			@Override
			public void onPrepared() {
				if (null != adListener) {
					adListener.onLoaded();
				}
				movieReady = true;
			}

			@Override
			public void onReadyToPlay() {
				// A native ad paused by the visibility checker must not be restarted by the player
				// on its own.
				if (isNativeAd() && !resumeAllowed) {
					return;
				}
				startPlayback();
			}

			@Override
			public void onCompletion() {
				// finishPlayback acts only in PLAYBACK anyway; this check keeps a finished ad from
				// reaching it again.
				if (ViewState.FINISH == viewStatus) {
					return;
				}
				finishPlayback();
			}

			@Override
			public void onError() {
				reportError(ErrorCode.MOVIE_PLAYER_ERROR, null);
			}

			@Override
			public void onProgress(int playTime, int displayTime) {
				// Progress drives the three timed controls. Each one turns its one-shot flag on
				// the first time its display time is reached.
				showSkipButton(displayTime);
				showPrivacyButton(displayTime);
				showCtaButton(displayTime);
				if (null != adListener) {
					adListener.onProgress(playTime, displayTime);
				}
			}

			@Override
			public void onDuration(int totalTime) {
			}
		});
		moviePlayer.setOnClickListener(new ClickListener() {
			@Override
			public void onViewClicked(View view) {
				// Taps count only while the movie plays. The CTA action also requires that
				// ctaShown is already set.
				if (moviePlayer.isPlaying()) {
					notifyEvent(AdEvent.MOVIE_DISPLAY);
					if (null != adConfig.getClickableConfig() && adConfig.getClickableConfig().isMovieClickable()) {
						onCtaClick();
					}
				}
			}
		});
		addView(moviePlayer);
	}

	private void setupPlayable() {
		if (isHtml()) {
			// HTML content has no prepare step, so it is marked ready at once.
			movieReady = true;
			playable = new PlayableView(context, adConfig);
			playable.setListener(new PlayableView.PlayableListener() {
				@Override
				public void onStart() {
					if (ViewState.PLAYBACK == viewStatus) {
						return;
					}
					// The state changes only when a listener is set, so with no listener
					// viewStatus stays where it was.
					if (null != adListener) {
						setViewStatus(ViewState.PLAYBACK);
						adListener.onStart();
					}
				}

				@Override
				public void onFinish() {
					if (ViewState.FINISH == viewStatus) {
						return;
					}
					if (null != adListener) {
						setViewStatus(ViewState.FINISH);
						adListener.onFinish(true);
					}
				}

				@Override
				public void onClose() {
					// For an HTML native ad there is no end card, so this closes the view.
					showEndCardOrClose();
				}

				@Override
				public void onClick() {
					if (null != adListener) {
						adListener.onEvent(AdEvent.PLAYABLE);
					}
				}

				@Override
				public void onProgress(int playTime, int totalTime) {
					if (null != adListener) {
						adListener.onProgress(playTime, totalTime);
					}
				}
			});
			addView(playable);
		}
	}

	public void onShown() {
		// While a card is open, showing the view again changes nothing.
		if (clickableOpen || privacyOpen) {
			return;
		}
		// After a skip the end card may be showing as well, and it stays.
		if (ViewState.FINISH == viewStatus || ViewState.SKIP == viewStatus) {
			if (null != endCard) {
				showEndCard();
			}
		} else if (ViewState.PAUSE == viewStatus) {
			if (null != moviePlayer) {
				// Clears the hold that pause() put on the player; without this, resumePlayback
				// would return early.
				moviePlayer.setStarted(false);
			}
			resume();
		} else {
			// End-card-only ads skip playback entirely. They go straight to FINISH and report
			// start followed by onFinish(false).
			if (adConfig.isEndCardOnly()) {
				if (null != endCard) {
					setViewStatus(ViewState.FINISH);
					endCard.load();
					showEndCard();
					if (null != adListener) {
						adListener.onStart();
						adListener.onFinish(false);
					}
				}
				return;
			}
			// The state must be PLAY before startPlayback, because in NONE it only prepares the
			// end card.
			setViewStatus(ViewState.PLAY);
			startPlayback();
		}
	}

	public void replay() {
		// Only video ads can replay. The state returns to PLAY and the overlays are hidden and
		// re-armed, so progress reveals them again.
		if (null != moviePlayer) {
			setViewStatus(ViewState.PLAY);
			if (null != skipButton) {
				skipShown = false;
				skipButton.setVisibility(View.INVISIBLE);
			}
			if (null != privacyButton) {
				privacyShown = false;
				privacyButton.setVisibility(View.INVISIBLE);
			}
			if (null != adListener) {
				adListener.onReplay();
			}
			if (null != ctaButton) {
				ctaButton.setVisibility(View.INVISIBLE);
			}
			if (null != endCard) {
				endCard.setVisibility(View.INVISIBLE);
			}
			moviePlayer.resume();
			moviePlayer.setVisibility(View.VISIBLE);
			ctaShown = false;
		}
	}

	public void resume() {
		if (clickableOpen || privacyOpen) {
			return;
		}
		// Stays paused while the visibility checker holds the native ad off screen.
		if (isNativeAd() && !resumeAllowed) {
			return;
		}
		if (null != endCard && ViewState.FINISH == viewStatus) {
			endCard.resume();
		}
		// resumePlayback itself acts only in PAUSE. A player held by pause() stays paused until
		// onShown releases it.
		if (movieReady) {
			resumePlayback(true);
		}
	}

	public void pause() {
		// After a successful pause the player is held: later resume() calls do nothing until
		// onShown clears the hold.
		if (tryPause()) {
			if (null != moviePlayer) {
				moviePlayer.setStarted(true);
			}
		}
	}

	/**
	 * Returns true only when playback was in PLAYBACK and the player or playable accepted the
	 * pause. A finished ad's end card is paused either way.
	 */
	public boolean tryPause() {
		if (clickableOpen || privacyOpen) {
			return false;
		}
		if (null != endCard && ViewState.FINISH == viewStatus) {
			endCard.pause();
		}
		if (movieReady) {
			return pausePlayback(true);
		}
		return false;
	}

	public void resize(int width, int height) {
		// Ignored before layout params exist or for sizes of 0 or less. The new size is written
		// into the shared adConfig before children are resized.
		if (null == getLayoutParams()) {
			return;
		}

		if (width <= 0 || height <= 0) {
			return;
		}

		adConfig.setWidth(width);
		adConfig.setHeight(height);
		LayoutParams layoutParams = new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
		setLayoutParams(layoutParams);
		if (null != dimLayer) {
			dimLayer.setLayoutParams(layoutParams);
		}
		if (null != endCard) {
			endCard.resize();
		}
		if (null != clickableCard) {
			clickableCard.resize();
		}
		if (null != ctaButton) {
			ctaButton.resize(width);
		}
		if (null != moviePlayer) {
			moviePlayer.resize();
		}
		if (null != playable) {
			playable.resize();
		}
	}

	public void forceResize(int width, int height) {
		// Has none of resize's guards, and calls the force variants of the children's resize.
		adConfig.setWidth(width);
		adConfig.setHeight(height);
		LayoutParams layoutParams = new LayoutParams(adConfig.getWidth(), adConfig.getHeight(), Gravity.CENTER);
		setLayoutParams(layoutParams);
		if (null != dimLayer) {
			dimLayer.setLayoutParams(layoutParams);
		}
		if (null != endCard) {
			endCard.forceResize();
		}
		if (null != clickableCard) {
			clickableCard.forceResize();
		}
		if (null != ctaButton) {
			ctaButton.resize(width);
		}
		if (null != moviePlayer) {
			moviePlayer.refreshLayout();
		}
		if (null != playable) {
			playable.forceResize();
		}
	}

	public void setAdViewListener(AdViewListener adListener) {
		this.adListener = adListener;
	}

	public int getPlayTime() {
		// Is 0 for HTML and end-card-only ads, which have no player.
		if (null != moviePlayer) {
			return moviePlayer.getProgressTime();
		}
		return 0;
	}

	public void setStartPlayPosition(int playTime) {
		if (null != moviePlayer) {
			this.moviePlayer.setResumePosition(playTime);
		}
	}

	private void startPlayback() {
		// In NONE only the end card load and player layout refresh happen. PAUSE is sent to
		// resume(). Any other state starts playback, and onStart is reported only from PLAY so a
		// restart does not report start twice.
		if (movieReady || ViewState.FINISH != viewStatus) {
			if (null != endCard) {
				endCard.setVisibility(View.INVISIBLE);
				// The end card is hidden and loaded in advance, so it is ready when playback ends.
				endCard.load();
			}
			if (null != moviePlayer) {
				moviePlayer.refreshLayout();
			}
			if (ViewState.PAUSE == viewStatus) {
				resume();
			} else if (ViewState.NONE != viewStatus) {
				// The visibility check is started before the on-screen test so that an off-screen
				// native view is retried every second and started once it becomes at least 50%
				// visible. Other ads have no such retry, so they start at once.
				startVisibilityCheck();
				// Example: an off-screen native ad stays in PLAY with playbackStarted false. A
				// later visibility tick calls startPlayback again and passes this test.
				if (isNativeAd() && !isVisibleOnScreen() && !isHtml()) {
					return;
				}
				if (ViewState.PLAY == viewStatus) {
					if (null != adListener) {
						adListener.onStart();
					}
				}
				if (null != moviePlayer) {
					moviePlayer.start();
				}
				if (null != playable) {
					playable.start();
				}
				setViewStatus(ViewState.PLAYBACK);
				playbackStarted = true;
			}
		}
	}

	private boolean pausePlayback(boolean override) {
		// Acts only from PLAYBACK. With override true, as for external pauses and open cards, the
		// visibility loop stops so it cannot restart playback behind a card. The checker passes
		// false to keep its own loop running.
		if (ViewState.PLAYBACK != viewStatus) {
			return false;
		}
		setViewStatus(ViewState.PAUSE);
		if (null != adListener) {
			adListener.onPause();
		}
		if (override) {
			stopVisibilityCheck();
		}
		if (null != moviePlayer) {
			return moviePlayer.pause();
		} else if (null != playable) {
			playable.pause();
			return true;
		}
		return false;
	}

	private void resumePlayback(boolean override) {
		// Acts only in PAUSE, and not while pause() holds the player. RESUME is set briefly before
		// PLAYBACK.
		if (ViewState.PAUSE == viewStatus) {
			if (null != moviePlayer && moviePlayer.isStarted()) {
				return;
			}
			setViewStatus(ViewState.RESUME);
			if (null != adListener) {
				adListener.onResume();
			}
			if (null != moviePlayer) {
				moviePlayer.play();
				setViewStatus(ViewState.PLAYBACK);
			}
			if (null != playable) {
				playable.resume();
				setViewStatus(ViewState.PLAYBACK);
			}
			// The checker passes false because it reposts itself; restarting the loop here as well
			// would be redundant.
			if (override) {
				startVisibilityCheck();
			}
		}
	}

	private void skip() {
		// Can only be reached from the skip button, which exists only with a non-null overlay
		// config. That is why the config is used below without a null check.
		if (null != moviePlayer) {
			moviePlayer.pause();
		}
		if (null != adListener) {
			adListener.onSkip();
		}
		// SKIP is set before closing, so onClose reports false because the state is not FINISH.
		setViewStatus(ViewState.SKIP);
		if (adConfig.getOverlayConfig().showsEndCardOnSkip() && AdUtils.isNetworkAvailable(context)) {
			showEndCardOrClose();
		} else {
			close();
		}
	}

	private void finishPlayback() {
		// Only a playing ad can finish. FINISH is set before the listener runs, so a later onShown
		// shows the end card again.
		if (ViewState.PLAYBACK != viewStatus) {
			return;
		}
		stopVisibilityCheck();
		setViewStatus(ViewState.FINISH);
		if (null != adListener) {
			adListener.onFinish(true);
		}
		showEndCardOrClose();
	}

	private void close() {
		// The listener learns whether the ad finished. The view must still have a parent, because
		// it removes itself from it.
		if (null != adListener) {
			adListener.onClose(ViewState.FINISH == viewStatus);
		}
		setViewStatus(ViewState.CLOSE);
		((ViewGroup) getParent()).removeView(this);
	}

	private void reportError(ErrorCode errorCode, String url) {
		if (null != adListener) {
			adListener.onError(errorCode, url);
		}
		// Any error also ends the native visibility loop.
		stopVisibilityCheck();
	}

	private void showSkipButton(int videoTime) {
		OverlayConfig overlayConfig = adConfig.getOverlayConfig();
		if (skipShown || null == overlayConfig || !overlayConfig.isEnabled()) {
			return;
		}
		// Example: with a display time of 5, the button stays hidden at progress 4 and appears at
		// 5. After that, skipShown stops any further checks.
		if (overlayConfig.getDisplayTime() <= videoTime) {
			if (null != skipButton) {
				skipButton.setVisibility(View.VISIBLE);
			}
			skipShown = true;
		}
	}

	private void showEndCard() {
		// Callers must ensure endCard is non-null. The card is raised above the overlay controls.
		if (null != moviePlayer) {
			moviePlayer.setVisibility(View.INVISIBLE);
		}
		endCard.setVisibility(View.VISIBLE);
		endCard.bringToFront();
		endCard.resume();
	}

	private void showEndCardOrClose() {
		if (null != endCard) {
			showEndCard();
		} else {
			close();
		}
	}

	private void showCtaButton(int videoTime) {
		ClickableConfig clickableConfig = adConfig.getClickableConfig();
		if (ctaShown || null == clickableConfig || !clickableConfig.isEnabled()) {
			return;
		}
		if (clickableConfig.getDisplayTime() <= videoTime) {
			if (null != ctaButton) {
				ctaButton.setVisibility(View.VISIBLE);
			}
			ctaShown = true;
		}
	}

	private void showClickableCard() {
		// A clickable card exists only when a movie player does, since both need a non-HTML,
		// non-end-card-only ad, so moviePlayer is non-null here.
		if (clickableOpen) {
			return;
		}
		clickableOpen = true;
		pausePlayback(true);
		moviePlayer.setVisibility(View.INVISIBLE);
		clickableCard.setVisibility(View.VISIBLE);
		clickableCard.bringToFront();
		clickableCard.resume();
		// The card is resumed and loaded each time it opens.
		clickableCard.load();
	}

	private void hideClickableCard() {
		// The flag is cleared first so that later resume() and onShown calls are no longer
		// blocked.
		clickableOpen = false;
		resumePlayback(true);
		moviePlayer.setVisibility(View.VISIBLE);
		clickableCard.setVisibility(View.INVISIBLE);
		clickableCard.pause();
	}

	private void openClickable() {
		if (null != clickableCard) {
			showClickableCard();
		} else {
			ClickableConfig clickableConfig = adConfig.getClickableConfig();
			// Without an in-view card, the URL is opened outside the ad.
			String link = AdViewUtils.buildUrl(clickableConfig.getUrl(), true);
			openUrl(CardContent.CardType.CLICKABLE_CARD, link);
		}
	}

	private void showPrivacyButton(int videoTime) {
		PrivacyConfig privacyConfig = adConfig.getPrivacyConfig();
		// Unlike skip and CTA, the privacy control has no enabled check.
		if (privacyShown || null == privacyConfig) {
			return;
		}
		if (privacyConfig.getDisplayTime() <= videoTime) {
			if (null != privacyButton) {
				privacyButton.setVisibility(View.VISIBLE);
			}
			privacyShown = true;
		}
	}

	private void showPrivacyCard() {
		if (privacyOpen) {
			return;
		}
		privacyOpen = true;
		pausePlayback(true);
		privacyCard.resume();
		privacyCard.load();
		// The privacy card is shown in its own window on top of the activity
		if (null == windowManager) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// The window is created only once; later opens just change visibility.
			// FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			windowManager.addView(privacyCard, params);
		}
		privacyCard.setVisibility(View.VISIBLE);
		AdViewUtils.requestFocus(privacyCard);
	}

	private void hidePrivacyCard() {
		privacyOpen = false;
		resumePlayback(true);
		privacyCard.pause();
		// The card stays attached to its window and is only hidden; release removes it.
		privacyCard.setVisibility(View.GONE);
	}

	private void notifyEvent(AdEvent event) {
		if (null != adListener) {
			adListener.onEvent(event);
		}
	}

	private synchronized void openUrl(CardContent.CardType cardType, String url) {
		try {
			AdViewUtils.openUrl(context, url);
		} catch (Exception ex) {
			if (AdUtils.isNotEmpty(url) && url.startsWith("market://")) {
				reportError(ErrorCode.PLAY_STORE_LOAD_ERROR, url);
			} else {
				if (CardContent.CardType.END_CARD == cardType) {
					reportError(ErrorCode.END_CARD_LOAD_ERROR, url);
				} else {
					reportError(ErrorCode.CLICKABLE_CARD_LOAD_ERROR, url);
				}
			}
		}
	}

	private void setViewStatus(ViewState viewStatus) {
		this.viewStatus = viewStatus;
	}

	private boolean isNativeAd() {
		return (AdConfig.AdType.NATIVE_AD == adConfig.getAdType());
	}

	private void startVisibilityCheck() {
		if (isNativeAd() && !isHtml()) {
			// Pending checks are removed before posting, so only one check is queued at a time.
			stopVisibilityCheck();
			HandlerUtils.postDelayed(handler, visibilityChecker, 1000L);
		}
	}

	private void stopVisibilityCheck() {
		if (isNativeAd() && !isHtml()) {
			HandlerUtils.removeCallbacks(handler, visibilityChecker);
		}
	}

	private void onCtaClick() {
		// Clicks are ignored until the CTA display time has been reached.
		if (ctaShown) {
			notifyEvent(AdEvent.CLICKABLE_EVENT);
			openClickable();
		}
	}

	private boolean isVisibleOnScreen() {
		return AdViewUtils.isViewVisible(this, 50);
	}

	// Checks every second whether the view is on screen and resumes or pauses the movie accordingly
	private Runnable visibilityChecker = new Runnable() {
		@Override
		public void run() {
			// Returning here also skips the repost below, so the loop ends once the view is
			// detached, released or not in an Activity.
			if (null == context || !(context instanceof Activity) || null == getParent() || null == moviePlayer) {
				return;
			}
			final Activity activity = (Activity) context;
			if (isVisibleOnScreen()) {
				HandlerUtils.runOnUiThread(activity, new Runnable() {
					@Override
					public void run() {
						// A player held by pause() is left alone. Otherwise the first visible tick
						// starts playback and later ones resume it.
						if (null != moviePlayer && !moviePlayer.isPlaying() && !moviePlayer.isStarted()) {
							if (!playbackStarted) {
								startPlayback();
							} else {
								resumePlayback(false);
							}
							resumeAllowed = true;
						}
					}
				});
			} else {
				HandlerUtils.runOnUiThread(activity, new Runnable() {
					@Override
					public void run() {
						// The pause keeps the loop alive, and resumeAllowed false blocks resume()
						// and onReadyToPlay while the view is off screen.
						if (null != moviePlayer && moviePlayer.isPlaying() && !moviePlayer.isStarted()) {
							pausePlayback(false);
							resumeAllowed = false;
						}
					}
				});
			}
			// Each tick schedules the next one, one second later.
			HandlerUtils.postDelayed(handler, visibilityChecker, 1000L);
		}
	};

	private boolean isHtml() {
		return (AdConfig.AdContentType.HTML == adConfig.getContentType());
	}

	public void release() {
		// The loop is stopped first, while the handler is still set.
		stopVisibilityCheck();
		if (null != moviePlayer) {
			moviePlayer.release();
			moviePlayer = null;
		}
		if (null != playable) {
			playable.release();
			playable = null;
		}
		if (null != endCard) {
			endCard.release();
			endCard = null;
		}
		if (null != clickableCard) {
			clickableCard.release();
			clickableCard = null;
		}
		if (null != privacyCard) {
			if (null != windowManager) {
				windowManager.removeViewImmediate(privacyCard);
			}
			// Resets privacyOpen before release so no card state blocks later calls. Playback is
			// not resumed here, as hidePrivacyCard would.
			privacyOpen = false;
			privacyCard.pause();
			privacyCard.setVisibility(View.GONE);
			privacyCard.release();
			privacyCard = null;
		}
		if (null != privacyButton) {
			privacyButton.release();
			privacyButton = null;
		}
		if (null != skipButton) {
			skipButton.release();
			skipButton = null;
		}
		if (null != ctaButton) {
			ctaButton.clearReferences();
			ctaButton = null;
		}
		if (null != soundToggle) {
			soundToggle.release();
			soundToggle = null;
		}
		removeAllViews();
		handler = null;
		// After release, adConfig and context are null, so the view must not be shown, resized or
		// resumed again.
		viewStatus = null;
		adListener = null;
		adConfig = null;
		context = null;
		AdUtils.cleanup();
	}

	/**
	 * Pushes the state to the toggle and the player but does not notify the listener.
	 */
	public void setSoundState(boolean soundOn) {
		this.soundOn = soundOn;
		if (null != soundToggle) {
			soundToggle.setSoundOn(soundOn);
		}
		if (null != moviePlayer) {
			moviePlayer.setSoundState(this.soundOn);
		}
	}

	public void setSountButtonMargin(final int margin) {
		if (null != soundToggle) {
			// Requires the context to be an Activity because of the cast. The margin change runs
			// on the UI thread.
			HandlerUtils.runOnUiThread((Activity) context, new Runnable() {
				@Override
				public void run() {
					soundToggle.setMargin(margin);
				}
			});
		}
	}

	public enum ErrorCode {
		/**
		 * The INVALID_URL codes are used when a card fails to load while the network is
		 * unavailable.
		 */
		NETWORK_ERROR, MOVIE_PLAYER_ERROR, END_CARD_INVALID_URL, END_CARD_LOAD_ERROR, CLICKABLE_CARD_INVALID_URL, CLICKABLE_CARD_LOAD_ERROR, PRIVACY_CARD_INVALID_URL, PRIVACY_CARD_LOAD_ERROR, PLAY_STORE_LOAD_ERROR, UNEXPECTED_ERROR,
	}

	public enum AdEvent {
		/**
		 * The LOAD variants mean the card was displayed with a URL that had loaded; the plain
		 * variants cover every other display.
		 */
		MOVIE_DISPLAY, CLICKABLE_EVENT, CLICKABLE_CARD, CLICKABLE_CARD_LOAD, END_CARD, END_CARD_LOAD, PRIVACY_EVENT, PRIVACY_CARD, PRIVACY_CARD_LOAD, PLAYABLE
	}

	enum ViewState {
		/**
		 * RESUME exists only briefly inside resumePlayback before it moves on to PLAYBACK.
		 */
		NONE, PLAY, PLAYBACK, PAUSE, RESUME, SKIP, FINISH, CLOSE, ERROR
	}
}
