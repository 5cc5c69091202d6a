/*
 * Shows a searchable list of suggestions that refreshes as the user types or speaks into a search
 * box, and in dual-pane layouts places a map child fragment beside the list. Each text change or
 * selected-group change goes through executeGetSuggestions, which starts a background task on the
 * shared TaskFragment. The result comes back in onTaskCompleted, which fills or extends the paged
 * Adapter. resultParam holds the parameters of the last answered query. It decides whether a new
 * query is needed and is the base for requesting later pages. Tapping a row opens a vehicle detail
 * screen or a trip detail screen.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaSuggestionVeh;
import com.bellenor.tt.cg.an.lib.adapter.base.BaseAdapterWithPaging;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseListFragment;
import com.bellenor.tt.cg.an.lib.dialog.DialogsFragment.RecognizedTextSetter;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment.ITaskFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.MainActivity.IFragmentWithMap;
import com.bellenor.tt.transit.android.activity.TripDetailActivity;
import com.bellenor.tt.transit.android.activity.VehDetailActivity;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb.OnSelectedGroupChangedReceiver;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.fragment.TripDetailFragment.TripDetailFragmentParam;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.NotificationListView;
import com.bellenor.tt.transit.android.view.SearchView;
import com.bellenor.tt.transit.android.view.SearchView.SearchViewListener;

import org.joda.time.DateMidnight;

public class VaFragment extends BaseListFragment implements ITaskResultListener, IFragmentWithMap, BaseMapFragment.OnFullScreenChangedListener, RecognizedTextSetter
{
	/**
	 * Command name used both to start the suggestion task and to recognise its result. Together
	 * with fragmentTag it identifies this fragment's running task, and both places that start the
	 * task check containsTask first, so only one such request runs at a time.
	 */
	private static final String TASK_VA_GET_SUGGESTIONS = "TASK_VA_GET_SUGGESTIONS";
	
	/**
	 * Also used as the Bundle key under which SavedState is stored and restored.
	 */
	public static final String FRAGMENT_TAG = VaFragment.class.getName();
	
	public static VaFragment newInstance() { return new VaFragment(); }
	
	private Adapter adapter;
	private SearchView searchView;
	private LoadingView loadingView;
	private View leftColumn;
	private View mapShadowBar;
	private PmFragment mapFragment;
	
	private GlobalContext gct;
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;
	private String fragmentTag;
	
	/**
	 * Null until the first result arrives and reset to null on a group change. It is set from
	 * every result, valid or not.
	 */
	private VaGetSuggestionsParam resultParam;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View ret = inflater.inflate(R.layout.va_fragment, container, false);
		leftColumn = ret.findViewById(R.id.left_column);
		// Found only in the dual-pane layout, so a null value is what isSinglePane tests.
		mapShadowBar = ret.findViewById(R.id.map_shadow_bar);
		ListView listView = (ListView) ret.findViewById(android.R.id.list);
		
		// Added as a non-selectable list header, so list positions are shifted by the header count
		// (see onListItemClick).
		View header = inflater.inflate(R.layout.va_header, null);
		searchView = (SearchView) header.findViewById(R.id.search_view);
		searchView.setAutocompleteBackground(null);
		loadingView = (LoadingView) header.findViewById(R.id.loading_view);

		listView.addHeaderView(header, null, false);
		// An empty, non-selectable footer that only adds 12dp of space below the last card.
		View footer = new View(getActivity());
		footer.setMinimumHeight(ViewUtils.getPixelsFromDp(getActivity(), 12));
		listView.addFooterView(footer, null, false);
		
		return ret;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);

	    // The casts require the hosting activity to implement both activity interfaces, or a
	    // ClassCastException is thrown here.
	    fragmentTag = FragmentUtils.getTagNotNull(this);
	    gct = GlobalContext.get(getActivity());
	    taskFragment = ((ITaskFragmentActivity) getActivity()).getTaskFragment();
	    dialogsFragment = ((DialogsFragment.IDialogsFragmentActivity) getActivity()).getDialogsFragment();
	    adapter = new Adapter(getActivity());
		setListAdapter(adapter);
		
		FragmentManager cfm = getChildFragmentManager();

		// After recreation the child manager may still hold the map fragment. Single-pane removes
		// it, and dual-pane reuses it instead of adding a second one.
		mapFragment = (PmFragment) cfm.findFragmentByTag(PmFragment.FRAGMENT_TAG);
		
		if (isSinglePane())
		{
			if (mapFragment != null)
			{
				cfm.beginTransaction().remove(mapFragment).commit();
				mapFragment = null;
			}
		}
		else
		{
			if (mapFragment == null)
			{
				// The instance is created now so the listener below can be set at once, but it is
				// attached to the layout only when the delayed task runs.
				mapFragment = FdPreviewMapFragment.newInstance(getActivity(), 1, fragmentTag);
				addDelayedTask(new Runnable() { @Override public void run() {
					getChildFragmentManager().beginTransaction().replace(R.id.map_outer_frame, mapFragment, PmFragment.FRAGMENT_TAG).commit();
				}});
			}
			
			mapFragment.setOnFullScreenChangedListener(this);
		}
		
		// Every edit, including setText from restored state or from speech recognition, starts a
		// query through this watcher.
		searchView.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) { executeGetSuggestions(s.toString()); }
		});
		
		searchView.setSearchViewListener(new SearchViewListener()
		{
			@Override public void onItemSelected(Object item, int position) { }

			@Override public void onVoiceBtnClick() {
				dialogsFragment.showSpeechRecognitionActivity(getString(R.string.talk), FragmentUtils.getTagNotNull(VaFragment.this));
			}			
		});
			
	    // Restoring the text fires the watcher, so the list is refetched rather than saved. The
	    // usage counter is bumped only on a fresh start, not on recreation.
	    if (savedInstanceState != null)
	    {
	    	SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
	    	
	    	searchView.setText(ss.getText());
	    }
	    else
	    {
	    	gct.getUsageDb().incVaUseCount();
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		((NotificationListView) getListView()).refreshNotification();
		// Registered only while resumed and unregistered in onPause, so group changes are handled
		// only while the fragment is in the foreground. The flag passed is true when the list is
		// still empty.
		onSelectedGroupChangedReceiver.register(getActivity(), adapter.getItemsCount() == 0);
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	    
	    onSelectedGroupChangedReceiver.unregister(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only the search text is saved. The list itself is rebuilt by the query that restoring
		// the text triggers.
		outState.putParcelable(FRAGMENT_TAG, new SavedState(searchView.getText().toString()));
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// Adapter positions exclude the header, so with one header a click at list position 1 maps
		// to suggestion 0.
		VaSuggestion s = adapter.getItem(position - getListView().getHeaderViewsCount());
		
		if (s instanceof VaSuggestionVeh)
		{
			startActivity(VehDetailActivity.createIntent(getActivity(), gct.getFactory().createGetVehPathParam(gct.getCommonDb().getSelectedGroupId(), s.getId())));
		}
		else
		{
			// Non-vehicle suggestions are treated as trips dated today by new DateMidnight(), with
			// no location. mapFragment is null in single-pane layouts and is passed as is.
			startActivity(TripDetailActivity.createIntent(getActivity(),
				new TripDetailFragmentParam(
					gct.getFactory().createGetTripDetailParam(
						gct.getCommonDb().getSelectedGroupId(), 
						new TripSectionId(new TripId(s.getId(), new DateMidnight()), -1, -1), LocPoint.INVALID),
					LocationUtils.getDefLocWithZoom(getActivity(), mapFragment))));
		}
	}

	@Override
	public void onFullScreenChanged(BaseMapFragment mapFragment, int oldState, int newState)
	{
		// state 2 is full screen
		boolean normal = (newState != 2);
		int columnVisibility = normal ? View.VISIBLE : View.GONE;
		// In normal mode the map is padded to clear the left column. For example, a column width
		// of 320px gives a left map padding of dp28 plus 320.
		int leftPadding = normal ? getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;

		mapFragment.setMapPaddings(
			getResources().getDimensionPixelOffset(R.dimen.dp28) + leftPadding, getResources().getDimensionPixelOffset(R.dimen.dp48),
			getResources().getDimensionPixelOffset(R.dimen.dp28), getResources().getDimensionPixelOffset(R.dimen.dp48));
		
		// The animated column change runs only on a real state change. A repeated call with the
		// same state just applies visibility and the button directly.
		if (oldState != newState)
			ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, mapShadowBar, columnVisibility, new Runnable() { @Override public void run() {
				mapFragment.setupBtnFullScreen(true, leftPadding);
			}});
		else {
			leftColumn.setVisibility(columnVisibility);
			mapShadowBar.setVisibility(columnVisibility);
			mapFragment.setupBtnFullScreen(true, leftPadding);
		}
	}
	@Override
	public boolean willShowMap(Context context)
	{
		// Decided by a resource flag, while isSinglePane looks at the inflated layout; the two
		// come from separate resources.
		return context.getResources().getBoolean(R.bool.show_dual_panes);
	}
	

	@Override
	public void onTaskCompleted(String cmd, ITaskResult r, Bundle extras)
	{
		if (cmd.equals(TASK_VA_GET_SUGGESTIONS))
		{
			VaGetSuggestionsResult res = (VaGetSuggestionsResult) r;

			// Stored even for failed results, so executeGetSuggestions will not resend the same
			// text and algorithm id until one of them changes.
			resultParam = res.getParam();

			if (res.isValidResult())
			{
				// Page 0 replaces the list, and any later page is appended to it.
				if (res.getParam().getPageInd() == 0)
					adapter.setItems(res.getSuggestions(), res.getParam().getPageInd(), res.getMoreResults());
				else
					adapter.addItems(res.getSuggestions(), res.getParam().getPageInd(), res.getMoreResults());
				
				// A valid but empty result shows the no-results text with the spinner hidden.
				if (adapter.getItemsCount() == 0)
				{
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(false);
					loadingView.setText(R.string.va_fragment_no_vehs);
				}
				else
				{
					loadingView.setVisibility(View.GONE);
				}
			}
			else if (adapter.getItemsCount() == 0)
			{
				// An error with no items shown is displayed inline, while an error with items
				// already listed appears as a toast so the list stays visible.
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setProgresBarVisible(false);
				loadingView.setText(res.generateErrMsg(getActivity()));
			}
			else
			{
				Toast.makeText(getActivity(), res.generateErrMsg(getActivity()), Toast.LENGTH_LONG).show();
			}

			String newText = searchView.getText().toString();
			// A task already running blocks new requests, so text typed or a group selected in the
			// meantime is only caught here. The check repeats after every result until the box and
			// the algorithm id match the last query.
			if (!newText.equals(res.getParam().getText()) || !res.getParam().getVaAlgId().equals(createVaAlgId()))
			{
				executeGetSuggestions(newText);
			}
		}
		else
		{
			// Any other command reaching this listener is rejected with an exception.
			throw new RuntimeException("Not implemented");
		}
	}
	@Override
	public void onRecognizedText(String text)
	{
		searchView.setText(text);
	}
	
	
	private boolean isSinglePane() { return mapShadowBar == null; }
	private VaAlgId createVaAlgId() {
		// Combines the selected group with the current location, or an invalid point when none is
		// known. A null result makes executeGetSuggestions skip the query.
		return gct.getFactory().createVaAlgId(gct.getCommonDb().getSelectedGroupId(), LocationUtils.getCurrLocPointOrInvalid(getActivity()));
	}
	private void executeGetSuggestions(String text)
	{
		// An empty box with no selected group sends nothing. Later edits or a group change call
		// this again.
		if (gct.getCommonDb().getSelectedGroupId().isEmpty() && text.length() == 0) {
			// no group selected and no text - nothing to search for
		}
		else if (taskFragment.containsTask(TASK_VA_GET_SUGGESTIONS, fragmentTag)) {
			// uz to bezi
		}
		else
		{
			VaAlgId algId = createVaAlgId();
			// A query is sent only when it differs from the last answered one. If the last result
			// was for "12", typing "12" again sends nothing, but "123" or a changed algorithm id
			// does.
			if (algId != null && (resultParam == null || (!resultParam.getVaAlgId().equals(algId)) || (!resultParam.getText().equals(text))))
			{
				// The spinner appears only for the first query into an empty list. Later queries
				// leave the current rows visible until the result replaces them.
				if (resultParam == null && adapter.getItemsCount() == 0)
				{
					loadingView.setVisibility(View.VISIBLE);
					loadingView.setProgresBarVisible(true);
					loadingView.setText(R.string.va_fragment_loading_vehs);
				}
					
				// New queries always start at page 0, and later pages come from onLoadMoreItems.
				VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(algId, text, 0);
				taskFragment.executeTask(TASK_VA_GET_SUGGESTIONS, param, null, fragmentTag);
			}
		}
	}
	
	
	private OnSelectedGroupChangedReceiver onSelectedGroupChangedReceiver = new OnSelectedGroupChangedReceiver()
	{
		// Clearing resultParam makes executeGetSuggestions treat the unchanged text as a new query
		// for the new group.
		@Override public void onSelectedGroupChanged(IGroupId newGroupId) {
			adapter.clear();
			resultParam = null;
			executeGetSuggestions(searchView.getText().toString());
		}
	};
	
	private class Adapter extends BaseAdapterWithPaging<VaSuggestion>
	{
		private final boolean showLocName;
		/**
		 * Integer.MIN_VALUE marks that the row paddings are not captured yet. They are read once
		 * from the first inflated row.
		 */
		private int paddingTop = Integer.MIN_VALUE;
		private int paddingBottom;
		private int paddingLeft;
		private int paddingRight;


		public Adapter(Context context)
		{
			super(context);
			
			showLocName = context.getResources().getBoolean(R.bool.va_show_loc_name);
		}
		
		@Override
		protected View getViewItem(int position, View convertView, ViewGroup parent)
		{			
			ViewHolder h;
				
			if (convertView == null)
			{
				convertView = getInflater().inflate(R.layout.va_item, parent, false);
				h = new ViewHolder((TextView) convertView.findViewById(R.id.text1), (TextView) convertView.findViewById(R.id.text2), (TextView) convertView.findViewById(R.id.text3));
				
				convertView.setTag(h);
				
				if (paddingTop == Integer.MIN_VALUE)
				{
					paddingTop = convertView.getPaddingTop();
					paddingBottom = convertView.getPaddingBottom();
					paddingLeft = convertView.getPaddingLeft();
					paddingRight = convertView.getPaddingRight();
				}
			}
			else
			{
				h = (ViewHolder) convertView.getTag();
			}
			
			VaSuggestion s = getItem(position);

			String name = CustomHtml.getTripLongNameHtml(s.getName(), 0, s.getStyle().isShowSecWithPrimText());
			h.getText1().setText(CustomHtml.fromHtmlWithCustomSpans(getContext(), name, null, s.getStyle()));

			// The text size is overridden only when the style gives a positive size.
			if (s.getStyle().getSecTextSize() > 0f)
				h.getText1().setTextSize(TypedValue.COMPLEX_UNIT_PX, s.getStyle().getSecTextSize());

            // replace the ^d^ marker with an arrow
            h.getText2().setText(s.getDesc().replace("^d^", " \u2192 "));
			
			if (showLocName && !TextUtils.isEmpty(s.getLocName()))
			{
				h.getText3().setText(s.getLocName());
				h.getText3().setVisibility(View.VISIBLE);
			}
			else
			{
				h.getText3().setVisibility(View.GONE);
			}

            int bg;
            // Rows are drawn as one card: a single row gets the full card, otherwise the first row
            // is the top, the last the bottom, and the rest the centre. With three rows, positions
            // 0, 1 and 2 get top, centre and bottom.
            if (getCount() == 1)
                bg = R.drawable.bg_card2;
            else if (position == 0)
                bg = R.drawable.bg_card2_top;
            else if (position + 1 == getCount())
                bg = R.drawable.bg_card2_bottom;
            else
                bg = R.drawable.bg_card2_center;

            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(bg));

			convertView.setPadding(paddingLeft, convertView.getPaddingTop() + paddingTop, paddingRight, convertView.getPaddingBottom() + paddingBottom);
			
			ViewUtils.setBackgroundResourceKeepPadding(convertView, bg);
			
			return convertView;
		}
		
		@Override
		protected void setupLoadingView(LoadingView loadingView) {
			// The paging row uses the bottom card so it closes the card stack.
			loadingView.setBackgroundResource(R.drawable.bg_card2_bottom);
		}
		
		@Override
		protected boolean onLoadMoreItems(int pageInd)
		{
			boolean taskStarted;
			if ((resultParam != null && resultParam.getPageInd() + 1 == pageInd) &&
					(!taskFragment.containsTask(TASK_VA_GET_SUGGESTIONS, fragmentTag)))
			{
				VaGetSuggestionsParam param = gct.getFactory().createVaGetSuggestionsParam(resultParam.getVaAlgId(), resultParam.getText(), pageInd);
				taskFragment.executeTask(TASK_VA_GET_SUGGESTIONS, param, null, fragmentTag);
				taskStarted = true;
			}
			else
			{
				taskStarted = false;
			}
			return taskStarted;
		}

		/**
		 * Kept in each row's tag so recycled rows reuse their three text views without looking
		 * them up again.
		 */
		private class ViewHolder
		{
			private final TextView text1;
			private final TextView text2;
			private final TextView text3;
			
			public ViewHolder(TextView text1, TextView text2, TextView text3)
			{
				this.text1 = text1;
				this.text2 = text2;
				this.text3 = text3;
			}
			
			public TextView getText1() { return text1; }
			public TextView getText2() { return text2; }
			public TextView getText3() { return text3; }
		}
	}
	
	/**
	 * Parcelable wrapper for the search text, the only state kept across recreation. CREATOR
	 * rebuilds it through the ApiDataInput constructor.
	 */
	public static class SavedState extends ApiParcelable
	{
		public static final ApiCreator<SavedState> CREATOR = new ApiCreator<SavedState>()
		{
			public SavedState create(ApiDataInput d) { return new SavedState(d); }
			public SavedState[] newArray(int size) { return new SavedState[size]; }
		};
		
		private final String text;
		
		public SavedState(String text)
		{
			this.text = text;
		}
		
		public SavedState(ApiDataInput d)
		{
			// Reads the single string in the same order that save writes it.
			this.text = d.readString();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(text);
		}
		
		public String getText() { return text; }
	}

}
