/*
 * A place parameter view with a small top-style more button whose popup menu adds a remove entry.
 * Choosing it hands this view to the registered OnRemoveDirListener, while other items fall
 * through to ParamPlaceBase.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.bellenor.tt.cg.an.lib.backport.PopupMenu;
import com.bellenor.tt.transit.android.R;

public class FdPreviewDir extends ParamPlaceBase
{
	private OnRemoveDirListener onRemoveDirListener;


	public FdPreviewDir(Context context)
	{
		this(context, null);
	}

	public FdPreviewDir(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBtnMoreResource(R.drawable.btn_more_small_top);
	}


    @Override
	protected void inflatePopupMenu(PopupMenu popup)
	{
		popup.inflate(R.menu.fd_preview_dir_popup);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		boolean res;
		int id = item.getItemId();
		if (id == R.id.remove)
		{
			onRemoveDir(this);
			res = true;
		}
		else
		{
			res = super.onMenuItemClick(item);
		}
		return res;
	}

	public void setOnRemoveDirListener(OnRemoveDirListener l)
	{
		onRemoveDirListener = l;
	}

	protected void onRemoveDir(FdPreviewDir d)
	{
		// With no listener set, choosing remove does nothing; the view never removes itself.
		if (onRemoveDirListener != null)
			onRemoveDirListener.onRemoveDir(d);
	}


	public interface OnRemoveDirListener
	{
		void onRemoveDir(FdPreviewDir d);
	}
}
