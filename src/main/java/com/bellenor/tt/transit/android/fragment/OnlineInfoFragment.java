/*
 * A fragment that is a JavaScript-enabled WebView loading the online info link from the common db.
 * It shows load progress in the activity's progress bar, toasts load errors, offers a refresh menu
 * item, and lets the host step back through page history via handleBackPressed.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class OnlineInfoFragment extends BaseFragment {
	public final static String FRAGMENT_TAG = OnlineInfoFragment.class.getName();


	private static final String TASK_TOAST_LOADING = "TASK_TOAST_LOADING";

	private GlobalContext gct;
	private TaskFragment taskFragment;
	private WebView webview;
	
	public static OnlineInfoFragment newInstance() {
		OnlineInfoFragment ret = new OnlineInfoFragment();
		return ret;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		webview = new WebView(getActivity());
		return webview;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		gct = GlobalContext.get(getActivity());
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);

		webview.setWebViewClient(new WebViewClient() {
	         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	             // Error descriptions are shown with the application context, which does not
	             // depend on this fragment being attached.
	             Toast.makeText(gct.getAndroidContext(), description, Toast.LENGTH_SHORT).show();
	         }
	     });
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				SherlockFragmentActivity a = getSherlockActivity();
				if (a != null) {
					// WebView progress 0–100 is scaled to the window progress range 0–10000; for
					// example 45 becomes 4500.
					a.setSupportProgress(progress * 100);
				}
			}
		});

		webview.loadUrl(gct.getCommonDb().getOnlineInfoLink());
		final Toast toast = Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT);
		// The loading toast shows at once, unless the task fragment is pausing new tasks, in which
		// case it appears after 400 ms.
		if (!taskFragment.isPauseNewTasks()) {
			 toast.show();
		} else {
			webview.postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.show();
				}
			}, 400);
		}

		setHasOptionsMenu(true);
	}
	
	@Override public void onStart() {
		super.onStart();
		// The progress bar is visible only between onStart and onStop.
		getSherlockActivity().setSupportProgressBarVisibility(true);
	}

	@Override public void onStop() {
		super.onStop();
		getSherlockActivity().setSupportProgressBarVisibility(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated unless the activity implements IActivityDisablingMenu and refuses
		// menu items.
		if (!(getActivity() instanceof CommonClasses.IActivityDisablingMenu) || ((CommonClasses.IActivityDisablingMenu)getActivity()).canShowMenuItems()) {
			inflater.inflate(R.menu.online_info_fragment_menu, menu); 
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.refresh) {
			if (webview != null) {
				webview.reload();
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Returns true when a history step was taken, and false so the caller handles back itself.
	 */
	public boolean handleBackPressed() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return false;
		}
	}
}
