/*
 * Builds a playback strip at the bottom of a given FrameLayout, wires its buttons and seek bar to
 * an attached ABMediaPlayerBase, and reports button presses to an OnActionPerformedListener.
 * Callers show the strip with showPlayer, attach a player, then call startMonitoringAudio, which
 * fills in the duration and starts a Handler loop that moves the seek bar and elapsed label every
 * 500 ms. The loop runs only for SONG audio. It stops when playback is no longer running, when the
 * position cannot be read, or when a button, reset or stopMonitoringAudio stops it. The strip view
 * is inflated lazily and set back to null when hidden, so several methods check it before touching
 * views.
 */
package com.bralavik.core.audioPlayer;

import android.app.Activity;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavik.core.R;
import com.bralavik.core.audioPlayer.ABAudioPlayer.AudioType;
import com.bralavik.core.utilType.ABBase;

/**
 * Each instance drives at most one strip view at a time; getLogTag and isLoggingEnabled below
 * override members of ABBase.
 */
public class ABAudioPlayerStrip extends ABBase
{
	private final static boolean DEBUG_LOGGING_ENABLED = false;

	/**
	 * Delay before each progress tick; every tick reads the player position once.
	 */
	private final static int UPDATE_PROGRESS_INTERVAL_MS = 500;

	/**
	 * Counts constructions so that each instance gets a distinct log number: the first strip is 1,
	 * the second 2.
	 */
	static private int totalInstances = 0;

	/**
	 * True means no tick loop is scheduled; startProgressUpdating only schedules when it is true,
	 * so two loops never run at once. Read and written under mLockSeekBarUpdate.
	 */
	protected boolean mProgressTimerComplete = true;
	/**
	 * The no-argument Handler posts to the Looper of the thread that constructs the strip, so
	 * ticks run on that thread and update views there.
	 */
	protected Handler mTaskHandler = new Handler();

	/**
	 * Layout type of the current strip: SONG selects the song layout and enables progress ticks;
	 * any other value uses the stream layout.
	 */
	private AudioType mAudioType;
	private LinearLayout mMediaPlayerStrip;
	private boolean mMediaPlayerVisible = false;
	private Runnable mUpdateProgressRunnable;
	/**
	 * Guards mProgressTimerComplete and the scheduling and removal of mUpdateProgressRunnable.
	 */
	private Object mLockSeekBarUpdate = new Object();

	private int instanceId = 0;

	private ABMediaPlayerBase mABMediaPlayer;
	private Activity mActivity;
	private FrameLayout mPlaceHolder;

	private String mSongTitle;
	private boolean mControlsHidden = false;
	/**
	 * Strip height recorded by hideControls so showControls can start its slide from the same
	 * offset.
	 */
	private float mControlsHeight;

	public ABAudioPlayerStrip(FrameLayout placeHolder, OnActionPerformedListener onActionPerformedListener)
	{
		mPlaceHolder = placeHolder;
		// The placeholder's context must be an Activity or this cast throws; it is used to inflate
		// layouts and load animations.
		mActivity = (Activity) mPlaceHolder.getContext();
		mABMediaPlayer = null;
		mProgressTimerComplete = true;

		// Increment instance counter
		totalInstances++;
		this.instanceId = totalInstances;

		mOnActionPerformedListener = onActionPerformedListener;
	}

