/*
 * A background Android service that checks which timetable data sets need updating and downloads
 * them one at a time. It reports progress both as a local broadcast and as an ongoing
 * notification. Start intents carry a DownloaderServiceParam, and each one queues downloads,
 * cancels them, starts an automatic version check or stops the service. The check runs as a chain
 * of executor tasks: timetable infos, then version check, then an optional catalogue refresh. Each
 * finished task calls doWork, which starts the next check step or the next queued download, and
 * stops the service once nothing is left. The queue is kept twice: mapCurrAndPendingDownloads
 * holds the parameters per ident, and the immutable downloadCgState snapshot holds the order and
 * byte totals. Both must change together.
 */
package com.bellenor.tt.transit.android.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.BaseLocalReceiver;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.WsFileParam;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.WsFileResult;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsDownloads.CgwsDwnResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Acts as its own progress and result listener for every task it starts, so the executor routes
 * all callbacks back into onTaskProgress and onTaskCompleted. Tasks are looked up by their string
 * id together with this listener instance.
 */
public class DownloaderService extends Service implements ITaskProgressListener, ITaskResultListener {
	private static final String TAG = DownloaderService.class.getSimpleName();
	
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	private static final String TASK_CHECK_VERSIONS = "TASK_CHECK_VERSIONS";
	private static final String TASK_GET_TT_CATALOGUE = "TASK_GET_TT_CATALOGUE";

	private static final String TASK_DOWNLOAD_CG = "TASK_DOWNLOAD_CG";

	private static final String BUNDLE_LOCAL_TT_VERSIONS = "BUNDLE_LOCAL_TT_VERSIONS";

	/**
	 * A local broadcast action. Any party sends it to ask the running service to re-publish its
	 * current state. OnDownloadCgProgressReceiver.register sends it right after registering.
	 */
	private static final String SEND_PROGRESS_ACTION = DownloaderService.class.getName() + ".SEND_PROGRESS_ACTION";
	
	
	private static final int NOTIF_ID = 1000;


	/**
	 * OFF means no version check is requested. Any other value makes the next idle doWork start
	 * the check chain, and doWork resets the state to OFF as soon as it starts.
	 */
	private static final int CHECK_VERSIONS_OFF = 0;
	private static final int CHECK_VERSIONS_AUTOUPDATE = 1;


	private GlobalContext gct;
	private Handler handlerUi;
	private NotificationManager notifManager;
	private NotificationCompat.Builder notifBuilder;

	/**
	 * An immutable snapshot of downloaded and pending idents, their summed sizes and the ident
	 * being downloaded. It is replaced as a whole on every change and broadcast to listeners.
	 */
	private DownloadCgState downloadCgState = DownloadCgState.DEFAULT;
	/**
	 * Keyed by ident. It holds the current download and every pending one, and a key already
	 * present makes a new request for the same ident a no-op. Each pending ident in
	 * downloadCgState must have an entry here, because doWork looks up the first pending ident
	 * without a null check.
	 */
	private final HashMap<String, DownloadCgParam> mapCurrAndPendingDownloads = new HashMap<String, DownloaderService.DownloadCgParam>();

	private int checkVersionsState = CHECK_VERSIONS_OFF;

	/**
	 * Read from a boolean resource. When true, an update is queued even if the server's license
	 * date for that timetable has passed.
	 */
	private boolean canUpdateTtsWithoutLicense;
	

	private ITaskExecutor taskExecutor;

	/**
	 * Answers SEND_PROGRESS_ACTION by publishing the current state. When no download task is
	 * running, progress and size go out as -1.
	 */
	private final BaseLocalReceiver sendProgressReceiver = new BaseLocalReceiver(SEND_PROGRESS_ACTION) {
		@Override
		public void onReceiveRegistered(Context context, Intent intent) {
			ITask task = taskExecutor.getTask(TASK_DOWNLOAD_CG, DownloaderService.this);
			DownloadCgParam param = task != null ? (DownloadCgParam)task.getParam() : null;
			publishProgress("sendProgressReceiver.onReceive", param != null ? task.getProgress() : -1, param != null ? param.getId().getFileSize() : -1, false, null);
		}
	};


	/**
	 * Created lazily once per process under the class lock. Because it is not reference counted,
	 * any number of acquire calls is undone by a single release.
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context c) {
		if(wakeLockStatic == null) {
			PowerManager mgr = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
			wakeLockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLockStatic.setReferenceCounted(false);
		}
		return wakeLockStatic;
	}
	@SuppressLint("InlinedApi")
	private synchronized static WifiLock getWifiLock(Context c) {
		if(wifiLockStatic == null) {
			WifiManager mgr = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
			wifiLockStatic = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			wifiLockStatic.setReferenceCounted(false);
		}
		return wifiLockStatic;
	}

	/**
	 * Called from onCreate, so the CPU stays awake for the whole life of the service. The isHeld
	 * check avoids a second acquire.
	 */
	public synchronized static void acquireWakeLock(Context c) {
		Log.d(TAG, "Acquiring locks...");
		PowerManager.WakeLock wl = getWakeLock(c);
		if(wl.isHeld() == false)
			wl.acquire();
	}

	/**
	 * Taken just before each download task starts. It is released only together with the wake lock
	 * in onDestroy.
	 */
	public synchronized static void acquireWifiLock(Context c) {
		Log.d(TAG, "Acquiring wifi lock...");
		WifiLock wl = getWifiLock(c);
		if(wl.isHeld() == false)
			wl.acquire();
	}

