/*
 * Connects the app to Google Play in-app billing as a retained fragment, preferring the version 3
 * service bound through IInAppBillingService and falling back to the legacy BillingService. The
 * state field starts at STATE_SETTING_UP and is moved to an available, unavailable or error state
 * by the service connection callbacks or by TtPurchaseObserver. Purchase requests made during
 * setup wait in pendingBillingTasks until onBillingAvailable replays them. Once version 3 is
 * available, a background task pages through getPurchases and stores the licenses in LicenseDb,
 * while purchase results return through onActivityResult with request code 1002. Setup outcomes
 * and license updates are announced through OnBillingFragmentChangedReceiver, and a static log
 * buffer is flushed to a timestamped text file on destroy and read back by loadSavedLogs.
 */
package com.bellenor.tt.transit.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseRetainFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.billing.legacy.BillingService;
import com.bellenor.tt.transit.android.billing.legacy.Consts;
import com.bellenor.tt.transit.android.billing.legacy.PurchaseObserver;
import com.bellenor.tt.transit.android.billing.legacy.ResponseHandler;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BillingFragment extends BaseRetainFragment implements TaskInterfaces.ITaskResultListener
{
	/**
	 * Tag under which getInstance looks up and adds the single fragment in the activity's support
	 * FragmentManager.
	 */
	public static final String FRAGMENT_TAG = BillingFragment.class.getName();

	private static final String TAG = BillingFragment.class.getSimpleName();


	//////////////////////////////////////
	// Logging
	private static final ArrayList<String> logs = new ArrayList<String>();
	/**
	 * Writes to logcat and appends a timestamped line to the static buffer shared by every
	 * instance; the class-level lock serialises appends from different threads.
	 */
	public static synchronized void logD(String tag, String s)
	{
		Log.d(tag, s);
		String str = logsTimeFormatter.print(System.currentTimeMillis()) + " debug " + tag + " " + s;
		logs.add(str);
	}

	/**
	 * Same as logD, but the buffered entry carries the word "error" in place of "debug".
	 */
	public static synchronized void logE(String tag, String s)
	{
		Log.d(tag, s);
		String str = logsTimeFormatter.print(System.currentTimeMillis()) + " error " + tag + " " + s;
		logs.add(str);
	}

	/**
	 * Buffers the message, then the throwable's message when it has one, then its full stack
	 * trace; e is dereferenced, so it must not be null.
	 */
	public static synchronized void logE(String tag, String s, Throwable e)
	{
		Log.d(tag, s);
		String str = logsTimeFormatter.print(System.currentTimeMillis()) + " error " + tag + " " + s + "\n";
		if (e.getMessage() != null) str += e.getMessage() + "\n";
		str += Log.getStackTraceString(e);
		logs.add(str);
	}


	//////////////////////////////////////
	// Dirs
	private static final String LOG_DIR = "billing_log";
	/**
	 * Upper bound passed to getBillingLogPath, which prunes the oldest files before each new log
	 * file is created.
	 */
	private static final int MAX_LOG_FILES = 10;

	/**
	 * Gathers every .txt file from the external log directory (only when storage is mounted) and
	 * from the private internal one, and joins their contents, each wrapped in its file name.
	 * Entries still in memory follow. A failure in one directory or file is logged and skipped, so
	 * the result can be partial but is never null.
	 */
	public static synchronized String loadSavedLogs(Context context)
	{
		StringBuilder sb = new StringBuilder();

		String state = Environment.getExternalStorageState();

		ArrayList<File> files = new ArrayList<File>();

		// Externi dir
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			try
			{
				File dir = context.getExternalFilesDir(LOG_DIR);
				dir.mkdirs();
				File[] array = dir.listFiles( new FilenameFilter()
				{
					@Override public boolean accept(File dir, String filename)
					{
						return filename.endsWith(".txt");
					}
				});
				// listFiles returns null when the directory cannot be listed; the loop then
				// throws, and the surrounding catch logs it and skips this directory.
				for (File f : array)
				{
					files.add(f);
				}
			}
			catch (Exception ex)
			{
				logE(TAG, "Error while getting external billing logs file list", ex);
			}
		}

		// Interni dir
		try
		{
			File dir = context.getDir(LOG_DIR, Context.MODE_PRIVATE);
			dir.mkdirs();
			File[] array = dir.listFiles(new FilenameFilter()
			{
				@Override public boolean accept(File dir, String filename)
				{
					return filename.endsWith(".txt");
				}
			});
			for (File f : array)
			{
				files.add(f);
			}
		}
		catch (Exception ex)
		{
			logE(TAG, "Error while getting internal billing logs file list", ex);
		}

		// Cteme z kazdeho souboru
		for (File f : files)
		{
			try
			{
				InputStream inputStream = new FileInputStream(f);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

				// The file name is written before and after each file's content so that
				// concatenated logs can be told apart.
				sb.append(f.getName() + ":\n");

				String receiveString = "";

				while ((receiveString = bufferedReader.readLine()) != null)
				{
					sb.append(receiveString + "\n");
				}

				sb.append(f.getName() + "\n\n");

				bufferedReader.close();
			}
			catch (Exception ex)
			{
				logE(TAG, "Error while reading file: " + f.getName(), ex);
			}
		}

		// Buffered entries not yet written by onDestroy are appended after the saved files.
		if (logs.size() > 0)
		{
			sb.append("unsaved logs:\n");
			for (String s : logs)sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * Produces stamps such as "05.03 14:07:09:042", with day, month, time and milliseconds but no
	 * year.
	 */
	private static final DateTimeFormatter logsTimeFormatter = DateTimeFormat.forPattern("dd.MM HH:mm:ss:SSS");

	/**
	 * Returns the fragment already registered under FRAGMENT_TAG or adds a new one. The add is
	 * only committed, so onCreate of a new instance runs later, when the transaction executes.
	 */
	public static BillingFragment getInstance(FragmentActivity activity)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		BillingFragment f = (BillingFragment)fm.findFragmentByTag(BillingFragment.FRAGMENT_TAG);
		if (f == null)
		{
			f = new BillingFragment();
			fm.beginTransaction().add(f, BillingFragment.FRAGMENT_TAG).commit();
		}
		return f;
	}

	
	// Billing Responses
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned: RESULT_ERROR
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned: RESULT_ERROR

	/**
	 * API version passed to isBillingSupported, getBuyIntent and getPurchases.
	 */
	private static final int BILLING_VERSION = 3;

	/**
	 * Key used to start the license query, to check with fragmentTag whether it is still running,
	 * and to recognise its result in onTaskCompleted.
	 */
	private static final String TASK_GET_PURCHASES = "TASK_GET_PURCHASES";

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"; // je soucast Intentu, neni v Bundly
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"; // je soucast Intentu, neni v Bundly

	private Context context;
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;
	private String fragmentTag;
	
	private TtPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	
	/**
	 * Becomes STATE_BILLING_AVAILABLE_V3 in onServiceConnected, and V1 or UNAVAILABLE through
	 * checkBillingV1Available or TtPurchaseObserver. It becomes STATE_ERROR on disconnect, on a
	 * RemoteException during the support check, or in onDestroy.
	 */
	private int state = STATE_SETTING_UP;
	public static final int STATE_SETTING_UP = 0;
	public static final int STATE_BILLING_UNAVAILABLE = 1;
	public static final int STATE_BILLING_AVAILABLE_V1 = 2;
	public static final int STATE_BILLING_AVAILABLE_V3 = 3;
	public static final int STATE_ERROR = 4;

	/**
	 * Stays -1 until the license query first completes, then holds its billing response code, with
	 * 0 meaning success.
	 */
	private int getPurchasesResponseCode = -1;
	
	/**
	 * Runnables queued while setup is still running; onBillingAvailable runs them in order and
	 * then clears the list.
	 */
	private final ArrayList<Runnable> pendingBillingTasks = new ArrayList<Runnable>();

	
	/**
	 * The hosting activity must implement TaskFragment.ITaskFragmentActivity and
	 * DialogsFragment.IDialogsFragmentActivity, or the casts below throw ClassCastException.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fragmentTag = FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());
		context = gct.getAndroidContext();
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		dialogsFragment = ((DialogsFragment.IDialogsFragmentActivity)getActivity()).getDialogsFragment();

		
		// The Handler binds to the calling thread's looper, so legacy observer callbacks are
		// posted back to that thread.
		mDungeonsPurchaseObserver = new TtPurchaseObserver(new Handler());
		mBillingService = new BillingService();
		mBillingService.setContext(gct.getAndroidContext());
		service = null;
		
		state = STATE_SETTING_UP;
		getPurchasesResponseCode = -1;

		serviceConnection = new ServiceConnection()
		{
			@Override public void onServiceDisconnected(ComponentName name)
			{
				logD(TAG, "Billing service disconnected.");
				// The service is cleared and state set to error, but no broadcast is sent, so
				// listeners see the change only on their next read.
				service = null;
				state = STATE_ERROR;
			}
			
			@Override public void onServiceConnected(ComponentName name, IBinder serviceBinder)
			{
				logD(TAG, "Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(serviceBinder);
				String packageName = context.getPackageName();
				
				try
				{
					logD(TAG, "Checking for in-app billing 3 support.");
					// A non-OK answer does not end setup; it falls through to the legacy version 1
					// check.
					int response = service.isBillingSupported(BILLING_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						logD(TAG, "Billing v3 is unavailable");
						checkBillingV1Available();
					}
					else
					{
						logD(TAG, "In-app billing version 3 supported for " + packageName);
						state = STATE_BILLING_AVAILABLE_V3;
						onBillingAvailable();
					}
				}
				catch (RemoteException ex)
				{
					state = STATE_ERROR;
					logE(TAG, "onServiceConnected", ex);
					// The failure is reported with a Toast because the dialogs fragment is not
					// used inside the connection callback.
					Toast.makeText(context, R.string.billing_fragment_err_connecting_to_billing_service, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		// Binding is attempted only if some installed service resolves this action; otherwise the
		// version 1 check runs at once.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			checkBillingV1Available();
		}
	}

	
	@Override public void onStart()
	{
		super.onStart();
		// Legacy responses reach the observer only between onStart and onStop.
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}

	
	@Override public void onStop()
	{
		super.onStop();
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}

	
	@Override public void onDestroy()
	{
		// Set first so that code reading the state during teardown sees an error rather than an
		// available service.
		state = STATE_ERROR;
		
		// The binding is released only when the service has already connected; afterwards both
		// references are cleared so the unbind cannot run twice.
		if (serviceConnection != null && service != null)
		{
			context.unbindService(serviceConnection);
			serviceConnection = null;
			service = null;
		}

		// legacy
		mBillingService.unbind();
        // The legacy service is stopped explicitly in addition to being unbound.
        getActivity().stopService(new Intent(getActivity(), BillingService.class));

		OutputStreamWriter writer = null;
		try
		{
			String path;

			// This local string shadows the state field inside the try block.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				File dir = context.getExternalFilesDir(LOG_DIR);
				path = getBillingLogPath(dir, MAX_LOG_FILES);
			}
			else
			{
				File dir = context.getDir(LOG_DIR, Context.MODE_PRIVATE);
				path = getBillingLogPath(dir, MAX_LOG_FILES);
			}

			// Each destroy writes the whole buffer to a new file named by the current time.
			writer = new OutputStreamWriter(new FileOutputStream(path));

			for (String s : logs)
			{
				writer.write(s + "\n");
			}
		}
		catch (Exception ex)
		{
			logE(TAG, "Error while saving logs to file", ex);
		}
		finally
		{
			// The buffer is cleared in finally even when writing failed, so the same entries are
			// never written to two files.
			logs.clear();

			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ex)
				{
					logE(TAG, "Error while closing logs file", ex);
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * Creates the directory if needed, prunes old .txt files and returns a path for a new file
	 * named by the current millisecond. Sorting by name orders the files by age as long as the
	 * millisecond counts have the same number of digits.
	 */
	private String getBillingLogPath(File dir, final int maxLogFiles)
	{
		dir.mkdirs();

		String fileName = System.currentTimeMillis() + ".txt";
		File[] files = dir.listFiles(new FilenameFilter()
		{
			@Override public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".txt");
			}
		});
		Arrays.sort(files, new Comparator<File>()
		{
			@Override public int compare(File lhs, File rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		// With 12 existing files and a limit of 10, the loop deletes the 2 oldest, leaving 11 once
		// the new file is written; with 10 or fewer files nothing is deleted.
		for (int i = 0; i < files.length - maxLogFiles; i++)
		{
			files[i].delete();
		}

		return dir.getPath() + "/" + fileName;
	}


	/**
	 * Only request code 1002, the code passed to startIntentSenderForResult in
	 * launchPurchaseFlowOrShowError, is handled here.
	 */
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// 1002 = request code nakupu spusteneho v launchPurchaseFlowOrShowError
		if (requestCode == 1002)
		{
			handleOnActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stores the response code in every case, adds licenses only when the result is valid, and
	 * broadcasts either way so listeners can read getGetPurchasesResponseCode. Any other task key
	 * throws.
	 */
	@Override public void onTaskCompleted(String taskClass, TaskInterfaces.ITaskResult result, Bundle savedState)
	{
		if (taskClass.equals(TASK_GET_PURCHASES))
		{
			final GetLicensesResult res = (GetLicensesResult)result;
			getPurchasesResponseCode = res.getBillingResponseCode();
            if (res.isValidResult())
            {
    			gct.getLicenseDb().addLicenses(res.getLicenses());
            }
			OnBillingFragmentChangedReceiver.sendBroadcast(context);
		}
		else throw new RuntimeException("Not implemented");
	}

	/**
	 * Only broadcasts; any requests queued in pendingBillingTasks stay where they are.
	 */
	protected void onBillingUnavailable(int billingResponseCode)
	{
		OnBillingFragmentChangedReceiver.sendBroadcast(context);
	}

	/**
	 * Starts the license query only for version 3 and only if it is not already running. Queued
	 * requests run after state has been set, so they take the V1 or V3 branch of
	 * launchPurchaseFlowOrShowError.
	 */
	protected void onBillingAvailable()
	{
		if (state == BillingFragment.STATE_BILLING_AVAILABLE_V3 && !taskFragment.containsTask(TASK_GET_PURCHASES, fragmentTag))
		{
			GetLicensesParam param = new GetLicensesParam();
			taskFragment.executeTask(TASK_GET_PURCHASES, param, null, fragmentTag);
		}

		for (Runnable r : pendingBillingTasks)
		{
			r.run();
		}
		pendingBillingTasks.clear();
		
		OnBillingFragmentChangedReceiver.sendBroadcast(context);
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Because && binds tighter than ||, this is true during setup, or under version 3 while the
	 * license query is still running.
	 */
	public boolean isBeforeAddingLicenses()
	{
		return state == STATE_SETTING_UP || state == STATE_BILLING_AVAILABLE_V3 && taskFragment != null && taskFragment.containsTask(TASK_GET_PURCHASES, fragmentTag);
	}

	public int getGetPurchasesResponseCode()
	{
		return getPurchasesResponseCode;
	}

	/**
	 * Dispatches on the current state. With no attached activity the call is deferred through
	 * addPendingTask, and during setup it waits in pendingBillingTasks. Under version 1 it goes to
	 * the legacy service, under version 3 a buy intent is launched, and the unavailable and error
	 * states show a dialog.
	 */
	public void launchPurchaseFlowOrShowError(final String productId, final String payload)
	{
		if (getActivity() == null)
		{
			addPendingTask(new Runnable()
			{
				@Override public void run()
				{
					launchPurchaseFlowOrShowError(productId, payload);
				}
			});
		}
		else if (state == BillingFragment.STATE_SETTING_UP)
		{
			pendingBillingTasks.add( new Runnable()
			{
				@Override public void run()
				{
					launchPurchaseFlowOrShowError(productId, payload);
				}
			});
		}
		else if (state == BillingFragment.STATE_BILLING_AVAILABLE_V1)
		{
			mBillingService.requestPurchase(productId, payload);
		}
		else if (state == BillingFragment.STATE_BILLING_UNAVAILABLE)
		{
			dialogsFragment.showNotificationMsg(CustomHtml.fromHtmlWithCustomSpans(context, getString(R.string.billing_fragment_billing_service_unavailable)));
		}
		else if (state == BillingFragment.STATE_ERROR)
		{
			dialogsFragment.showErrorMsg(getString(R.string.billing_fragment_unable_to_start_buying_item) + "\n\n(STATE_ERROR)");
		}
		else if (state == BillingFragment.STATE_BILLING_AVAILABLE_V3)
		{
			try
			{
				logD(TAG, "Constructing buy intent for " + productId);

				// The payload travels with the purchase as the developer payload argument of
				// getBuyIntent.
				Bundle buyIntentBundle = service.getBuyIntent(BILLING_VERSION, context.getPackageName(), productId, ITEM_TYPE_INAPP, payload);
				int response = getResponseCodeFromBundle(buyIntentBundle);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					logE(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
					dialogsFragment.showErrorMsg(getString(R.string.billing_fragment_unable_to_start_buying_item) + "\n(" + getResponseDesc(response) + ")");
				}
				else
				{
					// RESPONSE_BUY_INTENT holds a PendingIntent whose IntentSender starts the Play
					// purchase screen.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					logD(TAG, "Launching buy intent for " + productId);
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
			}
			catch (IntentSender.SendIntentException e)
			{
				logE(TAG, "SendIntentException while launching purchase flow for sku " + productId);
				e.printStackTrace();
				dialogsFragment.showErrorMsg(getString(R.string.billing_fragment_unable_to_start_buying_item) + "\n(SendIntentException)");
			}
			catch (RemoteException e)
			{
				logE(TAG, "RemoteException while launching purchase flow for sku " + productId);
				e.printStackTrace();
				dialogsFragment.showErrorMsg(getString(R.string.billing_fragment_unable_to_start_buying_item) + "\n(RemoteException)");
			}
		}
		else throw new RuntimeException("Not implemented");
	}

	/**
	 * Deferred until fragments can be committed, then restores transactions only under version 1;
	 * in other states it does nothing.
	 */
	public void restoreLicensesLegacy()
	{
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable()
			{
				@Override public void run()
				{
					restoreLicensesLegacy();
				}
			});
		}
		else if (state == BillingFragment.STATE_BILLING_AVAILABLE_V1 && mBillingService != null)
		{
			mBillingService.restoreTransactions();
		}
	}

	/**
	 * Prefixes the numeric code to a text label: 7 gives "7: Item Already Owned", and an unlisted
	 * code such as 2 gives "2: Unknown".
	 */
	public static String getResponseDesc(int code)
	{
		String ret;
		switch (code)
		{
			case BILLING_RESPONSE_RESULT_OK: ret = "OK"; break;
			case BILLING_RESPONSE_RESULT_USER_CANCELED: ret = "User Canceled"; break;
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: ret = "Billing unavaillable"; break;
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: ret = "Item unavailable"; break;
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: ret = "Developer Error"; break;
			case BILLING_RESPONSE_RESULT_ERROR: ret = "Unknown error"; break;
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: ret = "Item Already Owned"; break;
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: ret = "Item not owned"; break;
			default: ret = "Unknown"; break;
		}
		return code + ": " + ret;
	}

	/**
	 * A false check sets unavailable at once. Otherwise the legacy answer arrives later through
	 * TtPurchaseObserver.onBillingSupported, and state stays STATE_SETTING_UP until then.
	 */
	private void checkBillingV1Available()
	{
		if (!mBillingService.checkBillingSupported())
		{
			logD(TAG, "Billing v1 is unavailable");
			state = STATE_BILLING_UNAVAILABLE;
			onBillingUnavailable(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}
		else
		{
			logD(TAG, "Checking if Billing v1 is available");
		}
	}

	private void showErrDialogUnableToFinishPurchase(final String reason)
	{
		// The "^d^" placeholder in the message is replaced with the support email string, and a
		// non-empty reason is added after a blank line.
		dialogsFragment.showErrorMsg(
				getString(R.string.billing_fragment_unable_to_finish_buying_item).replace("^d^", getString(R.string.email_support))
				+ (TextUtils.isEmpty(reason) ? "" : "\n\n" + reason));
	}

	private void handleOnActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Deferred until fragments can be committed, because the success and failure paths show
		// dialogs.
		if (!isReadyToCommitFragments())
		{
			addPendingTask(new Runnable()
			{
				@Override public void run()
				{
					handleOnActivityResult(requestCode, resultCode, data);
				}
			});
		}
		else if (data == null)
		{
			logE(TAG, "Null data in IAB activity result.");
			showErrDialogUnableToFinishPurchase("(Null result data)");
		}
		else
		{
			int responseCode = getResponseCodeFromIntent(data);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

			// Success needs both the activity result and the billing response code to be OK; a
			// missing response code counts as OK in getResponseCodeFromIntent.
			if (resultCode == Activity.RESULT_OK && responseCode == BillingFragment.BILLING_RESPONSE_RESULT_OK)
			{
				logD(TAG, "Successful resultcode from purchase activity.");
				logD(TAG, "Purchase data: " + purchaseData);
				logD(TAG, "Data signature: " + dataSignature);
				logD(TAG, "Extras: " + data.getExtras());

				if (purchaseData != null && dataSignature != null)
				{
					// The license is built from the raw purchase JSON and its signature and stored
					// immediately.
					LicenseDb.License license = new LicenseDb.License(purchaseData,  dataSignature);
					gct.getLicenseDb().addLicenses(ImmutableList.of(license));
				}
				else
				{
					logE(TAG, "BUG: either purchaseData or dataSignature is null.");
					showErrDialogUnableToFinishPurchase("(Null purchaseData or dataSignature)");
				}
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				// result code was OK, but in-app billing response was not OK.
				logD(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
				showErrDialogUnableToFinishPurchase("(" + getResponseDesc(responseCode) + ")");
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				logD(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
				String txt = getString(R.string.billing_fragment_user_canceled);
				// An empty string resource suppresses the cancellation notice.
				if (!TextUtils.isEmpty(txt))
				{
					dialogsFragment.showNotificationMsg(CustomHtml.fromHtmlWithCustomSpans(context, txt));
				}
			}
			else
			{
				logE(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
						+ ". Response: " + getResponseDesc(responseCode));
				showErrDialogUnableToFinishPurchase("");
			}
		}
	}

	/**
	 * Reads RESPONSE_CODE, which may arrive as Integer or Long; a Long is narrowed by a cast. A
	 * missing code is treated as 0 (OK), and any other type throws RuntimeException.
	 */
	private static int getResponseCodeFromBundle(Bundle b)
	{
		Object o = b.get(RESPONSE_CODE);
		if (o == null)
		{
			logE(TAG, "Bundle with null response code, assuming OK (known issue)");
			return 0; // null code, assume OK
		}
		else if (o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long)
		{
			return (int) ((Long) o).longValue();
		}
		else
		{
			logE(TAG, "Unexpected type for bundle response code:\n" + o.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}

	/**
	 * Same rules as getResponseCodeFromBundle, applied to the result intent's extras.
	 */
	private static int getResponseCodeFromIntent(Intent i)
	{
		Object o = i.getExtras().get(RESPONSE_CODE);
		if (o == null)
		{
			logE(TAG, "Intent with no response code, assuming OK (known issue)");
			return 0; // null code, assume OK
		}
		else if (o instanceof Integer)
		{
			return ((Integer) o).intValue();
		}
		else if (o instanceof Long)
		{
			return (int) ((Long) o).longValue();
		}
		else
		{
			logE(TAG, "Unexpected type for intent response code:\n" + o.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
		}
	}

	// **********

	private class TtPurchaseObserver extends PurchaseObserver
	{
		/**
		 * Calls getActivity() at construction, so it must be created while the fragment is
		 * attached, as it is in onCreate.
		 */
		public TtPurchaseObserver(Handler handler)
		{
			super(getActivity(), handler);
		}

		/**
		 * Receives the legacy support answer started by checkBillingSupported and finishes setup
		 * in the version 1 or unavailable state.
		 */
		@Override public void onBillingSupported(boolean supported)
		{
			if (!supported)
			{
				state = STATE_BILLING_UNAVAILABLE;
				onBillingUnavailable(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			}
			else
			{
				state = STATE_BILLING_AVAILABLE_V1;
				// Legacy restore runs until onRestoreTransactionsResponse records success in
				// LicenseDb, so a failed restore is tried again on a later start.
				if (!gct.getLicenseDb().getLegacyLicensesRestored())
				{
					mBillingService.restoreTransactions();
					Toast.makeText(gct.getAndroidContext(), R.string.billing_fragment_restoring_purchases, Toast.LENGTH_LONG).show();
				}
				onBillingAvailable();
			}
		}

		@Override public void onPurchaseStateChange()
		{
		}

		@Override public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
		{

		}
		
		/**
		 * Only RESULT_OK marks the legacy licenses as restored; other codes leave the flag unset.
		 */
		@Override public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				gct.getLicenseDb().setLegacyLicensesRestored(true);
			}
		}
	}

	// **************

	public static abstract class OnBillingFragmentChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt
	{
		/**
		 * Action string derived from the class name, shared by sendBroadcast and the receiver's
		 * registration.
		 */
		private static final String ACTION = OnBillingFragmentChangedReceiver.class.getName() + ".ACTION";

		public OnBillingFragmentChangedReceiver()
		{
			super(ACTION);
		}

		/**
		 * After a successful registration the callback fires at once, so a new listener reads the
		 * current state without waiting for the next broadcast.
		 */
		@Override public boolean register(Context context)
		{
			boolean ret = super.register(context);
			if (ret)
			{
				onBillingFragmentChanged();
			}
			return ret;
		}

		/**
		 * Sent whenever setup finishes or the license query completes; every registered receiver
		 * then calls onBillingFragmentChanged.
		 */
		public static void sendBroadcast(Context context)
		{
			Intent intent = new Intent(ACTION);
			sendBroadcast(context, intent);
		}

		@Override public void onReceiveRegistered(Context context, Intent intent)
		{
			onBillingFragmentChanged();
		}

		abstract public void onBillingFragmentChanged();
	}

	// *************************

	private class GetLicensesParam implements TaskInterfaces.ITaskParam
	{
		/**
		 * Error result with the generic error code and no licenses, so isValidResult returns
		 * false.
		 */
		@Override public GetLicensesResult createErrorResult()
		{
			return new GetLicensesResult(this, BILLING_RESPONSE_RESULT_ERROR, null);
		}

		@Override public int getTaskClassId()
		{
			return 5;
		}

		/**
		 * Pages through getPurchases: the first call passes a null token, and while the bundle
		 * returns a non-empty INAPP_CONTINUATION_TOKEN, the next call passes it. A
		 * RemoteException, a non-OK code or a missing list aborts the whole query, discarding
		 * pages already read.
		 */
		@Override public GetLicensesResult createResult(TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task)
		{
			logD(TAG, "Querying owned items");
            String continueToken = null;

            ImmutableList.Builder<LicenseDb.License> licenses = ImmutableList.<LicenseDb.License>builder();
		    do
		    {
	            logD(TAG, "Calling getPurchases with continuation token: " + continueToken);
	            Bundle ownedItems;
				try
				{
					ownedItems = service.getPurchases(BILLING_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				}
				catch (RemoteException ex)
				{
					logE(TAG, "RemoteException thrown while calling service.getPurchases", ex);
					return createErrorResult();
				}

	            // A non-OK code is returned as it is, with null licenses, so onTaskCompleted
	            // records it but adds nothing.
	            int response = getResponseCodeFromBundle(ownedItems);
	            logD(TAG, "Owned items response: " + String.valueOf(response));
	            if (response != BILLING_RESPONSE_RESULT_OK)
	            {
	                logE(TAG, "getPurchases() failed: " + response);
	                return new GetLicensesResult(this, response, null);
	            }
	            else if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
                {
	                logE(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
	                return createErrorResult();
                }

                // kazda licence je dana purchase daty a podpisem na stejnem indexu obou seznamu
                ArrayList<String> ownedPurchaseDatas = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                // Signatures are read by the same index as purchase data, so this list must be at
                // least as long as the data list.
                ArrayList<String> ownedSignatures = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                for (int i = 0; i < ownedPurchaseDatas.size(); i++)
                {
        		    String purchaseData = ownedPurchaseDatas.get(i);
        		    String signature = ownedSignatures.get(i);
        		    LicenseDb.License license = new LicenseDb.License(purchaseData, signature);

        		    logD(TAG, "License added:\n" + purchaseData + "\n\nSignature:\n" + signature);

                    licenses.add(license);
                }

                // A null or empty token ends the loop; otherwise it requests the next page.
                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
                logD(TAG, "Continuation token: " + continueToken);
		    } while (!TextUtils.isEmpty(continueToken));

	        // Licenses from all pages are returned together as one immutable list.
	        return new GetLicensesResult(this, BILLING_RESPONSE_RESULT_OK, licenses.build());
		}
	}

	// *************************

	private class GetLicensesResult implements TaskInterfaces.ITaskResult
	{
		/**
		 * Param that produced this result, returned by getParam.
		 */
		private final GetLicensesParam param;
		private final int billingResponseCode;
		private final ImmutableList<LicenseDb.License> licenses;

		public GetLicensesResult(GetLicensesParam param, int billingResponseCode, ImmutableList<LicenseDb.License> licenses)
		{
			this.param = param;
			this.billingResponseCode = billingResponseCode;
			this.licenses = licenses;
		}

		@Override public GetLicensesParam getParam()
		{
			return param;
		}

		public int getBillingResponseCode()
		{
			return billingResponseCode;
		}

		public ImmutableList<LicenseDb.License> getLicenses()
		{
			return licenses;
		}
		
		@Override public String generateErrMsg(Context context)
		{
			return context.getString(R.string.err_unknown_error);
		}

		@Override public String generateErrLog(Context context)
		{
			return null;
		}

		@Override public boolean isCacheableResult()
		{
			return false;
		}

		/**
		 * Valid only with an OK code and a non-null license list; error results carry null
		 * licenses.
		 */
		@Override public boolean isValidResult()
		{
			return (billingResponseCode == BILLING_RESPONSE_RESULT_OK && licenses != null);
		}
	}

	/**
	 * Implemented by activities that host the billing fragment, so that other components can reach
	 * it through the activity.
	 */
	public interface IBillingFragmentActivity
	{
		BillingFragment getBillingFragment();
	}
}
