/*
 * Downloads HTTP resources and returns them as a saved file, a decoded Bitmap or a String, either
 * synchronously through downloadFileSync or in the background through DownloadFileTask. Each
 * public download method builds a DownloadFileTask in one of three modes and starts it. The task
 * calls downloadFileSync on a worker thread, processes the returned stream according to its mode,
 * and then reports to the matching completion listener on the main thread. downloadFileSync
 * configures an HttpURLConnection from the ABURLRequest, writes a url-encoded or
 * multipart/form-data body for POST, and returns the open stream with the content length and any
 * requested response headers. A static counter numbers running tasks in the logs, and each task's
 * ABMethodCommunicator carries progress and cancellation into the save and string-conversion
 * steps.
 */
package com.bralavik.core.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABURLRequest;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

/**
 * Instances keep no per-download state; each download's state lives in its own DownloadFileTask,
 * so the one shared instance from getFileDownloader can start any number of downloads.
 */
public class ABFileDownloader extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED = true;
	private static ABFileDownloader mABFileDownloader = null;
	/**
	 * Incremented when a task's doInBackground starts and decremented in its onPostExecute or
	 * onCancelled; it is only read to number tasks in log messages.
	 */
	private static final AtomicInteger runningTasksCount = new AtomicInteger();
	private static final String CHARSET = "UTF-8";
	/**
	 * Every multipart line ends with CR LF, as the multipart/form-data format requires.
	 */
	private static final String LINE_FEED = "\r\n";

	public ABFileDownloader() {
	}

	/**
	 * Creates the shared instance lazily on the first call and returns that same instance
	 * afterwards; the public constructor still allows separate instances.
	 */
	public static ABFileDownloader getFileDownloader() {
		if (mABFileDownloader == null)
			mABFileDownloader = new ABFileDownloader();
		return mABFileDownloader;
	}

	/**
	 * Result of downloadFileSync: fileContents is an open stream over the response body, or null
	 * when the request failed; fileSize is the Content-Length, or -1 when it is unknown or the
	 * request failed; headerValues holds only the requested headers that the response actually
	 * had.
	 */
	public static class DownloadedFile {
		public BufferedInputStream fileContents;
		public int fileSize;
		public Hashtable<String, String> headerValues;

		/**
		 * Reads the whole stream into a String and then closes it, so the contents can be read
		 * only once; returns null when there is no stream or reading fails.
		 */
		public String getFileContentsAsString() {
			String fileContentsStr = null;
			if (fileContents != null) {
				try {
					fileContentsStr = Utils.convertStreamToString(fileContents);
				} catch (IOException ex) {
					fileContentsStr = null;
					Utils.logError("ABFileDownloader",
							"DownloadedFile.getFileContentsAsString() error:"
									+ ex.getMessage());
				}
				// Closing also runs after a read failure, so the response stream is released
				// either way.
				try {
					fileContents.close();
				} catch (IOException ex) {
					Utils.logError("ABFileDownloader",
							"DownloadedFile.getFileContentsAsString() error while  closing stream:"
									+ ex.getMessage());
				}
			}
			return fileContentsStr;
		}
	}

	/**
	 * cancelled is true only when the callback comes from onCancelled, and then success is false
	 * and filePath is null.
	 */
	public static interface OnDownloadToDiskCompleteListener {
		void onComplete(boolean success, String filePath, boolean cancelled);
	}

	/**
	 * On cancellation, both bitmap and headerValues arrive as null.
	 */
	public static interface OnDownloadToBitmapCompleteListener {
		void onComplete(boolean success, Bitmap bitmap, boolean cancelled,
				Hashtable<String, String> headerValues);
	}

	public static interface OnDownloadToStringCompleteListener {
		void onComplete(boolean success, String string, boolean cancelled,
				Hashtable<String, String> headerValues);
	}

	public static interface OnProgessUpdateListener {
		void onProgressUpdate(int progress);
	}

	/**
	 * Set by the DownloadFileTask constructor; it decides how doInBackground consumes the stream
	 * and which listener the task reports to.
	 */
	private enum DownloadMode {
		FILE, DRAWABLE, STRING
	}

	public DownloadFileTask downloadUsingDiskCache(String url,
			String discCacheFile, OnDownloadToDiskCompleteListener onComplete) {
		return downloadUsingDiskCache(url, discCacheFile, onComplete, null);
	}

	public DownloadFileTask downloadUsingDiskCache(String url,
			String discCacheFile,
			OnDownloadToDiskCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		return downloadUsingDiskCache(new ABURLRequest(url), discCacheFile,
				onComplete, onProgressUpdate);
	}

	public DownloadFileTask downloadUsingDiskCache(ABURLRequest request,
			String discCacheFile, OnDownloadToDiskCompleteListener onComplete) {
		return downloadUsingDiskCache(request, discCacheFile, onComplete, null);
	}

	/**
	 * When the cache file already exists, the listener is called at once on the calling thread and
	 * null is returned instead of a task; otherwise the body is downloaded into discCacheFile.
	 */
	public DownloadFileTask downloadUsingDiskCache(ABURLRequest request,
			String discCacheFile,
			OnDownloadToDiskCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		DownloadFileTask downloadFileTask = null;
		if (ABFileUtils.fileExists(discCacheFile)) {
			// Disk cache file for this url is already exists, no need to
			// download it again
			logMsg("Cache file for " + request.getUrl()
					+ " already exists, returning this one");
			onComplete.onComplete(true, discCacheFile, false);
		} else {
			logMsg("Cache file for " + request.getUrl() + " NOT found, going to download it");
			downloadFileTask = downloadToDisk(request, discCacheFile, onComplete, onProgressUpdate);
		}
		return downloadFileTask;
	}

	public DownloadFileTask downloadToBitmap(String url,
			OnDownloadToBitmapCompleteListener onComplete) {
		return downloadToBitmap(new ABURLRequest(url), onComplete);
	}

	@SuppressLint("NewApi")
	public DownloadFileTask downloadToBitmap(ABURLRequest urlRequest,
			OnDownloadToBitmapCompleteListener onComplete) {
		// Bitmap downloads take no progress listener, and the body is decoded in memory without
		// touching disk.
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,
				onComplete);
		// From Honeycomb on, run on the thread pool so downloads run in parallel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadFileTask.execute();
		}
		return downloadFileTask;
	}

	public DownloadFileTask downloadToString(String url,
			OnDownloadToStringCompleteListener onComplete) {
		return downloadToString(url, onComplete, null);
	}

	public DownloadFileTask downloadToString(String url,
			OnDownloadToStringCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		ABURLRequest urlRequest = new ABURLRequest(url);
		return downloadToString(urlRequest, onComplete, onProgressUpdate);
	}

	public DownloadFileTask downloadToString(ABURLRequest urlRequest,
			OnDownloadToStringCompleteListener onComplete) {
		return downloadToString(urlRequest, onComplete, null);
	}

	@SuppressLint("NewApi")
	public DownloadFileTask downloadToString(ABURLRequest urlRequest,
			OnDownloadToStringCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		// The returned task can be passed to abCancel; a cancelled task reports through
		// onCancelled instead of onPostExecute.
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,
				onComplete, onProgressUpdate);
		// From Honeycomb on, run on the thread pool so downloads run in parallel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			downloadFileTask.execute();
		}
		return downloadFileTask;
	}

	/**
	 * download a file with a specific local path name
	 * 
	 * @param url
	 *            the URL of the file
	 * @param fileName
	 *            the full local path name to save the file to
	 * @param onComplete
	 *            the listener to be called upon completion
	 * @return the started download task
	 */
	public DownloadFileTask downloadToDisk(String url, String fileName,
			OnDownloadToDiskCompleteListener onComplete) {
		return downloadToDisk(url, fileName, onComplete, null);
	}

	public DownloadFileTask downloadToDisk(String url, String fileName,
			OnDownloadToDiskCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		return downloadToDisk(new ABURLRequest(url), fileName, onComplete,
				onProgressUpdate);
	}

	public DownloadFileTask downloadToDisk(ABURLRequest urlRequest,
			String fileName, OnDownloadToDiskCompleteListener onComplete,
			OnProgessUpdateListener onProgressUpdate) {
		// Unlike the bitmap and string variants, this task is started with execute(), so it runs
		// on AsyncTask's default executor rather than THREAD_POOL_EXECUTOR.
		DownloadFileTask downloadFileTask = new DownloadFileTask(urlRequest,
				fileName, onComplete, onProgressUpdate);
		downloadFileTask.execute();
		return downloadFileTask;
	}

	/**
	 * The background step performs the blocking download and the mode's processing, and the
	 * main-thread callbacks deliver the result; the String params given to execute are ignored
	 * because the request comes from the constructor.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {
		private DownloadMode mDownloadMode;
		private OnDownloadToDiskCompleteListener mOnDownloadToFileCompleteListener;
		private OnDownloadToBitmapCompleteListener mOnDownloadToBitmapCompleteListener;
		private OnDownloadToStringCompleteListener mOnDownloadToStringCompleteListener;
		private OnProgessUpdateListener mOnProgressUpdateListener = null;
		private ABURLRequest mUrlRequest;
		private String mOutputFile;
		private Bitmap mBitmapResult;
		private String mStringResult = null;
		private Hashtable<String, String> mHeaderValues = null;
		/**
		 * Kept as a field so abCancel, called from another thread, can ask BitmapFactory to stop a
		 * decode in progress; it stays null until DRAWABLE decoding starts.
		 */
		private BitmapFactory.Options mBitmapFactoryOptions;
		/**
		 * Passed into ABFileUtils.saveToFile and Utils.convertStreamToString as their channel for
		 * progress and the cancel flag.
		 */
		private ABMethodCommunicator mDownloadFileMethodCommunicator;

		public void setOnProgessUpdateListener(
				OnProgessUpdateListener onProgressUpdate) {
			mOnProgressUpdateListener = onProgressUpdate;
		}

		public void setOnDownloadToDiskCompleteListener(OnDownloadToDiskCompleteListener onComplete) {
			mOnDownloadToFileCompleteListener = onComplete;
		}

		public void setOnDownloadToBitmapCompleteListener(OnDownloadToBitmapCompleteListener onComplete) {
			mOnDownloadToBitmapCompleteListener = onComplete;
		}

		public void setOnDownloadToStringCompleteListener(OnDownloadToStringCompleteListener onComplete) {
			mOnDownloadToStringCompleteListener = onComplete;
		}

		public DownloadFileTask(ABURLRequest urlRequest, String fileName,
				OnDownloadToDiskCompleteListener onComplete,
				OnProgessUpdateListener onProgressUpdate) {
			mUrlRequest = urlRequest;
			mOutputFile = fileName;
			mOnDownloadToFileCompleteListener = onComplete;
			mDownloadMode = DownloadMode.FILE;
			mOnProgressUpdateListener = onProgressUpdate;
			init();
		}

		public DownloadFileTask(ABURLRequest urlRequest,
				OnDownloadToStringCompleteListener onComplete,
				OnProgessUpdateListener onProgressUpdate) {
			mUrlRequest = urlRequest;
			mOnDownloadToStringCompleteListener = onComplete;
			mDownloadMode = DownloadMode.STRING;
			mOnProgressUpdateListener = onProgressUpdate;
			init();
		}

		public DownloadFileTask(ABURLRequest urlRequest,
				OnDownloadToBitmapCompleteListener onComplete) {
			mUrlRequest = urlRequest;
			mOutputFile = null;
			mOnDownloadToBitmapCompleteListener = onComplete;
			mDownloadMode = DownloadMode.DRAWABLE;
			init();
		}

		/**
		 * Every constructor calls this, so mDownloadFileMethodCommunicator is never null once a
		 * task exists.
		 */
		private void init() {
			mDownloadFileMethodCommunicator = new ABMethodCommunicator(
					new ABMethodCommunicator.ABMethodCommunicatorListener() {
						// Maps 0 to 100 onto 50 to 100: a 40 percent report becomes 40 / 2 + 50 =
						// 70, and 100 stays 100.
						@Override
						public void onProgressUpdate(int progressPct) {
							// convert the percentage of the underlying method,
							// to a number between 50 to 100, (since the
							// download itself will use the first
							// 50 pct.)
							publishProgress(progressPct / 2 + 50);
						}
					});
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;

			// Paired with the decrement in onPostExecute or onCancelled.
			ABFileDownloader.runningTasksCount.incrementAndGet();
			logMsg("task no[" + ABFileDownloader.runningTasksCount.get()
					+ "]. Starting downloading " + mUrlRequest.getRequestUrl());
			// Progress moves to 10 before the blocking request and to 50 after it; any finer
			// progress comes from the communicator afterwards.
			publishProgress(10);
			DownloadedFile downloadedFile = downloadFileSync(mUrlRequest);
			publishProgress(50);
			// A null stream means downloadFileSync failed, so no mode processing runs and success
			// stays false.
			if (downloadedFile.fileContents != null) {
				mHeaderValues = downloadedFile.headerValues;
				// Only a known, positive length replaces the communicator's default total of 100.
				// With a length of 2000, an updateProgress(500) call gives 25 percent, which
				// init's listener publishes as 25 / 2 + 50 = 62.
				if (downloadedFile.fileSize > 0) {
					mDownloadFileMethodCommunicator
							.setTotalProgress(downloadedFile.fileSize);
				}
				// Doing some stuff with the file (save to disk / convert to
				// bitmap / convert to string ...) according to the
				// download mode
				switch (mDownloadMode) {
				case FILE:
					success = ABFileUtils
							.saveToFile(mOutputFile,
									downloadedFile.fileContents,
									mDownloadFileMethodCommunicator);
					break;

				case DRAWABLE:
					mBitmapFactoryOptions = new BitmapFactory.Options();
					// Decoding gets no communicator, so a bitmap download reports nothing between
					// 50 and completion; success only means that a Bitmap came back.
					mBitmapResult = ABImage.getBitmapFromInputStream(
							downloadedFile.fileContents,
							mBitmapFactoryOptions);
					if (mBitmapResult != null) {
						success = true;
					} else {
						success = false;
					}
					break;

				case STRING:
					try {
						// A read failure is logged and turned into a null result instead of
						// escaping doInBackground.
						mStringResult = Utils.convertStreamToString(
								downloadedFile.fileContents,
								mDownloadFileMethodCommunicator);
					} catch (IOException ex) {
						logWarning("doInBackground, throwed an IOException, msg: "
								+ ex.getMessage());
						mStringResult = null;
					}
					if (mStringResult != null) {
						success = true;
					} else {
						success = false;
					}
					break;
				}
				try {
					// The stream is closed here in every mode once processing has ended, whatever
					// the outcome.
					downloadedFile.fileContents.close();
				} catch (IOException ex) {
					logWarning("DownloadFileTask.onPostExecute failed to close stream Error:"
							+ ex.getMessage());
				}

			} else {
				success = false;
			}

			// A task cancelled during processing reports failure even if its data was processed;
			// AsyncTask then calls onCancelled instead of onPostExecute.
			if (isCancelled()) {
				success = false;
			}

			logMsg("doInBackground finished, success=" + success);
			return success;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread and only for a task that was not cancelled, which is why
			// every listener receives cancelled as false.
			super.onPostExecute(success);
			logMsg("onPostExecute called");
			switch (mDownloadMode) {
			case FILE:
				mOnDownloadToFileCompleteListener.onComplete(success,
						mOutputFile, false);
				break;
			case DRAWABLE:
				mOnDownloadToBitmapCompleteListener.onComplete(success,
						mBitmapResult, false, mHeaderValues);
				break;
			case STRING:
				mOnDownloadToStringCompleteListener.onComplete(success,
						mStringResult, false, mHeaderValues);
				break;
			}

			if (success) {
				logMsg(mUrlRequest.getRequestUrl() + ", Downloaded succussfully");
			} else {
				logWarning(mUrlRequest.getRequestUrl() + ", Failed to download");
			}
			
			// Matches the increment made in doInBackground.
			ABFileDownloader.runningTasksCount.decrementAndGet();
		}

		/**
		 * Besides AsyncTask's cancel with thread interruption, this asks a bitmap decode in
		 * progress to stop and sets the communicator's cancel flag, which isCancelled reports to
		 * the code holding the communicator.
		 */
		public void abCancel() {
			logMsg("abCancel called");
			cancel(true);

			// Still null before a DRAWABLE task reaches decoding, so there is nothing to stop at
			// that point.
			if (mBitmapFactoryOptions != null) {
				logMsg("mBitmapFactoryOptions != null");
				mBitmapFactoryOptions.requestCancelDecode();
			}
			if (mDownloadFileMethodCommunicator != null) {
				mDownloadFileMethodCommunicator.requestCancel();
			}
		}

		@Override
		protected void onCancelled() {
			// Called on the main thread in place of onPostExecute; each listener gets success
			// false, null data and cancelled true.
			logMsg("onCancelled called");

			switch (mDownloadMode) {
			case FILE:
				mOnDownloadToFileCompleteListener.onComplete(false, null, true);
				break;
			case DRAWABLE:
				mOnDownloadToBitmapCompleteListener.onComplete(false, null,
						true, null);
				break;
			case STRING:
				mOnDownloadToStringCompleteListener.onComplete(false, null,
						true, null);
				break;
			}
			// Matches the increment made in doInBackground.
			ABFileDownloader.runningTasksCount.decrementAndGet();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// inform the event listener about the progess percentage
			if (mOnProgressUpdateListener != null) {
				// Only the first value is forwarded; every publishProgress call in this task
				// passes a single value.
				mOnProgressUpdateListener.onProgressUpdate(progress[0]);
			}
		}
	}

	/**
	 * Writes one text part: a boundary line, its Content-Disposition and Content-Type headers, a
	 * blank line, then the value followed by CR LF. writeBytes keeps only the low byte of each
	 * char, so the name and value go through getBytes(CHARSET) to keep non-ASCII text intact as
	 * UTF-8.
	 */
	public void addFormField(DataOutputStream dataOutputStream, String name,
			String value, String boundary) throws IOException {
		dataOutputStream.writeBytes("--" + boundary + LINE_FEED);
		dataOutputStream.write(("Content-Disposition: form-data; name=\""
				+ name + "\"" + LINE_FEED).getBytes(CHARSET));
		dataOutputStream.writeBytes("Content-Type: text/plain; charset=" + CHARSET + LINE_FEED);
		dataOutputStream.writeBytes(LINE_FEED);
		dataOutputStream.write((value + LINE_FEED).getBytes(CHARSET));
		dataOutputStream.flush();
	}

	/**
	 * Writes one file part: the headers go through dataOutputStream, then the file is copied in 4
	 * KB chunks directly to outputStream, the stream that dataOutputStream wraps, and a final CR
	 * LF ends the part before the next boundary.
	 */
	private void addFilePart(DataOutputStream dataOutputStream,
			OutputStream outputStream, String fieldName, File uploadFile, String boundary)
			throws IOException {
		String fileName = uploadFile.getName();
		
		dataOutputStream.writeBytes("--" + boundary + LINE_FEED);
		dataOutputStream
				.write(("Content-Disposition: form-data; name=\""
						+ fieldName + "\"; filename=\"" + fileName + "\""
						+ LINE_FEED).getBytes(CHARSET));
		dataOutputStream.writeBytes("Content-Type: "
				+ URLConnection.guessContentTypeFromName(fileName) + LINE_FEED);
		dataOutputStream.writeBytes("Content-Transfer-Encoding: binary"
				+ LINE_FEED);
		dataOutputStream.writeBytes(LINE_FEED);
		dataOutputStream.flush();

		int bytesRead;
		byte[] dataBuffer = new byte[1024 * 4];
		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			while ((bytesRead = inputStream.read(dataBuffer)) != -1) {
				outputStream.write(dataBuffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			// The file is closed even when a write fails, and the exception still propagates to
			// prepareRequestMultiPart.
			inputStream.close();
		}

		dataOutputStream.writeBytes(LINE_FEED);
		dataOutputStream.flush();
	}

	/**
	 * Sends the parameters as one application/x-www-form-urlencoded POST body; when there are no
	 * parameters, no body is written.
	 */
	private void prepareRequestSinglePart(HttpURLConnection connection,
			ABURLRequest urlRequest) throws ProtocolException, IOException {
		String queryStr;

		// HttpURLConnection refuses getOutputStream unless setDoOutput(true) has been called
		// first.
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept-Charset", CHARSET);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestMethod("POST");

		// Write the parameters to the connection (if there are some)
		if (urlRequest.hasParams()) {
			queryStr = urlRequest.getParamsAsString();
			OutputStream os = null;
			try {
				os = connection.getOutputStream();
				os.write(queryStr.getBytes(CHARSET));
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ex) {
						logWarning("prepareRequestSinglePart, exception while trying to close the output stream :"
								+ ex.getMessage());
					}
				}
			}

		}
	}

	/**
	 * Builds a multipart/form-data body from every parameter as a text part, then every file as a
	 * file part, then the closing boundary. getResponseCode then sends the request and reads the
	 * status, so the later connect and getInputStream in downloadFileSync use this same exchange.
	 */
	private void prepareRequestMultiPart(HttpURLConnection connection,
			ABURLRequest urlRequest) throws ProtocolException, IOException {
		OutputStream outputStream = null;
		DataOutputStream dataOutputStream = null;
		// The boundary is "BOUNDARY" plus the current time in hex, which makes it unlikely to
		// occur inside a part's content.
		String boundary = "BOUNDARY" + Long.toHexString(System.currentTimeMillis());

		connection.setDoOutput(true);
		connection.setRequestProperty("Accept-Charset", CHARSET);
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");

		// With neither params nor files, no body is written and downloadFileSync sends the request
		// itself.
		if (urlRequest.hasParams() || urlRequest.hasFiles()) {
			try {
				outputStream = connection.getOutputStream();
				dataOutputStream = new DataOutputStream(outputStream);

				// Add form fields (if there are some)
				if (urlRequest.hasParams()) {
					ArrayList<BasicNameValuePair> params = urlRequest
							.getParams();
					for (int i = 0; i < params.size(); i++) {
						logMsg("prepareRequestMultiPart. added form param");
						addFormField(dataOutputStream, params.get(i).getName(),
								params.get(i).getValue(), boundary);
					}
				}

				// Add files to the connection (if there are some)
				if (urlRequest.hasFiles()) {
					ArrayList<BasicNameValuePair> files = urlRequest.getFiles();
					for (int i = 0; i < files.size(); i++) {
						// For file entries, the pair's value is a local path and its name is the
						// form field name.
						File currUploadFile = new File(files.get(i).getValue());
						logMsg("prepareRequestMultiPart. added file");
						addFilePart(dataOutputStream, outputStream, files.get(i).getName(),
								currUploadFile, boundary);
					}
				}

				// The closing boundary carries a trailing "--", which marks the end of the body.
				dataOutputStream.writeBytes("--" + boundary + "--" + LINE_FEED);
				dataOutputStream.close();
				// Cleared so that the catch block does not close it a second time.
				dataOutputStream = null;
				int rvResponseCode = connection.getResponseCode();
				logMsg("urlConnection.getResponseCode()=" + rvResponseCode);
			} catch (IOException exio) {
				logWarning("prepareRequestMultiPart, IOException exception:"
						+ exio.getMessage());
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException ex) {
						logWarning("prepareRequestMultiPart, exception while trying to close the dataOutoutStream stream :"
								+ exio.getMessage());
					}
				}
				// the request is incomplete: downloadFileSync reports it as failed
				throw exio;
			}
		}
	}

	/**
	 * Blocks on the network, so it belongs on a worker thread such as DownloadFileTask's. It
	 * catches every Exception, logs it and returns fileContents null and fileSize -1. On success
	 * the caller receives the open stream and must close it.
	 */
	public DownloadedFile downloadFileSync(ABURLRequest urlRequest) {
		HttpURLConnection connection = null;
		String strUrl = urlRequest.getRequestUrl();

		DownloadedFile currFile = new DownloadedFile();
		currFile.fileContents = null;
		currFile.fileSize = -1;
		currFile.headerValues = new Hashtable<String, String>();
		try {

			logMsg("downloadFile(). going to download:" + strUrl);
			// A missing method is raised as a plain Exception, so the last catch logs it and the
			// empty result is returned.
			if (urlRequest.getMethod() == null) {
				throw new Exception(
						"Request (GET/POST) method not assigned to request object");
			}
			URL url = new URL(strUrl);

			connection = (HttpURLConnection) url.openConnection();

			// Specify connection and read timeouts, if set
			if (urlRequest.getConnectTimeout() > 0) {
				// Sets a specified timeout value, in milliseconds, to be used
				// when opening a communications link to the resource
				connection.setConnectTimeout(urlRequest.getConnectTimeout());
			}
			// Zero or negative timeouts leave HttpURLConnection's defaults in place.
			if (urlRequest.getReadTimeout() > 0) {
				// Sets the read timeout to a specified timeout, in milliseconds
				connection.setReadTimeout(urlRequest.getReadTimeout());
			}

			// On Android, HttpURLConnection requests gzip on its own; asking for identity turns
			// that off, so Content-Length matches the bytes actually read.
			if (!urlRequest.getRequestGzip()) {
				connection.setRequestProperty("Accept-Encoding", "identity");
			}
			// For POST, the prepare methods below set the method again along with the body
			// headers.
			connection.setRequestMethod(urlRequest.getRequestMethodAsString());

			// If cookies are set, put them in the header
			if (urlRequest.hasCookies()) {
				connection.setRequestProperty("Cookie",
						urlRequest.getCookies());
			}

			// if its POST, write the data to the connection
			if (urlRequest.isPost()) {
				// A request with files is sent as multipart; otherwise its parameters are
				// url-encoded.
				if (!urlRequest.hasFiles()) {
					prepareRequestSinglePart(connection, urlRequest);
				} else {
					prepareRequestMultiPart(connection, urlRequest);
				}
			}

			// Connects here unless the multipart path has already sent the request through
			// getResponseCode.
			connection.connect();

			// getContentLength gives -1 when the length is unknown, and doInBackground then leaves
			// the progress total at its default.
			currFile.fileSize = connection.getContentLength();

			// getInputStream throws IOException for error statuses such as 404, so those cases
			// land in the IOException catch with no stream.
			currFile.fileContents = new BufferedInputStream(connection.getInputStream());

			// Getting values from required response headers (if there are
			// some...)
			if (urlRequest.getHeadersToReturn().size() > 0) {
				ArrayList<String> headersToReturn = urlRequest.getHeadersToReturn();
				for (int i = 0; i < headersToReturn.size(); i++) {
					String headerVal = connection
							.getHeaderField(headersToReturn.get(i));
					if (headerVal != null) {
						currFile.headerValues.put(headersToReturn.get(i),
								headerVal);
					}
				}
			}

		} catch (MalformedURLException ex) {
			// MalformedURLException is a subclass of IOException, so this handler has to come
			// before the general IOException one.
			logWarning("downloadFile. Error (MalformedURLException) while downloading file:"
					+ strUrl + ", error:" + ex.getMessage());
		} catch (IOException ex) {
			logWarning("downloadFile. Error (IOException) while downloading file:"
					+ strUrl + ", error:" + ex.getMessage());
		} catch (Exception ex) {
			logWarning("downloadFile. Error (Exception) while downloading file:"
					+ strUrl + ", error:" + ex.getMessage());
			// Resets the result, so an unexpected exception raised after the stream was opened
			// still produces a failed result.
			currFile.fileContents = null;
			currFile.fileSize = -1;
		}
		return currFile;
	}

	@Override
	protected boolean isLoggingEnabled() {
		// DEBUG_LOGGING_ENABLED is a compile-time constant, so this switch applies to every
		// instance at once.
		return DEBUG_LOGGING_ENABLED;
	}

	@Override
	protected String getLogTag() {
		return "ABFileDownloader";
	}
}
