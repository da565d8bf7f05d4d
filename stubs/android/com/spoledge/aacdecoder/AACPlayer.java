// Stand-in for aacdecoder-android (com.spoledge.aacdecoder), not served here: the AAC stream player
// (native decoder plus AudioTrack). It opens the URL on a worker thread and reads the stream in
// chunks without decoding, reporting the events a real player reports; the buffer level is
// estimated at 128 kbit/s.
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AACPlayer {
    private static final int BUFFER_CAPACITY_MS = 1500;
    private static final int BITRATE_KBPS = 128;

    private volatile PlayerCallback mCallback;
    private volatile Worker mWorker = null;

    public AACPlayer(PlayerCallback callback) {
        mCallback = callback;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        mCallback = callback;
    }

    public void playAsync(String url) {
        mWorker = new Worker(url);
        mWorker.start();
    }

    public void stop() {
        Worker worker = mWorker;
        if (worker != null) {
            worker.mStopped = true;
            HttpURLConnection conn = worker.mConn;
            if (conn != null) {
                conn.disconnect(); // ends a read that waits for data
            }
        }
    }

    private class Worker extends Thread {
        private final String mUrl;
        private volatile boolean mStopped = false;
        private volatile HttpURLConnection mConn = null;

        Worker(String url) {
            super("AACPlayer");
            setDaemon(true);
            mUrl = url;
        }

        @Override
        public void run() {
            try {
                mConn = (HttpURLConnection) new URL(mUrl).openConnection();
                try {
                    InputStream in = mConn.getInputStream();
                    mCallback.playerStarted();
                    byte[] buf = new byte[4096];
                    long total = 0;
                    int n;
                    while (!mStopped && (n = in.read(buf)) != -1) {
                        total += n;
                        // The fill level is guessed from bytes read, since nothing is decoded;
                        // e.g. 16384 bytes * 8 / 128 = 1024 ms, capped at 1500.
                        int bufferedMs = (int) Math.min(BUFFER_CAPACITY_MS, total * 8 / BITRATE_KBPS);
                        mCallback.playerPCMFeedBuffer(true, bufferedMs, BUFFER_CAPACITY_MS);
                    }
                } finally {
                    mConn.disconnect();
                }
                // playerMetadata is never called here, whereas the library passes on the stream's
                // metadata.
                mCallback.playerStopped(100);
            } catch (Throwable t) {
                if (mStopped) {
                    mCallback.playerStopped(100);
                } else {
                    mCallback.playerException(t);
                }
            }
        }
    }
}
