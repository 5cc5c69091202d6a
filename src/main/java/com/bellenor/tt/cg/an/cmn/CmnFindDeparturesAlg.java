/*
 * Defines the serializable request and result types for three lookups: departures or arrivals at a
 * place, paged stop previews with their upcoming trips, and stations around a point. Each
 * ApiParcelable type reads its fields in its ApiDataInput constructor in the same order that save
 * writes them, so the two must always change together. The three request classes are abstract.
 * Concrete instances come from IFuncClassesFactory, either passed in or taken from the context,
 * and the clone methods use the same factory. Each request builds its own error result through
 * createErrResult. Each result carries the request it answers and includes its payload list in the
 * stream only for valid results.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsEqual;
import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.itemsHashCode;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnDateTimeUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.EnumsBase.EnumHelper;
import com.bellenor.tt.cg.an.lib.base.EnumsBase.EnumWithId;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

/**
 * Holder for nested types only; it has no state or behaviour of its own.
 */
public class CmnFindDeparturesAlg {

	/**
	 * One trip row in a find-departures result. Compared with FdStopPreviewTrip, it also carries
	 * two stop indexes, and these are written between dateTime and delaySpec.
	 */
	public static class FdTrip extends ApiParcelable {
		/**
		 * Used by readers such as readImmutableList to rebuild each element from the stream, and
		 * by newArray to allocate typed arrays.
		 */
		public static final ApiCreator<FdTrip> CREATOR = new ApiCreator<FdTrip>() {
			public FdTrip create(ApiDataInput d) { return new FdTrip(d); }
			public FdTrip[] newArray(int size) { return new FdTrip[size]; }
		};

		private final TripId tripId;
		private final String tripName;
		private final TripNameStyle style;
		private final ImmutableList<CmnGroupFunc.Note> symbolNotes;
		private final String direction;
		private final DateTime dateTime;
		private final int tripStopInd;
		private final int dirTripStopInd;
		private final IDelaySpec delaySpec;
		private final String inmiteSmsTicketArea;
		
		public FdTrip(TripId tripId, String tripName, TripNameStyle style, ImmutableList<CmnGroupFunc.Note> symbolNotes,
				String direction, DateTime dateTime,
				int tripStopInd, int dirTripStopInd, IDelaySpec delaySpec, String inmiteSmsTicketArea) {
			this.tripId = tripId;
			this.tripName = tripName;
			this.style = style;
			this.symbolNotes = symbolNotes;
			this.direction = direction;
			this.dateTime = dateTime;
			this.tripStopInd = tripStopInd;
			this.dirTripStopInd = dirTripStopInd;
			this.delaySpec = delaySpec;
			this.inmiteSmsTicketArea = inmiteSmsTicketArea;
		}
		/**
		 * Reads the fields in exactly the order save writes them. Swapping any two reads, or
		 * adding a field on one side only, misaligns every later field.
		 */
		public FdTrip(ApiDataInput d) {
			this.tripId = d.readObject(TripId.CREATOR);
			this.tripName = d.readString();
			this.style = d.readObject(TripNameStyle.CREATOR);
			this.symbolNotes = d.readImmutableList(CmnGroupFunc.Note.CREATOR);
			this.direction = d.readString();
			this.dateTime = d.readDateTime();
			this.tripStopInd = d.readInt();
			this.dirTripStopInd = d.readInt();
			// delaySpec is optional and may come back null. It is stored with its type name so the
			// reader can create the concrete class, which is then cast to IDelaySpec.
			this.delaySpec = (IDelaySpec)d.readOptParcelableWithName();
			this.inmiteSmsTicketArea = d.readString();
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.write(tripId, oFlags);
			d.write(tripName);
			d.write(style, oFlags);
			d.write(symbolNotes, oFlags);
			d.write(direction);
			d.write(dateTime);
			d.write(tripStopInd);
			d.write(dirTripStopInd);
			// Must stay the optional-with-name write so that it matches readOptParcelableWithName
			// in the reading constructor.
			d.writeOptWithName(delaySpec, oFlags);
			d.write(inmiteSmsTicketArea);
		}
		
		public TripId getTripId() { return tripId; }
		public String getTripName() { return tripName; }
		public TripNameStyle getStyle() { return style; }
		public ImmutableList<CmnGroupFunc.Note> getSymbolNotes() { return symbolNotes; }
		public String getDirection() { return direction; }
		public DateTime getDateTime() { return dateTime; }
		public int getTripStopInd() { return tripStopInd; }
		public int getDirTripStopInd() { return dirTripStopInd; }
		public IDelaySpec getDelaySpec() { return delaySpec; }
		public String getInmiteSmsTicketArea() { return inmiteSmsTicketArea; }
	}
	
