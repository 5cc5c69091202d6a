package com.bellenor.tt.cg.an.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;

import java.util.HashMap;

/**
 * Wraps LocationManager for the network and/or GPS provider. It keeps the best accepted fix,
 * tracks a state per provider and a timeout, and forwards these to one ICustomLocListCallbacks.
 * The Handler inside TimeOutRunnable binds to the Looper of the thread that constructs this
 * object.
 */
public class CustomLocationListener {
    /**
     * Passed as minTime to requestLocationUpdates. With 0, only minDistanceBetweenPoints throttles
     * updates.
     */
    private final static long MIN_LISTENER_TIME = 0;

    /**
     * Bit flags tested with &. TYPE_NETWORK_GPS is 1 | 2 = 3.
     */
    public static final int TYPE_NETWORK = 1;
    public static final int TYPE_GPS = 2;
    public static final int TYPE_NETWORK_GPS = 3;

    public static final int PROVIDER_WORKING = 0;
    public static final int PROVIDER_DISABLED = 1;
    public static final int PROVIDER_OUT_OF_SERVICE = 2;

    private final int providerType;
    private final long timeOutMillis;
    private final long maxLocationAgeMillis;
    private final int minDistanceBetweenPoints;
    private boolean mustHaveAccurancy;
    private final float maxAccurancy;
    private boolean callbacksEnabled;

    private final LocationManager locationManager;
    private final TimeOutRunnable timeOutRunnable = new TimeOutRunnable();

    private boolean started;

    private final HashMap<String, Integer> providersStates = new HashMap<String, Integer>();

    private Location location;
    private long locElapsedRealtime; // kdy byla location naposledy nastaven, pouziva se pro zjisteni jestli uz neni moc stara
    private LocPoint locPoint;

    // dalsi callbacky
    private ICustomLocListCallbacks customLocListCallbacks;

    /**
     * Network only, no timeout (0), any age accepted (Long.MAX_VALUE), no accuracy required,
     * callbacks on. Because the age is Long.MAX_VALUE, the constructor seeds the last known fix.
     */
    public static CustomLocationListener createNetworkContinuous(Context context, int minDistanceBetweenPoints) {
        return new CustomLocationListener(context, TYPE_NETWORK, 0, Long.MAX_VALUE, minDistanceBetweenPoints, false, Float.MAX_VALUE, true);
    }

    /*
     - timeOutMillis:
        <=0 bez timetoutu
        >0: kolik ns/ms od startu měření (nezávisle v jaké fázi - po zavolání start, uprostřed, nebo jen po zastavení)
            čas počítáme od start, tedy pokud již běží měření a čas vyprší, zavolá se na listenerech onTimeOut (v tu chvíli)

    - maxLocationAgeMillis
        > 0: určí, jak stará poloha může být. Pokud již byla poloha nastavená (location) a je aktuálně stará a maxAgeMillis,
            tak se ihned volají callbacky (nebo jen nastavení proměnných) viz getLocPointIfAcceptable

    */

    public CustomLocationListener(Context context, int providerType, long timeOutMillis, long maxLocationAgeMillis, int minDistanceBetweenPoints, boolean mustHaveAccurancy, float maxAccurancy, boolean callbacksEnabled) {
        this.providerType = providerType;
        this.timeOutMillis = timeOutMillis;
        this.maxLocationAgeMillis = maxLocationAgeMillis;
        this.minDistanceBetweenPoints = minDistanceBetweenPoints;
        this.mustHaveAccurancy = mustHaveAccurancy;
        this.maxAccurancy = maxAccurancy;
        this.callbacksEnabled = callbacksEnabled;

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        clearProviderStates();

        if (maxLocationAgeMillis == Long.MAX_VALUE) {
            // jen pokud akceptujem lib úplně jakoukoliv, setnem rovnou, jinak možná (a s největší pravě.) si neco uživetel u sebe drzi a ještě ted má platnost!
            location = getLastKnownLocation(locationManager, providerType, mustHaveAccurancy, maxAccurancy);
            // With a receipt time of 0, the computed age equals the whole device uptime. That only
            // passes the age check because the limit here is Long.MAX_VALUE.
            locElapsedRealtime = 0;
            locPoint = location == null ? null : new LocPoint(location);
        }
    }

