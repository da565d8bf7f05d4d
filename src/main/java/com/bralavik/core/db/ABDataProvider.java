/*
 * Gives one app a local SQLite cache of its app details and screen lists, and downloads from the
 * server when the cache is missing, out of date or a refresh is forced. getProvider keeps one
 * shared instance per app id and server kind. init runs in the background: it compares the core
 * version and app version stored in SharedPreferences with the in-memory state and clears caches
 * on any change, then calls getAppDetails on the main thread. getAppDetails either returns the
 * stored app row or starts AppDetailsDownloader, whose listener writes the row, flags the root
 * screen meta and saves protos in one background transaction. getScreens does the same for the
 * children of a screen: it hands back a cursor from the table while the meta says the cache is
 * valid, and otherwise downloads the children, replaces them and queries the table again. Results
 * arrive through listener callbacks, either synchronously on the cached paths or from
 * onPostExecute on the main thread.
 */
package com.bralavik.core.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.MenuHelper;
import com.bralavik.core.dataAccess.AppDetailsDownloader;
import com.bralavik.core.proto.ProtoHelper;
import com.bralavik.core.type.AppDetails;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * getProvider hands every caller with the same app id and server kind one instance, so they share
 * its menu list, current calc version and lazily created helpers; an instance built directly with
 * the constructor shares none of these.
 */
public class ABDataProvider extends ABBase {
	/**
	 * success is true exactly when appDetails is non-null.
	 */
	public interface OnInitCompleteListener {
		void onComplete(boolean success, AppDetails appDetails);
	}

	/**
	 * When the flag is false, init follows up with a throttled background check of the server
	 * version.
	 */
	public interface OnGetAppDetailsCompleteListener {
		/**
		 * @param appVersionRetrievedFromServer
		 *            - means that the App Version is already up-to-date and the
		 *            side process of getting up-to-date app version from server
		 *            is not needed.
		 * */
		void onComplete(AppDetails appDetails, boolean appVersionRetrievedFromServer);
	}

	public interface OnGetScreenCompleteListener {
		void onComplete(ScreenDetails screen);
	}

	/**
	 * The receiver owns the cursor and must close it, as getMenuScreens does; screenMeta may be
	 * null when no meta row existed and the download did not produce one.
	 */
	public interface OnGetScreensCompleteListener {
		void onComplete(Cursor cursScreens, ScreenMeta screenMeta);
	}

	/**
	 * menuScreens is null when no cursor was delivered.
	 */
	public interface OnGetMenuScreensCompleteListener {
		void onComplete(ArrayList<ScreenDetails> menuScreens);
	}

	private static final boolean DEBUG_LOGGING_ENABLED = false;

	/**
	 * Core version last seen by init; a mismatch with AppConfigurationBase.getAppCoreVersion()
	 * marks the app as updated and forces a refresh.
	 */
	private static final String PREF_KEY_APP_CORE_VER = "ANDROID_CORE_VER";
	/**
	 * Latest calc version returned by the server, written only by getAppVersionFromServer and read
	 * by init as the version to compare against.
	 */
	private static final String PREF_KEY_APP_VER = "APP_VER";
	/**
	 * Epoch milliseconds of the last server version check that returned a version; reading it
	 * falls back to -1 when the key is absent.
	 */
	private static final String PREF_KEY_APP_VER_LAST_CHECK = "APP_VER_LAST_CHECK";

	// 10min
	private static final int CHECK_FOR_NEW_APP_VER_EVERY_SEC = 600;
	/**
	 * Key is "appId|isDevServer", e.g. app 42 on the dev server gives "42|true"; entries are never
	 * removed, so a provider lives as long as the process.
	 */
	private static Hashtable<String, ABDataProvider> sCurrentABDataProviders;

	/**
	 * Static synchronized, so two threads asking for the same key at once cannot each create a
	 * provider; the table itself is created on first use.
	 */
	public static synchronized ABDataProvider getProvider(AppConfigurationBase appConfig, Context context) {
		String curHashKey = Integer.valueOf(appConfig.getAppId()).toString() + "|"
				+ Boolean.valueOf(appConfig.isDevServer()).toString();
		if (sCurrentABDataProviders == null) {
			sCurrentABDataProviders = new Hashtable<String, ABDataProvider>();
		}
		if (!sCurrentABDataProviders.containsKey(curHashKey)) {
			sCurrentABDataProviders.put(curHashKey, new ABDataProvider(appConfig, context));
		}
		return sCurrentABDataProviders.get(curHashKey);
	}

