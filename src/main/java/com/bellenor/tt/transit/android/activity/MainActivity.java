/*
 * Runs the app's main screen: a sliding side menu that holds the main menu fragment, and a content
 * area showing one fragment for the checked menu item. On a first run it only opens the welcome
 * screen and finishes. Otherwise onCreate builds the menu, keeps any fragments the fragment
 * manager restored, and can open a menu item named in the intent. Menu picks and fragment requests
 * go through refreshCurrentFragment, which swaps the tagged content fragment. The menu's open and
 * closed listeners switch action bar state, pause or resume new tasks, and move map fragments
 * between the back and front frames.
 */
package com.bellenor.tt.transit.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseSlidingActivity;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.fragment.FdPreviewFragment;
import com.bellenor.tt.transit.android.fragment.FjOnMapParamFragment;
import com.bellenor.tt.transit.android.fragment.FjParamBaseFragment;
import com.bellenor.tt.transit.android.fragment.FjParamFragment;
import com.bellenor.tt.transit.android.fragment.MainMenuFragment;
import com.bellenor.tt.transit.android.fragment.OnlineInfoFragment;
import com.bellenor.tt.transit.android.fragment.TtSelectorFragment;
import com.bellenor.tt.transit.android.fragment.VaFragment;
import com.bellenor.tt.transit.android.utils.IntentUtils;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ToastUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.slidingmenu.lib.SlidingMenu;

public class MainActivity extends BaseSlidingActivity implements MainMenuFragment.OnMainMenuItemChangeListener, FjParamBaseFragment.OnStartFjParamBaseFragmentListener, CommonClasses.IActivityDisablingMenu, TaskInterfaces.ITaskResultListener {
	/**
	 * Tag of the content fragment; it finds the fragment again after recreation and names the
	 * fragment whose tasks are cancelled when it is replaced.
	 */
	private static final String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT_TAG";
	private static final String BUNDLE_CHECKED_MENU_ID = "BUNDLE_CHECKED_MENU_ID";
	private static final String BUNDLE_OPT_PARAM = "BUNDLE_OPT_PARAM";

	/**
	 * Key of the task that loads tt infos when no selector fragment exists; onTaskCompleted
	 * accepts only this key and throws for any other.
	 */
	private static final String TASK_GET_TT_INFOS = "TASK_GET_TT_INFOS";
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final int REQ_CODE_SETTINGS = 1003;
	/**
	 * Elapsed-realtime of the last back press that did not exit; starts at 0.
	 */
	private long backTimeStamp;
	private Handler handler;
	private GlobalContext gct;

	private MainMenuFragment mainMenuFragment;
	private TtSelectorFragment ttSelectorFragment;
	
	/**
	 * Fragment held under CURRENT_FRAGMENT_TAG in one of the content frames, or null until the
	 * first refresh.
	 */
	private Fragment currFragment;

	private ViewGroup slidingMenuContent;
	private FrameLayout root;
	/**
	 * The frame swap in checkCurrFragmentContainer expects contentFrameFront to be a child of
	 * slidingMenuContent and contentFrameBack a child of root, and keeps that true after swapping
	 * the references.
	 */
	private ViewGroup contentFrameBack;
	private ViewGroup contentFrameFront;
	private View slidingMenuClickableBar;
	
	/**
	 * Chooses whether titles go to ttSelectorFragment or to the action bar subtitle, and whether
	 * this activity starts the tt infos task itself.
	 */
	private boolean showTtSelector;
	/**
	 * Set when the tt manager is launched, so that onStop closes the menu and restores the
	 * closed-menu action bar while the activity is hidden.
	 */
	private boolean hideMenuOnStop = false;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity in the task.
	 * onCreate reads both extras only on a fresh start, and a menu id of 0 means none.
	 */
	public static Intent createIntent(Context context, int checkedMenuId, Parcelable optParam) {
		Intent ret = new Intent(context, MainActivity.class);
		ret.putExtra(BUNDLE_CHECKED_MENU_ID, checkedMenuId);
		ret.putExtra(BUNDLE_OPT_PARAM, optParam);
		ret.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return ret;
	}
	
