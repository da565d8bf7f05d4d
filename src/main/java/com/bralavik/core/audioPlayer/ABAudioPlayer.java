/*
 * Drives audio playback for an Activity's player strip and a status-bar notification. The media
 * player, song title, audio type and notification flag are static, so a player started by one
 * instance outlives its Activity, and a later attachAudioPlayer on any instance reconnects to it.
 * play releases any current player and starts a new one chosen by format. The new player's
 * listener updates the status and notification and posts strip work through the UI handler.
 * attachAudioPlayer must run before play, onActivityStop, onActivityResume or stop, which use the
 * strip without a null check. The notification is shown when playback starts or resumes and hidden
 * on pause, error, completion, stop or a new play.
 */
package com.bralavik.core.audioPlayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.FrameLayout;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;

public class ABAudioPlayer extends ABBase {

    public static enum AudioFormat {AAC, MP3};
    public static enum AudioType {SONG, STREAM};
    private static enum PlayerStatus {NOT_STARTED, PREPARING, FAILED, PLAYING, PAUSED, FINISHED};
    
    // @formatter:off
    protected boolean isLoggingEnabled() { return DEBUG_LOGGING_ENABLED; }
    protected String getLogTag() { return "ABAudioPlayer"; }
    private static final boolean DEBUG_LOGGING_ENABLED = false;
    // @formatter:on

    private static final int NOTIFICATION_PLAY_ID = 1;

    private Activity mActivity;
    /** Kept through detachAudioPlayer: a player playing on may end and take its notification then. */
    private Context mAppContext;
    private String mAudioUrl;
    private ABAudioPlayerStrip mPlayerStrip;
    private PlayerStatus mPlayerStatus = PlayerStatus.NOT_STARTED;
    /**
     * Bound to the Looper of the thread that constructs this object; runnables posted from player
     * callbacks run on that thread and touch the strip only there.
     */
    private Handler mUiHandler = new Handler();
    private static String sCurrentSongTitle;
    private static boolean sNotificationVisible = false;
    /**
     * Shared by all instances and kept across detach, so playback continues after the Activity
     * goes away.
     */
    private static ABMediaPlayerBase sABMediaPlayer;
    private static AudioType sAudioType;

    /**
     * The notification is hidden first because the new player will not be playing until
     * onPrepared. The strip is detached before the old player is released so its monitoring never
     * polls a released player. sAudioType is set before startNewMediaPlayer so a later attach
     * shows the right strip type.
     */
    public void play(AudioType audioType, AudioFormat audioFormat, String url, String songTitle) {
        hideNotification();
        mPlayerStatus = PlayerStatus.NOT_STARTED;
        mAudioUrl = url;
        mPlayerStrip.dettachFromMediaPlayer();
        mPlayerStrip.reset();
        mPlayerStrip.showPlayer(audioType);
        mPlayerStrip.setSongTitle(songTitle);
        sCurrentSongTitle = songTitle;
        if (sABMediaPlayer != null) {
            releaseCurrentMediaPlayer();
        }
        sAudioType = audioType;
        startNewMediaPlayer(audioFormat);
    }

    /**
     * Drops the Activity reference, so showNotification must not run until attachAudioPlayer has
     * been called again.
     */
    public void detachAudioPlayer() {
        if (mPlayerStrip != null) {
            mPlayerStrip.stopMonitoringAudio();
            mPlayerStrip.dettachFromMediaPlayer();
            mPlayerStrip.hidePlayerCompletely(false);
        }
        mActivity = null;
    }

    /**
     * Builds a new strip for this placeholder. If a static player is still playing, its listener
     * is replaced with one from this instance, so later events update this strip rather than an
     * earlier one. The play button only produces a notification if the player is actually playing,
     * since showNotification checks that.
     */
    public void attachAudioPlayer(FrameLayout placeHolder) {
        mPlayerStatus = PlayerStatus.NOT_STARTED;
        mPlayerStrip = new ABAudioPlayerStrip(placeHolder, new ABAudioPlayerStrip.OnActionPerformedListener() {

            @Override
            public void onPreviousBtnClicked() {
                showNotification();
            }

            @Override
            public void onPlayBtnClicked() {
                showNotification();
                mPlayerStatus = PlayerStatus.PLAYING;
            }

            @Override
            public void onPauseBtnClicked() {
                hideNotification();
                mPlayerStatus = PlayerStatus.PAUSED;
            }

            @Override
            public void onNextBtnClicked() {

            }
        });
        // The placeholder must belong to an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) placeHolder.getContext();
        mAppContext = mActivity.getApplicationContext();
        if (isPlaying()) {
            logMsg("attachAudioPlayer.isPlaying");
            mPlayerStatus = PlayerStatus.PLAYING;
            mPlayerStrip.showPlayer(sAudioType);
            mPlayerStrip.setSongTitle(sCurrentSongTitle);
            mPlayerStrip.attachToMediaPlayer(sABMediaPlayer);
            mPlayerStrip.startMonitoringAudio();
            sABMediaPlayer.setListener(getMediaPlayerListeners());
        }
    }

    /**
     * A playing player is kept so audio continues in the background. A paused, failed or finished
     * one is released and the strip hidden.
     */
    public void onActivityStop() {
        logMsg("onActivityStop()");
        mPlayerStrip.stopMonitoringAudio();
        mPlayerStrip.dettachFromMediaPlayer();
        if (!isPlaying()) {
            releaseCurrentMediaPlayer();
            mPlayerStrip.hidePlayerCompletely();
        }
    }

