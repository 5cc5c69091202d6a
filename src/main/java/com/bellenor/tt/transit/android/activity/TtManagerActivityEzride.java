/*
 * Shows the version, validity and update state of the locally installed timetable, and lets the
 * user start or cancel its download. Content is shown only when two inputs are ready: the
 * available timetable infos in CommonDb and tiResult from the TASK_EZ_TI request. tryShowContent
 * is the hub: it either renders both or starts whichever task is still missing, the timetable
 * infos first and then TASK_EZ_TI. Receivers registered in onStart and removed in onStop feed
 * billing changes, timetable changes and download progress back into it. Task results arrive in
 * onTaskCompleted, and the promo code dialog result arrives in onEnterTextDialogDone.
 */
package com.bellenor.tt.transit.android.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cpp.CppUtils;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog;
import com.bellenor.tt.transit.android.fragment.ProductsFragment;
import com.bellenor.tt.transit.android.service.DownloaderService;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import org.joda.time.DateMidnight;

public class TtManagerActivityEzride extends BaseActivity implements TaskInterfaces.ITaskResultListener, EnterTextDialog.OnEnterTextDialogDone {
	
	/**
	 * These tags are matched again in onTaskCompleted and onEnterTextDialogDone, where any other
	 * tag throws.
	 */
	private static final String DIALOG_ID_ENTER_PROMO_CODE = "DIALOG_ID_ENTER_PROMO_CODE";
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	private static final String TASK_EZ_TI = "TASK_EZ_TI";
	
	/**
	 * Keys are prefixed with the class name so they cannot collide with extras or state saved by
	 * other classes.
	 */
	private static final String BUNDLE_START = TtManagerActivityEzride.class.getName() + ".BUNDLE_START";
	private static final String BUNDLE_TI_RESULT = TtManagerActivityEzride.class.getName() + ".BUNDLE_TI_RESULT";
	
	private View loadingView, contentView;
	private TextView agency, dataVersion, dataValidity, dataUpdateState;
	private View updateRoot;
	private Button btnUpdateTts;
	private View progressRoot, btnCancelDownload;
	private ProgressBar progressBarDownload;
	private TextView progressText;
	
	private EzrContext gct;
	/**
	 * Null until TASK_EZ_TI succeeds, and reset to null on every billing change so it is fetched
	 * again; it survives recreation through onSaveInstanceState.
	 */
	private CgwsEzrTtData.CgwsEzTiResult tiResult;
	/**
	 * Last download state reported by DownloaderService; -1 means nothing reported yet, and
	 * onStart resets these fields so values from before a stop are not shown.
	 */
	private DownloaderService.DownloadCgState currDownloadCgState = DownloaderService.DownloadCgState.DEFAULT;
	private int currDwnProgress = -1, currDwnFileSize = -1;
	
	public static Intent createIntent(Context context, int start) {
		Intent ret = new Intent(context, TtManagerActivityEzride.class);
		ret.putExtra(BUNDLE_START, start);
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	return ret;
	}
	
