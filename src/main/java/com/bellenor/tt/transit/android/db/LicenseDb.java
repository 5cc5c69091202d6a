/*
 * Keeps the app's license records, promo codes, per-license expiry dates and server notifications
 * as immutable collections held in fields, saved to one private file through a shared FileUtils
 * callback. The constructor loads that file (or sets defaults), and each mutator runs under this
 * object's monitor, swaps in a new immutable collection and then queues a write with
 * writeObjsToFileAsync; license and promo changes also send a local broadcast. On every load, two
 * older files are merged in and renamed once they have been read successfully. setLicensesTo
 * compares expiry dates with today and posts, replaces or cancels a single status notification.
 * When the user dismisses that notification, a receiver resets the recorded notification type.
 */
package com.bellenor.tt.transit.android.db;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.BaseLocalReceiver;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.ReadObjsCallback;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateMidnight;

public class LicenseDb
{
    /**
     * Values stored in lastNotifType; they are saved as ints, so renumbering them changes how
     * existing files are read.
     */
    public static final int LAST_NOTIF_TYPE_NOTHING = 0;
    public static final int LAST_NOTIF_TYPE_ABOUT_TO_EXPIRE = 1;
    public static final int LAST_NOTIF_TYPE_EXPIRED = 2;

    /**
     * Upper bound used by addPromoCode, which puts the newest code first and drops the oldest
     * codes beyond this count.
     */
    private static final int MAX_PROMO_CODES = 10;

    private static final String TAG = LicenseDb.class.getSimpleName();

    private final Context context;
    private final GlobalContext gct;
    private final NotificationManager notifManager;

    /**
     * Persistence descriptor for the main file, given this instance as its lock object so file
     * access and the synchronized methods share one monitor.
     */
    private final FileUtils.FileObjsStaticInfo info = new FileUtils.FileObjsStaticInfo(getLock(), "LicenseDb.obj", 1, false);

    /**
     * Id of the last notification in the most recent batch that added anything new; empty until
     * such a batch arrives.
     */
    private String lastNotificationId = "";
    /**
     * Random identifier for this installation, regenerated when defaults are set or when a loaded
     * value is empty.
     */
    private String installId = "";
    /**
     * Keyed by License.getLicense(); a later license with the same key replaces the earlier one.
     */
    private ImmutableMap<String, License> licenses = ImmutableMap.of();
    private ImmutableList<String> promoCodes = ImmutableList.of();
    /**
     * Expiry date per license identifier, as last given to setLicensesTo; isValidLicense treats a
     * missing key as invalid.
     */
    private ImmutableMap<String, DateMidnight> licensesTo = ImmutableMap.of();
    /**
     * Maps each notification to an insertion counter; higher counters are newer and break priority
     * ties in getNotificationIfAny.
     */
    private ImmutableMap<CgwsCvNotification, Integer> notifications = ImmutableMap.of();
    /**
     * Latest expiry dates that have already triggered a status notification; the minimum date
     * means none yet, so any real date is later.
     */
    private DateMidnight lastNotifAboutToExpire = MIN_VALUE_DATE_MIDNIGHT_UTC;
    private DateMidnight lastNotifExpired = MIN_VALUE_DATE_MIDNIGHT_UTC;
    private int lastNotifType = LAST_NOTIF_TYPE_NOTHING;
    private boolean legacyLicensesRestored = false;

