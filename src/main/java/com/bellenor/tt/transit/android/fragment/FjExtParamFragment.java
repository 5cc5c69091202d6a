/*
 * Shows a screen for editing extended journey-search settings and turns the user's choices back
 * into an FjExtParams value. On first start it fetches timetable categories and vehicle categories
 * together as one batch task. When the results arrive it builds cards of spinners and checkable
 * rows, then fills them from the parameters passed in the fragment arguments. On re-creation it
 * rebuilds the same cards from SavedState, so no new fetch is made. setTtAndVehCats must run
 * before setFjExtParams, because the latter only updates widgets that already exist. timesHolders
 * and vehCatCheckBoxes are rebuilt together with the views and are the only route by which
 * createFjExtParamsIfReady reads the widgets back.
 */
package com.bellenor.tt.transit.android.fragment;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DURATION;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.getArgumentParcelable;
import static com.bellenor.tt.cg.an.lib.utils.FragmentUtils.setArgumentParcelable;
import static com.bellenor.tt.transit.android.style.CustomHtml.fromHtmlWithCustomSpans;
import static com.bellenor.tt.transit.android.style.CustomHtml.getTripLongNameHtml;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.ImmutableList.of;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehicleCatsResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehicleCat;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.BatchTaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.BatchTaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.CheckableLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb.FjExtParams;
import com.bellenor.tt.transit.android.db.CommonDb.VehCatIdWithState;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.Duration;

/**
 * Receives task results routed by task tag and fragment tag. Only the single category-loading task
 * is expected here.
 */
public class FjExtParamFragment extends SherlockFragment implements ITaskResultListener {

	public static final String FRAGMENT_TAG = FjExtParamFragment.class.getName();
	/**
	 * Combined with fragmentTag to ask whether this fragment's load request is already running.
	 */
	private static final String TASK_GET_TT_CATS_AND_VEH_CATS = "TASK_GET_TT_CATS_AND_VEH_CATS";

	private GlobalContext gct;
	private DialogsFragment dialogsFragment;
	private TaskFragment taskFragment;
	private String fragmentTag;

	/**
	 * Both results stay null until loading finishes or state is restored. Their being non-null is
	 * the readiness check in createFjExtParamsIfReady.
	 */
	private CmnGroupFunc.GetTtCatsResult ttCatsResult;
	private CmnGroupFunc.GetVehicleCatsResult vehCatsResult;
	/**
	 * Parameters read from the arguments. They are the base into which widget values are merged,
	 * and the menu's restore action does not change them.
	 */
	private FjExtParams initFjExtParams;

	private LinearLayout cardsParent;
	/**
	 * One entry per timetable category, in getTtCats order. Its index matches the expanded flags
	 * stored in SavedState.
	 */
	private final ArrayList<TimesHolder> timesHolders = new ArrayList<TimesHolder>();
	private Spinner optSpinnerMaxInterchanges;
	/**
	 * Each row is tagged with its vehicle category id as an Integer, which is read back by casting
	 * the tag.
	 */
	private final ArrayList<CheckableLinearLayout> vehCatCheckBoxes = new ArrayList<CheckableLinearLayout>();

