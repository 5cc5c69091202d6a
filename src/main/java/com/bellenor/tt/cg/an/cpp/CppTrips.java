/*
 * Wraps native timetable data, reached through integer pointers and indices, as Java objects for
 * trips, vehicles and vehicle categories. Each wrapper holds a CppTt and an index. On each call it
 * asks the ICppContext for the current component or base pointer, passes that pointer with the
 * index and the current language index to the WrpTt* static functions, and turns the native
 * strings, times, colours and icons into Java values. Names and name styles are selected by
 * integer tags: CppTripNameTags and CppTnsCaseInds hold those constants, and CppTripNameDoubleTag
 * pairs an abbreviation tag with a full-name tag. For data whose major format version is below 7,
 * trip abbreviations and styles are built in Java from vehicle data instead.
 */
package com.bellenor.tt.cg.an.cpp;

import android.text.TextUtils.TruncateAt;

import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppTrips {
        /**
         * Identifies one trip by its timetable and its index within that timetable's component. It
         * holds no native pointer, so every getter fetches the component pointer again through the
         * context, and that pointer must be available at call time.
         */
        public static class CppTrip {
                private final CppTts.CppTt tt;
                private final int tripInd;

                /**
                 * Splits a native trip pointer into a component pointer and a trip index, then
                 * finds the group's matching component to reach its timetable.
                 */
                public static CppTrip createFromPtr(CppCommon.ICppContext context, CppGroup group, int tripPtr) {
                        return new CppTrip(group.getGroupComp(context).getTtCompByPtr(WrpCommon.WrpTrip.getTtComp(tripPtr)).getTt(), WrpCommon.WrpTrip.getTripIndex(tripPtr));
                }

                public CppTrip(CppTt tt, int tripInd) {
                        this.tt = tt;
                        this.tripInd = tripInd;
                }

                public CppTt getTt() {
                        return tt;
                }

                public int getTripInd() {
                        return tripInd;
                }

                /**
                 * Tags below 1000 in data older than major version 7 are answered by
                 * generateTripAbbrev; all other tags go to the native generator with the current
                 * language. Example: version 6 with tag 100 uses the Java abbreviation, while
                 * version 6 with tag 2002 still uses the native name.
                 */
                public String getName(CppCommon.ICppContext context, int tag) {
                        // older data formats: abbreviation tags are generated from vehicle and trip names
                        if (tt.getDataFormatVersionMajor() < 7 && tag < 1000)
                                return generateTripAbbrev(context);

                        return CppUtils.CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateName(tt.getTtComp(context).getPointer(), tripInd, tt.getCurrentLangIndex(context), tag), true);
                }

                /**
                 * When loadAbbrev is false the abbreviation is the empty string, and only the
                 * full-name lookup runs.
                 */
                public CmnTrips.TripName getName(CppCommon.ICppContext context, CppTripNameDoubleTag tag, boolean loadAbbrev) {
                        return new CmnTrips.TripName(loadAbbrev ? getName(context, tag.getAbbrev()) : "", getName(context, tag.getName()));
                }

                /**
                 * For version 7 and later, the base's style table maps the case index to a tag,
                 * and the component then gives the trip's style index for that tag. A negative
                 * index yields INVALID_TNS instead of a lookup.
                 */
                public CmnTrips.TripNameStyle getTns(CppCommon.ICppContext context, int caseInd) {
                        if (tt.getDataFormatVersionMajor() < 7) {
                                return createTnsOld(context, caseInd);
                        } else {
                                int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase().getPointer(), caseInd);
                                int tnsInd = WrpTtComp.WrpTrips.getTripNameStyleInd(tt.getTtComp(context).getPointer(), tripInd, tag);
                                return tnsInd < 0 ? CmnTrips.TripNameStyle.INVALID_TNS : tt.getTripNameStyle(context, tnsInd);
                        }
                }

                public String getTripId() {
                        return encodeTripId(this);
                }

                /**
                 * Valid stop positions for the stop accessors below run from 0 to this value minus
                 * one.
                 */
                public int getTripLength(CppCommon.ICppContext context) {
                        return WrpTtComp.WrpTrips.WrpStops.getLength(tt.getTtComp(context).getPointer(), tripInd);
                }

                /**
                 * The native in-time is turned into a DateTime relative to baseDate by
                 * CppDateTimeUtils, so callers must pass the day the trip runs on.
                 */
                public DateTime getTripStopInTime(CppCommon.ICppContext context, DateMidnight baseDate, int tripStopInd) {
                        return CppUtils.CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getInTime(tt.getTtComp(context).getPointer(), tripInd, tripStopInd));
                }

                public DateTime getTripStopOutTime(CppCommon.ICppContext context, DateMidnight baseDate, int tripStopInd) {
                        return CppUtils.CppDateTimeUtils.getDateTime(baseDate, WrpTtComp.WrpTrips.WrpStops.getOutTime(tt.getTtComp(context).getPointer(), tripInd, tripStopInd));
                }

                /**
                 * Maps a position along the trip to a stop index in the timetable, which
                 * getTripStopGroupPoi resolves into a place.
                 */
                public int getTripStopStopInd(CppCommon.ICppContext context, int tripStopInd) {
                        return WrpTtComp.WrpTrips.WrpStops.getStopIndex(tt.getTtComp(context).getPointer(), tripInd, tripStopInd);
                }

                public CppGroupPoi getTripStopGroupPoi(CppCommon.ICppContext context, int tripStopInd) {
                        return CppGroupPoi.createFromStopInd(tt, getTripStopStopInd(context, tripStopInd));
                }

                /**
                 * Symbol and text are multi-language strings resolved with the current language
                 * index. A negative icon index gives a null icon instead of an image lookup.
                 */
                public CmnGroupFunc.Note getNote(CppCommon.ICppContext context, int tripNoteInd) {
                        final int ttCompPtr = tt.getTtComp(context).getPointer();
                        final int langInd = tt.getCurrentLangIndex(context);
                        final int noteIconInd = WrpTtComp.WrpTrips.WrpNotes.getIconIndex(ttCompPtr, tripInd, tripNoteInd);

                        return new CmnGroupFunc.Note(
                                CppUtils.CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpNotes.getSymbol(ttCompPtr, tripInd, tripNoteInd), langInd, true),
                                CppUtils.CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpNotes.getText(ttCompPtr, tripInd, tripNoteInd), langInd, true),
                                noteIconInd < 0 ? null : tt.getTtComp(context).getImageContainer().getIcon(context, WrpTtComp.WrpTrips.WrpNotes.getIconIndex(ttCompPtr, tripInd, tripNoteInd)),
                                WrpTtComp.WrpTrips.WrpNotes.getTtFontChar(ttCompPtr, tripInd, tripNoteInd),
                                WrpTtComp.WrpTrips.WrpNotes.getFlags(ttCompPtr, tripInd, tripNoteInd));
                }

                /**
                 * A flagsAny of -1 keeps every note; otherwise a note is kept when its flags share
                 * at least one bit with flagsAny. Example: flagsAny 6 keeps a note with flags 4
                 * but drops one with flags 9, and flagsAny 0 keeps none.
                 */
                public ImmutableList<CmnGroupFunc.Note> getNotes(CppCommon.ICppContext context, int flagsAny) {
                        final int ttCompPtr = tt.getTtComp(context).getPointer();
                        final int notesLength = WrpTtComp.WrpTrips.WrpNotes.getLength(ttCompPtr, tripInd);
                        final ImmutableList.Builder<CmnGroupFunc.Note> ret = ImmutableList.builder();

                        for (int i = 0; i < notesLength; i++) {
                                final int flags = WrpTtComp.WrpTrips.WrpNotes.getFlags(ttCompPtr, tripInd, i);
                                if (flagsAny == -1 || (flags & flagsAny) != 0)
                                        ret.add(getNote(context, i));
                        }

                        return ret.build();
                }

                /**
                 * Returns null unless the trip has delay info and its FJ_RESULT_ABBREV name splits
                 * on single spaces into at least two parts. The second part is passed to the
                 * factory with the out-time of stop 0 and the in-time of the last stop. Example:
                 * "Bus 123" passes "123", while a one-word name gives null.
                 */
                public CmnOnlineInfo.IDelaySpec createDelaySpecIfCan(CppCommon.ICppContext context, DateMidnight baseDate) {
                        CmnOnlineInfo.IDelaySpec spec = null;
                        final int ttCompPtr = tt.getTtComp(context).getPointer();
                        if (WrpTtComp.WrpTrips.getHasDelayInfo(ttCompPtr, tripInd)) {
                                final String []tripNameParts = getName(context, CppTripNameTags.FJ_RESULT_ABBREV).split(" ");
                                if (tripNameParts.length >= 2) {
                                        spec = context.getFactory().createDelaySpecIfCan(tripNameParts[1], tt.getIdent(),
                                                getTripStopOutTime(context, baseDate, 0),
                                                getTripStopInTime(context, baseDate, getTripLength(context) - 1));
                                }
                        }

                        return spec;
                }

                /**
                 * Reads the area from the timetable definition, not from this trip, so every trip
                 * of one timetable returns the same string.
                 */
                public String getInmiteSmsTicketArea() {
                        return CppUtils.CppStringUtils.getFromCpp(WrpTtDef.WrpSmsTickets.getInmiteArea(tt.getTtDef().getPointer()), true);
                }

                /**
                 * Joins the ident, the hash text and the trip index with '|'. Example: ident
                 * "abc", hash text "h1" and index 7 give "abc|h1|7". decodeTripId splits this back
                 * into its three parts only if the ident and the hash text contain no '|'.
                 */
                public static String encodeTripId(CppTrip t) {
                        return t.getTt().getIdent() + "|" + t.getTt().getHash().toString() + "|" + t.getTripInd();
                }

                /**
                 * The '|' is escaped because split takes a regex. Fewer than three parts throws
                 * ArrayIndexOutOfBoundsException, and a non-numeric third part throws
                 * NumberFormatException. Example: "abc|h1|7" gives ("abc", LargeHash("h1"), 7).
                 */
                public static CommonClasses.Tripple<String, LargeHash, Integer> decodeTripId(String tripId) {
                        final String []tmp = tripId.split("\\|");
                        return new CommonClasses.Tripple<String, LargeHash, Integer>(tmp[0], new LargeHash(tmp[1]), Integer.parseInt(tmp[2]));
                }

                /**
                 * Builds a style for data older than version 7. The icon and the colour come from
                 * the category of the trip's vehicle, and the font size depends on the case. The
                 * listed list and map cases use 14sp. Other cases size by abbreviation length:
                 * fewer than 2 characters gives 16sp, exactly 2 gives 14sp, and more gives 11sp.
                 * Example: "S" gives 16, "S1" gives 14, and "Bus 12" gives 11.
                 */
                @Deprecated
                private CmnTrips.TripNameStyle createTnsOld(CppCommon.ICppContext context, int caseInd) {
                        final int ttBasePtr = tt.getTtBase().getPointer();

                        final int vehInd = WrpTtComp.WrpTrips.getVehicleIndex(tt.getTtComp(context).getPointer(), tripInd);
                        final int vehCatInd = WrpTtBase.WrpVehicles.getVehicleCatIndex(ttBasePtr, vehInd);
                        // This single colour is passed for every text colour argument of the style
                        // below.
                        final int fontColor = CppUtils.CppColorUtils.getColorFromCpp(WrpTtBase.WrpVehicleCats.getColor(ttBasePtr, vehCatInd));
                        int fontSize;
                        switch (caseInd) {
                        case CppTnsCaseInds.FJ_MAP_RESULT:
                        case CppTnsCaseInds.FD_PREVIEW:
                        case CppTnsCaseInds.VEH_PATH_LIST:
                        case CppTnsCaseInds.FJ_DETAIL_LIST:
                        case CppTnsCaseInds.FJ_DETAIL_MAP:
                        case CppTnsCaseInds.TRIP_DETAIL_LIST:
                        case CppTnsCaseInds.TRIP_DETAIL_MAP:
                        case CppTnsCaseInds.VEH_PATH_MAP:
                                fontSize = 14;
                                break;
                        default:
                                // Building the abbreviation costs two native name lookups, and
                                // only these cases need it.
                                final String tripAbbrev = generateTripAbbrev(context);
                                fontSize = tripAbbrev.length() < 2 ? 16 : (tripAbbrev.length() < 3 ? 14 : 11);
                                break;
                        }

                        // The fixed dp and sp sizes are converted to pixels through the context,
                        // so the style scales with screen density.
                        return new CmnTrips.TripNameStyle(0, null, -1, 0, 0, 0, 0, CppTt.getIcon(context, tt.getTtBase().getImageContainer(), WrpTtBase.WrpVehicleCats.getIconIndex(ttBasePtr, vehCatInd)), context.getPixelsFromDp(-2), context.getPixelsFromDp(5), fontColor, CmnTrips.TripNameStyle.HORIZ_ALIGN_CENTER, CmnTrips.TripNameStyle.VERT_ALIGN_BOTTOM, context.getPixelsFromSp(fontSize), fontColor, 1, 0, TruncateAt.END, context.getPixelsFromDp(42), context.getPixelsFromSp(16), fontColor, 1, 0, TruncateAt.END, fontColor, 0);
                }

                /**
                 * Starts from the vehicle's tag-0 native name. If the lower-cased name equals one
                 * of the listed words, the prefix is dropped; otherwise the vehicle name is kept
                 * in its original case. The second space-separated word of the trip's tag-0 name
                 * is then appended, with a space only when a prefix remains. Example: vehicle
                 * "Bus" and trip "Bus 12" give "12", while vehicle "IC" and trip "IC 501 X" give
                 * "IC 501".
                 */
                @Deprecated
                private String generateTripAbbrev(CppCommon.ICppContext context) {
                        final int ttBasePtr = tt.getTtBase().getPointer();

                        final int vehInd = WrpTtComp.WrpTrips.getVehicleIndex(tt.getTtComp(context).getPointer(), tripInd);
                        final int langIndex = tt.getCurrentLangIndex(context);
                        String tripAbbrev;
                        final String vehAbbrev;
                        tripAbbrev = vehAbbrev = CppUtils.CppStringUtils.getFromCpp(WrpTtBase.WrpVehicles.generateName(ttBasePtr, vehInd, langIndex, 0), true);
                        // Lower-casing goes through the context and is used only for the
                        // comparisons; vehAbbrev keeps the original case for the kept prefix.
                        tripAbbrev = context.toLowerCase(tripAbbrev);

                        if (tripAbbrev.equals("tram") || tripAbbrev.equals("ntram"))
                                tripAbbrev = "";
                        else if (tripAbbrev.equals("bus") || tripAbbrev.equals("regbus") || tripAbbrev.equals("nbus") || tripAbbrev.equals("\u0139\u02c7kbus"))
                                tripAbbrev = "";
                        else if (tripAbbrev.equals("sml") || tripAbbrev.equals("invbus"))
                                tripAbbrev = "";
                        else if (tripAbbrev.equals("metro") || tripAbbrev.equals("trol"))
                                tripAbbrev = "";
                        else if (tripAbbrev.equals("bus") || tripAbbrev.equals("lan") || tripAbbrev.equals("lo\u00c4\u0179"))
                                tripAbbrev = "";
                        else if (tripAbbrev.equals("elektr"))
                                tripAbbrev = "";
                        else
                                tripAbbrev = vehAbbrev;

                        final String[] parts = CppUtils.CppStringUtils.getFromCpp(WrpTtComp.WrpTrips.generateName(tt.getTtComp(context).getPointer(), tripInd, langIndex, 0), true).split(" ");
                        // A one-word trip name appends nothing, so the result can be just the
                        // prefix or an empty string.
                        if (parts.length > 1) {
                                if (!tripAbbrev.equals(""))
                                        tripAbbrev += " ";
                                tripAbbrev += parts[1];
                        }

                        return tripAbbrev;
                }
        }

        /**
         * Identifies a vehicle by its timetable and its index in the timetable base. All lookups
         * use the base pointer, and getTns has no fallback for older formats.
         */
        public static class CppVehicle {
                private final CppTt tt;
                private final int vehInd;

                /**
                 * Splits a native vehicle pointer into a base pointer and a vehicle index, then
                 * finds the group's matching base to reach its timetable.
                 */
                public static CppVehicle createFromPtr(CppGroup group, int vehPtr) {
                        return new CppVehicle(group.getGroupBase().getTtBaseByPtr(WrpCommon.WrpVehicle.getTtBase(vehPtr)).getTt(), WrpCommon.WrpVehicle.getVehicleIndex(vehPtr));
                }

                public CppVehicle(CppTt tt, int vehInd) {
                        this.tt = tt;
                        this.vehInd = vehInd;
                }

                public CppTt getTt() {
                        return tt;
                }

                public int getVehInd() {
                        return vehInd;
                }

                public String getVehId() {
                        return encodeVehId(this);
                }

                public String getName(CppCommon.ICppContext context, int tag) {
                        return CppUtils.CppStringUtils.getFromCpp(WrpTtBase.WrpVehicles.generateName(tt.getTtBase().getPointer(), vehInd, tt.getCurrentLangIndex(context), tag), true);
                }

                public CmnTrips.TripName getName(CppCommon.ICppContext context, CppTripNameDoubleTag tag, boolean loadAbbrev) {
                        return new CmnTrips.TripName(loadAbbrev ? getName(context, tag.getAbbrev()) : "", getName(context, tag.getName()));
                }

                public CmnTrips.TripNameStyle getTns(CppCommon.ICppContext context, int caseInd) {
                        int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase().getPointer(), caseInd);
                        // Unlike the trip path, the style index is read from the base's vehicle
                        // table, so this call needs no component.
                        int tnsInd = WrpTtBase.WrpVehicles.getTripNameStyleInd(tt.getTtBase().getPointer(), vehInd, tag);
                        return tnsInd < 0 ? CmnTrips.TripNameStyle.INVALID_TNS : tt.getTripNameStyle(context, tnsInd);
                }

                /**
                 * Uses the same "ident|hash|index" format as trip ids, so the string alone does
                 * not say whether it names a trip or a vehicle.
                 */
                public static String encodeVehId(CppVehicle v) {
                        return v.getTt().getIdent() + "|" + v.getTt().getHash().toString() + "|" + v.getVehInd();
                }

                /**
                 * Has the same split and parse rules and the same exceptions as decodeTripId.
                 */
                public static CommonClasses.Tripple<String, LargeHash, Integer> decodeVehId(String vehId) {
                        final String []tmp = vehId.split("\\|");
                        return new CommonClasses.Tripple<String, LargeHash, Integer>(tmp[0], new LargeHash(tmp[1]), Integer.parseInt(tmp[2]));
                }
        }

        /**
         * Identifies a vehicle category by its index in the timetable base. All its lookups go
         * through the base pointer.
         */
        public static class CppVehCat {
                private final CppTt tt;
                private final int vehCatInd;

                public CppVehCat(CppTt tt, int vehCatInd) {
                        this.tt = tt;
                        this.vehCatInd = vehCatInd;
                }

                public CppTt getTt() {
                        return tt;
                }

                public int getVehCatInd() {
                        return vehCatInd;
                }

                /**
                 * Returns the category's native id, which is read from the base and is not the
                 * same field as vehCatInd.
                 */
                public int getId() {
                        return WrpTtBase.WrpVehicleCats.getId(tt.getTtBase().getPointer(), vehCatInd);
                }

                public String getName(CppCommon.ICppContext context, int tag) {
                        return CppUtils.CppStringUtils.getFromCpp(WrpTtBase.WrpVehicleCats.generateName(tt.getTtBase().getPointer(), vehCatInd, tt.getCurrentLangIndex(context), tag), true);
                }

                public CmnTrips.TripName getName(CppCommon.ICppContext context, CppTripNameDoubleTag tag, boolean loadAbbrev) {
                        return new CmnTrips.TripName(loadAbbrev ? getName(context, tag.getAbbrev()) : "", getName(context, tag.getName()));
                }

                public CmnTrips.TripNameStyle getTns(CppCommon.ICppContext context, int caseInd) {
                        final int tag = WrpTtBase.WrpTripNameStyles.getTagByCaseInd(tt.getTtBase().getPointer(), caseInd);
                        final int tnsInd = WrpTtBase.WrpVehicleCats.getTripNameStyleInd(tt.getTtBase().getPointer(), vehCatInd, tag);
                        return tnsInd < 0 ? CmnTrips.TripNameStyle.INVALID_TNS : tt.getTripNameStyle(context, tnsInd);
                }
        }

        /**
         * Pairs an abbreviation tag with a full-name tag so that a single value drives both
         * lookups in the getName overloads. Value equality lets it serve as a map key.
         */
        public static class CppTripNameDoubleTag {
                private final int abbrev;
                private final int name;

                public CppTripNameDoubleTag(int abbrev, int name) {
                        this.abbrev = abbrev;
                        this.name = name;
                }

                public int getAbbrev() {
                        return abbrev;
                }

                public int getName() {
                        return name;
                }

                /**
                 * Example: abbrev 200 and name 2000 give 17*29+200=693, then 693*29+2000=22097.
                 */
                @Override
                public int hashCode() {
                        final int prime = 29;
                        int result = 17;
                        result = prime * result + abbrev;
                        result = prime * result + name;
                        return result;
                }

                @Override
                public boolean equals(Object o) {
                        if (this == o) return true;
                        else if (!(o instanceof CppTripNameDoubleTag)) return false;

                        CppTripNameDoubleTag lhs = (CppTripNameDoubleTag) o;
                        return lhs != null && abbrev == lhs.abbrev && name == lhs.name;
                }
        }

        /**
         * Tag values passed to the native name generators. In data older than version 7, trip tags
         * below 1000 go to the Java abbreviation. These include FJ_RESULT_ABBREV (100) and the
         * abbreviation halves 200 to 205. The full-name halves of 2000 and above, the VA_* tags
         * and 10000 still use the native generator.
         */
        public static class CppTripNameTags {
                public static final int VA_VEH_DESC = 20001;
                public static final int VA_TRIP_DESC = 20002;
                public static final int VA_VEH_LOC_NAME = 30001;
                public static final int VA_TRIP_LOC_NAME = 30002;
                public static final CppTripNameDoubleTag VEH_CAT = new CppTripNameDoubleTag(200, 2000);
                public static final CppTripNameDoubleTag VA_VEH = new CppTripNameDoubleTag(201, 2001);
                public static final CppTripNameDoubleTag VA_TRIP = new CppTripNameDoubleTag(202, 2002);
                public static final CppTripNameDoubleTag VEH_PATH_LIST = new CppTripNameDoubleTag(203, 2003);
                public static final CppTripNameDoubleTag FJ_DETAIL_LIST = new CppTripNameDoubleTag(204, 2004);
                /**
                 * Unlike the other pairs, the full-name tag here is 10000 rather than 2005.
                 */
                public static final CppTripNameDoubleTag TRIP_DETAIL_LIST = new CppTripNameDoubleTag(205, 10000);

                public static final int POI_VEHICLE_ABBREV = 2;

                public static final int FJ_RESULT_ABBREV = 100;
                public static final int FJ_MAP_RESULT_ABBREV = 101;
                public static final int FD_PREVIEW_ABBREV = 102;
                public static final int FD_DETAIL_ABBREV = 103;
                public static final int FJ_DETAIL_MAP_ABBREV = 104;
                public static final int TRIP_DETAIL_MAP_ABBREV = 105;
                public static final int VEH_PATH_MAP_ABBREV = 106;
        }

        /**
         * Case indices given to getTns, which maps them to tags through the base's style table. In
         * data older than version 7, cases 1, 2, 7, 8, 9, 10, 11 and 15 get a fixed 14sp font.
         * Cases 0, 3, 4, 5, 6, 12, 13 and 14 use the length rule in createTnsOld.
         */
        public static class CppTnsCaseInds {
                public static final int FJ_RESULT = 0;
                public static final int FJ_MAP_RESULT = 1;
                public static final int FD_PREVIEW = 2;
                public static final int FD_DETAIL = 3;
                public static final int VEH_CAT = 4;
                public static final int VA_VEH = 5;
                public static final int VA_TRIP = 6;
                public static final int VEH_PATH_LIST = 7;
                public static final int FJ_DETAIL_LIST = 8;
                public static final int FJ_DETAIL_MAP = 9;
                public static final int TRIP_DETAIL_LIST = 10;
                public static final int TRIP_DETAIL_MAP = 11;
                public static final int POI_AC = 12;
                public static final int POI_PM = 13;
                public static final int POI_OTHER = 14;
                public static final int VEH_PATH_MAP = 15;
        }
}