	/**
	 * Each release has its own try block, so a failure releasing the wake lock still lets the wifi
	 * lock be released. Exceptions are logged, not rethrown.
	 */
	private synchronized static void releaseLocks(Context c) {
		Log.d(TAG, "Releasing locks...");

		PowerManager.WakeLock wl = getWakeLock(c);
		WifiLock wifiLock = getWifiLock(c);
		try
		{
			if(wl.isHeld()) wl.release();
		} catch(Exception ex) {
			Log.wtf(TAG, "Exception while releasing wake lock", ex);
		}
		try
		{
			if(wifiLock.isHeld()) wifiLock.release();

		} catch(Exception ex) {
			Log.wtf(TAG, "Exception while releasing wifi lock", ex);
		}
	}

	/**
	 * The param is stored under its class name, which is the key onStartCommand reads it back
	 * with.
	 */
	public static Intent createIntent(Context context, DownloaderServiceParam param) {
		return new Intent(context, DownloaderService.class).putExtra(DownloaderServiceParam.class.getName(), param);
	}

	/**
	 * Shared by all service instances in the process and set only inside the synchronized getters.
	 */
	private static volatile PowerManager.WakeLock wakeLockStatic = null; 
	private static volatile WifiLock wifiLockStatic = null; 

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	/**
	 * Sets up the wake lock, the executor, the UI handler and a notification builder that is
	 * reused for every update. The builder's cancel action sends a START_MODE_STOP_SERVICE intent
	 * with empty lists back to this service.
	 */
	@Override
	public void onCreate() {
		LogUtils.d(TAG, "onCreate");

		acquireWakeLock(this);	

		canUpdateTtsWithoutLicense = getResources().getBoolean(R.bool.can_update_tts_without_license);
		
		gct = GlobalContext.get(this);
		taskExecutor = gct.getTaskExecutor();
		
		handlerUi = new Handler();

		notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.stat_sys_download)
			.setTicker(getString(R.string.download_service_notif_ticker))
			.setContentTitle(getString(R.string.download_service_notif_title))
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setWhen(System.currentTimeMillis())
			.addAction(R.drawable.ic_clear_notif, getString(android.R.string.cancel), PendingIntent.getService(this, 0, DownloaderService.createIntent(this, new DownloaderServiceParam(DownloaderServiceParam.START_MODE_STOP_SERVICE, ImmutableList.<DownloadCgId>of(), ImmutableList.<String>of())), PendingIntent.FLAG_UPDATE_CURRENT))
			.setContentIntent(gct.createPendingIntentTtManagerActivity(0));

