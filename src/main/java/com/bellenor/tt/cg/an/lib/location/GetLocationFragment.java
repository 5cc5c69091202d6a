package com.bellenor.tt.cg.an.lib.location;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.bellenor.tt.cg.an.lib.base.fragment.BaseRetainFragment;

import java.util.HashMap;

/**
 * The activity's retained fragment that runs location requests, each a CustomLocationListener
 * kept under an id and the tag of the fragment that gets the answer (an OnGetLocationListener).
 * A request keeps listening until it is cancelled; its callbacks can be switched off meanwhile.
 * Answers are delivered while resumed, otherwise at the next onResume.
 */
public class GetLocationFragment extends BaseRetainFragment {
	private static final String FRAGMENT_TAG = GetLocationFragment.class.getName();

	/** A usable location; 1 and 2 are CustomLocationListener.PROVIDER_DISABLED and PROVIDER_OUT_OF_SERVICE. */
	public static final int STATE_LOCATION = 0;
	public static final int STATE_TIMEOUT = 4;

	public interface IGetLocationFragmentActivity {
		public GetLocationFragment getGetLocationFragment();
	}

	public interface OnGetLocationListener {
		/**
		 * locPoint is set only for STATE_LOCATION. Returning 1 switches the request's callbacks off
		 * (it keeps listening); setGetLocationTaskCallbacksEnabled turns them on again.
		 */
		public int onGetLocation(String id, Bundle param, int state, LocPoint locPoint, String fragmentTag);
	}

	private final HashMap<String, CustomLocationListener> tasks = new HashMap<String, CustomLocationListener>();

	public static <T extends FragmentActivity & IGetLocationFragmentActivity> GetLocationFragment getInstance(T activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		GetLocationFragment ret = (GetLocationFragment)fm.findFragmentByTag(FRAGMENT_TAG);
		if (ret == null) {
			ret = new GetLocationFragment();
			fm.beginTransaction().add(ret, FRAGMENT_TAG).commit();
		}
		return ret;
	}

	private static String createKey(String id, String fragmentTag) {
		return fragmentTag + "\n" + id;
	}

	/**
	 * Replaces a running request with the same id and tag. The arguments after fragmentTag are
	 * those of the CustomLocationListener constructor.
	 */
	public void runGetLocation(Context context, final String id, final Bundle param, final String fragmentTag,
			long timeOutMillis, int providerType, long maxLocationAgeMillis, boolean mustHaveAccurancy, float maxAccurancy,
			boolean callbacksEnabled) {
		cancelGetLocationTask(id, fragmentTag);

		final CustomLocationListener l = new CustomLocationListener(context, providerType, timeOutMillis, maxLocationAgeMillis, 0,
				mustHaveAccurancy, maxAccurancy, callbacksEnabled);
		l.setICustomLocListCallbacks(new CustomLocationListener.ICustomLocListCallbacks() {
			@Override public void onLocPointChanged(LocPoint locPoint) { deliver(l, id, param, fragmentTag, STATE_LOCATION, locPoint); }
			@Override public void onTimeOut() { deliver(l, id, param, fragmentTag, STATE_TIMEOUT, null); }
			@Override public void onProviderStateChanged(int providerState) {
				// A provider working again is no answer; the location it brings will be.
				if (providerState != CustomLocationListener.PROVIDER_WORKING)
					deliver(l, id, param, fragmentTag, providerState, null);
			}
		});
		tasks.put(createKey(id, fragmentTag), l);
		l.startListening();
	}

	public boolean containsGetLocationTask(String id, String fragmentTag) {
		return tasks.containsKey(createKey(id, fragmentTag));
	}

	public void cancelGetLocationTask(String id, String fragmentTag) {
		final CustomLocationListener l = tasks.remove(createKey(id, fragmentTag));
		if (l != null) {
			l.setCallbacksEnabled(false);
			l.stopListening();
		}
	}

	/**
	 * Turning callbacks on reports at once a location that is still acceptable, or a provider
	 * problem, and restarts the timeout.
	 */
	public void setGetLocationTaskCallbacksEnabled(String id, String fragmentTag, boolean enabled) {
		final CustomLocationListener l = tasks.get(createKey(id, fragmentTag));
		if (l != null)
			l.setCallbacksEnabled(enabled);
	}

	private void deliver(final CustomLocationListener l, final String id, final Bundle param, final String fragmentTag,
			final int state, final LocPoint locPoint) {
		if (!isReadyToCommitFragments()) {
			addPendingTask(new Runnable() {
				@Override public void run() { deliver(l, id, param, fragmentTag, state, locPoint); }
			});
			return;
		}
		// The request may have been cancelled or replaced while the answer was waiting.
		if (tasks.get(createKey(id, fragmentTag)) != l || !l.isCallbacksEnabled())
			return;
		final Fragment f = getFragmentManager().findFragmentByTag(fragmentTag);
		if (f instanceof OnGetLocationListener && ((OnGetLocationListener)f).onGetLocation(id, param, state, locPoint, fragmentTag) == 1)
			l.setCallbacksEnabled(false);
	}

	@Override
	public void onDestroy() {
		for (CustomLocationListener l : tasks.values()) {
			l.setCallbacksEnabled(false);
			l.stopListening();
		}
		tasks.clear();
		super.onDestroy();
	}
}
