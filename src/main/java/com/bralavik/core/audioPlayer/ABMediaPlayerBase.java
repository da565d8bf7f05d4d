/*
 * Declares the player operations the strip drives, with positions and durations it reads as
 * milliseconds, and listener callbacks for completion, preparation, seek, buffering and errors.
 */
package com.bralavik.core.audioPlayer;

public interface ABMediaPlayerBase
{
	void seekTo(int progressTimeMs);
	void start();
	void pause();
	void stop();
	void release();
	int getCurrentPosition();
	boolean isPlaying();
	void setListener(ABMediaPlayerListener audioStripView);
	
	int getDuration();
	boolean startPlaying(String url);
	
	public interface ABMediaPlayerListener
	{
		void onComplete();			
		void onPrepared();
		void onSeekComplete();
		void onBufferingUpdate(int progress);
		boolean onError(int what, int extra);
	}
	
}
