/*
 * Keeps per-install usage state in memory and persists it through FileUtils: counters, boolean
 * markers, a bit set of UI flags, the last main-menu item and a chosen action. The constructor
 * loads the file through fileObjsCallback, which either fills defaults or reads the fields in a
 * fixed order. Every setter that changes a value, and every counter increment, then schedules an
 * asynchronous rewrite through the same callback. Accessors synchronize on the instance, and
 * getLock hands that same monitor to the file info. The field order in readObjects and
 * writeObjects is the file format, so the two must stay aligned.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;

import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;

public class UsageDb {
	/**
	 * Values for fjExtParamAction; defaults and older files start at ASK, and the setter stores
	 * any int it is given.
	 */
	public static final int FJ_EXT_PARAM_ACTION_ASK = 0;
	public static final int FJ_EXT_PARAM_ACTION_SAVE = 1;
	public static final int FJ_EXT_PARAM_ACTION_DONT_SAVE = 2;
	
    /**
     * Bits of flags; each getter tests one bit and each setter rewrites one bit through
     * getNewFlags. Because flags is stored as a single int, a new flag needs an unused bit and
     * existing positions must not move.
     */
    private static final int FLAG_FD_ADV_SETTINGS_OPEN = 1 << 0;
	private static final int FLAG_FD_GROUP_BY_STOPS = 1 << 1;
	private static final int FLAG_FD_CURRENT_LOC_SELECTED = 1 << 2;
	private static final int FLAG_AUTO_TTS_WARNING_SHOWN = 1 << 3;
	private static final int FLAG_APP_DID_SHOW_MAIN_MENU = 1 << 4;
	private static final int FLAG_DID_SHOW_TOAST_MAIN_MENU = 1 << 5;
	private static final int FLAG_DID_SHOW_TOAST_MAP_IN_HEADER = 1 << 6;
	private static final int FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION = 1 << 7;
	private static final int FLAG_DID_CLICK_RATE_APP = 1 << 8;
	
	/**
	 * Fixed ordinals written to the file for the last main-menu item instead of the R.id value,
	 * which is generated at build time; readObjects and getMainMenuStableId translate between the
	 * two, so both must change together when an item is added.
	 */
	private static final int MAIN_MENU_JOURNEYS = 0;
	private static final int MAIN_MENU_MAP = 1;
	private static final int MAIN_MENU_STATIONS = 2;
	private static final int MAIN_MENU_ROUTES = 3;
	private static final int MAIN_MENU_ONLINE_INFO = 4;
	
	private final Context context;
	
	/**
	 * Uses this object as the lock, the same monitor that getLock returns and the synchronized
	 * accessors hold.
	 */
	private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "UsageDb.obj", 2, true);
	
	// 0
	private boolean wasRunBefore = false;
	private boolean userDidOpenMainMenu = false;
	private boolean userDidClickOnBtnPlace = false;
	/**
	 * Holds an R.id of a main-menu item; only the five ids handled by getMainMenuStableId can be
	 * written, and any other value makes writeObjects throw.
	 */
	private int lastMainMenuItemId = R.id.journeys;
	/**
	 * These counters only grow through the inc methods; all four, plus rateShownCount, are summed
	 * by getTotalUseCount.
	 */
	private int fjUseCount = 0;
	private int fjOnMapUseCount = 0;
	private int fdUseCount = 0;
	private int vaUseCount = 0;
	private boolean rateAppNotifClicked = false;
	// 2
	private int flags = 0;
	private int fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
	private int rateShownCount = 0;
	
	public UsageDb(GlobalContext gct) {
		this.context = gct.getAndroidContext();
		// Runs after all field initializers, including fileObjsCallback, so the values loaded
		// here, or set by setDefaults, are not overwritten by the declarations above.
		FileUtils.readObjsFromFile(context, info, fileObjsCallback);
	}
	
	/**
	 * Called while the caller holds the monitor; the write goes through writeObjects, which reads
	 * the current fields.
	 */
	private void flushAsync() {
		FileUtils.writeObjsToFileAsync(context, info, fileObjsCallback);
	}
	
	private final FileUtils.FileObjsCallback fileObjsCallback = new FileUtils.FileObjsCallback() {
		@Override
		public void setDefaults() {
			wasRunBefore = false;
			userDidOpenMainMenu = false;
			userDidClickOnBtnPlace = false;
			lastMainMenuItemId = R.id.journeys;
			fjUseCount = 0; fjOnMapUseCount = 0; fdUseCount = 0; vaUseCount = 0;
			rateAppNotifClicked = false;
			// The only default bit is the current-location one, taken from a boolean resource;
			// because the group bit starts clear, getFdGroupByStops starts as true.
			flags = context.getResources().getBoolean(R.bool.fd_def_select_loc_place) ? FLAG_FD_CURRENT_LOC_SELECTED : 0;
			fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
			rateShownCount = 0;
		}
		
		@Override
		public void readObjects(ApiDataIO.ApiDataInput ai) {
			wasRunBefore = ai.readBoolean();
			userDidOpenMainMenu = ai.readBoolean();
			userDidClickOnBtnPlace = ai.readBoolean();
			// Maps the stored ordinal back to a resource id; an unknown ordinal falls back to
			// journeys instead of failing.
			switch (ai.readInt()) {
			case MAIN_MENU_JOURNEYS: lastMainMenuItemId = R.id.journeys; break;
			case MAIN_MENU_MAP: lastMainMenuItemId = R.id.map; break;
			case MAIN_MENU_STATIONS: lastMainMenuItemId = R.id.stations; break;
			case MAIN_MENU_ROUTES: lastMainMenuItemId = R.id.routes; break;
			case MAIN_MENU_ONLINE_INFO: lastMainMenuItemId = R.id.online_info; break;
			default: lastMainMenuItemId = R.id.journeys; break;
			}
			fjUseCount = ai.readInt();
			fjOnMapUseCount = ai.readInt();
			fdUseCount = ai.readInt();
			vaUseCount = ai.readInt();
			rateAppNotifClicked = ai.readBoolean();
			// Data of version 1 or lower ends after rateAppNotifClicked. It gets the main-menu and
			// main-menu-toast bits set, so those count as already shown, and the last two fields
			// keep their defaults.
			if (ai.getDataVersion() <= 1) { // from older versions
				flags = FLAG_APP_DID_SHOW_MAIN_MENU | FLAG_DID_SHOW_TOAST_MAIN_MENU;
				fjExtParamAction = FJ_EXT_PARAM_ACTION_ASK;
				rateShownCount = 0;
			} else {
				flags = ai.readInt();
				fjExtParamAction = ai.readInt();
				rateShownCount = ai.readInt();
			}
		}
		
		@Override
		public void writeObjects(ApiDataIO.ApiDataOutput ao) {
			// Must write the same fields, types and order that readObjects reads for the current
			// version, with the three newer ints last.
			ao.write(wasRunBefore);
			ao.write(userDidOpenMainMenu);
			ao.write(userDidClickOnBtnPlace);
			// Converts the id to its stable ordinal; this throws for an id outside the five menu
			// items.
			ao.write(getMainMenuStableId(lastMainMenuItemId));
			ao.write(fjUseCount);
			ao.write(fjOnMapUseCount);
			ao.write(fdUseCount);
			ao.write(vaUseCount);
			ao.write(rateAppNotifClicked);
			ao.write(flags);
			ao.write(fjExtParamAction);
			ao.write(rateShownCount);
		}
	};
	
	public Object getLock() { return this; }
	synchronized public boolean getWasRunBefore() { return wasRunBefore; }
	synchronized public boolean getUserDidOpenMainMenu() { return userDidOpenMainMenu; }
	synchronized public boolean getUserDidClickOnBtnPlace() { return userDidClickOnBtnPlace; }
	synchronized public int getLastMainMenuItemId() { return lastMainMenuItemId; }
	
	synchronized public int getFjUseCount() { return fjUseCount; }
	synchronized public int getFjOnMapUseCount() { return fjOnMapUseCount; }
	synchronized public int getFdUseCount() { return fdUseCount; }
	synchronized public int getVaUseCount() { return vaUseCount; }
	synchronized public int getTotalUseCount() {
		// Includes rateShownCount as well as the four use counters; for example, counts 3, 1, 2, 0
		// and 1 give 7.
		return fjUseCount + fjOnMapUseCount + fdUseCount + vaUseCount + rateShownCount;
	}
	synchronized public boolean getRateAppNotifClicked() { return rateAppNotifClicked; }
	
	synchronized public boolean getFdAdvSettingsOpen() { return (flags & FLAG_FD_ADV_SETTINGS_OPEN) != 0; }
	/**
	 * Inverted: returns true while the bit is clear, so setFdAdvSettings with byTransfers true
	 * clears the bit and this returns true.
	 */
	synchronized public boolean getFdGroupByStops() { return (flags & FLAG_FD_GROUP_BY_STOPS) == 0; }
	synchronized public boolean getFdCurrLocSelected() { return (flags & FLAG_FD_CURRENT_LOC_SELECTED) != 0; }
	synchronized public boolean getAutoTtsWarnShown() { return (flags & FLAG_AUTO_TTS_WARNING_SHOWN) != 0; }
	synchronized public boolean getAppDidShowMainMenu() { return (flags & FLAG_APP_DID_SHOW_MAIN_MENU) != 0; }
	synchronized public boolean getDidShowToastMainMenu() { return (flags & FLAG_DID_SHOW_TOAST_MAIN_MENU) != 0; }
	synchronized public boolean getDidShowToastMapInHeader() { return (flags & FLAG_DID_SHOW_TOAST_MAP_IN_HEADER) != 0; }
	synchronized public boolean getDidShowToastFdTipMyLocation() { return (flags & FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION) != 0; }
	synchronized public boolean getDidClickRateApp() { return (flags & FLAG_DID_CLICK_RATE_APP) != 0; }
	synchronized public int getFjExtParamAction() { return fjExtParamAction; }
	
	// SET
	synchronized public void setWasRunBefore(boolean wasRunBefore) {
		// Setters flush only when the value changes, so repeated calls with the same value cause
		// no file write.
		if (this.wasRunBefore != wasRunBefore) {
			this.wasRunBefore = wasRunBefore;
			flushAsync();
		}
	}
	
	synchronized public void setUserDidOpenMainMenu(boolean userDidOpenMainMenu) {
		if (this.userDidOpenMainMenu != userDidOpenMainMenu) {
			this.userDidOpenMainMenu = userDidOpenMainMenu;
			flushAsync();
		}
	}
	
	synchronized public void setUserDidClickOnBtnPlace(boolean userDidClickOnBtnPlace) {
		if (this.userDidClickOnBtnPlace != userDidClickOnBtnPlace) {
			this.userDidClickOnBtnPlace = userDidClickOnBtnPlace;
			flushAsync();
		}
	}
	
	synchronized public void setLastMainMenuItemId(int menuItemId) {
		if (lastMainMenuItemId != menuItemId) {
			lastMainMenuItemId = menuItemId;
			flushAsync();
		}
	}
	
	synchronized public void incFjUseCount() {
		// Increments always schedule a write, even when nothing else changed.
		fjUseCount++; flushAsync();
	}
	
	synchronized public void incFjOnMapUseCount() {
		fjOnMapUseCount++; flushAsync();
	}
	
	synchronized public void incFdUseCount() {
		fdUseCount++; flushAsync();
	}
	
	synchronized public void incVaUseCount() {
		vaUseCount++; flushAsync();
	}
	
	synchronized public void incRateShownCount() {
		rateShownCount++; flushAsync();
	}
	
	synchronized public void setRateAppNotifClicked(boolean rateAppNotifClicked, boolean clicked) {
		// Updates two separate things: the rateAppNotifClicked field from the first argument and
		// the FLAG_DID_CLICK_RATE_APP bit from the second. A single write covers both when either
		// differs.
		int flags = getNewFlags(this.flags, clicked, FLAG_DID_CLICK_RATE_APP);
		if (this.rateAppNotifClicked != rateAppNotifClicked || this.flags != flags) {
			this.rateAppNotifClicked = rateAppNotifClicked;
			this.flags = flags;
			flushAsync();
		}
	}
	
	synchronized public void setFdAdvSettings(boolean open, boolean byTransfers, boolean currLocSel) {
		// All three bits are computed on a copy and stored together, so at most one write happens.
		int flags2 = getNewFlags(flags, open, FLAG_FD_ADV_SETTINGS_OPEN);
		// The stored bit is set when byTransfers is false; getFdGroupByStops reads it inverted.
		flags2 = getNewFlags(flags2, !byTransfers, FLAG_FD_GROUP_BY_STOPS);
		flags2 = getNewFlags(flags2, currLocSel, FLAG_FD_CURRENT_LOC_SELECTED);
		if (flags != flags2) {
			flags = flags2;
			flushAsync();
		}
	}
	
	synchronized public void setAutoTtsWarnShown(boolean shown) { setFlags(shown, FLAG_AUTO_TTS_WARNING_SHOWN); }
	synchronized public void setAppDidShowMainMenu(boolean appDidShowMainMenu) { setFlags(appDidShowMainMenu, FLAG_APP_DID_SHOW_MAIN_MENU); }
	synchronized public void setDidShowToastMainMenu(boolean didShowToastMainMenu) { setFlags(didShowToastMainMenu, FLAG_DID_SHOW_TOAST_MAIN_MENU); }
	synchronized public void setDidShowToastMapInHeader(boolean didShowToastMapInHeader) { setFlags(didShowToastMapInHeader, FLAG_DID_SHOW_TOAST_MAP_IN_HEADER); }
	synchronized public void setDidShowToastFdTipMyLocation(boolean didShowToastFdTipMyLocation) { setFlags(didShowToastFdTipMyLocation, FLAG_DID_SHOW_TOAST_FD_TIP_MY_LOCATION); }
	
	synchronized public void setFjExtParamAction(int fjExtParamAction) {
		if (this.fjExtParamAction != fjExtParamAction) {
			this.fjExtParamAction = fjExtParamAction;
			flushAsync();
		}
	}
	
	public static int getMainMenuStableId(int itemId) {
		int _vId;
		// Throws a RuntimeException for any id that is not one of the five main-menu items.
		if (itemId == R.id.journeys) _vId = MAIN_MENU_JOURNEYS;
		else if (itemId == R.id.map) _vId = MAIN_MENU_MAP;
		else if (itemId == R.id.stations) _vId = MAIN_MENU_STATIONS;
		else if (itemId == R.id.routes) _vId = MAIN_MENU_ROUTES;
		else if (itemId == R.id.online_info) _vId = MAIN_MENU_ONLINE_INFO;
		else throw new RuntimeException("Not implemented");
		return _vId;
	}
	
	private void setFlags(boolean val, int flag) {
		// This method is not synchronized itself; its only callers are synchronized setters, which
		// hold the lock while flags is changed and flushed.
		int flags2 = getNewFlags(flags, val, flag);
		if (flags != flags2) {
			flags = flags2;
			flushAsync();
		}
	}
	
	private static int getNewFlags(int oldFlags, boolean val, int flag) {
		// Sets or clears a single bit; for example, old flags 0b101 with flag 0b100 and val false
		// give 0b001.
		return val ? oldFlags | flag : (oldFlags & ~flag);
	}
}
