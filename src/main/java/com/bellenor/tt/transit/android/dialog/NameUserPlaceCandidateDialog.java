/*
 * Edits the name and description of a user place candidate in a dialog and reports the result to a
 * listener. The candidate arrives as a parcelable fragment argument and is read back in build.
 * build fills the two fields from the candidate or, after recreation, from a SavedState written in
 * onSaveInstanceState. The OK button is looked up in onStart and stays enabled only while the name
 * is non-empty, a rule checked again after every edit in either field. OK, Cancel and cancelling
 * the dialog all end in onNameUserPlaceCandidateDialogDone, which hands the outcome to the target
 * fragment or, failing that, the activity.
 */
package com.bellenor.tt.transit.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class NameUserPlaceCandidateDialog extends BaseDialogFragment implements TextWatcher
{

	public static final String FRAGMENT_TAG = NameUserPlaceCandidateDialog.class.getName();
	
	
	/**
	 * Holds the typed name and description across recreation; the stream constructor must read the
	 * fields in the same order save writes them, name then description.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {

		/**
		 * Creator that rebuilds a SavedState through the stream constructor and allocates typed
		 * arrays.
		 */
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
	        public SavedState create (ApiDataIO.ApiDataInput in) {
	            return new SavedState(in);
	        }
	        public SavedState[] newArray (int size) {
	            return new SavedState[size];
	        }
	    };
	    
		
		private final String name, desc;
		
		
		public SavedState(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		
	    public SavedState(ApiDataIO.ApiDataInput d) {
	    	name = d.readString();
	    	desc = d.readString();
	    }
		
	    
	    @Override
	    public void save(ApiDataIO.ApiDataOutput d, int flags)
		{
	    	d.write(name);
	    	d.write(desc);
	    }
	    
	    
	    public String getName() { return name; }
	    public String getDesc() { return desc; }
	}
	

	
	private EditText editTextName;
	private EditText editTextDesc;
	
	private Button btnOk;
	
	/**
	 * Candidate read from the arguments in build and passed as-is to the listener.
	 */
	CustomPlaces.IUserPlaceCandidate place;
	
	
	/**
	 * Stores the candidate as the parcelable argument, so it is kept with the fragment and
	 * available again in build.
	 */
	public static NameUserPlaceCandidateDialog newInstance(CustomPlaces.IUserPlaceCandidate p)
	{
		return FragmentUtils.setArgumentParcelable(new NameUserPlaceCandidateDialog(), p);
	}
	
	
	@Override
	protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder b, Bundle savedInstanceState)
	{
		place = FragmentUtils.getArgumentParcelable(this);
		
		b.setTitle(R.string.fd_detail_user_place_title);

		// OK passes the current text of both fields with canceled false; Cancel passes a null name
		// and description with canceled true.
		b.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
			@Override public void onClick(View v)
				{ onNameUserPlaceCandidateDialogDone(false, place, editTextName.getText().toString(), editTextDesc.getText().toString()); dismiss(); } });
		b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
			@Override public void onClick(View v)
				{ onNameUserPlaceCandidateDialogDone(true, place, null, null); dismiss(); } });
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.fd_detail_place_name_dialog, null);
		editTextName = (EditText)view.findViewById(R.id.edit_text_name);
		editTextDesc = (EditText)view.findViewById(R.id.edit_text_desc);
		editTextName.setHint(R.string.fd_detail_user_place_name);
		editTextDesc.setHint(R.string.fd_detail_user_place_desc);
		b.setView(view);
		
		// After recreation the fields are refilled from the saved text, keeping the user's edits
		// instead of reverting to the candidate's values.
		if (savedInstanceState != null)
		{
			SavedState ss = savedInstanceState.getParcelable(FRAGMENT_TAG);
			editTextName.setText(ss.getName());
			editTextDesc.setText(ss.getDesc());
		}
		else
		{
			GlobalContext gct = GlobalContext.get(getActivity());
			editTextName.setText(place.getName(gct));
			editTextDesc.setText(place.getDesc(gct));
			
			// Aby kurzor nepredchadzal, a novo vloheny text nahrdil ten stary (bez toho by sa iba duplikoval)
			editTextName.setSelection(0, editTextName.getText().length());
		}
		
		// Listeners are attached only after the initial text is set, so filling the fields
		// triggers no afterTextChanged call; onStart makes that first check instead.
		editTextName.addTextChangedListener(this);
		editTextDesc.addTextChangedListener(this);
		

		return b;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog ret = super.onCreateDialog(savedInstanceState);
		
		// Requests the soft keyboard when the dialog window gets focus.
		ret.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		return ret;
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// button1 is the platform id of the dialog's positive button, here OK.
		btnOk = (Button)getDialog().findViewById(android.R.id.button1);
		
		// Applies the name rule once to the text already present; for example, a candidate with an
		// empty name starts with OK disabled.
		afterTextChanged(editTextName.getText());
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(FRAGMENT_TAG, new SavedState(editTextName.getText().toString(), editTextDesc.getText().toString()));
	}
	
	
	@Override
	public void afterTextChanged(Editable s)
	{
		// btnOk is null until onStart, so text changes before then are ignored. Only the name
		// counts; an empty description leaves OK enabled.
		if (btnOk != null)
			btnOk.setEnabled(editTextName.getText().length() > 0);
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// A back press or other cancel is reported the same way as the Cancel button.
		onNameUserPlaceCandidateDialogDone(true, place, null, null);
	}
	
	
	/**
	 * The target fragment takes precedence over the activity. Whichever is chosen is cast to
	 * OnNameUserPlaceCandidateDialogDone, so it must implement that interface or the cast throws
	 * ClassCastException.
	 */
	protected void onNameUserPlaceCandidateDialogDone(boolean canceled, CustomPlaces.IUserPlaceCandidate place, String name, String desc)
	{
		OnNameUserPlaceCandidateDialogDone listener;
		if (getTargetFragment() != null)
			listener = (OnNameUserPlaceCandidateDialogDone) getTargetFragment();
		else
			listener = (OnNameUserPlaceCandidateDialogDone) getActivity();
		
		listener.onNameUserPlaceCandidateDialogDone(canceled, place, name, desc);
	}

	
	
	
	/**
	 * Receives the outcome; name and desc are null whenever canceled is true.
	 */
	public interface OnNameUserPlaceCandidateDialogDone
	{
		public void onNameUserPlaceCandidateDialogDone(boolean canceled, CustomPlaces.IUserPlaceCandidate place, String name, String desc);
	}
	
	
}
