/*
 * Abstract detail screen that shows a header, scrollable content and an optional map, in one of
 * two layouts: single-pane when the inflated layout has a vertical sliding page, dual-pane when it
 * does not. In single-pane mode, opening the sliding page reveals the map, which is created lazily
 * on the first open or when showContent decides a map will be shown. In dual-pane mode the map is
 * created in onStart. Scroll and open listeners move the header overlay and switch views between
 * the content and the handle. Public calls that touch child fragments are deferred through
 * addPendingTask until isReadyToCommitFragments is true, and subclasses supply the map through
 * onCreateEmptyMapFragment.
 */
package com.bellenor.tt.transit.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseFragment;
import com.bellenor.tt.cg.an.lib.map.CustomMapFragment;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.cg.an.lib.view.BoundedFrameLayout;
import com.bellenor.tt.cg.an.lib.view.Common;
import com.bellenor.tt.cg.an.lib.view.LoadingView;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.view.MapHeaderOverlay;
import com.bellenor.tt.transit.android.view.VerticalSlidingPage;
import com.google.android.gms.maps.GoogleMap;

/**
 * Implements both map callbacks, but the full-screen listener is only registered in dual-pane mode
 * (see setupMapFragmentListeners).
 */
public abstract class BaseDetailFragment extends BaseFragment implements CustomMapFragment.OnMapShowListener, BaseMapFragment.OnFullScreenChangedListener {
	private static final String FRAGMENT_TAG = BaseDetailFragment.class.getName();
	/**
	 * Tag of the map child fragment, which lets onActivityCreated find and re-wire the fragment
	 * after the activity is recreated.
	 */
	private static final String MAP_FRAGMENT_TAG = FRAGMENT_TAG + ".MAP_FRAGMENT_TAG";

	/**
	 * Saved pane mode, compared on restore to notice a switch between single-pane and dual-pane
	 * layouts.
	 */
	private static final String BUNDLE_WAS_SINGLE_PANE_MODE = FRAGMENT_TAG + ".BUNDLE_WAS_SINGLE_PANE_MODE";
	private static final String BUNDLE_OPEN = FRAGMENT_TAG + ".BUNDLE_OPEN";

	// gui
	private CustomFrameLayout loadedView;
	private LoadingView loadingView;
	private View leftColumn;
	private ViewGroup mapOuterFrame;
	private View mapShadowBar;
	private MapHeaderOverlay mapHeaderOverlay;
	private View headerFrameMapPlaceholder;
	/**
	 * Falls back to headerFrame itself when the layout has no separate parent, so height and
	 * visibility changes still reach the header.
	 */
	private View headerFrameParent;
	private LinearLayout headerFrame;
	/**
	 * Null in dual-pane layouts; isSinglePaneMode depends only on this field.
	 */
	private VerticalSlidingPage verticalSlidingPage;
	private View contentParent;
	private BoundedFrameLayout scrollContentFrame;
	private LoadingView loadingViewContent;
	/**
	 * Shown instead of the content while the page is fully open; clicking it toggles the page.
	 */
	private View handle;

	// res
	private Resources res;
	private GlobalContext gct;

