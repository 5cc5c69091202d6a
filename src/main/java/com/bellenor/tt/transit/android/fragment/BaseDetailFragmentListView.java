/*
 * Builds a detail pane whose content is a list. It inflates the list layout into the base
 * fragment's scroll content frame and adds two non-selectable header rows: a spacer sized to the
 * map header, and a frame that holds a notification card. List scrolling is turned into a single
 * content offset and passed to the base fragment through onContentScrollChanged. The scroll
 * position is saved as a first visible position plus a pixel offset, and it is restored by posting
 * to the list after layout. Subclasses must call setAdapter; until they do, scroll reporting,
 * scroll-to-start and data refreshes are all skipped.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.view.NotificationCard;
import com.bellenor.tt.transit.android.view.NotificationListView;

public abstract class BaseDetailFragmentListView extends BaseDetailFragment {

    private static final String FRAGMENT_TAG = BaseDetailFragmentListView.class.getName();

    /**
     * Keys are prefixed with the class name so they cannot clash with keys the base fragment or
     * subclasses put in the same Bundle.
     */
    private static final String BUNDLE_FIRST_VISIBLE_POSITION
            = FRAGMENT_TAG + ".BUNDLE_FIRST_VISIBLE_POSITION";
    private static final String BUNDLE_FIRST_VISIBLE_POSITION_OFFSET
            = FRAGMENT_TAG + ".BUNDLE_FIRST_VISIBLE_POSITION_OFFSET";


    private GlobalContext gct;

    private CustomListView listView;
    private View listViewHeader;
    private FrameLayout notifFrame;
    private NotificationCard notifCard;
    /**
     * Stays null until setAdapter is called; every method that touches list content checks it
     * first.
     */
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.base_detail_fragment_list_view, getScrollContentFrame());

        listView = (CustomListView)ret.findViewById(R.id.list_view);
        // The spacer is dp4 shorter than map_header_height, so the first real row starts dp4 above
        // the bottom edge of the map header.
        listViewHeader = new View(getActivity());
        listViewHeader.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.map_header_height) - getResources().getDimensionPixelSize(R.dimen.dp4)));
        // Added as not selectable so the list treats a tap on it as no item click; in single-pane
        // mode it gets its own click listener instead.
        listView.addHeaderView(listViewHeader, null, false);
        // NotificationListView.refreshNotification fills this frame in onResume.
        notifFrame = new FrameLayout(getActivity());
        notifFrame.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.addHeaderView(notifFrame, null, false);
        // A card from an earlier view instance belongs to the old hierarchy, so each new view
        // starts with none.
        notifCard = null;

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        gct = GlobalContext.get(getActivity());

        listView.setRefuseOverscroll(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (adapter != null) {
                    // While the spacer header at position 0 is still on screen, its offset is
                    // negated to give the scrolled distance (an offset of -120 reports 120). Once
                    // the spacer is gone, the header height plus one is reported, meaning fully
                    // past the header.
                    if (firstVisibleItem == 0) {
                        onContentScrollChanged(-listView.getFirstVisiblePositionOffset());
                    } else {
                        onContentScrollChanged(getHeaderHeight() + 1);
                    }
                }
            }
        });

        if (isSinglePaneMode()) {
            listViewHeader.setOnClickListener(new View.OnClickListener() {
                // In single-pane mode, tapping the visible spacer leaves preview mode.
                @Override public void onClick(View v) { setPreviewMode(false); }
            });
        }

        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt(BUNDLE_FIRST_VISIBLE_POSITION);
            final int offset = savedInstanceState.getInt(BUNDLE_FIRST_VISIBLE_POSITION_OFFSET);
            // A saved position of -1 means no position was worth keeping, so nothing is restored.
            if (position >= 0) {
                // Posted so the selection is applied once the list has laid out its rows.
                listView.post(new Runnable() {
                    @Override public void run() {
                        listView.setSelectionFromTop(position, offset);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card returned here is stored and passed back in on the next resume.
        notifCard = NotificationListView.refreshNotification(gct, listView, notifFrame, notifCard);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_FIRST_VISIBLE_POSITION,
                isSinglePaneMode() && !isPreviewMode() || adapter == null ? -1 : listView.getFirstVisiblePosition());
        outState.putInt(BUNDLE_FIRST_VISIBLE_POSITION_OFFSET, listView.getFirstVisiblePositionOffset());
    }

    // Public

    @Override
    public void onScrollContentToStart() {
        super.onScrollContentToStart();
        if (adapter != null) {
            // Position 0 is the spacer header, so this returns the list to its very top.
            listView.setSelectionFromTop(0, 0);
        }
    }

    @Override
    public void onPreviewModeChanged(boolean isPreviewMode) {
        super.onPreviewModeChanged(isPreviewMode);
        // Scrolling is enabled only in preview. INVISIBLE rather than GONE keeps the spacer taking
        // up its space.
        listView.setScrollingEnabled(isPreviewMode);
        listViewHeader.setVisibility(isPreviewMode ? View.VISIBLE : View.INVISIBLE);
        // Notifying the adapter makes the list lay out again with the changed header.
        notifyDataSetChanged();
    }

    @Override
    public void onHeaderHeightChanged(int newHeight) {
        super.onHeaderHeightChanged(newHeight);
        // Uses the same dp4 reduction as onCreateView. The new height is applied through the
        // relayout that notifyDataSetChanged triggers, so with no adapter it waits for the next
        // layout.
        listViewHeader.getLayoutParams().height = newHeight - getResources().getDimensionPixelSize(R.dimen.dp4);
        notifyDataSetChanged();
    }

    public CustomListView getListView() { return listView; }

    /**
     * Must be called after onCreateView, because listView is created there.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    // Private

    private void notifyDataSetChanged() {
        // The adapter may not have been set yet
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
