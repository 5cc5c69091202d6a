/*
 * Keeps three kinds of place data for the app: a newest-first history of used places, user-named
 * places made from candidates, and cached routes between pairs of locations. All three are saved
 * to one file through a callback that reads and writes them in a fixed order. Each change to the
 * history list is followed by rebuildMapHistPlaces so the id lookup map matches it. Mutations
 * prune cached routes with checkLocPaths and then write the file asynchronously. Public methods
 * synchronize on the instance, which getLock also hands to the file info. Autocomplete and map
 * algorithm ids are built from these lists, and user-place changes are announced through a local
 * broadcast.
 */
package com.bellenor.tt.transit.android.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceType;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers;
import com.bellenor.tt.cg.an.lib.base.BaseBroadcastReceivers.BaseLocalReceiverProt;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsCallback;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.CustomPlaces.IUserPlace;
import com.bellenor.tt.transit.android.common.CustomPlaces.IUserPlaceCandidate;
import com.bellenor.tt.transit.android.common.CustomPlaces.NamedPlaceBase;
import com.bellenor.tt.transit.android.common.CustomPlaces.UnnamedPlace;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjPathInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.CommonDb.AvailTtInfos;
import com.bellenor.tt.transit.android.db.FjParamsDb.SavedFjParam;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Records the information about the searched/used places in the app
public class PlacesDb {
    /**
     * Cap on distinct history entries kept when addHistPlaces merges new places with old ones.
     */
    private static final int MAX_HIST_PLACES_TOTAL = 64;
    /**
     * An old entry that shares an identifier with newly added places has its counter incremented,
     * and it is dropped once that counter reaches this value.
     */
    private static final int MAX_HIST_PLACES_BY_TT = 20;

    private final GlobalContext gct;
    private final Context context;

    /**
     * Always replaced by a whole new immutable list and never modified in place, so mapHistPlaces
     * must be rebuilt after every replacement.
     */
    private ImmutableList<HistPlace> histPlaces; // newest at index 0 !!!
    /**
     * Filled only by rebuildMapHistPlaces from histPlaces; if the list held the same place twice,
     * the later entry would win.
     */
    private final HashMap<CmnPlaces.IPlaceId, HistPlace> mapHistPlaces = new HashMap<CmnPlaces.IPlaceId, PlacesDb.HistPlace>();
    /**
     * Keyed by the original candidate, so a lookup by the candidate and a lookup by a UserPlace's
     * getOrigPlace reach the same entry.
     */
    private final HashMap<IUserPlaceCandidate, UserPlace> userPlaces = new HashMap<CustomPlaces.IUserPlaceCandidate, PlacesDb.UserPlace>();
    /**
     * LocPointCouple orders its two points, so a route from A to B and one from B to A share one
     * key.
     */
    private final HashMap<LocPointCouple, LocPath> locPaths = new HashMap<PlacesDb.LocPointCouple, PlacesDb.LocPath>();

    /**
     * The lock passed here is this instance, the same monitor the synchronized methods use.
     */
    private final FileObjsStaticInfo info1 = new FileObjsStaticInfo(getLock(), "PlacesDb.obj", 1, false);
    /**
     * Defines the file layout: the history list with type names, then a count followed by user
     * places, then a count followed by paths. readObjects must read in exactly the order
     * writeObjects writes.
     */
    private final FileObjsCallback fileObjsCallback = new FileObjsCallback() {
        @Override
        public void setDefaults() {
            histPlaces = ImmutableList.of();
            mapHistPlaces.clear();
            userPlaces.clear();
            locPaths.clear();
        }
        @Override
        public void readObjects(ApiDataInput d) {
            histPlaces = d.readImmutableListWithNames();
            // The lookup map is not stored in the file, so it is rebuilt from the list just read.
            rebuildMapHistPlaces();
            userPlaces.clear();
            for (int i = 0, cnt = d.readInt(); i < cnt; i++) {
                UserPlace userPlace = d.readObject(UserPlace.CREATOR);
                // Re-keys each user place by its candidate, matching how addUserPlace keys it.
                userPlaces.put(userPlace.getOrigPlace(), userPlace);
            }
            locPaths.clear();
            for (int i = 0, cnt = d.readInt(); i < cnt; i++) {
                LocPath p = d.readObject(LocPath.CREATOR);
                locPaths.put(p.getOrigDest(), p);
            }
        }
        @Override
        public void writeObjects(ApiDataOutput d) {
            d.writeWithNames(histPlaces, 0);
            d.write(userPlaces.size());
            // Map iteration order decides the write order; the read side re-keys entries, so the
            // order does not matter.
            for (UserPlace userPlace : userPlaces.values())
                d.write(userPlace, 0);
            d.write(locPaths.size());
            for (LocPath p : locPaths.values())
                d.write(p, 0);
        }
    };