	/**
	 * Content fragments that may draw a map: willShowMap decides whether they go to the back
	 * frame; setDelayTasks(true) is set while they are added with the menu still open, and false
	 * once it closes.
	 */
	public interface IFragmentWithMap {
		public boolean willShowMap(Context context);
		public void setDelayTasks(boolean delay);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(2L);
		
		showTtSelector = getResources().getBoolean(R.bool.show_tt_selector);

		gct = GlobalContext.get(this);
		handler = new Handler();

		// The results are discarded; the calls only get each database from the global context
		// before the rest of setup.
		gct.getLicenseDb();
		gct.getUsageDb();
		gct.getUpdateDb();
		
		// first run
		if (!gct.getUsageDb().getWasRunBefore()) {
			// Finishing here skips all further setup, so nothing below runs on a first run.
			startActivity(gct.createIntentWelcomeActivity());			
			finish();
		}
		else {		
			
			setContentView(R.layout.main_activity);
			
			root = (FrameLayout)findViewById(R.id.root);
			slidingMenuContent = (ViewGroup)findViewById(R.id.sliding_menu_content);
			slidingMenuClickableBar = findViewById(R.id.sliding_menu_clickable_bar);
			contentFrameBack = (ViewGroup)findViewById(R.id.content_frame_1);
			contentFrameFront = (ViewGroup)findViewById(R.id.content_frame_2);

			contentFrameBack.requestTransparentRegion(contentFrameBack);
			contentFrameFront.requestTransparentRegion(contentFrameFront);

			// One transaction collects the selector and menu fragment additions. It is committed
			// only if non-empty: after recreation both are found by tag and nothing is committed.
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			
			// init of ttSelectorFragment must be done before mainMenuFragment setup
			if (showTtSelector) {
				ttSelectorFragment  = (TtSelectorFragment)fm.findFragmentByTag(TtSelectorFragment.FRAGMENT_TAG);		
				if (ttSelectorFragment == null) {
					ttSelectorFragment = TtSelectorFragment.newInstance();
					ft.add(ttSelectorFragment, TtSelectorFragment.FRAGMENT_TAG);
				}
			}
			// tt selector fragment will not be created, need to start GetTtInfos task
			else { 
				// The containsTask check avoids starting a second load when the task fragment
				// already holds one, for example after recreation.
				if (!getTaskFragment().containsTask(TASK_GET_TT_INFOS, null)) {
					CmnGroupFunc.GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this));
					getTaskFragment().executeTask(TASK_GET_TT_INFOS, param, null, null);
				}
			}
			
			mainMenuFragment = (MainMenuFragment)fm.findFragmentByTag(MainMenuFragment.FRAGMENT_TAG);
			if (mainMenuFragment == null) {
				// An id in the intent wins over the last stored id; a result of 0 sets no title,
				// because refreshTtSelectorFragmentTitle throws for ids it does not map.
				final int mainMenuItemIdChecked = getIntent().getIntExtra(BUNDLE_CHECKED_MENU_ID, gct.getUsageDb().getLastMainMenuItemId());
				mainMenuFragment = MainMenuFragment.newInstance(mainMenuItemIdChecked);
				ft.replace(R.id.main_menu_frame, mainMenuFragment, MainMenuFragment.FRAGMENT_TAG);
				
				if (mainMenuItemIdChecked != 0) {
					refreshTtSelectorFragmentTitle(mainMenuItemIdChecked);
				}
			}
			
			setBehindContentView(R.layout.main_menu_frame);
			setAboveContentView(slidingMenuContent);		
			