    public int getProviderType() { return providerType; }
    public long getMaxLocationAgeMillis() { return maxLocationAgeMillis; }
    public Location getLocation() { return location; }
    public long getLocElapsedRealtime() { return locElapsedRealtime; }
    public LocPoint getLocPoint() { return locPoint; }

    /**
     * Rechecked on every call. The age counts from when the fix was stored here, not from the
     * fix's own time.
     */
    public LocPoint getLocPointIfAcceptable() {
        return isAcceptableLocation(location, locElapsedRealtime, maxLocationAgeMillis, mustHaveAccurancy, maxAccurancy) ? locPoint : null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCallbacksEnabled() {
        return callbacksEnabled;
    }
    /**
     * Toggling always clears a fired timeout. Re-enabling replays the current state at once and,
     * if listening, restarts the timeout from zero.
     */
    public void setCallbacksEnabled(boolean callbacksEnabled) {
        if (this.callbacksEnabled != callbacksEnabled) {
            this.callbacksEnabled = callbacksEnabled;

            // Stopping before callCallbacksNow clears isTimeOut, so an earlier timeout is not
            // reported again on re-enable.
            timeOutRunnable.stop();

            if (callbacksEnabled) {
                callCallbacksNow();

                if (started)
                    timeOutRunnable.restart();
            }
        }
    }

    /**
     * Reports at most one thing, in priority order: a usable point, else a non-working provider
     * state, else a fired timeout. Nothing is reported if none applies or callbacks are off.
     */
    public void callCallbacksNow() {
        if (callbacksEnabled) {
            LocPoint acceptableLocPoint = getLocPointIfAcceptable();

            if (acceptableLocPoint != null) {
                // pokud mame pouzitelnou polohu, zavolame callback (potencialní předání polohy zpět)
                onLocPointChanged(acceptableLocPoint);
            }
            else {
                final int providerState = getProviderState();

                if (providerState != PROVIDER_WORKING) {
                    // pokud máme problém s providerem, oznamíme to na callbacku
                    onProviderStateChanged(providerState);
                }
                else if (timeOutRunnable.isTimeOut()) {
                    // pokud je alespon jeden provider schopnej dat, zjistíme jestli už nepřesáhl limit měření, pokud ano, zeptáme se na ctrl
                    onTimeOut();
                }
            }
        }
    }

    /**
     * Precedence: any WORKING gives WORKING, else any OUT_OF_SERVICE gives OUT_OF_SERVICE, else
     * DISABLED, which also covers an empty map. Example: {network: DISABLED, gps: OUT_OF_SERVICE}
     * gives OUT_OF_SERVICE.
     */
    public int getProviderState() {
        int max = PROVIDER_DISABLED;

        for (int s : providersStates.values()) {
            switch (s) {
                case PROVIDER_WORKING:
                    return PROVIDER_WORKING; // a working provider wins over any other state
                case PROVIDER_DISABLED:
                    continue; // pokud disabled tak nic neměň (on je uplne ok), pokud je gps/net enabled tak bude zase vracet PROVIDER_WORKING
                case PROVIDER_OUT_OF_SERVICE:
                    max = PROVIDER_OUT_OF_SERVICE;
                    break; // okej, teď už jsme aspon na nule, tedy pozastavim a cekam, jestli nemáme nejakej enabled a pokud ne, zustanem na temtu nule, pripadne zmenim
                default:
                    throw new RuntimeException("Not implemented");
            }
        }

        return max;
    }

    /**
     * Does nothing while already started. Each provider registers in its own try, so a failure for
     * network does not prevent GPS; failures are logged and mark that provider as DISABLED.
     */
    public void startListening() {
        if (!started) {
            started = true;

            if (callbacksEnabled)
                timeOutRunnable.restart();

            // Every selected provider starts as WORKING again, so states from an earlier session
            // do not carry over.
            clearProviderStates();
            try {
                if ((providerType & TYPE_NETWORK) != 0)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_LISTENER_TIME, minDistanceBetweenPoints, locationListener);
            } catch (Exception exc1) {
                Log.e("CustomLocationManager", "Exc1", exc1);
                providersStates.put(LocationManager.NETWORK_PROVIDER, PROVIDER_DISABLED);
            }
            try {
                if ((providerType & TYPE_GPS) != 0)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_LISTENER_TIME, minDistanceBetweenPoints, locationListener);
            } catch (Exception exc2) {
                Log.e("CustomLocationManager", "Exc1", exc2);
                providersStates.put(LocationManager.GPS_PROVIDER, PROVIDER_DISABLED);
            }

            final int providerState = getProviderState();
            if (providerState != PROVIDER_WORKING && callbacksEnabled)
                onProviderStateChanged(providerState);
        }
    }

    /**
     * Both providers share locationListener, so one removeUpdates unregisters both. The stored
     * location is kept.
     */
    public void stopListening() {
        if (started) {
            started = false;

            locationManager.removeUpdates(locationListener);

            timeOutRunnable.stop();
        }
    }

    /**
     * Only the selected providers get entries, and all start as WORKING until the system reports
     * otherwise.
     */
    private void clearProviderStates() {
        providersStates.clear();

        if ((providerType & TYPE_NETWORK) != 0)
            providersStates.put(LocationManager.NETWORK_PROVIDER, PROVIDER_WORKING);

        if ((providerType & TYPE_GPS) != 0)
            providersStates.put(LocationManager.GPS_PROVIDER, PROVIDER_WORKING);
    }


    protected void onLocPointChanged(LocPoint locPoint) {
        if (customLocListCallbacks != null)
            customLocListCallbacks.onLocPointChanged(locPoint);
    }

    protected void onProviderStateChanged(int providerState) {
        if (customLocListCallbacks != null)
            customLocListCallbacks.onProviderStateChanged(providerState);
    }

    protected void onTimeOut() {
        if (customLocListCallbacks != null)
            customLocListCallbacks.onTimeOut();
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            // Receipt time on the monotonic clock drives the age check, so wall-clock changes do
            // not affect it.
            final long locElapsedRealtime = SystemClock.elapsedRealtime();

            // Rejected fixes are dropped silently, without any callback.
            if (canReplaceLocation(location, locElapsedRealtime, CustomLocationListener.this.location, maxLocationAgeMillis, mustHaveAccurancy, maxAccurancy)) {
                CustomLocationListener.this.location = location;
                CustomLocationListener.this.locElapsedRealtime = locElapsedRealtime;
                CustomLocationListener.this.locPoint = new LocPoint(location);

                if (callbacksEnabled)
                    onLocPointChanged(locPoint);
            }
        }
        @Override
        public final void onProviderDisabled(String provider) {
            // A callback fires only when the combined state changes. Disabling GPS while network
            // is still WORKING reports nothing.
            final int oldState = getProviderState();
            providersStates.put(provider, PROVIDER_DISABLED);
            final int newState = getProviderState();

            if (oldState != newState && callbacksEnabled)
                onProviderStateChanged(newState);
        }
        @Override
        public final void onProviderEnabled(String provider) {
            // Only a DISABLED provider is moved back. An OUT_OF_SERVICE one stays that way until
            // onStatusChanged reports AVAILABLE.
            if (providersStates.get(provider) == PROVIDER_DISABLED) {
                final int oldState = getProviderState();
                providersStates.put(provider, PROVIDER_WORKING);
                final int newState = getProviderState();

                if (oldState != newState && callbacksEnabled)
                    onProviderStateChanged(newState);
            }
        }
        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            final int oldState = getProviderState();

            // TEMPORARILY_UNAVAILABLE and unknown codes leave the map unchanged, so newState
            // equals oldState and nothing is reported.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    providersStates.put(provider, PROVIDER_OUT_OF_SERVICE);
                    break;
                case LocationProvider.AVAILABLE:
                    providersStates.put(provider, PROVIDER_WORKING);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    // what to do?
                    break;
            }

            final int newState = getProviderState();

            if (oldState != newState && callbacksEnabled)
                onProviderStateChanged(newState);
        }
    };


    public void setICustomLocListCallbacks(ICustomLocListCallbacks customLocListCallbacks) {
        this.customLocListCallbacks = customLocListCallbacks;
    }

    // STATIC UTIL METHODS
    public static LocPoint getLastKnownLocPoint(Context context) {
        Location location = getLastKnownLocation(context);
        return location == null ? null : new LocPoint(location);
    }

    public static Location getLastKnownLocation(Context context) {
        return getLastKnownLocation((LocationManager)context.getSystemService(Context.LOCATION_SERVICE), TYPE_NETWORK_GPS, false, Float.MAX_VALUE);
    }

    /**
     * GPS is checked second and replaces the network fix only if isBetterLocation allows it.
     * Returns null if neither cached fix passes the accuracy limits.
     */
    public static Location getLastKnownLocation(LocationManager locationManager, int providerType, boolean mustHaveAccurancy, float maxAccurancy) {
        Location bestLocation = null;

        if ((providerType & TYPE_NETWORK) != 0) {
            Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Passing the current time as the receipt time plus Long.MAX_VALUE means only the
            // accuracy limits filter cached fixes.
            if (canReplaceLocation(netLocation, SystemClock.elapsedRealtime(), bestLocation, Long.MAX_VALUE, mustHaveAccurancy, maxAccurancy))
                bestLocation = netLocation;
        }
        if ((providerType & TYPE_GPS) != 0) {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (canReplaceLocation(gpsLocation, SystemClock.elapsedRealtime(), bestLocation, Long.MAX_VALUE, mustHaveAccurancy, maxAccurancy))
                bestLocation = gpsLocation;
        }

        return bestLocation;
    }

    public static boolean canReplaceLocation(Location location, long locElapsedRealtime, Location currentBestLocation, long maxLocationAgeMillis, boolean mustHaveAccurancy, float maxAccurancy) {
        return isAcceptableLocation(location, locElapsedRealtime, maxLocationAgeMillis, mustHaveAccurancy, maxAccurancy) && isBetterLocation(location, currentBestLocation);
    }

    public static boolean isAcceptableLocation(Location location, long locElapsedRealtime, long maxLocationAgeMillis, boolean mustHaveAccurancy, float maxAccurancy) {
        final long currElapsedRealtime = SystemClock.elapsedRealtime();
        // Example: stored at 50000 ms uptime and checked at 65000 ms gives an age of 15000 ms.
        final long locationAgeMillis = location == null ? 0 : (currElapsedRealtime - locElapsedRealtime);

        // Uses a strict <, so an accuracy equal to maxAccurancy is rejected. A fix without
        // accuracy reports 0.0 and passes the bound unless mustHaveAccurancy is set.
        return location != null && locationAgeMillis <= maxLocationAgeMillis && (location.hasAccuracy() || !mustHaveAccurancy) && location.getAccuracy() < maxAccurancy;
    }

    /**
     * location must be non-null whenever currentBestLocation is non-null. canReplaceLocation
     * ensures this because its && short-circuits.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        }
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // 1000 * 120 = 120000 ms, compared against the difference of Location.getTime values
            // (wall clock).
            boolean isSignificantlyNewer = timeDelta > 1000 * 120; // deforlt 2min
            boolean isSignificantlyOlder = timeDelta < -1000 * 120; // deforlt 2min
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                result = true;
            }
            else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                result = false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200; // default 200
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = EqualsUtils.equalsCheckNull(location.getProvider(), currentBestLocation.getProvider());

                // Within two minutes, a fix wins if it is more accurate, or newer and not less
                // accurate, or newer, at most 200 m worse and from the same provider. Same time
                // and same accuracy give false, so a duplicate never replaces the stored fix.
                result = isMoreAccurate || ((isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider));
            }
        }
        return result;
    }


    /**
     * With timeOutMillis <= 0 nothing is posted and isTimeOut stays false. After firing, the flag
     * stays true until stop or restart.
     */
    private class TimeOutRunnable implements Runnable {
        private Handler handler = new Handler();
        private boolean isTimeOut = false;

        public void restart() {
            stop();

            if (timeOutMillis > 0)
                handler.postDelayed(this, timeOutMillis);
        }

        public void stop() {
            isTimeOut = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The flag lets callCallbacksNow report the timeout again on later calls.
            isTimeOut = true;

            if (callbacksEnabled)
                onTimeOut();
        }

        public boolean isTimeOut() {
            return isTimeOut;
        }
    }

    /**
     * No-op base class, so callers override only the callbacks they need.
     */
    public static class CustomLocListCallbacks implements ICustomLocListCallbacks {
        @Override public void onLocPointChanged(LocPoint locPoint) { }
        @Override public void onTimeOut() { }
        @Override public void onProviderStateChanged(int providerState) { }
    }

    public interface ICustomLocListCallbacks {
        void onLocPointChanged(LocPoint locPoint);
        void onTimeOut();
        void onProviderStateChanged(int providerState);
    }
}
