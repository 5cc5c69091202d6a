/*
 * Shows one vehicle's path as a scrollable list of its stops in one direction, with a header and
 * an optional map. On creation it reads a GetVehPathParam from the fragment arguments. It then
 * either restores a saved result or starts the TASK_GET_VEH_PATH task, whose completion arrives in
 * onTaskCompleted. Every valid result goes through setValidResult, which rebuilds the header, the
 * stop rows and the map. The shared fields result and fw (forward versus backward direction)
 * survive recreation through SavedState, and the opposite-direction menu item flips fw. Tapping a
 * stop row opens the departures screen for that stop and direction.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTripDir;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehPathParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPath;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopDir;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FdDetailStopActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment.FdDetailStopFragmentParam;
import com.bellenor.tt.transit.android.fragment.FdDetailStopFragment.VehInfo;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.PathSegment;
import com.bellenor.tt.transit.android.view.PathSegment.PathSegmentState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.joda.time.DateTime;

public class VehDetailFragment extends BaseDetailFragmentScrollView implements ITaskResultListener
{
	/**
	 * Also the Bundle key under which onSaveInstanceState stores the SavedState and
	 * onActivityCreated reads it back.
	 */
	public static final String FRAGMENT_TAG = VehDetailFragment.class.getName();

	/**
	 * The same name starts the task, checks for a running one with containsTask, and is matched in
	 * onTaskCompleted.
	 */
	private static final String TASK_GET_VEH_PATH = "TASK_GET_VEH_PATH";

	private GetVehPathParam param;

	/**
	 * Tag given to the task fragment when executing, so the result is routed back here and
	 * containsTask can find a pending task for this fragment.
	 */
	private String fragmentTag;
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;

	/**
	 * Last valid result; it stays null until the task completes or state is restored, and the menu
	 * and task-start logic test for that.
	 */
	private GetVehPathResult result;
	/**
	 * True shows getVehPathFw, false shows getVehPathBw.
	 */
	private boolean fw;

	// ***************************************************************************************************
	// ************************************** INIT *****************************************************
	// ***************************************************************************************************

	public static VehDetailFragment newInstance(GetVehPathParam param)
	{
		// The param is stored as a parcelable argument and read back in onActivityCreated.
		return FragmentUtils.setArgumentParcelable(new VehDetailFragment(), param);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		param = (GetVehPathParam)FragmentUtils.getArgumentParcelable(this);

		fragmentTag = FragmentUtils.getTagNotNull(this);
		gct = GlobalContext.get(getActivity());

		taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();

		// Default direction; a restored SavedState may replace it through setValidResult just
		// below.
		fw = true;

		setContentBgColor(getResources().getColor(android.R.color.white));

		if(savedInstanceState != null)
		{
			// ss.getResult() is null when state was saved before the task delivered a result.
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			// restoringState is true here, which forces a rebuild even if the result equals the
			// current one, because the views are new.
			if(ss.getResult() != null)
				setValidResult(ss.getResult(), ss.getFw(), true, true);
		}

		// The task starts only when nothing was restored and no task with this name and tag is
		// already pending, so a configuration change does not launch a second load.
		if(result == null && !taskFragment.containsTask(TASK_GET_VEH_PATH, fragmentTag))
		{
			taskFragment.executeTask(TASK_GET_VEH_PATH, param, null, FragmentUtils.getTagNotNull(this));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the result, possibly null, together with the current direction.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(result, fw));
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu1, com.actionbarsherlock.view.MenuInflater inflater)
	{
		inflater.inflate(R.menu.veh_detail_fragment_menu, menu1);

		// The item is shown and enabled only when a result exists and its backward direction has
		// at least one stop; this check does not depend on fw.
		boolean z = result != null && result.getVehPath().getVehPathBw() != null && result.getVehPath().getVehPathBw().getVehStopDirs().size() > 0;
		MenuItem item = menu1.findItem(R.id.opposite_dir);
		item.setEnabled(z);
		item.setVisible(z);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean z;
		if(item.getItemId() == R.id.opposite_dir)
		{
			// The item counts as handled even when no switch happens.
			z = true;
			if(result != null)
			{
				// The target is the direction not currently shown, and the switch happens only if
				// that direction exists and has stops.
				VehPathDir vdir = fw ? result.getVehPath().getVehPathBw() : result.getVehPath().getVehPathFw();
				if(vdir != null && vdir.getVehStopDirs().size() > 0)
				{
					// showContent is false because the content is already visible; the changed fw
					// alone makes setValidResult rebuild.
					setValidResult(result, !fw, false, false);
				}
			}
		}
		else
		{
			z = super.onOptionsItemSelected(item);
		}
		return z;
	}

	// ***************************************************************************************************
	// ************************************** TASKS ****************************************************
	// ***************************************************************************************************

	@Override
	public void onTaskCompleted(String taskName, ITaskResult result, Bundle taskData)
	{
		// Any other task name throws.
		if(taskName.equals(TASK_GET_VEH_PATH))
		{
			GetVehPathResult res = (GetVehPathResult)result;
			if(res.isValidResult())
			{
				// The current fw is kept, and showContent is true to reveal the content for the
				// first time.
				setValidResult(res, fw, false, true);

				// Re-runs onCreateOptionsMenu so the opposite-direction item can appear now that a
				// result exists.
				getSherlockActivity().invalidateOptionsMenu();
			}
			else
			{
				// An invalid result shows an error and leaves instead of rendering anything.
				dialogsFragment.showErrorMsgAndExit(res);
			}
		}
		else
			throw new RuntimeException("Not implemented");
	}

	// ***************************************************************************************************
	// ************************************** MAIN *****************************************************
	// ***************************************************************************************************

	@Override
	public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState)
	{
		// The map starts at the camera position given by the default location helper.
		return VehDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(), LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()).getCameraPosition(), fullScreenState);
	}

	@Override
	public void onMapDelayedCreated()
	{
		super.onMapDelayedCreated();

		// The map is created after the content, so the header is rebuilt in its large form and the
		// path is handed to the new map; this relies on result already being set.
		setupHeader(result, fw, true, true);
		((VehDetailMapFragment)getMapFragment()).setVehPath(result, fw, false, true);
	}

	/**
	 * Rebuilds only when the result differs, the direction changed, or state is being restored.
	 * For example, toggling from fw true to false with the same result rebuilds, while delivering
	 * an equal result with the same fw does nothing.
	 */
	private void setValidResult(GetVehPathResult result, boolean fw, boolean restoringState, boolean showContent)
	{
		if(!EqualsUtils.equalsCheckNull(this.result, result) || this.fw != fw || restoringState)
		{
			this.result = result;
			this.fw = fw;

			boolean hasMap = canShowMap(result, fw);
			// The large header is used when in single-pane mode, a map is possible, and either the
			// preference puts the map in the header or a map fragment already exists; otherwise
			// the small header with its show-map button is used.
			setupHeader(result, fw, isSinglePaneMode() && hasMap && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null), hasMap);

			setupContent(result, fw);

			if(showContent)
				showContent(restoringState, hasMap);

			// The map is updated only if its fragment already exists; otherwise
			// onMapDelayedCreated supplies the path later.
			if(hasMap && getMapFragment() != null)
				((VehDetailMapFragment)getMapFragment()).setVehPath(result, fw, restoringState, true);
		}
	}

	private void setupHeader(GetVehPathResult result, boolean fw, boolean large, boolean hasMap)
	{
		Context context = getActivity();
		VehPath v = result.getVehPath();
		getHeaderFrame().removeAllViews();

		// The layout is inflated straight into the header frame, which was emptied above.
		View header = LayoutInflater.from(context).inflate(large ? R.layout.veh_detail_header : R.layout.veh_detail_header_small, getHeaderFrame());

		TextView iconTns = (TextView)header.findViewById(R.id.icon_tns);
		TextView vehName = (TextView)header.findViewById(R.id.veh_name);
		TextView vehDirName = (TextView)header.findViewById(R.id.veh_dir_name);

		if(!large)
		{
			// Splits the name at the first newline into at most two parts. For example,
			// "12\nCentral" gives a[0]="12" and a[1]="Central"; with no newline the array has one
			// element and vehName is cleared below.
			String[] a = v.getNameDetail().getName().split("\\n", 2);

			// The abbreviation appears only when the style detail asks for it; otherwise an empty
			// string is used.
			String n1 = CustomHtml.getPrimTripNameStyleTag(v.getStyleDetail().isShowSecWithPrimText() ? v.getNameDetail().getAbbrev() : "", 0, false, "");
			if(a[0].length() > 0)
				n1 += CustomHtml.getHardSpaces2(2) + CustomHtml.getSecTripNameStyleTag(a[0], 0, false);

			iconTns.setText(CustomHtml.fromHtmlWithCustomSpans(context, n1, null, v.getStyleDetail()));

			if(a.length > 1 && a[1].length() > 0)
				vehName.setText(CustomHtml.fromHtmlWithCustomSpans(context, CustomHtml.getSecTripNameStyleTag(a[1], 0, false), null, v.getStyleDetail()));
			else
				vehName.setText("");
		}
		else
		{
			iconTns.setText(CustomHtml.fromSimpleTns(context, v.getStyleDetail().isShowSecWithPrimText() ? v.getNameDetail().getAbbrev() : "", false, v.getStyleDetail(), ""));
			String name = CustomHtml.getSecTripNameStyleTag(v.getNameDetail().getName(), 0, false);
			if(!large)
				name = name.replace('\n', ' ');
			vehName.setText(CustomHtml.fromHtmlWithCustomSpans(context, name, null, v.getStyleDetail()));
		}

		// The destination label is the last stop of the shown direction, so that direction must be
		// non-null and non-empty or this throws.
		VehPathDir vdir = fw ? v.getVehPathFw() : v.getVehPathBw();
		vehDirName.setText(vdir.getVehStopDirs().get(vdir.getVehStopDirs().size() - 1).getGroupPoi().getName());

		// Only the small header has a show-map button.
		if(!large)
		{
			final Button btnShowMap = (Button)header.findViewById(R.id.btn_show_map);

			if(hasMap && isSinglePaneMode() && !large)
			{
				btnShowMap.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// INVISIBLE keeps the button's space in the layout while the map is
						// created.
						btnShowMap.setVisibility(View.INVISIBLE);
						createAndShowMap();
					}
				});
			}
			else
			{
				btnShowMap.setVisibility(View.GONE);
			}
		}
	}

	private void setupContent(final GetVehPathResult result, final boolean fw)
	{
		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);

		VehPathDir vdir = fw ? result.getVehPath().getVehPathFw() : result.getVehPath().getVehPathBw();

		getContentFrame().removeAllViews();

		int dividerColor = context.getResources().getColor(R.color.secondary_normal);
		int dividerMargins = ViewUtils.getPixelsFromDp(context, 12);
		int dividerHeight = ViewUtils.getPixelsFromDp(context, .5f);

		// One state per stop, indexed the same way as the stop list.
		PathSegmentState[] pathSegmentStates = PathSegment.calculatePathSegmentStates(vdir);

		for(int i = 0; i < vdir.getVehStopDirs().size(); i++)
		{
			final VehStopDir s = vdir.getVehStopDirs().get(i);

			// Dividers go only between rows, never before the first one.
			if(i > 0)
			{
				View v = new View(context);
				v.setBackgroundColor(dividerColor);

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
				lparams.leftMargin = dividerMargins;
				lparams.rightMargin = dividerMargins;
				lparams.bottomMargin = -dividerHeight; // the following row overlaps the divider by its height

				getContentFrame().addView(v, lparams);
			}

			// The row is not attached yet; it is added at the end of the loop, after its listener
			// is set.
			View row = inflater.inflate(R.layout.veh_detail_row, getContentFrame(), false);

			PathSegment pathSegment = (PathSegment)row.findViewById(R.id.path_segment);
			TextView stopName = (TextView)row.findViewById(R.id.stop_name);

			pathSegment.setState(pathSegmentStates[i]);
			pathSegment.setColor(result.getVehPath().getStyleDetail().getLineFillColor());
			stopName.setText(s.getGroupPoi().getName());

			// Copies the loop index so the click listener can capture it.
			final int vehStopDirInd = i;
			
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Builds a departures query for the tapped stop: its place id, no location
					// (LocPoint.INVALID), the current time, and an FdVehStopDirId that combines
					// the vehicle, the stop's own getVehStopInd and the shown direction.
					FdFindDeparturesParam param = gct.getFactory().createFdFindDeparturesParam(
							gct.getFactory().createFdAlgId(result.getParam().getGroupId()),
							s.getGroupPoi().getPlaceId(), null, LocPoint.INVALID,
							new DateTime(), false, true, new FdVehStopDirId(result.getVehPath().getVehId(), s.getVehStopInd(), fw ? FdTripDir.FORWARDS : FdTripDir.BACKWARDS), false);
					
					// Unlike the query above, vehInfo uses the row position within the shown
					// direction.
					VehInfo vehInfo = FdDetailStopFragment.createVehInfo(result, fw, vehStopDirInd);
					
					startActivity(FdDetailStopActivity.createIntent(getActivity(), new FdDetailStopFragmentParam(
						param, LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()), vehInfo)));
				}
			});

			getContentFrame().addView(row);
		}
	}

	private boolean canShowMap(GetVehPathResult result, boolean fw)
	{
		VehPathDir vdir = fw ? result.getVehPath().getVehPathFw() : result.getVehPath().getVehPathBw();

		// A map is possible only when the direction exists, has at least two stops, and both its
		// first and last stops have valid locations. Only then are Play services checked. For
		// example, a single-stop direction returns false without querying them.
		return vdir != null && vdir.getVehStopDirs().size() >= 2 && vdir.getVehStopDirs().get(0).getGroupPoi().getLocPoint().isValid()
				&& vdir.getVehStopDirs().get(vdir.getVehStopDirs().size() - 1).getGroupPoi().getLocPoint().isValid()
				? GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS : false;
	}

	// ***************************************************************************************************
	// ********************************* SAVED STATE DATA ************************************************
	// ***************************************************************************************************

	public static class SavedState extends ApiParcelable
	{
		private final GetVehPathResult result;
		private final boolean fw;

		public SavedState(GetVehPathResult result, boolean fw)
		{
			this.result = result;
			this.fw = fw;
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			// The result is written as optional because it is null before loading finishes; the
			// constructor below must read it in the same order, optional result first and then the
			// boolean.
			d.writeOpt(result, flags);
			d.write(fw);
		}
	
		public SavedState(ApiDataInput d)
		{
			this.result = d.readOptObject(GetVehPathResult.CREATOR);
			this.fw = d.readBoolean();
		}
	
		/**
		 * The creator rebuilds a SavedState from parcelled data through the ApiDataInput
		 * constructor.
		 */
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataInput d)
			{
				return new SavedState(d);
			}
	
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		public GetVehPathResult getResult()
		{
			return result;
		}

		public boolean getFw()
		{
			return fw;
		}
	}
}