	// map state
	private BaseDetailMapFragment mapFragment;
	/**
	 * Header height in pixels; starts at the map header height and is replaced by showContent and
	 * by the first open without a map.
	 */
	private int headerHeight;
	private int handleHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.base_detail_fragment, parent, false);
		loadingView = (LoadingView) ret.findViewById(R.id.loading_view);
		loadedView = (CustomFrameLayout) ret.findViewById(R.id.loaded_view);
		leftColumn = ret.findViewById(R.id.left_column);
		mapOuterFrame = (ViewGroup) ret.findViewById(R.id.map_outer_frame);
		mapShadowBar = ret.findViewById(R.id.map_shadow_bar);
		mapHeaderOverlay = (MapHeaderOverlay) ret.findViewById(R.id.map_header_overlay);
		headerFrameParent = ret.findViewById(R.id.header_frame_parent);
		headerFrame = (LinearLayout) ret.findViewById(R.id.header_frame);
		// A layout without header_frame_parent makes header changes apply to the frame directly.
		if(headerFrameParent == null) {
			headerFrameParent = headerFrame;
		}
		headerFrameMapPlaceholder = ret.findViewById(R.id.header_frame_map_placeholder);
		verticalSlidingPage = (VerticalSlidingPage) ret.findViewById(R.id.vertical_sliding_page);
		contentParent = ret.findViewById(R.id.content_parent);
		scrollContentFrame = (BoundedFrameLayout) ret.findViewById(R.id.scroll_content_frame);
		loadingViewContent = (LoadingView) ret.findViewById(R.id.loading_view_content);
		handle = ret.findViewById(R.id.handle);
		res = getResources();

		// The overlay is passed as both the preferred view and the position source, so touches
		// reach it first while it is not fully collapsed.
		loadedView.setPrefferedView(mapHeaderOverlay, mapHeaderOverlay);
		mapOuterFrame.requestTransparentRegion(mapOuterFrame);
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		gct = GlobalContext.get(getActivity());
		headerHeight = res.getDimensionPixelOffset(R.dimen.map_header_height);
		handleHeight = res.getDimensionPixelOffset(R.dimen.map_header_handle_height);
		// A map fragment restored by the child manager gets its listeners back here, because
		// listeners are not kept across recreation.
		mapFragment = (BaseDetailMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		if(mapFragment != null) {
			setupMapFragmentListeners(mapFragment);
		}

		if(isSinglePaneMode()) {
			verticalSlidingPage.setOnSizeChangedListener(new Common.OnSizeChangedListener() {
				@Override
				public void onSizeChanged(int w, int h, int oldw, int oldh) {
					// Negative open offset: with page height 1000, header 200 and handle 50, the
					// page scrolls to -750 when open, leaving the header and handle visible.
					verticalSlidingPage.setOpenOffset((h - headerHeight - handleHeight) * -1, true);
				}
			});
			verticalSlidingPage.setOnOpenChangedListener(new VerticalSlidingPage.OnOpenChangedListener() {
				@Override
				public void onOpenChanged(boolean open) {
					onScrollContentToStart();
					onPreviewModeChanged(!open);
				}
			});
			verticalSlidingPage.setOnOpenChangedFinishedListener(new VerticalSlidingPage.OnOpenChangedFinishedListener() {
				@Override
				public void onOpenChangedFinished(boolean open) {
					// The first open without a map builds it: paging stays disabled until
					// onMapShow finishes its animation, the header grows to map height, and a
					// one-time toast is shown if the map-in-header preference is off.
					if(isSinglePaneMode() && mapFragment == null && open) {
						verticalSlidingPage.setEnabled(false);

						headerHeight = res.getDimensionPixelSize(R.dimen.map_header_height);
						onHeaderHeightChanged(headerHeight);
						headerFrameMapPlaceholder.setVisibility(View.VISIBLE);
						headerFrame.setPadding(
								headerFrame.getPaddingLeft(),
								res.getDimensionPixelSize(R.dimen.map_header_frame_top_padding),
								headerFrame.getPaddingRight(),
								res.getDimensionPixelSize(R.dimen.map_header_frame_bottom_padding)
						);
						headerFrame.setGravity(Gravity.TOP);

						createMapFragment();
						onMapDelayedCreated();

						if(!gct.getSharedPrefDb().getMapInHeader() && !gct.getUsageDb().getDidShowToastMapInHeader()) {
							Toast.makeText(verticalSlidingPage.getContext(), R.string.pref_map_in_header_toast, Toast.LENGTH_LONG).show();
							gct.getUsageDb().setDidShowToastMapInHeader(true);
						}
					}
				}
			});
			verticalSlidingPage.setOnScrollChangedListener(new Common.OnScrollChangedListener() {
				@Override
				public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
					int openOffsetAbs = Math.abs(verticalSlidingPage.getOpenOffset());
					float topAbs = Math.abs(top);
					// Skips the update until an open offset is set, avoiding a division by zero
					// before the page is sized.
					if(openOffsetAbs != 0) {
						// Position runs from 0 (closed) to -1 (open): top -375 with offset -750
						// gives -0.5.
						mapHeaderOverlay.setPosition(-topAbs / (float) openOffsetAbs, mapFragment != null);
						// Within one pixel of the open offset counts as fully open, so content and
						// header hide and the handle appears.
						if(Math.abs(openOffsetAbs - topAbs) < 1f) {
							contentParent.setVisibility(View.GONE);
							handle.setVisibility(View.VISIBLE);
							headerFrameParent.setVisibility(View.GONE);
						} else {
							contentParent.setVisibility(View.VISIBLE);
							handle.setVisibility(View.GONE);
							headerFrameParent.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			handle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(verticalSlidingPage.isEnabled()) {
						verticalSlidingPage.toggle(true);
					}
				}
			});
		}

		if(savedInstanceState != null) {
			if(isSinglePaneMode()) {
				// Restores without animation; the visibilities are set directly here as well.
				verticalSlidingPage.setOpen(savedInstanceState.getBoolean(BUNDLE_OPEN), false);
				if(verticalSlidingPage.isOpen()) {
					handle.setVisibility(View.VISIBLE);
					contentParent.setVisibility(View.GONE);
				}
			}

			boolean wasSinglePaneMode = savedInstanceState.getBoolean(BUNDLE_WAS_SINGLE_PANE_MODE);
			// When the pane mode changed across recreation, the existing map gets the full-screen
			// state that createMapFragment would pass for the new mode; in dual-pane mode it also
			// leaves preview mode and regains moving and buttons.
			if(isSinglePaneMode() != wasSinglePaneMode && mapFragment != null) {
				if(!isSinglePaneMode()) {
					mapFragment.setMoveEnabled(true);
					mapFragment.setShowButtons(true);
					mapFragment.setPreviewMode(false, false);
				}
				mapFragment.setFullScreenState(isSinglePaneMode() ? 0 : 1, false);
			}
		}

		if(isSinglePaneMode()) {
			// Dragging stays off while closed or mapless; onMapShow and onContentScrollChanged
			// enable it again.
			if(!verticalSlidingPage.isOpen() || mapFragment == null) {
				verticalSlidingPage.setEnabled(false);
			} else {
				mapFragment.setHideOverlay(false);
			}
		} else {
			mapHeaderOverlay.setPosition(0, false);
			mapHeaderOverlay.setGradientPosition(1);
			if(mapFragment != null) {
				mapFragment.setHideOverlay(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Dual-pane mode always shows a map; createMapFragment does nothing if one already exists.
		if(!isSinglePaneMode()) {
			createMapFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isSinglePaneMode()) {
			// Resets the gradient before any map has appeared while closed, so that onMapShow can
			// animate it from 1 down to 0.
			if((mapFragment == null || !mapFragment.getWasMapShown()) && !verticalSlidingPage.isOpen()) {
				mapHeaderOverlay.setGradientPosition(1);
			}
		} else {
			mapHeaderOverlay.setGradientPosition(1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always false in dual-pane mode, where there is no page to open.
		outState.putBoolean(BUNDLE_OPEN, isSinglePaneMode() && verticalSlidingPage.isOpen());
		outState.putBoolean(BUNDLE_WAS_SINGLE_PANE_MODE, isSinglePaneMode());
	}

	/**
	 * Receives 0 in single-pane mode and 1 in dual-pane mode.
	 */
	abstract public BaseDetailMapFragment onCreateEmptyMapFragment(int fullScreenState);
	public void onScrollContentToStart() { }

	/**
	 * The argument is not used; refreshMapState reads isPreviewMode itself.
	 */
	public void onPreviewModeChanged(boolean previewMode) {
		refreshMapState(true, true);
	}

	/**
	 * Only reacts while the sliding page is at rest (scrollY 0) or in dual-pane mode, so content
	 * scrolling does not fight a page drag.
	 */
	public void onContentScrollChanged(int top) {
		if(!isSinglePaneMode() || verticalSlidingPage.getScrollY() == 0) {
			// Content scrolled 100 px with a 200 px header gives overlay position 0.5.
			mapHeaderOverlay.setPosition((float) top / (float) headerHeight, isSinglePaneMode() && mapFragment != null && mapFragment.getWasMapShown());
			if(mapFragment != null && mapFragment.isMapAvailable() && isSinglePaneMode()) {
				// The page can be dragged only while the content is scrolled to its start.
				verticalSlidingPage.setEnabled(top == 0);
			}
		}
	}

	/**
	 * Keeps the header, overlay, content loading view, handle margin and open offset in step with
	 * a new header height.
	 */
	public void onHeaderHeightChanged(int headerHeight) {
		headerFrameParent.getLayoutParams().height = headerHeight;
		headerFrameParent.requestLayout();

		mapHeaderOverlay.setHeaderHeight(headerHeight);

		((ViewGroup.MarginLayoutParams) loadingViewContent.getLayoutParams()).topMargin = headerHeight;
		loadingViewContent.setLayoutParams(loadingViewContent.getLayoutParams());

		if(isSinglePaneMode()) {
			((ViewGroup.MarginLayoutParams) handle.getLayoutParams()).topMargin = headerHeight;
			handle.setLayoutParams(handle.getLayoutParams());

			// Before layout the height is 0; the size listener sets the offset later instead.
			if(verticalSlidingPage.getHeight() != 0) {
				verticalSlidingPage.setOpenOffset((verticalSlidingPage.getHeight() - headerHeight - handleHeight) * -1, false);
			}
		}
	}

	/**
	 * Once a real map shows in single-pane mode, the overlay fades away after 200 ms and paging is
	 * re-enabled at the end.
	 */
	@Override
	public void onMapShow(CustomMapFragment mapFragment) {
		GoogleMap map = mapFragment.getMap();

		if(isSinglePaneMode() && map != null) {
			verticalSlidingPage.setEnabled(false);

			final boolean isOpen = verticalSlidingPage.isOpen();
			mapHeaderOverlay.setGradientPosition(1);
			mapHeaderOverlay.setWhiteAlpha(1);
			// Open page: white alpha goes 1 to 0 over the short animation time; closed page: the
			// gradient sweeps 1 to 0 over 700 ms.
			ObjectAnimator animator = ObjectAnimator.ofFloat(mapHeaderOverlay, isOpen ? "whiteAlpha" : "gradientPosition", 1, 0);
			animator.setDuration(isOpen ? AnimationUtils.getShortAnimTime(mapHeaderOverlay.getContext()) : 700);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					verticalSlidingPage.setEnabled(true);
					// After the fade on an open page, white alpha returns to 1 and the gradient
					// moves to -1.
					if(isOpen) {
						mapHeaderOverlay.setWhiteAlpha(1);
						mapHeaderOverlay.setGradientPosition(-1);
					}
				}
			});
			animator.setStartDelay(200);
			animator.start();
		}
	}

	@Override
	public void onFullScreenChanged(BaseMapFragment mapFragment, int oldState, int newState) {
		// State 2 hides the left column and shadow bar; every other state shows them.
		int visibility = newState != 2 ? View.VISIBLE : View.GONE;

		if(oldState != newState) {
			// On a real state change, ViewUtils applies the visibility and then runs the refresh,
			// since map paddings depend on whether the left column is gone.
			ViewUtils.changeLeftColumnVisibility(mapFragment, leftColumn, mapShadowBar, visibility, new Runnable() {
				@Override
				public void run() {
					refreshMapState(false, true);
				}
			});
		} else {
			leftColumn.setVisibility(visibility);
			mapShadowBar.setVisibility(visibility);
			refreshMapState(false, true);
		}
	}

	public void onMapDelayedCreated() { }

	/**
	 * Back closes an open page by clicking the handle; it returns true even if the page is
	 * disabled and the click does nothing.
	 */
	public boolean onBackPressed() {
		boolean result;
		if(isSinglePaneMode() && verticalSlidingPage != null && verticalSlidingPage.isOpen() && handle != null) {
			handle.performClick();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public boolean isSinglePaneMode() { return verticalSlidingPage != null; }
	public boolean isPreviewMode() { return isSinglePaneMode() && !verticalSlidingPage.isOpen(); }

	public LinearLayout getHeaderFrame() { return headerFrame; }
	public BoundedFrameLayout getScrollContentFrame() { return scrollContentFrame; }
	public LoadingView getLoadingViewContent() { return loadingViewContent; }
	public BaseDetailMapFragment getMapFragment() { return mapFragment; }
	public int getHeaderHeight() { return headerHeight; }

	/**
	 * Only the first call after the loading view disappears has an effect; later calls return
	 * early.
	 */
	public void showContent(final boolean restoringState, final boolean hasMap) {
		if(!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() { @Override public void run() {
				showContent(restoringState, hasMap);
			} });
			return;
		}

		if(loadingView.getVisibility() == View.GONE) {
			return;
		}

		loadingView.setVisibility(View.GONE);
		loadedView.setVisibility(View.VISIBLE);

		// Example: single-pane mode, no map yet and the preference off gives false, so the header
		// stays small and centred and the map waits until the page is opened.
		boolean willShowMap = (hasMap && (!isSinglePaneMode() || mapFragment != null || gct.getSharedPrefDb().getMapInHeader()));

		int headerHeight = res.getDimensionPixelSize(willShowMap && isSinglePaneMode() ? R.dimen.map_header_height : R.dimen.map_header_small_height);
		if(this.headerHeight != headerHeight) {
			this.headerHeight = headerHeight;
			onHeaderHeightChanged(headerHeight);
		}

		if(isSinglePaneMode()) {
			headerFrameMapPlaceholder.setVisibility(willShowMap ? View.VISIBLE : View.GONE);
			headerFrame.setPadding(
					headerFrame.getPaddingLeft(),
					willShowMap ? res.getDimensionPixelSize(R.dimen.map_header_frame_top_padding) : 0,
					headerFrame.getPaddingRight(),
					willShowMap ? res.getDimensionPixelSize(R.dimen.map_header_frame_bottom_padding) : 0
			);
			headerFrame.setGravity(willShowMap ? Gravity.TOP : Gravity.CENTER_VERTICAL);
		}

		if(hasMap) {
			if(willShowMap) {
				createMapFragment();
			}
		} else {
			// Without map data, a single-pane map fragment is removed; in dual-pane mode the map
			// is kept.
			if(mapFragment != null && isSinglePaneMode()) {
				getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
				mapFragment = null;
			}
		}
	}

	public void setContentBgColor(final int color) {
		if(!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() { @Override public void run() {
				setContentBgColor(color);
			} });
			return;
		}

		mapHeaderOverlay.setContentBgColor(color);
	}

	public void setPreviewMode(final boolean previewMode) {
		if(!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() { @Override public void run() {
				setPreviewMode(previewMode);
			} });
			return;
		}

		// Acts only when the map is ready and the page state differs: previewMode true with an
		// open page closes it.
		if(isSinglePaneMode() && mapFragment != null && mapFragment.isMapAvailable() && verticalSlidingPage.isOpen() == previewMode) {
			onScrollContentToStart();
			verticalSlidingPage.setOpen(!previewMode, true);
		}
	}

	/**
	 * Opens the page; the open-finished listener then builds the map.
	 */
	public void createAndShowMap() {
		if(!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() { @Override public void run() {
				createAndShowMap();
			} });
			return;
		}

		if(isSinglePaneMode() && mapFragment == null && !verticalSlidingPage.isOpen()) {
			gct.gaSendEvent("ui_action", "base_detail_fragment", "createAndShowMap", 0L);

			onScrollContentToStart();
			verticalSlidingPage.setOpen(true, true);
		}
	}

	/**
	 * Inserts the map under MAP_FRAGMENT_TAG into map_outer_frame; an existing fragment is kept.
	 */
	private void createMapFragment() {
		if(mapFragment == null) {
			mapFragment = onCreateEmptyMapFragment(isSinglePaneMode() ? 0 : 1);
			setupMapFragmentListeners(mapFragment);

			FragmentManager nfm = getChildFragmentManager();
			nfm.beginTransaction()
					.replace(R.id.map_outer_frame, mapFragment, MAP_FRAGMENT_TAG)
					.commit();
		}
	}

	private void setupMapFragmentListeners(BaseDetailMapFragment mapFragment) {
		mapFragment.setOnMapShowListener(this);
		// Full-screen changes matter only in dual-pane mode, so single-pane mode registers no
		// listener.
		mapFragment.setOnFullScreenChangedListener(isSinglePaneMode() ? null : this);

		if(isSinglePaneMode()) {
			refreshMapState(false, true);
		}
	}

	/**
	 * Pushes move, button, padding and preview settings to the map based on the pane mode and the
	 * preview state.
	 */
	private void refreshMapState(final boolean animateCamera, boolean canWait) {
		if(mapFragment != null) {
			if(isSinglePaneMode()) {
				// An unmeasured frame defers one retry to after layout; canWait false on the retry
				// prevents endless reposting.
				if((mapOuterFrame.getWidth() <= 0 && mapOuterFrame.getHeight() <= 0) && canWait) {
					mapOuterFrame.post(new Runnable() { @Override public void run() {
						refreshMapState(animateCamera, false);
					} });
					return;
				}

				final int mapWidth = mapOuterFrame.getWidth();
				final int mapHeight = mapOuterFrame.getHeight();

				mapFragment.setMoveEnabled(!isPreviewMode());
				mapFragment.setShowButtons(!isPreviewMode());
				// Preview paddings squeeze the camera into the visible strip: left adds half the
				// width, and bottom adds the height below the map header, so a 1080 px wide map
				// gets 540 px of extra left padding.
				mapFragment.setMapPaddings(
						res.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp56 : R.dimen.dp28) + (isPreviewMode() ? mapWidth / 2 : 0),
						res.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp24 : R.dimen.dp64),
						res.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp18 : R.dimen.dp28),
						res.getDimensionPixelSize(isPreviewMode() ? R.dimen.dp18 : R.dimen.dp64) + (isPreviewMode() ? mapHeight - res.getDimensionPixelSize(R.dimen.map_header_height) : 0)
				);
				mapFragment.setPreviewMode(isPreviewMode(), animateCamera);
			} else {
				// Dual-pane padding clears the left column when it is visible.
				int leftMargin = leftColumn.getVisibility() != View.GONE ? res.getDimensionPixelSize(R.dimen.dual_pane_left_width) : 0;
				mapFragment.setupBtnFullScreen(true, leftMargin);
				mapFragment.setMapPaddings(
						leftMargin + res.getDimensionPixelOffset(R.dimen.dp28),
						res.getDimensionPixelOffset(R.dimen.dp48),
						res.getDimensionPixelOffset(R.dimen.dp28),
						res.getDimensionPixelOffset(R.dimen.dp48)
				);
			}
		}
	}

	/**
	 * Root of the loaded view; it lets a preferred view claim touches before the normal children.
	 */
	public static class CustomFrameLayout extends FrameLayout {
		private View prefferedView;
		private MapHeaderOverlay mapHeaderOverlay;
		public CustomFrameLayout(Context context) { this(context, null); }
		public CustomFrameLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }
		public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

		public void setPrefferedView(View prefferedView, MapHeaderOverlay mapHeaderOverlay) {
			this.prefferedView = prefferedView;
			this.mapHeaderOverlay = mapHeaderOverlay;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// The small tolerance treats float positions just under 1 as fully collapsed; when the
			// preferred view consumes the event, the children do not receive it.
			if(prefferedView != null && (mapHeaderOverlay == null || mapHeaderOverlay.getPosition() < (1 - 0.000001f))) {
				if(prefferedView.dispatchTouchEvent(ev)) {
					return true;
				}
			}
			return super.dispatchTouchEvent(ev);
		}
	}
}