    /**
     * Serialization callbacks shared by the constructor's load and every write; readObjects must
     * consume fields in exactly the order writeObjects emits them, or every later field is read
     * from the wrong position.
     */
    private final FileUtils.FileObjsCallback fileObjsCallback = new FileUtils.FileObjsCallback()
    {
        // Runs when the main file can't be loaded: resets every field, then still merges the
        // legacy files so their data survives on a fresh file.
        @Override
        public void setDefaults()
        {
            lastNotificationId = "";
            resetInstallId();

            licenses = ImmutableMap.of();
            promoCodes = ImmutableList.of();
            licensesTo = ImmutableMap.of();
            notifications = ImmutableMap.of();

            lastNotifAboutToExpire = MIN_VALUE_DATE_MIDNIGHT_UTC;
            lastNotifExpired = MIN_VALUE_DATE_MIDNIGHT_UTC;
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            legacyLicensesRestored = false;

            addLegacyPromoCodes();
            addLegacyLicenses();
        }

        @Override
        public void readObjects(ApiDataInput d)
        {
            lastNotificationId = d.readString();
            installId = d.readString();

            ImmutableMap.Builder<String, License> bLicenses = ImmutableMap.builder();
            final int licensesLength = d.readInt();
            for (int i = 0; i < licensesLength; i++)
            {
                License license = d.readObject(License.CREATOR);
                // Keys are unique in files written by writeObjects because they come from a map;
                // ImmutableMap.Builder would throw at build() on a duplicate key.
                bLicenses.put(license.getLicense(), license);
            }
            licenses = bLicenses.build();

            // Promo codes are stored as one ordered string list, newest first as addPromoCode
            // builds it.
            promoCodes = d.readStrings();

            ImmutableMap.Builder<String, DateMidnight> bLicensesTo = ImmutableMap.builder();
            final int licensesToLength = d.readInt();
            for (int i = 0; i < licensesToLength; i++)
            {
                String ident = d.readString();
                bLicensesTo.put(ident, d.readDateMidnight());
            }
            licensesTo = bLicensesTo.build();

            ImmutableMap.Builder<CgwsCvNotification, Integer> bNotifications = ImmutableMap.builder();
            final int notificationsLength = d.readInt();
            for (int i = 0; i < notificationsLength; i++)
            {
                CgwsCvNotification n = d.readObject(CgwsCvNotification.CREATOR);
                // Each counter is written right after its notification, so keys and values are
                // read back in pairs.
                bNotifications.put(n, d.readInt());
            }
            notifications = bNotifications.build();

            lastNotifAboutToExpire = d.readDateMidnight();
            lastNotifExpired = d.readDateMidnight();
            lastNotifType = d.readInt();
            legacyLicensesRestored = d.readBoolean();

            // The legacy files are checked after every successful load as well; once a file has
            // been renamed, its exists() check fails and the merge is skipped.
            addLegacyPromoCodes();
            addLegacyLicenses();
            // Covers files saved with an empty id, so a non-empty id is available after loading.
            if (TextUtils.isEmpty(installId)) resetInstallId();
        }

        @Override
        public void writeObjects(ApiDataOutput d)
        {
            d.write(lastNotificationId);
            d.write(installId);

            d.write(licenses.size());
            for (License license : licenses.values())
            {
                // The flags value 0 is passed through to License.save, which does not use it.
                d.write(license, 0);
            }

            d.writeStrings(promoCodes);

            d.write(licensesTo.size());
            for (Entry<String, DateMidnight> entry : licensesTo.entrySet())
            {
                d.write(entry.getKey());
                d.write(entry.getValue());
            }

            d.write(notifications.size());
            for (Map.Entry<CgwsCvNotification, Integer> entry : notifications.entrySet())
            {
                d.write(entry.getKey(), 0);
                d.write(entry.getValue());
            }

            d.write(lastNotifAboutToExpire);
            d.write(lastNotifExpired);
            d.write(lastNotifType);
            d.write(legacyLicensesRestored);
        }


        // The high 64 bits come from SecureRandom and the low 64 bits are the current time in
        // milliseconds, formatted in the standard UUID string form.
        private void resetInstallId()
        {
            SecureRandom rand = new SecureRandom();
            UUID deviceUid = new UUID(rand.nextLong(), System.currentTimeMillis());
            installId = deviceUid.toString();
        }

        // Merges codes from the older promo file into promoCodes without duplicates, then saves
        // the main file and renames the old one so the merge happens only once.
        private void addLegacyPromoCodes()
        {
            final String LEGACY_FILE_NAME = "PromoCodes.obj";
            final String LEGACY_FILE_NAME_MOVED = "PromoCodes2.obj";

            if (context.getFileStreamPath(LEGACY_FILE_NAME).exists())
            {
                // The AtomicBoolean serves as a mutable flag that the anonymous callback can set;
                // it stays false unless readObjects runs to the end.
                final AtomicBoolean canMove = new AtomicBoolean(false);
                FileUtils.readObjsFromFile(context, new FileObjsStaticInfo(getLock(), LEGACY_FILE_NAME, 3, true),
                        new ReadObjsCallback()
                        {
                            @Override
                            public void setDefaults()
                            {
                                Log.e(TAG, "Loading legacy promo codes failed...");
                                canMove.set(false);
                            }

                            @Override
                            public void readObjects(ApiDataInput d)
                            {
                                Log.i(TAG, "Loading legacy promo codes started...");

                                // The set drops duplicates, but HashSet iteration order is
                                // unspecified, so the merged list is not newest-first, and its
                                // size is not capped at MAX_PROMO_CODES here.
                                HashSet<String> set = new HashSet<String>();
                                set.addAll(promoCodes);

                                int length = d.readInt();
                                for (int i = 0; i < length; i++)
                                {
                                    String promo = d.readString();
                                    // Each legacy entry pairs the code with a long, which is read
                                    // only to move past it in the stream.
                                    d.readLong(); // unused value

                                    if (!set.contains(promo))
                                        set.add(promo);
                                }
                                promoCodes = ImmutableList.copyOf(set);

                                Log.i(TAG, "Loading legacy promo codes finished... (" + length + ")");
                                canMove.set(true);
                            }
                        }
                );
                // The merged data is written to the main file before the old file is renamed, and
                // nothing is written or renamed if reading failed.
                if (canMove.get())
                {
                    FileUtils.writeObjsToFile(context, info, fileObjsCallback);

                    File f = context.getFileStreamPath(LEGACY_FILE_NAME);
                    // The new name is made by replacing the file name inside the full path, which
                    // keeps the file in the same directory.
                    f.renameTo(new File(f.getPath().replace(LEGACY_FILE_NAME, LEGACY_FILE_NAME_MOVED)));
                }
            }
        }

        // Same migration for the older license file, whose entries are plain pairs of license and
        // signature strings.
        private void addLegacyLicenses()
        {
            final String LEGACY_FILE_NAME = "Licenses.obj";
            final String LEGACY_FILE_NAME_MOVED = "Licenses2.obj";

            if (context.getFileStreamPath(LEGACY_FILE_NAME).exists())
            {
                final AtomicBoolean canMove = new AtomicBoolean(false);
                FileUtils.readObjsFromFile(context, new FileObjsStaticInfo(getLock(), LEGACY_FILE_NAME, 3, true),
                        new ReadObjsCallback()
                        {
                            @Override
                            public void setDefaults()
                            {
                                Log.e(TAG, "Loading legacy licenses failed...");
                                canMove.set(false);
                            }

                            @Override
                            public void readObjects(ApiDataInput d)
                            {
                                Log.i(TAG, "Loading legacy licenses started...");

                                // Copying into a HashMap lets legacy entries overwrite current
                                // ones with the same key, a case ImmutableMap.Builder would
                                // reject.
                                HashMap<String, License> map = new HashMap<String, License>(licenses);

                                int length = d.readInt();
                                for (int i = 0; i < length; i++)
                                {
                                    String license = d.readString();
                                    String signature = d.readString();
                                    map.put(license, new License(license, signature));
                                }
                                licenses = ImmutableMap.copyOf(map);

                                Log.i(TAG, "Loading legacy licenses finished... (" + length + ")");
                                canMove.set(true);
                            }
                        }
                );
                if (canMove.get())
                {
                    FileUtils.writeObjsToFile(context, info, fileObjsCallback);

                    File f = context.getFileStreamPath(LEGACY_FILE_NAME);
                    f.renameTo(new File(f.getPath().replace(LEGACY_FILE_NAME, LEGACY_FILE_NAME_MOVED)));
                }
            }
        }
    };