		// Registered here and unregistered in onDestroy, so state requests are answered only while
		// the service exists.
		sendProgressReceiver.register(this);
	}

	/**
	 * Returns START_NOT_STICKY, so the system does not recreate the service after killing it. A
	 * null intent is ignored. An unknown start mode throws.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.d(TAG, "onStartCommand");

		if(intent != null) {
			DownloaderServiceParam param = intent.getParcelableExtra(DownloaderServiceParam.class.getName());

			LogUtils.d(TAG, "onStartCommand: startMode = " + param.getStartMode());

			switch(param.getStartMode()) {
				   
				   case DownloaderServiceParam.START_MODE_DOWNLOAD:
				   {
					   boolean stateChanged = false;
					   
					   // Working copies of the pending list and total size. They are written back
					   // into a new snapshot only if something changed.
					   ArrayList<String> pendingIdents = new ArrayList<String>(downloadCgState.getPendingIdents());
					   int pendingFileSize = downloadCgState.getPendingFileSize();

					   DownloadCgParam currParam = getCurrDownloadCgParam();
					   
					   // Idents already present in the map, whether current or pending, are
					   // skipped. For example, queuing A (300) and B (200) onto an empty queue
					   // gives pending [A, B] with a total of 500.
					   for(DownloadCgId id : param.getDownloadList()) {
						   if (mapCurrAndPendingDownloads.containsKey(id.getIdent()) == false) {
							   DownloadCgParam p = new DownloadCgParam(id, false);
							   mapCurrAndPendingDownloads.put(id.getIdent(), p);
							   stateChanged = true;
							   
							   pendingIdents.add(id.getIdent());
							   pendingFileSize += id.getFileSize();
						   }
					   }
					   
					   // A cancelled ident that is the running download only has its task
					   // cancelled. Its size left the pending total when it started. A cancelled
					   // pending ident is removed from the list and its size is subtracted.
					   if(param.getCancelDownloadList().size() > 0) {
						   for(String ident : param.getCancelDownloadList()) {
							   DownloadCgParam p = mapCurrAndPendingDownloads.remove(ident);
							   if(p != null) {
								   stateChanged = true;
								   
								   if(currParam != null && currParam.getId().getIdent().equals(ident)) {
									   taskExecutor.cancelTask(TASK_DOWNLOAD_CG, this);
									   currParam = null;
								   }
								   else {
									   pendingIdents.remove(ident);
									   pendingFileSize -= p.getId().getFileSize();
								   }

								   // Cancelling an automatic download tells the update store to
								   // postpone updates.
								   if(p.getIsAuto()) {
									   gct.getUpdateDb().postponeUpdates();
								   }
							   }
						   }
					   }
					   
					   // currParam is null after the running download is cancelled, which clears
					   // the current ident in the new snapshot.
					   if(stateChanged) {
						   downloadCgState = new DownloadCgState(
								   downloadCgState.getDownloadedIdents(),
								   ImmutableList.copyOf(pendingIdents),
								   downloadCgState.getDownloadedFileSize(),
								   pendingFileSize,
								   currParam != null ? currParam.getId().getIdent() : null);
					   }
					   
					   // Always called, so an idle service starts the first queued download at
					   // once.
					   doWork(false, null);	
					   
					   break;
				   }
				   // Only sets the flag. doWork starts the check chain once no other task of this
				   // service is running.
				   case DownloaderServiceParam.START_MODE_AUTOUPDATE:
				   {
					   checkVersionsState = CHECK_VERSIONS_AUTOUPDATE;
					   doWork(false, null);	
				   
					   break;
				   }
				   // A running automatic download also postpones updates. stopSelf then leads to
				   // onDestroy, which cancels tasks and resets state.
				   case DownloaderServiceParam.START_MODE_STOP_SERVICE:
				   {
					   DownloadCgParam param2 = getCurrDownloadCgParam();
					   if(param2 != null && param2.getIsAuto()) {
						   gct.getUpdateDb().postponeUpdates();
					   }
					   
					   stopSelf();
					   
					   break;
				   }
				   default:
				   {
					   throw new RuntimeException("Not implemented");
				   }
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Tear-down order: cancel this service's tasks, drop posted wifi retries, stop answering state
	 * requests, then broadcast an empty state. That broadcast is sent only if some state existed.
	 * Finally the notification is removed and both locks are released.
	 */
	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy");

		taskExecutor.cancelTasksByResultHandler(this);
		handlerUi.removeCallbacksAndMessages(null);
		
		sendProgressReceiver.unregister(this);

		checkVersionsState = CHECK_VERSIONS_OFF;
		
		// Compares the snapshot with DEFAULT by value through equals, so a fresh but empty
		// snapshot also counts as nothing to report.
		if(!EqualsUtils.equalsCheckNull(downloadCgState, DownloadCgState.DEFAULT) || mapCurrAndPendingDownloads.size() > 0) {
			downloadCgState = DownloadCgState.DEFAULT;
			mapCurrAndPendingDownloads.clear();
			publishProgress("onDestroy", -1, -1, false, null);
		}

		notifManager.cancel(NOTIF_ID);

		releaseLocks(this);
	}

	/**
	 * Only download tasks report progress. Progress from any other task id throws.
	 */
	@Override
	public void onTaskProgress(String taskId, ITaskParam param, Bundle bundle, int progress, String progressState) {
		if(taskId.equals(TASK_DOWNLOAD_CG)) {
			publishProgress("onTaskProgress", progress, ((DownloadCgParam)param).getId().getFileSize(), false, null);
		}
		else {
			throw new RuntimeException("Not implemented");
		}
	}

	/**
	 * Runs the check chain and the download bookkeeping. Every branch ends by calling doWork,
	 * which decides what runs next. An unknown task id throws.
	 */
	@Override
	public void onTaskCompleted(String taskId, ITaskResult result, Bundle bundle) {
		LogUtils.d(TAG, "onTaskCompleted: " + taskId);

		if(taskId.equals(TASK_GET_TT_INFOS)) {

			GetTtInfosResult res = (GetTtInfosResult)result;

			checkVersionsState = CHECK_VERSIONS_OFF;

			if(res.isValidResult()) {

				if(res.getTtInfos().size() > 0) {
					
					ImmutableList.Builder<String> idents = ImmutableList.builder();
					// The idents and localVersions arrays are built in the same order. The
					// check-versions result is later matched back to them by index.
					int[] localVersions = new int[res.getTtInfos().size()];
					for(int i = 0; i < localVersions.length; i++) {
						TtInfo tt = res.getTtInfos().get(i);
						idents.add(tt.getIdent());
						localVersions[i] = CppUtils.CppDateTimeUtils.getCppDateTime(tt.getVersionDateTime());
					}

					ICgwsCvParam param = gct.createCvParam(idents.build(), gct.getLicenseDb().getLastNotificationId());
					
					Bundle bundle2 = new Bundle();
					bundle2.putIntArray(BUNDLE_LOCAL_TT_VERSIONS, localVersions);
					
					// The local versions travel in the task bundle and come back unchanged in
					// onTaskCompleted for TASK_CHECK_VERSIONS.
					taskExecutor.executeTask(TASK_CHECK_VERSIONS, param, bundle2, this, null);
				}

			}
			else {
				Log.e(TAG, "onTaskCompleted: " + TASK_GET_TT_INFOS + ": invalid result: errCode: " + res.getErrCode().name() + ", errMessage: " + res.generateErrMsg(this));
			}

			doWork(false, null);
		}
		else if (taskId.equals(TASK_CHECK_VERSIONS)) {

			ICgwsCvResult res = (ICgwsCvResult)result;

			checkVersionsState = CHECK_VERSIONS_OFF;

			if(res.isValidResult()) {
				
				gct.setCvResult(res);
				
				// Server info i belongs to the request's ident i. A license date of zero or less
				// maps to the minimum date constant.
				HashMap<String, DateMidnight> licensesTo = new HashMap<String, DateMidnight>();
				for(int i = 0; i < res.getTvInfos().size(); i++) {
					int licenseTo = res.getTvInfos().get(i).getLicenseTo();
					
					licensesTo.put(res.getParam().getTtIdents().get(i), licenseTo <= 0 ? CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC : CppUtils.CppDateTimeUtils.getDateFromCpp(licenseTo));
				}
				
				gct.getLicenseDb().setLicensesTo(licensesTo, false, res.getNotifications());
				
				
				// The local versions and today's date both use the C++ date encoding, so they
				// compare directly with the server's numbers.
				int[] localVersion = bundle.getIntArray(BUNDLE_LOCAL_TT_VERSIONS);
				int today = CppUtils.CppDateTimeUtils.getCppDate(new DateTime());

				
				
				
				ArrayList<String> pendingIdents = new ArrayList<String>(downloadCgState.getPendingIdents());
				int pendingFileSize = downloadCgState.getPendingFileSize();
				
				boolean stateChanged = false;
				ArrayList<String> pendingUpdateIdents = new ArrayList<String>();

				
				ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean isAuto = true;
				// Automatic downloads are queued only when the auto-update mode preference equals
				// 2 and wifi is connected or connecting.
				boolean canUpdate = gct.getSharedPrefDb().getAutoUpdatesMode() == 2
						&& wifi != null && wifi.isConnectedOrConnecting(); // 3G nikdy nepouzivame, budeme stahovat jenom na wifi 
				
				
				for(int i = 0; i < localVersion.length; i++) {
					CgwsCvTtInfo tt = res.getTvInfos().get(i);
					String ident = res.getParam().getTtIdents().get(i);
					
					// An update needs a valid license (or the resource flag) and a local version
					// below both the server version and dwnIfOlderThan. For example, with version
					// 120 and dwnIfOlderThan 110, local 100 qualifies but local 115 does not.
					if((tt.getLicenseTo() >= today || canUpdateTtsWithoutLicense) && localVersion[i] < tt.getVersion() && localVersion[i] < tt.getDwnIfOlderThan()) {
						pendingUpdateIdents.add(ident);
						
						// Each qualifying ident is recorded as a pending update. It is actually
						// queued, as an automatic download, only when updating is allowed now and
						// the ident is not already queued.
						if(canUpdate && mapCurrAndPendingDownloads.containsKey(ident) == false) {
							DownloadCgParam p = new DownloadCgParam(new DownloadCgId(ident, tt.getFileSize()), isAuto);
							mapCurrAndPendingDownloads.put(ident, p);
							stateChanged = true;

							pendingIdents.add(ident);
							pendingFileSize += tt.getFileSize();
						}
					}
				}
				
				// Stored even when nothing was queued, so the update store knows every available
				// update.
				gct.getUpdateDb().setPendingUpdateIdents(ImmutableList.copyOf(pendingUpdateIdents));
				   
				if(stateChanged) {
					downloadCgState = new DownloadCgState(
							downloadCgState.getDownloadedIdents(),
							ImmutableList.copyOf(pendingIdents),
							downloadCgState.getDownloadedFileSize(),
							pendingFileSize,
							downloadCgState.getOptCurrDwnIdent());
				}
				
				
				// A catalogue refresh runs only if the server's timetable-list version or
				// combinations version differs from the stored one.
				if(res.getTtToLoadVersion() != gct.getCommonDb().getTtsToLoad().getVersion() || res.getCombinationsVersion() != gct.getCommonDb().getCombinationsVersion()) {
					ICgwsTiParam param = gct.createTiParam();
					taskExecutor.executeTask(TASK_GET_TT_CATALOGUE, param, null, this, null);
				}

			}
			else {
				Log.e(TAG, "onTaskCompleted: " + TASK_CHECK_VERSIONS + ": invalid result: errCode: " + res.getErrCode().name() + ", errMessage: " + res.generateErrMsg(this));
			}

			doWork(false, null);
		}
		else if(taskId.equals(TASK_GET_TT_CATALOGUE)) {
			
			ICgwsTiResult res = (ICgwsTiResult)result;

			if(res.isValidResult()) {
				gct.getCommonDb().setTiResult(res);
			}
			else {
				Log.e(TAG, "onTaskCompleted: " + TASK_GET_TT_CATALOGUE + ": invalid result: errCode: " + res.getErrCode().name() + ", errMessage: " + res.generateErrMsg(this));
			}

			doWork(false, null);
		}
		else if(taskId.equals(TASK_DOWNLOAD_CG)) {

			DownloadCgResult res = (DownloadCgResult)result;

			String ident = res.getParam().getId().getIdent();

			// The map entry is dropped whatever the outcome, so a failed ident can be queued again
			// later.
			mapCurrAndPendingDownloads.remove(ident);

			ImmutableList.Builder<String> downloadedIdents = ImmutableList.builder();
			downloadedIdents.addAll(downloadCgState.getDownloadedIdents());
			int downloadedFileSize = downloadCgState.getDownloadedFileSize();

			if(res.isValidResult()) {
				downloadedIdents.add(ident);
				downloadedFileSize += res.getParam().getId().getFileSize();

				gct.getUpdateDb().removePendingUpdateIdent(ident);
			}
			
			// The pending list and total stay unchanged here, because doWork removed this ident
			// from them when the download started. Only a valid result adds to the downloaded list
			// and size.
			downloadCgState = new DownloadCgState(downloadedIdents.build(), downloadCgState.getPendingIdents(), downloadedFileSize, downloadCgState.getPendingFileSize(), null);

			// refreshTts is true after every download. A failure also passes its message on to the
			// listeners.
			doWork(true, res.isValidResult() ? null : res.generateErrMsg(this));
		}
		else { throw new RuntimeException("Not implemented: " + taskId); }
	}

	/**
	 * An entry point that starts without a wifi retry count.
	 */
	private void doWork(boolean refreshTts, String optErrMsg) {
		doWork(refreshTts, optErrMsg, 0);
	}
	
	/**
	 * waitingWifiCount counts retries spent waiting for wifi before an automatic download. The
	 * values 0 to 4 schedule another try, 5 gives up on the download, and -1 marks a call posted
	 * after giving up.
	 */
	private void doWork(final boolean refreshTts, final String optErrMsg, final int waitingWifiCount) {
		
		// Only one retry chain may wait for wifi at a time.
		handlerUi.removeCallbacksAndMessages(null);

		boolean stop = false;

		// Nothing new starts while any of the four tasks is running. Their completion callbacks
		// call doWork again later.
		if(!taskExecutor.containsTask(TASK_GET_TT_INFOS, this) && !taskExecutor.containsTask(TASK_CHECK_VERSIONS, this) && !taskExecutor.containsTask(TASK_GET_TT_CATALOGUE, this) && !taskExecutor.containsTask(TASK_DOWNLOAD_CG, this)) {

			// A requested version check takes priority over queued downloads and clears the
			// notification while it runs.
			if(checkVersionsState != CHECK_VERSIONS_OFF) {
				int cvState = checkVersionsState;
				checkVersionsState = CHECK_VERSIONS_OFF;

				GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrDefault(this));
				taskExecutor.executeTask(TASK_GET_TT_INFOS, param, null, this, null);

				notifManager.cancel(NOTIF_ID);
			}
			else if(downloadCgState.getPendingIdents().size() > 0) {
				// Downloads run in queue order, taking the first pending ident.
				DownloadCgParam param = mapCurrAndPendingDownloads.get(downloadCgState.getPendingIdents().get(0));

				boolean executeDownload = true;
				
				// Automatic downloads need wifi to be fully connected here, which is stricter than
				// the connected-or-connecting test used when queuing them.
				if(param.getIsAuto()) {
					ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(wifi != null && wifi.isConnected()) {
						LogUtils.d(TAG, "doWork - autoUpdate, wifi == connected");
					}
					else {
						
						LogUtils.d(TAG, "doWork - autoUpdate, wifi == " + (wifi == null ? "null" : ((wifi.isConnectedOrConnecting() ? "connecting" : "not connected") + ", waitingWifiCount == " + waitingWifiCount)));
						
						executeDownload = false;
						// retry a few times while waiting for wifi, then drop this automatic download
						if(waitingWifiCount < 5 && waitingWifiCount >= 0) {
							// Retries every 3000 ms. This returns before the queue is touched, so
							// the download stays first in line.
							handlerUi.postDelayed(new Runnable() {
								@Override
								public void run() {
									doWork(refreshTts, optErrMsg, waitingWifiCount + 1);
								}
							}, 3000);
							return;
						}
						else {
							// After five waits, this ident leaves the map and, further down, the
							// pending list, and doWork is posted again with -1. With -1 the retry
							// branch is skipped, so the next automatic download is dropped at once
							// if wifi is still down.
							mapCurrAndPendingDownloads.remove(param.getId().getIdent());
							final int waitingWifiCount2 = -1;
							handlerUi.post(new Runnable() {
								@Override
								public void run() {
									doWork(refreshTts, optErrMsg, waitingWifiCount2);
								}
							});
						}
					}
				}
				
				// The ident moves from pending to current, and its size leaves the pending total.
				// This also happens for a dropped download, but then doWork returns before
				// starting a task.
				ArrayList<String> pendingIdents = new ArrayList<String>(downloadCgState.getPendingIdents());
				pendingIdents.remove(0);
				   
				downloadCgState = new DownloadCgState(
						downloadCgState.getDownloadedIdents(),
						ImmutableList.copyOf(pendingIdents),
						downloadCgState.getDownloadedFileSize(),
						downloadCgState.getPendingFileSize() - param.getId().getFileSize(),
						param.getId().getIdent());
				   
				if(!executeDownload)
					return;
				
				// Acquired before each download and released only in onDestroy.
				acquireWifiLock(this);

				gct.getTaskExecutor().executeTask(TASK_DOWNLOAD_CG, param, null, this, this);
			}
			else {
				stop = true;
			}
		}

		// Progress is published on every call, even when no new task starts, so listeners see the
		// current snapshot.
		ITask task = taskExecutor.getTask(TASK_DOWNLOAD_CG, this); 
		DownloadCgParam currParam = task != null ? (DownloadCgParam)task.getParam() : null;
		publishProgress("doWork", task != null ? task.getProgress() : -1, currParam != null ? currParam.getId().getFileSize() : -1, refreshTts, optErrMsg);

		// Reached only when idle with nothing queued. The state is reset after the final publish,
		// and the service stops.
		if(stop) {
			downloadCgState = DownloadCgState.DEFAULT;
			stopSelf();
		}
	}


	/**
	 * Returns the parameters of the running download task, or null when none is running.
	 */
	private DownloadCgParam getCurrDownloadCgParam() {
		ITask task = taskExecutor.getTask(TASK_DOWNLOAD_CG, this);
		return task != null ? (DownloadCgParam)task.getParam() : null;  
	}


	/**
	 * The broadcast goes out first, then the notification is updated or cancelled based on the
	 * same values.
	 */
	private void publishProgress(String caller, int optCurrDwnProgress, int optCurrDwnFileSize, boolean refreshTts, String optErrMessage) {
		LogUtils.d(TAG, caller + " - optCurrDwnIdent = " + (downloadCgState.getOptCurrDwnIdent() == null ? "null" : downloadCgState.getOptCurrDwnIdent()) + ", optCurrDwnProgress = " + optCurrDwnProgress + ", optCurrDwnFileSize = " + optCurrDwnFileSize + ", refreshTts = " + refreshTts);

		OnDownloadCgProgressReceiver.sendBroadcast(this, downloadCgState, optCurrDwnProgress, optCurrDwnFileSize, refreshTts, optErrMessage);


		int notifProgress;
		int notifProgressMax;
		String notifText;

		// With no downloaded, pending or current bytes, the notification shows no text and
		// progress values of -1.
		if(downloadCgState.getDownloadedFileSize() <= 0 && downloadCgState.getPendingFileSize() <= 0 && optCurrDwnFileSize <= 0) {
			notifText = "";
			notifProgress = -1;
			notifProgressMax = -1;
		}
		else {
			// The progress scale treats 10000 as the whole file. For example, progress 5000 on a
			// 2,000,000-byte file adds 1,000,000 to the bytes already downloaded. The
			// multiplication is done in long so it cannot overflow int.
			notifProgress = downloadCgState.getDownloadedFileSize() + (int)((long)Math.max(0, optCurrDwnProgress) * Math.max(0, optCurrDwnFileSize) / 100 / 100);
			// The maximum covers finished, current and pending bytes. For example, 1,000,000
			// downloaded, 2,000,000 current and 500,000 pending gives 3,500,000.
			notifProgressMax = downloadCgState.getDownloadedFileSize() + Math.max(0, optCurrDwnFileSize) + downloadCgState.getPendingFileSize();
			notifText = TimeAndDistanceUtils.getMegabytesProgress(this, notifProgress, notifProgressMax);
		}

		notifBuilder.setContentText(notifText);
		// A progress of zero or less shows as an indeterminate bar.
		notifBuilder.setProgress(notifProgressMax, notifProgress, notifProgress <= 0);

		// The notification is cancelled once nothing is pending and the current size is zero or
		// negative, except for a size of -2. Otherwise it is posted or updated under a fixed id.
		if(downloadCgState.getPendingFileSize() <= 0 && optCurrDwnFileSize <= 0 && optCurrDwnFileSize != -2)
			notifManager.cancel(NOTIF_ID);
		else
			notifManager.notify(NOTIF_ID, notifBuilder.build());
	}



	
	
	/**
	 * The payload of each start intent. Cancel idents are matched against the keys of
	 * mapCurrAndPendingDownloads.
	 */
	public static class DownloaderServiceParam extends ApiParcelable {
		public static final int START_MODE_DOWNLOAD = 0;
		public static final int START_MODE_AUTOUPDATE = 1;
		public static final int START_MODE_STOP_SERVICE = 2;
		
		
		public static final ApiCreator<DownloaderServiceParam> CREATOR = new ApiCreator<DownloaderServiceParam>() {
			public DownloaderServiceParam create(ApiDataInput d) { return new DownloaderServiceParam(d); }
			public DownloaderServiceParam[] newArray(int size) { return new DownloaderServiceParam[size]; }
		};


		private final int startMode;
		
		private final ImmutableList<DownloadCgId> downloadList;
		private final ImmutableList<String> cancelDownloadList;

		public DownloaderServiceParam(int startMode, ImmutableList<DownloadCgId> downloadList, ImmutableList<String> cancelDownloadList) {
			this.startMode = startMode;
			this.downloadList = downloadList;
			this.cancelDownloadList = cancelDownloadList;
		}
		/**
		 * The read order must match the write order in save.
		 */
		public DownloaderServiceParam(ApiDataInput d) {
			startMode = d.readInt();
			downloadList = d.readImmutableList(DownloadCgId.CREATOR);
			cancelDownloadList = d.readStrings();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(startMode);
			d.write(downloadList, flags);
			d.writeStrings(cancelDownloadList);
		}
		public int getStartMode() {
			return startMode;
		}

		public ImmutableList<DownloadCgId> getDownloadList() {
			return downloadList;
		}
		public ImmutableList<String> getCancelDownloadList() {
			return cancelDownloadList;
		}

	}


	/**
	 * An ident together with its file size in bytes. The size feeds every byte total in
	 * DownloadCgState.
	 */
	public static class DownloadCgId extends ApiParcelable {
		public static final ApiCreator<DownloadCgId> CREATOR = new ApiCreator<DownloadCgId>() {
			public DownloadCgId create(ApiDataInput d) { return new DownloadCgId(d); }
			public DownloadCgId[] newArray(int size) { return new DownloadCgId[size]; }
		};


		private final String ident;
		private final int fileSize;

		public DownloadCgId(String ident, int fileSize) {
			this.ident = ident;
			this.fileSize = fileSize;
		}
		public DownloadCgId(ApiDataInput d) {
			ident = d.readString();
			fileSize = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(ident);
			d.write(fileSize);
		}
		public String getIdent() {
			return ident;
		}
		public int getFileSize() {
			return fileSize;
		}		
	}

	
	
	
	/**
	 * Holds the download-link result, the file transfer result and the code returned by the move
	 * step. Either web result may be null when an earlier step failed.
	 */
	public static class DownloadCgResult extends ApiParcelable implements ITaskResult {
		public static final ApiCreator<DownloadCgResult> CREATOR = new ApiCreator<DownloadCgResult>() {
			public DownloadCgResult create(ApiDataInput d) { return new DownloadCgResult(d); }
			public DownloadCgResult[] newArray(int size) { return new DownloadCgResult[size]; }
		};

		
		private final DownloadCgParam param;
		private final CgwsDwnResult resDwn; 
		private final WsFileResult resWsFile; 
		private final int moveCgTempResult; 

		public DownloadCgResult(DownloadCgParam param, CgwsDwnResult resDwn, WsFileResult resWsFile, int moveCgTempResult) {
			this.param = param;
			this.resDwn = resDwn;
			this.resWsFile = resWsFile;
			this.moveCgTempResult = moveCgTempResult;
		}
		public DownloadCgResult(ApiDataInput d) {
			param = d.readObject(DownloadCgParam.CREATOR);
			resDwn = d.readOptObject(CgwsDwnResult.CREATOR);
			resWsFile = d.readOptObject(WsFileResult.CREATOR);
			moveCgTempResult = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(param, flags);
			d.writeOpt(resDwn, flags);
			d.writeOpt(resWsFile, flags);
			d.write(moveCgTempResult);
		}
		@Override
		public DownloadCgParam getParam() {
			return param;
		}

		public CgwsDwnResult getResDwn() {
			return resDwn;
		}
		public WsFileResult getResWsFile() {
			return resWsFile;
		}
		public int getMoveCgTempResult() {
			return moveCgTempResult;
		}

		@Override
		public boolean isValidResult() {
			// Valid only when both web results exist and are valid and the move code is 1.
			return resDwn != null && resDwn.isValidResult() && resWsFile != null && resWsFile.isValidResult() && moveCgTempResult == 1;
		}
		@Override
		public boolean isCacheableResult() {
			return false;
		}
		/**
		 * Checks the steps in order and reports the first one that failed. Move code 1 yields an
		 * empty message. Codes 2 and 3 select their own error strings, with the ident replacing
		 * ^d^. Any other move code besides 0 throws.
		 */
		@Override
		public String generateErrMsg(Context context) {
			
			String errMsg;
			
			if(resDwn == null) errMsg = context.getString(R.string.err_unknown_error);
			else if(!resDwn.isValidResult()) errMsg = resDwn.generateErrMsg(context);
			else if(resWsFile == null) errMsg = context.getString(R.string.err_unknown_error);
			else if(!resWsFile.isValidResult()) errMsg = resWsFile.generateErrMsg(context);
			else {
				switch(moveCgTempResult) {
					case 0: errMsg = context.getString(R.string.err_unknown_error); break;
					case 1: errMsg = ""; break;
					case 2: errMsg = context.getString(R.string.download_service_err_move_cg_temp_crc).replace("^d^", param.getId().getIdent()); break;
					case 3: errMsg = context.getString(R.string.download_service_err_move_cg_temp_move).replace("^d^", param.getId().getIdent()); break;
					default: throw new RuntimeException("Not implemented");
				}
			}

			return errMsg;
		}

		@Override
		public String generateErrLog(Context context) {
			return null;
		}
	}


	/**
	 * The task parameter for one download. Equality covers both the id and the isAuto flag.
	 */
	public static class DownloadCgParam extends ApiParcelable implements ITaskParam {
		public static final ApiCreator<DownloadCgParam> CREATOR = new ApiCreator<DownloadCgParam>() {
			public DownloadCgParam create(ApiDataInput d) { return new DownloadCgParam(d); }
			public DownloadCgParam[] newArray(int size) { return new DownloadCgParam[size]; }
		};
		
		
		private final DownloadCgId id;
		private final boolean isAuto; 

		public DownloadCgParam(DownloadCgId id, boolean isAuto) {
			this.id = id;
			this.isAuto = isAuto;
		}
		public DownloadCgParam(ApiDataInput d) {
			id = d.readObject(DownloadCgId.CREATOR);
			isAuto = d.readBoolean();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(id, flags);
			d.write(isAuto);
		}
		public DownloadCgId getId() {
			return id;
		}
		public boolean getIsAuto() {
			return isAuto;
		}
		
		

		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
			result = 29 * result + (isAuto ? 1 : 0);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof DownloadCgParam)) return false;

			DownloadCgParam lhs = (DownloadCgParam)o;
			return lhs != null && EqualsUtils.equalsCheckNull(id, lhs.id) && isAuto == lhs.isAuto;
		}
		
		
		
		@Override
		public int getTaskClassId() {
			return 4;
		}
		/**
		 * Runs inside the task executor and does the whole download: fetch the links, transfer the
		 * file, then move it into place. A missing or invalid link result stops it early with move
		 * code 0.
		 */
		@Override
		public DownloadCgResult createResult(ITaskContext context, ITask task) {
			DownloadCgResult res;
			
			CgwsDwnParam paramDwn = new CgwsDwnParam(id.getIdent());
			CgwsDwnResult resDwn = (CgwsDwnResult)paramDwn.createResult(context, task);

			if(resDwn == null || !resDwn.isValidResult()) {
				res = new DownloadCgResult(this, resDwn, null, 0);
			}
			else {
				GlobalContext gct = (GlobalContext)context;
				
				String tempFilePath = null;
				WsFileResult resWsFile = null;
				// Links are tried in order, each written to the same temp path for this ident,
				// until one transfer is valid. With no links, resWsFile stays null and the result
				// is invalid.
				for(String link : resDwn.getDownloadLinks()) {
					tempFilePath = gct.getEngine().getCgTempFilePath(id.getIdent());
					WsFileParam paramWsFile = new WsFileParam(link, tempFilePath, 3);
					
					resWsFile = (WsFileResult)paramWsFile.createResult(context, task);
					
					if(resWsFile != null && resWsFile.isValidResult()) {
						break;
					}
				}

				// The temp file is moved only after a valid transfer. The engine's return code
				// becomes the move result.
				if(resWsFile != null && resWsFile.isValidResult()) {
					int cgTempMoveRes = gct.getEngine().moveCgTempFileToCgDir(tempFilePath, id.getIdent(), (resDwn.getFlags() & 1) == 0);

					res = new DownloadCgResult(this, resDwn, resWsFile, cgTempMoveRes);
				}
				else {
					res = new DownloadCgResult(this, resDwn, resWsFile, 0);
				}
			}

			return res;
		}
		/**
		 * Used for an error result with no web results and move code 0, which generateErrMsg turns
		 * into the unknown-error string.
		 */
		@Override
		public DownloadCgResult createErrorResult() {
			return new DownloadCgResult(this, null, null, 0);
		}
		
		
	}

	/**
	 * An immutable value type, so each change builds a new instance. DEFAULT is the empty state
	 * used to reset the service and to compare against.
	 */
	public static class DownloadCgState extends ApiParcelable {
		public static final DownloadCgState DEFAULT = new DownloadCgState(ImmutableList.<String>of(), ImmutableList.<String>of(), 0, 0, null);

		public static final ApiCreator<DownloadCgState> CREATOR = new ApiCreator<DownloadCgState>() {
			public DownloadCgState create(ApiDataInput d) { return new DownloadCgState(d); }
			public DownloadCgState[] newArray(int size) { return new DownloadCgState[size]; }
		};


		/**
		 * Caches the hash. The sentinel value means it has not been computed yet.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		private final ImmutableList<String> downloadedIdents;
		private final ImmutableList<String> pendingIdents;
		private final int downloadedFileSize;
		private final int pendingFileSize;
		private final String optCurrDwnIdent;

		public DownloadCgState(ImmutableList<String> downloadedIdents, ImmutableList<String> pendingIdents, int downloadedFileSize, int pendingFileSize, String optCurrDwnIdent) {
			this.downloadedIdents = downloadedIdents;
			this.pendingIdents = pendingIdents;
			this.downloadedFileSize = downloadedFileSize;
			this.pendingFileSize = pendingFileSize;
			this.optCurrDwnIdent = optCurrDwnIdent;
		}
		public DownloadCgState(ApiDataInput d) {
			downloadedIdents = d.readStrings();
			pendingIdents = d.readStrings();
			downloadedFileSize = d.readInt();
			pendingFileSize = d.readInt();
			optCurrDwnIdent = d.readOptString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeStrings(downloadedIdents);
			d.writeStrings(pendingIdents);
			d.write(downloadedFileSize);
			d.write(pendingFileSize);
			d.writeOpt(optCurrDwnIdent);
		}
		public ImmutableList<String> getDownloadedIdents() {
			return downloadedIdents;
		}
		public ImmutableList<String> getPendingIdents() {
			return pendingIdents;
		}
		public int getDownloadedFileSize() {
			return downloadedFileSize;
		}
		public int getPendingFileSize() {
			return pendingFileSize;
		}
		public String getOptCurrDwnIdent() {
			return optCurrDwnIdent;
		}

		@Override
		public int hashCode() {
			if(_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + EqualsUtils.itemsHashCode(downloadedIdents);
				result = 29 * result + EqualsUtils.itemsHashCode(pendingIdents);
				result = 29 * result + downloadedFileSize;
				result = 29 * result + pendingFileSize;
				result = 29 * result + EqualsUtils.hashCodeCheckNull(optCurrDwnIdent);
				// A computed hash equal to the sentinel is replaced, so the cache never looks
				// empty once filled.
				if(result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = result;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof DownloadCgState)) return false;

			DownloadCgState lhs = (DownloadCgState)o;
			return lhs != null 
					&& EqualsUtils.itemsEqual(downloadedIdents, lhs.downloadedIdents) 
					&& EqualsUtils.itemsEqual(pendingIdents, lhs.pendingIdents) 
					&& downloadedFileSize == lhs.downloadedFileSize 
					&& pendingFileSize == lhs.pendingFileSize
					&& EqualsUtils.equalsCheckNull(optCurrDwnIdent, lhs.optCurrDwnIdent);
		}

	}




	/**
	 * A base class for components that want download progress. Subclasses implement
	 * onDownloadCgProgressChanged and receive every state the service publishes.
	 */
	public static abstract class OnDownloadCgProgressReceiver extends BaseLocalReceiverProt {
		private static final String ACTION = OnDownloadCgProgressReceiver.class.getName() + ".ACTION";

		private static final String BUNDLE_CURR_DWN_PROGRESS = "BUNDLE_CURR_DWN_PROGRESS";
		private static final String BUNDLE_CURR_DWN_FILE_SIZE = "BUNDLE_CURR_DWN_FILE_SIZE";
		private static final String BUNDLE_REFRESH_TTS = "BUNDLE_REFRESH_TTS";
		private static final String BUNDLE_ERR_MSG = "BUNDLE_ERR_MSG";

		public OnDownloadCgProgressReceiver() {
			super(ACTION);
		}
		/**
		 * After a successful register, this asks the service to re-publish, so a new listener gets
		 * the current state without waiting for the next change.
		 */
		@Override
		public boolean register(Context caller) {
			boolean res = super.register(caller);
			if(res) {
				sendBroadcast(caller, new Intent(SEND_PROGRESS_ACTION));
			}
			return res;
		}

		/**
		 * Unpacks the broadcast extras. Missing values default to -1, false or null.
		 */
		@Override
		public final void onReceiveRegistered(Context context, Intent intent) {
			onDownloadCgProgressChanged(
					intent.<DownloadCgState>getParcelableExtra(DownloadCgState.class.getSimpleName()),
					intent.getIntExtra(BUNDLE_CURR_DWN_PROGRESS, -1),
					intent.getIntExtra(BUNDLE_CURR_DWN_FILE_SIZE, -1),
					intent.getBooleanExtra(BUNDLE_REFRESH_TTS, false),
					intent.getStringExtra(BUNDLE_ERR_MSG)
					);
		}		
		public abstract void onDownloadCgProgressChanged(DownloadCgState downloadCgState, int currDwnProgress, int optCurrDwnFileSize, boolean refreshTts, String optErrMessage);


		/**
		 * Packs the snapshot and current-download values under the same keys that
		 * onReceiveRegistered reads.
		 */
		public static void sendBroadcast(Context caller, DownloadCgState downloadCgState, int currDwnProgress, int optCurrDwnFileSize, boolean refreshTts, String optErrMessage) {
			Intent intent = new Intent(ACTION)
			.putExtra(DownloadCgState.class.getSimpleName(), downloadCgState)
			.putExtra(BUNDLE_CURR_DWN_PROGRESS, currDwnProgress)
			.putExtra(BUNDLE_CURR_DWN_FILE_SIZE, optCurrDwnFileSize)
			.putExtra(BUNDLE_REFRESH_TTS, refreshTts)
			.putExtra(BUNDLE_ERR_MSG, optErrMessage);

			sendBroadcast(caller, intent);
		}
	}
}
