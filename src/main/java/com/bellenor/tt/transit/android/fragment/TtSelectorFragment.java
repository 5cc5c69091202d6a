/*
 * Puts a custom view in the action bar: text1 holds the title given by setTitle, and text2 a label
 * for the selected timetable group. Between onStart and onStop two receivers refresh the label
 * when the selected group or the available timetable infos change. onStart also starts a
 * background task that loads the timetable infos for the current location and stores them in
 * CommonDb. Tapping the view opens the timetable selector dialog once any infos are available.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosResult;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.CommonDb.AvailTtInfos;
import com.bellenor.tt.transit.android.db.CommonDb.OnAvailTtInfosChangedReceiver;
import com.bellenor.tt.transit.android.db.CommonDb.OnSelectedGroupChangedReceiver;
import com.bellenor.tt.transit.android.dialog.TtSelectorDialog;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;

public class TtSelectorFragment extends BaseFragment implements ITaskResultListener {

	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	
	public static final String FRAGMENT_TAG = TtSelectorFragment.class.getName();

	/**
	 * Identifies this fragment as the owner of its tasks, so containsTask can see a request that
	 * is already running.
	 */
	private String fragmentTag;
	
	private TaskFragment taskFragment;
	private GlobalContext gct;
	private CommonDb commonDb;

	private TextView text1;
	private TextView text2;
	
	/**
	 * Wraps the action bar view; refreshLabel compares the action bar's custom view with this
	 * reference by identity.
	 */
	private FrameLayout root;
	
	public static TtSelectorFragment newInstance() {
		return new TtSelectorFragment();
	}
	
	private final OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new OnSelectedGroupChangedReceiver() {
		@Override
		public void onSelectedGroupChanged(IGroupId groupId) {
			refreshLabel(true);
		}
	};

	private final OnAvailTtInfosChangedReceiver onAvailTtInfosChangedReceiver = new OnAvailTtInfosChangedReceiver() {
      @Override
      public void onAvailTtInfosChanged() {
      	refreshLabel(true);
      }
	};	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		fragmentTag = FragmentUtils.getTagNotNull(this);
		
		gct = GlobalContext.get(getActivity());
		commonDb = gct.getCommonDb();
		
		// The activity must implement ITaskFragmentActivity and be a SherlockFragmentActivity;
		// otherwise these casts throw.
		taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		
		ActionBar bar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();

		// Clears only the title display flag and leaves the other display options unchanged.
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		
		View abView = LayoutInflater.from(getActivity()).inflate(R.layout.tt_selector_actionbar_view, null);
		text1 = (TextView)abView.findViewById(R.id.text1);
		text2 = (TextView)abView.findViewById(R.id.text2);
		text2.setText("");
		
		abView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
				// Without loaded infos, or with an empty list, the tap only sends the analytics
				// event.
				if (availTtInfos != null && availTtInfos.getTtInfosList().size() > 0) {
					TtSelectorDialog dialog = TtSelectorDialog.newInstance();
					dialog.show(getFragmentManager(), TtSelectorDialog.FRAGMENT_TAG);
				}
				gct.gaSendEvent("ui_action", "TtSelectorFragment", "abView.onClick", 0L);
			}
		});
		
		root = new FrameLayout(getActivity());
		root.addView(abView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
	    bar.setCustomView(root);
	    bar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		onSelectedGroupChangedReceiver.register(getActivity(), false);
		onAvailTtInfosChangedReceiver.register(getActivity(), false);

		// false means no toast appears when the fragment merely starts.
		refreshLabel(false);

		// Starts a new load only if no load owned by this fragment is already running.
		executeGetTtInfos();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		onSelectedGroupChangedReceiver.unregister(getActivity());
		onAvailTtInfosChangedReceiver.unregister(getActivity());
	}
	
	@Override
    public void onTaskCompleted(String taskId, ITaskResult result, Bundle requestParams) {
		// Results of other task ids are ignored.
		if (taskId.equals(TASK_GET_TT_INFOS)) {
			GetTtInfosResult res = (GetTtInfosResult)result;
			if (res.isValidResult()) {
				// A valid result replaces the stored infos, together with the result's
				// current-location-within-timetables value.
				commonDb.setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), true);
			}
			else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Before onActivityCreated creates text1, the title is queued as a pending task and applied
	 * later.
	 */
	public void setTitle(final String s) {
		if (text1 == null) {
			addPendingTask(new Runnable() {
				@Override
				public void run() {
					setTitle(s);
		        }
			});
		}
		else {
			text1.setText(s);
			refreshLabel(true);
		}
	}
	
	private void executeGetTtInfos() {
		if (!taskFragment.containsTask(TASK_GET_TT_INFOS, fragmentTag)) {
			GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(getActivity()));
			taskFragment.executeTask(TASK_GET_TT_INFOS, param, null, fragmentTag);
		}
	}

	/**
	 * A null infos object means they are still loading; an empty list gives the "no timetables"
	 * text. Otherwise the selected group's title is used.
	 */
	private void refreshLabel(boolean canShowToast) {
		AvailTtInfos availTtInfos = commonDb.getAvailTtInfos();
		CharSequence label;
		if (availTtInfos == null) {
			label = getString(R.string.loading);
		}
		else if (availTtInfos.getTtInfos().size() == 0) {
			label = getString(R.string.tt_selector_no_tts);
		}
		else {
			IGroupId g = gct.getCommonDb().getSelectedGroupId();
			label = g.getTitle(gct, availTtInfos.getTtInfos(), false);
			// The hint toast needs an empty selected group, a caller that allows toasts, and the
			// main menu to have been shown at least once.
			if (g.isEmpty() && canShowToast && gct.getUsageDb().getAppDidShowMainMenu()) {
				final SherlockFragmentActivity activity = getSherlockActivity();
				final ActionBar actionBar = activity.getSupportActionBar();
				// The toast is only posted while the action bar still shows this fragment's root
				// view with custom display on; it is posted 300 ms later on that view.
				if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0 && actionBar.getCustomView() == root) {
					root.postDelayed(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showToastFirstSelectTts(activity);
						}
						
					}, 300);
				}
			}
		}
		
		// Needs text2, so this must run after onActivityCreated.
		text2.setText(label);
	}
	
}