	/**
	 * Stores the parameters as a parcelable argument, which onActivityCreated reads back through
	 * getArgumentParcelable.
	 */
	public static FjExtParamFragment newInstance(FjExtParams initFjExtParams) {
		return setArgumentParcelable(new FjExtParamFragment(), initFjExtParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fj_ext_param_fragment, null);
		// Starts empty; setTtAndVehCats fills it with the timetable card first, followed by the
		// vehicle cards.
		cardsParent = (LinearLayout)ret.findViewById(R.id.cards_parent);
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The tag routes task results back to this fragment instance. The hosting activity must
		// implement both interfaces, or the casts below fail.
		this.fragmentTag = FragmentUtils.getTagNotNull(this);
		this.initFjExtParams = getArgumentParcelable(this);
		this.gct = GlobalContext.get(getActivity());
		this.taskFragment = ((ITaskFragmentActivity)getActivity()).getTaskFragment();
		this.dialogsFragment = ((IDialogsFragmentActivity)getActivity()).getDialogsFragment();

		// The saved state is used only when all three parts are present. Otherwise vehCatsResult
		// stays null and the fetch below starts again.
		if (savedInstanceState != null) {
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			if (ss.getTtCatsResult() != null && ss.getVehCatsResult() != null && ss.getFjExtParam() != null) {
				// Passing true forces a rebuild even if the results look equal, because the newly
				// inflated cardsParent has no children.
				setTtAndVehCats(ss.getTtCatsResult(), ss.getVehCatsResult(), true);
				setFjExtParams(ss.getFjExtParam());

				// Flags are matched by position. This relies on the rebuilt timesHolders being in
				// the same order as when they were saved, which holds because the same
				// ttCatsResult drives both.
				for (int i = 0; i < ss.getTimesHolderExpanded().size(); i++) {
					setTimesHolderExpanded(timesHolders.get(i), ss.getTimesHolderExpanded().get(i));
				}
			}
		}

		// The containsTask check stops a second request from starting, for example after a
		// configuration change while the first one is still running.
		if (vehCatsResult == null && !taskFragment.containsTask(TASK_GET_TT_CATS_AND_VEH_CATS, fragmentTag)) {
			CmnClasses.IGroupId groupId = gct.getCommonDb().getSelectedGroupId();
			// The order of the batch matters: onTaskCompleted reads index 0 as timetable
			// categories and index 1 as vehicle categories.
			BatchTaskParam param = new BatchTaskParam(of(
					gct.getFactory().createGetTtCatsParam(groupId),
					gct.getFactory().createGetVehicleCatsParam(groupId)));
			taskFragment.executeTask(TASK_GET_TT_CATS_AND_VEH_CATS, param, null, fragmentTag);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		ImmutableList.Builder<Boolean> timesHoldersExpanded = ImmutableList.builder();
		for (TimesHolder t : timesHolders) {
			timesHoldersExpanded.add(isTimesHolderExpanded(t));
		}

		// The parameters are null when data is not loaded yet. On restore that null makes the
		// fragment skip restoring and load again.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(
				ttCatsResult,
				vehCatsResult,
				createFjExtParamsIfReady(),
				timesHoldersExpanded.build()));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fj_ext_param_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.save:
			// Does nothing while categories are still loading, since there are no widgets to read
			// yet.
			FjExtParams params = createFjExtParamsIfReady();
			if (params != null) {
				gct.getCommonDb().mergeDefaultFjExtParams(params);
			}
			break;
		case R.id.restore:
			// Both the stored defaults and the widgets are reset. initFjExtParams stays unchanged,
			// so later merges still start from it.
			gct.getCommonDb().restoreDefaultfFjExtParams();
			setFjExtParams(FjExtParams.DEFAULT);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onTaskCompleted(String taskTag, ITaskResult result, Bundle savedTaskState) {
		if (taskTag.equals(TASK_GET_TT_CATS_AND_VEH_CATS)) {
			BatchTaskResult res = (BatchTaskResult)result;
			// The batch as a whole and each of its sub-results are checked separately. Any failure
			// shows an error and exits.
			if (res.isValidResult()) {
				CmnGroupFunc.GetTtCatsResult ttCatsResult = (CmnGroupFunc.GetTtCatsResult)res.getResults().get(0);
				CmnGroupFunc.GetVehicleCatsResult vehCatsResult = (CmnGroupFunc.GetVehicleCatsResult)res.getResults().get(1);

				if (!ttCatsResult.isValidResult()) {
					dialogsFragment.showErrorMsgAndExit(ttCatsResult);
				} else if (!vehCatsResult.isValidResult()) {
					dialogsFragment.showErrorMsgAndExit(vehCatsResult);
				} else {
					// Passing false rebuilds the views only if the data differs from what is
					// shown. Afterwards the widgets are always reset to initFjExtParams.
					setTtAndVehCats(ttCatsResult, vehCatsResult, false);
					setFjExtParams(initFjExtParams);
				}
			} else {
				dialogsFragment.showErrorMsgAndExit(res);
			}

		} else {
			throw new RuntimeException("Not implemented");
		}
	}