	private BralaVikHelper mBralaVikHelper;
	/**
	 * Calc version of the app row currently in use, set when details are served from the table or
	 * after a download; init compares it with the version stored in preferences.
	 */
	private String mCurrentAppCalcVersion;

	private AppDatasource mAppDatasource;
	AppConfigurationBase mAppConfig;
	private DbHelper mDbHelper;
	private Context mContext;
	private String mPrefFile;
	private ProtoHelper mProtoHelper;
	private ScreenDatasource mScreenDatasource;
	/**
	 * Starts false, so the first init of each provider treats the app as updated; set true once
	 * that branch has run.
	 */
	private boolean mAppInitialized;

	/**
	 * In-memory menu list served by getMenuScreens until init clears it or a forced refresh
	 * replaces it.
	 */
	private ArrayList<ScreenDetails> mMenuScreens;

	public ABDataProvider(AppConfigurationBase appConfig, Context context) {
		this.mBralaVikHelper = null;
		this.mAppDatasource = null;
		this.mProtoHelper = null;
		this.mAppInitialized = false;
		this.mMenuScreens = null;
		this.mCurrentAppCalcVersion = null;
		this.mAppConfig = appConfig;

		this.mDbHelper = DbHelper.getDbHelper(context);
		// The application context is kept because the static table holds the provider for the life
		// of the process.
		this.mContext = context.getApplicationContext();
		// One preferences file per app id, e.g. app 42 gives "abDataProvider-42.pref"; dev and
		// production providers for the same id share it.
		mPrefFile = "abDataProvider-" + mAppConfig.getAppId() + ".pref";
	}

