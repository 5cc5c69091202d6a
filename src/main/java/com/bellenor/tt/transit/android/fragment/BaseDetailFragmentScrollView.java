/*
 * Scroll-view counterpart of the list detail pane. It inflates a scroll layout into the base
 * fragment's content frame and gives subclasses a LinearLayout to fill. The vertical scroll offset
 * goes straight to onContentScrollChanged, and scrollY is saved and restored across recreation. A
 * header view sized to the map header acts as a spacer; in single-pane mode, tapping it leaves
 * preview mode.
 */
package com.bellenor.tt.transit.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.lib.view.Common;
import com.bellenor.tt.cg.an.lib.view.CustomScrollView;
import com.bellenor.tt.transit.android.R;

public abstract class BaseDetailFragmentScrollView extends BaseDetailFragment {

    private static final String FRAGMENT_TAG = BaseDetailFragmentScrollView.class.getName();
    private static final String BUNDLE_SCROLL_POSITION = FRAGMENT_TAG + ".BUNDLE_SCROLL_POSITION";

    private CustomScrollView scrollView;
    private View scrollViewHeader;
    private LinearLayout contentFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.base_detail_fragment_scroll_view, getScrollContentFrame());

        scrollView = (CustomScrollView)ret.findViewById(R.id.scroll_view);
        scrollViewHeader = ret.findViewById(R.id.scroll_view_header);
        contentFrame = (LinearLayout)ret.findViewById(R.id.content_frame);

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        scrollView.setRefuseOverscroll(true);
        scrollView.setOnScrollChangedListener(new Common.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // t is the new vertical scroll offset and is passed through unchanged; no
                // position-to-offset conversion is needed here, unlike the list version.
                onContentScrollChanged(t);
            }
        });

        if (isSinglePaneMode()) {
            scrollViewHeader.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setPreviewMode(false); }
            });
        }

        if (savedInstanceState != null) {
            final int scrollPosition = savedInstanceState.getInt(BUNDLE_SCROLL_POSITION);
            // -1 means the scroll position was deliberately not saved.
            if (scrollPosition >= 0) {
                // Posted so scrolling happens after layout; before layout the content has no
                // height, and scrollTo would be clamped.
                scrollView.post(new Runnable() {
                    @Override public void run() {
                        scrollView.scrollTo(0, scrollPosition);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_SCROLL_POSITION,
                isSinglePaneMode() && !isPreviewMode() ? -1 : scrollView.getScrollY());
    }

    // Public

    @Override
    public void onScrollContentToStart() {
        super.onScrollContentToStart();
        if (scrollView.getScrollY() != 0) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onPreviewModeChanged(boolean isPreviewMode) {
        super.onPreviewModeChanged(isPreviewMode);
        // Same rule as the list pane: scrolling only in preview, and the header stays in the
        // layout while hidden.
        scrollView.setScrollingEnabled(isPreviewMode);
        scrollViewHeader.setVisibility(isPreviewMode ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onHeaderHeightChanged(int newHeight) {
        super.onHeaderHeightChanged(newHeight);
        // The header gets the full new height here, and requestLayout is needed for the changed
        // layout param to take effect.
        scrollViewHeader.getLayoutParams().height = newHeight;
        scrollViewHeader.requestLayout();
    }

    /**
     * Subclasses add their detail views to this frame.
     */
    public LinearLayout getContentFrame() { return contentFrame; }
}
