/*
 * Binds one INotification to a card view with an action button and an optional divider and close
 * button. setNotification copies the text, tints and close-button flag onto the views; each button
 * click first reaches an optional outside listener and then the notification's own callback, and
 * clicks do nothing while no notification is bound.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.ViewUtils;

public class NotificationCard extends FrameLayout {

	/**
	 * For both color filter getters, 0 means no tint; any other value is applied to the drawable
	 * with PorterDuff MULTIPLY.
	 */
	public static interface INotification {
		CharSequence getText();
		
		boolean getShowCloseBtn();
		int getCardColorFilter();
		int getCloseBtnColorFilter();
		
		void onBtnActionClick(NotificationCard card);
		void onBtnCloseClick(NotificationCard card);
	}
	
	
	private final View card;
	private final Button btnAction;
	private final View divider;
	private final ImageButton btnClose;
	private final Drawable bgCard;
	private final Drawable drawableClose;
	
	private INotification notification;
	private OnClickListener onBtnActionClickListener;
	private OnClickListener onBtnCloseClickListener;
	
	
	public NotificationCard(Context context) {
		this(context, null);
	}

	public NotificationCard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotificationCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.notification_card, this);
		
		this.setPadding(0,
				this.getResources().getDimensionPixelOffset(R.dimen.dp12),
				0,
				0
				);		
		
		card = findViewById(R.id.card);
		btnAction = (Button)findViewById(R.id.btn_action);
		divider = findViewById(R.id.divider);
		btnClose = (ImageButton)findViewById(R.id.btn_close);
		
		// mutate gives these drawables their own state, so the color filters set later do not tint
		// other users of the same resources.
		bgCard = this.getResources().getDrawable(R.drawable.bg_card2).mutate();
		drawableClose = this.getResources().getDrawable(R.drawable.ic_clear_card).mutate();
		
		btnAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (notification != null) {
					if (onBtnActionClickListener != null) {
						onBtnActionClickListener.onClick(v);
					}
					// The outside listener always runs before the notification's callback.
					notification.onBtnActionClick(NotificationCard.this);
				}
			}
		});
		btnClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (notification != null) {
					if (onBtnCloseClickListener != null) {
						onBtnCloseClickListener.onClick(v);
					}
					notification.onBtnCloseClick(NotificationCard.this);
				}
			}
		});
	}
	
	
	public void setNotification(INotification notification) {
		// Binding a notification equal to the current one leaves the views untouched.
		if (!EqualsUtils.equalsCheckNull(this.notification, notification)) {
			this.notification = notification;		
			this.btnAction.setText(notification.getText());
			
			if (notification.getCardColorFilter() == 0) {
				this.bgCard.clearColorFilter();
			}
			else {
				this.bgCard.setColorFilter(notification.getCardColorFilter(), PorterDuff.Mode.MULTIPLY);
			}
			ViewUtils.setBackgroundDrawableKeepPadding(this.card, this.bgCard);			
			
			if (notification.getCloseBtnColorFilter() == 0) {
				this.drawableClose.clearColorFilter();
				// The divider follows the close tint: a theme icon color when there is none,
				// otherwise the tint color itself.
				divider.setBackgroundResource(R.color.dark_theme_icons_color);
			}
			else {
				this.drawableClose.setColorFilter(notification.getCloseBtnColorFilter(), PorterDuff.Mode.MULTIPLY);
				divider.setBackgroundColor(notification.getCloseBtnColorFilter());
			}
			this.btnClose.setImageDrawable(drawableClose);
			
			// Divider and close button share one visibility, GONE when the notification hides the
			// close button.
			this.divider.setVisibility(notification.getShowCloseBtn() ? VISIBLE : GONE);
			this.btnClose.setVisibility(notification.getShowCloseBtn() ? VISIBLE : GONE);
		}
	}
	
	public void setOnBtnActionClickListener(OnClickListener l) {
		this.onBtnActionClickListener = l;
	}
	
	public void setOnBtnCloseClickListener(OnClickListener l) {
		this.onBtnCloseClickListener = l;
	}
}