	/**
	 * Lighter trip row used inside a stop preview. Its stream layout is FdTrip's without the two
	 * int indexes, so the two formats are not interchangeable.
	 */
	public static class FdStopPreviewTrip extends ApiParcelable {
		public static final ApiCreator<FdStopPreviewTrip> CREATOR = new ApiCreator<FdStopPreviewTrip>() {
			public FdStopPreviewTrip create(ApiDataInput d) { return new FdStopPreviewTrip(d); }
			public FdStopPreviewTrip[] newArray(int size) { return new FdStopPreviewTrip[size]; }
		};

		private final TripId tripId;
		private final String tripName;
		private final TripNameStyle style;
		private final ImmutableList<CmnGroupFunc.Note> symbolNotes;
		private final String direction;
		private final DateTime dateTime;
		private final IDelaySpec delaySpec;
		private final String inmiteSmsTicketArea;
		
		public FdStopPreviewTrip(TripId tripId, String tripName, TripNameStyle style, ImmutableList<CmnGroupFunc.Note> symbolNotes,
				String direction, DateTime dateTime, IDelaySpec delaySpec, String inmiteSmsTicketArea) {
			this.tripId = tripId;
			this.tripName = tripName;
			this.style = style;
			this.symbolNotes = symbolNotes;
			this.direction = direction;
			this.dateTime = dateTime;
			this.delaySpec = delaySpec;
			this.inmiteSmsTicketArea = inmiteSmsTicketArea;
		}
		public FdStopPreviewTrip(ApiDataInput d) {
			this.tripId = d.readObject(TripId.CREATOR);
			this.tripName = d.readString();
			this.style = d.readObject(TripNameStyle.CREATOR);
			this.symbolNotes = d.readImmutableList(CmnGroupFunc.Note.CREATOR);
			this.direction = d.readString();
			this.dateTime = d.readDateTime();
			this.delaySpec = (IDelaySpec)d.readOptParcelableWithName();
			this.inmiteSmsTicketArea = d.readString();
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.write(tripId, oFlags);
			d.write(tripName);
			d.write(style, oFlags);
			d.write(symbolNotes, oFlags);
			d.write(direction);
			d.write(dateTime);
			d.writeOptWithName(delaySpec, oFlags);
			d.write(inmiteSmsTicketArea);
		}
		
		public TripId getTripId() { return tripId; }
		public String getTripName() { return tripName; }
		public TripNameStyle getStyle() { return style; }
		public ImmutableList<CmnGroupFunc.Note> getSymbolNotes() { return symbolNotes; }
		public String getDirection() { return direction; }
		public DateTime getDateTime() { return dateTime; }
		public IDelaySpec getDelaySpec() { return delaySpec; }
		public String getInmiteSmsTicketArea() { return inmiteSmsTicketArea; }
	}
	
	/**
	 * A stop together with its preview trips. As an IPlace, it exposes groupPoiId as its place id,
	 * and getName(context) ignores the context and returns the stored name.
	 */
	public static class FdStopPreview extends ApiParcelable implements IPlace {
		public static final ApiCreator<FdStopPreview> CREATOR = new ApiCreator<FdStopPreview>() {
			public FdStopPreview create(ApiDataInput d) { return new FdStopPreview(d); }
			public FdStopPreview[] newArray(int size) { return new FdStopPreview[size]; }
		};

		private final GroupPoiId groupPoiId;
		private final String name;
		private final LocPoint locPoint;
		private final ImmutableList<FdStopPreviewTrip> trips;
		
		public FdStopPreview(GroupPoiId groupPoiId, String name, LocPoint locPoint, ImmutableList<FdStopPreviewTrip> trips) {
			this.groupPoiId = groupPoiId;
			this.name = name;
			this.locPoint = locPoint;
			this.trips = trips;
		}
		public FdStopPreview(ApiDataInput d) {
			// groupPoiId and locPoint are built directly through their ApiDataInput constructors
			// rather than through d.readObject. This matches save, which calls their own save
			// methods instead of d.write. Both sides must keep the same style.
			this.groupPoiId = new GroupPoiId(d);
			this.name = d.readString();
			this.locPoint = new LocPoint(d);
			this.trips = d.readImmutableList(FdStopPreviewTrip.CREATOR);
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			// Calls save directly on groupPoiId and on locPoint, so both must be non-null when
			// this object is written.
			groupPoiId.save(d, oFlags);
			d.write(name);
			locPoint.save(d, oFlags);
			d.write(trips, oFlags);
		}
		
