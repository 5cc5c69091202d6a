/*
 * Builds a search-parameter screen: the list's header rows hold a path editor (start, via and end
 * place groups), a date-time picker and an expandable options panel, and the list below shows
 * saved parameter sets from FjParamsDb as a favorites section and a history section. Editing a
 * place starts autocomplete suggestion tasks on the activity's shared TaskFragment, keyed by task
 * id plus this fragment's tag, and their results return through onTaskCompleted, which may chain
 * another refresh and then push path info to the map. In two-pane layouts a child
 * FjParamMapFragment is created and kept in step with the path and with its full-screen state. The
 * protected one-line overrides let FjParamBaseFragment read and write the form through the header
 * views, and its onFindJourneys hook opens the result activity. Dragging is limited to reordering
 * favorites inside their own section.
 */
package com.bellenor.tt.transit.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.ActivityUtils;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.FjResultActivity;
import com.bellenor.tt.transit.android.activity.MainActivity;
import com.bellenor.tt.transit.android.activity.SelectPlaceOnMapActivity;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.FjParamExpanded;
import com.bellenor.tt.transit.android.view.FjParamPath;
import com.bellenor.tt.transit.android.view.FjParamRow;
import com.bellenor.tt.transit.android.view.NotificationCard;
import com.bellenor.tt.transit.android.view.NotificationListView;
import com.bellenor.tt.transit.android.view.ParamDateTime;
import com.bellenor.tt.transit.android.view.ParamPlaceBase;
import com.bellenor.tt.transit.android.view.ParamPlaceGroup;
import com.google.common.collect.ImmutableList;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.joda.time.DateTime;

public class FjParamFragment extends FjParamBaseFragment implements TaskInterfaces.ITaskResultListener, AcFragment.OnAcFragmentItemSelectedListener, MainActivity.IFragmentWithMap, BaseMapFragment.OnFullScreenChangedListener {
    /**
     * Id of the combined task that runs the POI-exists check and the start-place suggestions
     * together.
     */
    private static final String TASK_BATCH = "TASK_BATCH";
    /**
     * Indexes into the batch result list; they must match the order of
     * ImmutableList.of(checkPoisExistParam, param) in refreshPlaceFrom, where the check comes
     * first.
     */
    private static final int TASK_BATCH_CHECK_POI_EXISTS_IND = 0;
    private static final int TASK_BATCH_AC_PLACE_FROM_IND = 1;
    public static final String FRAGMENT_TAG = FjParamFragment.class.getName();

    /**
     * Task ids for start and end suggestions; a new request is started only when no task with the
     * same id and fragment tag is running, so each kind runs at most once at a time.
     */
    private static final String TASK_AC_PLACE_FROM = "TASK_AC_PLACE_FROM", TASK_AC_PLACE_TO = "TASK_AC_PLACE_TO";
    /**
     * Bundle keys written when a task starts and read back in onTaskCompleted, so the flags of the
     * request reach its result.
     */
    private static final String BUNDLE_CAN_REPLACE_SEL_PLACE = "BUNDLE_CAN_REPLACE_SEL_PLACE";
    private static final String BUNDLE_REFRESH_PLACE_TO_TOO = "BUNDLE_REFRESH_PLACE_TO_TOO";
    /**
     * Key for one SparseArray shared by all three header views' saved state; Android keys that
     * array by view id, so two views with the same id inside them would overwrite each other's
     * state.
     */
    private static final String BUNDLE_SPARSE_ARRAY = "BUNDLE_PARAM_PATH_SS";


    /**
     * Set in onActivityCreated and used to scope tasks on the shared TaskFragment to this
     * fragment.
     */
    private String fragmentTag;
    private GlobalContext gct;

    private Adapter adapter;
    private View leftColumn, mapShadowBar;
    private DragSortListView list;
    private ViewGroup paramRoot, paramBase;
    private FjParamPath paramPath;
    private ParamDateTime paramDateTime;
    private FjParamExpanded paramExpanded;
    private ImageButton btnMoreOptions;
    private Button btnFindJourneys;
    private FrameLayout notifFrame;
    /**
     * Null until onResume first asks NotificationListView to fill notifFrame; the returned card is
     * kept and passed back on the next refresh.
     */
    private NotificationCard notifCard;

    /**
     * Taken from the activity, which must implement TaskFragment.ITaskFragmentActivity or the cast
     * in onActivityCreated fails.
     */
    private TaskFragment taskFragment;


    /**
     * Stores optParam as the fragment's argument parcelable, so the same value is still there
     * after the system recreates the fragment.
     */
    public static FjParamFragment newInstance(FjParamBaseFragmentParam optParam) {
        final FjParamFragment f = new FjParamFragment();
        return FragmentUtils.setArgumentParcelable(f, optParam);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fj_param_fragment, null);
        leftColumn = ret.findViewById(R.id.left_column);
        mapShadowBar = ret.findViewById(R.id.map_shadow_bar);

        list = (DragSortListView) ret.findViewById(android.R.id.list);
        // The notification frame is added as the first, non-selectable header. Together with the
        // parameter header this puts two header rows before the adapter's rows, which is why
        // clicks and drag checks subtract getHeaderViewsCount().
        notifFrame = new FrameLayout(getActivity());
        notifFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        list.addHeaderView(notifFrame, null, false);
        // Reset because the frame was just created, so no earlier card is attached to it.
        notifCard = null;

