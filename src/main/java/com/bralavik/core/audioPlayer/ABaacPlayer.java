/*
 * Adapts a streaming AAC decoder player to the ABMediaPlayerBase interface and turns the decoder's
 * callbacks into ABMediaPlayerListener events. The callback built by getMediaPlayerListeners keeps
 * mIsPlaying in step with the stream, which isPlaying reads. It also forwards start, buffer level,
 * stop and error to mListener. startPlaying stores the url so that start can open it again after
 * pause or stop, since pause only stops the stream. Seeking, duration and position are not
 * available and only log a warning, and after release the player is null, so isPlaying, stop and
 * start do nothing.
 */
package com.bralavik.core.audioPlayer;

import android.media.MediaPlayer;

import com.bralavik.core.utilType.ABBase;
import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class ABaacPlayer extends ABBase implements ABMediaPlayerBase {
	private static final boolean DEBUG_LOGGING_ENABLED = true;
    private AACPlayer mMediaPlayer;
	private String mCurrentUrl = null;
	/**
	 * Set only by the decoder callbacks: true once playback has started, and false after a stop or
	 * an exception.
	 */
	private boolean mIsPlaying;
    private ABMediaPlayerListener mListener;

    public ABaacPlayer(ABMediaPlayerListener listener)
    {
        mListener = listener;
        mIsPlaying = false;
        mMediaPlayer = new AACPlayer(getMediaPlayerListeners());
    }

    public void setListener(ABMediaPlayerListener listener)
	{
		mListener = listener;
    	mMediaPlayer.setPlayerCallback(getMediaPlayerListeners());
	}
	
    /**
     * Each call builds a new callback object. It reads mListener when an event arrives, so it
     * reports to whichever listener is current at that moment.
     */
    private synchronized PlayerCallback getMediaPlayerListeners()
    {
		logMsg("setMediaPlayerListeners");
        return new PlayerCallback() {
           @Override
           public void playerStarted() {
               logMsg("playerStarted");
               mIsPlaying = true;
               mListener.onPrepared();
           }

           @Override
           public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
               // Buffer fill as an integer percentage, truncated: 1500 ms buffered of a 3000 ms
               // capacity gives 50.
               mListener.onBufferingUpdate(((bufSizeMs * 100) / bufCapacityMs));
           }

           @Override
           public void playerStopped(int perf) {
               logMsg("playerStopped");
               mIsPlaying = false;
               mListener.onComplete();
           }

           @Override
           public void playerException(Throwable t) {
               mIsPlaying = false;
               logMsg("playerException");
               // The decoder's exception carries no media error code, so every failure is reported
               // as an unknown media error with extra value 1.
               mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 1);
           }

           @Override
           public void playerMetadata(String key, String value) {
               logMsg("playerMetadata, " + key + "=" + value);
           }
        };
    }
    
    public boolean isPlaying() {
        return ((mMediaPlayer != null) && mIsPlaying);
    }

    public void pause() {
        // This player has no resume, so start after pause opens mCurrentUrl again from the
        // beginning.
        stop();
    }
    
    /**
     * Stops the stream also while it is still connecting, before playerStarted has come.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    public void start() {
        // Skips a restart while the stream is still reported as playing.
        if ((mMediaPlayer != null) && (!isPlaying())) {
            startPlaying(mCurrentUrl);
        }
    }
    
    public void release(){
        if(mMediaPlayer != null){
			logMsg("releaseCurrentMediaPlayer, mMediaPlayer != null");
            // Stopped whether playing or still connecting, so no stream plays on after release.
            mMediaPlayer.stop();

            // Putting in a callback that ignores every event keeps any late stop or error from
            // reaching mListener after release.
            mMediaPlayer.setPlayerCallback(new PlayerCallback() {
                @Override
                public void playerStopped(int perf) {
                }

                @Override
                public void playerException(Throwable throwable) {
                }

                @Override
                public void playerMetadata(String key, String value) {
                }

                @Override
                public void playerStarted() {
                }

                @Override
                public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {
                }
            });
            mMediaPlayer = null;
        }
    }

    public boolean startPlaying(String url) {
        mCurrentUrl = url;
        mMediaPlayer.playAsync(url);
        return true;
    }

    public void seekTo(int millis) {
        logWarning("ABaacPlayer doesn't support seek method");
    }

    public int getDuration() {
        logWarning("ABaacPlayer doesn't support getDuration method");
        return 0;
    }

    public int getCurrentPosition() {
        logWarning("ABaacPlayer doesn't support getCurrentPosition method");
        return 0;
    }

    @Override
    protected String getLogTag() {
        return "ABaacPlayer";
    }

    /**
     * @return whether logging should be enabled in this particular class.
     */
    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
