/*
 * Gives callers one popup-menu API on every Android version. At SDK 14 and above each call goes to
 * the platform PopupMenu; below it, calls go to a PopupMenuImpl built with this wrapper. Exactly
 * one delegate is non-null, and every method picks it by testing backport. Listeners are stored
 * here, and the platform callbacks adapt them to this class's own interfaces.
 */
package com.bellenor.tt.cg.an.lib.backport;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class PopupMenu {
	private final android.widget.PopupMenu platform;
	private final PopupMenuImpl backport;
	
	private OnMenuItemClickListener mMenuItemClickListener;
	private OnDismissListener mDismissListener;
	
	public PopupMenu(Context context, View activator) {
		// Both fields are final, so the delegate chosen here never changes for the life of the
		// wrapper.
		if (Build.VERSION.SDK_INT >= 14) {
			platform = new android.widget.PopupMenu(context, activator);
			backport = null;
		}
		else {
			platform = null;
			backport = new PopupMenuImpl(this, context, activator);
		}
	}

	public Menu getMenu() {
		return (backport != null) ? backport.getMenu() : platform.getMenu();
	}

	public MenuInflater getMenuInflater() {
		return (backport != null) ? backport.getMenuInflater() : platform.getMenuInflater();
	}

	public void inflate(int menuRes) {
		if (backport != null) backport.inflate(menuRes);
		else platform.inflate(menuRes);
	}

	public void show() {
		if (backport != null) backport.show();
		else platform.show();
	}

	public void dismiss() {
		if (backport != null) backport.dismiss();
		else platform.dismiss();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
		if (backport != null) backport.setOnMenuItemClickListener(listener);
		else {
			if (listener != null) {
				// The adapter reads the field when the callback fires rather than capturing the
				// argument, and passing null removes the platform listener, so the adapter never
				// runs with a null field.
				platform.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {									
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return mMenuItemClickListener.onMenuItemClick(item);
					}
				});
			}
			else platform.setOnMenuItemClickListener(null);
		}
	}
	
	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
		if (backport != null) backport.setOnDismissListener(listener);
		else {
			if (listener != null) {
				platform.setOnDismissListener(new android.widget.PopupMenu.OnDismissListener() {								
					@Override
					public void onDismiss(android.widget.PopupMenu menu) {
						// Passes the wrapper rather than the platform menu, so listeners receive
						// the same object they registered on.
						mDismissListener.onDismiss(PopupMenu.this);						
					}
				});
			}
			else platform.setOnDismissListener(null);
		}
	}
	
	public interface OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}
	
	public interface OnDismissListener {
		public void onDismiss(PopupMenu menu);
	}
}
