/*
 * Offers a short list of via actions for one place and reports the chosen action to a listener.
 * The place and the addOnly flag travel in the fragment arguments set by newInstance. build picks
 * the item array from addOnly and maps the tapped position to a replace flag and an interchange
 * flag. The result goes to the target fragment if one is set, otherwise to the host activity, and
 * the dialog closes after every tap.
 */
package com.bellenor.tt.transit.android.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.transit.android.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class ViaDialog extends BaseDialogFragment {
	public static final int TYPE_SET_VIA = 0;
	public static final int TYPE_SET_INTERCHANGE = 1;
	public static final int TYPE_ADD_VIA = 2;
	public static final int TYPE_ADD_INTERCHANGE = 3;
	
	private static final String BUNDLE_PLACE = "BUNDLE_PLACE";
	private static final String BUNDLE_ADD_ONLY = "BUNDLE_ADD_ONLY";
	public static final String FRAGMENT_TAG = ViaDialog.class.getName();
	
	/**
	 * The arguments live in a Bundle so that they are available again when the fragment is
	 * recreated.
	 */
	public static ViaDialog newInstance(IPlaceDesc place, boolean addOnly) {
		Bundle b = new Bundle();
		b.putParcelable(BUNDLE_PLACE, place);
		b.putBoolean(BUNDLE_ADD_ONLY, addOnly);
		
		ViaDialog ret = new ViaDialog();
		ret.setArguments(b);
		return ret;
	}

	@Override
	protected Builder build(Builder b, Bundle savedInstanceState) {
		Bundle a = getArguments();
		final IPlaceDesc place = a.getParcelable(BUNDLE_PLACE);
		final boolean addOnly = a.getBoolean(BUNDLE_ADD_ONLY);
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, getResources().getTextArray(addOnly ? R.array.fj_param_on_map_dialog_add_via_items : R.array.fj_param_on_map_dialog_set_add_via_items));

		b.setItems(adapter, 0, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 replace unless addOnly, positions 2 and 3 always add, and odd
				// positions mark a place of interchange; any other position only dismisses.
				switch (position) {
					case 0:
						onViaDialogResult(place, addOnly ? false : true, false);
						break;
					case 1:
						onViaDialogResult(place, addOnly ? false : true, true);
						break;
					case 2:
						onViaDialogResult(place, false, false);
						break;
					case 3:
						onViaDialogResult(place, false, true);
						break;
				}
				ViaDialog.this.dismiss();
			}
		});

		return b;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ListView lv = (ListView)getDialog().findViewById(R.id.sdl__listview);
		lv.setSelector(R.drawable.list_selector_holo_light);
		// Unlike the tt selector, this list keeps a visible half-dp divider in the secondary
		// colour.
		lv.setDivider(getResources().getDrawable(R.color.secondary_normal));
		lv.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.dp0_5));
	}
	
	protected void onViaDialogResult(IPlaceDesc place, boolean replace, boolean placeOfInterchange) {
		// Whichever receives the result must implement OnViaDialogResultListener, or the cast
		// fails.
		OnViaDialogResultListener l = (getTargetFragment() != null) ? (OnViaDialogResultListener)getTargetFragment() : (OnViaDialogResultListener)getActivity();
		l.onViaDialogResult(place, replace, placeOfInterchange);
	}
	
	public interface OnViaDialogResultListener {
		void onViaDialogResult(IPlaceDesc place, boolean replace, boolean placeOfInterchange);
	}
}