    /**
     * Reattaches to any existing player, including a paused one, so the strip shows its position
     * again.
     */
    public void onActivityResume() {
        logMsg("onActivityResume()");
        if (sABMediaPlayer != null) {
            mPlayerStrip.attachToMediaPlayer(sABMediaPlayer);
            mPlayerStrip.startMonitoringAudio();
        }
    }

    public void stop() {
        hideNotification();
        releaseCurrentMediaPlayer();
    }

    private synchronized void releaseCurrentMediaPlayer() {
        logMsg("releaseCurrentMediaPlayer, enter");
        if (sABMediaPlayer != null) {
            logMsg("releaseCurrentMediaPlayer, mABMediaPlayer != null");
            mPlayerStrip.stopMonitoringAudio();
            mPlayerStrip.dettachFromMediaPlayer();
            sABMediaPlayer.release();
            sABMediaPlayer = null;
        }
    }

    /**
     * MP3 uses the Android MediaPlayer wrapper; every other format, that is AAC, uses ABaacPlayer.
     * A false result from startPlaying leaves the strip without the "Preparing..." message and
     * marks the status FAILED.
     */
    private synchronized void startNewMediaPlayer(AudioFormat audioFormat) {
        logMsg("startNewMediaPlayer");
        if (audioFormat == AudioFormat.MP3) {
            sABMediaPlayer = new ABAndroidMediaPlayer(getMediaPlayerListeners());
        } else {
            sABMediaPlayer = new ABaacPlayer(getMediaPlayerListeners());
        }

        if (sABMediaPlayer.startPlaying(mAudioUrl)) {
           mPlayerStrip.showInfoMsg("Preparing...");
           mPlayerStatus = PlayerStatus.PREPARING;
        } else {
            mPlayerStatus = PlayerStatus.FAILED;
            logError("startNewMediaPlayer, failed");
        }
    }

    private ABMediaPlayerBase.ABMediaPlayerListener getMediaPlayerListeners() {
        logMsg("getMediaPlayerListeners");

        return new ABMediaPlayerBase.ABMediaPlayerListener() {
            @Override
            public void onSeekComplete() {
                logMsg("onSeekComplete");
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a seek, a playing player resumes periodic monitoring. A paused one
                        // gets a single progress and button refresh, and its notification is
                        // hidden.
                        if (sABMediaPlayer.isPlaying()) {
                            mPlayerStrip.startMonitoringAudio();
                        } else {
                            mPlayerStrip.refreshProgress();
                            mPlayerStrip.updateButtonStatus();
                            hideNotification();
                        }
                    }
                });
            }

            @Override
            public void onPrepared() {
                logMsg("onPrepared");
                mPlayerStatus = PlayerStatus.PLAYING;
                // start comes before showNotification, because showNotification does nothing
                // unless the player reports that it is playing.
                sABMediaPlayer.start();
                showNotification();
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerStrip.attachToMediaPlayer(sABMediaPlayer);
                        mPlayerStrip.startMonitoringAudio();
                        mPlayerStrip.hideInfoMsg();
                    }
                });
            }

            @Override
            public boolean onError(int what, int extra) {
                logError("onAudioStarted, onError, what=" + what + ", extra=" + extra);
                mPlayerStatus = PlayerStatus.FAILED;
                
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerStrip.stopMonitoringAudio();
                        mPlayerStrip.showInfoMsg(R.string.audioPlayerErrorWhilePlaying);
                        hideNotification();
                    }
                });
                // For the Android player, false makes MediaPlayer also call its completion
                // callback, so onComplete follows and sets the status to FINISHED.
                return false;
            }

            @Override
            public void onComplete() {
                mPlayerStatus = PlayerStatus.FINISHED;
                logMsg("onAudioStarted, setOnCompletionListener");
                hideNotification();
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerStrip.audioPlaybackFinished();
                    }
                });
            }

            @Override
            public void onBufferingUpdate(final int percent) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayerStrip.showBufferStatus(percent);
                    }
                });
            }
        };
    }

    private boolean isPlaying() {
        boolean _isPlaying = false;
        if (sABMediaPlayer != null && sABMediaPlayer.isPlaying()) {
            _isPlaying = true;
        }
        return _isPlaying;
    }
    
    /**
     * The intent targets the current Activity's class. SINGLE_TOP brings back an existing top
     * instance instead of stacking a new one. FLAG_ONGOING_EVENT keeps the notification from being
     * cleared by the user. It needs a non-null mActivity.
     */
    private synchronized void showNotification() {
        if (isPlaying()) {
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            notification.icon = R.drawable.media_player_notification_play;
            notification.when = 0;
            CharSequence contentTitle = sCurrentSongTitle;
            Intent notificationIntent = new Intent(mActivity, mActivity.getClass());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, notificationIntent, 0);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(mActivity, contentTitle, mActivity.getResources().getString(R.string.app_label), contentIntent);
            notificationManager.notify(NOTIFICATION_PLAY_ID, notification);
            sNotificationVisible = true;
        }
    }

    private synchronized void hideNotification() {
        // Uses mAppContext so cancelling still works after detachAudioPlayer has nulled mActivity.
        // The static flag skips the cancel call when no instance has shown a notification.
        if (sNotificationVisible) {
            NotificationManager notificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_PLAY_ID);
            sNotificationVisible = false;
        }
    }

}
