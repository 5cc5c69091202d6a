/*
 * Expanded parameter card with a checkable no-interchanges row and buttons for adding a via stop
 * and opening advanced settings. The constructor inflates the layout, sets the card background and
 * the top padding, and makes a click on the row toggle its checked state. The owner reads and sets
 * the flag through the getter and setter and wires the two buttons through the listener setters.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellenor.tt.cg.an.lib.view.CheckableLinearLayout;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public class FjParamExpanded extends LinearLayout {

	/**
	 * Top padding in dp, converted to pixels in the constructor. Only the top padding is replaced.
	 * The other three sides keep whatever padding the view already had.
	 */
	public static final int PADDING_TOP_DP = 5;
	
	private final CheckableLinearLayout chbNoInterchanges;
	private final View btnAddVia;
	private final View btnAdvSettings;
	
	public FjParamExpanded(Context context) {
		this(context, null);
	}
	
	public FjParamExpanded(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.fj_param_expanded, this);
		
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.bg_card_expanded_bottom);
		setPadding(getPaddingLeft(), ViewUtils.getPixelsFromDp(context, PADDING_TOP_DP), getPaddingRight(), getPaddingBottom());
		
		chbNoInterchanges = (CheckableLinearLayout)findViewById(R.id.chb_no_interchanges);
		btnAddVia = findViewById(R.id.btn_add_via);
		btnAdvSettings = findViewById(R.id.btn_adv_settings);
		
		// The row toggles itself on click, so clicking anywhere on it flips the no-interchanges
		// flag.
		chbNoInterchanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FjParamExpanded.this.chbNoInterchanges.toggle();
			}
		});
	}

	public boolean isNoInterchanges() {
		return chbNoInterchanges.isChecked();
	}
	
	public void setNoInterchanges(boolean noInterchanges) {
		chbNoInterchanges.setChecked(noInterchanges);
	}
	
	public void clearState() {
		// Resetting only unchecks the flag. The button listeners stay in place.
		setNoInterchanges(false);
	}
	
	public void setOnBtnAddViaClickListener(View.OnClickListener l) {
		btnAddVia.setOnClickListener(l);
	}
	
	public void setOnBtnAdvSettingsClickListener(View.OnClickListener l) {
		btnAdvSettings.setOnClickListener(l);
	}
}
