/*
 * Collects a menu, filled through inflate or getMenu, and two listeners before show. Show takes a
 * snapshot of the visible, enabled items into a list dialog; choosing a row reports the matching
 * MenuItem, and closing the dialog reports the PopupMenu wrapper rather than this object.
 */
package com.bellenor.tt.cg.an.lib.backport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import java.util.ArrayList;

/**
 * The popup menu below API 14: the visible, enabled items of the menu are offered as a list
 * dialog. The menu itself is the platform's own menu class, which exists on every API level.
 */
class PopupMenuImpl {
	private final PopupMenu wrapper;
	private final Context context;
	private final Menu menu;
	private PopupMenu.OnMenuItemClickListener onMenuItemClickListener;
	private PopupMenu.OnDismissListener onDismissListener;
	private AlertDialog dialog;

	PopupMenuImpl(PopupMenu wrapper, Context context, View activator) {
		this.wrapper = wrapper;
		this.context = context;
		this.menu = new MenuBuilder(context);
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Each call makes a new inflater bound to the context.
	 */
	public MenuInflater getMenuInflater() {
		return new MenuInflater(context);
	}

	public void inflate(int menuRes) {
		getMenuInflater().inflate(menuRes, menu);
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener l) {
		onMenuItemClickListener = l;
	}

	public void setOnDismissListener(PopupMenu.OnDismissListener l) {
		onDismissListener = l;
	}

	/**
	 * Items and titles are filled in step, so the dialog's row index maps straight back to its
	 * MenuItem; items changed after show are not reflected in the open dialog.
	 */
	public void show() {
		final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.isVisible() && item.isEnabled()) {
				items.add(item);
				titles.add(item.getTitle());
			}
		}
		dialog = new AlertDialog.Builder(context).setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface d, int which) {
				// The listener is read when the row is clicked, so one set after show still gets
				// the click; the boolean it returns is ignored.
				if (onMenuItemClickListener != null)
					onMenuItemClickListener.onMenuItemClick(items.get(which));
			}
		}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface d) {
				if (onDismissListener != null)
					onDismissListener.onDismiss(wrapper);
			}
		});
		dialog.show();
	}

	/**
	 * Does nothing before the first show; afterwards it closes the latest dialog.
	 */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