			final SlidingMenu sm = getSlidingMenu();
	        sm.setShadowWidth(ViewUtils.getPixelsFromDp(this, 15));
	        sm.setShadowDrawable(R.drawable.shadow);
	        sm.setFadeDegree(0.35f);
	        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	        sm.setSlidingEnabled(true);
	        // The offset is how much content stays visible with the menu open: screen width minus
	        // the dual-pane width, at least 100 dp. Example: 720 px screen and 320 px dimension
	        // give 400 px, unless 100 dp is more.
	        sm.setBehindOffset(Math.max(ViewUtils.getPixelsFromDp(this, 100), getScreenWidthInPixel() - getResources().getDimensionPixelSize(R.dimen.dual_pane_left_width)));
	        
	        // Opening and closing both go through setupOnMainMenuStateChange, which keeps action
	        // bar, task pausing and frame placement in step with the menu.
	        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {					
				@Override
				public void onOpened() {
					setupOnMainMenuStateChange(true);
				}
			});
	        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {					
				@Override
				public void onClosed() {
					setupOnMainMenuStateChange(false);
				}
			});
	        
	        setSlidingActionBarEnabled(false);
			
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// A restored content fragment may sit in the wrong frame for whether it now shows a
			// map, so the frames are re-checked.
			currFragment = (Fragment)fm.findFragmentByTag(CURRENT_FRAGMENT_TAG);
			if (currFragment != null) {
				checkCurrFragmentContainer();
			}
			
			// Tasks start unpaused here; they are paused again below only when the menu is about
			// to open by itself.
			getTaskFragment().setPauseNewTasks(false);
			if (currFragment instanceof IFragmentWithMap) {
				((IFragmentWithMap)currFragment).setDelayTasks(false);
			}
			
			if (!ft.isEmpty()) {
				ft.commit();
			}

			// Only on a fresh start; after recreation the restored fragments are kept as they are.
			if (savedInstanceState == null) {
				final int checkedMenuId = getIntent().getIntExtra(BUNDLE_CHECKED_MENU_ID, 0);
				if (checkedMenuId != 0) {
					mainMenuFragment.setCurrentCheckedItem(checkedMenuId, false);
					// force=true makes refreshCurrentFragment build the fragment for this id, with
					// the optional parameter from the intent.
					refreshCurrentFragment(checkedMenuId, false, true, getIntent().getParcelableExtra(BUNDLE_OPT_PARAM));
				}
				
				// Until the menu has been shown once, new tasks are paused and the menu opens
				// after 1500 ms; the open listener then unpauses tasks and records the flag.
				if (!gct.getUsageDb().getAppDidShowMainMenu()) {
					getTaskFragment().setPauseNewTasks(true);
					handler.postDelayed(new Runnable() { public void run() {
						getSlidingMenu().showMenu();
					}}, 1500);
				}
			}		
		
			// The content frames draw their own backgrounds (see setupFragmentContainers), so the
			// window background is dropped.
			getWindow().setBackgroundDrawable(null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {       
		switch (requestCode) {
		case REQ_CODE_SETTINGS:
			// After settings report RESULT_OK, the activity restarts with a plain intent and no
			// extras, so the stored last menu item is used.
			if (resultCode == RESULT_OK) {
				// restart activity
				final Intent intent = new Intent(this, MainActivity.class);
				finish();
				startActivity(intent);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The hint toast appears once the menu was shown automatically but the user has not yet
		// opened it and the toast flag is not set.
		if (gct.getUsageDb().getAppDidShowMainMenu() && !gct.getUsageDb().getUserDidOpenMainMenu() && !gct.getUsageDb().getDidShowToastMainMenu()) {
			ToastUtils.showToastMenuOpensFromLeft(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The title is set again on every resume; 0 (nothing checked) is skipped because the title
		// lookup throws for it.
		final int itemId = mainMenuFragment.getCurrentCheckedItem();
		if (itemId != 0) {
			refreshTtSelectorFragmentTitle(itemId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Adds a marker entry to the saved state; onCreate only tests whether savedInstanceState
		// is null.
		outState.putBoolean("tmp", true);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The tt manager was opened from the menu: the closed-menu action bar state is restored,
		// and the menu is closed without animation.
		if (hideMenuOnStop) {
			hideMenuOnStop = false;
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (showTtSelector) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}
			
			getSlidingMenu().showContent(false);
			invalidateOptionsMenu();
		}
	}	
	
	@Override
	public void onBackPressed() {
		// OnlineInfoFragment may consume the press first. Otherwise a second press within 2000 ms
		// exits. Example: a press at 10000 ms shows the toast; a press at 11500 exits; a press at
		// 12500 instead becomes the new timestamp.
		if (!(currFragment instanceof OnlineInfoFragment) || ((OnlineInfoFragment)currFragment).handleBackPressed() == false) {
			final long currTime = SystemClock.elapsedRealtime();
			if (Math.abs(currTime - backTimeStamp) < 2000) {
				// Removes a pending hint toast so it cannot appear after finishing.
				handler.removeCallbacks(showToastMainMenuOpensFromLeftRunnable);
				
				gct.getEngine().releaseMemoryAsync();
				finish();
			}
			else {
				backTimeStamp = currTime;
				Toast.makeText(this,  R.string.main_activity_toast_exit, Toast.LENGTH_SHORT).show();
				if (!gct.getUsageDb().getUserDidOpenMainMenu()) {
					// The runnable checks the flag again when it runs, so no hint appears if the
					// menu was opened in the meantime.
					handler.postDelayed(showToastMainMenuOpensFromLeftRunnable, 2000);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_activity_menu, menu);

		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		final int itemId = item.getItemId();
	
		if (itemId == android.R.id.home) {
			toggle();
		}
		else if (itemId == R.id.about) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		else if (itemId == R.id.settings) {
			startActivityForResult(SettingsActivity.createIntent(this), REQ_CODE_SETTINGS);
		}
		else if (itemId == R.id.report_problem) {
			// Any failure to build or start the problem-report intent, such as no app to handle
			// it, becomes a generic error toast.
			try {
				startActivity(IntentUtils.createIntentSendProblem(this, getString(R.string.notif_send_mail_text)));
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
			}
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}
	
		return ret;
	}
	
	@Override
	public void onMainMenuItemChange(int itemId) {
		LogUtils.d(TAG, "onMainMenuItemChange");

		// Stored so a later start without a menu id in its intent checks this item.
		gct.getUsageDb().setLastMainMenuItemId(itemId);
		
		refreshTtSelectorFragmentTitle(itemId);

		// A pick made with the menu open builds the fragment in the front frame with tasks paused
		// and delayed, then closes the menu after 150 ms. The close listener then unpauses tasks,
		// moves a map fragment to the back frame and ends the delay.
		final boolean isMenuShowing = getSlidingMenu().isMenuShowing();
		if (isMenuShowing) {
			getTaskFragment().setPauseNewTasks(true);
	    	handler.postDelayed(new Runnable() { public void run() {
	    		// Checked again because the menu may have closed during the delay.
	    		if (getSlidingMenu().isMenuShowing())
	    			getSlidingMenu().showContent();
	    	}}, 150);
		}

		// With the menu already closed and a fragment present, neither flag holds, so nothing is
		// replaced.
		refreshCurrentFragment(itemId, isMenuShowing, false, null);
	}	
	
	@Override
	public void onMainMenuSameBtnClick() {
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		}
	}	

	@Override
	public void onTaskCompleted(String key, TaskInterfaces.ITaskResult result, Bundle executeExtra) {
		if (key.equals(TASK_GET_TT_INFOS)) {
			final CmnGroupFunc.GetTtInfosResult res = (CmnGroupFunc.GetTtInfosResult)result;
			if (res.isValidResult()) {
				gct.getCommonDb().setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), false);
			}
			else {
				Toast.makeText(this, res.generateErrMsg(this), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			throw new RuntimeException("Not implemented exception");
		}
	}

	/**
	 * Kept in a field so onBackPressed can remove the same instance from the handler.
	 */
	private final Runnable showToastMainMenuOpensFromLeftRunnable = new Runnable() { public void run() {
		if (!gct.getUsageDb().getUserDidOpenMainMenu()) {
			ToastUtils.showToastMenuOpensFromLeft(MainActivity.this);			
		}
	}};

	@Override
	public void onTtManagerClicked() {
		hideMenuOnStop = true;		
		
		startActivity(gct.createIntentTtManagerActivity(0));
	}

	@Override
	public void onStartFjParamBaseFragment(FjParamBaseFragment.FjParamBaseFragmentParam param, boolean onMap) {
		// Checks the matching menu item, stores it, and forces a refresh; both target fragments
		// cast the parameter to FjParamBaseFragmentParam.
		final int map = onMap ? R.id.map : R.id.journeys;
		mainMenuFragment.setCurrentCheckedItem(map, false);
		gct.getUsageDb().setLastMainMenuItemId(map);
		
		refreshCurrentFragment(map, false, true, param);
	}
	
	@Override
	public boolean canShowMenuItems() {
		// True when the sliding menu does not exist yet or is closed.
		return getSlidingMenu() == null || getSlidingMenu().isMenuShowing() == false;
	}

	private void refreshCurrentFragment(int currMenuItemId, boolean isBeforeClosingMenu, boolean force, Object optParam) {
		// Because of this return, the tt_manager test below is never reached from here.
		if (currMenuItemId == R.id.tt_manager)
			return;
		
		// The fragment is replaced only when there is none, the menu is about to close, or the
		// caller forces it.
		if (currFragment == null || isBeforeClosingMenu || force) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if (currFragment != null) {
				// Cancels the tasks registered under the content tag before removing their
				// fragment.
				this.getTaskFragment().cancelTasksByFragmentId(CURRENT_FRAGMENT_TAG);
				ft.remove(currFragment);
				currFragment = null;
			}

			if (currMenuItemId == R.id.map) {
				// optParam may be null; a parameter of another type fails the cast with
				// ClassCastException.
				currFragment = FjOnMapParamFragment.newInstance((FjParamBaseFragment.FjParamBaseFragmentParam)optParam);
			}
			else if (currMenuItemId == R.id.stations) {
				currFragment = FdPreviewFragment.newInstance((FdPreviewFragment.FdPreviewFragmentParam)optParam);
			}
			else if (currMenuItemId == R.id.routes) {
				currFragment = VaFragment.newInstance();
			}
			else if (currMenuItemId == R.id.journeys || currMenuItemId == R.id.sms_tickets || currMenuItemId == R.id.tt_manager) {
				currFragment = FjParamFragment.newInstance((FjParamBaseFragment.FjParamBaseFragmentParam)optParam);
			}
			else if (currMenuItemId == R.id.online_info) {
				currFragment = OnlineInfoFragment.newInstance();
			}
			else {
				throw new RuntimeException("Not implemented");
			}

			// With the menu still open the fragment always goes into the front frame with delayed
			// tasks; checkCurrFragmentContainer moves it when the menu closes.
			if (isBeforeClosingMenu) {
				setupFragmentContainers(false);
				ft.add(contentFrameFront.getId(), currFragment, CURRENT_FRAGMENT_TAG);
				if (currFragment instanceof IFragmentWithMap) {
					((IFragmentWithMap)currFragment).setDelayTasks(true);
				}
			}
			else {
				boolean onMap = currFragment instanceof IFragmentWithMap && ((IFragmentWithMap)currFragment).willShowMap(this);
				setupFragmentContainers(onMap);
				ft.add(onMap ? contentFrameBack.getId() : contentFrameFront.getId(), currFragment, CURRENT_FRAGMENT_TAG);				
			}
		
			if (!ft.isEmpty()) {
				ft.commit();
			}
		}
	}
	
	/**
	 * Fragment.getId() is the id of the container it was added to. On a mismatch the two frame
	 * views trade parents and references, so the fragment's frame takes the right role. Example: a
	 * map fragment added to the front frame ends up in the back frame, at index 0 of root, beneath
	 * later children.
	 */
	private void checkCurrFragmentContainer() {
		boolean onMap = currFragment instanceof IFragmentWithMap && ((IFragmentWithMap)currFragment).willShowMap(this);
		if ((onMap && contentFrameBack.getId() != currFragment.getId()) ||
			(!onMap && contentFrameFront.getId() != currFragment.getId())) 
		{
			slidingMenuContent.removeView(contentFrameFront);
			root.removeView(contentFrameBack);
			slidingMenuContent.addView(contentFrameBack);
			root.addView(contentFrameFront, 0);
			
			ViewGroup tmp = contentFrameBack;
			contentFrameBack = contentFrameFront;
			contentFrameFront = tmp;
		}

		setupFragmentContainers(onMap);
	}

	/**
	 * Map mode shows the back frame and the clickable bar with no frame backgrounds; otherwise
	 * only the front frame shows, on the secondary_light colour.
	 */
	private void setupFragmentContainers(boolean onMap) {
		contentFrameBack.setVisibility(onMap ? View.VISIBLE : View.GONE);
		contentFrameFront.setVisibility(onMap ? View.GONE : View.VISIBLE);
		slidingMenuClickableBar.setVisibility(onMap ? View.VISIBLE : View.GONE);
		contentFrameBack.setBackgroundResource(0);
		contentFrameFront.setBackgroundResource(onMap ? 0 : R.color.secondary_light);
	}
	
	@SuppressLint("NewApi")
	private int getScreenWidthInPixel() {
		final Display display = getWindowManager().getDefaultDisplay();
		int width;
		// Display.getSize exists from API 13; older versions use getWidth.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		else {
			width = display.getWidth();
		}
		
		return width;
	}

	private void setupOnMainMenuStateChange(boolean open) {		
		if (open) {
			getTaskFragment().setPauseNewTasks(false);
			// The first opening ever records that the app showed the menu; only later openings
			// count as the user opening it.
			if (!gct.getUsageDb().getAppDidShowMainMenu()) { gct.getUsageDb().setAppDidShowMainMenu(true); }
			else { gct.getUsageDb().setUserDidOpenMainMenu(true); }
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			if (showTtSelector) {
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(R.string.app_name);
				getSupportActionBar().setDisplayShowCustomEnabled(false);
			}
			else {
				getSupportActionBar().setSubtitle(null);
			}
			
			// A null window token means the menu is not attached, so there is no keyboard to hide.
			if (getSlidingMenu() != null && getSlidingMenu().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getSlidingMenu().getWindowToken(), 0);
			}
		
			// Rebuilds the options menu for the new menu state, as does the call in the closed
			// branch.
			invalidateOptionsMenu();
		}
		else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			if (showTtSelector) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}
			
			final int mainMenuItemId = mainMenuFragment.getCurrentCheckedItem();
			if (mainMenuItemId != 0) {
				refreshTtSelectorFragmentTitle(mainMenuItemId);
			}
			
			getTaskFragment().setPauseNewTasks(false);
			checkCurrFragmentContainer();
			if (currFragment instanceof IFragmentWithMap) {
				((IFragmentWithMap)currFragment).setDelayTasks(false);
			}
			
			invalidateOptionsMenu();
		}
	}

	/**
	 * Maps a menu id to a title: fixed strings, or the common database's title for online info.
	 * Any other id throws, which is why callers skip 0.
	 */
	private void refreshTtSelectorFragmentTitle(final int menuItemId) {
		String title;
		if (menuItemId == R.id.journeys) { title = getString(R.string.journeys); }
		else if (menuItemId == R.id.map) { title = getString(R.string.map); }
		else if (menuItemId == R.id.stations) { title = getString(R.string.stations); }
		else if (menuItemId == R.id.routes) { title = getString(R.string.routes); }
		else if (menuItemId == R.id.online_info) { title = gct.getCommonDb().getOnlineInfoTitle(); }
		else {
			throw new RuntimeException("Not implemented");
		}

		if (showTtSelector) {
			if (ttSelectorFragment != null) {
				ttSelectorFragment.setTitle(title);
			}
		}
		else {
			getSupportActionBar().setSubtitle(title);
		}
	}	
}