	/**
	 * Returns null until both results are set. Otherwise it turns each spinner position into its
	 * value through the matching values array, records each vehicle row's checked state, and
	 * merges the resulting FjExtParams into initFjExtParams.
	 */
	public FjExtParams createFjExtParamsIfReady() {
		FjExtParams params = null;
		if (ttCatsResult != null && vehCatsResult != null) {
			// Non-null at this point, because setting the two results also builds this spinner in
			// addTtCatsTimes.
			int maxInterchanges = getSpinnerValue(getActivity(), optSpinnerMaxInterchanges.getSelectedItemPosition(), R.array.fj_ext_param_max_interchanges_values);

			ArrayList<FjCommonParamsTtCat> paramsTtCats = new ArrayList<FjCommonParamsTtCat>();
			for (TimesHolder t : timesHolders) {
				// The begin/end transfer spinner shares the max transfer time values array, so its
				// positions map to the same minute values.
				paramsTtCats.add(new FjCommonParamsTtCat(
						t.getTtCatId(),
						getSpinnerTimeValue(getActivity(), t.getMinInterchangeTime().getSelectedItemPosition(), R.array.fj_ext_param_min_interchange_time_values),
						getSpinnerTimeValue(getActivity(), t.getMaxTransferTime().getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values),
						getSpinnerTimeValue(getActivity(), t.getMaxTransferTimeBeginEnd().getSelectedItemPosition(), R.array.fj_ext_param_max_transfer_time_values)));
			}

			ArrayList<VehCatIdWithState> vehCatIdWithStates = new ArrayList<VehCatIdWithState>();
			for (CheckableLinearLayout c : vehCatCheckBoxes) {
				vehCatIdWithStates.add(new VehCatIdWithState((Integer)c.getTag(), c.isChecked()));
			}

			// Sorting gives the lists a fixed order that does not depend on display order. Both
			// element types must therefore be Comparable.
			Collections.sort(paramsTtCats);
			Collections.sort(vehCatIdWithStates);

			FjExtParams tmp = new FjExtParams(copyOf(vehCatIdWithStates), maxInterchanges, copyOf(paramsTtCats));

			params = initFjExtParams.merge(tmp);
		}

		return params;
	}


	/**
	 * Rebuilds every card when either result differs from the current one (null-aware equality) or
	 * when restoring. Otherwise it leaves the views and the holder lists untouched.
	 */
	private void setTtAndVehCats(CmnGroupFunc.GetTtCatsResult ttCatsResult, CmnGroupFunc.GetVehicleCatsResult vehCatsResult, boolean restoringState) {

		if (!EqualsUtils.equalsCheckNull(this.ttCatsResult, ttCatsResult)
				|| !EqualsUtils.equalsCheckNull(this.vehCatsResult, vehCatsResult)
				|| restoringState) {
			this.ttCatsResult = ttCatsResult;
			this.vehCatsResult = vehCatsResult;

			// Clearing first stops a rebuild from adding duplicate cards. The two add methods
			// clear their own holder lists for the same reason.
			cardsParent.removeAllViews();

			addTtCatsTimes(ttCatsResult);
			addVehCats(vehCatsResult);
		}
	}


	/**
	 * Builds one card holding the max interchanges spinner and a times section for each timetable
	 * category. With several categories, each section gets a divider and an expand button titled
	 * with the category name. With one category, the button is hidden and the section is always
	 * shown.
	 */
	private void addTtCatsTimes(CmnGroupFunc.GetTtCatsResult ttCatsResult) {
		timesHolders.clear();

		final Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);

		final int dividerColor = context.getResources().getColor(R.color.secondary_normal);
		final int dividerMargins = ViewUtils.getPixelsFromDp(context, 8);

		View card = inflater.inflate(R.layout.fj_ext_param_card_interchanges, cardsParent, false);
		LinearLayout contentFrame = (LinearLayout)card.findViewById(R.id.content_frame);

		optSpinnerMaxInterchanges = (Spinner)contentFrame.findViewById(R.id.spinner_max_interchanges);

		// With zero or one category the interchanges row is made compact: no minimum height and
		// 6dp top padding.
		if (ttCatsResult.getTtCats().size() <= 1) {
			View p = contentFrame.findViewById(R.id.max_interchanges_parent);
			p.setMinimumHeight(0);
			int paddingTop = ViewUtils.getPixelsFromDp(getActivity(), 6);
			p.setPadding(p.getPaddingLeft(), paddingTop, p.getPaddingRight(), p.getPaddingBottom());
		}

