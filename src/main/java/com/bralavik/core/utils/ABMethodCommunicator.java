package com.bralavik.core.utils;

import com.bralavik.core.utilType.ABBase;

/**
 * Shared by the task and a worker method. It passes progress out and a cancel flag in. The total
 * defaults to 100, so raw progress values are read as percentages until setTotalProgress is
 * called.
 */
public class ABMethodCommunicator extends ABBase {

	private volatile boolean mCancelled = false;
	private int mTotalProgress = 100;
	private int mPrvPctProgress = 0;
	private ABMethodCommunicatorListener mListener;
	private static final boolean DEBUG_LOGGING_ENABLED = false;

	public ABMethodCommunicator(ABMethodCommunicatorListener listener) {
		mListener = listener;
	}

	/**
	 * Callers must pass a value greater than zero, because updateProgress divides by it.
	 */
	public void setTotalProgress(int totalProgress) {
		mTotalProgress = totalProgress;
		logMsg("setTotalProgess to " + totalProgress);
	}

	public void updateProgress(int currentProgress) {
		// only if the progress over 1 percent upon the previous one, update the
		// listener (otherwise there will be too many events
		// over a short period of time.
		int pct = (int) ((long) currentProgress * 100 / mTotalProgress);
		if (pct != mPrvPctProgress) {
			mPrvPctProgress = pct;
			mListener.onProgressUpdate(pct);
		}
	}

	/**
	 * This only sets a flag. The worker has to poll isCancelled to stop.
	 */
	public void requestCancel() {
		mCancelled = true;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	protected String getLogTag() {
		return "ABMethodCommunicator";
	}

	public interface ABMethodCommunicatorListener {
		void onProgressUpdate(int pctProgress);
	}

}