    /**
     * The context must be assigned before the read, because the callbacks use it to locate the
     * legacy files; the load fills every field or falls back to defaults.
     */
    public LicenseDb(GlobalContext gct)
    {
        this.context = gct.getAndroidContext();
        this.gct = gct;
        this.notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        FileUtils.readObjsFromFile(context, info, fileObjsCallback);
    }

    /**
     * Queues a write of all current fields; each mutator calls it after changing state while still
     * holding the lock.
     */
    private void flushAsync()
    {
        FileUtils.writeObjsToFileAsync(context, info, fileObjsCallback);
    }

    /**
     * The instance itself is the monitor, matching the synchronized methods, and is also handed to
     * FileUtils for file access.
     */
    public Object getLock()
    {
        return this;
    }

    public synchronized String getLastNotificationId()
    {
        return lastNotificationId;
    }

    public synchronized String getInstallId()
    {
        return installId;
    }

    /**
     * Returned collections are immutable snapshots; mutators replace the field instead of editing
     * it, so callers can iterate without holding the lock.
     */
    public synchronized ImmutableMap<String, License> getLicenses()
    {
        return licenses;
    }

    public synchronized ImmutableList<String> getPromoCodes()
    {
        return promoCodes;
    }

    /**
     * Valid while today is on or before the stored date: a license expiring today is still valid,
     * and one that expired yesterday is not.
     */
    public synchronized boolean isValidLicense(String ident)
    {
        DateMidnight d = licensesTo.get(ident);
        return d != null && !new DateMidnight().isAfter(d);
    }