	/**
	 * If the strip is visible with a different audio type, it is hidden without animation so the
	 * field is cleared at once and the right layout is inflated below. A visible strip of the same
	 * type only has its collapsed controls restored.
	 */
	protected void showPlayer(AudioType audioType)
	{
		if (mMediaPlayerVisible && audioType != mAudioType)
		{
			hidePlayerCompletely(false);
		}

		if (!mMediaPlayerVisible)
		{

			this.mMediaPlayerVisible = true;

			// Null on first show and after a finished hide, so a fresh view is inflated and added
			// to the placeholder.
			if (mMediaPlayerStrip == null)
			{
				logMsg("mMediaPlayerStrip is null");

				if (audioType == AudioType.SONG)
				{
					mMediaPlayerStrip = (LinearLayout) mActivity.getLayoutInflater().inflate(
							R.layout.media_player_song_strip_layout, null);
				}
				else
				{
					mMediaPlayerStrip = (LinearLayout) mActivity.getLayoutInflater().inflate(
							R.layout.media_player_stream_strip_layout, null);
				}

				// Set only when inflating, so it always matches the layout actually in use.
				mAudioType = audioType;
				mControlsHidden = false;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				// Anchors the full-width strip to the bottom edge of the placeholder.
				params.gravity = Gravity.BOTTOM;

				// Hide the Play and Close buttons initially
				ImageButton playBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPlay);
				if (playBtn != null)
				{
					playBtn.setVisibility(View.GONE);
				}

				View closeBtn = mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripClose);
				if (closeBtn != null)
				{
					closeBtn.setVisibility(View.GONE);
				}

				// Clears any title left from earlier use; showBufferStatus does nothing in this
				// class.
				setSongTitle("");
				showBufferStatus(0);

				// The listeners look up child views of the new strip, so this must run after
				// inflation.
				setupMediaStripListeners();

				mPlaceHolder.addView(mMediaPlayerStrip, params);
			}
			else
			// mediaPlayerStrip is not null
			{
				mMediaPlayerStrip.setVisibility(View.VISIBLE);
			}

			Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
			mMediaPlayerStrip.startAnimation(slideUp);
		}
		else
		// mMediaPlayerVisible == true
		{
			if (mControlsHidden)
			{
				showControls();
			}
		}
	}

	/**
	 * The title is stored even without a strip, so hideInfoMsg can restore it later.
	 */
	protected void setSongTitle(String songTitle)
	{
		if (mMediaPlayerStrip != null)
		{
			TextView tvSongTitle = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripSongName);
			if (tvSongTitle != null)
			{
				tvSongTitle.setText(songTitle);
			}
		}

		mSongTitle = songTitle;
	}

	protected void showInfoMsg(int infoMsgResId)
	{
		showInfoMsg(mActivity.getResources().getString(infoMsgResId));
	}

	/**
	 * Temporarily replaces the title in the same TextView without changing mSongTitle; hideInfoMsg
	 * puts the stored title back.
	 */
	protected void showInfoMsg(String infoMSg)
	{
		if (mMediaPlayerStrip != null)
		{
			TextView tvSongTitle = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripSongName);
			if (tvSongTitle != null)
			{
				tvSongTitle.setText(infoMSg);
			}
		}
	}

	protected void hideInfoMsg()
	{
		if (mMediaPlayerStrip != null)
		{
			TextView tvSongTitle = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripSongName);
			if (tvSongTitle != null)
			{
				tvSongTitle.setText(mSongTitle);
			}
		}
	}


	protected void showBufferStatus(int percent)
	{
	}

	public void hidePlayerCompletely()
	{
		hidePlayerCompletely(true);
	}

	/**
	 * Does nothing when not visible. The animated path removes the view and clears the field in
	 * onAnimationEnd; the other path does so at once. Progress ticks are not stopped here; the
	 * close button stops them first.
	 */
	public void hidePlayerCompletely(boolean useAnimation)
	{
		if (mMediaPlayerVisible == true)
		{
			mMediaPlayerVisible = false;

			if (useAnimation)
			{
				Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);

				slideDown.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The view is detached from its parent so the next showPlayer inflates and
						// adds a new one instead of adding a view that is already attached.
						mMediaPlayerStrip.setVisibility(View.GONE);
						ViewParent parentView = mMediaPlayerStrip.getParent();
						if (parentView != null)
						{
							((ViewGroup) parentView).removeView(mMediaPlayerStrip);
						}

						mMediaPlayerStrip = null;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				});

				mMediaPlayerStrip.startAnimation(slideDown);
			}
			else
			{
				mMediaPlayerStrip.setVisibility(View.GONE);
				ViewParent parentView = mMediaPlayerStrip.getParent();
				if (parentView != null)
				{
					((ViewGroup) parentView).removeView(mMediaPlayerStrip);
				}

				mMediaPlayerStrip = null;
			}
		}
	}

	/**
	 * The toggle icon and close view are used without null checks, so both layouts must contain
	 * them; the other controls are optional.
	 */
	private void setupMediaStripListeners()
	{
		ImageView toggleIcon = (ImageView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripToggle);
		ImageButton pauseBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPause);
		ImageButton playBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPlay);
		ImageButton previousBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPrevious);
		ImageButton nextBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripNext);
		View closeBtn = mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripClose);

		SeekBar seekBar = (SeekBar) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripProgress);

		// Touches above the top of the controls container return false and reach whatever lies
		// under the placeholder; every other touch is consumed by the strip.
		mMediaPlayerStrip.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				View container = mActivity.findViewById(R.id.mediaPlayerStripComponentsContainer);

				// Touches above the controls container pass through
				if (event.getY() < container.getTop())
				{
					return false;
				}

				return true;
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mMediaPlayerVisible)
				{
					// Ticks are stopped before hiding so no queued tick runs against a removed
					// strip.
					stopProgressUpdating();
					stopMonitoringAudio();
					hidePlayerCompletely();
				}
			}
		});

		toggleIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logMsg("toggleIcon clicked");

				if (!mControlsHidden)
				{
					hideControls();
				}
				else
				{
					showControls();
				}
			}
		});

		if (pauseBtn != null)
		{
			pauseBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mABMediaPlayer != null && mABMediaPlayer.isPlaying())
					{
						logMsg("pauseBtn.setOnClickListener, going to pause");

						// The tick loop stops before pausing; updateButtonStatus then shows play
						// and close in place of pause.
						stopProgressUpdating();
						mABMediaPlayer.pause();
						updateButtonStatus();

						mOnActionPerformedListener.onPauseBtnClicked();
					}
					else
					{
						String msg = "pauseBtn.setOnClickListener, cannot pause, mMediaPlayer=" + mABMediaPlayer;
						if (mABMediaPlayer != null)
						{
							msg += ", mMediaPlayer.isPlaying()=" + mABMediaPlayer.isPlaying();
						}

						logWarning(msg);
					}
				}
			});
		}

		if (playBtn != null)
		{
			playBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mABMediaPlayer != null && !mABMediaPlayer.isPlaying())
					{
						// startProgressUpdating only schedules if mProgressTimerComplete is true
						// (the pause path left it true) and the audio type is SONG.
						startProgressUpdating();
						mABMediaPlayer.start();
						updateButtonStatus();

						mOnActionPerformedListener.onPlayBtnClicked();
					}
				}
			});
		}

		if (previousBtn != null)
		{
			previousBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mABMediaPlayer != null)
					{
						// Restarts the current track: playback is started if paused and the
						// position set to 0. Ticks are stopped here and are not restarted in this
						// handler.
						stopProgressUpdating();

						if (!mABMediaPlayer.isPlaying())
						{
							mABMediaPlayer.start();
						}

						mABMediaPlayer.seekTo(0);
						updateButtonStatus();

						mOnActionPerformedListener.onPreviousBtnClicked();
					}
				}
			});
		}

		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mABMediaPlayer != null)
					{
						// Pauses and seeks to the end of the track; choosing what plays next is
						// left to the listener.
						stopProgressUpdating();

						if (mABMediaPlayer.isPlaying())
						{
							mABMediaPlayer.pause();
						}

						mABMediaPlayer.seekTo(mABMediaPlayer.getDuration());

						mOnActionPerformedListener.onNextBtnClicked();
					}
				}
			});
		}

		if (seekBar != null)
		{
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user seek the player; refreshProgress calls setProgress
					// with fromUser false, so its updates do not cause a seek.
					if (fromUser)
					{
						if (mABMediaPlayer != null)
						{
							logMsg("onProgressChanged: " + progress);
							showElapsedTimer(progress);
							// Progress is in milliseconds, because startMonitoringAudio sets the
							// bar maximum to the player duration.
							mABMediaPlayer.seekTo(progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Ticks are stopped while dragging so they do not move the thumb, and
					// restarted when the drag ends.
					stopProgressUpdating();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					startProgressUpdating();
				}
			});
		}

	}

	/**
	 * Stops ticks, moves the bar to 0 and shows dashes in both time labels until
	 * startMonitoringAudio fills them again.
	 */
	protected void reset()
	{
		stopMonitoringAudio();

		if (mMediaPlayerStrip != null)
		{
			SeekBar seekBar = (SeekBar) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripProgress);
			if (seekBar != null)
			{
				seekBar.setProgress(0);
			}

			TextView duration = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripDuration);
			TextView elapsed = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripElapsed);

			if (duration != null)
			{
				duration.setText("--:--");
			}

			if (elapsed != null)
			{
				elapsed.setText("--:--");
			}

			updateButtonStatus();
		}
	}

	protected void stopMonitoringAudio()
	{
		stopProgressUpdating();
	}

	protected void dettachFromMediaPlayer()
	{
		mABMediaPlayer = null;

		logMsg("dettachFromMediaPlayer, setting mMediaPlayer = null;");
	}

	protected void attachToMediaPlayer(ABMediaPlayerBase abMediaPlayerBase)
	{
		mABMediaPlayer = abMediaPlayerBase;
		logMsg("attachToMediaPlayer, setting mMediaPlayer to=" + abMediaPlayerBase);
	}

	/**
	 * Shows the track as fully played: the elapsed label copies the duration text (for example
	 * "03:25") and the bar moves to its maximum.
	 */
	protected void audioPlaybackFinished()
	{
		logMsg("audioPlaybackFinished");

		stopMonitoringAudio();

		// A strip hidden by detaching has nothing to show; the next one is built afresh.
		if (mMediaPlayerStrip == null)
		{
			return;
		}

		TextView elapsed = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripElapsed);
		TextView duration = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripDuration);
		SeekBar seekBar = (SeekBar) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripProgress);

		if (elapsed != null)
		{
			elapsed.setText(duration.getText());
		}

		if (seekBar != null)
		{
			seekBar.setProgress(seekBar.getMax());
		}

		updateButtonStatus();
	}

	/**
	 * Needs both an attached player and a built strip. Sets the bar maximum to the duration so
	 * that bar progress equals the playback position in milliseconds, then starts the tick loop.
	 */
	protected void startMonitoringAudio()
	{
		if (mABMediaPlayer != null && mMediaPlayerStrip != null)
		{
			SeekBar seekBar = (SeekBar) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripProgress);
			TextView duration = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripDuration);
			TextView elapsed = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripElapsed);

			if (seekBar != null)
			{
				seekBar.setMax(mABMediaPlayer.getDuration());
			}
			if (duration != null)
			{
				// For example, 125000 ms becomes 125 seconds and is shown as "02:05".
				duration.setText(timeCodeToString(mABMediaPlayer.getDuration()));
			}
			if (elapsed != null)
			{
				elapsed.setText(timeCodeToString(mABMediaPlayer.getCurrentPosition()));
			}

			logMsg("showAudioDetails, total duration=" + mABMediaPlayer.getDuration());

			updateButtonStatus();
			startProgressUpdating();
		}
		else
		{
			logWarning("startMonitoringAudio, mMediaPlayer or mMediaPlayerStrip is null");
		}
	}

	/**
	 * While playing only pause is shown; when paused or with no player, play and close are shown.
	 * Requires a non-null strip.
	 */
	protected void updateButtonStatus()
	{
		ImageButton pauseBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPause);
		ImageButton playBtn = (ImageButton) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripPlay);
		View closeBtn = mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripClose);

		if (mABMediaPlayer != null)
		{
			logMsg("updateButtonStatus. mMediaPlayer != null");

			if (mABMediaPlayer.isPlaying())
			{
				logMsg("updateButtonStatus.mMediaPlayer.isPlaying() == true");

				if (pauseBtn != null)
				{
					pauseBtn.setVisibility(View.VISIBLE);
				}
				if (playBtn != null)
				{
					playBtn.setVisibility(View.GONE);
				}
				if (closeBtn != null)
				{
					closeBtn.setVisibility(View.GONE);
				}
			}
			else
			{
				logMsg("updateButtonStatus.mMediaPlayer.isPlaying() != true");
				if (pauseBtn != null)
				{
					pauseBtn.setVisibility(View.GONE);
				}
				if (playBtn != null)
				{
					playBtn.setVisibility(View.VISIBLE);
				}
				if (closeBtn != null)
				{
					closeBtn.setVisibility(View.VISIBLE);
				}
			}
		}
		else // mMediaPlayer == null
		{
			logMsg("updateButtonStatus. mMediaPlayer == null");

			if (pauseBtn != null)
			{
				pauseBtn.setVisibility(View.GONE);
			}
			if (playBtn != null)
			{
				playBtn.setVisibility(View.VISIBLE);
			}
			if (closeBtn != null)
			{
				closeBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns at once for non-SONG audio. The runnable is created once and reused; if it already
	 * exists, pending posts are removed before reposting, so at most one tick is ever queued. The
	 * first tick runs 500 ms after this call.
	 */
	private void startProgressUpdating()
	{
		if (mAudioType != AudioType.SONG)
		{
			return;
		}

		// Cancel any previous scheduled jobs
		synchronized (mLockSeekBarUpdate)
		{
			if (mProgressTimerComplete && mABMediaPlayer != null)
			{
				if (mUpdateProgressRunnable == null)
				{
					mUpdateProgressRunnable = new Runnable()
					{

						@Override
						public void run()
						{
							synchronized (mLockSeekBarUpdate)
							{
								// Checked again inside the tick because stopProgressUpdating may
								// have run after this tick was posted.
								if (!mProgressTimerComplete)
								{
									// Update progress bar
									updateProgress();

									// Schedule next update
									mTaskHandler.postDelayed(this, UPDATE_PROGRESS_INTERVAL_MS);
								}
							}
						}
					};
				}
				else
				// mUpdateProgressRunnable != null
				{
					mTaskHandler.removeCallbacks(mUpdateProgressRunnable);
				}

				// Cleared before posting so the first tick passes its own check.
				mProgressTimerComplete = false;
				mTaskHandler.postDelayed(mUpdateProgressRunnable, UPDATE_PROGRESS_INTERVAL_MS);
			}
			else
			{
				logMsg("startProgressUpdating not starting: mProgressTimerComplete=" + mProgressTimerComplete + ", mMediaPlayer:"
						+ mABMediaPlayer);
			}
		}
	}

	private void showElapsedTimer(int progressTimeMs)
	{
		TextView elapsedTextView = (TextView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripElapsed);
		if (elapsedTextView != null)
		{
			elapsedTextView.setText(timeCodeToString(progressTimeMs));
		}
	}

	/**
	 * Moves the bar and elapsed label to the current position. Returns false when no player is
	 * attached or reading the position throws IllegalStateException, which tells updateProgress to
	 * stop the loop.
	 */
	protected boolean refreshProgress()
	{
		boolean success = false;

		if (mABMediaPlayer != null)
		{
			try
			{
				int progressTimeMs = mABMediaPlayer.getCurrentPosition();

				SeekBar seekBar = (SeekBar) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripProgress);
				if (seekBar != null)
				{
					seekBar.setProgress(progressTimeMs);
				}

				showElapsedTimer(progressTimeMs);

				success = true;
			}
			catch (IllegalStateException ex)
			{

			}
		}

		return success;
	}

	/**
	 * A tick that ends the loop when playback is no longer running or the position cannot be read;
	 * otherwise the runnable reposts itself.
	 */
	private void updateProgress()
	{
		if (!mProgressTimerComplete && mABMediaPlayer != null)
		{
			try
			{
				boolean successFullyUpdatedProgress = refreshProgress();

				if (successFullyUpdatedProgress)
				{
					if (!mABMediaPlayer.isPlaying())
					{
						// Playback is no longer running
						stopProgressUpdating();
					}
				}
				else
				// can't get current position
				{
					stopProgressUpdating();
				}
			}
			catch (IllegalStateException ex)
			{
				stopProgressUpdating();
			}
		}
	}

	/**
	 * Can be called any number of times; setting the flag back to true lets a later
	 * startProgressUpdating schedule again.
	 */
	private void stopProgressUpdating()
	{
		synchronized (mLockSeekBarUpdate)
		{
			if (mUpdateProgressRunnable != null)
			{
				mTaskHandler.removeCallbacks(mUpdateProgressRunnable);
			}

			mProgressTimerComplete = true;
		}
	}

	/**
	 * Drops the milliseconds: 59999 ms becomes 59 seconds, shown as "00:59"; formatElapsedTime
	 * adds an hour field from 3600 seconds upward.
	 */
	private String timeCodeToString(int ms)
	{
		int seconds = ms / 1000;
		return DateUtils.formatElapsedTime(seconds);
	}

	@Override
	protected String getLogTag()
	{
		return "ABAudioPlayerStrip [" + instanceId + "]";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}

	/**
	 * Slides the strip down by its height minus the toggle height, so only the toggle stays in
	 * view; for a 200 px strip and a 48 px toggle that is 152 px. The controls container is set to
	 * GONE when the slide ends.
	 */
	private void hideControls()
	{
		mControlsHidden = true;

		final ImageView toggleIcon = (ImageView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripToggle);
		mControlsHeight = mMediaPlayerStrip.getHeight();
		final View container = mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripComponentsContainer);

		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0,
				TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0, TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0,
				TranslateAnimation.ABSOLUTE, mMediaPlayerStrip.getHeight() - toggleIcon.getHeight());
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				container.setVisibility(View.GONE);
			}
		});

		mMediaPlayerStrip.startAnimation(animation);
	}

	/**
	 * The container is made visible first so it is drawn during the slide up from the offset
	 * recorded in hideControls back to the resting position.
	 */
	private void showControls()
	{
		mControlsHidden = false;

		View container = mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripComponentsContainer);
		container.setVisibility(View.VISIBLE);
		ImageView toggleIcon = (ImageView) mMediaPlayerStrip.findViewById(R.id.mediaPlayerStripToggle);

		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0,
				TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0, TranslateAnimation.ABSOLUTE, mControlsHeight
						- toggleIcon.getHeight(), TranslateAnimation.RELATIVE_TO_SELF, (float) 0.0);
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateInterpolator());

		mMediaPlayerStrip.startAnimation(animation);
	}

	private OnActionPerformedListener mOnActionPerformedListener = null;

	/**
	 * Called after the strip has already changed player state. The field is used without a null
	 * check, so a listener must be supplied before buttons are pressed.
	 */
	public interface OnActionPerformedListener
	{
		public void onPauseBtnClicked();

		public void onPlayBtnClicked();

		public void onNextBtnClicked();

		public void onPreviousBtnClicked();
	}
}
