/*
 * Shows the list of purchasable products and the license text, filled from a background fetch that
 * runs under TASK_EZ_TI on the activity's shared TaskFragment. When the fetch succeeds,
 * onTaskCompleted writes license end dates into the license db and products info into the products
 * db. The products-db receiver then calls refreshGui, which rebuilds the rows. A license-db change
 * starts the fetch again with the after-purchase flag, resets products info to DEFAULT and
 * notifies an IProductsFragmentListener before and after. Both receivers are registered only
 * between onStart and onStop, and they rely on gct and taskFragment being set in
 * onActivityCreated.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.ezride.R;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.db.LicenseDb.OnLicenseDbChangedReceiver;
import com.bellenor.tt.transit.android.db.ProductsDb.OnProductsDbChangedReceiver;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzProduct;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzProductsInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzTiResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData.CgwsEzTt;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import org.joda.time.DateMidnight;

public class ProductsFragment extends BaseFragment implements TaskInterfaces.ITaskResultListener {
	public static final String FRAGMENT_TAG = ProductsFragment.class.getName();
	private static final String TASK_EZ_TI = "TASK_EZ_TI";
	private static final String BUNDLE_DONT_REFRESH_TI_ON_CREATE = "BUNDLE_DONT_REFRESH_TI_ON_CREATE";
	private static final String BUNDLE_AFTER_PURCHASE = "BUNDLE_AFTER_PURCHASE";
	
	private EzrContext gct;
	private String fragmentTag;

	private DialogsFragment dialogsFragment;
	private TaskFragment taskFragment;

	private LoadingView loadingView;
	private ViewGroup root;
	private TextView textLicense;

	/**
	 * Redraws the list on each products-db change while the fragment is started.
	 */
	private final OnProductsDbChangedReceiver onProductsDbChangedReceiver = new OnProductsDbChangedReceiver() {
		@Override
		public void onProductsDbChanged() {
			refreshGui();
		}		
	};
	private final OnLicenseDbChangedReceiver onLicenseDbChangedReceiver = new OnLicenseDbChangedReceiver() {
		@Override
		public void onLicenseDbChanged() {
			// The listener hears about the reload before the task starts, and gets the result
			// afterwards in onTaskCompleted.
			beforeReloadTiAfterPurchase();			
			Bundle reusedObj = new Bundle();
			// This flag makes onTaskCompleted call afterReloadTiAfterPurchase on success, and show
			// the fatal error on failure even when products info is cached.
			reusedObj.putBoolean(BUNDLE_AFTER_PURCHASE, true);
			taskFragment.executeTask(TASK_EZ_TI, new CgwsEzTiParam(), reusedObj, fragmentTag);			
			// The task is started before info is reset to DEFAULT, so while it is pending
			// refreshGui shows the loading view instead of stale rows.
			gct.getProductsDb().setProductsInfo(CgwsEzProductsInfo.DEFAULT);
		}		
	};
	
	
	/**
	 * Found by checking the target fragment, then the parent fragment, then the activity; the
	 * first that implements it is used.
	 */
	public interface IProductsFragmentListener {
		void beforeReloadTiAfterPurchase();
		void afterReloadTiAfterPurchase(CgwsEzTiResult res);
	}

	/**
	 * Passing true skips the fetch that onActivityCreated would otherwise start.
	 */
	public static ProductsFragment newInstance(boolean dontRefreshTiOnCreate) {
		ProductsFragment ret = new ProductsFragment();
		Bundle b = new Bundle();
		b.putBoolean(BUNDLE_DONT_REFRESH_TI_ON_CREATE, dontRefreshTiOnCreate);
		ret.setArguments(b);
		return ret;
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.products_fragment, parent, false);
		
		loadingView = (LoadingView)ret.findViewById(R.id.loading_view);
		root = (ViewGroup)ret.findViewById(R.id.root);
		textLicense = (TextView)ret.findViewById(R.id.text_license);
		// Stays empty until refreshGui fills it; LinkMovementMethod makes links in the license
		// HTML clickable.
		textLicense.setText("");
		textLicense.setMovementMethod(LinkMovementMethod.getInstance());
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gct = EzrContext.get(getActivity());
		// Passed with each task so that pending tasks and results are matched to this fragment.
		fragmentTag = FragmentUtils.getNestedTagNotNull(this);
		dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		((BillingFragment.IBillingFragmentActivity)getActivity()).getBillingFragment();		
		
		// Starts the fetch only when it is not suppressed and no TASK_EZ_TI task is already
		// pending for this fragment, so a recreated fragment does not start a second one.
		if (!getArguments().getBoolean(BUNDLE_DONT_REFRESH_TI_ON_CREATE) && !taskFragment.containsTask(TASK_EZ_TI, fragmentTag)) {
			CgwsEzTiParam param = new CgwsEzTiParam();
			taskFragment.executeTask(TASK_EZ_TI, param, null, fragmentTag);
		}
	}	

	@Override
	public void onStart() {
		super.onStart();
		onProductsDbChangedReceiver.register(getActivity(), true);
		onLicenseDbChangedReceiver.register(getActivity());
		
	}

	@Override
	public void onStop() {
		super.onStop();
		onProductsDbChangedReceiver.unregister(getActivity());
		onLicenseDbChangedReceiver.unregister(getActivity());		
	}

	@Override
	public void onTaskCompleted(String taskTag, ITaskResult taskResult, Bundle reusedObj) {
		// TASK_EZ_TI is the only task this fragment starts; any other tag throws.
		if (taskTag.equals(TASK_EZ_TI)) {
			CgwsEzTiResult res = (CgwsEzTiResult)taskResult;
			if (res.isValidResult()) {
				// One end date is applied to every timetable in the result, e.g. three timetables
				// all map to the same date. An empty list gives an empty map.
				DateMidnight licenseTo = CppDateTimeUtils.getDateFromCpp(res.getLicenseTo());								
				HashMap<String, DateMidnight> licensesTo = new HashMap<>();
				for (CgwsEzTt tt : res.getTts()) {
					licensesTo.put(tt.getIdent(), licenseTo);
				}
				gct.getLicenseDb().setLicensesTo(licensesTo, true, ImmutableList.of());
				gct.getProductsDb().setProductsInfo(res.getProductsInfo());
				
				if (reusedObj != null && reusedObj.getBoolean(BUNDLE_AFTER_PURCHASE)) {
					afterReloadTiAfterPurchase(res);
				}
			} else if (EqualsUtils.equalsCheckNull(gct.getProductsDb().getProductsInfo(), CgwsEzProductsInfo.DEFAULT) || 
					(reusedObj != null && reusedObj.getBoolean(BUNDLE_AFTER_PURCHASE))) {
				// Reached on failure only if no products info is cached yet (still DEFAULT) or the
				// fetch followed a license change. Any other failure is ignored and the cached
				// rows stay shown.
				dialogsFragment.showErrorMsgAndExit(getString(R.string.product_fragment_refresh_ti_failed) + "\n\n" + res.generateErrMsg(getActivity()), res.generateErrLog(getActivity()));										
			}
		} else {
			throw new RuntimeException("Not implemented");
		}
	}	
	
	
	
	/**
	 * The loading view is shown only while info is DEFAULT and the fetch is pending. Otherwise the
	 * info is drawn, including DEFAULT when no task runs.
	 */
	private void refreshGui() {
		CgwsEzProductsInfo info = gct.getProductsDb().getProductsInfo();
		LogUtils.d(ProductsFragment.class.getSimpleName(), "info " + (EqualsUtils.equalsCheckNull(info, CgwsEzProductsInfo.DEFAULT) ? "==" : "!=") + " DEFAULT");
		if (EqualsUtils.equalsCheckNull(info, CgwsEzProductsInfo.DEFAULT) && taskFragment.containsTask(TASK_EZ_TI, fragmentTag)) {
			loadingView.setVisibility(View.VISIBLE);
			root.setVisibility(View.GONE);
		} else {
			loadingView.setVisibility(View.GONE);
			root.setVisibility(View.VISIBLE);
			textLicense.setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), info.getTextLicense()));
			
			// Keeps the first child and drops the rows and dividers of the previous call, so
			// repeated refreshes do not stack rows.
			while (root.getChildCount() > 1) {
				root.removeViewAt(root.getChildCount() - 1);
			}
			LayoutInflater inflater = LayoutInflater.from(root.getContext());
			// A divider goes before each row and one more after the last. Two products give first
			// child, divider, row, divider, row, divider: six children. With no products only the
			// first child remains.
			for (final CgwsEzProduct p : info.getProducts()) {
				addDivider();
				
				View v = inflater.inflate(R.layout.product_row, root, false);
				((TextView)v.findViewById(R.id.text)).setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), p.getName()));
				((TextView)v.findViewById(R.id.text2)).setVisibility(View.GONE);
				((Button)v.findViewById(R.id.button)).setText(CustomHtml.fromHtmlWithCustomSpans(gct.getAndroidContext(), p.getBtnText()));
				// The whole row is clickable; the captured product supplies the id and payload for
				// the billing flow.
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((BillingFragment.IBillingFragmentActivity)getActivity()).getBillingFragment().launchPurchaseFlowOrShowError(p.getId(), p.getPayload());
					}			
				});
			
				root.addView(v);
			}
			if (info.getProducts().size() > 0) {			
				addDivider();
			}
		}
	}
	
	private void addDivider() {
		View divider = new View(getActivity());
		divider.setBackgroundResource(R.color.secondary_normal);
		// Full-width line whose height is R.dimen.dp0_5 converted to pixels.
		root.addView(divider, LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp0_5));
	}
	
	protected void beforeReloadTiAfterPurchase() {
		IProductsFragmentListener listener = null;
		if (getTargetFragment() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getTargetFragment();
		} else if (getParentFragment() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getParentFragment();
		} else if (getActivity() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getActivity();
		}
				
		if (listener != null) {
			listener.beforeReloadTiAfterPurchase();
		}			
	}	
	
	/**
	 * Uses the same lookup order as beforeReloadTiAfterPurchase; nothing happens if no candidate
	 * implements the listener.
	 */
	protected void afterReloadTiAfterPurchase(CgwsEzTiResult res) {
		IProductsFragmentListener listener = null;
		if (getTargetFragment() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getTargetFragment();
		} else if (getParentFragment() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getParentFragment();
		} else if (getActivity() instanceof IProductsFragmentListener) {
			listener = (IProductsFragmentListener)getActivity();
		}
				
		if (listener != null) {
			listener.afterReloadTiAfterPurchase(res);
		}			
	}	

}
