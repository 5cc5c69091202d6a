// Stand-in for the styled-dialogs library's BaseDialogFragment: a DialogFragment whose build() describes the dialog.
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class BaseDialogFragment extends DialogFragment {

	protected abstract Builder build(Builder b, Bundle savedInstanceState);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = new Dialog(getActivity(), getTheme());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	// The content is the fragment's view, so child fragments can be put into it.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return build(new Builder(inflater.getContext()), savedInstanceState).create();
	}

	public static class Builder {
		private final Context c;
		private final int pad;
		private CharSequence title, message;
		private View view;
		private int[] viewSpacing = new int[4];
		private ListAdapter items;
		private int selectedItem;
		private AdapterView.OnItemClickListener itemListener;
		private final CharSequence[] btnTexts = new CharSequence[3];
		private final View.OnClickListener[] btnListeners = new View.OnClickListener[3];

		Builder(Context c) {
			this.c = c;
			pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, c.getResources().getDisplayMetrics());
		}

		public Builder setTitle(int id) { return setTitle(c.getText(id)); }
		public Builder setTitle(CharSequence t) { title = t; return this; }
		public Builder setMessage(int id) { return setMessage(c.getText(id)); }
		public Builder setMessage(CharSequence m) { message = m; return this; }
		public Builder setView(View v) { return setView(v, 0, 0, 0, 0); }

		public Builder setView(View v, int left, int top, int right, int bottom) {
			view = v;
			viewSpacing = new int[] { left, top, right, bottom };
			return this;
		}

		public Builder setItems(ListAdapter adapter, int selectedItem, AdapterView.OnItemClickListener l) {
			items = adapter;
			this.selectedItem = selectedItem;
			itemListener = l;
			return this;
		}

		public Builder setPositiveButton(int textId, View.OnClickListener l) { return button(0, textId, l); }
		public Builder setNegativeButton(int textId, View.OnClickListener l) { return button(1, textId, l); }
		public Builder setNeutralButton(int textId, View.OnClickListener l) { return button(2, textId, l); }

		private Builder button(int i, int textId, View.OnClickListener l) {
			btnTexts[i] = c.getText(textId);
			btnListeners[i] = l;
			return this;
		}

		/**
		 * Builds plain widgets in code; the real builder inflates the library's own layouts and
		 * styled views, so look and spacing differ.
		 */
		View create() {
			LinearLayout root = new LinearLayout(c);
			root.setOrientation(LinearLayout.VERTICAL);
			if (title != null) {
				TextView t = new TextView(c);
				t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				t.setPadding(pad, pad, pad, pad);
				t.setText(title);
				root.addView(t);
			}
			LinearLayout body = new LinearLayout(c);
			body.setOrientation(LinearLayout.VERTICAL);
			root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (message != null) {
				ScrollView s = new ScrollView(c);
				TextView t = new TextView(c);
				t.setPadding(pad, pad, pad, pad);
				t.setText(message);
				s.addView(t);
				body.addView(s);
			}
			if (view != null) {
				FrameLayout f = new FrameLayout(c);
				f.setPadding(viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
				f.addView(view);
				body.addView(f);
			}
			if (items != null) {
				ListView lv = new ListView(c);
				// The id is looked up by name and is 0 when the app defines no such id; the real
				// list gets it from the library's own resources.
				lv.setId(c.getResources().getIdentifier("sdl__listview", "id", c.getPackageName()));
				lv.setAdapter(items);
				lv.setOnItemClickListener(itemListener);
				if (selectedItem >= 0)
					lv.setSelection(selectedItem);
				body.addView(lv);
			}
			LinearLayout buttons = new LinearLayout(c);
			// negative, neutral, positive from left to right
			for (int i : new int[] { 1, 2, 0 }) {
				if (btnTexts[i] == null)
					continue;
				Button b = new Button(c);
				b.setId(i == 0 ? android.R.id.button1 : i == 1 ? android.R.id.button2 : android.R.id.button3);
				b.setText(btnTexts[i]);
				b.setOnClickListener(btnListeners[i]);
				buttons.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			if (buttons.getChildCount() > 0)
				root.addView(buttons);
			return root;
		}
	}
}