        View header = inflater.inflate(R.layout.fj_param_list_header, null);
        paramRoot = (ViewGroup) header.findViewById(R.id.param_root);
        paramBase = (ViewGroup) header.findViewById(R.id.param_base);
        paramPath = (FjParamPath) header.findViewById(R.id.param_path);
        paramDateTime = (ParamDateTime) header.findViewById(R.id.param_date_time);
        paramExpanded = (FjParamExpanded) header.findViewById(R.id.param_expanded);
        btnMoreOptions = (ImageButton) header.findViewById(R.id.btn_more_options);
        btnFindJourneys = (Button) header.findViewById(R.id.btn_find_journeys);
        list.addHeaderView(header, null, false);

        // Keeps the expanded panel's top margin at the base block's height minus 5dp, so the panel
        // sits just under the base and overlaps it slightly. For example, a 200px base at density
        // 2 gives 200 - 10 = 190. The margin is written only when it differs, because
        // requestLayout triggers another global layout and an unconditional write would keep
        // repeating. The listener is never removed, so it runs after every layout pass.
        paramBase.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (paramBase != null && paramBase.getHeight() > 0) {
                    final ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) paramExpanded.getLayoutParams();
                    final int topMargin = paramBase.getHeight()-ViewUtils.getPixelsFromDp(paramBase.getContext(), 5);
                    if (lparams.topMargin != topMargin) {
                        lparams.setMargins(lparams.leftMargin, topMargin, lparams.rightMargin, lparams.bottomMargin);
                        paramExpanded.requestLayout();
                    }
                }
            }
        });

        // Non-selectable spacer footer as tall as the card padding, so the last card does not
        // touch the list's bottom edge.
        View dumpFooter = new View(getActivity());
        dumpFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.card_vert_padding_top_bottom)));
        list.addFooterView(dumpFooter, null, false);

        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The tag must be set; it scopes every task this fragment starts or looks up.
        fragmentTag = FragmentUtils.getTagNotNull(this);
        gct = GlobalContext.get(getActivity());
        taskFragment = ((TaskFragment.ITaskFragmentActivity) getActivity()).getTaskFragment();

        adapter = new Adapter(getActivity());

        // The controller handles both drag rendering and touch handling. Its constructor enables
        // removal, and it is switched off here, so rows can be reordered but never swiped away.
        list.setDropListener(adapter);
        final SectionController controller = new SectionController(list);
        controller.setRemoveEnabled(false);
        list.setFloatViewManager(controller);
        list.setOnTouchListener(controller);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position includes both header rows, so the header count is subtracted
                // to get the adapter position. Separators are disabled in the adapter and never
                // reach this click. A click fills the form, selects the saved group and starts the
                // search at once.
                FjParamsDb.SavedFjParam p = adapter.getItem(position-list.getHeaderViewsCount());
                fillForm(p.getParam());
                gct.getCommonDb().setSelectedGroupId(p.getGroupId());
                onPreFindJourneys();
                gct.gaSendEvent("ui_action", "FjParamFragment", "OnItemClick", 0L);
            }
        });

        // A map fragment is set up only when the base class holds none. In single pane, a map
        // fragment restored from an earlier two-pane layout is removed. In dual pane, a new one is
        // registered with setMapFragment at once, but its transaction runs later through
        // addDelayedTask, so getMapFragment() is non-null before the map is attached.
        if (getMapFragment() == null) {
            final FragmentManager cfm = getChildFragmentManager();
            FjParamMapFragment mapFragment = (FjParamMapFragment) cfm.findFragmentByTag(FjParamMapFragment.FRAGMENT_TAG);
            if (isSinglePane()) {
                if (mapFragment != null) {
                    cfm.beginTransaction().remove(mapFragment).commit();
                    setMapFragment(null);
                }
            }
            else {
                if (mapFragment == null) {
                    final FjParamMapFragment mapFragmentFinal = mapFragment = FjParamMapFragment.newInstance(getActivity(), 1, fragmentTag);
                    addDelayedTask(new Runnable() {
                        @Override
                        public void run() {
                            getChildFragmentManager().beginTransaction().replace(R.id.map_outer_frame, mapFragmentFinal, FjParamMapFragment.FRAGMENT_TAG).commit();
                        }
                    });
                    setMapFragment(mapFragment);
                }
                // Lets onFullScreenChanged resize the map padding and show or hide the left
                // column.
                getMapFragment().setOnFullScreenChangedListener(this);
            }
        }

        paramPath.setOnPlaceClickListener(new FjParamPath.OnPlaceClickListener() {
            @Override
            public void onPlaceClick(FjParamPath p, int placeGroupInd, int placeInd, int selectPlaceMode, boolean placeOfInterchange) {
                // Picking a place needs a selected group; with none, only a toast is shown. Mode 0
                // opens the autocomplete search, mode 1 opens the map picker, and any other mode
                // does nothing.
                if (gct.getCommonDb().getSelectedGroupId().isEmpty()) {
                    ToastUtils.showToastFirstSelectTts(getSherlockActivity());
                }
                else {
                    switch (selectPlaceMode) {
                    case 0: showSearchView(placeGroupInd, placeInd, placeOfInterchange); break;
                    // The AcFragmentData sent along records the path's shape, so onActivityResult
                    // can drop the result if the path changed meanwhile.
                    case 1: startActivityForResult(SelectPlaceOnMapActivity.createIntent(getActivity(), new SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentParam(createAcFragmentData(placeGroupInd, placeInd, placeOfInterchange))), GlobalContext.RQC_SELECT_PLACE_ON_MAP); break;
                    default: break;
                    }
                }
            }
        });

        paramPath.setOnPathPlaceChangedListener(new FjParamPath.OnPathPlaceChangedListener() {
            @Override
            public void onPathPlaceChanged(FjParamPath p, int placeGroupInd, int placeInd, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace) {
                // Group 0 is the start. Its new place's tt idents become the priority idents. If
                // the end already holds the same place, the end takes the old start place without
                // firing callbacks. For example, with start A and end B, picking B as start leaves
                // start B and end A. The end suggestions are then refreshed, and replacing the end
                // is allowed only when the priority idents changed.
                if (placeGroupInd == 0) {
                    final boolean ttsChanged = setTtIdentsWithPriority(true, newPlace != null ? newPlace.getTtIdents(gct) : ImmutableList.of());
                    final CmnPlaces.IPlaceDesc opposite = paramPath.getPlaceTo(0);
                    if (newPlace != null && opposite != null && opposite.getPlaceId().equals(newPlace.getPlaceId()))
                        paramPath.setPlaceTo(oldPlace, 0, false); // From sa nemoze rovnat s To
                    refreshPlaceTo(ttsChanged);
                }
                else if (placeGroupInd == p.getPlaceGroupCount()-1) {
                    setTtIdentsWithPriority(false, newPlace != null ? newPlace.getTtIdents(gct) : ImmutableList.of());
                    final CmnPlaces.IPlaceDesc opposite = paramPath.getPlaceFrom(0);
                    if (newPlace != null && opposite != null && opposite.getPlaceId().equals(newPlace.getPlaceId()))
                        paramPath.setPlaceFrom(oldPlace, 0, false); // From sa nemoze rovnat s To
                    refreshPlaceFrom(false, false, false);
                }
                // Runs for any group, via groups included, so the map always gets the new path.
                onPathChanged(false);
            }
        });

        paramPath.setOnPlaceViaRemoved(new FjParamPath.OnPlaceViaRemoved() {
            @Override
            public void onPlaceViaRemoved(ParamPlaceGroup via) {
                onPathChanged(false);
            }
        });

        paramPath.setOnCurrentLocSelectedChangeListener(new ParamPlaceBase.OnCurrentLocSelectedChangeListener() {
            @Override
            public void onCurrentLocSelectedChange(View v, boolean selected) {
                FjParamFragment.this.onCurrentLocSelectedChange(selected);
            }
        });

        paramDateTime.setOnBtnDateTimeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowDateTimeDialog(paramDateTime.getStartDateTime(), paramDateTime.getDeparture());
                gct.gaSendEvent("ui_action", "FjParamFragment", "onBtnDateTimeClick", 0L);
            }
        });

        paramExpanded.setOnBtnAddViaClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paramPath.addVia();
                gct.gaSendEvent("ui_action", "FjParamFragment", "onBtnAddViaClick", 0L);
            }
        });

        paramExpanded.setOnBtnAdvSettingsClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowExtParamActivity();
                gct.gaSendEvent("ui_action", "FjParamFragment", "onBtnAdvSettingsClick", 0L);
            }
        });

        btnMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onParamExpandedChange(paramExpanded.getVisibility() != View.VISIBLE);
            }
        });

        btnFindJourneys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreFindJourneys();
            }
        });


        // All three views restore from the one array saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            SparseArray<Parcelable> ss = savedInstanceState.getSparseParcelableArray(BUNDLE_SPARSE_ARRAY);
            paramPath.restoreHierarchyState(ss);
            paramDateTime.restoreHierarchyState(ss);
            paramExpanded.restoreHierarchyState(ss);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the map picker. The place is applied only if the number of place groups and
        // the number of places in the target group still match the values recorded when the picker
        // opened, for example not after a via was added or removed meanwhile.
        switch (requestCode) {
        case GlobalContext.RQC_SELECT_PLACE_ON_MAP:
            SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult res = (SelectPlaceOnMapFragment.SelectPlaceOnMapFragmentResult) ActivityUtils.getResultParcelable(data);
            if (res != null) {
                final AcFragmentData d = (AcFragmentData)res.getParam().getData();
                if (paramPath.getPlaceGroupCount() == d.getPlaceCount() && paramPath.getPlaceCountAt(d.getPlaceInd()) == d.getPlaceGroupCount()) {
                    paramPath.setPlace(res.getPlace(), d.getPlaceInd(), d.getPlaceGroupInd(), d.getPlaceOfInterchange(), true);
                }
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Alternatives appear only once at least one history place exists and the search has been
        // used at least once.
        paramPath.setCanShowAlts(gct.getPlacesDb().getHistPlacesCount() > 0 && gct.getUsageDb().getFjUseCount() > 0);
        // Redraws the list, since the saved parameters may have changed while the fragment was
        // stopped.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the notification header and keeps the returned card for the next refresh.
        notifCard = NotificationListView.refreshNotification(gct, list, notifFrame, notifCard);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SparseArray<Parcelable> ss = new SparseArray<Parcelable>();
        paramPath.saveHierarchyState(ss);
        paramDateTime.saveHierarchyState(ss);
        paramExpanded.saveHierarchyState(ss);
        outState.putSparseParcelableArray(BUNDLE_SPARSE_ARRAY, ss);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is shown unless the activity implements IActivityDisablingMenu and reports that
        // items may not be shown. The map item is also hidden and disabled when a resource flag
        // turns it off.
        if (!(getActivity() instanceof CommonClasses.IActivityDisablingMenu) || ((CommonClasses.IActivityDisablingMenu) getActivity()).canShowMenuItems()) {
            inflater.inflate(R.menu.fj_param_fragment_menu, menu);
            if (!getResources().getBoolean(R.bool.main_menu_map_enabled)) {
                MenuItem item = menu.findItem(R.id.map);
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing history changes what the adapter shows, so the list is refreshed right after.
        if (id == R.id.map)          onStartFjParamBaseFragment(true);
        else if (id == R.id.clear_history) { gct.getFjParamsDb().clearHistory(); adapter.notifyDataSetChanged(); }
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean willShowMap(Context context) {
        // Decided only by the show_dual_panes resource, not by whether this layout has a map
        // shadow bar.
        return context.getResources().getBoolean(R.bool.show_dual_panes);
    }

    @Override
    public void onFullScreenChanged(final BaseMapFragment mapFragment, int oldState, int newState) {
        // State 2 is treated as full screen: the left column and shadow bar are hidden and the
        // left padding falls back to dp28. In every other state the column is shown and the map's
        // left padding becomes dp28 plus the column width, so map content is not drawn under the
        // column.
        final boolean normal = newState != 2;
        final int visibility = normal ? View.VISIBLE : View.GONE;
        final int leftPadding;

        if (normal) leftPadding = getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width);
        else leftPadding = 0;

        mapFragment.setMapPaddings(
            getResources().getDimensionPixelOffset(R.dimen.dp28)+leftPadding, getResources().getDimensionPixelOffset(R.dimen.dp48),
            getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48)
        );

        // A real state change animates the column through ViewUtils and sets up the full-screen
        // button when that finishes. With the same old and new state the visibility is set
        // directly.
        if (oldState != newState) {
            ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, mapShadowBar, visibility, new Runnable() {
                @Override public void run() { mapFragment.setupBtnFullScreen(true, leftPadding); }
            });
        }
        else {
            leftColumn.setVisibility(visibility);
            mapShadowBar.setVisibility(visibility);
            mapFragment.setupBtnFullScreen(true, leftPadding);
        }
    }

    /**
     * Skipped while state is being restored. Otherwise the map is forced back to state 1 before it
     * gets the new path, so the path is shown with the column visible.
     */
    protected void onPathChanged(boolean restoringState) {
        if (!restoringState && getMapFragment() != null) {
            getMapFragment().setFullScreenState(1, true);
            getMapFragment().setPathInfo(paramPath.createPathInfo(), false);
        }
    }

    /**
     * Selection from the autocomplete fragment; it is applied under the same shape check as the
     * map picker result.
     */
    @Override
    public void onAcFragmentItemSelected(CmnPlaces.IPlaceDesc desc, ApiBase.IApiParcelable data) {
        final AcFragmentData d = (AcFragmentData) data;
        if (paramPath.getPlaceGroupCount() == d.getPlaceCount() && paramPath.getPlaceCountAt(d.getPlaceInd()) == d.getPlaceGroupCount()) {
            paramPath.setPlace(desc, d.getPlaceInd(), d.getPlaceGroupInd(), d.getPlaceOfInterchange(), true);
        }
    }

    @Override
    public void onTaskCompleted(String id, TaskInterfaces.ITaskResult result, Bundle data) {
        // The batch result list is in submission order. The POI check result goes to the base
        // class, and the start suggestions are passed back through this method under
        // TASK_AC_PLACE_FROM with the same bundle, so its flags still apply.
        if (id.equals(TASK_BATCH)) {
            final TaskCommon.BatchTaskResult resBatch = (TaskCommon.BatchTaskResult) result;
            setCheckPoisExistResult((CmnGroupFunc.CheckPoisExistResult) resBatch.getResults().get(TASK_BATCH_CHECK_POI_EXISTS_IND));
            onTaskCompleted(TASK_AC_PLACE_FROM, (TaskInterfaces.ITaskResult)resBatch.getResults().get(TASK_BATCH_AC_PLACE_FROM_IND), data);
        }
        else if (id.equals(TASK_AC_PLACE_FROM)) {
            final CmnAutocomplete.AcGetSuggestionsResult res = (CmnAutocomplete.AcGetSuggestionsResult) result;
            if (res.isValidResult()) {
                // When replacing is allowed, a start place that carries at least one tt ident is
                // cleared without firing callbacks.
                if (data.getBoolean(BUNDLE_CAN_REPLACE_SEL_PLACE) && paramPath.getPlaceFrom(0) != null && paramPath.getPlaceFrom(0).getTtIdents(gct).size() > 0)
                    paramPath.setPlaceFrom(null, 0, false);

                final ImmutableList.Builder<CmnPlaces.IPlaceDesc> suggestions = ImmutableList.builder();
                for (CmnAutocomplete.AcSuggestion s : res.getSuggestions()) suggestions.add(s.getPlaceDesc());
                // Suggestions are shown only after the user has clicked a place button and has
                // used the search at least once.
                if (gct.getUsageDb().getUserDidClickOnBtnPlace() && gct.getUsageDb().getFjUseCount() > 0)
                    paramPath.setSuggestionsPlaceFrom(suggestions.build());
                // With the chain flag set, the end suggestions are refreshed next and the map
                // update is left to that result. Otherwise the map is updated now.
                if (data.getBoolean(BUNDLE_REFRESH_PLACE_TO_TOO)) refreshPlaceTo(false);
                else onPathChanged(false);
            }
            else {
                Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_SHORT).show();
            }
        }
        else if (id.equals(TASK_AC_PLACE_TO)) {
            // Mirror of the start branch for the end place, which never chains a further refresh.
            final CmnAutocomplete.AcGetSuggestionsResult res = (CmnAutocomplete.AcGetSuggestionsResult) result;
            if (res.isValidResult()) {

                if (data.getBoolean(BUNDLE_CAN_REPLACE_SEL_PLACE) && paramPath.getPlaceTo(0) != null && paramPath.getPlaceTo(0).getTtIdents(gct).size() > 0)
                    paramPath.setPlaceTo(null, 0, false);

                final ImmutableList.Builder<CmnPlaces.IPlaceDesc> suggestions = ImmutableList.builder();
                for (CmnAutocomplete.AcSuggestion s : res.getSuggestions()) suggestions.add(s.getPlaceDesc());
                if (gct.getUsageDb().getUserDidClickOnBtnPlace() && gct.getUsageDb().getFjUseCount() > 0)
                    paramPath.setSuggestionsPlaceTo(suggestions.build());
                onPathChanged(false);
            }
            else {
                Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_SHORT).show();
            }
        }
        else throw new RuntimeException("Not implemented");
    }

    @Override
    protected CommonDb.FjExtParams checkAndGetFjExtParams() {
        CommonDb.FjExtParams ret = super.checkAndGetFjExtParams();
        if ((ret.getMaxInterchanges() == 0) != paramExpanded.isNoInterchanges()) {
            ret = ret.clone(paramExpanded.isNoInterchanges() ? 0 : -1);
            setFjExtParams(ret);
        }
        return ret;
    }

    /**
     * The hooks below let the base class read and write the form; each one passes straight through
     * to the path, date-time or options view.
     */
    @Override protected FjCommonClasses.FjPathInfo createPathInfo() { return paramPath.createPathInfo(); }
    @Override protected int getPlaceGroupCount() { return paramPath.getPlaceGroupCount(); }
    @Override protected int getPlaceCountAt(int placeGroupInd) { return paramPath.getPlaceCountAt(placeGroupInd); }
    @Override protected CmnPlaces.IPlaceDesc getPlaceAt(int placeGroupInd, int placeInd) { return paramPath.getPlaceAt(placeGroupInd, placeInd); }
    @Override protected boolean isPlaceOfInterchangeAt(int placeInd) { return paramPath.isPlaceOfInterchangeAt(placeInd); }
    @Override protected boolean isCurrentLocSelected() { return paramPath.containsCurrentLoc(); }
    @Override protected boolean isDeparture() { return paramDateTime.getDeparture(); }
    @Override protected DateTime getStartDateTime() { return paramDateTime.getStartDateTime(); }
    @Override protected CmnFindJourneysAlg.FjFindJourneysParam createFjFindJourneysBaseParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) {return gct.getFactory().createFjFindJourneysParam(fjAlgId, commonParams); }
    @Override protected void setPathInfo(FjCommonClasses.FjPathInfo pathInfo) { paramPath.setPathInfo(pathInfo); }
    @Override protected void setDeparture(boolean departure) { paramDateTime.setDeparture(departure); }
    @Override protected void setPlace(CmnPlaces.IPlaceDesc place, int placeInd, int placeGroupInd, boolean placeOfInterchange, boolean fireOnPlaceChangedCallback) { paramPath.setPlace(place, placeInd, placeGroupInd, placeOfInterchange, fireOnPlaceChangedCallback); }
    @Override protected void setPlaceGroup(FjCommonClasses.PlaceGroup placeGroup, int placeGroupInd, boolean fireOnPlaceChangedCallback) { paramPath.setPlaceGroup(placeGroup, placeGroupInd, fireOnPlaceChangedCallback); }
    /**
     * A via group is appended, and the place is written to group index count-2, the group just
     * before the last one.
     */
    @Override protected void addVia(CmnPlaces.IPlaceDesc place, boolean placeOfInterchange, boolean fireOnPlaceChangedCallback) { paramPath.addVia(); paramPath.setPlace(place, paramPath.getPlaceGroupCount()-2, 0, placeOfInterchange, fireOnPlaceChangedCallback); }
    @Override protected void removeVia(CmnPlaces.IPlaceDesc place) { paramPath.removeVia(place.getPlaceId()); }
    @Override protected void setStartDateTime(DateTime startDateTime) { paramDateTime.setStartDateTime(startDateTime); }
    /**
     * Clearing also collapses the options panel, so the button icon and the panel stay in step.
     */
    @Override protected void onClearState() {
        paramPath.clearState();
        paramDateTime.clearState();
        paramExpanded.clearState();
        onParamExpandedChange(false);
    }
    /**
     * Starts the batch that checks POIs and refreshes start suggestions, then chains the end
     * refresh.
     */
    @Override protected void onCheckPoisExist() { refreshPlaceFrom(true, false, true); }
    /**
     * Fixes the user places inside the current path and redraws the saved rows, which may show the
     * same places.
     */
    @Override protected void onUserPlaceChanged() { paramPath.fixUserPlaces(gct.getPlacesDb()); adapter.notifyDataSetChanged(); }
    @Override protected void onRefreshCurrDateTime() { paramDateTime.refreshCurrentDateTime(); }
    /**
     * The result activity gets parameters built from the form, the group and the current location,
     * plus a default map location derived from the map fragment, which is null in single pane.
     */
    @Override protected void onFindJourneys(FjCommonClasses.FjParam param, CmnClasses.IGroupId groupId, LocPoint currentLocPoint) {
        startActivity(FjResultActivity.createIntent(getActivity(), new FjResultFragment.FjResultFragmentParam(param.createFjFindJourneysParam(gct, groupId, currentLocPoint), LocationUtils.getDefLocWithZoom(getActivity(), getMapFragment()), true)));
    }


    /**
     * Single pane is detected by the inflated layout lacking map_shadow_bar, so this is only
     * meaningful after onCreateView.
     */
    private boolean isSinglePane() { return mapShadowBar == null; }

    private AcFragmentData createAcFragmentData(int placeGroupInd, int placeInd, boolean isPlaceOfInterchange) {
        return new AcFragmentData(paramPath.getPlaceGroupCount(), placeGroupInd, paramPath.getPlaceCountAt(placeGroupInd), placeInd, isPlaceOfInterchange);
    }

    /**
     * Does nothing without a selected group. With checkPoiIds and a needed check parameter, the
     * work runs as TASK_BATCH. A running batch for different POI ids is cancelled so a new one can
     * start, while a running batch for the same ids is kept and no new task starts. Otherwise a
     * plain start-suggestion task is used. If that id is already running, this request and its
     * flags are dropped.
     */
    private void refreshPlaceFrom(boolean checkPoiIds, boolean canReplaceSelectedPlace, boolean refreshPlaceToToo) {
        if (!gct.getCommonDb().getSelectedGroupId().isEmpty()) {
            CmnGroupFunc.CheckPoisExistParam checkPoisExistParam;
            String taskId;
            if (checkPoiIds && (checkPoisExistParam = createCheckPoisExistParamIfNeeded()) != null) { // Check if CPE had changed, restart if so
                taskId = TASK_BATCH;
                if (taskFragment.containsTask(TASK_BATCH, fragmentTag)) {
                    // Index 0 of the batch parameters is the POI check, matching the order used at
                    // submission.
                    final CmnGroupFunc.CheckPoisExistParam oldParam = (CmnGroupFunc.CheckPoisExistParam) ((TaskCommon.BatchTaskParam) taskFragment.getTask(TASK_BATCH, fragmentTag).getParam()).getParams().get(0);
                    if (!EqualsUtils.itemsEqual(oldParam.getGroupPoiIds(), checkPoisExistParam.getGroupPoiIds()))
                        taskFragment.cancelTask(TASK_BATCH, fragmentTag);
                }
            }
            else {
                checkPoisExistParam = null;
                taskId = TASK_AC_PLACE_FROM;
            }

            if (!taskFragment.containsTask(taskId, fragmentTag)) {
                // The algorithm id is built from the end place's id, or null when there is no end.
                // The query is empty, and the first boolean is true here but false for end
                // suggestions.
                final CmnAutocomplete.AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(
                    gct.getPlacesDb().createAcAlgId(paramPath.getPlaceTo(0) != null ? paramPath.getPlaceTo(0).getPlaceId() : null),
                    "", LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()), true, true, gct.getCommonDb().getTtIdentsWithPriority(), 0
                );
                final Bundle bundle = new Bundle();
                bundle.putBoolean(BUNDLE_REFRESH_PLACE_TO_TOO, refreshPlaceToToo);
                bundle.putBoolean(BUNDLE_CAN_REPLACE_SEL_PLACE, canReplaceSelectedPlace);
                if (checkPoisExistParam != null)
                    taskFragment.executeTask(taskId, new TaskCommon.BatchTaskParam(ImmutableList.of(checkPoisExistParam, param)), bundle, fragmentTag);
                else
                    taskFragment.executeTask(taskId, param, bundle, fragmentTag);
            }
        }
    }

    /**
     * Same pattern for end suggestions, built from the start place's id and carrying only the
     * replace flag.
     */
    private void refreshPlaceTo(boolean canReplaceSelectedPlace) {
        if (!gct.getCommonDb().getSelectedGroupId().isEmpty()) {
            if (!taskFragment.containsTask(TASK_AC_PLACE_TO, FragmentUtils.getTagNotNull(this))) {
                final CmnAutocomplete.AcGetSuggestionsParam param = gct.getFactory().createAcGetSuggestionsParam(
                    gct.getPlacesDb().createAcAlgId(paramPath.getPlaceFrom(0) != null ? paramPath.getPlaceFrom(0).getPlaceId() : null),
                    "", LocationUtils.getCurrLocPointOrInvalid(gct.getAndroidContext()), false, true, gct.getCommonDb().getTtIdentsWithPriority(), 0
                );
                final Bundle bundle = new Bundle();
                bundle.putBoolean(BUNDLE_CAN_REPLACE_SEL_PLACE, canReplaceSelectedPlace);
                taskFragment.executeTask(TASK_AC_PLACE_TO, param, bundle, FragmentUtils.getTagNotNull(this));
            }
        }
    }

    /**
     * The parameter named placeInd receives the group index from the click listener and
     * placeGroupInd receives the place index; createAcFragmentData takes them in that swapped
     * order, so the pair ends up right. Any existing search fragment is removed in the same
     * transaction, so only one is ever attached.
     */
    private void showSearchView(int placeInd, int placeGroupInd, boolean isPlaceOfInterchange) {
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        AcFragment f = (AcFragment)fm.findFragmentByTag(AcFragment.FRAGMENT_TAG);
        if (f != null)
            ft.remove(f);

        final int hintResid;
        // The hint follows the group: the first is the start, the last is the end, and the ones
        // between are interchange or via, depending on the flag.
        if (placeInd == 0)
            hintResid = R.string.start_place;
        else if (placeInd == paramPath.getPlaceGroupCount()-1)
            hintResid = R.string.end_place;
        else
            if (isPlaceOfInterchange) hintResid = R.string.interchange_place;
            else hintResid = R.string.via_place;

        // Only the end search gets the start's place id. The boolean marks the start search. The
        // added fragment has no container view id.
        f = AcFragment.newInstance(new AcFragment.AcFragmentParam(placeInd == paramPath.getPlaceGroupCount()-1 && paramPath.getPlaceFrom(0) != null ? paramPath.getPlaceFrom(0).getPlaceId() : null, getString(hintResid), placeInd == 0, createAcFragmentData(placeInd, placeGroupInd, isPlaceOfInterchange)));
        // The target fragment is set so the chosen place comes back through
        // onAcFragmentItemSelected.
        f.setTargetFragment(this, 0);
        ft.add(f, AcFragment.FRAGMENT_TAG);

        ft.commit();
    }

    /**
     * Fills the path, departure flag, start time and no-interchanges checkbox from a saved
     * parameter. The panel's expanded state and any running tasks are left as they are.
     */
    private void fillForm(FjCommonClasses.FjParam param) {
        paramPath.setPathInfo(param.getPathInfo());
        paramDateTime.setDepartureStartDateTime(param.getDeparture(), param.getStartDateTime());
        paramExpanded.setNoInterchanges(param.getExtParams().getMaxInterchanges() == 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onParamExpandedChange(boolean expanded) {
        paramPath.setExpanded(expanded);
        btnMoreOptions.setImageResource(expanded ? R.drawable.ic_collapse_plight : R.drawable.ic_expand_plight);

        // The hidden offset is minus two normal line heights minus 5dp; for example, with a 48px
        // line height at density 2 it is -96 - 10 = -106.
        final int minMargin = getResources().getDimensionPixelSize(R.dimen.line_height_normal) * -2 - ViewUtils.getPixelsFromDp(paramPath.getContext(), 5);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The evaluator also moves the panel on each frame by setting its top margin to base
            // height - 5 + offset. For example, with a 200px base, -106 gives 89 and 0 gives 195.
            final IntEvaluator o = new IntEvaluator() {
                @Override
                public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                    final int num = super.evaluate(fraction, startValue, endValue);
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)paramExpanded.getLayoutParams();
                    params.topMargin = (paramBase.getHeight()-5) + num;
                    paramExpanded.setLayoutParams(params);
                    return num;
                }
            };
            // Expanding animates from the hidden offset to 0 and makes the panel visible first.
            // Collapsing animates back and hides the panel only when the animation ends, so it
            // stays visible while it slides.
            final ValueAnimator anim = ValueAnimator.ofObject(o, expanded ? minMargin : 0, expanded ? 0 : minMargin);
            anim.setDuration(AnimationUtils.getShortAnimTime(paramPath.getContext()));
            if (expanded) paramExpanded.setVisibility(View.VISIBLE);
            else {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        paramExpanded.setVisibility(View.GONE);
                    }
                });
            }
            anim.start();
        }
        else {
            // Before Honeycomb there are no property animators, so visibility simply toggles.
            paramExpanded.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }



    /**
     * Parcelable state that travels with a place search and comes back with its result. As filled
     * by createAcFragmentData, placeCount holds the number of place groups, placeInd the group
     * index, placeGroupCount the number of places in that group and placeGroupInd the place index
     * within it.
     */
    public static class AcFragmentData extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<AcFragmentData> CREATOR = new ApiBase.ApiCreator<AcFragmentData>() {
            @Override public AcFragmentData create(ApiDataIO.ApiDataInput d) { return new AcFragmentData(d); }
            @Override public AcFragmentData[] newArray(int size) { return new AcFragmentData[size]; }
        };

        private final int placeCount, placeInd, placeGroupCount, placeGroupInd;
        private final boolean placeOfInterchange;

        public AcFragmentData(int placeCount, int placeInd, int placeGroupCount, int placeGroupInd, boolean placeOfInterchange) {
            this.placeCount = placeCount;
            this.placeInd = placeInd;
            this.placeGroupCount = placeGroupCount;
            this.placeGroupInd = placeGroupInd;
            this.placeOfInterchange = placeOfInterchange;
        }

        /**
         * Reads fields in exactly the order save writes them; changing one order without the other
         * corrupts the data.
         */
        public AcFragmentData(ApiDataIO.ApiDataInput d) {
            this.placeCount = d.readInt();
            this.placeInd = d.readInt();
            this.placeGroupCount = d.readInt();
            this.placeGroupInd = d.readInt();
            this.placeOfInterchange = d.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(placeCount);
            d.write(placeInd);
            d.write(placeGroupCount);
            d.write(placeGroupInd);
            d.write(placeOfInterchange);
        }

        public int getPlaceCount() { return placeCount; }
        public int getPlaceInd() { return placeInd; }
        public int getPlaceGroupCount() { return placeGroupCount; }
        public int getPlaceGroupInd() { return placeGroupInd; }
        public boolean getPlaceOfInterchange() { return placeOfInterchange; }
    }

    /**
     * Rows of saved parameters. With F favorites, row 0 is the favorites separator, rows 1..F are
     * favorites, row F+1 is the history separator, and history rows follow. With no favorites, row
     * 0 is the history separator. The count adds one separator per non-empty section.
     */
    private class Adapter extends BaseAdapter implements FjParamRow.IFjParamRowCallbacks, DragSortListView.DropListener, DragSortListView.RemoveListener {
        private static final int VIEW_TYPE_SEPARATOR = 0, VIEW_TYPE_ITEM = 1;

        private final LayoutInflater inflater;
        private final FjParamsDb db;

        public Adapter(Context context) { inflater = LayoutInflater.from(context); db = gct.getFjParamsDb(); }

        /**
         * Maps a row to a db index. For example, with 2 favorites, row 1 gives 0, row 2 gives 1
         * and row 4 gives 2, because rows 0 and 3 are separators. It is not meaningful for
         * separator rows.
         */
        public int getItemInd(int position) {
            int ret = position-1;
            if (db.getFavItemsCount() > 0 && ret >= db.getFavItemsCount()) ret--;
            return ret;
        }

        @Override public int getCount() { return db.getItems().size() + (db.getFavItemsCount() > 0 ? 1 : 0) + (db.getHistItemsCount() > 0 ? 1 : 0); }
        /**
         * Returns -1 when there are no favorites, even though row 0 is then the history separator,
         * so dragging is only confined when favorites exist.
         */
        public int getFirstSeparatorPosition() { return db.getFavItemsCount() > 0 ? 0 : -1; }
        public int getSecondSeparatorPosition() { return db.getFavItemsCount() > 0 ? db.getFavItemsCount()+1 : -1; }
        @Override public FjParamsDb.SavedFjParam getItem(int position) { return db.getItems().get(getItemInd(position)); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Row 0 is always a separator; row F+1 is one only when favorites exist.
         */
        @Override public int getItemViewType(int position) { return position == 0 || (db.getFavItemsCount() > 0 && position == db.getFavItemsCount()+1) ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_ITEM; }
        @Override public boolean isEnabled(int position) { return getItemViewType(position) != VIEW_TYPE_SEPARATOR; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            if (type == VIEW_TYPE_SEPARATOR) {
                final TextView text;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fj_param_list_separator, parent, false);
                    text = (TextView) convertView.findViewById(R.id.text);
                    convertView.setTag(text);
                }
                else {
                    text = (TextView) convertView.getTag();
                }
                // Row 0 is labelled favorites only when favorites exist; every other separator is
                // labelled history.
                text.setText(position == 0 && db.getFavItemsCount() > 0 ? R.string.fj_params_favorite : R.string.fj_params_history);

            }
            else {
                FjParamRow p;
                if (convertView == null) {
                    convertView = p = new FjParamRow(getActivity());
                    p.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    p.setIFjParamRowCallbacks(this);
                }
                else {
                    p = (FjParamRow) convertView;
                }

                final int index = getItemInd(position);
                final FjParamsDb.SavedFjParam item = db.getItems().get(index);
                // The tag keeps the db index so the row's favorite callback can find its item.
                p.setTag(index);
                p.setSavedFjParam(item, index < db.getFavItemsCount());
                // The last history row and the last favorite get the bottom card background; other
                // rows get the center background with a divider.
                if (index+1 == db.getItems().size() || index+1 == db.getFavItemsCount())
                    p.setBackgroundResource(R.drawable.bg_card2_bottom);
                else
                    p.setBackgroundResource(R.drawable.bg_card2_center_wt_divider);

                // The drag handle shows only on favorites, and only when there are at least two to
                // reorder.
                p.setHandleVisible(index < db.getFavItemsCount() && db.getFavItemsCount() > 1);
            }

            return convertView;
        }

        @Override
        public void onFavoriteChange(FjParamRow fjParamRow, boolean favorite) {
            // The db index stored in getView; the list is redrawn because the item moves between
            // sections.
            final int index = (Integer) fjParamRow.getTag();
            if (favorite) db.addToFavorites(index);
            else db.removeFromFavorites(index);
            notifyDataSetChanged();
        }

        @Override
        public void onBtnFillClick(FjParamRow fjParamRow) {
            final FjParamsDb.SavedFjParam p = fjParamRow.getSavedFjParam();
            fillForm(p.getParam());
            gct.getCommonDb().setSelectedGroupId(p.getGroupId());
            // Unlike a row click, this only fills the form and scrolls to the top; it does not
            // start a search.
            list.smoothScrollToPosition(0);
            gct.gaSendEvent("ui_action", "FjParamFragment", "onBtnFillClick", 0L);
        }

        @Override
        public void drop(int from, int to) {
            // Drop positions are turned into db indexes before the move.
            db.move(getItemInd(from), getItemInd(to));
            notifyDataSetChanged();
        }

        @Override
        public void remove(int which) {
            db.removeAt(getItemInd(which));
            notifyDataSetChanged();
        }

    }

    /**
     * Drag controller bound to the row's handle view. Its constructor turns removal on, but
     * onActivityCreated turns it back off.
     */
    private class SectionController extends DragSortController {
        public SectionController(DragSortListView dslv) {
            super(dslv, R.id.handle, 0, 1);
            setRemoveEnabled(true);
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Keeps the floating row below the favorites separator and above the history separator, so
         * a favorite cannot leave its section. A separator scrolled off screen has no child view
         * and sets no bound on that side; a -1 position also yields no child.
         */
        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            final int first = list.getFirstVisiblePosition();
            int pos1 = adapter.getFirstSeparatorPosition(), pos2 = adapter.getSecondSeparatorPosition();
            if (pos1 >= 0) pos1 += list.getHeaderViewsCount();
            if (pos2 >= 0) pos2 += list.getHeaderViewsCount();
            View v1 = list.getChildAt(pos1-first);
            View v2 = list.getChildAt(pos2-first);


            if (v1 != null) {
                int limit = v1.getBottom();
                floatPoint.y = Math.max(floatPoint.y, limit);
            }
            if (v2 != null) {
                int limit = v2.getTop()-floatView.getHeight();
                floatPoint.y = Math.min(floatPoint.y, limit);
            }
        }

        @Override
        public int viewIdHitPosition(MotionEvent ev, int id) {
            // A drag starts only on an enabled adapter row; headers, footers, separators and
            // touches outside any row return INVALID_POSITION.
            final int touchPos = list.pointToPosition((int) ev.getX(), (int) ev.getY());
            final int numHeaders = list.getHeaderViewsCount(), numFooters = list.getFooterViewsCount();
            final int count = list.getCount();

            if (touchPos == AdapterView.INVALID_POSITION || touchPos < numHeaders || touchPos >= count - numFooters || !adapter.isEnabled(touchPos - numHeaders))
                return AdapterView.INVALID_POSITION;
            else
                return super.viewIdHitPosition(ev, id);
        }
    }

}