		for (final TtCat ttCat : ttCatsResult.getTtCats()) {
			if (ttCatsResult.getTtCats().size() > 1) {
				View divider = new View(context);
				divider.setBackgroundColor(dividerColor);

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
				lparams.leftMargin = dividerMargins;
				lparams.rightMargin = dividerMargins;

				divider.setLayoutParams(lparams);

				contentFrame.addView(divider);
			}

			View contentTimes = inflater.inflate(R.layout.fj_ext_param_content_times, contentFrame, false);
			View btnExpand = contentTimes.findViewById(R.id.btn_expand);

			final View subcontent = contentTimes.findViewById(R.id.subcontent);
			ImageView iconExpand = (ImageView)btnExpand.findViewById(R.id.icon_expand);

			// Declared final so that the click listener below can toggle this category's section.
			final TimesHolder t = new TimesHolder(ttCat.getId(),
					subcontent,
					iconExpand,
					(Spinner)subcontent.findViewById(R.id.spinner_min_interchange_time),
					(Spinner)subcontent.findViewById(R.id.spinner_max_transfer_time),
					(Spinner)subcontent.findViewById(R.id.spinner_max_transfer_time_begin_end));


			if (ttCatsResult.getTtCats().size() > 1) {
				TextView title = (TextView)btnExpand.findViewById(R.id.subtitle);
				title.setText(context.getString(R.string.fj_ext_param_interchange_times) + " - " + gct.toUpperCase(ttCat.getName()));

				btnExpand.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setTimesHolderExpanded(t, !isTimesHolderExpanded(t));
					}
				});
			} else {
				// The single section is forced visible, so isTimesHolderExpanded reports true for
				// it and it is saved as expanded.
				btnExpand.setVisibility(View.GONE);
				subcontent.setVisibility(View.VISIBLE);
			}

			timesHolders.add(t);

			contentFrame.addView(contentTimes);
		}

		cardsParent.addView(card);
	}


	/**
	 * One listener is shared by all vehicle rows and toggles the clicked row. The state is read
	 * later through isChecked.
	 */
	private final View.OnClickListener onVehCatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Checkable)v).toggle();
		}
	};

	/**
	 * Adds one card per vehicle category list, titled with the category name only when there is
	 * more than one list. Rows are separated by dividers, with none before the first row, and
	 * every row starts checked until setFjExtParams applies stored states.
	 */
	private void addVehCats(CmnGroupFunc.GetVehicleCatsResult vehCatsResult) {
		vehCatCheckBoxes.clear();

		Context context = getActivity();
		LayoutInflater inflater = LayoutInflater.from(context);

		final int dividerColor = context.getResources().getColor(R.color.secondary_normal);
		final int dividerMargins = ViewUtils.getPixelsFromDp(context, 8);

		for (CmnGroupFunc.VehicleCatList list : vehCatsResult.getLists()) {
			View card = inflater.inflate(R.layout.fj_ext_param_vehcat_category, cardsParent, false);
			LinearLayout contentFrame = (LinearLayout)card.findViewById(R.id.content_frame);

			if (vehCatsResult.getLists().size() > 1) {
				TextView title = (TextView)card.findViewById(R.id.title);
				title.setText(getString(R.string.fj_ext_param_veh_cats) + " - " + gct.toUpperCase(list.getCategory()));
			}

			boolean isFirst = true;
			for (VehicleCat v : list.getVehicleCats()) {

				if (!isFirst) {
					View divider = new View(context);
					divider.setBackgroundColor(dividerColor);

					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
					lparams.leftMargin = dividerMargins;
					lparams.rightMargin = dividerMargins;

					divider.setLayoutParams(lparams);

					contentFrame.addView(divider);
				} else {
					isFirst = false;
				}

				CheckableLinearLayout vehCat = (CheckableLinearLayout)inflater.inflate(R.layout.fj_ext_param_vehcat, contentFrame, false);
				TextView text = (TextView)vehCat.findViewById(R.id.text);

				// The row label is built as HTML from the name and style, then rendered with
				// custom spans. A positive secondary text size is applied in pixels.
				String name = getTripLongNameHtml(v.getName(), 0, v.getStyle().isShowSecWithPrimText());
				text.setText(fromHtmlWithCustomSpans(context, name, null, v.getStyle()));

				if (v.getStyle().getSecTextSize() > 0) {
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getStyle().getSecTextSize());
				}

				vehCat.setChecked(true);
				vehCat.setOnClickListener(onVehCatClickListener);
				vehCat.setTag(v.getId());

				vehCatCheckBoxes.add(vehCat);

				contentFrame.addView(vehCat);
			}
			cardsParent.addView(card);
		}
	}


	@SuppressLint("UseSparseArrays")
	private void setFjExtParams(FjExtParams fjExtParams) {
		if (optSpinnerMaxInterchanges != null) {
			optSpinnerMaxInterchanges.setSelection(getSpinnerSelection(getActivity(), fjExtParams.getMaxInterchanges(), R.array.fj_ext_param_max_interchanges_values));

			HashMap<Integer, FjCommonParamsTtCat> paramsTtCats = new HashMap<Integer, FjCommonParamsTtCat>();
			for (FjCommonParamsTtCat f : fjExtParams.getParamsTtCats()) {
				paramsTtCats.put(f.getTtCatId(), f);
			}

			for (TimesHolder t : timesHolders) {
				FjCommonParamsTtCat f = paramsTtCats.get(t.getTtCatId());

				// For example, with no entry for this category, MIN_VALUE_DURATION becomes -1,
				// which is then looked up in the values array.
				t.getMinInterchangeTime().setSelection(getSpinnerTimeSelection(getActivity(), (f== null) ? MIN_VALUE_DURATION : f.getMinInterchangeTime(), R.array.fj_ext_param_min_interchange_time_values));
				t.getMaxTransferTime().setSelection(getSpinnerTimeSelection(getActivity(), (f== null) ? MIN_VALUE_DURATION : f.getMaxTransferTime(), R.array.fj_ext_param_max_transfer_time_values));
				t.getMaxTransferTimeBeginEnd().setSelection(getSpinnerTimeSelection(getActivity(), (f== null) ? MIN_VALUE_DURATION : f.getMaxTransferTimeBeginEnd(), R.array.fj_ext_param_max_transfer_time_values));
			}

			HashMap<Integer, VehCatIdWithState> vehCatIdWithStates = new HashMap<Integer, VehCatIdWithState>();
			for (VehCatIdWithState v : fjExtParams.getVehCatIdWithStates()) {
				vehCatIdWithStates.put(v.getVehCatId(), v);
			}

			for (CheckableLinearLayout c : vehCatCheckBoxes) {
				VehCatIdWithState v = vehCatIdWithStates.get((Integer)c.getTag());
				c.setChecked((v == null) ? true : v.getEnabled());
			}
		}
	}

	/**
	 * A section counts as expanded exactly when its subcontent is visible, so the view itself
	 * stores the state.
	 */
	private static boolean isTimesHolderExpanded(TimesHolder t) {
		return t.getSubcontent().getVisibility() == View.VISIBLE;
	}

	/**
	 * Keeps the icon in step with visibility: a collapse icon when the section is shown, an expand
	 * icon when it is hidden.
	 */
	private void setTimesHolderExpanded(TimesHolder t, boolean expanded) {
		if (expanded) {
			t.getSubcontent().setVisibility(View.VISIBLE);
			t.getIconExpand().setImageResource(R.drawable.ic_collapse_plight);
		} else {
			t.getSubcontent().setVisibility(View.GONE);
			t.getIconExpand().setImageResource(R.drawable.ic_expand_plight);
		}
	}

	/**
	 * Finds the first entry whose integer value equals value, using a linear search. Each entry
	 * must parse as an integer. For example, with entries "-1","5","10": value 10 gives 2, and
	 * value 7 gives 0, so an unknown value selects the first entry.
	 */
	private static int getSpinnerSelection(Context context, int value, int ridValues) {
		String[] array = context.getResources().getStringArray(ridValues);
		for (int i = 0; i < array.length; i++) {
			if (Integer.valueOf(array[i]) == value) {
				return i;
			}
		}
		return 0;
	}

	// In the time value arrays, a negative value stands for MIN_VALUE_DURATION
	private static int getSpinnerTimeSelection(Context context, Duration d, int ridValues) {
		// getStandardMinutes truncates, so a 90-second duration is looked up as 1.
		return getSpinnerSelection(context, d.equals(MIN_VALUE_DURATION) ? -1 : (int)d.getStandardMinutes(), ridValues);
	}

	/**
	 * Inverse of getSpinnerSelection. The selection must be a valid index into the array.
	 */
	private static int getSpinnerValue(Context context, int spinnerSelection, int ridValues) {
		int ret = Integer.valueOf(context.getResources().getStringArray(ridValues)[spinnerSelection]);
		return ret;
	}

	/**
	 * For example, entry "15" gives a 15-minute Duration, and any negative entry gives
	 * MIN_VALUE_DURATION.
	 */
	private static Duration getSpinnerTimeValue(Context context, int spinnerSelection, int ridValues) {
		int ret = getSpinnerValue(context, spinnerSelection, ridValues);
		return ret < 0 ? MIN_VALUE_DURATION : Duration.standardMinutes(ret);
	}

	/**
	 * Groups the widgets of one timetable category so that they can be read, filled and expanded
	 * as a unit.
	 */
	private static class TimesHolder {
		private final int ttCatId;
		private final View subcontent;
		private final ImageView iconExpand;
		private final Spinner minInterchangeTime;
		private final Spinner maxTransferTime;
		private final Spinner maxTransferTimeBeginEnd;

		public TimesHolder(int ttCatId, View subcontent, ImageView iconExpand, Spinner minInterchangeTime, Spinner maxTransferTime, Spinner maxTransferTimeBeginEnd) {
			this.ttCatId = ttCatId;
			this.subcontent = subcontent;
			this.iconExpand = iconExpand;
			this.minInterchangeTime = minInterchangeTime;
			this.maxTransferTime = maxTransferTime;
			this.maxTransferTimeBeginEnd = maxTransferTimeBeginEnd;
		}

		public int getTtCatId() {
			return ttCatId;
		}

		public View getSubcontent() {
			return subcontent;
		}

		public ImageView getIconExpand() {
			return iconExpand;
		}

		public Spinner getMinInterchangeTime() {
			return minInterchangeTime;
		}

		public Spinner getMaxTransferTime() {
			return maxTransferTime;
		}

		public Spinner getMaxTransferTimeBeginEnd() {
			return maxTransferTimeBeginEnd;
		}		
	}


	/**
	 * State saved across re-creation: both fetched results, the current widget values and the
	 * expanded flags. The first three may be null and are written as optional values.
	 */
	public static class SavedState extends ApiParcelable {
		private final GetTtCatsResult ttCatsResult;
		private final GetVehicleCatsResult vehCatsResult;
		private final FjExtParams fjExtParam;
		private final ImmutableList<Boolean> timesHolderExpanded;

		public SavedState(GetTtCatsResult ttCatsResult, GetVehicleCatsResult vehCatsResult, FjExtParams fjExtParam, ImmutableList<Boolean> timesHolderExpanded) {
			this.ttCatsResult = ttCatsResult;
			this.vehCatsResult = vehCatsResult;
			this.fjExtParam = fjExtParam;
			this.timesHolderExpanded = timesHolderExpanded;
		}

        /**
         * Fields must be read in the same order that save writes them.
         */
        public SavedState(ApiDataInput d) {
            this.ttCatsResult = d.readOptObject(GetTtCatsResult.CREATOR);
            this.vehCatsResult = d.readOptObject(GetVehicleCatsResult.CREATOR);
            this.fjExtParam = d.readOptObject(FjExtParams.CREATOR);
            this.timesHolderExpanded = d.readBooleans();
        }

        @Override
        public void save(ApiDataOutput d, int flags){
            d.writeOpt(ttCatsResult, flags);
            d.writeOpt(vehCatsResult, flags);
            d.writeOpt(fjExtParam, flags);
            d.writeBooleans(timesHolderExpanded);
        }

        public GetTtCatsResult getTtCatsResult() {
			return ttCatsResult;
		}
		public GetVehicleCatsResult getVehCatsResult() {
			return vehCatsResult;
		}
		public FjExtParams getFjExtParam() { return fjExtParam; }
		public ImmutableList<Boolean> getTimesHolderExpanded() {
			return timesHolderExpanded;
		}

        /**
         * Factory that rebuilds SavedState instances through the ApiDataInput constructor.
         */
        public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>() {
            public SavedState create(ApiDataInput d) { return new SavedState(d); }
            public SavedState[] newArray(int size){ return new SavedState[size]; }
        };
	}
}