	/**
	 * Work runs in two stages: the background step decides whether the app changed and clears
	 * caches, then onPostExecute calls getAppDetails on the main thread with the stored version
	 * and the possibly raised force flag; the listener receives success plus details, and a
	 * throttled version check may start afterwards.
	 */
	@SuppressLint("InlinedApi")
	public synchronized void init(final OnInitCompleteListener onCompleteListener, final boolean forceRefresh) {
		AsyncTask<String, Integer, Boolean> initTask = new AsyncTask<String, Integer, Boolean>() {
			// Read in the background and used in onPostExecute as the latest known version;
			// defaults to "" when the key is absent.
			private String mAppVerFromPref = null;
			// A copy of the argument, so a core version change can raise it without touching the
			// caller's value.
			private boolean mForceRefresh = forceRefresh;

			@Override
			protected Boolean doInBackground(String... data) {
				boolean hasAppUpdated = !mAppInitialized;
				SharedPreferences pref = mContext.getSharedPreferences(mPrefFile, Context.MODE_PRIVATE);
				int androidCoreVerFromPref = pref.getInt(PREF_KEY_APP_CORE_VER, 0);
				// Locks the provider so that when several init tasks run at once, only one of them
				// sees the old core version and writes the new one; the others read the committed
				// value and do not force a refresh.
				synchronized (ABDataProvider.this) {
					mAppVerFromPref = pref.getString(PREF_KEY_APP_VER, "");
					// E.g. a fresh preferences file gives 0, which differs from the current core
					// version, so the first run always refreshes.
					if (androidCoreVerFromPref != AppConfigurationBase.getAppCoreVersion()) {
						hasAppUpdated = true;
						mForceRefresh = true;
						SharedPreferences.Editor prefEditor = pref.edit();
						prefEditor.putInt(PREF_KEY_APP_CORE_VER, AppConfigurationBase.getAppCoreVersion());
						prefEditor.commit();
					}
				}
				// Traced: pref "5.1" with current "5.0" is an update; pref "5.1" with no current
				// version yet is an update; an empty pref value leaves hasAppUpdated as it was.
				if (!hasAppUpdated) {
					if (!Utils.isEmpty(mAppVerFromPref)) {
						if (!Utils.isEmpty(mCurrentAppCalcVersion)) {
							if (!mAppVerFromPref.equalsIgnoreCase(mCurrentAppCalcVersion)) {
								hasAppUpdated = true;
							}
						} else {
							hasAppUpdated = true;
						}
					}
				}
				if (hasAppUpdated) {
					// Orphan records are removed only while connected; mAppInitialized is set
					// either way.
					if (Utils.isConnected(mContext)) {
						ScreenDatasource screenDs = getScreenDatasource();
						SQLiteDatabase db = mDbHelper.getWritableDatabase();
						screenDs.deleteOrphanRecords(db, mAppConfig.getAppId());
					}
					mAppInitialized = true;
				}
				// Clears the menu helper cache, the proto cache and the menu list, so the next
				// getMenuScreens call reloads from getScreens.
				if (hasAppUpdated || mForceRefresh) {
					MenuHelper.clearCache();
					getProtoHelper().clearCache();
					mMenuScreens = null;
				}
				// The result is always true and onPostExecute ignores it.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// Called from onPostExecute, so the table read in getAppDetails runs on the main
				// thread.
				getAppDetails(new OnGetAppDetailsCompleteListener() {

					@Override
					public void onComplete(AppDetails appDetails, boolean appVersionRetrievedFromServer) {
						onCompleteListener.onComplete(appDetails != null, appDetails);
						// When getAppDetails did not already fetch the server version, a separate
						// throttled check is started.
						if (!appVersionRetrievedFromServer) {
							getAppVersionFromServerIfRequired();
						}
					}
				}, mAppVerFromPref, mForceRefresh);

			}
		};

		// From Honeycomb on, the task goes to the shared thread pool so it can run alongside other
		// tasks instead of waiting in the default serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			initTask.execute();
		}
	}

	/**
	 * Limits server version checks to one per 600 seconds; since the timestamp is written only
	 * when the server returns a version, a failed check is retried on the next call.
	 */
	@SuppressLint("InlinedApi")
	private void getAppVersionFromServerIfRequired() {
		AsyncTask<String, Integer, Boolean> getAppVersion = new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... data) {
				long curEpochMillis = new Date().getTime();

				SharedPreferences pref = mContext.getSharedPreferences(mPrefFile, Context.MODE_PRIVATE);
				long lastAppVersionCheck = pref.getLong(PREF_KEY_APP_VER_LAST_CHECK, -1);
				boolean needCheckAppVersion = (lastAppVersionCheck == -1);
				if (lastAppVersionCheck != -1) {
					// curEpochMillis holds milliseconds (Date.getTime()), so the
					// 600-second interval is scaled by 1000 before comparing; a stored value of -1
					// means no check has ever succeeded.
					needCheckAppVersion = curEpochMillis - lastAppVersionCheck > CHECK_FOR_NEW_APP_VER_EVERY_SEC * 1000;
				}
				if (needCheckAppVersion) {
					// The return value is ignored; the fetch only updates preferences, which the
					// next init reads.
					getAppVersionFromServer();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getAppVersion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getAppVersion.execute();
		}
	}

	/**
	 * Blocking network call; both callers invoke it from doInBackground. It returns null and
	 * leaves preferences untouched when no version comes back.
	 */
	private String getAppVersionFromServer() {
		SharedPreferences pref = mContext.getSharedPreferences(mPrefFile, Context.MODE_PRIVATE);
		// Time is taken before the request, so the stored check time is when the request started.
		long curEpochMillis = new Date().getTime();
		logMsg("Getting latest app version from server");
		BralaVikHelper.AppVersion appVer = getBralaVikHelper().getLatestAppVersion();
		String calcVer = null;
		if (appVer != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.putLong(PREF_KEY_APP_VER_LAST_CHECK, curEpochMillis);
			prefEditor.putString(PREF_KEY_APP_VER, appVer.calcVersion);
			// commit writes synchronously, so a following preferences read on any thread sees the
			// new values.
			prefEditor.commit();
			logMsg("Got it, mLatestAppVersion=" + appVer.calcVersion);
			calcVer = appVer.calcVersion;
		}
		return calcVer;
	}

	@Override
	protected String getLogTag() {
		return "ABDataProvider";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	/**
	 * Created on first use, the first time a server version is requested.
	 */
	private BralaVikHelper getBralaVikHelper() {
		if (mBralaVikHelper == null) {
			mBralaVikHelper = new BralaVikHelper(mContext, mAppConfig);
		}
		return mBralaVikHelper;
	}

	/**
	 * No known version and no force, so a download happens only when there is no row or the row
	 * belongs to the other server kind.
	 */
	public void getAppDetails(OnGetAppDetailsCompleteListener onCompleteListener) {
		getAppDetails(onCompleteListener, null, false);
	}

	/**
	 * Downloads when the row is missing, forceRefresh is set, the row is for the other server
	 * kind, or latestAppVersion is non-null and differs from the row's calc_version (e.g. row "3",
	 * latest "4" gives a download that updates the row). The cached path calls back synchronously;
	 * the download path calls back later on the main thread.
	 */
	public void getAppDetails(OnGetAppDetailsCompleteListener onCompleteListener, String latestAppVersion,
			boolean forceRefresh) {
		boolean downloadFromServer = false;
		boolean deleteAllAppDetails = false;
		logMsg("getAppDetails.begin");
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		AppDetails app = getAppDatasource().getApp(db, mAppConfig.getAppId());
		downloadFromServer = app == null || forceRefresh;
		// A cached record from the other server (dev vs production) is discarded together with its
		// screens and protos, and everything is downloaded again and inserted as a new record.
		if (app != null && app.isDevServer() != mAppConfig.isDevServer()) {
			downloadFromServer = true;
			deleteAllAppDetails = true;
		}
		// The three deletes run in one transaction, so they either all commit or, on an exception,
		// all roll back.
		if (deleteAllAppDetails) {
			// Protos first: they reference the app row (foreign keys are on).
			db.beginTransaction();
			try {
				getProtoHelper().deleteAllProtosForApp(db);
				getScreenDatasource().deleteAllAppScreens(db, mAppConfig.getAppId());
				getAppDatasource().deleteApp(db, mAppConfig.getAppId());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Clearing the row makes the download listener insert instead of update.
			app = null;
		}
		logMsg("getAppDetails.2");
		// The version comparison runs only when no other reason has already chosen a download.
		if (!downloadFromServer && latestAppVersion != null) {
			if (app != null) {
				downloadFromServer = app.calc_version == null || !app.calc_version.equals(latestAppVersion);
			}
		}
		if (downloadFromServer) {
			int[] appIds = new int[1];
			appIds[0] = mAppConfig.getAppId();
			// Exactly one app id is requested; the listener is told whether a row existed and gets
			// the old row, so an update can keep its insert date.
			AppDetailsDownloader appDetailsDownloader = new AppDetailsDownloader(mContext, mAppConfig, appIds,
					getOnAppDetailsDownloaderOnCompleteListener(app != null, app, onCompleteListener, latestAppVersion));
			appDetailsDownloader.startDownload();
		} else {
			// The flag false tells init's listener to start the throttled version check.
			mCurrentAppCalcVersion = app.calc_version;
			onCompleteListener.onComplete(app, false);
		}
		logMsg("getAppDetails.finish");
	}

	/**
	 * Builds the download listener: it takes the first downloaded app, then a background task
	 * settles its calc version and writes the row, the root screen meta flag and the protos in one
	 * transaction; onPostExecute reports the app, or null when nothing was downloaded or the row
	 * write failed.
	 */
	private AppDetailsDownloader.OnCompleteListener getOnAppDetailsDownloaderOnCompleteListener(final boolean appExists,
			final AppDetails appDbRecord, final OnGetAppDetailsCompleteListener onAppDetailsComplete,
			final String latestAppVersion) {
		AppDetailsDownloader.OnCompleteListener onComplete = new AppDetailsDownloader.OnCompleteListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onComplete(ArrayList<AppDetails> appDetails) {
				// Only the first element is used, matching the single id requested.
				final AppDetails appDetailsToPass = (appDetails != null && appDetails.size() > 0) ? appDetails.get(0)
						: null;
				AsyncTask<AppDetails, Integer, Boolean> processTask = new AsyncTask<AppDetails, Integer, Boolean>() {

					private AppDetails mAppDetailsToReturn = null;
					private boolean mAppVersionRetrievedFromServer = false;

					@Override
					protected Boolean doInBackground(AppDetails... appDetailsPassed) {
						AppDetails appData = null;
						if (appDetailsPassed != null) {
							appData = appDetailsPassed[0];
						}
						if (appData != null) {
							logMsg("getAppDetails.finished downloading");
							String passedAppVersion = latestAppVersion;
							// Without a known version the server is asked now, and the flag tells
							// init not to check again.
							if (Utils.isEmpty(passedAppVersion)) {
								passedAppVersion = getAppVersionFromServer();
								mAppVersionRetrievedFromServer = true;
							}
							// When that fetch returns null, appData keeps whatever calc_version it
							// was downloaded with.
							if (passedAppVersion != null) {
								appData.calc_version = passedAppVersion;
								mCurrentAppCalcVersion = passedAppVersion;
							}
							// Stores the server kind so that a later getAppDetails can detect a
							// switch between dev and production.
							appData.setDevServer(mAppConfig.isDevServer());
							SQLiteDatabase db = mDbHelper.getWritableDatabase();
							db.beginTransaction();
							try {
								boolean dbSuccess = false;
								if (appExists) {
									// Keeps the original insert date across updates.
									appData.date_inserted = appDbRecord.date_inserted;
									dbSuccess = getAppDatasource().updateApp(db, appData);
								} else {
									dbSuccess = getAppDatasource().insertApp(db, appData);
								}
								if (dbSuccess) {

									// A null parent selects the meta row of the root screens.
									ScreenMeta screenMeta = getScreenDatasource().getScreenMeta(db,
											mAppConfig.getAppId(), null);
									// mark the cached root screens for re-download
									if (screenMeta != null && !screenMeta.force_redownload) {
										screenMeta.force_redownload = true;
										ArrayList<String> columnsToUpdate = new ArrayList<String>();
										columnsToUpdate.add("force_redownload");

										getScreenDatasource().updateMeta(db, mAppConfig.getAppId(),
												screenMeta, columnsToUpdate);
									}

									// setTransactionSuccessful is called only when the proto save
									// returns true; otherwise endTransaction rolls back the row
									// and meta changes.
									if (getProtoHelper().saveProtoJsonToDb(db, appData.appComponents)) {
										db.setTransactionSuccessful();
									}
									mAppDetailsToReturn = appData;
								} else {
									logError("Failed to insert app record to database");
								}
							} finally {
								db.endTransaction();
							}
						} else {
							logError("getAppDetails. no App Found");
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						// Runs on the main thread; mAppDetailsToReturn stays null when nothing was
						// downloaded or the row write failed.
						onAppDetailsComplete.onComplete(mAppDetailsToReturn, mAppVersionRetrievedFromServer);
					}
				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appDetailsToPass);
				} else {
					processTask.execute(appDetailsToPass);
				}

			}
		};
		return onComplete;

	}

	/**
	 * Reads on the calling thread; the listener overload below runs it in the background.
	 */
	public ScreenDetails getScreen(long screenTblId) {
		ScreenDatasource screenDs = getScreenDatasource();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ScreenDetails screen = screenDs.getScreen(db, screenTblId);
		return screen;
	}

	@SuppressLint("InlinedApi")
	public void getScreen(final long screenTblId, final OnGetScreenCompleteListener listener) {
		AsyncTask<Long, Integer, ScreenDetails> getScreenTask = new AsyncTask<Long, Integer, ScreenDetails>() {
			@Override
			protected ScreenDetails doInBackground(Long... params) {
				return getScreen(params[0]);
			}

			@Override
			protected void onPostExecute(ScreenDetails screen) {
				listener.onComplete(screen);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getScreenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.valueOf(screenTblId));
		} else {
			getScreenTask.execute(Long.valueOf(screenTblId));
		}
	}

	/**
	 * Not forced, so the table is used whenever the stored meta says the cache is valid.
	 */
	public void getScreens(long parentScreenTblId, OnGetScreensCompleteListener onCompleteListener) {
		getScreens(parentScreenTblId, false, onCompleteListener);
	}

	/**
	 * The parent row is read on the calling thread, and whatever getScreen returns decides between
	 * root and child handling below; getMenuScreens passes 0 here.
	 */
	public void getScreens(long parentScreenTblId, boolean forceRefresh,
			OnGetScreensCompleteListener onCompleteListener) {
		ScreenDatasource screenDs = getScreenDatasource();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ScreenDetails screen = screenDs.getScreen(db, parentScreenTblId);
		getScreens(screen, forceRefresh, onCompleteListener);
	}

	/**
	 * On the cached path the listener is called synchronously with an open cursor; otherwise it is
	 * called later from the download listener on the main thread.
	 */
	public void getScreens(ScreenDetails parentScreen, boolean forceDownload,
			OnGetScreensCompleteListener onCompleteListener) {
		ScreenDatasource screenDs = getScreenDatasource();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ScreenMeta screenMeta = screenDs.getScreenMeta(db, this.mAppConfig.getAppId(), parentScreen);
		boolean isDownloadRequired = true;
		// The table is used only when not forced, a meta row exists and reports a valid cache;
		// even then an empty result falls through to a download.
		if (!forceDownload && screenMeta != null && screenMeta.cacheValid()) {
			logMsg("getScreens, cache is Valid, returing from table");
			String childrenPath = null;
			if (parentScreen != null) {
				childrenPath = parentScreen.getChildrenScreenPath();
			}

			Cursor cursScreens = screenDs.getScreens(db, mAppConfig.getAppId(), childrenPath);
			// A new cursor is after the last row only when it has no rows.
			if (!cursScreens.isAfterLast()) {
				isDownloadRequired = false;
				onCompleteListener.onComplete(cursScreens, screenMeta);
			} else {
				// An empty cursor is not handed on, so it is closed here.
				cursScreens.close();
			}
		}

		if (isDownloadRequired) {
			logMsg("getScreens, cache IS NOT Valid, downloading screens");
			ScreenContentDownloader screenDownloader = new ScreenContentDownloader();

			ScreenContentRequest screenRequest = new ScreenContentRequest();
			// Root screens are requested by app id; children by the parent's main_screen_id and
			// its drill-down url.
			if (parentScreen == null) {
				screenRequest.screenId = mAppConfig.getAppId();
			} else {
				screenRequest.screenId = parentScreen.main_screen_id;
				screenRequest.drillDownUrl = parentScreen.drilldown_url;
			}
			// The meta found above is passed on so the listener updates that row instead of
			// inserting another.
			screenDownloader.download(mContext, mAppConfig, screenRequest,
					getOnScreenContentDownloadedListener(parentScreen, screenMeta, onCompleteListener));
		}
	}

	/**
	 * Builds the screen download listener: in the background it replaces the parent's children and
	 * writes the meta in one transaction, then queries the table whether or not that worked and
	 * reports cursor and meta on the main thread.
	 */
	private ScreenContentDownloader.OnCompleteListener getOnScreenContentDownloadedListener(final ScreenDetails parentScreen,
			final ScreenMeta screenMeta, final OnGetScreensCompleteListener onCompleteListener) {
		ScreenContentDownloader.OnCompleteListener listener = new ScreenContentDownloader.OnCompleteListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onComplete(final ArrayList<ScreenDetails> screens, final int cacheAgeSec) {
				logMsg("getOnScreenContentDownloadedListener.finished downloading");
				AsyncTask<String, String, Boolean> processResultTask = new AsyncTask<String, String, Boolean>() {
					private Cursor mCursScreens = null;
					private ScreenMeta mUpdScreenMeta = null;

					@Override
					protected Boolean doInBackground(String... data) {
						ScreenDatasource screenDs = getScreenDatasource();
						String childrenPath = null;
						if (parentScreen != null) {
							childrenPath = parentScreen.getChildrenScreenPath();
						}

						SQLiteDatabase db = mDbHelper.getWritableDatabase();
						if (screens != null) {
							boolean dbSuccess = true;
							Date expiresOn = null;
							// A non-positive age leaves no expiry date; e.g. 300 gives now plus
							// five minutes.
							if (cacheAgeSec > 0) {
								expiresOn = Utils.addSeconds(new Date(), cacheAgeSec);
							}
							db.beginTransaction();
							try {

								// The old children are deleted inside the same transaction, so a
								// failed insert brings them back on rollback.
								screenDs.deleteScreenChildren(db, mAppConfig.getAppId(), childrenPath);
								for (int i = 0; i < screens.size(); i++) {
									screens.get(i).cache_age_sec = cacheAgeSec;
									screens.get(i).expires_on = expiresOn;
									// E.g. screenId "17" gives main_screen_id 17.
									if (Utils.isInteger(screens.get(i).screenId)) {
										screens.get(i).main_screen_id = Utils.getInteger(screens.get(i).screenId);
									} else {
										// Screens whose id is not an integer inherit the parent's
										// main screen id; root screens the app id they were requested by.
										screens.get(i).main_screen_id = parentScreen != null ? parentScreen.main_screen_id : mAppConfig.getAppId();
									}
									dbSuccess = screenDs.insert(db, mAppConfig.getAppId(), childrenPath,
											screens.get(i));
									// Stops at the first failed insert; the transaction is then
									// not marked successful.
									if (!dbSuccess) {
										logError("Failed to insert screen record to database");
										break;
									}
								}
								// When no meta row existed, one is built from the parent; the
								// re-download flag is reset either way.
								if (dbSuccess) {
									mUpdScreenMeta = screenMeta;
									if (mUpdScreenMeta == null) {
										mUpdScreenMeta = new ScreenMeta(parentScreen);
									}
									mUpdScreenMeta.subscreens_downlowaded = true;
									mUpdScreenMeta.subscreens_expire_on = expiresOn;
									mUpdScreenMeta.subscreens_cache_age_sec = cacheAgeSec;
									mUpdScreenMeta.force_redownload = false;

									if (screenMeta == null) {
										dbSuccess = screenDs.insertMeta(db, mAppConfig.getAppId(), mUpdScreenMeta);
									} else {
										dbSuccess = screenDs.updateMeta(db, mAppConfig.getAppId(), mUpdScreenMeta);
									}
								}
								if (dbSuccess) {
									db.setTransactionSuccessful();
								}
							} finally {
								db.endTransaction();
							}
						} else {
							logError("Failed to download screens");
						}
						// Queried even after a failed download or write, so the listener gets
						// whatever rows the table still holds.
						mCursScreens = screenDs.getScreens(db, mAppConfig.getAppId(), childrenPath);
						// When nothing was written, the meta passed in (possibly null) is
						// reported.
						if (mUpdScreenMeta == null) {
							mUpdScreenMeta = screenMeta;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						onCompleteListener.onComplete(mCursScreens, mUpdScreenMeta);
					}
				};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					processResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					processResultTask.execute();
				}
			}
		};
		return listener;
	}

	/**
	 * The lock covers only the cache check and starting the load; the list is assigned later on
	 * the main thread. A cached list is returned synchronously.
	 */
	public synchronized void getMenuScreens(boolean forceRefresh, final OnGetMenuScreensCompleteListener onCompleteListener) {
		boolean useCache = mMenuScreens != null && !forceRefresh;
		if (useCache) {
			logMsg("getMenuScreens.using Cache");
			onCompleteListener.onComplete(mMenuScreens);
		} else {
			logMsg("getMenuScreens.going to load using getScreens..");
			getScreens(0, forceRefresh, new OnGetScreensCompleteListener() {

				@SuppressLint("InlinedApi")
				@Override
				public void onComplete(final Cursor cursScreens, final ScreenMeta parentScreenMeta) {
					AsyncTask<String, String, ArrayList<ScreenDetails>> parseScreensTask = new AsyncTask<String, String, ArrayList<ScreenDetails>>() {
						@Override
						protected ArrayList<ScreenDetails> doInBackground(String... data) {
							logMsg("getMenuScreens.1");
							ArrayList<ScreenDetails> screens = null;
							if (cursScreens != null) {
								screens = new ArrayList<ScreenDetails>();
								// Reads from the first row whichever path produced the cursor, and
								// closes it in finally once read.
								cursScreens.moveToFirst();
								try {
									while (!cursScreens.isAfterLast()) {
										ScreenDetails screen = new ScreenDetails(cursScreens);
										screens.add(screen);
										cursScreens.moveToNext();
									}
								} finally {
									cursScreens.close();
								}
							} else {
								logError("getMenuScreens(). An error occurred while getting screen data");
							}
							return screens;
						}

						@Override
						protected void onPostExecute(ArrayList<ScreenDetails> screens) {
							logMsg("getMenuScreens.onPostExecute.1");
							super.onPostExecute(screens);
							// A null result is stored as well, so the next call loads again.
							mMenuScreens = screens;
							onCompleteListener.onComplete(screens);
						}
					};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						parseScreensTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						parseScreensTask.execute();
					}
				}
			});
		}
	}

	public AppConfigurationBase getAppConfig() {
		return mAppConfig;
	}

	/**
	 * Created on first use; synchronized so all threads share one instance.
	 */
	public synchronized ProtoHelper getProtoHelper() {
		if (mProtoHelper == null) {
			mProtoHelper = new ProtoHelper(mAppConfig, mDbHelper);
		}
		return mProtoHelper;
	}

	/**
	 * Created on first use under the provider lock.
	 */
	private synchronized AppDatasource getAppDatasource() {
		if (mAppDatasource == null) {
			mAppDatasource = new AppDatasource();
		}
		return mAppDatasource;
	}

	/**
	 * Created on first use under the provider lock.
	 */
	private synchronized ScreenDatasource getScreenDatasource() {
		if (mScreenDatasource == null) {
			mScreenDatasource = new ScreenDatasource();
		}
		return mScreenDatasource;
	}
}