	/**
	 * The parent stack lets back navigation from the pending intent reach the parent activities;
	 * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code 0.
	 */
	public static PendingIntent createPendingIntent(Context context, int start) {
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(TtManagerActivityEzride.class);
        Intent resultIntent = createIntent(context, start);
        stackBuilder.addNextIntent(resultIntent);		
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(com.bellenor.tt.ezride.R.layout.tt_manager_activity_ezride);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadingView = findViewById(com.bellenor.tt.ezride.R.id.loading_view);
		contentView = findViewById(com.bellenor.tt.ezride.R.id.content_view);
		agency = (TextView)findViewById(com.bellenor.tt.ezride.R.id.agency);
		dataVersion = (TextView)findViewById(com.bellenor.tt.ezride.R.id.data_version);
		dataValidity = (TextView)findViewById(com.bellenor.tt.ezride.R.id.data_validity);
		dataUpdateState = (TextView)findViewById(com.bellenor.tt.ezride.R.id.data_update_state);
		updateRoot = findViewById(com.bellenor.tt.ezride.R.id.update_root);
		btnUpdateTts = (Button)findViewById(com.bellenor.tt.ezride.R.id.btn_update_tts);
		progressRoot = findViewById(com.bellenor.tt.ezride.R.id.progress_root);
		btnCancelDownload = findViewById(com.bellenor.tt.ezride.R.id.btn_cancel_download);
		progressBarDownload = (ProgressBar)findViewById(com.bellenor.tt.ezride.R.id.progress_bar_download);
		progressText = (TextView)findViewById(com.bellenor.tt.ezride.R.id.progress_text);
		
		btnCancelDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel download
				startService(DownloaderService.createIntent(TtManagerActivityEzride.this, new DownloaderService.DownloaderServiceParam(2, ImmutableList.of(), ImmutableList.of())));
			}
		});
		
		final FragmentManager fm = getSupportFragmentManager();
		
		// Added only once, because the manager restores it by tag after recreation.
		ProductsFragment productsFragment = (ProductsFragment)fm.findFragmentByTag(ProductsFragment.FRAGMENT_TAG);
		if (productsFragment == null) {
			productsFragment = ProductsFragment.newInstance(true);
			fm.beginTransaction().add(com.bellenor.tt.ezride.R.id.products_cont, productsFragment, ProductsFragment.FRAGMENT_TAG).commit();
		}
		
		
		gct = EzrContext.get(this);
		
		// Restoring tiResult avoids a second TASK_EZ_TI request after a rotation.
		if (savedInstanceState != null) {
			tiResult = savedInstanceState.getParcelable(BUNDLE_TI_RESULT);
		}
		
		// With true, the screen always starts on the loading view and refreshes the timetable
		// infos, even if cached ones exist.
		tryShowContent(true);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Reset before registering, so the progress receiver's first report counts as a state
        // change and triggers a full refresh.
        resetDownState();
        
        onBillingFragmentChangedReceiver.register(this);
        onAvailTtInfosChangedReceiver.register(this, false);
        onDownloadCgProgressReceiver.register(this);
	}
	
	@Override
    public void onStop() {
		super.onStop();
		
		onBillingFragmentChangedReceiver.unregister(this);
		onAvailTtInfosChangedReceiver.unregister(this);
		onDownloadCgProgressReceiver.unregister(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tiResult may be null here, in which case it restores as null.
        outState.putParcelable(BUNDLE_TI_RESULT, tiResult);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(com.bellenor.tt.ezride.R.menu.welcome_activity_ezride_menu, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
        	finish();
        	return true;
		} else if (id == com.bellenor.tt.ezride.R.id.enter_promo_code) {
        	// The entered text comes back in onEnterTextDialogDone under this tag.
        	EnterTextDialog.show(getSupportFragmentManager(), null, null, DIALOG_ID_ENTER_PROMO_CODE, getString(com.bellenor.tt.ezride.R.string.welcome_ez_prompt_enter_promo_code), "", "", "");
        	return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }
    }
		
	private final BillingFragment.OnBillingFragmentChangedReceiver onBillingFragmentChangedReceiver = new BillingFragment.OnBillingFragmentChangedReceiver() {
		@Override
		public void onBillingFragmentChanged() {
			// The recovery error is shown only while no tiResult exists yet, the billing fragment
			// is past adding licenses, its purchases response code is nonzero and its state is not
			// 2.
			if (tiResult == null && !getBillingFragment().isBeforeAddingLicenses() && getBillingFragment().getGetPurchasesResponseCode() != 0 && getBillingFragment().getState() != 2) {
				Toast.makeText(TtManagerActivityEzride.this, getString(R.string.billing_fragment_recover_purchases_failed) + "\n" + BillingFragment.getResponseDesc(getBillingFragment().getGetPurchasesResponseCode()), Toast.LENGTH_LONG).show();
			}
			
			// Clearing forces tryShowContent to request TASK_EZ_TI again, because that result
			// drives products and licenses.
			tiResult = null;
			
			tryShowContent(false);
		}
	};
	
	private final CommonDb.OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new CommonDb.OnAvailTtInfosChangedReceiver() {
		@Override
		public void onAvailTtInfosChanged() {
			tryShowContent(false);
		}
	};
	
	private final DownloaderService.OnDownloadCgProgressReceiver onDownloadCgProgressReceiver = new DownloaderService.OnDownloadCgProgressReceiver() {
		@Override
		public void onDownloadCgProgressChanged(DownloaderService.DownloadCgState downloadCgState, int currDwnProgress, int currDwnFileSize, boolean downloadFinished, String errMsgIfAny) {
			// A changed state triggers a full refresh or a refetch, and a new progress value with
			// the same state only redraws the bar; an identical report is ignored.
			if (!currDownloadCgState.equals(downloadCgState)) {
				currDownloadCgState = downloadCgState;
				TtManagerActivityEzride.this.currDwnProgress = currDwnProgress;
				TtManagerActivityEzride.this.currDwnFileSize = currDwnFileSize;
				if(!TextUtils.isEmpty(errMsgIfAny)) getDialogsFragment().showErrorMsg(errMsgIfAny);
				if (downloadFinished) {
					// Cancelling first means a task started before the download cannot block the
					// new one, so the fresh data gets read.
					getTaskFragment().cancelTask(TASK_GET_TT_INFOS, null);
					executeGetTtInfosIfCan();
				} else {
					tryShowContent(false);
				}
			} else if (TtManagerActivityEzride.this.currDwnProgress != currDwnProgress) {
				currDownloadCgState = downloadCgState;
				TtManagerActivityEzride.this.currDwnProgress = currDwnProgress;
				TtManagerActivityEzride.this.currDwnFileSize = currDwnFileSize;
				refreshDownloadProgress();
			}
		}
	};

	@Override
	public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult result, Bundle param) {
		if (taskId.equals(TASK_GET_TT_INFOS)) {
			final CmnGroupFunc.GetTtInfosResult res = (CmnGroupFunc.GetTtInfosResult)result;
			if (res.isValidResult()) {
				// Unlike the TASK_EZ_TI branch, this branch does not call tryShowContent itself.
				gct.getCommonDb().setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), true);
			} else {
				getDialogsFragment().showErrorMsgAndExit(res);
			}
		} else if (taskId.equals(TASK_EZ_TI)) {
			final CgwsEzrTtData.CgwsEzTiResult res = (CgwsEzrTtData.CgwsEzTiResult)result;
			if (res.isValidResult()) {
				tiResult = res;
				gct.getCommonDb().setTiResult(tiResult);
				
				gct.getProductsDb().setProductsInfo(res.getProductsInfo());
				
				// One license end date is applied to every timetable in the result; for example,
				// tts A and B both map to that same date.
				final DateMidnight licenseTo = CppUtils.CppDateTimeUtils.getDateFromCpp(res.getLicenseTo());
				final HashMap<String, DateMidnight> licensesTo = new HashMap<String, DateMidnight>();
				for (CgwsEzrTtData.CgwsEzTt tt : res.getTts()) {
					licensesTo.put(tt.getIdent(), licenseTo);
				}
				gct.getLicenseDb().setLicensesTo(licensesTo, true, ImmutableList.of());
				
				tryShowContent(false);
			} else {
				getDialogsFragment().showErrorMsgAndExit(res);
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public void onEnterTextDialogDone(String dialogTag, boolean canceled, String value) {
		if (dialogTag.equals(DIALOG_ID_ENTER_PROMO_CODE)) {
			// A cancelled dialog or an empty entry is ignored.
			if (!canceled && !TextUtils.isEmpty(value)) {
				gct.getLicenseDb().addPromoCode(value);
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}
	
	
	private void tryShowContent(boolean onCreate) {
		// Content needs all three: a call not made from onCreate, loaded timetable infos, and a
		// tiResult.
		if (!onCreate && gct.getCommonDb().getAvailTtInfos() != null && tiResult != null) {
			loadingView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			CgwsEzrTtData.CgwsEzTt ezTt = null;
			CmnGroupFunc.TtInfo ttInfo = null;
			// The first server timetable whose ident is also installed locally wins, and later
			// matches are ignored.
			for (CgwsEzrTtData.CgwsEzTt tt : tiResult.getTts()) {
				if (gct.getCommonDb().getAvailTtInfos().getTtInfos().containsKey(tt.getIdent())) {
					ezTt = tt;
					ttInfo = gct.getCommonDb().getAvailTtInfos().getTtInfos().get(tt.getIdent());
					break;
				}
			}
			if (ezTt != null) {
				agency.setText(ttInfo.getDataProvider());
				dataVersion.setText(TimeAndDistanceUtils.getDateToStringWithYear(this, ttInfo.getVersionDateTime().toDateMidnight()));
				dataValidity.setText(TimeAndDistanceUtils.getDateToStringWithYear(this, ttInfo.getFirstDate()) + " - " + TimeAndDistanceUtils.getDateToStringWithYear(this, ttInfo.getLastDate()));
				// Up to date when the local version, converted to the numeric cpp form, is at
				// least the server version, so equal values count as current.
				final boolean upToDate = (CppUtils.CppDateTimeUtils.getCppDateTime(ttInfo.getVersionDateTime()) >= ezTt.getVersion());
				dataUpdateState.setVisibility(View.VISIBLE);
				dataUpdateState.setText(upToDate ? com.bellenor.tt.ezride.R.string.tt_manager_up_to_date : com.bellenor.tt.ezride.R.string.tt_manager_out_of_date);
				dataUpdateState.setTextColor(getResources().getColor(upToDate ? R.color.data_up_to_date : R.color.data_out_of_date));
				// The progress section wins over the button while a file is pending, progress is
				// reported (0 or more), or progress equals -2.
				if (currDownloadCgState.getPendingFileSize() > 0 || currDwnProgress >= 0 || currDwnProgress == -2) {
					updateRoot.setVisibility(View.VISIBLE);
					btnUpdateTts.setVisibility(View.GONE);
					progressRoot.setVisibility(View.VISIBLE);
					
					refreshDownloadProgress();
					
				} else if (upToDate) {
					updateRoot.setVisibility(View.GONE);
				} else {
					updateRoot.setVisibility(View.VISIBLE);
					btnUpdateTts.setVisibility(View.VISIBLE);
					progressRoot.setVisibility(View.GONE);
					
					btnUpdateTts.setText(getString(com.bellenor.tt.ezride.R.string.tt_manager_update_tts) + " (" + TimeAndDistanceUtils.getMegabytesString(this, ezTt.getFileSize(), true) + ")");
					// The listener is replaced on each refresh and captures this final copy of the
					// matched timetable.
					final CgwsEzrTtData.CgwsEzTt ezTtFinal = ezTt;
					btnUpdateTts.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// start download
							startService(DownloaderService.createIntent(TtManagerActivityEzride.this, new DownloaderService.DownloaderServiceParam(0, ImmutableList.of(new DownloaderService.DownloadCgId(ezTtFinal.getIdent(), ezTtFinal.getFileSize())), ImmutableList.of())));
						}
					});
				}
			} else {
				// None of the server's timetables is installed, so placeholders are shown and
				// update controls are hidden.
				agency.setText("?");
				dataVersion.setText("?");
				dataValidity.setText("?");
				dataUpdateState.setVisibility(View.GONE);
				updateRoot.setVisibility(View.GONE);
			}
			
		} else {
			loadingView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
			
			// Infos are fetched first; TASK_EZ_TI starts only once infos exist and billing is past
			// adding licenses, and otherwise the loading view stays until a receiver fires.
			if (onCreate || gct.getCommonDb().getAvailTtInfos() == null) {
				executeGetTtInfosIfCan();
			} else if (!getBillingFragment().isBeforeAddingLicenses()) {
				executeGetEzTiIfCan();
			}
		}
	}
	
	private void refreshDownloadProgress() {
		int downProgress = -1, downMax = -1;
		String downText = "";
		// download progress is given in units of 1/10000 of the current file
		if (currDwnProgress == 10000) {
			downProgress = -1;
			downMax = -1;
			downText = getString(R.string.download_service_generating_data);
		} else if (currDownloadCgState.getDownloadedFileSize() > 0 || currDownloadCgState.getPendingFileSize() > 0 || currDwnFileSize > 0) {
			// Example: 2,000,000 bytes already done, progress 2500 of a 4,000,000-byte file gives
			// 3,000,000; the long cast matters because 2500 × 4,000,000 overflows int.
			downProgress = currDownloadCgState.getDownloadedFileSize() + (int)((long)Math.max(0, currDwnProgress) * Math.max(0, currDwnFileSize) / 10000L); 
			// Continuing the example with 1,000,000 bytes pending, the max is 2,000,000 +
			// 4,000,000 + 1,000,000 = 7,000,000.
			downMax = currDownloadCgState.getDownloadedFileSize() + Math.max(0, currDwnFileSize) + currDownloadCgState.getPendingFileSize();
			downText = TimeAndDistanceUtils.getMegabytesProgress(this, downProgress, downMax);
		}
		
		progressBarDownload.setMax(downMax);
		progressBarDownload.setProgress(downProgress);
		// With no bytes counted, as while generating data or with no sizes known, the bar spins
		// instead of showing a fraction.
		progressBarDownload.setIndeterminate(downProgress > 0 ? false : true);
		
		progressText.setText(downText);
	}
	
	private void resetDownState() {
		currDownloadCgState = DownloaderService.DownloadCgState.DEFAULT;
		currDwnProgress = -1;
		currDwnFileSize = -1;
	}
	
	private void executeGetTtInfosIfCan() {
		// The task is skipped while it is already running, so repeated receiver events do not
		// start duplicates.
		if (!getTaskFragment().containsTask(TASK_GET_TT_INFOS, null)) {
			final CmnGroupFunc.GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this));
			getTaskFragment().cancelTask(TASK_GET_TT_INFOS, null);
			getTaskFragment().executeTask(TASK_GET_TT_INFOS, param, null, null);
		}
	}
	
	private void executeGetEzTiIfCan() {
		// The request runs only while no tiResult is held, so it happens once until a billing
		// change clears it.
		if (tiResult == null && !getTaskFragment().containsTask(TASK_EZ_TI, null)) {
			final CgwsEzrTtData.CgwsEzTiParam param = new CgwsEzrTtData.CgwsEzTiParam();
			getTaskFragment().executeTask(TASK_EZ_TI, param, null, null);
		}
	}
}
