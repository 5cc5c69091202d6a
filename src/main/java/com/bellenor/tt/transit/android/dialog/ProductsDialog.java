/*
 * Shows the products list in a non-cancelable dialog and reports how it was closed as an integer
 * result. build hosts a ProductsFragment as a child fragment inside a scroll view. When the caller
 * allows continuing, build also adds a Skip button that can be locked behind a countdown driven by
 * a main-thread Handler. The products fragment calls back before and after a post-purchase reload,
 * moving state from normal through two reload states. That state is saved across recreation and
 * controls button labels, enabling and the result code, which goes to the target fragment or
 * activity only if it implements IProductsDialogListener.
 */
package com.bellenor.tt.transit.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.bellenor.tt.ezride.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.fragment.ProductsFragment;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.Random;

public class ProductsDialog extends BaseDialogFragment implements ProductsFragment.IProductsFragmentListener
{
	private static final String BUNDLE_CAN_CONTINUE = "BUNDLE_CAN_CONTINUE";
	private static final String BUNDLE_STATE = "BUNDLE_STATE";
	
	/**
	 * State values: normal browsing, a reload in progress after a purchase, and the reload
	 * finished.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_BEFORE_RELOAD_TI_AFTER_PURCHASE = 1;
	private static final int STATE_AFTER_RELOAD_TI_AFTER_PURCHASE = 2;
	
	public static final String FRAGMENT_TAG = ProductsDialog.class.getName();
	
	private FrameLayout root;
	private EzrContext gct;
	private Button btnCancel;
	private Button btnContinue;
	private ProductsFragment productsFragment;
	private int state;
	
	/**
	 * Main-looper handler, so countdown ticks run on the UI thread where the button may be
	 * changed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Elapsed-realtime deadline in milliseconds at which Skip becomes usable; 0 means no
	 * countdown.
	 */
	private long skipEnableTime = 0;
	private final Runnable skipTickRunnable = new Runnable() { @Override public void run() {
		// Drops any queued tick first, so a direct call from onStart cannot leave two ticks
		// pending.
		handler.removeCallbacks(this);
		// Remaining whole seconds, truncated: 4500 ms left gives 4, shown in parentheses after the
		// skip label, while anything under 1000 ms gives 0 and enables the button.
		long r = (skipEnableTime - SystemClock.elapsedRealtime()) / 1000;
		
		if (r <= 0)
		{
			btnContinue.setEnabled(true);
			btnContinue.setText(R.string.skip);
		}
		else
		{
			btnContinue.setEnabled(false);
			btnContinue.setText(getString(R.string.skip) + " (" + r + ")");
			// Reschedules itself every second until the deadline passes.
			handler.postDelayed(this, 1000);
		}
		
	} };
	
	
	public static ProductsDialog newInstance(boolean canContinue)
	{
		ProductsDialog ret = new ProductsDialog();
		
		Bundle b = new Bundle();
		b.putBoolean(BUNDLE_CAN_CONTINUE, canContinue);
		
		ret.setArguments(b);
		// Not cancelable, so a back press does not close it and only the buttons dismiss it.
		ret.setCancelable(false);
		
		return ret;
	}
	
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder b, Bundle savedInstanceState)
	{
		gct = EzrContext.get(getActivity());
		ScrollView scrollView = new ScrollView(getActivity());
		root = new FrameLayout(getActivity());
		// The frame gets R.id.content_frame so that the child ProductsFragment below can be added
		// into it by id.
		root.setId(R.id.content_frame);
		scrollView.addView(root);
		
		b.setTitle(R.string.product_dialog_title);
		b.setView(scrollView);
		
		CgwsEzrTtData.CgwsEzProductsInfo info = gct.getProductsDb().getProductsInfo();
		
		// Restores the reload state after recreation; a fresh dialog starts in STATE_NORMAL.
		state = (savedInstanceState != null) ? savedInstanceState.getInt(BUNDLE_STATE) : STATE_NORMAL;
		boolean canContinue = getArguments().getBoolean(BUNDLE_CAN_CONTINUE);
		// Cancel or Close stops the countdown and reports result 0.
		b.setNegativeButton(canContinue ? android.R.string.cancel : R.string.close, new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				handler.removeCallbacks(skipTickRunnable);
				dismiss();
				onProductsDialogDismiss(0);
			} });
		// Only with canContinue is there a positive button. Each build in the normal state draws a
		// fresh skip deadline from the current time, while the reload states clear it.
		if (canContinue)
		{
			// The delay is min + nextInt(max - min) seconds. For example, min 5 and max 10 give 5
			// to 9 s. When max does not exceed min, the delay is exactly min seconds.
			if (state == STATE_NORMAL && info.getMaxSkipSeconds() > 0)
				skipEnableTime = SystemClock.elapsedRealtime() + (info.getMinSkipSeconds() + (info.getMaxSkipSeconds() > info.getMinSkipSeconds() ? new Random().nextInt(info.getMaxSkipSeconds() - info.getMinSkipSeconds()) : 0)) * 1000;
			else
				skipEnableTime = 0;
			
			// The positive button reports 2 when pressed as Skip in the normal state and 1 when
			// pressed as OK after a purchase reload.
			b.setPositiveButton((state == STATE_NORMAL) ? R.string.skip : android.R.string.ok, new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					dismiss();
					onProductsDialogDismiss((state == STATE_NORMAL) ? 2 : 1);
				} });
		}
		else
		{
			skipEnableTime = 0;
		}
		
		
		
		FragmentManager cfm = getChildFragmentManager();
		
		// Reuses a ProductsFragment already restored in the child manager, so recreation does not
		// add a second copy.
		productsFragment = (ProductsFragment)cfm.findFragmentByTag(ProductsFragment.FRAGMENT_TAG);
		if (productsFragment == null)
		{
			productsFragment = ProductsFragment.newInstance(false);
			cfm.beginTransaction().add(R.id.content_frame, productsFragment, ProductsFragment.FRAGMENT_TAG).commit();
		}
		
		return b;
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// button2 and button1 are the platform ids of the negative and positive dialog buttons.
		btnCancel = (Button)getDialog().findViewById(android.R.id.button2);
		btnContinue = (Button)getDialog().findViewById(android.R.id.button1);
		// With an active countdown, the tick sets the button. Otherwise the positive button is
		// enabled only in the after-reload state and is labelled Skip in the normal state and OK
		// after a purchase.
		if (skipEnableTime != 0 && state == STATE_NORMAL)
			skipTickRunnable.run();
		else if (btnContinue != null)
		{
			btnContinue.setEnabled(state == STATE_AFTER_RELOAD_TI_AFTER_PURCHASE);
			btnContinue.setText((state == STATE_NORMAL) ? R.string.skip : android.R.string.ok);
		}
	}
	
	
	@Override
	public void onStop()
	{
		// Stops the ticks while the dialog is stopped; onStart restarts them from the stored
		// deadline.
		handler.removeCallbacks(skipTickRunnable);
		super.onStop();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only state is saved; skipEnableTime is recomputed by build.
		outState.putInt(BUNDLE_STATE, state);
	}
	
	
	@Override public void onCancel(DialogInterface d)
	{
		super.onCancel(d);
		onProductsDialogDismiss(0);
	}
	
	
	/**
	 * The target fragment takes precedence over the activity, and the result is dropped if the
	 * chosen object does not implement IProductsDialogListener. Codes: 0 for cancel or close, 1
	 * for OK after a reload, 2 for skip.
	 */
	protected void onProductsDialogDismiss(int result)
	{
		Object targetFragment;
		if (getTargetFragment() != null)
			targetFragment = getTargetFragment();
		else
			targetFragment = getActivity();
		
		if (targetFragment instanceof CommonClasses.IProductsDialogListener)
			((CommonClasses.IProductsDialogListener)targetFragment).onProductsDialogDismiss(result);
	}


	
	/**
	 * Products-fragment listener callback: it cancels any countdown, disables both buttons while
	 * the reload runs and relabels the positive button as OK.
	 */
	@Override public void beforeReloadTiAfterPurchase()
	{
		state = STATE_BEFORE_RELOAD_TI_AFTER_PURCHASE;
		skipEnableTime = 0;
		handler.removeCallbacks(skipTickRunnable);
		
		btnCancel.setEnabled(false);
		if (btnContinue != null)
		{
			btnContinue.setText(android.R.string.ok);
			btnContinue.setEnabled(false);
		}
		
	}
	
	
	/**
	 * Once the reload finishes, both buttons are enabled again, and the positive button, now OK,
	 * reports result 1.
	 */
	@Override public void afterReloadTiAfterPurchase(CgwsEzrTtData.CgwsEzTiResult res)
	{
		state = STATE_AFTER_RELOAD_TI_AFTER_PURCHASE;
		skipEnableTime = 0;
		handler.removeCallbacks(skipTickRunnable);
		
		btnCancel.setEnabled(true);
		if (btnContinue != null)
		{
			btnContinue.setText(android.R.string.ok);
			btnContinue.setEnabled(true);
		}
	}
	
	


	
}
