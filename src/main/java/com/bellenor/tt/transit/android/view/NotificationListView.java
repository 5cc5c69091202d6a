/*
 * Keeps a frame as the list's first, unselectable header and shows a NotificationCard in it
 * whenever the notification manager from GlobalContext has one. refreshNotification creates the
 * card once and reuses it, empties the frame when nothing is pending, and redraws the list
 * whenever a notification is present or one was removed; the static form serves any ListView with
 * its own frame.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bellenor.tt.cg.an.lib.view.CustomListView;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class NotificationListView extends CustomListView {

	private final GlobalContext gct;
	
	private final FrameLayout notifFrame;
	private NotificationCard card;

	public NotificationListView(Context context) {
		this(context, null);
	}

	public NotificationListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotificationListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.gct = GlobalContext.get(context);
		
		notifFrame = new FrameLayout(context);
		notifFrame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		addHeaderView(notifFrame, null, false);
	}
	
	
	public boolean isNotificationShown() {
		return notifFrame.getChildCount() > 0;
	}
	
	public void refreshNotification() {
		card = refreshNotification(gct, this, notifFrame, card);
	}
	
	/**
	 * Returns the card the caller must keep and pass back next time. The close listener attached
	 * on creation empties the frame; NotificationCard then still calls the notification's own
	 * close callback.
	 */
	public static NotificationCard refreshNotification(GlobalContext gct, final ListView list, final FrameLayout notifFrame, NotificationCard card) {
		
		boolean changed = false;
		NotificationCard.INotification n = gct.getNotificationCardManager().createNotificationIfAny();
		if (n != null) {
			changed = true;
			if (card == null) {
				card = new NotificationCard(list.getContext());
				
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						notifFrame.removeAllViews();
						list.invalidateViews();
					}
				};
				card.setOnBtnCloseClickListener(listener);
			}
			card.setNotification(n);
			
			// A reused card already in the frame is not added again; adding a view that already
			// has a parent throws.
			if (notifFrame.getChildCount() == 0) {			
				notifFrame.addView(card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		else if (notifFrame.getChildCount() > 0) {
			notifFrame.removeAllViews();
			changed = true;
		}		
		if (changed) list.invalidateViews();
		return card;
	}
}
