/*
 * Shows the detail of one transit stop: a header with the stop name, optional line and direction
 * text, an optional map, and a list whose departures or arrivals come from a headless child
 * FdDeparturesCoreFragment. The current query lives in paramFragment, taken from the arguments or
 * from SavedState. executeFindPlace starts a batch task that loads the place description and, if a
 * direction id is set, the direction place. onTaskCompleted hands these to setResult, which stores
 * place and dir, builds the header, shows content and sets map markers. Menu actions and the date
 * picker build a new param and pass it through changeParam, which reloads the place only when the
 * stop changes.
 */
package com.bellenor.tt.transit.android.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTripDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehPathResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.BatchTaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.BatchTaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CommonClasses.LocWithZoom;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DateTimePickerDialog;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.style.Html;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import java.util.List;

public class FdDetailStopFragment extends BaseDetailFragmentListView implements TaskInterfaces.ITaskResultListener,
        DateTimePickerDialog.OnDateTimePickerDialogDoneListener, FdDeparturesCoreFragment.FdDeparturesCoreFragmentOwner {

    /**
     * Immutable input of the fragment: the departures query, the default camera location for the
     * empty map, and optional vehicle info. save writes the fields in the same order that the
     * ApiDataInput constructor reads them back, so a new field must go in the same place in both.
     */
    public static class FdDetailStopFragmentParam extends ApiParcelable {
        public static final ApiCreator<FdDetailStopFragmentParam> CREATOR
                = new ApiCreator<FdDetailStopFragmentParam>() {
            @Override
            public FdDetailStopFragmentParam create(ApiDataInput d) { return new FdDetailStopFragmentParam(d); }

            @Override
            public FdDetailStopFragmentParam[] newArray(int size) { return new FdDetailStopFragmentParam[size]; }
        };

        /**
         * Written with writeWithName and read back through readParcelableWithName plus a cast, so
         * no fixed creator is needed for the query object.
         */
        private final FdFindDeparturesParam param;
        private final LocWithZoom defLocWithZoom;
        /**
         * May be null; it is stored with writeOpt and read with readOptObject so that an absent
         * value survives the round trip.
         */
        private final VehInfo optVehInfo;

        public FdDetailStopFragmentParam(FdFindDeparturesParam param, LocWithZoom defLocWithZoom, VehInfo optVehInfo) {
            this.param = param;
            this.defLocWithZoom = defLocWithZoom;
            this.optVehInfo = optVehInfo;
        }

        /**
         * Reads param, defLocWithZoom and optVehInfo in the same order that save writes them.
         */
        public FdDetailStopFragmentParam(ApiDataInput d) {
            param = (FdFindDeparturesParam) d.readParcelableWithName();
            defLocWithZoom = d.readObject(LocWithZoom.CREATOR);
            optVehInfo = d.readOptObject(VehInfo.CREATOR);
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.writeWithName(param, flags);
            d.write(defLocWithZoom, flags);
            d.writeOpt(optVehInfo, flags);
        }

        public FdFindDeparturesParam getParam() {
            return param;
        }

        public LocWithZoom getDefLocWithZoom() {
            return defLocWithZoom;
        }

        public VehInfo getOptVehInfo() {
            return optVehInfo;
        }

        /**
         * Replaces only the query and keeps the camera location and vehicle info. Every menu or
         * time change builds its new param this way, so switching direction, time or arrivals
         * never loses the vehicle info.
         */
        public FdDetailStopFragmentParam clone(FdFindDeparturesParam param) {
            return new FdDetailStopFragmentParam(param, defLocWithZoom, optVehInfo);
        }
    }

    /**
     * Holds what onSaveInstanceState keeps: the current param, which can differ from the arguments
     * after changeParam, plus the loaded place and direction. Both places are optional, so a
     * fragment whose place has not loaded yet saves them as absent.
     */
    public static class SavedState extends ApiParcelable {
        public static final ApiCreator<SavedState> CREATOR
                = new ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataInput d) { return new SavedState(d); }

            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private final FdDetailStopFragmentParam param;
        private final IPlaceDesc place;
        private final IPlaceDesc dir;

        public SavedState(FdDetailStopFragmentParam param, IPlaceDesc place, IPlaceDesc dir) {
            this.param = param;
            this.place = place;
            this.dir = dir;
        }

        /**
         * Reads in the same order as save: param, then place, then dir. The last two are read as
         * optional named parcelables.
         */
        public SavedState(ApiDataInput d) {
            param = d.readObject(FdDetailStopFragmentParam.CREATOR);
            place = (IPlaceDesc) d.readOptParcelableWithName();
            dir = (IPlaceDesc) d.readOptParcelableWithName();
        }


        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(param, flags);
            d.writeOptWithName(place, flags);
            d.writeOptWithName(dir, flags);
        }

        public FdDetailStopFragmentParam getParam() {
            return param;
        }

        public IPlaceDesc getPlace() {
            return place;
        }

        public IPlaceDesc getDir() {
            return dir;
        }
    }

    /**
     * Describes the line shown in the header: its name and style, the stop id in each travel
     * direction, and the terminus name of each direction.
     */
    public static class VehInfo extends ApiParcelable {
        public static final ApiCreator<VehInfo> CREATOR
                = new ApiCreator<VehInfo>() {
            @Override
            public VehInfo create(ApiDataInput d) { return new VehInfo(d); }

            @Override
            public VehInfo[] newArray(int size) { return new VehInfo[size]; }
        };

        private final String name;
        private final TripNameStyle style;

        private final IGroupPoiId placeIdFw;
        private final IGroupPoiId placeIdBw;
        private final String dirFw;
        private final String dirBw;

        public VehInfo(String name, TripNameStyle style, IGroupPoiId placeIdFw, IGroupPoiId placeIdBw, String dirFw, String dirBw) {
            this.name = name;
            this.style = style;
            this.placeIdFw = placeIdFw;
            this.placeIdBw = placeIdBw;
            this.dirFw = dirFw;
            this.dirBw = dirBw;
        }

        /**
         * Only dirBw is read as an optional string while dirFw must be present. This matches
         * createVehInfo, which leaves dirBw null when the backward path has no stops.
         */
        public VehInfo(ApiDataInput d) {
            this.name = d.readString();
            this.style = d.readObject(TripNameStyle.CREATOR);
            this.placeIdFw = (IGroupPoiId) d.readOptParcelableWithName();
            this.placeIdBw = (IGroupPoiId) d.readOptParcelableWithName();
            this.dirFw = d.readString();
            this.dirBw = d.readOptString();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(name);
            d.write(style, flags);
            d.writeOptWithName(placeIdFw, flags);
            d.writeOptWithName(placeIdBw, flags);
            d.write(dirFw);
            d.writeOpt(dirBw);
        }

        public String getName() {
            return name;
        }

        public TripNameStyle getStyle() {
            return style;
        }

        public IGroupPoiId getPlaceIdFw() {
            return placeIdFw;
        }

        public IGroupPoiId getPlaceIdBw() {
            return placeIdBw;
        }

        public String getDirFw() {
            return dirFw;
        }

        public String getDirBw() {
            return dirBw;
        }
    }

    /**
     * Also used as the Bundle key under which onSaveInstanceState stores the SavedState.
     */
    public static final String FRAGMENT_TAG = FdDetailStopFragment.class.getName();

    /**
     * Tasks are started, checked and cancelled under this name together with fragmentTag, so each
     * fragment instance only sees its own find-place task.
     */
    private static final String TASK_BATCH_FIND_PLACE = "TASK_BATCH_FIND_PLACE";

    /**
     * Carried in the task's argument bundle so that onTaskCompleted knows whether this load should
     * call showContent.
     */
    private static final String BUNDLE_SHOW_CONTENT = "BUNDLE_SHOW_CONTENT";

    private String fragmentTag;
    private GlobalContext gct;
    private TaskFragment taskFragment;
    private DialogsFragment dialogsFragment;

    private FdDeparturesCoreFragment coreFragment;

    /**
     * The query currently shown. changeParam replaces it, and onSaveInstanceState saves it instead
     * of the arguments.
     */
    private FdDetailStopFragmentParam paramFragment;
    /**
     * Stays null until a find-place result arrives or is restored. onActivityCreated and
     * changeParam treat null as "not loaded yet".
     */
    private IPlaceDesc place;
    private IPlaceDesc dir;

    /**
     * Stores the param as a fragment argument. onActivityCreated reads it back only when there is
     * no saved state.
     */
    public static FdDetailStopFragment newInstance(FdDetailStopFragmentParam param) {
        FdDetailStopFragment res = new FdDetailStopFragment();
        FragmentUtils.setArgumentParcelable(res, param);
        return res;
    }

    /**
     * Takes the stop at vehStopDirInd in the chosen direction, then scans the opposite direction
     * for the first stop with the same getVehStopInd to fill the other direction's id. Example:
     * forFw true, the chosen stop has vehStopInd 7, and the backward list holds an entry with
     * vehStopInd 7, so that entry's id becomes placeIdBw. If nothing matches, that id stays null
     * and the opposite-direction menu item stays hidden. The forward list must not be empty
     * because its last stop gives dirFw, while an empty backward list gives a null dirBw.
     */
    public static VehInfo createVehInfo(GetVehPathResult vehPathResult, boolean forFw, int vehStopDirInd) {
        VehPathDir vdirFw = vehPathResult.getVehPath().getVehPathFw();
        VehPathDir vdirBw = vehPathResult.getVehPath().getVehPathBw();

        // vehStopDirInd must be a valid index into the chosen direction's stop list.
        VehStopDir stopDir = (forFw ? vdirFw : vdirBw).getVehStopDirs().get(vehStopDirInd);
        IGroupPoiId placeIdFw = forFw ? stopDir.getGroupPoi().getGroupPoiId() : null;
        IGroupPoiId placeIdBw = !forFw ? stopDir.getGroupPoi().getGroupPoiId() : null;

        List<VehStopDir> oppos = forFw ? vdirBw.getVehStopDirs() : vdirFw.getVehStopDirs();
        for (VehStopDir s : oppos) {
            if (s.getVehStopInd() == stopDir.getVehStopInd()) {
                if (forFw)
                    placeIdBw = s.getGroupPoi().getGroupPoiId();
                else
                    placeIdFw = s.getGroupPoi().getGroupPoiId();
                // Only the first stop with the same stop index is used.
                break;
            }
        }

        VehInfo res = new VehInfo(
                vehPathResult.getVehPath().getNameMap(),
                vehPathResult.getVehPath().getStyleMap(),
                placeIdFw, placeIdBw,
                vdirFw.getVehStopDirs().get(vdirFw.getVehStopDirs().size() - 1).getGroupPoi().getName(),
                vdirBw.getVehStopDirs().size() > 0 ? vdirBw.getVehStopDirs().get(vdirBw.getVehStopDirs().size() - 1).getGroupPoi().getName() : null);
        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tags the tasks of this instance. The two casts below require the activity to implement
        // both activity interfaces; otherwise they throw ClassCastException.
        fragmentTag = FragmentUtils.getTagNotNull(this);
        gct = GlobalContext.get(getActivity());
        taskFragment = ((TaskFragment.ITaskFragmentActivity) getActivity()).getTaskFragment();
        dialogsFragment = ((DialogsFragment.IDialogsFragmentActivity) getActivity()).getDialogsFragment();

        // Setup list view
        CustomListView list = getListView();
        // The same 12dp value is used for the side padding and for the height of the blank header
        // and footer.
        int dp12 = ViewUtils.getPixelsFromDp(getActivity(), 12);
        list.setDrawSelectorOnTop(true);
        list.setSelector(R.drawable.list_selector_card);
        list.setPadding(dp12, 0, dp12, 0);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        list.setHeaderDividersEnabled(false);
        list.setFooterDividersEnabled(false);

        // The vertical padding is 0, so these blank, non-selectable header and footer views give
        // the first and last list rows 12dp of space that scrolls with the list.
        View dumpHeader = new View(getActivity());
        dumpHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp12));
        list.addHeaderView(dumpHeader, null, false);

        View dumpFooter = new View(getActivity());
        dumpFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp12));
        list.addFooterView(dumpFooter, null, false);

        // Restore state/read from arguments
        if (savedInstanceState != null) {
            SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
            paramFragment = ss.getParam();
            if (ss.getPlace() != null)
                setResult(true, ss.getPlace(), ss.getDir(), true);
        } else {
            paramFragment = FragmentUtils.getArgumentParcelable(this);
        }

        // Execute tasks
        if (place == null && !taskFragment.containsTask(TASK_BATCH_FIND_PLACE, fragmentTag)) {
            executeFindPlace(true);
        }

        // Create children fragments
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child fragment is found by its tag and keeps its own state. Only a
        // newly created one gets the current param. It is added without a container view.
        coreFragment = (FdDeparturesCoreFragment) fm.findFragmentByTag(FdDeparturesCoreFragment.FRAGMENT_TAG);
        if (coreFragment == null) {
            coreFragment = FdDeparturesCoreFragment.newInstance();
            coreFragment.setParam(paramFragment.getParam(), true);
            fm.beginTransaction().add(coreFragment, FdDeparturesCoreFragment.FRAGMENT_TAG).commit();
        }

        // UI
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current param and the place and dir, which may still be null, so that
        // onActivityCreated can restore them without reloading.
        outState.putParcelable(FRAGMENT_TAG, new SavedState(paramFragment, place, dir));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fd_detail_stop_fragment_menu, menu);

        // Shows only the switch to the other mode. In arrivals mode show_arrs is hidden and
        // show_deps is shown; in departures mode it is the other way round.
        MenuItem itemHide = menu.findItem(paramFragment.getParam().getArrivals() ? R.id.show_arrs : R.id.show_deps);
        MenuItem itemVisible = menu.findItem(paramFragment.getParam().getArrivals() ? R.id.show_deps : R.id.show_arrs);
        itemHide.setVisible(false);
        itemHide.setEnabled(false);
        itemVisible.setVisible(true);
        itemVisible.setEnabled(true);

        // For any trip direction other than BACKWARDS the other stop is the backward one; for
        // BACKWARDS it is the forward one. The opposite-direction item appears only when vehicle
        // info exists and that stop id is not null.
        IGroupPoiId placeOtherDir = paramFragment.getOptVehInfo() == null ? null :
                (paramFragment.getParam().getVehStopDirId().getTripDir() != FdTripDir.BACKWARDS ?
                        paramFragment.getOptVehInfo().getPlaceIdBw() : paramFragment.getOptVehInfo().getPlaceIdFw());
        boolean linkToOtherDirVisible = placeOtherDir != null;

        MenuItem itemOppositeDir = menu.findItem(R.id.opposite_dir);
        itemOppositeDir.setVisible(linkToOtherDirVisible);
        itemOppositeDir.setEnabled(linkToOtherDirVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Repeats the menu's checks, so nothing changes when there is no vehicle info or no
        // opposite stop id, yet the click is still consumed.
        if (itemId == R.id.opposite_dir) {
            if (paramFragment.getOptVehInfo() != null) {
                FdTripDir oppositeTripDir = paramFragment.getParam().getVehStopDirId().getTripDir() != FdTripDir.BACKWARDS ? FdTripDir.BACKWARDS : FdTripDir.FORWARDS;
                IGroupPoiId opositePlaceId = oppositeTripDir == FdTripDir.FORWARDS ? paramFragment.getOptVehInfo().getPlaceIdFw() : paramFragment.getOptVehInfo().getPlaceIdBw();
                if (opositePlaceId != null) {
                    // Both the place id and the vehStopDirId change here, so changeParam reloads
                    // the place for the opposite stop.
                    FdFindDeparturesParam newParam = paramFragment.getParam().clone(gct.getFactory(), opositePlaceId, paramFragment.getParam().getVehStopDirId().clone(oppositeTripDir));
                    changeParam(paramFragment.clone(newParam));
                }
            }
            return true;
        } else if (itemId == R.id.show_arrs) {
            // Only the arrivals flag changes and the place ids stay the same, so changeParam skips
            // the reload and only updates the child fragment and the menu.
            changeParam(paramFragment.clone(paramFragment.getParam().clone(gct.getFactory(), true)));
            return true;
        } else if (itemId == R.id.show_deps) {
            changeParam(paramFragment.clone(paramFragment.getParam().clone(gct.getFactory(), false)));
            return true;
        } else if (itemId == R.id.change_time) {
            // The picker starts from the current query time. setTargetFragment routes its result
            // back to onDateTimePickerDialogDone, and it is shown on this fragment's own
            // FragmentManager.
            DateTimePickerDialog ddFragment = DateTimePickerDialog.newInstance(getString(R.string.prompt_date_time),
                    paramFragment.getParam().getStartDateTime(), !paramFragment.getParam().getArrivals(), true);
            ddFragment.setTargetFragment(this, 0);
            ddFragment.show(getFragmentManager(), DateTimePickerDialog.FRAGMENT_TAG);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTaskCompleted(String taskName, ITaskResult taskResult, Bundle bundle) {
        // executeFindPlace always puts the place request first and adds the direction request
        // second only when a dirId exists, so index 0 is the place and index 1, if present, is the
        // direction. Any invalid result, whether of the batch or of a single entry, ends in
        // showErrorMsgAndExit.
        if (taskName.equals(TASK_BATCH_FIND_PLACE)) {
            BatchTaskResult resBatch = (BatchTaskResult) taskResult;
            if (!resBatch.isValidResult()) {
                dialogsFragment.showErrorMsgAndExit(resBatch);
                return;
            }

            GetPlaceDescResult resPlace = (GetPlaceDescResult) resBatch.getResults().get(0);
            if (!resPlace.isValidResult()) {
                dialogsFragment.showErrorMsgAndExit(resPlace);
                return;
            }

            IPlaceDesc dir = null;
            if (resBatch.getResults().size() > 1) {
                GetPlaceDescResult resDir = (GetPlaceDescResult) resBatch.getResults().get(1);
                if (!resDir.isValidResult()) {
                    dialogsFragment.showErrorMsgAndExit(resDir);
                    return;
                }

                dir = resDir.getPlaceDesc();
            }

            // showContent is true only for the first load, from onActivityCreated or restarted by
            // changeParam. A reload of an already loaded place passes false.
            setResult(false, resPlace.getPlaceDesc(), dir, bundle.getBoolean(BUNDLE_SHOW_CONTENT));
        } else {
            // Only TASK_BATCH_FIND_PLACE is ever started by this fragment, so any other name is
            // unexpected.
            throw new RuntimeException("Not implemented");
        }
    }

    @Override
    public BaseDetailMapFragment onCreateEmptyMapFragment(int screenState) {
        // The empty map is centred on the default camera position carried in the param.
        return FdDetailMapFragment.newInstance(isSinglePaneMode(), isPreviewMode(),
                paramFragment.getDefLocWithZoom().getCameraPosition(), screenState);
    }

    @Override
    public void onDateTimePickerDialogDone(DateTime newDateTime, boolean isInTheFuture, boolean cancelled) {
        if (!cancelled) {
            // Passes the picked time and the negated isInTheFuture flag into the query. A
            // cancelled dialog leaves everything as it is.
            FdFindDeparturesParam newParam = paramFragment.getParam().clone(gct.getFactory(), newDateTime, !isInTheFuture);
            changeParam(paramFragment.clone(newParam));
        }
    }

    @Override
    public void onMapDelayedCreated() {
        // Rebuilds the header in its large form, now that a map exists, and sets the place
        // markers. It expects place to be set, since setupHeader reads its name.
        super.onMapDelayedCreated();

        setupHeader(place, dir, true, true);
        ((FdDetailMapFragment) getMapFragment()).setPlace(place, paramFragment.getParam().getCurrentLocPoint(), false, false);
    }

    @Override
    public BaseMapFragment getOptMapFragment() {
        return getMapFragment();
    }

    @Override
    public void setLoadingViewVisible(boolean progressVisible, CharSequence optText) {
        // Shows the loading view in place of the scroll content, with an optional progress bar and
        // text. setLoadingViewGone switches the same two views back.
        getScrollContentFrame().setVisibility(View.GONE);
        getLoadingViewContent().setVisibility(View.VISIBLE);

        getLoadingViewContent().setProgresBarVisible(progressVisible);
        getLoadingViewContent().setText(optText);
    }

    @Override
    public void setLoadingViewGone() {
        getScrollContentFrame().setVisibility(View.VISIBLE);
        getLoadingViewContent().setVisibility(View.GONE);
    }

    /**
     * Stores place and dir first so that later calls, such as onSaveInstanceState or
     * onMapDelayedCreated, see the new values. The header is large only when the map can be shown,
     * the screen is single-pane, and either the map-in-header preference is on or a map already
     * exists. Example: single-pane, preference off, no map yet gives a small header with a
     * show-map button.
     */
    private void setResult(boolean restoringState, IPlaceDesc place, IPlaceDesc dir, boolean showContent) {
        this.place = place;
        this.dir = dir;

        boolean canShowMap = canShowMap(place);

        setupHeader(place, dir, canShowMap && (isSinglePaneMode() && (gct.getSharedPrefDb().getMapInHeader() || getMapFragment() != null)), canShowMap);

        // Only the first load passes true. A reload keeps the content that is already visible.
        if (showContent)
            showContent(restoringState, canShowMap);

        // place (markers) on the map
        if (canShowMap && getMapFragment() != null) {
            ((FdDetailMapFragment) getMapFragment()).setPlace(place, paramFragment.getParam().getCurrentLocPoint(), false, true);
        }
    }

    /**
     * Does nothing when the new param equals the current one. Any pending find-place task is
     * cancelled first so a stale result cannot overwrite the new stop. The place is reloaded when
     * it has not been loaded yet or the place, direction or vehicle stop direction changes. A time or arrivals change only
     * updates the core fragment, and place and dir keep their old values.
     */
    private void changeParam(FdDetailStopFragmentParam newParam) {
        if (!paramFragment.equals(newParam)) {
            taskFragment.cancelTask(TASK_BATCH_FIND_PLACE, fragmentTag);
            // The old param is kept so its ids can be compared after paramFragment has been
            // replaced.
            FdDetailStopFragmentParam oldParam = paramFragment;
            paramFragment = newParam;
            if (place == null || !EqualsUtils.equalsCheckNull(oldParam.getParam().getPlaceId(), newParam.getParam().getPlaceId()) ||
                    !EqualsUtils.equalsCheckNull(oldParam.getParam().getDirId(), newParam.getParam().getDirId()) ||
                    !EqualsUtils.equalsCheckNull(oldParam.getParam().getVehStopDirId(), newParam.getParam().getVehStopDirId())) {
                // Content is shown only if no place has loaded yet. Otherwise the old header stays
                // until the new result replaces it.
                executeFindPlace(place == null);
            }

            // The child fragment always gets the new param, whether or not the place is reloaded.
            coreFragment.setParam(newParam.getParam(), true);

            // Makes onCreateOptionsMenu run again, so the mode toggle and the opposite-direction
            // item match the new param.
            getSherlockActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Builds one or two place-description requests in the query's group, relative to the current
     * location. The place request always comes first, which onTaskCompleted relies on.
     */
    private void executeFindPlace(boolean showContent) {
        FdFindDeparturesParam param = paramFragment.getParam();

        GetPlaceDescParam paramPlace = gct.getFactory().createGetPlaceDescParam(param.getFdAlgId().getGroupId(), param.getPlaceId(), param.getCurrentLocPoint());
        BatchTaskParam paramBatch = paramFragment.getParam().getDirId() == null ? new BatchTaskParam(ImmutableList.of(paramPlace)) :
                new BatchTaskParam(ImmutableList.of(paramPlace, gct.getFactory().createGetPlaceDescParam(param.getFdAlgId().getGroupId(), param.getDirId(), param.getCurrentLocPoint())));
        Bundle args = new Bundle();
        // The flag goes back to onTaskCompleted in the bundle, because the result may arrive after
        // this call has returned.
        args.putBoolean(BUNDLE_SHOW_CONTENT, showContent);
        taskFragment.executeTask(TASK_BATCH_FIND_PLACE, paramBatch, args, fragmentTag);
    }

    /**
     * Returns false when the place location, resolved against the current point, is
     * LocPoint.INVALID, or when Google Play services does not report SUCCESS. In either case no
     * markers are set, and setupHeader never uses the large form.
     */
    private boolean canShowMap(IPlaceDesc place) {
        // invalid locations are not displayed on the map as well
        return !LocPoint.INVALID.equals(place.getLocPoint(paramFragment.getParam().getCurrentLocPoint()))
                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    private void setupHeader(final IPlaceDesc place, IPlaceDesc dir, boolean large, boolean showMapButton) {
        // Clearing the frame first makes repeated calls replace the header rather than stack
        // copies. The inflated layout is attached to the frame.
        getHeaderFrame().removeAllViews();
        getHeaderFrame().setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        View header = LayoutInflater.from(getActivity()).inflate(large ? R.layout.fd_detail_header : R.layout.fd_detail_header_small, getHeaderFrame());

        TextView text1 = (TextView) header.findViewById(R.id.text1);
        TextView text2 = (TextView) header.findViewById(R.id.text2);

        text1.setText(place.getName(gct));
        String text2String = "";

        Html.ImageGetter imgGetter = null;

        // An arrow image comes before the direction text whenever there is vehicle info or a
        // direction. The ImageGetter returns this same drawable for any source, and its bounds are
        // taller than the bitmap by a dp7 offset.
        if (paramFragment.getOptVehInfo() != null || dir != null) {
            text2String += "<img src=\"arrow\"/>" + CustomHtml.getHardSpaces2(2);
            final BitmapDrawable img = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow_right).mutate();
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() + getResources().getDimensionPixelOffset(R.dimen.dp7));
            img.setGravity(Gravity.CENTER_VERTICAL);

            imgGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    return img;
                }
            };
        }

        // With vehicle info the text is the styled line name, a line break, the arrow, and the
        // terminus in bold tertiary colour. The backward terminus is used only when vehStopDirId
        // is non-null and BACKWARDS; otherwise it is the forward terminus. The style getter
        // returns the vehicle style for every tag.
        if (paramFragment.getOptVehInfo() != null) {
            text2String = CustomHtml.getPrimTripNameStyleTag(paramFragment.getOptVehInfo().getName(), 0, false, "")
                    + "<BR />" + text2String
                    + CustomHtml.getFontColorTag(CustomHtml.getBoldTag(
                    (paramFragment.getParam().getVehStopDirId() != null && paramFragment.getParam().getVehStopDirId().getTripDir() == FdTripDir.BACKWARDS) ?
                            paramFragment.getOptVehInfo().getDirBw() : paramFragment.getOptVehInfo().getDirFw()), getResources().getColor(R.color.text_tertiary));

            text2.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), text2String, imgGetter, new CustomHtml.TripNameStyleGetter() {
                @Override
                public TripNameStyle getTripNameStyle(int tag) {
                    return paramFragment.getOptVehInfo().getStyle();
                }
            }));
        } else {
            // Without vehicle info the text is the optional direction name, then either an empty
            // styled tag using the place's own getTns, or the vehicle list, whose tags must be
            // indexes into getPoiVehicles.
            if (dir != null) {
                text2String += CustomHtml.getFontColorTag(CustomHtml.getBoldTag(dir.getName(gct)), getResources().getColor(R.color.text_tertiary));
                text2String += "<BR />";
            }

            if (place.getPoiVehicles().size() == 0) {
                text2String += CustomHtml.getPrimTripNameStyleTag("", 0, false, "") + " <BR />" + place.getDesc(gct);

                text2.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), text2String, imgGetter, place.getTns(gct)));
            } else {
                text2String += CustomHtml.getPoiVehiclesHtml(place.getPoiVehicles()) + "<BR />" + place.getDesc(gct);

                text2.setText(CustomHtml.fromHtmlWithCustomSpans(getActivity(), text2String, imgGetter, new CustomHtml.TripNameStyleGetter() {
                    @Override
                    public TripNameStyle getTripNameStyle(int tag) {
                        return place.getPoiVehicles().get(tag).getStyle();
                    }
                }));
            }
        }

        // Only the small header has a map button. Clicking it makes the button INVISIBLE, so it
        // keeps its layout space, and creates the map. When the map cannot be shown, or the screen
        // is not single-pane, the button is removed with GONE.
        if (!large) {
            final Button btnShowMap = (Button) header.findViewById(R.id.btn_show_map);

            if (showMapButton && isSinglePaneMode()) {
                ((LinearLayout) header.findViewById(R.id.buttons_panel)).setGravity(Gravity.TOP);

                btnShowMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnShowMap.setVisibility(View.INVISIBLE);
                        createAndShowMap();
                    }
                });
            } else {
                btnShowMap.setVisibility(View.GONE);
            }
        }
    }
}
