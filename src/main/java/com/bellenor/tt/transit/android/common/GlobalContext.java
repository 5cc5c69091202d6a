/*
 * Holds the process-wide services that the app and CppEngine share, reached through a single
 * instance stored by init and read back through the static get methods. The constructor sets view
 * scaling, LocationUtils and the Joda time zone provider. The services are created later, each
 * lazily on its first getter call. As the ICppContext implementation it answers locale, unit
 * conversion, license and settings queries, mostly by delegating to the lazily built databases.
 * Subclasses supply the intents, check-version results and parameters through the abstract
 * methods.
 */
package com.bellenor.tt.transit.android.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cpp.CppCommon;
import com.bellenor.tt.cg.an.cpp.CppEngine;
import com.bellenor.tt.cg.an.cpp.CppFuncBase;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.task.TaskCommon;
import com.bellenor.tt.cg.an.lib.task.TaskExecutor;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.db.CommonDb;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.db.SharedPrefDb;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.db.UsageDb;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class GlobalContext implements CppCommon.ICppContext
{
	/**
	 * Thirty minutes, that is 30 × 60,000 = 1,800,000 ms.
	 */
	public static final long MAX_SESSION_TIME = DateUtils.MINUTE_IN_MILLIS * 30;
	
	/**
	 * These codes are distinct from each other, but the NOTIF_ group below reuses 1000 to 1002, so
	 * a bare value does not tell which group it came from.
	 */
	public static final int RQC_SELECT_PLACE_ON_MAP = 1000;
	public static final int RQC_FJ_EXT_PARAMS = 1001;
	public static final int RQC_GOOGLE_IAB_PURCHASE = 1002;
	public static final int RQC_SETTINGS = 1003;
	
	public static final int NOTIF_DOWNLOAD_CG_PROGRESS = 1000;
	public static final int NOTIF_UPDATES_AVAIL = 1001;
	public static final int NOTIF_LICENSE = 1002;
	
	public static final int TT_MANAGER_START_NORMAL = 0;
	public static final int TT_MANAGER_START_FROM_LICENSE_NOTIF = 1;
	public static final int TT_MANAGER_START_FROM_UPDATE_NOTIF = 2;
	
	
	
	private static final String TAG = GlobalContext.class.getSimpleName();
	
	/**
	 * Stays null until init runs, so both get methods return null before then.
	 */
	private static GlobalContext singleton;
	/**
	 * A second call throws even if it passes the same object, so the instance can never be swapped
	 * once set.
	 */
	static void init(GlobalContext ctx)
	{
		if (singleton != null) { throw new RuntimeException("init called more than one time!"); }
		else { singleton = ctx; }
	}
	/**
	 * The Context argument is ignored; this returns the same instance as get().
	 */
	public static GlobalContext get(Context context) { return singleton; }
	public static GlobalContext get() { return singleton; }
	
	
	/**
	 * Stores the application context rather than the one passed in, so no Activity is kept alive
	 * through this long-lived object.
	 */
	private final Context androidContext; 
	private CppEngine engine;
	private NotificationCardManager notificationCardManager;
	private TaskExecutor taskExecutor;
	private TaskCommon.TaskCache taskCache;
	private CmnOnlineInfo.DelayInfoCache delayInfoCache;
	private FuncClassesFactory factory;
	private CommonDb commonDb;
	private UsageDb usageDb;
	private UpdateDb updateDb;
	private SharedPrefDb sharedPrefDb;
	private LicenseDb licenseDb;
	private FjParamsDb fjParamsDb;
	private PlacesDb placesDb;
	private MapPinCache mapPinCache;
	
	protected GlobalContext(Context androidContext)
	{
		// The resource integer holds hundredths of the scale, and the cast makes this a float
		// division: a value of 150 gives 1.5f, whereas integer division would give 1.
		ViewUtils.setBaseScale((float)androidContext.getResources().getInteger(R.integer.base_scale_e2) / 100f);  
		LocationUtils.init(androidContext);
		// This has to run before Joda first loads its zone provider, because Joda reads this
		// property only at that point and ignores it after that.
		System.setProperty("org.joda.time.DateTimeZone.Provider", "com.bellenor.tt.transit.android.common.FastDateTimeZoneProvider");
		this.androidContext = androidContext.getApplicationContext();
	}
	
	@Override public Context getAndroidContext() { return androidContext; }

	
	
	
	
	// ----------------------------------------------------------------------------------------------------
	// ICppContext stuff
	
	@Override
	public synchronized TaskInterfaces.ITaskExecutor getTaskExecutor()
	{
		// The getter is synchronized on this object, so concurrent first callers share one
		// TaskExecutor. The same pattern, on the same lock, guards every lazy getter below.
		if (taskExecutor == null)
		{
			LogUtils.d(TAG, "Before creating TaskExecutor");
			// The executor gets this context. Java monitors are reentrant, so if a constructor
			// here calls another synchronized getter on the same thread, it does not deadlock.
			taskExecutor = new TaskExecutor(this);
			LogUtils.d(TAG, "After creating TaskExecutor");
		}	
		return taskExecutor;
	}
	
	@Override
	public synchronized TaskCommon.TaskCache getTaskCache()
	{
		if (taskCache == null)
		{
			LogUtils.d(TAG, "Before creating TaskCache");
			taskCache = new TaskCommon.TaskCache();
			LogUtils.d(TAG, "After creating TaskCache");
		}
		return taskCache;
	}
	
	@Override
	public synchronized CmnOnlineInfo.DelayInfoCache getDelayInfoCache()
	{
		if (delayInfoCache == null)
		{
			LogUtils.d(TAG, "Before creating DelayInfoCache");
			delayInfoCache = new CmnOnlineInfo.DelayInfoCache();
			LogUtils.d(TAG, "After creating DelayInfoCache");
		}
		return delayInfoCache;
	}
	
	@Override
	public synchronized CppFuncBase.ICppFuncClassesFactory getFactory()
	{
		if (factory == null)
		{
			LogUtils.d(TAG, "Before creating ICppFuncClassesFactory");
			factory = new FuncClassesFactory();
			LogUtils.d(TAG, "After creating ICppFuncClassesFactory");
		}		
		return factory;
	}

	
	@Override
	public synchronized CppEngine getEngine()
	{
		if (engine == null)
		{
			LogUtils.d(TAG, "Before creating CppEngine");
			// The engine is built only on first request, after the constructor has already set the
			// time zone provider and the view scale.
			engine = new CppEngine(this);
			LogUtils.d(TAG, "After creating CppEngine");
		}
		return engine;
	}
	
	public synchronized NotificationCardManager getNotificationCardManager()
	{
		if (notificationCardManager == null)
		{
			LogUtils.d(TAG, "Before creating NotificationCardManager");
			notificationCardManager = new NotificationCardManager(this);
			LogUtils.d(TAG, "After creating NotificationCardManager");
		}	
		return notificationCardManager;
	}
	
	public synchronized CommonDb getCommonDb()
	{
		if (commonDb == null)
		{
			LogUtils.d(TAG, "Before creating CommonDb");
			// Each database object is created once per process with this context and then reused
			// for every later call.
			commonDb = new CommonDb(this);
			LogUtils.d(TAG, "After creating CommonDb");
		}
		return commonDb;
	}
	
	public synchronized UsageDb getUsageDb()
	{
		if (usageDb == null)
		{
			LogUtils.d(TAG, "Before creating UsageDb");
			usageDb = new UsageDb(this);
			LogUtils.d(TAG, "After creating UsageDb");
		}
		return usageDb;
	}
	
	public synchronized UpdateDb getUpdateDb()
	{
		if (updateDb == null)
		{
			LogUtils.d(TAG, "Before creating UpdateDb");
			updateDb = new UpdateDb(this);
			LogUtils.d(TAG, "After creating UpdateDb");
		}
		return updateDb;
	}
	
	public synchronized SharedPrefDb getSharedPrefDb()
	{
		if (sharedPrefDb == null)
		{
			LogUtils.d(TAG, "Before creating SharedPrefDb");
			sharedPrefDb = new SharedPrefDb(this);
			LogUtils.d(TAG, "After creating SharedPrefDb");
		}
		return sharedPrefDb;
	}
	
	public synchronized LicenseDb getLicenseDb()
	{
		if (licenseDb == null)
		{
			LogUtils.d(TAG, "Before creating LicenseDb");
			licenseDb = new LicenseDb(this);
			LogUtils.d(TAG, "After creating LicenseDb");
		}
		return licenseDb;
	}
	
	public synchronized FjParamsDb getFjParamsDb()
	{
		if (fjParamsDb == null)
		{
			LogUtils.d(TAG, "Before creating FjParamsDb");
			fjParamsDb = new FjParamsDb(this);
			LogUtils.d(TAG, "After creating FjParamsDb");
		}
		return fjParamsDb;
	}
	
	public synchronized PlacesDb getPlacesDb()
	{
		if (placesDb == null)
		{
			LogUtils.d(TAG, "Before creating PlacesDb");
			placesDb = new PlacesDb(this);
			LogUtils.d(TAG, "After creating PlacesDb");
		}
		return placesDb;
	}
	
	public synchronized MapPinCache getMapPinCache()
	{
		if (mapPinCache == null)
		{
			LogUtils.d(TAG, "Before creating MapPinCache");
			// Unlike the databases, the cache gets the Android application context, not this
			// GlobalContext.
			mapPinCache = new MapPinCache(androidContext);
			LogUtils.d(TAG, "After creating MapPinCache");
		}
		return mapPinCache;
	}
	
	
	
	// ----------------------------------------------------------------------------------------------------
	// Useful abstract methods
	
	public abstract Intent createIntentWelcomeActivity();
	public abstract Intent createIntentTtManagerActivity(int mode);
	public abstract PendingIntent createPendingIntentTtManagerActivity(int mode);
	public abstract boolean handleInvalidLicenseFjFjOnMap(FragmentActivity actvity);
	
	
	@Override
	public Locale getCurrentLocale()
	{
		// Falls back in two steps when the configuration has no locale: first to the JVM default,
		// then to Locale.US.
		Locale l = getAndroidContext().getResources().getConfiguration().locale;
			
		if (l == null) l = Locale.getDefault();
		if (l == null) l = Locale.US;
		
		return l;
	}
	
	@Override
	public String getCurrentLangAbbrev()
	{
		Locale l = getCurrentLocale();
		String ret = l.getLanguage();
		// An empty language falls back to "en"; for example, a locale built with only a country
		// "CZ" has language "" and yields "en".
		if (TextUtils.isEmpty(ret)) ret = "en";
		return ret;
	}
	
	@Override
	public String getCurrentCountryAbbrev()
	{
		Locale l = getCurrentLocale();	
		String ret = l.getCountry();
		// An empty country falls back to "US"; for example, Locale.ENGLISH has no country, so this
		// returns "US" while getCurrentLangAbbrev returns "en".
		if (TextUtils.isEmpty(ret)) ret = "US";
		return ret;
	}	
	
	/**
	 * Converts the string to upper-case taking into account the current locale (special characters such as 'č').
	 * 
	 * @param s strings
	 * @return s in upper-case
	 */
	@Override
	public String toUpperCase(String s) { return s.toUpperCase(getCurrentLocale()); }
	
	/**
	 * Converts the string to lower-case taking into account the current locale (special characters such as 'č').
	 * 
	 * @param s strings
	 * @return s in lower-case
	 */
	@Override
	public String toLowerCase(String s) { return s.toLowerCase(getCurrentLocale()); }
	
	
	
	// ----------------------------------------------------------------------------------------------------
	// ICppContext implementation
	
	@Override
	public int getPixelsFromDp(float dp) { return ViewUtils.getPixelsFromDp(androidContext, dp); }
	
	/**
	 * Unlike getPixelsFromDp, which returns an int, this returns the float from ViewUtils
	 * unchanged; both use the stored application context.
	 */
	@Override
	public float getPixelsFromSp(float sp) { return ViewUtils.getPixelsFromSp(androidContext, sp); }
	
	@Override
	public boolean isLicenseValid(String license)
	{
		// The first license check also creates the LicenseDb.
		return getLicenseDb().isValidLicense(license);   
	}
	
	@Override
	public ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> tts, Set<String> tiIdentsIn)
	{
		// This and sortAndRemoveTtIdentsForVa both go through getTtsToLoad() on the same lazily
		// created CommonDb.
		return getCommonDb().getTtsToLoad().generateIdentsToLoad(tts, tiIdentsIn);
	}
	
	@Override
	public void sortAndRemoveTtIdentsForVa(
		List<CommonClasses.Couple<String, Boolean>> identAndIsWithinTts, boolean allowRemoveExtraTisForBgLoading)
	{
		// The method returns nothing, so any effect reaches the caller only through the list
		// passed in or through CommonDb.
		getCommonDb().getTtsToLoad().sortAndRemoveTtIdentsForVa(identAndIsWithinTts, allowRemoveExtraTisForBgLoading);
	}
	
	public abstract void setCvResult(CgwsCheckVersionsBase.ICgwsCvResult result);
	
	public abstract CgwsCheckVersionsBase.ICgwsCvParam createCvParam(ImmutableList<String> dbIdents, String dbCommonIdents);
	
	public abstract CgwsTtBase.ICgwsTiParam createTiParam();
	
	@Override
	public boolean isCustomPlaceGetDirDistEnabled()
	{
		// Both custom-place checks read the same Google transfers flag, so they cannot be turned
		// on or off separately.
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}
	
	@Override
	public boolean isCustomPlaceGetDirDistPolylineEnabled()
	{
		// The preference is read on every call rather than cached here, so a changed setting takes
		// effect on the next query.
		return getSharedPrefDb().getGoogleTransfersEnabled();
	}
	
	@Override
	public boolean isGetDelayInfoEnabled()
	{
		// Delay lookups follow the delays preference, read fresh each call just like the flags
		// above.
		return getSharedPrefDb().getDelaysEnabled();
	}
	
	/**
	 * Each accessor looks up its resource on every call, so after a configuration change such as a
	 * new locale it returns the current text or icon.
	 */
	@Override public Drawable getIcon_AutoTts() { return getAndroidContext().getResources().getDrawable(R.drawable.ic_auto_tts); }
	@Override public CharSequence getText_AutoTts() { return getAndroidContext().getText(R.string.tt_selector_auto_tts); }
	@Override public CharSequence getText_AutoTtsSubtitle() { return getAndroidContext().getText(R.string.tt_selector_auto_tts_subtitle); }
	@Override public CharSequence getText_NoTtSelected() { return getAndroidContext().getText(R.string.tt_selector_no_tt_selected); }
	
	
	
	
	// ----------------------------------------------------------------------------------------------------
	// Google analytics
	
    public void gaSendEvent(String cat, String action, String label, long value)
    {
    	// The tracker context is set before every event, so sending does not depend on any earlier
    	// EasyTracker setup.
    	EasyTracker.getInstance().setContext(androidContext);
    	EasyTracker.getTracker().sendEvent(cat, action, label, value);
    }
}
