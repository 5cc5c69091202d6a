/*
 * Picks at most one notification card to show, weighing license state, pending updates, a rate-app
 * schedule and an optional server notification that carries its own priority. Each built-in card
 * gives way when the server notification's priority is at or above that card's constant. Card
 * objects are built lazily and reused, and the server card is rebuilt only when its data changes.
 * Their button handlers record clicks in the GlobalContext databases, so later calls to
 * createNotificationIfAny can pick a different card.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.view.NotificationCard;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;

public class NotificationCardManager {
	/**
	 * Thresholds a server notification's priority must reach to displace each built-in card.
	 */
	private static final int PRIORITY_RATE_APP = 1000;
	private static final int PRIORITY_TT_UPDATES = 2000;
	private static final int PRIORITY_LICENSES = 3000;
	
	/**
	 * The rate card is due at total use counts 10, 40, 70 and so on, until it has been clicked.
	 */
	private static final int RATE_APP_INTERVAL_FIRST = 10;
	private static final int RATE_APP_INTERVAL = 30;
	
	private final Context context;
	private final GlobalContext gct;
	
	private NotificationCard.INotification serverNotification;
	private NotificationCard.INotification licenseAboutToExpireNotification;
	private NotificationCard.INotification licenseExpiredNotification;
	private NotificationCard.INotification updatesNotification;
	private NotificationCard.INotification rateNotification;
	private CgwsCheckVersionsBase.CgwsCvNotification serverNotificationData;
	
	public NotificationCardManager(GlobalContext gct) {
		this.gct = gct;
		this.context = gct.getAndroidContext();
	}
	
	/**
	 * Synchronized, so card selection and the lazy card creation it triggers do not interleave
	 * across threads.
	 */
	public synchronized NotificationCard.INotification createNotificationIfAny() {
		final int licenseLastNotifType = gct.getLicenseDb().getLastNotifType();
		final boolean pendingUpdates = gct.getUpdateDb().getPendingUpdateIdents().size() > 0 && gct.getUpdateDb().getUpdatesNotifFresh();
		final int totalUseCount = gct.getUsageDb().getTotalUseCount();
		// Example: a count of 40 gives (40-10)%30==0 and is due, 25 is not, and 9 is not because
		// the first branch needs exactly 10.
		final boolean showRateApp = !gct.getUsageDb().getRateAppNotifClicked() &&
			(totalUseCount == RATE_APP_INTERVAL_FIRST || totalUseCount > RATE_APP_INTERVAL_FIRST && ((totalUseCount - RATE_APP_INTERVAL_FIRST) % RATE_APP_INTERVAL == 0));
		
		final CgwsCheckVersionsBase.CgwsCvNotification serverNotif = gct.getLicenseDb().getNotificationIfAny();
		// With no server notification the priority is Integer.MIN_VALUE, so every due built-in
		// card wins over it.
		final int serverNotifPriority = serverNotif == null ? Integer.MIN_VALUE : serverNotif.getPriority();
		
		final NotificationCard.INotification ret =
			licenseLastNotifType == 2 && serverNotifPriority < PRIORITY_LICENSES ? createLicenseExpiredNotification() :
			licenseLastNotifType == 1 && serverNotifPriority < PRIORITY_LICENSES ? createLicenseAboutToExpireNotification() :
			pendingUpdates && serverNotifPriority < PRIORITY_TT_UPDATES ? createUpdatesNotification() :
			showRateApp && serverNotifPriority < PRIORITY_RATE_APP ? createRateNotification() :
			serverNotif != null ? createServerNotification(serverNotif) :
			null;
		return ret;
	}
	
	private NotificationCard.INotification createLicenseExpiredNotification() {
		if (licenseExpiredNotification == null) {
			licenseExpiredNotification = new NotificationCard.INotification() {
				@Override
				public void onBtnCloseClick(NotificationCard card) {
					// The close button on both license cards records the click through
					// setLastNotifClicked on the license database.
					gct.getLicenseDb().setLastNotifClicked();
				}
				
				@Override
				public void onBtnActionClick(NotificationCard card) {
					card.getContext().startActivity(gct.createIntentTtManagerActivity(1));
				}
				
				@Override
				public CharSequence getText() {
					return context.getText(R.string.notif_license_expired_card);
				}
				
				@Override
				public boolean getShowCloseBtn() {
					return true;
				}
				
				@Override
				public int getCardColorFilter() {
					return context.getResources().getColor(R.color.bg_card_negative);
				}
				
				@Override
				public int getCloseBtnColorFilter() {
					return context.getResources().getColor(R.color.fg_card_filter_negative);
				}
			};
		}
		return licenseExpiredNotification;
	}
	
	private NotificationCard.INotification createLicenseAboutToExpireNotification() {
		if (licenseAboutToExpireNotification == null) {
			licenseAboutToExpireNotification = new NotificationCard.INotification() {
				@Override
				public void onBtnCloseClick(NotificationCard card) {
					gct.getLicenseDb().setLastNotifClicked();
				}
				
				@Override
				public void onBtnActionClick(NotificationCard card) {
					card.getContext().startActivity(gct.createIntentTtManagerActivity(1));
				}
				
				@Override
				public CharSequence getText() {
					return context.getText(R.string.notif_license_about_to_expire_card);
				}
				
				@Override
				public boolean getShowCloseBtn() {
					return true;
				}
				
				@Override
				public int getCardColorFilter() {
					return context.getResources().getColor(R.color.bg_card_neutral);
				}
				
				@Override
				public int getCloseBtnColorFilter() {
					return context.getResources().getColor(R.color.fg_card_filter_neutral);
				}
			};
		}
		return licenseAboutToExpireNotification;
	}
	
	private NotificationCard.INotification createUpdatesNotification() {
		if (updatesNotification == null) {
			updatesNotification = new NotificationCard.INotification() {
				@Override
				public void onBtnCloseClick(NotificationCard card) {
					gct.getUpdateDb().setUpdatesNotifClicked();
				}
				
				@Override
				public void onBtnActionClick(NotificationCard card) {
					card.getContext().startActivity(gct.createIntentTtManagerActivity(2));
				}
				
				@Override
				public CharSequence getText() {
					return context.getText(R.string.notif_update_avail_card);
				}
				
				@Override
				public boolean getShowCloseBtn() {
					return true;
				}
				
				@Override
				public int getCardColorFilter() {
					return context.getResources().getColor(R.color.bg_card_neutral);
				}
				
				@Override
				public int getCloseBtnColorFilter() {
					return context.getResources().getColor(R.color.fg_card_filter_neutral);
				}
			};
		}
		return updatesNotification;
	}
	
	private NotificationCard.INotification createRateNotification() {
		if (rateNotification == null) {
			rateNotification = new NotificationCard.INotification() {
				@Override
				public void onBtnCloseClick(NotificationCard card) {
					gct.getUsageDb().setRateAppNotifClicked(true, false);
					gct.gaSendEvent("ui_action", "rate_notif_card", "close_click", 0);
				}

				@Override
				public void onBtnActionClick(NotificationCard card) {
					gct.getUsageDb().setRateAppNotifClicked(true, true);
					gct.gaSendEvent("ui_action", "rate_notif_card", "rate_click", 0);
					// The dialog opens only when the card's context implements
					// IDialogsFragmentActivity; otherwise the click is only recorded and the event
					// sent.
					if (card.getContext() instanceof DialogsFragment.IDialogsFragmentActivity) {
						((DialogsFragment.IDialogsFragmentActivity)card.getContext()).getDialogsFragment().showDialogRateAppOrSendMail();	
					}
				}
				
				@Override
				public CharSequence getText() {
					// Replaces the "^d^" placeholder in the card text with the app_name string.
					return TextUtils.replace(context.getText(R.string.notif_rate_app_card), new String[] { "^d^" }, new CharSequence[] { context.getString(R.string.app_name) });
				}
				
				@Override
				public boolean getShowCloseBtn() {
					return true;
				}
				
				@Override
				public int getCardColorFilter() {
					return context.getResources().getColor(R.color.bg_card_positive);
				}
				
				@Override
				public int getCloseBtnColorFilter() {
					return context.getResources().getColor(R.color.fg_card_filter_positive);
				}
			};
		}
		// Runs on every call that selects this card, cached or not, so the shown count rises each
		// time createNotificationIfAny returns it.
		gct.getUsageDb().incRateShownCount();
		return rateNotification;
	}
	
	private NotificationCard.INotification createServerNotification(final CgwsCheckVersionsBase.CgwsCvNotification n) {
		// Rebuilds the card when the incoming data differs from the cached data according to
		// EqualsUtils.equalsCheckNull, or when none has been built, because the anonymous class
		// keeps the n it was created with.
		if (EqualsUtils.equalsCheckNull(serverNotificationData, n) == false || serverNotification == null) {
			serverNotificationData = n;
			serverNotification = new NotificationCard.INotification() {
				@Override
				public void onBtnCloseClick(NotificationCard card) {
					gct.getLicenseDb().removeNotification(n);
				}
				
				@Override
				public void onBtnActionClick(NotificationCard card) {
					// Removes the notification before acting, so it is gone even if the action
					// below fails or matches neither case; other action strings do nothing more.
					gct.getLicenseDb().removeNotification(n);
					if (n.getAction().equals("tt_manager")) {
						card.getContext().startActivity(gct.createIntentTtManagerActivity(0));
						
					} else if (n.getAction().startsWith("url|")) {
						try {
							// Drops the four-character "url|" prefix and opens the rest as a URI;
							// any exception while starting the activity shows an unknown-error
							// toast instead.
							card.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(n.getAction().substring("url|".length()))));
						} catch (Exception ex) {
							Toast.makeText(context, context.getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
						}
					}
				}
				
				@Override
				public CharSequence getText() {
					return CustomHtml.fromHtmlWithCustomSpans(context, n.getMessage());
				}
				
				@Override
				public boolean getShowCloseBtn() {
					return true;
				}
				
				@Override
				public int getCardColorFilter() {
					// Card and close-button colours come from the server data, not from resources.
					return n.getBgColor();
				}
				
				@Override
				public int getCloseBtnColorFilter() {
					return n.getFgColor();
				}
			};
		}
		return serverNotification;
	}
}