		public GroupPoiId getGroupPoiId() { return groupPoiId; }
		public String getName() { return name; }
		public LocPoint getLocPoint() { return locPoint; }
		public ImmutableList<FdStopPreviewTrip> getTrips() { return trips; }

		public IPlaceId getPlaceId() { return groupPoiId; }
		public String getName(IContext context) { return name; }
	}
	
	/**
	 * Value key made of a vehicle id, a stop index on that vehicle and a trip direction.
	 * FdFindDeparturesParam holds it as an optional field, so it also takes part in that request's
	 * equality and hash.
	 */
	public static class FdVehStopDirId extends ApiParcelable {
		public static final ApiCreator<FdVehStopDirId> CREATOR = new ApiCreator<FdVehStopDirId>() {
			public FdVehStopDirId create(ApiDataInput d) { return new FdVehStopDirId(d); }
			public FdVehStopDirId[] newArray(int size) { return new FdVehStopDirId[size]; }
		};

		private final String vehId;
		private final int vehStopInd;
		private final FdTripDir tripDir;
		
		public FdVehStopDirId(String vehId, int vehStopInd, FdTripDir tripDir) {
			this.vehId = vehId;
			this.vehStopInd = vehStopInd;
			this.tripDir = tripDir;
		}
		
		public FdVehStopDirId(ApiDataInput d) {
			this.vehId = d.readString();
			this.vehStopInd = d.readInt();
			// The direction travels as its int id and is turned back into a constant through
			// FdTripDir.ITEMS. For example, BACKWARDS is saved as 1 and read back as BACKWARDS.
			this.tripDir = FdTripDir.ITEMS.valueOf(d.readInt());
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.write(vehId);
			d.write(vehStopInd);
			// tripDir must be non-null here, because getId is called on it directly.
			d.write(tripDir.getId());
		}

		public String getVehId() { return vehId; }
		public int getVehStopInd() { return vehStopInd; }
		public FdTripDir getTripDir() { return tripDir; }
		
		@Override
		public int hashCode() {
			// Uses the usual multiply-and-add scheme: with field hashes a, b and c, the result is
			// ((17*29+a)*29+b)*29+c, with int overflow wrapping silently. It uses the same three
			// fields as equals, so equal keys hash equally.
			int hash = 17;
			hash = hash * 29 + hashCodeCheckNull(vehId);
			hash = hash * 29 + vehStopInd;
			hash = hash * 29 + hashCodeCheckNull(tripDir);
			return hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdVehStopDirId)) return false;
			
