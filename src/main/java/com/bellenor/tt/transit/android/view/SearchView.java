/*
 * Combines an autocomplete text field, a hint label laid over it and one action button into a
 * search bar. A text watcher keeps the hint visible only while the field is empty and switches the
 * button between a microphone and a clear icon. The button then either clears the text or reports
 * a voice request. Item picks and voice requests go to the single registered SearchViewListener,
 * and recognized speech comes back through onRecognizedText. The light/dark flag chooses every
 * text colour and icon through the private getters.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bellenor.tt.cg.an.lib.dialog.DialogsFragment;
import com.bellenor.tt.cg.an.lib.utils.ViewUtils;
import com.bellenor.tt.cg.an.lib.view.InstantAutoComplete;
import com.bellenor.tt.transit.android.R;

public class SearchView extends FrameLayout implements DialogsFragment.RecognizedTextSetter {
	@SuppressWarnings("unused")
	private static final String TAG = SearchView.class.getSimpleName();
	
	public interface SearchViewListener {
		void onVoiceBtnClick();
		void onItemSelected(Object item, int position);		
	}
	
	/**
	 * Bound to the looper of the thread that constructs the view; the keyboard helpers post to it.
	 */
	private final Handler handler = new Handler();
	private final InstantAutoComplete autocompleteTv;
	private final TextView hint;
	private final ImageButton button;
	/**
	 * May stay null, in which case the callbacks do nothing.
	 */
	private SearchViewListener searchViewListener;
	
	private boolean lightTheme = false;
	
	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.search_view, this);
		
		autocompleteTv = (InstantAutoComplete) findViewById(R.id.autocomplete_tv);
		hint = (TextView) findViewById(R.id.hint);
		button = (ImageButton) findViewById(R.id.button);
		
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SearchView, 0, 0);
			// Attribute index 1 is the light-theme flag and index 0 the hint text; since
			// lightTheme starts false, a false value changes nothing and the layout's own colours
			// and icons remain.
			setLightTheme(typedArray.getBoolean(1, false));
			if (typedArray.hasValue(0)) {
				hint.setText(typedArray.getText(0));
			}
			// Returns the TypedArray to the system, so it must not be read after this line.
			typedArray.recycle();
		}
		
		autocompleteTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				onItemSelected(adapterView.getItemAtPosition(position), position);
			}
		});
		autocompleteTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for the search action or an Enter key-down so the field consumes
				// them; no search starts here, and results arrive only through item picks.
				return actionId == EditorInfo.IME_ACTION_SEARCH ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});
		autocompleteTv.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including programmatic setText calls and the clear button.
				hint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
				button.setImageResource(s.length() > 0 ? getIcClear() : getIcMic());
			}
		});
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires the watcher above, which brings back the hint and the
				// microphone icon.
				if (autocompleteTv.getText().length() > 0) {
					autocompleteTv.setText("");
				} else {
					onVoiceBtnClick();
				}
			}
		});
	}

	public void setLightTheme(boolean lightTheme) {
		// Reapplies all theme-dependent colours and icons only when the flag changes; the button
		// icon still depends on whether the field holds text.
		if (this.lightTheme != lightTheme) {
			this.lightTheme = lightTheme;
			autocompleteTv.setTextColor(getColorText());
			hint.setTextColor(getColorHint());
			hint.setCompoundDrawablesWithIntrinsicBounds(getIcSearch(), 0, 0, 0);
			button.setImageResource(autocompleteTv.getText().length() > 0 ? getIcClear() : getIcMic());
		}
	}
	
	
	
	public void setText(CharSequence text) {
		autocompleteTv.setText(text);
		// Moves the cursor to the end of the new text; text must be non-null.
		autocompleteTv.setSelection(text.length());
	}
	
	public void setAutocompleteBackground(Drawable d) {
		ViewUtils.setBackgroundDrawableKeepPadding(autocompleteTv, d);
	}
	
	public CharSequence getText() {
		return autocompleteTv.getText();
	}

	public CharSequence getHint() {
		return hint.getText();
	}

	public void setHint(int resid) {
		hint.setText(resid);
	}

	public void setHint(CharSequence hint) {
		this.hint.setText(hint);
	}

	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		autocompleteTv.setAdapter(adapter);
	}

	public void openKeyboard() {
		// Posted so that focus and the soft keyboard request run on a later pass of the handler's
		// looper, not inside the caller.
		handler.post(new Runnable() {
			public void run() {
				autocompleteTv.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(autocompleteTv, 0);
			}
		});
	}
	
	public void closeKeyboard() {
		// runs immediately and once more from the handler
		final Runnable runnable = new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(autocompleteTv.getWindowToken(), 0);
				autocompleteTv.clearFocus();
			}
		};
		// Hiding runs at once; the posted repeat runs after messages already queued, such as a
		// pending openKeyboard runnable.
		runnable.run();
		handler.post(runnable);
	}

	public void showDropDown() {
		autocompleteTv.showDropDown();
	}

	public void addTextChangedListener(TextWatcher watcher) {
		autocompleteTv.addTextChangedListener(watcher);
	}
	
	/**
	 * Called with speech results through DialogsFragment.RecognizedTextSetter; the text replaces
	 * the field's content and the cursor goes to its end.
	 */
	public void onRecognizedText(String text) {
		setText(text);
	}
	
	protected void onVoiceBtnClick() {
		if (searchViewListener != null) {
			searchViewListener.onVoiceBtnClick();
		}
	}
	
	protected void onItemSelected(Object item, int position) {
		if (searchViewListener != null) {
			searchViewListener.onItemSelected(item, position);
		}
	}
	
	public void setSearchViewListener(SearchViewListener l) {
		this.searchViewListener = l;
	}
	
	private int getColorText() {
		// The light theme uses the primary text colours; otherwise the action bar colours apply.
		return getResources().getColor(lightTheme ? R.color.text_primary : R.color.action_bar_primary);
	}
	
	private int getColorHint() {
		return getResources().getColor(lightTheme ? R.color.text_secondary : R.color.action_bar_secondary);
	}
	
	private int getIcSearch() {
		return lightTheme ? R.drawable.ic_search_light_small : R.drawable.ic_search_dark_small;
	}
	
	private int getIcClear() {
		return lightTheme ? R.drawable.ic_clear_light : R.drawable.ic_clear_dark;
	}
	
	private int getIcMic() {
		return lightTheme ? R.drawable.ic_mic_light : R.drawable.ic_mic_dark;
	}
	
	
	
}