    /**
     * Among notifications whose getUiType() is 1, picks the one with the highest priority, with
     * ties going to the largest counter, meaning the most recently added; for example, priority 2
     * with counter 5 loses to priority 2 with counter 7. Returns null if none qualify.
     */
    public synchronized CgwsCvNotification getNotificationIfAny()
    {
        int maxPriority = Integer.MIN_VALUE;
        int maxCounter = Integer.MIN_VALUE;
        CgwsCvNotification ret = null;
        for (Entry<CgwsCvNotification, Integer> entry : notifications.entrySet())
        {
            if (entry.getKey().getUiType() == 1)
            {
                if (entry.getKey().getPriority() > maxPriority
                        || entry.getKey().getPriority() == maxPriority && entry.getValue() > maxCounter)
                {
                    maxPriority = entry.getKey().getPriority();
                    maxCounter = entry.getValue();
                    ret = entry.getKey();
                }
            }
        }
        return ret;
    }

    public synchronized int getLastNotifType()
    {
        return lastNotifType;
    }

    public synchronized boolean getLegacyLicensesRestored()
    {
        return legacyLicensesRestored;
    }


    /**
     * The first pass only looks for a key not yet stored; if every key already exists, the map is
     * left untouched, so a changed signature under an existing key is applied only when at least
     * one new key arrives with it.
     */
    public synchronized void addLicenses(Collection<? extends License> licenses)
    {
        boolean changed = false;

        for (License license : licenses)
        {
            if (!this.licenses.containsKey(license.getLicense()))
            {
                changed = true;
                break;
            }
        }

        if (changed)
        {
            HashMap<String, License> b = new HashMap<String, License>();
            b.putAll(this.licenses);

            for (License license : licenses)
            {
                b.put(license.getLicense(), license);
            }

            this.licenses = ImmutableMap.copyOf(b);
            // Listeners are notified before the write is queued and read the new map from memory.
            OnLicenseDbChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    /**
     * Prepends a new code and keeps at most MAX_PROMO_CODES - 1 older ones: with 10 codes stored,
     * the new code plus the first 9 remain and the oldest is dropped. A duplicate code changes
     * nothing and sends no broadcast.
     */
    public synchronized void addPromoCode(String promoCode)
    {
        if (!promoCodes.contains(promoCode))
        {
            ImmutableList.Builder<String> b = ImmutableList.builder();

            b.add(promoCode);
            for (int i = 0; i < Math.min(MAX_PROMO_CODES - 1, promoCodes.size()); i++)
                b.add(promoCodes.get(i));

            promoCodes = b.build();
            OnLicenseDbChangedReceiver.sendBroadcast(context);
            flushAsync();
        }
    }

    /**
     * Replaces the expiry map, merges new server notifications, and then decides which status
     * notification to show; all changes lead to a single queued write at the end.
     */
    public synchronized void setLicensesTo(Map<String, DateMidnight> licensesTo, boolean allLicenses,
                                           List<? extends CgwsCvNotification> notifications)
    {
        // When allLicenses is set, a size mismatch between known licenses and the given dates
        // counts as a change, so the map is replaced even if every listed date is unchanged.
        boolean changed = licenses.size() != licensesTo.size() && allLicenses;

        DateMidnight today = new DateMidnight();
        // Dates strictly after twoWeeksAgo and strictly before today plus three days are
        // considered: counting today as day 0, days -13 to +2 qualify, with -13 to -1 counted as
        // expired and 0 to +2 as about to expire.
        DateMidnight todayPlus4Days = today.plusDays(3);
        DateMidnight twoWeeksAgo = today.minusDays(14);
        DateMidnight latestAboutToExpire = MIN_VALUE_DATE_MIDNIGHT_UTC;
        DateMidnight latestExpired = MIN_VALUE_DATE_MIDNIGHT_UTC;

        for (Entry<String, DateMidnight> entry : licensesTo.entrySet())
        {
            DateMidnight d = this.licensesTo.get(entry.getKey());
            if (!EqualsUtils.equalsCheckNull(d, entry.getValue()))
            {
                changed = true;

                // A license whose known earlier date changed to a date before today forces
                // latestExpired to twoWeeksAgo, so an expired notice can fire even when the new
                // date lies outside the window, provided twoWeeksAgo is later than
                // lastNotifExpired.
                if (d != null)
                {
                    if (d.isAfter(MIN_VALUE_DATE_MIDNIGHT_UTC) && entry.getValue().isBefore(today))
                    {
                        latestExpired = twoWeeksAgo;
                    }
                }
            }
        }
        if (changed)
        {
            // The given map is copied whole, so identifiers missing from it are dropped whenever a
            // change is detected.
            this.licensesTo = ImmutableMap.copyOf(licensesTo);
        }


        // The call always runs, and the result is combined with |= so new notifications alone also
        // cause the final write.
        changed |= addNotificationsDontFlush(notifications);

        // Scans every stored date, not only changed ones; for example, dates at day -1 and day +2
        // give latestExpired -1 and latestAboutToExpire +2.
        for (DateMidnight d : this.licensesTo.values())
        {
            if (d.isAfter(twoWeeksAgo) && d.isBefore(todayPlus4Days))
            {
                if (today.isAfter(d))
                {
                    if (d.isAfter(latestExpired)) latestExpired = d;
                }
                else
                {
                    if (d.isAfter(latestAboutToExpire)) latestAboutToExpire = d;
                }
            }
        }

        // Expired takes precedence and only one branch runs; each branch fires only for a date
        // later than the one already notified, so the same expiry does not alert twice.
        if (latestExpired.isAfter(MIN_VALUE_DATE_MIDNIGHT_UTC) && latestExpired.isAfter(lastNotifExpired))
        {
            changed = true;
            lastNotifExpired = latestExpired;
            lastNotifType = LAST_NOTIF_TYPE_EXPIRED;

            // The delete intent sends OnLicenseNotifClearedReceiver a broadcast when the user
            // dismisses the notification, which resets lastNotifType.
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.stat_notify_license)
                    .setTicker(context.getString(R.string.notif_license_expired_ticker))
                    .setContentTitle(context.getString(R.string.notif_license_expired_title))
                    .setContentText(context.getString(R.string.notif_license_expired_subtitle))
                    .setContentIntent(gct.createPendingIntentTtManagerActivity(1))
                    .setDeleteIntent(PendingIntent.getBroadcast(
                            context, 0,
                            OnLicenseNotifClearedReceiver.createIntent(context),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();
            // Both branches post under the same id, so a newer status notification replaces the
            // previous one.
            notifManager.notify(1002, notification);
        }
        else if (latestAboutToExpire.isAfter(MIN_VALUE_DATE_MIDNIGHT_UTC) && latestAboutToExpire.isAfter(lastNotifAboutToExpire))
        {
            changed = true;
            lastNotifAboutToExpire = latestAboutToExpire;
            lastNotifType = LAST_NOTIF_TYPE_ABOUT_TO_EXPIRE;

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.stat_notify_license)
                    .setTicker(context.getString(R.string.notif_license_about_to_expire_ticker))
                    .setContentTitle(context.getString(R.string.notif_license_about_to_expire_title))
                    .setContentText(context.getString(R.string.notif_license_about_to_expire_subtitle))
                    .setContentIntent(gct.createPendingIntentTtManagerActivity(1))
                    .setDeleteIntent(PendingIntent.getBroadcast(
                            context, 0,
                            OnLicenseNotifClearedReceiver.createIntent(context),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();
            notifManager.notify(1002, notification);
        }
        else if (MIN_VALUE_DATE_MIDNIGHT_UTC.equals(latestAboutToExpire) && MIN_VALUE_DATE_MIDNIGHT_UTC.equals(latestExpired))
        {
            // Reached only when nothing is in the window and no expiry was forced; this reset does
            // not set changed, so it is saved only if something else changed in this call.
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            notifManager.cancel(1002);
        }

        if (changed)
        {
            flushAsync();
        }
    }

    /**
     * Called when the status notification is dismissed; when no type is recorded, it neither
     * cancels nor writes anything.
     */
    public synchronized void setLastNotifClicked()
    {
        if (lastNotifType != LAST_NOTIF_TYPE_NOTHING)
        {
            lastNotifType = LAST_NOTIF_TYPE_NOTHING;
            notifManager.cancel(1002);
            flushAsync();
        }
    }

    /**
     * Lookup relies on CgwsCvNotification equality; unknown notifications are ignored, with no
     * write.
     */
    public synchronized void removeNotification(CgwsCvNotification n)
    {
        if (notifications.containsKey(n))
        {
            HashMap<CgwsCvNotification, Integer> b = new HashMap<CgwsCvNotification, Integer>(notifications);
            b.remove(n);
            this.notifications = ImmutableMap.copyOf(b);
            flushAsync();
        }
    }

    /**
     * Writes only when the value actually changes.
     */
    public synchronized void setLegacyLicensesRestored(boolean legacyLicensesRestored)
    {
        if (this.legacyLicensesRestored != legacyLicensesRestored)
        {
            this.legacyLicensesRestored = legacyLicensesRestored;
            flushAsync();
        }
    }

    /**
     * Adds notifications without queuing a write, because the caller holds the lock and saves
     * afterwards; returns true only when at least one notification was new.
     */
    private boolean addNotificationsDontFlush(List<? extends CgwsCvNotification> notifications)
    {
        boolean result;
        boolean changed = false;

        for (CgwsCvNotification n : notifications)
        {
            if (!this.notifications.containsKey(n))
            {
                changed = true;
                break;
            }
        }

        if (changed)
        {
            // New counters start one above the current maximum, or at 1 when the map is empty; for
            // example, existing counters 3 and 7 give the batch 8, 9 and so on, in list order.
            int counter = 0;
            for (int c : this.notifications.values())
            {
                counter = Math.max(counter, c);
            }
            counter++;

            HashMap<CgwsCvNotification, Integer> b = new HashMap<CgwsCvNotification, Integer>();

            b.putAll(this.notifications);

            // Every notification in the batch, including ones already present, gets a fresh
            // counter, which moves it ahead in getNotificationIfAny's tie-breaking.
            for (CgwsCvNotification n : notifications)
            {
                b.put(n, counter++);
            }

            this.notifications = ImmutableMap.copyOf(b);

            // Refers to the parameter list; its last item supplies lastNotificationId.
            if (notifications.size() > 0)
            {
                lastNotificationId = notifications.get(notifications.size() - 1).getId();
            }
            result = true;
        }
        else result = false;

        return result;
    }


    /**
     * Subclasses get onLicenseDbChanged after addLicenses or addPromoCode actually changes
     * something; the action matching is done through BaseLocalReceiver.
     */
    public static abstract class OnLicenseDbChangedReceiver extends BaseLocalReceiver
    {
        /**
         * Sender and receiver both use this constant, formed from the class's full name plus a
         * suffix.
         */
        private static final String ACTION = OnLicenseDbChangedReceiver.class.getName() + ".ACTION";

        public OnLicenseDbChangedReceiver()
        {
            super(ACTION);
        }

        public static void sendBroadcast(Context context)
        {
            Intent intent = new Intent(ACTION);
            BaseLocalReceiver.sendBroadcast(context, intent);
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent)
        {
            onLicenseDbChanged();
        }

        public abstract void onLicenseDbChanged();
    }

    /**
     * Target of the status notification's delete intent; it fetches the shared LicenseDb through
     * GlobalContext and clears the recorded notification type.
     */
    public static class OnLicenseNotifClearedReceiver extends BroadcastReceiver
    {
        public static Intent createIntent(Context context)
        {
            return new Intent(context, OnLicenseNotifClearedReceiver.class);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            GlobalContext.get(context).getLicenseDb().setLastNotifClicked();
        }
    }

    /**
     * A license string paired with its signature; equals and hashCode use both fields, while
     * LicenseDb keys licenses by the license string alone.
     */
    public static class License extends ApiParcelable
    {
        private final String license;
        private final String signature;

        public License(String license, String signature)
        {
            this.license = license;
            this.signature = signature;
        }

        /**
         * Java evaluates constructor arguments from left to right, so the license is read before
         * the signature, matching the order used by save.
         */
        public License(ApiDataInput d)
        {
            this(d.readString(), d.readString());
        }

        @Override
        public void save(ApiDataOutput d, int flags)
        {
            d.write(license);
            d.write(signature);
        }

        public static final ApiCreator<License> CREATOR = new ApiCreator<License>()
        {
            @Override
            public License create(ApiDataInput d)
            {
                return new License(d);
            }

            @Override
            public License[] newArray(int size)
            {
                return new License[size];
            }
        };

        public String getLicense()
        {
            return license;
        }


        public String getSignature()
        {
            return signature;
        }


        @Override
        public int hashCode()
        {
            // Combines both fields with multiplier 29 from seed 17, handling nulls through
            // EqualsUtils; because equals compares the same two fields, equal objects get equal
            // hashes.
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(license);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(signature);
            return result;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (!(o instanceof License)) return false;

            License lhs = (License) o;

            return lhs != null
                    && EqualsUtils.equalsCheckNull(this.license, lhs.license)
                    && EqualsUtils.equalsCheckNull(this.signature, lhs.signature);
        }
    }
}
