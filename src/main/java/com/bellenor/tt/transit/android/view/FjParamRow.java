/*
 * A list row view that shows one saved parameter's path as a strip of place-name text views, with
 * a star toggle and a fill button. The constructor inflates the row layout, blanks the preset
 * place texts and wires both buttons. setSavedFjParam then resizes the place views to the path's
 * total place count and fills them group by group. Star changes and fill clicks go through
 * protected hooks to a single callbacks object, if one is set. The star listener is detached while
 * the row sets the star itself, so only user toggles are reported.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.view.CheckableImageButton;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public class FjParamRow extends LinearLayout {
	private final GlobalContext gct;
	private final LayoutInflater inflater;

	private final View handle;
	private final LinearLayout placesParent;
	private final CheckableImageButton btnStar;
	private final View btnFill;
	
	private FjParamsDb.SavedFjParam param;

    private IFjParamRowCallbacks fjParamRowCallbacks;

    public FjParamRow(Context context) {
        this(context, null);
    }

    public FjParamRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		gct = GlobalContext.get(context);

        inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.fj_param_row, this);
		setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_xlarge));

		handle = findViewById(R.id.handle);
		placesParent = (LinearLayout)findViewById(R.id.places_parent);
		btnStar = (CheckableImageButton)findViewById(R.id.btn_star);
		btnFill = findViewById(R.id.btn_fill);
		
		// Clears any text the layout ships with, so no placeholder names show before a param is
		// bound.
		for (int i = 0; i < placesParent.getChildCount(); i++) {
			final TextView tv = (TextView)placesParent.getChildAt(i);
			tv.setText("");
		}
		btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		btnFill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBtnFillClick(FjParamRow.this);
			}
		});
		// Keeps both buttons from taking focus away from the row.
		btnStar.setFocusable(false);
		btnFill.setFocusable(false);
	}
	
	public FjParamsDb.SavedFjParam getSavedFjParam() {
		return param;
	}
	
	public boolean isFavorite() {
		return btnStar.isChecked();
	}
	
	public void setSavedFjParam(FjParamsDb.SavedFjParam param, boolean isFavorite) {
		// Rebuilds only when the param or the star state differs, so binding the same row again
		// does nothing. From here on, param is dereferenced and must not be null.
		if (!EqualsUtils.equalsCheckNull(this.param, param) || btnStar.isChecked() != isFavorite) {
			this.param = param;
			
			FjCommonClasses.FjPathInfo pathInfo = param.getParam().getPathInfo();

			int placesTotalCount = pathInfo.getPlacesTotalCount();

			// Grows or shrinks the children to exactly placesTotalCount. For example, 2 children
			// and 5 places inflate 3 more, while 7 children drop the last 2. The fill loop below
			// walks children with one running index, which relies on the group sizes summing to
			// this count.
			for (int i = placesParent.getChildCount(); i < placesTotalCount; i++) {
				inflater.inflate(R.layout.fj_param_row_place, placesParent);
			}
			while (placesParent.getChildCount() > placesTotalCount) {
				placesParent.removeViewAt(placesParent.getChildCount() - 1);
			}

			int padding = getResources().getDimensionPixelOffset(R.dimen.dp16);
			int index = 0;
			for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
				final FjCommonClasses.PlaceGroup g = pathInfo.getPlaceGroupAt(i);
				for (int j = 0; j < g.getPlaces().size(); j++) {
					final CmnPlaces.IPlaceDesc p = g.getPlaces().get(j);
					final TextView tv = (TextView)placesParent.getChildAt(index);
					tv.setText(p.getName(gct));

					// The first place of each group gets zero left padding and the others get the
					// dp16 offset. For example, group sizes 2 and 1 give left paddings of 0, 16dp
					// and 0.
					tv.setPadding(j == 0 ? 0 : padding, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
                    index++;
				}
			}

			// Detached so that setChecked fires neither the analytics event nor the favorite
			// callback.
			btnStar.setOnCheckedChangeListener(null);
			btnStar.setChecked(isFavorite);
			btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		}
	}
	
	public void setHandleVisible(boolean visible) {
		// Acts only on a change. A hidden handle becomes GONE and the places strip takes a 12 dp
		// left padding instead; showing the handle resets that padding to 0.
		if ((this.handle.getVisibility() == View.VISIBLE) != visible) {
			this.handle.setVisibility(visible ? View.VISIBLE : View.GONE);
			placesParent.setPadding(visible ? 0 : ViewUtils.getPixelsFromDp(getContext(), 12), placesParent.getPaddingTop(), placesParent.getPaddingRight(), placesParent.getPaddingBottom());
		}
	}

	private final CheckableImageButton.OnCheckedChangeListener onStarCheckedChangeListener = new CheckableImageButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CheckableImageButton buttonView, boolean isChecked) {
			// Logs the new state as 1 or 0 before notifying the callbacks.
			gct.gaSendEvent("ui_action", "FjParamRow", "onStarCheckedChangeListener", isChecked ? 1L : 0L);
			onFavoriteChange(FjParamRow.this, isChecked);
		}
	};

	protected void onFavoriteChange(FjParamRow paramRow, boolean isChecked) {
        // Does nothing when no callbacks object has been set.
        if (fjParamRowCallbacks != null) {
            fjParamRowCallbacks.onFavoriteChange(paramRow, isChecked);
        }
    }

	protected void onBtnFillClick(FjParamRow paramRow) {
        if (fjParamRowCallbacks != null) {
            fjParamRowCallbacks.onBtnFillClick(paramRow);
        }
    }

    public void setIFjParamRowCallbacks(IFjParamRowCallbacks fjParamsRowCallbacks) {
        this.fjParamRowCallbacks = fjParamsRowCallbacks;
    }

    public static interface IFjParamRowCallbacks {
        public void onFavoriteChange(FjParamRow paramRow, boolean isChecked);
        public void onBtnFillClick(FjParamRow paramRow);
    }
}