			FdVehStopDirId lhs = (FdVehStopDirId)o;
			return
				(lhs != null) &&
				equalsCheckNull(vehId, lhs.vehId) &&
				vehStopInd == lhs.vehStopInd &&
				equalsCheckNull(tripDir, lhs.tripDir);
		}
		
		/**
		 * Copies the vehicle id and stop index but replaces the direction, for example to switch
		 * FORWARDS to BACKWARDS for the same stop.
		 */
		public FdVehStopDirId clone(FdTripDir tripDir) {
			return new FdVehStopDirId(vehId, vehStopInd, tripDir);
		}
	}
	
	/**
	 * The ids are the values written to the stream, with -1 for NOT_SET. Changing an id changes
	 * how already-saved data is read.
	 */
	public static enum FdTripDir implements EnumWithId {
		NOT_SET(-1),
		FORWARDS(0),
		BACKWARDS(1),
		;
		/**
		 * Maps stored ids back to constants; used by the reading constructor of FdVehStopDirId.
		 */
		public static final EnumHelper<FdTripDir> ITEMS = new EnumHelper<FdTripDir>(FdTripDir.class);
		private final int id;
		private FdTripDir(int id) { this.id = id; }
		public int getId() { return id; }
	}
	
	/**
	 * A station returned by the find-stations-around lookup. It carries a name style and a
	 * location, and as an IPlace it returns groupPoiId as its place id.
	 */
	public static class FdStation extends ApiParcelable implements IPlace {
		public static final ApiCreator<FdStation> CREATOR = new ApiCreator<FdStation>() {
			public FdStation create(ApiDataInput d) { return new FdStation(d); }
			public FdStation[] newArray(int size) { return new FdStation[size]; }
		};

		private final GroupPoiId groupPoiId;
		private final String name;
		private final TripNameStyle tns;
		private final LocPoint locPoint;

		public FdStation(GroupPoiId groupPoiId, String name, TripNameStyle tns, LocPoint locPoint) {
			this.groupPoiId = groupPoiId;
			this.name = name;
			this.tns = tns;
			this.locPoint = locPoint;
		}

		public FdStation(ApiDataInput d) {
			// Reads every nested object through readObject with its CREATOR. The matching save
			// uses d.write, unlike FdStopPreview, which calls constructors and save directly.
			this.groupPoiId = d.readObject(GroupPoiId.CREATOR);
			this.name = d.readString();
			this.tns = d.readObject(TripNameStyle.CREATOR);
			this.locPoint = d.readObject(LocPoint.CREATOR);
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.write(groupPoiId, oFlags);
			d.write(name);
			d.write(tns, oFlags);
			d.write(locPoint, oFlags);
		}

		public GroupPoiId getGroupPoiId() { return groupPoiId; }
		public String getName() { return name; }
		public TripNameStyle getTns() { return tns; }
		public LocPoint getLocPoint() { return locPoint; }
		
		public IPlaceId getPlaceId() { return groupPoiId; }
		public String getName(IContext context) { return name; }
	}

	/**
	 * Result of a departures lookup. It carries the request, the algorithm id and, only for a
	 * valid result, the trip list.
	 */
	public static class FdFindDeparturesResult extends CmnFuncBase.Result {
		public static final ApiCreator<FdFindDeparturesResult> CREATOR = new ApiCreator<FdFindDeparturesResult>() {
			public FdFindDeparturesResult create(ApiDataInput d) { return new FdFindDeparturesResult(d); }
			public FdFindDeparturesResult[] newArray(int size) { return new FdFindDeparturesResult[size]; }
		};

		private final FdFindDeparturesParam param;
		private final FdAlgId fdAlgId;
		private final ImmutableList<FdTrip> trips;

		public FdFindDeparturesResult(ErrCode errCode, String errMessage, FdFindDeparturesParam param, FdAlgId fdAlgId, ImmutableList<FdTrip> trips) {
			super(errCode, errMessage);
			this.param = param;
			this.fdAlgId = fdAlgId;
			this.trips = trips;
		}

		public FdFindDeparturesResult(ApiDataInput d) {
			super(d);
			// param and fdAlgId are declared as abstract types, so they are stored with their type
			// name to let the reader create the right subclass.
			this.param = (FdFindDeparturesParam)d.readParcelableWithName();
			this.fdAlgId = (FdAlgId)d.readParcelableWithName();
			// isValidResult depends on state read by super(d), so the super call must come first.
			// Trips exist in the stream only for a valid result; otherwise the field is null.
			if (isValidResult())
				this.trips = d.readImmutableList(FdTrip.CREATOR);
			else
				this.trips = null;
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			super.save(d, oFlags);
			d.writeWithName(param, oFlags);
			d.writeWithName(fdAlgId, oFlags);
			// Mirrors the condition in the reading constructor. Writing trips for an invalid
			// result, or skipping them for a valid one, would shift every later read.
			if (isValidResult())
				d.write(trips, oFlags);
		}

		/**
		 * Narrows the inherited getParam to the departures request type, so callers need no cast.
		 */
		@Override public FdFindDeparturesParam getParam() { return param; }
		public FdAlgId getFdAlgId() { return fdAlgId; }
		public ImmutableList<FdTrip> getTrips() { return trips; }
	}
	
	/**
	 * Abstract request for trips at placeId, optionally towards dirId, starting at startDateTime.
	 * arrivals and forwards select what is listed and in which time direction, and vehStopDirId is
	 * an optional vehicle stop key. Concrete subclasses come from IFuncClassesFactory.
	 */
	public static abstract class FdFindDeparturesParam extends CmnFuncBase.Param {
		private final FdAlgId fdAlgId;
		private final IPlaceId placeId;
		private final IPlaceId dirId;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;
		private final boolean arrivals;
		private final boolean forwards;
		private final FdVehStopDirId vehStopDirId;
		private final boolean tnsVertical;
		
		public FdFindDeparturesParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime,
				boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId, boolean tnsVertical) {
			this.fdAlgId = fdAlgId;
			this.placeId = placeId;
			this.dirId = dirId; 
			this.currentLocPoint = currentLocPoint;
			// The start time passes through CmnDateTimeUtils.roundToMinute when built from
			// arguments. The reading constructor takes the stored value as is and does not apply
			// this step again.
			this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
			this.arrivals = arrivals;
			this.forwards = forwards;
			this.vehStopDirId = vehStopDirId;
			this.tnsVertical = tnsVertical;
		}

		public FdFindDeparturesParam(ApiDataInput d) {
			this.fdAlgId = (FdAlgId)d.readParcelableWithName();
			this.placeId = (IPlaceId)d.readParcelableWithName();
			// dirId and vehStopDirId are optional and may be null. Their reads must remain the
			// optional forms so that they match writeOptWithName and writeOpt in save.
			this.dirId = (IPlaceId)d.readOptParcelableWithName();
			this.currentLocPoint = d.readObject(LocPoint.CREATOR);
			this.startDateTime = d.readDateTime();
			this.arrivals = d.readBoolean();
			this.forwards = d.readBoolean();
			this.vehStopDirId = d.readOptObject(FdVehStopDirId.CREATOR);
			this.tnsVertical = d.readBoolean();
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.writeWithName(fdAlgId, oFlags);
			d.writeWithName(placeId, oFlags);
			d.writeOptWithName(dirId, oFlags);
			d.write(currentLocPoint, oFlags);
			d.write(startDateTime);
			d.write(arrivals);
			d.write(forwards);
			d.writeOpt(vehStopDirId, oFlags);
			d.write(tnsVertical);
		}
		
		public FdAlgId getFdAlgId() { return fdAlgId; }
		public IPlaceId getPlaceId() { return placeId; }
		public IPlaceId getDirId() { return dirId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getArrivals() { return arrivals; }
		public boolean getForwards() { return forwards; }
		public FdVehStopDirId getVehStopDirId() { return vehStopDirId; }
		public boolean getTnsVertical() { return tnsVertical; }

		/**
		 * Covers the same nine fields that equals compares, with each boolean adding 1 or 0, so
		 * equal requests give equal hashes.
		 */
		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + hashCodeCheckNull(fdAlgId);
			hash = hash * 29 + hashCodeCheckNull(placeId);
			hash = hash * 29 + hashCodeCheckNull(dirId);
			hash = hash * 29 + hashCodeCheckNull(currentLocPoint);
			hash = hash * 29 + hashCodeCheckNull(startDateTime);
			hash = hash * 29 + (arrivals ? 1 : 0);
			hash = hash * 29 + (forwards ? 1 : 0);
			hash = hash * 29 + hashCodeCheckNull(vehStopDirId);
			hash = hash * 29 + (tnsVertical ? 1 : 0);
			return hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// The instanceof check accepts any subclass, and only the fields declared here are
			// compared. Two different concrete subclasses holding the same values are therefore
			// equal.
			if (!(o instanceof FdFindDeparturesParam)) return false;
			
			FdFindDeparturesParam lhs = (FdFindDeparturesParam)o;
			return
				(lhs != null) &&
				equalsCheckNull(fdAlgId, lhs.fdAlgId) &&
				equalsCheckNull(placeId, lhs.placeId) &&
				equalsCheckNull(dirId, lhs.dirId) &&
				equalsCheckNull(currentLocPoint, lhs.currentLocPoint) &&
				equalsCheckNull(startDateTime, lhs.startDateTime) &&
				arrivals == lhs.arrivals &&
				forwards == lhs.forwards &&
				equalsCheckNull(vehStopDirId, lhs.vehStopDirId) &&
				tnsVertical == lhs.tnsVertical;
		}

		/**
		 * Keeps this request and its algorithm id but passes null trips. The result's save and
		 * reading constructor include trips only when isValidResult is true.
		 */
		@Override
		public FdFindDeparturesResult createErrResult(ErrCode errCode, String errMessage) {
			return new FdFindDeparturesResult(errCode, errMessage, this, fdAlgId, null);
		}
		
		/**
		 * Each clone overload rebuilds the request through the factory, replacing only the named
		 * arguments and copying every other field. For example, clone(factory, true) asks for the
		 * same place and time with arrivals set to true.
		 */
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, FdAlgId fdAlgId, DateTime startDateTime, boolean forwards) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, DateTime startDateTime, boolean arrivals) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, DateTime startDateTime) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, boolean arrivals) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}
		/**
		 * Points the same request at another place and vehicle stop key while keeping the
		 * algorithm, time and flags.
		 */
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, IPlaceId placeId, FdVehStopDirId vehStopDirId) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, tnsVertical);
		}
	}
	
	/**
	 * One page of stop previews, with a flag telling whether further pages exist. Unlike the other
	 * results, it writes an explicit presence flag before its payload and caches its hash.
	 */
	public static class FdGetStopPreviewsResult extends CmnFuncBase.Result {
		public static final ApiCreator<FdGetStopPreviewsResult> CREATOR = new ApiCreator<FdGetStopPreviewsResult>() {
			public FdGetStopPreviewsResult create(ApiDataInput d) { return new FdGetStopPreviewsResult(d); }
			public FdGetStopPreviewsResult[] newArray(int size) { return new FdGetStopPreviewsResult[size]; }
		};

		private final FdGetStopPreviewsParam param;
		private final FdAlgId fdAlgId;
		private final ImmutableList<FdStopPreview> stops;
		private final boolean moreResults;
		/**
		 * Holds the cached hash. HASHCODE_INVALID means it has not been computed yet, and hashCode
		 * fills it on first use.
		 */
		private int _hash = HASHCODE_INVALID;

		public FdGetStopPreviewsResult(ErrCode errCode, String errMessage, FdGetStopPreviewsParam param, FdAlgId fdAlgId, ImmutableList<FdStopPreview> stops, boolean moreResults) {
			super(errCode, errMessage);
			this.param = param;
			this.fdAlgId = fdAlgId;
			this.stops = stops;
			this.moreResults = moreResults;
		}

		public FdGetStopPreviewsResult(ApiDataInput d) {
			super(d);
			this.param = (FdGetStopPreviewsParam)d.readParcelableWithName();
			this.fdAlgId = (FdAlgId)d.readParcelableWithName();
			// flag telling whether stops and moreResults follow
			if (d.readBoolean()) {
				this.stops = d.readImmutableList(FdStopPreview.CREATOR);
				this.moreResults = d.readBoolean();
			} else {
				this.stops = null;
				this.moreResults = false;
			}
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			super.save(d, oFlags);
			d.writeWithName(param, oFlags);
			d.writeWithName(fdAlgId, oFlags);
			// The reading constructor tests this written flag rather than isValidResult. The flag
			// and the block after it must therefore use the same condition.
			d.write(isValidResult());
			if (isValidResult()) {
				d.write(stops, oFlags);
				d.write(moreResults);
			}
		}

		@Override public FdGetStopPreviewsParam getParam() { return param; }
		public FdAlgId getFdAlgId() { return fdAlgId; }
		public ImmutableList<FdStopPreview> getStops() { return stops; }
		public boolean getMoreResults() { return moreResults; }

		@Override
		public int hashCode() {
			// Computes the hash once and reuses it on later calls. If the computed value happens
			// to equal the sentinel, it is swapped for HASHCODE_INVALID_REPLACEMENT. Without that
			// swap, the cache would look empty and the hash would be recomputed on every call.
			if (_hash == HASHCODE_INVALID) {
				int hash = 17;
				hash = hash * 29 + hashCodeCheckNull(param);
				hash = hash * 29 + hashCodeCheckNull(fdAlgId);
				// stops is hashed and compared by its items through itemsHashCode and itemsEqual,
				// matching the equals method below.
				hash = hash * 29 + itemsHashCode(stops);
				hash = hash * 29 + (moreResults ? 1 : 0);
				if (hash == HASHCODE_INVALID)
					hash = HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdGetStopPreviewsResult)) return false;
			
			FdGetStopPreviewsResult lhs = (FdGetStopPreviewsResult)o;
			return
				(lhs != null) &&
				equalsCheckNull(param, lhs.param) &&
				equalsCheckNull(fdAlgId, lhs.fdAlgId) &&
				itemsEqual(stops, lhs.stops) &&
				moreResults == lhs.moreResults;
		}
	}
	
	/**
	 * Abstract request for stop previews around placeId, optionally towards dirId, from
	 * startDateTime. groupByStops selects the grouping, and pageInd selects which page of stops is
	 * wanted.
	 */
	public static abstract class FdGetStopPreviewsParam extends CmnFuncBase.Param {
		private final FdAlgId fdAlgId;
		private final IPlaceId placeId;
		private final IPlaceId dirId;
		private final LocPoint currentLocPoint;
		private final DateTime startDateTime;
		private final boolean arrivals;
		private final boolean groupByStops;
		private final int pageInd;
		
		public FdGetStopPreviewsParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime,
				boolean arrivals, boolean groupByStops, int pageInd) {
			this.fdAlgId = fdAlgId;
			this.placeId = placeId;
			this.dirId = dirId; 
			this.currentLocPoint = currentLocPoint;
			// Applies the same minute rounding as the departures request, and again only when the
			// request is built from arguments.
			this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
			this.arrivals = arrivals;
			this.groupByStops = groupByStops;
			this.pageInd = pageInd;
		}

		public FdGetStopPreviewsParam(ApiDataInput d) {
			this.fdAlgId = (FdAlgId)d.readParcelableWithName();
			this.placeId = (IPlaceId)d.readParcelableWithName();
			this.dirId = (IPlaceId)d.readOptParcelableWithName();
			this.currentLocPoint = d.readObject(LocPoint.CREATOR);
			this.startDateTime = d.readDateTime();
			this.arrivals = d.readBoolean();
			this.groupByStops = d.readBoolean();
			this.pageInd = d.readInt();
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.writeWithName(fdAlgId, oFlags);
			d.writeWithName(placeId, oFlags);
			d.writeOptWithName(dirId, oFlags);
			d.write(currentLocPoint, oFlags);
			d.write(startDateTime);
			d.write(arrivals);
			d.write(groupByStops);
			d.write(pageInd);
		}
		
		public FdAlgId getFdAlgId() { return fdAlgId; }
		public IPlaceId getPlaceId() { return placeId; }
		public IPlaceId getDirId() { return dirId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getArrivals() { return arrivals; }
		public boolean getGroupByStops() { return groupByStops; }
		public int getPageInd() { return pageInd; }
		
		@Override
		public FdGetStopPreviewsResult createErrResult(ErrCode errCode, String errMessage) {
			return new FdGetStopPreviewsResult(errCode, errMessage, this, fdAlgId, null, false);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + hashCodeCheckNull(fdAlgId);
			hash = hash * 29 + hashCodeCheckNull(placeId);
			hash = hash * 29 + hashCodeCheckNull(dirId);
			hash = hash * 29 + hashCodeCheckNull(currentLocPoint);
			hash = hash * 29 + hashCodeCheckNull(startDateTime);
			hash = hash * 29 + (arrivals ? 1 : 0);
			hash = hash * 29 + (groupByStops ? 1 : 0);
			// pageInd is added as a raw int, so requests for pages 0 and 1 that are otherwise
			// identical hash differently.
			hash = hash * 29 + pageInd;
			return hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdGetStopPreviewsParam)) return false;
			
			FdGetStopPreviewsParam lhs = (FdGetStopPreviewsParam)o;
			return
				(lhs != null) &&
				equalsCheckNull(fdAlgId, lhs.fdAlgId) &&
				equalsCheckNull(placeId, lhs.placeId) &&
				equalsCheckNull(dirId, lhs.dirId) &&
				equalsCheckNull(currentLocPoint, lhs.currentLocPoint) &&
				equalsCheckNull(startDateTime, lhs.startDateTime) &&
				arrivals == lhs.arrivals &&
				groupByStops == lhs.groupByStops &&
				pageInd == lhs.pageInd;
		}
		
		/**
		 * Used to ask for another page, optionally under a different algorithm id, while keeping
		 * every other field. For example, passing pageInd + 1 requests the next page of the same
		 * query.
		 */
		public FdGetStopPreviewsParam cloneWithAlgIdAndPageInd(IContext context, FdAlgId fdAlgId, int pageInd) {
			return context.getFactory().createFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}
		/**
		 * Unlike the departures clones, these take the factory from context.getFactory() instead
		 * of taking it as a parameter.
		 */
		public FdGetStopPreviewsParam clone(IContext context, DateTime startDateTime) {
			return context.getFactory().createFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}
		public FdGetStopPreviewsParam clone(IContext context, boolean arrivals) {
			return context.getFactory().createFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}
	}
	
	/**
	 * Result of a stations-around lookup. It carries the request and, only for a valid result, the
	 * station list.
	 */
	public static class FdFindStationsAroundResult extends CmnFuncBase.Result {
		public static final ApiCreator<FdFindStationsAroundResult> CREATOR = new ApiCreator<FdFindStationsAroundResult>() {
			public FdFindStationsAroundResult create(ApiDataInput d) { return new FdFindStationsAroundResult(d); }
			public FdFindStationsAroundResult[] newArray(int size) { return new FdFindStationsAroundResult[size]; }
		};

		private final FdFindStationsAroundParam param;
		private final ImmutableList<FdStation> stations;

		public FdFindStationsAroundResult(ErrCode errCode, String errMessage, FdFindStationsAroundParam param, ImmutableList<FdStation> stations) {
			super(errCode, errMessage);
			this.param = param;
			this.stations = stations;
		}

		public FdFindStationsAroundResult(ApiDataInput d) {
			super(d);
			this.param = (FdFindStationsAroundParam)d.readParcelableWithName();
			// Must read the same condition as save writes, after super(d) has restored the state
			// that isValidResult checks.
			if (isValidResult())
				this.stations = d.readImmutableList(FdStation.CREATOR);
			else
				this.stations = null;
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			super.save(d, oFlags);
			d.writeWithName(param, oFlags);
			if (isValidResult())
				d.write(stations, oFlags);
		}

		@Override public FdFindStationsAroundParam getParam() { return param; }
		public ImmutableList<FdStation> getStations() { return stations; }
	}
	
	/**
	 * Abstract request for stations near a place or location within a group. It has no time or
	 * direction fields.
	 */
	public static abstract class FdFindStationsAroundParam extends CmnFuncBase.Param {
		private final IGroupId groupId;
		private final IPlaceId placeId;
		private final LocPoint currentLocPoint;

		public FdFindStationsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint) {
			this.groupId = groupId;
			this.placeId = placeId; 
			this.currentLocPoint = currentLocPoint;
		}

		public FdFindStationsAroundParam(ApiDataInput d) {
			// groupId and placeId are declared through interfaces, so they are stored with their
			// type name to let the reader create the concrete class.
			this.groupId = (IGroupId)d.readParcelableWithName();
			this.placeId = (IPlaceId)d.readParcelableWithName();
			this.currentLocPoint = d.readObject(LocPoint.CREATOR);
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			d.writeWithName(groupId, oFlags);
			d.writeWithName(placeId, oFlags);
			d.write(currentLocPoint, oFlags);
		}
		
		public IGroupId getGroupId() { return groupId; }
		public IPlaceId getPlaceId() { return placeId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + hashCodeCheckNull(groupId);
			hash = hash * 29 + hashCodeCheckNull(placeId);
			hash = hash * 29 + hashCodeCheckNull(currentLocPoint);
			return hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdFindStationsAroundParam)) return false;
			
			FdFindStationsAroundParam lhs = (FdFindStationsAroundParam)o;
			return
				(lhs != null) &&
				equalsCheckNull(groupId, lhs.groupId) &&
				equalsCheckNull(placeId, lhs.placeId) &&
				equalsCheckNull(currentLocPoint, lhs.currentLocPoint);
		}

		/**
		 * Returns a result holding this request and null stations. save writes no station list
		 * unless the result is valid.
		 */
		@Override
		public FdFindStationsAroundResult createErrResult(ErrCode errCode, String errMessage) {
			return new FdFindStationsAroundResult(errCode, errMessage, this, null);
		}
	}

	/**
	 * Abstract algorithm identifier whose base state is only the group id. The request and result
	 * types store it with its type name so the right subclass is recreated.
	 */
	public static abstract class FdAlgId extends ApiParcelable {
		private final IGroupId groupId;
		
		public FdAlgId(IGroupId groupId) {
			this.groupId = groupId;
		}
		
		public FdAlgId(ApiDataInput d) {
			this.groupId = (IGroupId)d.readParcelableWithName();
		}
		@Override public void save(ApiDataOutput d, int oFlags) {
			// Writes only groupId. A subclass adding fields would need to call this save and the
			// reading constructor first, so that groupId keeps its position in the stream.
			d.writeWithName(groupId, oFlags);
		}
		
		public IGroupId getGroupId() { return groupId; }
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + hashCodeCheckNull(groupId);
			return hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Any FdAlgId subclass passes this check, and only groupId is compared here.
			if (!(o instanceof FdAlgId)) return false;
			
			FdAlgId lhs = (FdAlgId)o;
			return
				(lhs != null) &&
				equalsCheckNull(groupId, lhs.groupId);
		}
	}
}