    /**
     * State is loaded through fileObjsCallback while the object is being built, so the maps are
     * filled before any other method runs.
     */
    public PlacesDb(GlobalContext gct) { 
        this.gct = gct;
        this.context = gct.getAndroidContext();
        FileUtils.readObjsFromFile(context, info1, fileObjsCallback);
    }

    /**
     * Writes the entire state, not a delta; every mutating path calls it after its in-memory
     * change.
     */
    private void flushAsync() { FileUtils.writeObjsToFileAsync(context, info1, fileObjsCallback); }

    public Object getLock() { return this; }


    /**
     * With an opposite place, history is reordered by generateHistPlacesOpposite; without one,
     * plain newest-first history is used. User places are passed as a separate list.
     */
    public synchronized AcAlgId createAcAlgId(CmnPlaces.IPlaceId optOppositePlaceId) {
        return gct.getFactory().createAcAlgId(gct.getCommonDb().getSelectedGroupId(),
            ImmutableList.of(),
            optOppositePlaceId == null ? generateHistPlaces() : generateHistPlacesOpposite(optOppositePlaceId),
            generateAcUserPlaces(),
            ImmutableList.of(), -5, 44);
    }
    public synchronized CmnPlacesOnMapAlg.PmAlgId createPmAlgId() {
        // The HashSet removes duplicates while the builder keeps order. User places come first,
        // then custom-place ids from history, newest first, that are not already included.
        HashSet<ICustomPlace> set = new HashSet<ICustomPlace>(); ImmutableList.Builder<ICustomPlace> customPlaces = ImmutableList.builder();
        set.addAll(userPlaces.values()); customPlaces.addAll(userPlaces.values());
        for (HistPlace h : histPlaces) if (h.getPlaceId() instanceof ICustomPlace) {
            if (!set.contains((ICustomPlace)h.getPlaceId())) {
                customPlaces.add((ICustomPlace)h.getPlaceId()); set.add((ICustomPlace)h.getPlaceId());
            }
        }
        return gct.getFactory().createPmAlgId(gct.getCommonDb().getSelectedGroupId(), customPlaces.build());
    }
    
    public synchronized int getHistPlacesCount() { return histPlaces.size(); }
    
    /**
     * Returns null when the place is not in history.
     */
    public synchronized HistPlace getHistPlace(CmnPlaces.IPlaceId placeId) { return mapHistPlaces.get(placeId); }

    public synchronized boolean containsUserPlace(IUserPlaceCandidate userPlaceCandidate) {
        return userPlaces.containsKey(userPlaceCandidate);
    }
    public synchronized boolean containsUserPlace(IUserPlace userPlace) {
        return userPlaces.containsKey(userPlace.getOrigPlace());
    }
    /**
     * Returns null when the candidate has not been saved as a user place.
     */
    public synchronized IUserPlace getUserPlace(IUserPlaceCandidate userPlaceCandidate) {
        return userPlaces.get(userPlaceCandidate);
    }
    public synchronized ImmutableList<CmnPlaces.IPlaceId> generateAcUserPlaces() {
        return ImmutableList.<CmnPlaces.IPlaceId> copyOf(userPlaces.values());
    }
    
    public synchronized ICustomPlace tryFixUserPlace(CmnPlaces.IPlaceDesc optPlace) {
        return tryFixUserPlaceId(optPlace != null ? optPlace.getPlaceId() : null);
    }
    /**
     * Maps a place id to its current form. A candidate that has been saved becomes its user place,
     * and a user place that is no longer saved falls back to its candidate. Anything else,
     * including null, gives null. For example, after removeUserPlace deletes a user place, passing
     * that stale user place returns its original candidate.
     */
    public synchronized ICustomPlace tryFixUserPlaceId(CmnPlaces.IPlaceId optPlaceId) {
        return optPlaceId instanceof IUserPlaceCandidate && containsUserPlace((IUserPlaceCandidate)optPlaceId) ?
            getUserPlace((IUserPlaceCandidate)optPlaceId) :
            optPlaceId instanceof IUserPlace && !containsUserPlace((IUserPlace)optPlaceId) ?
                ((IUserPlace)optPlaceId).getOrigPlace() : null;
    }

