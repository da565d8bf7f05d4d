/*
 * Wraps an Android MediaPlayer behind the ABMediaPlayerBase interface and forwards its callbacks
 * to one replaceable ABMediaPlayerListener. The constructor creates the player and registers
 * forwarding callbacks. startPlaying then sets the source and begins asynchronous preparation, and
 * playback can be started once the listener's onPrepared fires. After release the player reference
 * is null, so the control and query methods other than startPlaying check for null and become
 * no-ops or return false or 0.
 */
package com.bralavik.core.audioPlayer;

import android.media.MediaPlayer;

import com.bralavik.core.utilType.ABBase;

import java.io.IOException;

public class ABAndroidMediaPlayer extends ABBase implements ABMediaPlayerBase {

    /**
     * Read by every forwarding callback at the moment its event fires, so it must be non-null
     * whenever the player can report an event.
     */
    private ABMediaPlayerListener mListener;

    //@formatter:off
    protected boolean isLoggingEnabled()    {    return DEBUG_LOGGING_ENABLED;   }
    protected String getLogTag()            {    return "ABAndroidMediaPlayer";  }
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    //@formatter:on

    private MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * The field initializer has already created mMediaPlayer when this body runs, so the callbacks
     * can be registered here.
     */
    public ABAndroidMediaPlayer(ABMediaPlayerListener listener) {
        super();
        mListener = listener;
        setMediaPlayerListeners();
    }

    @Override
    public void setListener(ABMediaPlayerListener listener) {
        mListener = listener;
        setMediaPlayerListeners();
    }
    
    /**
     * Each callback drops the MediaPlayer argument and passes on only the event data. For onError,
     * the listener's boolean goes back to MediaPlayer: false tells it the error was not handled,
     * and it then also calls the completion callback.
     */
    private synchronized void setMediaPlayerListeners() {
        logMsg("setMediaPlayerListeners");

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
             @Override
             public void onBufferingUpdate(MediaPlayer mp, int percent) {
                 mListener.onBufferingUpdate(percent);
             }
         });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return mListener.onError(what, extra);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mListener.onComplete();
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mListener.onSeekComplete();
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mListener.onPrepared();
            }
        });

    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (isPlaying()) {
            mMediaPlayer.stop();
        }
    }
    
    @Override
    public void start() {
        if (mMediaPlayer != null && !isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            logMsg("releaseCurrentMediaPlayer, mMediaPlayer != null");
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                logMsg("releaseCurrentMediaPlayer, stopped");
            }
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean startPlaying(String url) {
        boolean success = false;
        try {
            mMediaPlayer.setDataSource(url);
            success = true;
        } catch (final IllegalArgumentException ex) {
            logError("playAudio,setDataSource() IllegalArgumentException occurred for " + url + ", msg:" + ex.getMessage());
        } catch (final SecurityException ex) {
            logError("playAudio,setDataSource() SecurityException occurred for " + url + ", msg:" + ex.getMessage());
        } catch (final IllegalStateException ex) {
            logError("playAudio,setDataSource() IllegalStateException occurred for " + url + ", msg:" + ex.getMessage());
        } catch (final IOException ex) {
            logError("playAudio,setDataSource() IOException occurred for " + url + ", msg:" + ex.getMessage());
        }
        try {
            mMediaPlayer.prepareAsync();
        } catch (final IllegalStateException ex) {
            success = false;
            logError("playAudio, prepare(),  IllegalStateException occurred for " + url + ", msg:" + ex.getMessage());
        }
        return success;
    }

    @Override
    public void seekTo(int positionMs) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(positionMs);
        }
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mMediaPlayer != null) {
            duration = mMediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int currentPos = 0;
        if (mMediaPlayer != null) {
            currentPos = mMediaPlayer.getCurrentPosition();
        }
        return currentPos;
    }

}
