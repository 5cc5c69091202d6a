/*
 * Hosts a search box in the action bar that autocompletes places and hands the chosen place to a
 * listener. Typing runs the adapter's filter, which builds a suggestions request on the filter's
 * worker thread, pages through its results, and records the last result for later checks. When the
 * local results run out, the Google place autocomplete web service can add predictions through the
 * shared task fragment. A Google place that has no location first goes through a detail task
 * before it is selected or saved as a user place. Row buttons save or remove user places, and a
 * user-places receiver re-runs the filter when the set changes.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterWithPaging;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.dialog.DialogsFragment;
import com.bellenor.tt.cg.an.lib.dialog.ProgressDialog;
import com.bellenor.tt.cg.an.lib.location.CustomLocationListener;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.dialog.NameUserPlaceCandidateDialog;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.view.SearchView;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class AcFragment extends SherlockFragment implements DialogsFragment.RecognizedTextSetter, TaskInterfaces.ITaskResultListener,
		ProgressDialog.OnProgressDialogCancel, NameUserPlaceCandidateDialog.OnNameUserPlaceCandidateDialogDone {
	/**
	 * Also serves as the bundle key for SavedState in onSaveInstanceState and onActivityCreated.
	 */
	public static final String FRAGMENT_TAG = AcFragment.class.getName();

	// set in onActivityCreated()
	private GlobalContext gct;
	private AcFragmentParam param;
	/**
	 * Passed unchanged into every suggestions request the filter builds.
	 */
	private ImmutableList<String> ttIdentsWithPriority;
	private Adapter adapter;
	/**
	 * Gates every Google autocomplete request. It starts from a resource default or the saved
	 * state, and tapping the load-Google row sets it to true.
	 */
	private boolean canLoadGoogleAc = false;
	/**
	 * Null when Google autocomplete is disabled in shared prefs; each Google call site checks it
	 * with TextUtils.isEmpty first.
	 */
	private String optGoogleApiKey;
	/**
	 * When valid, this fixed point replaces the filter's current location as the bias in Google
	 * autocomplete requests.
	 */
	private LocPoint googleAcLocBiasingLocPoint;
	/**
	 * -1 when biasing is off, which is also what the request receives for any non-positive radius.
	 */
	private int googleAcLocBiasingRadius;
	/**
	 * Null on first creation; otherwise holds the text and flag saved before recreation.
	 */
	private AcFragment.SavedState savedState;

    /**
     * Owner tag for taskFragment calls, so that task results and cancels reach this instance.
     */
    private String fragmentTag;

	/**
	 * Null when no detail request is showing progress; set to null again on cancel.
	 */
	private ProgressDialog progressDialog;
	private final static String DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS = "DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS";

	private SearchView searchView;
	private MenuItem itemSearchView;
	private com.bellenor.tt.transit.android.dialog.DialogsFragment dialogsFragment;
	private TaskFragment taskFragment;
	/**
	 * Sends each network location fix to the adapter's filter, where it becomes the location of
	 * the next request.
	 */
	private CustomLocationListener networkLocListener;

	/**
	 * Task ids that onTaskCompleted dispatches on; any other id throws.
	 */
	private final static String TASK_GOOGLE_PLACE_AUTOCOMPLETE = "TASK_GOOGLE_PLACE_AUTOCOMPLETE";
	private final static String TASK_GOOGLE_PLACE_DETAIL = "TASK_GOOGLE_PLACE_DETAIL";

	/**
	 * Bundle keys carried with a task and returned unchanged in onTaskCompleted.
	 */
	private final static String BUNDLE_ADD_TO_USER_PLACES = "BUNDLE_ADD_TO_USER_PLACES";
	private final static String BUNDLE_GOOGLE_AC_PLACE = "BUNDLE_GOOGLE_AC_PLACE";
	private final static String BUNDLE_SET_ITEMS = "BUNDLE_SET_ITEMS";

	///////////////////////////////////////////////////////////////////////////////////////////
	// ON

	public static AcFragment newInstance(AcFragment.AcFragmentParam param)
    {
        // The param is stored as a parcelable argument so it survives recreation;
        // onActivityCreated reads it back.
        return FragmentUtils.setArgumentParcelable(new AcFragment(), param);
    }

	/**
	 * The host activity must implement both ITaskFragmentActivity and IDialogsFragmentActivity, or
	 * the casts below throw ClassCastException.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		gct = GlobalContext.get(getActivity());
		taskFragment = ((TaskFragment.ITaskFragmentActivity)getActivity()).getTaskFragment();
		fragmentTag = FragmentUtils.getTagNotNull(this);

		param = (AcFragmentParam)FragmentUtils.getArgumentParcelable(this);
		ttIdentsWithPriority = gct.getCommonDb().getTtIdentsWithPriority();
		dialogsFragment = ((com.bellenor.tt.transit.android.dialog.DialogsFragment.IDialogsFragmentActivity)getActivity()).getDialogsFragment();
		// Must come after gct and param are set: the AcFilter created inside the adapter uses both
		// in a field initializer to build its AcAlgId.
		adapter = new Adapter(getActivity());

		// google ac
		optGoogleApiKey = gct.getSharedPrefDb().getGoogleAcEnabled() ? gct.getCommonDb().getGoogleApiKey() : null;

		// A positive resource radius turns on fixed biasing around the default coordinates, given
		// as E6 integers. Otherwise the point is INVALID and the radius is -1, so requests fall
		// back to the filter's current location.
		if (getResources().getInteger(R.integer.ac_fragment_loc_biasing_radius) > 0) {
			googleAcLocBiasingLocPoint = new LocPoint(getResources().getInteger(R.integer.def_lat_e6), getResources().getInteger(R.integer.def_lng_e6));
			googleAcLocBiasingRadius = getResources().getInteger(R.integer.ac_fragment_loc_biasing_radius);
		} else {
			googleAcLocBiasingLocPoint = LocPoint.INVALID;
			googleAcLocBiasingRadius = -1;
		}

		// location manager
		networkLocListener = CustomLocationListener.createNetworkContinuous(getActivity(), 30);
		// Only updates the filter's location; suggestions already shown are not refreshed until
		// the next filtering.
		networkLocListener.setICustomLocListCallbacks(new CustomLocationListener.CustomLocListCallbacks() {
			@Override
			public void onLocPointChanged(LocPoint locPoint) {
				adapter.setCurrentLocPoint(locPoint);
			}});

		// After recreation the progress dialog may still be attached; finding it by tag lets the
		// detail result dismiss it.
		progressDialog = (ProgressDialog)getFragmentManager().findFragmentByTag(ProgressDialog.DEFAULT_FRAGMENT_TAG);

		savedState = (savedInstanceState != null)
			? (AcFragment.SavedState)savedInstanceState.getParcelable(FRAGMENT_TAG)
			: null;

		// A saved flag takes precedence over the resource default, so an earlier tap on the
		// load-Google row survives rotation.
		canLoadGoogleAc = savedState != null ? savedState.getCanLoadGoogleAc() :
			getResources().getBoolean(R.bool.ac_fragment_can_load_google_ac);

		// FRAGMENT
		setHasOptionsMenu(true);
	}

	/**
	 * Wires the search action view to the adapter. Collapsing the action view removes this
	 * fragment, so closing the search closes the whole screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ac_fragment_menu, menu);

		itemSearchView = menu.findItem(R.id.search_view);
		itemSearchView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (searchView != null) searchView.openKeyboard();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (searchView != null) searchView.closeKeyboard();
				FragmentManager fm = AcFragment.this.getFragmentManager();
				// Collapse is the only exit path, so the fragment removes itself here.
				fm.beginTransaction().remove(AcFragment.this).commit();
				return true;
			}

		});

		searchView = (SearchView) itemSearchView.getActionView().findViewById(R.id.search_view);
		searchView.setSearchViewListener(new SearchView.SearchViewListener() {
			@Override
			public void onVoiceBtnClick() {
				dialogsFragment.showSpeechRecognitionActivity(getString(R.string.talk), FragmentUtils.getTagNotNull(AcFragment.this));
			}

			@Override
			public void onItemSelected(Object item, int position) {
				// The load-Google row sets canLoadGoogleAc and appends Google predictions for the
				// last local text (setItems false). notifyDataSetChanged redraws the loading row:
				// isLoadGoogleAcItem is now false, so the row shows a spinner instead of the
				// prompt. The posted runnable then reopens the dropdown and sets the last text
				// again.
				if (adapter.isLoadGoogleAcItem(position)) {
					canLoadGoogleAc = true;
					final CmnAutocomplete.AcGetSuggestionsResult lastResult = adapter.getFilter().getLastResult();
					if (lastResult != null)
						adapter.executeGooglePlaceAutocomplete(lastResult, false, optGoogleApiKey);
					adapter.notifyDataSetChanged();
					if (lastResult != null) {
						searchView.post(new Runnable() { @Override public void run() {
							searchView.showDropDown();
							searchView.setText(lastResult.getParam().getText());
						}});
					}
				}
				else AcFragment.this.onAcFragmentItemSelected(((CmnAutocomplete.AcSuggestion) item).getPlaceDesc(), param.getData());
			}
		});

		// Restores the typed text after recreation; empty on first creation.
		searchView.setText(savedState != null ? savedState.getText() : "");
		searchView.setAdapter(adapter);
		searchView.setHint(param.getHint());
		// Expands at once so the fragment opens straight into search; the expand listener then
		// opens the keyboard.
		itemSearchView.expandActionView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Location updates and user-place change events are received only between onResume and
		// onPause.
		networkLocListener.startListening();
		onUserPlacesChangedReceiver.register(getActivity());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		networkLocListener.stopListening();
		onUserPlacesChangedReceiver.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the current text and Google flag under FRAGMENT_TAG; onActivityCreated restores
		// them.
		outState.putParcelable(FRAGMENT_TAG, new AcFragment.SavedState(searchView.getText().toString(), canLoadGoogleAc));
	}

	@Override
	public void onRecognizedText(String text){
		// Speech recognition results replace the search text, which runs the filter again.
		if (searchView != null) searchView.setText(text);
	}

	/**
	 * Applies Google autocomplete predictions to the list, or completes a place-detail lookup.
	 */
	@Override
	public void onTaskCompleted(String id, TaskInterfaces.ITaskResult result, Bundle bundle) {
		if (id.equals(TASK_GOOGLE_PLACE_AUTOCOMPLETE)) {
			WsGoogleApis.GooglePlaceAutocompleteResult res = (WsGoogleApis.GooglePlaceAutocompleteResult)result;

			CmnAutocomplete.AcGetSuggestionsResult lastResult = adapter.getFilter().getLastResult();
			// Drops stale predictions: they apply only if the last local result still has the same
			// text as the request input and has no more local pages.
			if (lastResult != null && lastResult.getParam().getText().equals(res.getParam().getInput()) && !lastResult.getMoreResults()) {
				// An invalid response counts as no predictions, so the list is still set or
				// appended and paging ends.
				ImmutableList<WsGoogleApis.GooglePrediction> predictions = res.isValidResult() ? res.getPredictions() : ImmutableList.<WsGoogleApis.GooglePrediction>of();
				ImmutableList.Builder<CmnAutocomplete.AcSuggestion> b = ImmutableList.builder();

				HashMap<String, CustomPlaces.GoogleAcPlace> map = new HashMap<String, CustomPlaces.GoogleAcPlace>();
				// True when Google was queried directly because the first local page came back
				// empty (replace the list). False when predictions are appended after local
				// results.
				boolean setItems = bundle.getBoolean(BUNDLE_SET_ITEMS);
				if (!setItems) {
					// Collects Google places already listed, including user places whose original
					// place is a Google place, keyed as name|desc|id. A prediction with the same
					// key as a listed row, for example one already saved as a user place, is
					// skipped below.
					for (int i = 0; i < adapter.getItemsCount(); i++) {
						CmnAutocomplete.AcSuggestion suggestion = adapter.getItem(i);
						CmnPlaces.IPlaceDesc place = suggestion.getPlaceDesc();

						CustomPlaces.GoogleAcPlace p = null;
						if (place instanceof CustomPlaces.GoogleAcPlace) p = (CustomPlaces.GoogleAcPlace)place;
						else if (place instanceof CustomPlaces.IUserPlace
							&& ((CustomPlaces.IUserPlace)place).getOrigPlace() instanceof CustomPlaces.GoogleAcPlace) p = (CustomPlaces.GoogleAcPlace)((CustomPlaces.IUserPlace)place).getOrigPlace();

						if (p != null) map.put(p.getName() + "|" + p.getDesc() + "|" + p.getId(), p);
					}
				}

				PlacesDb db = gct.getPlacesDb();
				for (WsGoogleApis.GooglePrediction pred : predictions) {
					CustomPlaces.GoogleAcPlace p = CustomPlaces.GoogleAcPlace.create(pred);

					if (!map.containsKey(p.getName() + "|" + p.getDesc() + "|" + p.getId())) {
						// When the places database returns a replacement for the prediction, the
						// suggestion is built from that object instead.
						CmnPlaces.ICustomPlace fixed = db.tryFixUserPlace(p);
						b.add(createAcSuggestion((fixed != null) ? fixed : p, gct));
					}
				}

				if (setItems) {
					 // Google results are stored as the page after the last local page (page 0
					 // becomes 1). hasMore is false, so paging stops here.
					 adapter.setItems(b.build(), lastResult.getParam().getPageInd() + 1, false);
				}
				else { // append
					adapter.addItems(b.build(), lastResult.getParam().getPageInd() + 1, false);
				}
			}
		}
		else if (id.equals(TASK_GOOGLE_PLACE_DETAIL)) {
			// The dialog is dismissed before the result is checked, so a failure also closes it.
			if (progressDialog != null) progressDialog.dismiss();

			WsGoogleApis.GooglePlaceDetailResult res = (WsGoogleApis.GooglePlaceDetailResult)result;
			if (res.isValidResult()) {
				CustomPlaces.GoogleAcPlace place = (CustomPlaces.GoogleAcPlace)bundle.getParcelable(BUNDLE_GOOGLE_AC_PLACE);
				// The place stored at request time, copied with the location from the detail
				// response.
				place = place.clone(res.getLocation());

				// The same detail task serves both flows; the bundle flag chooses between saving
				// and selecting.
				if (bundle.getBoolean(BUNDLE_ADD_TO_USER_PLACES)) onTryNameUserPlaceCandidateDialog(place);
				else onAcFragmentItemSelected(place, param.getData());
			}
			else {
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}

		}
		else throw new RuntimeException("Not implemented");
	}

	@Override
	public void onProgressDialogCancel(String id, Bundle bundle) {
		if (id.equals(DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS)) {
			progressDialog = null;
			taskFragment.cancelTask(TASK_GOOGLE_PLACE_DETAIL, fragmentTag);
		}
		else throw new RuntimeException("Not implemented");
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC

	public void onTryNameUserPlaceCandidateDialog(CustomPlaces.IUserPlaceCandidate userPlaceCandidate) {
		// A Google place without a valid location needs a detail lookup first. The result calls
		// back here with a located place, which reaches the naming dialog. With no API key,
		// nothing happens.
		if (userPlaceCandidate instanceof CustomPlaces.GoogleAcPlace && !userPlaceCandidate.getLocPoint().isValid()) {
			if (!TextUtils.isEmpty(optGoogleApiKey))
				executeGooglePlaceDetailTask((CustomPlaces.GoogleAcPlace)userPlaceCandidate, true, optGoogleApiKey);
		}
		else {
			NameUserPlaceCandidateDialog dialog = NameUserPlaceCandidateDialog.newInstance(userPlaceCandidate);
			// Makes the dialog report back through onNameUserPlaceCandidateDialogDone.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), NameUserPlaceCandidateDialog.FRAGMENT_TAG);
		}
	}

	@Override
	public void onNameUserPlaceCandidateDialogDone(boolean canceled, CustomPlaces.IUserPlaceCandidate place, String name, String desc)
	{
		// The dropdown is shown again whether or not the dialog was cancelled.
		if (!canceled) gct.getPlacesDb().addUserPlace(place, name, desc);
		if (searchView != null) searchView.showDropDown();
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// LISTENERY

	public static interface OnAcFragmentItemSelectedListener
	{
		/**
		 * Receives the selected place with the opaque data from AcFragmentParam.
		 */
		public void onAcFragmentItemSelected(CmnPlaces.IPlaceDesc place, ApiBase.IApiParcelable data);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// METHODS

	public void onAcFragmentItemSelected(CmnPlaces.IPlaceDesc place, ApiBase.IApiParcelable data)
	{
		// if GoogleAcPlace with invalid loc point, execute detail task to get the location
		if (place instanceof CustomPlaces.GoogleAcPlace && ((CustomPlaces.GoogleAcPlace)place).getLocPoint().equals(LocPoint.INVALID)) {
			// With no API key, selecting such a place does nothing and the search stays open.
			if (!TextUtils.isEmpty(optGoogleApiKey)) {
				executeGooglePlaceDetailTask((CustomPlaces.GoogleAcPlace)place, false, optGoogleApiKey);
			}
		}
		else {
			OnAcFragmentItemSelectedListener listener;
			// A set target fragment must implement the listener or the cast throws. Otherwise the
			// activity is used if it implements it. With neither, the method returns and the
			// fragment stays open.
			if (getTargetFragment() != null)  listener = (OnAcFragmentItemSelectedListener)getTargetFragment();
			else if (getActivity() instanceof OnAcFragmentItemSelectedListener) listener = (OnAcFragmentItemSelectedListener)getActivity();
			else return;

			listener.onAcFragmentItemSelected(place, data);

			// Closes the search and removes the fragment once the listener has the place.
			itemSearchView.collapseActionView();
			getFragmentManager().beginTransaction().remove(AcFragment.this).commit();
		}
	}

	/**
	 * Shows a cancelable progress dialog targeted at this fragment. It bundles the original place
	 * and the save flag so onTaskCompleted can rebuild the place and choose the flow.
	 */
	private void executeGooglePlaceDetailTask(CustomPlaces.GoogleAcPlace place, boolean addPlaceToUserPlaces, String optGoogleApiKey)
	{
		progressDialog =
			ProgressDialog.show(getFragmentManager(), progressDialog, null, DIALOG_ID_GOOGLE_PLACE_DETAIL_PROGRESS,
				getString(R.string.google_getting_place_loc_progress), true, true, null);
		progressDialog.setTargetFragment(this, 0);

		WsGoogleApis.GooglePlaceDetailParam p =
			new WsGoogleApis.GooglePlaceDetailParam(optGoogleApiKey, place.getReference());

		Bundle b = new Bundle();
		b.putParcelable(BUNDLE_GOOGLE_AC_PLACE, place); // stavajici
		b.putBoolean(BUNDLE_ADD_TO_USER_PLACES, addPlaceToUserPlaces);

		taskFragment.executeTask(TASK_GOOGLE_PLACE_DETAIL, p, b, fragmentTag);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// STATIC

	private static CmnAutocomplete.AcSuggestion createAcSuggestion(CmnPlaces.IPlaceDesc place, GlobalContext gct) {
		// Name and description are resolved once through gct and stored in the suggestion.
		CmnAutocomplete.AcSuggestion s = new CmnAutocomplete.AcSuggestion(place, place.getName(gct), place.getDesc(gct));
		return s;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// CLASSES

	public static class AcFragmentParam extends ApiBase.ApiParcelable
	{
		/**
		 * Rebuilds params from ApiDataIO input, for example when fragment arguments are restored.
		 */
		public static final ApiBase.ApiCreator<AcFragmentParam> CREATOR = new ApiBase.ApiCreator<AcFragmentParam>() {
			public AcFragmentParam create(ApiDataIO.ApiDataInput input) { return new AcFragmentParam(input); }
			public AcFragmentParam[] newArray(int size) { return new AcFragmentParam[size]; } };

		/**
		 * Used to build the filter's AcAlgId, both at start and after user places change.
		 */
		private final CmnPlaces.IPlaceId optOppositePlaceId;
		private final String hint;
		/**
		 * Passed into each suggestions request.
		 */
		private final boolean priorityForNearbyPois;
		/**
		 * Not read here; handed as-is to the item-selected listener.
		 */
		private final ApiBase.IApiParcelable data;

		public AcFragmentParam(CmnPlaces.IPlaceId optOppositePlaceId, String hint, boolean priorityForNearbyPois, ApiBase.IApiParcelable data) {
			this.optOppositePlaceId = optOppositePlaceId;
			this.hint = hint;
			this.priorityForNearbyPois = priorityForNearbyPois;
			this.data = data;
		}

		/**
		 * Reads fields in the same order that save writes them; the two must stay aligned.
		 */
		public AcFragmentParam(ApiDataIO.ApiDataInput input) {
			optOppositePlaceId = (CmnPlaces.IPlaceId)input.readOptParcelableWithName();
			hint = input.readString();
			priorityForNearbyPois = input.readBoolean();
			data = input.readOptParcelableWithName();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.writeOptWithName(optOppositePlaceId, flags);
			output.write(hint);
			output.write(priorityForNearbyPois);
			output.writeOptWithName(data, flags);
		}

		public CmnPlaces.IPlaceId getOptOppositePlaceId() { return optOppositePlaceId; }
		public String getHint() { return hint; }
		public boolean getPriorityForNearbyPois() { return priorityForNearbyPois; }
		public ApiBase.IApiParcelable getData() { return data; }
	}

	/**
	 * Holds the search text and Google flag across instance-state saves.
	 */
	public static class SavedState extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<AcFragment.SavedState> CREATOR = new ApiBase.ApiCreator<AcFragment.SavedState>() {
			public AcFragment.SavedState create(ApiDataIO.ApiDataInput input) {
				return new AcFragment.SavedState(input); }
			public AcFragment.SavedState[] newArray(int size) { return new AcFragment.SavedState[size]; } };

		private final String text;
		private final boolean canLoadGoogleAc;

		public SavedState(String text, boolean canLoadGoogleAc) {
			this.text = text;
			this.canLoadGoogleAc = canLoadGoogleAc;
		}

		/**
		 * Read order must match save.
		 */
		public SavedState(ApiDataIO.ApiDataInput input) {
			text = input.readString();
			canLoadGoogleAc = input.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			output.write(text);
			output.write(canLoadGoogleAc);
		}

		public String getText() { return text; }
		public boolean getCanLoadGoogleAc() { return canLoadGoogleAc; }
	}

	/**
	 * Paged dropdown adapter. View type 0 is a GROUP_POI row, 1 is the loading row from the base
	 * class, and 2 is any other place; its filter produces pages and this adapter asks for more.
	 */
	public class Adapter extends BaseAdapterWithPaging<CmnAutocomplete.AcSuggestion> implements Filterable {
		public static final int VIEW_TYPE_ITEM_CUSTOM_PLACE = 2;
		/**
		 * Counts the three view types described above, so recycled views always match their
		 * layout.
		 */
		public static final int VIEW_TYPE_COUNT = 3;

		private final AcFilter filter;
		/**
		 * Placeholder returned for the load-Google row so that getItem is not null there when the
		 * row is tapped.
		 */
		private final CmnAutocomplete.AcSuggestion dumbSugg = new CmnAutocomplete.AcSuggestion(CustomPlaces.CurrentLoc.singleton(), "", "");;

		private final boolean showDescAfterName;
		/**
		 * Style for the description appended after the name; null when that option is off.
		 */
		private final CmnTrips.TripNameStyle styleDescAfterName;

		public Adapter(Context context) {
			super(context);
			filter = new AcFilter(context);

			showDescAfterName = context.getResources().getBoolean(R.bool.ac_fragment_desc_after_name);
			styleDescAfterName = showDescAfterName
				? new CmnTrips.TripNameStyle(Typeface.NORMAL, context.getResources().getDimension(R.dimen.text_size_small), context.getResources().getColor(R.color.text_tertiary), Typeface.NORMAL, Color.TRANSPARENT)
				: null;
		}

		public void setCurrentLocPoint(LocPoint l) {
			filter.setCurrentLocPoint(l);
		}

		/**
		 * The loading row becomes a tap-to-load-Google prompt only when local results are
		 * exhausted, Google loading is not yet allowed, and an API key exists.
		 */
		public boolean isLoadGoogleAcItem(int position) {
			return
				getItemViewType(position) == 1 // loading item
				&& filter.getLastResult() != null && !filter.getLastResult().getMoreResults()
				&& !canLoadGoogleAc && !TextUtils.isEmpty(optGoogleApiKey);
		}

		@Override
		public boolean isEnabled(int position) {
			// Lets the load-Google prompt be tapped even when the base adapter reports the row as
			// disabled.
			return super.isEnabled(position) || isLoadGoogleAcItem(position);
		}

		@Override
		public CmnAutocomplete.AcSuggestion getItem(int position)
		{
			CmnAutocomplete.AcSuggestion ret = (CmnAutocomplete.AcSuggestion)super.getItem(position);
			if (ret == null && isLoadGoogleAcItem(position)) ret = dumbSugg;
			return ret;
		}

		@Override
		public int getItemViewType(int position) {
			int ret = super.getItemViewType(position);
			// Regular rows split by place type: GROUP_POI stays type 0 and every other place
			// becomes VIEW_TYPE_ITEM_CUSTOM_PLACE, matching the two layouts in getViewItem.
			if (ret == 0) { // regular item
				return (getItem(position).getPlaceDesc().getPlaceId().getPlaceType() == CmnPlaces.PlaceType.GROUP_POI)
					? 0 : VIEW_TYPE_ITEM_CUSTOM_PLACE;
			}
			else return ret;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);
			// The same loading row shows either the load-Google prompt with no spinner or a
			// spinner with loading text.
			if (getItemViewType(position) == 1) { // loading item
				LoadingView v = (LoadingView)ret;
				if (isLoadGoogleAcItem(position)) {
					v.setProgresBarVisible(false);
					v.setText(R.string.ac_load_google_ac);
				}
				else {
					v.setProgresBarVisible(true);
					v.setText(R.string.loading);
				}
			}
			return ret;
		}

		@Override
		protected View getViewItem(int position, View convertView, ViewGroup parent) {
			CmnAutocomplete.AcSuggestion suggestion = getItem(position);
			CmnPlaces.IPlaceDesc p = suggestion.getPlaceDesc();
			ViewHolder h;

			// The layout is chosen by the same place-type test as getItemViewType, so a recycled
			// convertView always has the matching layout.
			if (convertView == null) {
				convertView = getInflater().inflate(
					(p.getPlaceId().getPlaceType() == CmnPlaces.PlaceType.GROUP_POI)
					? R.layout.ac_item_group_poi : R.layout.ac_item_custom_place, parent, false);

				h = new ViewHolder(
					(TextView) convertView.findViewById(R.id.text1),
					(TextView) convertView.findViewById(R.id.text2),
					(TextView) convertView.findViewById(R.id.text3),
					(ImageButton) convertView.findViewById(R.id.button));

				convertView.setTag(h);

				if (h.getButton() != null) {
					h.getButton().setOnClickListener(onBtnClickListener);
					h.getButton().setFocusable(false); // aby fungovala polozka listu a ne tlacitko
				}
			}
			else {
				h = (ViewHolder) convertView.getTag();
			}

			// With POI vehicles, text2 shows the vehicles. Name and description then either share
			// text1, with the description styled and joined by a comma and hard spaces, or are
			// split between text1 and text3.
			if (p.getPoiVehicles().size() > 0) {

				h.getText2().setText(CustomHtml.fromPoiVehicles(getContext(), p.getPoiVehicles()));

				if (showDescAfterName) {
					h.getText1().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(),
						suggestion.getFormattedName()
							+ CustomHtml.getPrimTripNameStyleSimpleTag(
							"," + CustomHtml.getHardSpaces2(2) + suggestion.getFormattedDesc(), 0),
						null, styleDescAfterName));

					if (h.getText3() != null) h.getText3().setText("");
				}
				else {
					h.getText1().setText(suggestion.getFormattedName());
					if (h.getText3() != null) h.getText3().setText(suggestion.getFormattedDesc());
				}
			}
			else {
				h.getText1().setText(suggestion.getFormattedName());
				h.getText2().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(),
					CustomHtml.getPrimTripNameStyleTag("", 0, false, "") +  " " + suggestion.getFormattedDesc(),
					null, p.getTns(gct)));

				if (h.getText3() != null) h.getText3().setText("");
			}

			// Save icon for a candidate not yet stored; clear icon for a user place whose original
			// place is stored; hidden otherwise. The row position goes into the button tag for
			// onBtnClickListener.
			if (h.getButton() != null) {
				if (p instanceof CustomPlaces.IUserPlaceCandidate
					&& !gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate)p)) {
					h.getButton().setTag(Integer.valueOf(position));
					h.getButton().setVisibility(View.VISIBLE);
					h.getButton().setImageResource(R.drawable.ic_save_light);
				}
				else if (p instanceof CustomPlaces.IUserPlace
					&& gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)p).getOrigPlace())) {
					h.getButton().setTag(Integer.valueOf(position));
					h.getButton().setVisibility(View.VISIBLE);
					h.getButton().setImageResource(R.drawable.ic_clear_light);
				}
				else {
					h.getButton().setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		protected boolean onLoadMoreItems(int newPageInd) {
			boolean ret;

			CmnAutocomplete.AcGetSuggestionsResult lastResult = filter.getLastResult();
			if (lastResult != null) {
				if (lastResult.getMoreResults()) {
					filter.getNextResults(newPageInd, getItemsCount()); // tato metoda updatne adapter = adapter.addItems
					ret = true;
				}
				else if (!TextUtils.isEmpty(optGoogleApiKey) && canLoadGoogleAc) {
					executeGooglePlaceAutocomplete(lastResult, false, optGoogleApiKey);
					ret = true;
				}
				else {
					ret = false;
				}
			}
			else {
				ret = false;
			}
			return ret;
		}

		/**
		 * The bias is the fixed point when valid, else the filter's current location. Any earlier
		 * autocomplete task is cancelled first, so only the latest request's result comes back.
		 */
		private void executeGooglePlaceAutocomplete(CmnAutocomplete.AcGetSuggestionsResult lastResult, boolean setItems, String optGoogleApiKey)
		{
			WsGoogleApis.GooglePlaceAutocompleteParam currParam =
				new WsGoogleApis.GooglePlaceAutocompleteParam(
					lastResult.getParam().getText(),
					optGoogleApiKey,
					(googleAcLocBiasingLocPoint != null && googleAcLocBiasingLocPoint.isValid()) ? googleAcLocBiasingLocPoint : filter.getCurrentLocPoint(),
					googleAcLocBiasingRadius > 0 ? googleAcLocBiasingRadius : -1, 0, null);

			Bundle b = new Bundle();
			b.putBoolean(BUNDLE_SET_ITEMS, setItems);

			taskFragment.cancelTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE, fragmentTag);
			taskFragment.executeTask(TASK_GOOGLE_PLACE_AUTOCOMPLETE, currParam, b, fragmentTag);
		}

		@Override
		public AcFilter getFilter() {
			return filter;
		}

		private final View.OnClickListener onBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position was stored as an Integer tag in getViewItem for the row that is shown
				// now.
				int position = (Integer)v.getTag();
				CmnPlaces.IPlaceDesc p = getItem(position).getPlaceDesc();

				// Applies the same tests as the icon choice, so a tap matches the icon shown.
				if (p instanceof CustomPlaces.IUserPlaceCandidate && !gct.getPlacesDb().containsUserPlace((CustomPlaces.IUserPlaceCandidate) p)) {
					onTryNameUserPlaceCandidateDialog((CustomPlaces.IUserPlaceCandidate) p);
				}
				else if (p instanceof CustomPlaces.IUserPlace && gct.getPlacesDb().containsUserPlace(((CustomPlaces.IUserPlace)p).getOrigPlace())) {
					gct.getPlacesDb().removeUserPlace(((CustomPlaces.IUserPlace)p).getOrigPlace());
				}
			}
		};

		private class ViewHolder
		{
			private final TextView text1;
			private final TextView text2;
			private final TextView text3;
			private final ImageButton button;

			public ViewHolder(TextView text1, TextView text2, TextView text3, ImageButton button) {
				this.text1 = text1;
				this.text2 = text2;
				this.text3 = text3;
				this.button = button;
			}

			public TextView getText1() { return text1; }
			public TextView getText2() { return text2; }
			public TextView getText3() { return text3; }
			public ImageButton getButton() { return button; }
		}

		/**
		 * Fields prefixed sync_ are shared between the UI thread and the filtering worker thread,
		 * so they are read and written only under this object's lock.
		 */
		private class AcFilter extends Filter {
			private CmnAutocomplete.AcGetSuggestionsResult sync_lastResult;
			/**
			 * Page requested by getNextResults; performFiltering keeps it only when it directly
			 * follows the last result.
			 */
			private int sync_pageInd;
			/**
			 * Running total of items shown for the last result, returned as the filter count.
			 */
			private int sync_currItemsCount;
			private LocPoint sync_currentLocPoint = LocPoint.INVALID; // curr - setCurrentLocPoint (+ custom location listener)
			/**
			 * Built in a field initializer, so gct and param must be set before the adapter is
			 * constructed.
			 */
			private CmnAutocomplete.AcAlgId sync_acAlgId = gct.getPlacesDb().createAcAlgId(param.getOptOppositePlaceId());

			public synchronized CmnAutocomplete.AcAlgId getAcAlgId() { return sync_acAlgId; }
			public synchronized void setAcAlgId(CmnAutocomplete.AcAlgId acAlgId) { sync_acAlgId = acAlgId; }

			public AcFilter(Context context) {
				// Starting location, replaced later by the network listener's updates.
				sync_currentLocPoint = LocationUtils.getCurrLocPointOrDefault(context);
			}

			public synchronized void setCurrentLocPoint(LocPoint currentLocPoint) {
				this.sync_currentLocPoint = currentLocPoint;
			}

			/**
			 * Continues only when the requested page directly follows the last valid result. It
			 * then re-filters the same text so performFiltering loads that page.
			 */
			public synchronized void getNextResults(int pageInd, int currItemsCount)
			{
				if (sync_lastResult != null && sync_lastResult.isValidResult() && sync_lastResult.getParam().getPageInd()+1 == pageInd) {
					this.sync_pageInd = pageInd;
					this.sync_currItemsCount = currItemsCount;
					this.filter(this.sync_lastResult.getParam().getText());
				}
			}

			public synchronized CmnAutocomplete.AcGetSuggestionsResult getLastResult() {
				return sync_lastResult;
			}

			public synchronized LocPoint getCurrentLocPoint() {
				return sync_currentLocPoint;
			}

			private synchronized void setLastResult(CmnAutocomplete.AcGetSuggestionsResult lastResult, int currItemsCount) {
				this.sync_lastResult = lastResult;
				this.sync_currItemsCount = currItemsCount;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				CmnAutocomplete.AcGetSuggestionsResult result;
				CmnAutocomplete.AcAlgId acAlgId;
				LocPoint currentLocPoint;
				CmnAutocomplete.AcGetSuggestionsResult lastResult;
				int pageInd, currItemsCount;

				// Takes a snapshot under the lock so the slow request below runs without holding
				// it.
				synchronized (this) {
					acAlgId = sync_acAlgId;
					currentLocPoint = sync_currentLocPoint;
					pageInd = sync_pageInd;
					currItemsCount = sync_currItemsCount;
					lastResult = sync_lastResult;
				}

				final String text = constraint.toString().trim();

				// The same page, text and AcAlgId as the last result means nothing has changed.
				// The cached count is returned with null values, which publishResults ignores.
				if (lastResult != null && pageInd == lastResult.getParam().getPageInd() && text.equals(lastResult.getParam().getText())
						&& lastResult.getParam().getAcAlgId().equals(acAlgId)) {
					FilterResults results = new FilterResults();
					results.values = null;
					results.count = currItemsCount;
					return results;
				}
				else {
					// Anything other than a continuation of the same text resets to page 0. For
					// example, after page 1 for "park", getNextResults(2) keeps page 2, but typing
					// "parks" goes back to page 0.
					if (!(pageInd > 0 && lastResult != null && lastResult.isValidResult()
						&& lastResult.getParam().getPageInd()+1 == pageInd && lastResult.getParam().getText().equals(text))) pageInd = 0;

					CmnAutocomplete.AcGetSuggestionsParam currParam = gct.getFactory().createAcGetSuggestionsParam(
						acAlgId, text, currentLocPoint, param.getPriorityForNearbyPois(), false, ttIdentsWithPriority, pageInd);

					// The request runs synchronously here on the filter's worker thread.
					result = (CmnAutocomplete.AcGetSuggestionsResult)currParam.createResult(gct, new TaskCommon.TaskSimple(currParam, null));

					// When Google will replace an empty first page, the count is left unchanged.
					// Otherwise the count restarts at page 0 and accumulates: 10 suggestions on
					// page 0 give 10, and 10 more on page 1 give 20.
					if (!canExecuteGooglePlaceAcDirectly(result)) {
						if (pageInd == 0) currItemsCount = 0;
						currItemsCount += result.isValidResult() ? result.getSuggestions().size() : 0;
					}

					setLastResult(result, currItemsCount);
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = currItemsCount;
					return results;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null values come from the unchanged-query case, so nothing is updated.
				CmnAutocomplete.AcGetSuggestionsResult res = (CmnAutocomplete.AcGetSuggestionsResult)results.values;
				if (res != null) {
					if (res.isValidResult()) {

						// The first page replaces the list, or goes straight to Google when it is
						// empty and Google is allowed. hasMore also stays true for non-empty text
						// when an API key exists, which keeps the loading row available for the
						// Google prompt or Google paging.
						if (res.getParam().getPageInd() == 0) {
							if (canExecuteGooglePlaceAcDirectly(res) && !TextUtils.isEmpty(optGoogleApiKey) && canLoadGoogleAc) {
								executeGooglePlaceAutocomplete(res, true, optGoogleApiKey);
							}
							else {
								setItems(res.getSuggestions(), res.getParam().getPageInd(),
									res.getMoreResults() || (res.getParam().getText().length() > 0 && !TextUtils.isEmpty(optGoogleApiKey)));
							}
						}
						else {
							addItems(res.getSuggestions(), res.getParam().getPageInd(),
								res.getMoreResults() || (res.getParam().getText().length() > 0 && !TextUtils.isEmpty(optGoogleApiKey)));
						}
					}
					else {
						// An invalid result leaves the list as it is and only shows a short error
						// toast.
						Toast.makeText(getContext(), res.generateErrMsg(getContext()), Toast.LENGTH_SHORT).show();
					}
				}
			}

			/**
			 * True only for a valid, empty first page with no more local results, non-empty text,
			 * and Google loading already allowed.
			 */
			private boolean canExecuteGooglePlaceAcDirectly(CmnAutocomplete.AcGetSuggestionsResult r)
			{
				return (r != null
					&& r.isValidResult()
					&& r.getParam().getPageInd() == 0
					&& r.getSuggestions().size() == 0
					&& !r.getMoreResults()
					&& r.getParam().getText().length() > 0)
					&& canLoadGoogleAc;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// RECEIVERS

	private final PlacesDb.OnUserPlacesChangedReceiver onUserPlacesChangedReceiver = new PlacesDb.OnUserPlacesChangedReceiver() { @Override public void onUserPlacesChanged()
	{
		// When the current user places differ from those in the filter's AcAlgId, a new AcAlgId is
		// built and the current text is filtered again. The changed id fails the unchanged-query
		// check, so results are fetched again.
		ImmutableList<CmnPlaces.IPlaceId> userPlaceIds = gct.getPlacesDb().generateAcUserPlaces();
		CmnAutocomplete.AcAlgId acAlgId = adapter.getFilter().getAcAlgId();

		if (!EqualsUtils.itemsEqual(userPlaceIds, acAlgId.getUserPlaces())) {

			adapter.getFilter().setAcAlgId(gct.getPlacesDb().createAcAlgId(param.getOptOppositePlaceId()));

			if (searchView != null) {
				adapter.getFilter().filter(searchView.getText());
			}
		}
	}};
}