    /**
     * Because LocPointCouple orders its points, a couple built from either order finds the path.
     */
    public synchronized LocPath getLocPath(LocPointCouple origDest) { return locPaths.get(origDest); }
    
    public synchronized void addHistPlace(HistPlace histPlace) {
        addHistPlaces(ImmutableList.of(histPlace));
    }
    /**
     * Adds every place of the last search parameter to history, in path order, with counter 0 and
     * identifiers filtered through the given group. Nothing happens if either the available infos
     * or the last parameter is missing.
     */
    public synchronized void addHistPlacesFromLastFjParam(CmnClasses.IGroupId groupIdOut) {
        AvailTtInfos availTtInfo = gct.getCommonDb().getAvailTtInfos();
        FjParam lastParam = gct.getFjParamsDb().getLastParam();

        if (availTtInfo != null && lastParam != null) {
            FjPathInfo pathInfo = lastParam.getPathInfo();
            ArrayList<HistPlace> histPlaces = new ArrayList<HistPlace>();
            ImmutableList<String> ttIdents = groupIdOut.generateTtIdents(availTtInfo.getSortedTtIdents());
            for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
                PlaceGroup g = pathInfo.getPlaceGroupAt(i);
                for (int j = 0; j < g.getPlaces().size(); j++) {
                    IPlaceDesc p = g.getPlaces().get(j);
                    // Counter 0 marks a fresh entry; addHistPlaces increments counters only for
                    // old entries.
                    histPlaces.add(new HistPlace(p.getPlaceId(), p.getTtIdents(ttIdents), 0));
                }
            }
            addHistPlaces(histPlaces);
        }        
    }

    public synchronized IUserPlace addUserPlace(IUserPlaceCandidate p, String name, String desc) {
        // If the candidate is already in history, its identifiers carry over to the new user
        // place; otherwise the list is empty.
        HistPlace histPlace = mapHistPlaces.get(p);
        UserPlace userPlace = new UserPlace(p, name, desc, histPlace != null ? histPlace.getTtIdents() : ImmutableList.<String> of());

        // Pokud uz stejne misto existuje, vratime to puvodni
        UserPlace oldUserPlace = userPlaces.get(p);
        // The stored place is kept only if it equals the new one (same candidate, name and
        // description). Repeating a call with the same name returns the stored instance with no
        // broadcast or write, while a new name overwrites it.
        if (oldUserPlace != null && !oldUserPlace.equals(userPlace)) oldUserPlace = null;
        if (oldUserPlace == null) {
            userPlaces.put(p, userPlace);
            // Swaps the candidate for the new user place in the history list and in the saved
            // search parameters.
            replaceHistPlace(p, userPlace);
            OnUserPlacesChangedReceiver.sendBroadcast(context);
            flushAsync();
        } else {
            userPlace = oldUserPlace;
        }
        return userPlace;
    }
    public synchronized void removeUserPlace(IUserPlaceCandidate p) {
        // Reverses addUserPlace: the history entry goes back to the candidate and listeners are
        // notified. Paths are pruned because the user place's location no longer keeps them, and a
        // toast names the deleted place.
        UserPlace oldUserPlace = userPlaces.get(p);
        if (oldUserPlace != null) {
            userPlaces.remove(p);
            replaceHistPlace(oldUserPlace, p);
            OnUserPlacesChangedReceiver.sendBroadcast(context);
            checkLocPaths();
            flushAsync();

            // "^value^" in the string resource is replaced with the deleted place's name.
            Toast t = Toast.makeText(context, context.getString(R.string.fd_detail_user_place_was_deleted).replace("^value^", oldUserPlace.getName()), Toast.LENGTH_LONG);
            t.show();
        }
    }

    public synchronized void addLocPaths(List<? extends LocPath> paths) {
        for (LocPath p : paths) {
            LocPath old = locPaths.get(p.getOrigDest());
            // A path without a polyline never overwrites a stored one that has a polyline; in
            // every other case the newer path replaces the old one.
            if (old != null && old.hasPolyline() && !p.hasPolyline()) continue;
            locPaths.put(p.getOrigDest(), p);
        }
        // Pruning and writing happen even when every path in the list was skipped.
        checkLocPaths();
        flushAsync();
    }
    
    /**
     * The first pass checks whether the addable new places already sit at the head of history, in
     * the same order and with the same identifiers. If so, nothing changes and nothing is written.
     * Example: history [A,B,C] and input [A,B] with equal identifiers leaves it unchanged, while
     * input [B] counts as a change because index 0 holds A.
     */
    private void addHistPlaces(List<? extends HistPlace> histPlaces) {
        // Predelame - nejprve co chceme pridat, pak ty stare take, pricemz jim zvysime index
        boolean changed = false;
        int index = 0;
        for (HistPlace p : histPlaces) {
            // Skipped places do not advance index, so they do not break the head comparison.
            if (!canAddHistPlace(p.getPlaceId())) continue;
            if (this.histPlaces.size() <= index || !this.histPlaces.get(index).equals(p) ||
                !EqualsUtils.itemsEqual(this.histPlaces.get(index).getTtIdents(), p.getTtIdents())) {
                    changed = true; break;
            }
            index++;
        }
        // The new list holds the new places first, then old entries not re-added. Old entries
        // whose identifiers overlap any new place's get their counter incremented. Example: an
        // overlapping old entry with counter 19 becomes 20, which is not below 20, so it is
        // dropped.
        if (changed) {
            ImmutableList.Builder<HistPlace> b = ImmutableList.builder();
            HashSet<HistPlace> set = new HashSet<HistPlace>();
            HashSet<String> ttIdents = new HashSet<String>();
            for (HistPlace p : histPlaces) {
                // Duplicates within the input are kept only at their first position, and input
                // beyond 64 entries is ignored.
                if (!canAddHistPlace(p.getPlaceId()) || set.contains(p) || set.size() >= MAX_HIST_PLACES_TOTAL) continue;
                set.add(p); b.add(p); ttIdents.addAll(p.getTtIdents());
            }
            for (HistPlace p : this.histPlaces) {
                if (set.contains(p) || set.size() >= MAX_HIST_PLACES_TOTAL) continue;
                // An old entry is added to the set before the overlap check, so one dropped for
                // its counter still counts toward the total cap in this pass.
                set.add(p);
                boolean ttIdentsIntersects = false;
                for (String ttIdent : p.getTtIdents()) if (ttIdents.contains(ttIdent)) { ttIdentsIntersects = true; break; }
                if (ttIdentsIntersects) {
                    int counter = p.getCounter() + 1;
                    if (counter < MAX_HIST_PLACES_BY_TT) b.add(p.clone(counter));
                } else {
                    // Entries with no shared identifier keep their counter and position relative
                    // to the other old entries.
                    b.add(p);
                }
            }
            this.histPlaces = b.build();
            rebuildMapHistPlaces();
            // Cached paths whose endpoints left history may now be pruned.
            checkLocPaths();

            // Zaktualizujeme ttIdents u odpovidajicich user places
            for (HistPlace h : histPlaces) {
                // Here histPlaces is the parameter, not the field, so only the places just added
                // refresh user-place identifiers. A history id that is a user place resolves to
                // its candidate, since user places are keyed by candidate.
                UserPlace userPlace = userPlaces.get(h.getPlaceId() instanceof IUserPlace ? ((IUserPlace)h.getPlaceId()).getOrigPlace() : h.getPlaceId());
                // The clone stays equal to the old user place, because equality ignores
                // identifiers.
                if (userPlace != null) userPlaces.put(userPlace.getOrigPlace(), userPlace.clone(h.getTtIdents()));
            }

            flushAsync();
        }
    }
    private boolean canAddHistPlace(IPlaceId p) {
        // Nepojmenovana mista a mista s flagem 2 (bez flagu 1) do historie nepridavame
        return !(p instanceof UnnamedPlace) && ((p.getFlags() & 2) == 0 || (p.getFlags() & 1) != 0);
    }

    private void replaceHistPlace(CmnPlaces.IPlaceId oldPlaceId, CmnPlaces.IPlaceDesc newPlace) {
        // The entry keeps its position and counter but takes the new id and identifiers.
        if (mapHistPlaces.containsKey(oldPlaceId)) {
            ImmutableList.Builder<HistPlace> b = ImmutableList.builder();
            for (HistPlace histPlace : histPlaces) {
                if (histPlace.getPlaceId().equals(oldPlaceId)) {
                    b.add(new HistPlace(newPlace.getPlaceId(), newPlace.getTtIdents(gct), histPlace.getCounter()));
                } else {
                    b.add(histPlace);
                }
            }
            this.histPlaces = b.build();
            rebuildMapHistPlaces();
        }
        // Saved search parameters are updated even when the old id is not in history.
        gct.getFjParamsDb().replacePlace(oldPlaceId, newPlace);
    }

    private ImmutableList<CmnPlaces.IPlaceId> generateHistPlaces() {
        ImmutableList.Builder<CmnPlaces.IPlaceId> ret = ImmutableList.builder();
        // Keeps the newest-first order of the field.
        for (HistPlace h : histPlaces)
            ret.add(h.getPlaceId());
        return ret.build();
    }
    /** Vygeneruje ac seznam tak, aby se pokud mozno ukazal na danem protejsku.
     * To je, ze se hledaji spoje, ktere pouzivaji dane misto/adresu a zbytek zobrazi hned za nim
     */
    private ImmutableList<CmnPlaces.IPlaceId> generateHistPlacesOpposite(CmnPlaces.IPlaceId placeId) {
        // Only places already in history are promoted, so ids found in saved paths are checked
        // against this set.
        HashSet<CmnPlaces.IPlaceId> setHistPlaceIdsNormal = new HashSet<CmnPlaces.IPlaceId>();
        for (HistPlace p : histPlaces) setHistPlaceIdsNormal.add(p.getPlaceId());
        
        HashSet<CmnPlaces.IPlaceId> set = new HashSet<CmnPlaces.IPlaceId>();
        ImmutableList.Builder<CmnPlaces.IPlaceId> ret = ImmutableList.builder();
        ArrayList<SavedFjParam> orderedItems = new ArrayList<SavedFjParam>(gct.getFjParamsDb().getItems());
        // Most recently used first. Collections.sort is stable, so equal times keep their stored
        // order.
        Collections.sort(orderedItems, new Comparator<SavedFjParam>() {
            @Override
            public int compare(SavedFjParam lhs, SavedFjParam rhs) {
                return lhs.getLastTimeUsed() != rhs.getLastTimeUsed() ? lhs.getLastTimeUsed() > rhs.getLastTimeUsed() ? -1 : 1 : 0;
            }
        });
        // For each saved parameter whose path contains placeId, the other history places of that
        // path are appended once, in path order. Example: for X with the latest path [X,Y,Z] and
        // history [Z,W,Y], the result is [Y,Z,W].
        for (SavedFjParam p : orderedItems) {
            boolean hasPriority = false;
            FjPathInfo pathInfo = p.getParam().getPathInfo();
            for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
                PlaceGroup g = pathInfo.getPlaceGroupAt(i);
                for (int j = 0; j < g.getPlaces().size(); j++) {
                    IPlaceDesc item = g.getPlaces().get(j);
                    if (item.getPlaceId().equals(placeId)) {
                        // This break leaves only the inner loop; the outer loop keeps going, but
                        // hasPriority is already set.
                        hasPriority = true; break;
                    }
                }
            }
            if (hasPriority) {
                // Pridame vse ostatni z daneho spoje
                for (int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
                    PlaceGroup g = pathInfo.getPlaceGroupAt(i);
                    for (int j = 0; j < g.getPlaces().size(); j++) {
                        CmnPlaces.IPlaceId currPid = g.getPlaces().get(j).getPlaceId();
                        if (currPid != null && !currPid.equals(placeId) && !set.contains(currPid) && setHistPlaceIdsNormal.contains(currPid)) {
                            set.add(currPid);
                            ret.add(currPid);
                        }
                    }
                }
            }
        }
        // a do toho cele "histPlaces"
        for (HistPlace p : histPlaces) {
            if (!set.contains(p.getPlaceId())) {
                set.add(p.getPlaceId()); ret.add(p.getPlaceId());
            }
        }
        return ret.build();
    }

    /**
     * A path is kept while at least one endpoint is a valid location of a custom place in history
     * or of a user place; all other paths are removed.
     */
    private void checkLocPaths() {
        HashSet<LocPoint> set = new HashSet<LocPoint>();
        for (HistPlace p : histPlaces) if (p.getPlaceId().getPlaceType() == PlaceType.CUSTOM_PLACE) {
            // INVALID is passed as the default, and invalid points are filtered on the next line.
            LocPoint locPoint = ((ICustomPlace)p.getPlaceId()).getLocPoint(LocPoint.INVALID);
            if (locPoint.isValid()) set.add(locPoint);
        }
        for (UserPlace p : userPlaces.values()) if (p.getLocPoint().isValid()) set.add(p.getLocPoint());

        // Removal goes through the iterator so the map is not modified behind the loop.
        for (Iterator<Map.Entry<LocPointCouple, LocPath>> it = locPaths.entrySet().iterator();it.hasNext();) {
            Map.Entry<LocPointCouple, LocPath> e = it.next();
            LocPointCouple c = e.getKey();
            if (!set.contains(c.getPoint1()) && !set.contains(c.getPoint2()))
                it.remove();
        }
    }

    private void rebuildMapHistPlaces() {
        // Cleared first, so ids no longer in history disappear from the map.
        mapHistPlaces.clear();
        for (HistPlace h : histPlaces) mapHistPlaces.put(h.getPlaceId(), h);
    }



    /**
     * An immutable history entry. Equality and hashing use only the place id, so sets in
     * addHistPlaces treat entries for the same place as equal whatever their identifiers or
     * counter.
     */
    public static class HistPlace extends ApiParcelable {
        public static final ApiCreator<HistPlace> CREATOR = new ApiCreator<HistPlace>() {
            public HistPlace create(ApiDataInput d) { return new HistPlace(d); }
            public HistPlace[] newArray(int size) { return new HistPlace[size]; }
        };

        private final CmnPlaces.IPlaceId placeId;
        private final ImmutableList<String> ttIdents;
        private final int counter;

        public HistPlace(CmnPlaces.IPlaceId placeId, ImmutableList<String> ttIdents, int counter) {
            this.placeId = placeId; this.ttIdents = ttIdents; this.counter = counter;
        }
        /**
         * Reads fields in the same order save writes them.
         */
        public HistPlace(ApiDataInput d) {
            placeId = d.readParcelableWithName(); ttIdents = d.readStrings(); counter = d.readInt();
        }
        @Override public void save(ApiDataOutput d, int flags) {
            d.writeWithName(placeId, flags); d.writeStrings(ttIdents); d.write(counter);
        }
        public CmnPlaces.IPlaceId getPlaceId() { return placeId; }
        public ImmutableList<String> getTtIdents() { return ttIdents; }
        public int getCounter() { return counter; }

        @Override public int hashCode() {
            return (493 + EqualsUtils.hashCodeCheckNull(placeId));
        }
        @Override public boolean equals(Object o) {
            return this == o || o instanceof HistPlace && o != null
                && EqualsUtils.equalsCheckNull(placeId, ((HistPlace)o).placeId);
        }

        /**
         * Used by addHistPlaces to age an entry without changing its place or identifiers.
         */
        public HistPlace clone(int counter) {
            return new HistPlace(placeId, ttIdents, counter);
        }
    }



    /**
     * A named place wrapping the original candidate, with a name, a description and identifiers.
     * Equality covers the candidate, name and description but not identifiers, so clone(ttIdents)
     * yields an equal object.
     */
    private static class UserPlace extends NamedPlaceBase implements IUserPlace {
        public static final ApiCreator<UserPlace> CREATOR = new ApiCreator<UserPlace>() {
            public UserPlace create(ApiDataInput d) { return new UserPlace(d); }
            public UserPlace[] newArray(int size) { return new UserPlace[size]; }
        };

        private final IUserPlaceCandidate origPlace;
        private final String name, desc;
        private final ImmutableList<String> ttIdents;

        public UserPlace(IUserPlaceCandidate origPlace, String name, String desc, ImmutableList<String> ttIdents) {
            this.origPlace = origPlace; this.name = name; this.desc = desc; this.ttIdents = ttIdents;
        }
        public UserPlace(ApiDataInput d) {
            // The cast assumes the stored object was written from an IUserPlaceCandidate, as the
            // constructor requires.
            origPlace = (IUserPlaceCandidate) d.readParcelableWithName(); name = d.readString(); desc = d.readString(); ttIdents = d.readStrings();
        }
        @Override public void save(ApiDataOutput d, int flags) {
            d.writeWithName(origPlace, flags); d.write(name); d.write(desc); d.writeStrings(ttIdents);
        }
        @Override public IUserPlaceCandidate getOrigPlace() { return origPlace; }
        @Override public String getName() { return name; }
        @Override public String getDesc() { return desc; }

        @Override public int hashCode() {
            return ((493 + EqualsUtils.hashCodeCheckNull(origPlace)) * 29 + EqualsUtils.hashCodeCheckNull(name)) * 29 + EqualsUtils.hashCodeCheckNull(desc);
        }
        @Override public boolean equals(Object o) {
            return this == o || o instanceof UserPlace && o != null
                && EqualsUtils.equalsCheckNull(origPlace, ((UserPlace)o).origPlace)
                && EqualsUtils.equalsCheckNull(name, ((UserPlace)o).name)
                && EqualsUtils.equalsCheckNull(desc, ((UserPlace)o).desc);
        }

        /**
         * The location is always the candidate's; a user place has no location of its own.
         */
        @Override public LocPoint getLocPoint() { return origPlace.getLocPoint(); }

        /**
         * The overloads that take an IContext delegate to the static versions using the Android
         * context.
         */
        @Override public TripNameStyle getTns(IContext context) { return getTns(context.getAndroidContext()); }
        @Override public int getPrimaryColor(IContext context) { return getPrimaryColor(context.getAndroidContext()); }
        @Override public ImmutableList<String> getTtIdents(IContext context) { return ttIdents; }

        public UserPlace clone(ImmutableList<String> ttIdents) {
            return new UserPlace(origPlace, name, desc, ttIdents);
        }

        /**
         * Built once on the first call from the named-place drawable and the highlight color, then
         * reused for every later call whatever context is passed.
         */
        private static CmnTrips.TripNameStyle tns;
        public static TripNameStyle getTns(Context context) {
            if (tns == null) {
                BitmapDrawable drawable1 = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_obj_named_place);
                tns = new TripNameStyle(-1, CmnIcon.create(BitmapUtils.getDrawableIconId(context, R.drawable.ic_obj_named_place), drawable1.getBitmap(), false), getPrimaryColor(context));
            }
            return tns;
        }
        public static int getPrimaryColor(Context context) {
            return context.getResources().getColor(R.color.ic_color_highlight);
        }
    }
    /**
     * An unordered pair of points stored in compareTo order, so (a,b) and (b,a) are equal.
     * Example: if a.compareTo(b) > 0, point1 is b and point2 is a; when the result is 0, the
     * points stay as given.
     */
    public static class LocPointCouple extends ApiParcelable {
        public static final ApiCreator<LocPointCouple> CREATOR = new ApiCreator<LocPointCouple>() {
            public LocPointCouple create(ApiDataInput d) { return new LocPointCouple(d); }
            public LocPointCouple[] newArray(int size) { return new LocPointCouple[size]; }
        };

        private final LocPoint point1, point2;

        public LocPointCouple(LocPoint point1, LocPoint point2) {
            int c = point1.compareTo(point2);
            this.point1 = c <= 0 ? point1 : point2; this.point2 = c > 0 ? point1 : point2;
        }
        public LocPointCouple(ApiDataInput d) {
            // Points are not re-sorted on read; they are stored already ordered.
            point1 = d.readObject(LocPoint.CREATOR); point2 = d.readObject(LocPoint.CREATOR);
        }
        @Override public void save(ApiDataOutput d, int flags) {
            d.write(point1, flags); d.write(point2, flags);
        }
        public LocPoint getPoint1() { return point1; } public LocPoint getPoint2() { return point2; }

        @Override public int hashCode() {
            return (493 + EqualsUtils.hashCodeCheckNull(point1)) * 29 + EqualsUtils.hashCodeCheckNull(point2);
        }
        @Override public boolean equals(Object o) {
            return this == o || o instanceof LocPointCouple && o != null
                && EqualsUtils.equalsCheckNull(point1, ((LocPointCouple)o).point1)
                && EqualsUtils.equalsCheckNull(point2, ((LocPointCouple)o).point2);
        }
    }
    /**
     * A cached route between two points with duration and distance and an optional polyline. The
     * polyline is always stored in the direction from point1 to point2 of the couple.
     */
    public static class LocPath extends ApiParcelable {
        public static final ApiCreator<LocPath> CREATOR = new ApiCreator<LocPath>() {
            public LocPath create(ApiDataInput d) { return new LocPath(d); }
            public LocPath[] newArray(int size) { return new LocPath[size]; }
        };

        private final LocPointCouple origDest;
        private final DurDist durDist;
        private final ImmutableList<LocPoint> polyline;

        /**
         * Derived lazily from polyline and never written to the file.
         */
        private ImmutableList<LocPoint> polylineReversed;

        public LocPath(LocPoint origin, LocPoint destination, DurDist durDist, ImmutableList<LocPoint> polyline) {
            this.origDest = new LocPointCouple(origin, destination);
            this.durDist = durDist;
            // Example: origin B and destination A with A ordered first give the couple (A,B), so a
            // polyline drawn from B to A is reversed to run from A to B.
            if (!origDest.getPoint1().equals(origin) && polyline != null) polyline = reversePolyline(polyline);
            this.polyline = polyline;
        }
        public LocPath(ApiDataInput d) {
            origDest = d.readObject(LocPointCouple.CREATOR);
            durDist = d.readObject(DurDist.CREATOR);
            // The polyline is optional in the file, matching writeOpt in save.
            polyline = d.readOptImmutableList(LocPoint.CREATOR);
        }
        @Override public void save(ApiDataOutput d, int flags) {
            d.write(origDest, flags);
            d.write(durDist, flags);
            d.writeOpt(polyline, flags);
        }

        public LocPointCouple getOrigDest() { return origDest; }
        public DurDist getDurDist() { return durDist; }

        public boolean hasPolyline() {
            return polyline != null;
        }
        /**
         * Returns the polyline oriented from the given origin; any origin other than point1 gets
         * the reversed list. The result is null when the path has no polyline.
         */
        public ImmutableList<LocPoint> getPolylineByOrigin(LocPoint origin) {
            return origDest.getPoint1().equals(origin) ? polyline : getPolylineReversed();
        }

        private ImmutableList<LocPoint> getPolylineReversed() {
            // Computed on first request and then reused.
            if (this.polylineReversed == null && this.polyline != null) this.polylineReversed = reversePolyline(this.polyline);
            return this.polylineReversed;
        }

        private static ImmutableList<LocPoint> reversePolyline(ImmutableList<LocPoint> p) {
            // Lists of zero or one point are returned unchanged, since reversing them changes
            // nothing.
            if (p.size() > 1) {
                ImmutableList.Builder<LocPoint> b = ImmutableList.builder();
                for (int i = p.size() - 1; i >= 0; i--) b.add(p.get(i));
                p = b.build();
            }
            return p;
        }
    }





    /**
     * A local receiver for user-place changes. Subclasses implement onUserPlacesChanged, which
     * runs once after a successful registration and again for each broadcast sent by addUserPlace
     * or removeUserPlace.
     */
    public static abstract class OnUserPlacesChangedReceiver extends BaseLocalReceiverProt {
        /**
         * Derived from the class name, so the action string is distinct from other receivers'.
         */
        private static final String ACTION = OnUserPlacesChangedReceiver.class.getName() + ".ACTION";

        public OnUserPlacesChangedReceiver() {
            super(ACTION);
        }
        @Override public boolean register(Context context) {
            boolean ret = super.register(context);
            // The call right after registering lets a new listener sync with current user places
            // without waiting for a change.
            if (ret) onUserPlacesChanged();
            return ret;
        }
        public static void sendBroadcast(Context context) {
            Intent intent = new Intent(ACTION);
            BaseBroadcastReceivers.BaseLocalReceiverProt.sendBroadcast(context, intent);
        }

        @Override public void onReceiveRegistered(Context context, Intent intent) {
            onUserPlacesChanged();
        }

        public abstract void onUserPlacesChanged();
    }
}
