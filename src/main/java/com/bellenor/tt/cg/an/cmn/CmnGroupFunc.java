/*
 * Defines the immutable value types and the request/response pairs that a group-level timetable
 * service exchanges: vehicle paths, trip and journey-section details, place descriptions, POI
 * existence checks, vehicle and timetable categories, and timetable infos. Each concrete type has
 * a CREATOR that calls a constructor reading an ApiDataInput, plus a save method that must write
 * the same fields in the same order, so the two act as a mirrored pair. The abstract Param classes
 * carry the query fields, define equality over them and build an error Result through
 * createErrResult. Each Result writes its base fields, then its Param, then a payload that is
 * usually present only when isValidResult holds. The addSymbolNotes methods walk from results to
 * sections to stops, collecting the notes flagged to show as symbols.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjJourneySection;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceWithLoc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripName;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripSectionId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiObject;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnGroupFunc {
	/**
	 * A display note attached to a POI, a trip stop or a trip header. It holds a symbol, a text,
	 * an optional icon, an int character in the ttFont and a bit set of FLAG_* values. It is
	 * immutable, and its wire order is symbol, text, optional icon, ttFontChar, flags.
	 */
	public static class Note extends ApiParcelable {
		/**
		 * Every bit is set, so the value is -1 as an int. Masking flags with it yields non-zero
		 * for any note that has at least one flag bit, which lets it stand for "any flag" in a
		 * mask test.
		 */
		public static final int FLAG_ANY = 0xffffffff;
		/**
		 * This is the bit that every addSymbolNotes in this file tests. For example, a note with
		 * flags 3 (symbol plus text notes) is collected, while a note with flags 2 is not.
		 */
		public static final int FLAG_SHOW_AS_SYMBOL = 1;
		public static final int FLAG_SHOW_IN_TEXT_NOTES = 2;
		public static final int FLAG_SHOW_SYMBOL_AFTER_TT_CHAR = 4;
		@Deprecated public static final int FLAG_SHOW_IN_AUTOCOMPLETE = 8;
		public static final int FLAG_SHOW_AS_SYMBOL_EVERYWHERE = 16;
		/**
		 * The sum evaluates to 256, a single bit above FLAG_SHOW_AS_SYMBOL_EVERYWHERE (16), so it
		 * never overlaps the lower flags when several are OR-ed together.
		 */
		public static final int FLAG_IMPORTANT = 128 + 128;
		/**
		 * The sum evaluates to 512, the bit just above FLAG_IMPORTANT. Checking one flag with
		 * (flags & FLAG_OWNER) != 0 is therefore unaffected by the other flags.
		 */
		public static final int FLAG_OWNER = 256 + 256;
		/**
		 * The sum evaluates to 1024. The constants from here up are distinct powers of two (1, 2,
		 * 4, 8, 16, 256, 512, 1024), so any combination of them can be decoded bit by bit.
		 */
		public static final int FLAG_LINE_NAME = 512 + 512;
		
		/**
		 * This factory is used by readers such as readImmutableList(Note.CREATOR) to rebuild Notes
		 * and Note arrays from a stream.
		 */
		public static final ApiCreator<Note> CREATOR = new ApiCreator<Note>() {
            public Note create(ApiDataInput d) { return new Note(d); }
            public Note[] newArray(int size) { return new Note[size]; }
        };
        
        
        private final String symbol;
        private final String text;
        private final CmnIcon icon;
        private final int ttFontChar;
        private final int flags;
        
        
        public Note(String symbol, String text, CmnIcon icon, int ttFontChar, int flags) {
        	this.symbol = symbol;
        	this.text = text;
        	this.icon = icon;
        	this.ttFontChar = ttFontChar;
        	this.flags = flags;
        }
        
        /**
         * The fields are read in the exact order that save writes them. The icon is the only field
         * read with readOptObject, which matches writeOpt in save, so a Note may carry a null
         * icon, while the other fields use the non-optional readers.
         */
        public Note(ApiDataInput d) {
        	this.symbol = d.readString();
        	this.text = d.readString();
        	this.icon = d.readOptObject(CmnIcon.CREATOR);
        	this.ttFontChar = d.readInt();
        	this.flags = d.readInt();
        }
        
        /**
         * The flags parameter is the serialization flag set handed down to nested objects. It is
         * separate from this.flags, which is written as a plain int after ttFontChar.
         */
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.symbol);
        	d.write(this.text);
        	d.writeOpt(this.icon, flags);
        	d.write(this.ttFontChar);
        	d.write(this.flags);
        }
        
        
        public String getSymbol() {
			return this.symbol;
		}
        public String getText() {
			return this.text;
		}
        public CmnIcon getIcon() {
			return this.icon;
		}
        public int getTtFontChar() {
			return this.ttFontChar;
		}
        public int getFlags() {
			return this.flags;
		}
	}
	
	/**
	 * A stop POI as placed on a vehicle path, holding its group POI id, its name and its location.
	 * It also implements IPlaceWithLoc, so it can be used wherever a place with a location is
	 * expected.
	 */
	public static class VehStopGroupPoi extends ApiParcelable implements IPlaceWithLoc {
		public static final ApiCreator<VehStopGroupPoi> CREATOR = new ApiCreator<VehStopGroupPoi>() {
            public VehStopGroupPoi create(ApiDataInput d) { return new VehStopGroupPoi(d); }
            public VehStopGroupPoi[] newArray(int size) { return new VehStopGroupPoi[size]; }
        };
        
        
        private final GroupPoiId groupPoiId;
        private final String name;
        private final LocPoint locPoint;
        
        
        public VehStopGroupPoi(GroupPoiId groupPoiId, String name, LocPoint locPoint) {
        	this.groupPoiId = groupPoiId;
        	this.name = name;
        	this.locPoint = locPoint;
        }
        
        /**
         * The id and the location are read with the non-optional readObject, so the save side
         * always writes both of them, in the same order as this constructor reads them.
         */
        public VehStopGroupPoi(ApiDataInput d) {
        	this.groupPoiId = d.readObject(GroupPoiId.CREATOR);
        	this.name = d.readString();
        	this.locPoint = d.readObject(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.groupPoiId, flags);
        	d.write(this.name);
        	d.write(this.locPoint, flags);
        }
        
        
        public GroupPoiId getGroupPoiId() {
			return this.groupPoiId;
		}
        public String getName() {
			return this.name;
		}
        public LocPoint getLocPoint() {
			return this.locPoint;
		}
        
        
		/**
		 * The stored GroupPoiId serves directly as the place id, so two VehStopGroupPoi values
		 * with equal group POI ids report the same place.
		 */
		@Override public IPlaceId getPlaceId() {
			return this.groupPoiId;
		}
		
		/**
		 * The context argument is ignored, and the stored name is returned unchanged for every
		 * context.
		 */
		@Override public String getName(IContext ctx) {
			return name;
		}
		
		/**
		 * The caller's current location plays no part here, and the stored point is always
		 * returned.
		 */
		@Override public LocPoint getLocPoint(LocPoint currentLocPoint) {
			return this.locPoint;
		}
	}
	
	/**
	 * One leg between two stop POIs on a vehicle path. It carries its from and to stops, a list of
	 * intermediate LocPoints (intermLine) and an int offset that this file only stores and
	 * serializes.
	 */
	public static class VehStopPath extends ApiParcelable {
		public static final ApiCreator<VehStopPath> CREATOR = new ApiCreator<VehStopPath>() {
            public VehStopPath create(ApiDataInput d) { return new VehStopPath(d); }
            public VehStopPath[] newArray(int size) { return new VehStopPath[size]; }
        };
        
        
        /**
         * This value is written and read as a plain int. Nothing in this file interprets it or
         * checks its range.
         */
        private final int vehStopDirIndOffset;
        private final VehStopGroupPoi groupPoiFrom;
        private final VehStopGroupPoi groupPoiTo;
        private final ImmutableList<LocPoint> intermLine;
        
        
        public VehStopPath(int vehStopDirIndOffset, VehStopGroupPoi groupPoiFrom, VehStopGroupPoi groupPoiTo, ImmutableList<LocPoint> intermLine) {
        	this.vehStopDirIndOffset = vehStopDirIndOffset;
        	this.groupPoiFrom = groupPoiFrom;
        	this.groupPoiTo = groupPoiTo;
        	this.intermLine = intermLine;
        }
        
        public VehStopPath(ApiDataInput d) {
        	this.vehStopDirIndOffset = d.readInt();
        	this.groupPoiFrom = d.readObject(VehStopGroupPoi.CREATOR);
        	this.groupPoiTo = d.readObject(VehStopGroupPoi.CREATOR);
        	// The intermediate points are read as a list of LocPoints through LocPoint.CREATOR.
        	// save writes this list last, so the two must stay at the end in both methods.
        	this.intermLine = d.readImmutableList(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.vehStopDirIndOffset);
        	d.write(this.groupPoiFrom, flags);
        	d.write(this.groupPoiTo, flags);
        	d.write(this.intermLine, flags);
        }
        
        
        public int getVehStopDirIndOffset() {
			return this.vehStopDirIndOffset;
		}
        public VehStopGroupPoi getGroupPoiFrom() {
			return this.groupPoiFrom;
		}
        public VehStopGroupPoi getGroupPoiTo() {
			return this.groupPoiTo;
		}
        public ImmutableList<LocPoint> getIntermLine() {
			return this.intermLine;
		}
	}
	
	/**
	 * A stop within one direction of a vehicle path. It holds an int index, the stop's POI and the
	 * VehStopPath legs attached to it. It sits between VehPathDir (above) and VehStopPath (below)
	 * in the nesting.
	 */
	public static class VehStopDir extends ApiParcelable {
		public static final ApiCreator<VehStopDir> CREATOR = new ApiCreator<VehStopDir>() {
            public VehStopDir create(ApiDataInput d) { return new VehStopDir(d); }
            public VehStopDir[] newArray(int size) { return new VehStopDir[size]; }
        };
        
        
        private final int vehStopInd;
        private final VehStopGroupPoi groupPoi;
        private final ImmutableList<VehStopPath> vehStopPaths;
        
        
        public VehStopDir(int vehStopInd, VehStopGroupPoi groupPoi, ImmutableList<VehStopPath> vehStopPaths) {
        	this.vehStopInd = vehStopInd;
        	this.groupPoi = groupPoi;
        	this.vehStopPaths = vehStopPaths;
        }
        
        public VehStopDir(ApiDataInput d) {
        	this.vehStopInd = d.readInt();
        	this.groupPoi = d.readObject(VehStopGroupPoi.CREATOR);
        	this.vehStopPaths = d.readImmutableList(VehStopPath.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.vehStopInd);
        	d.write(this.groupPoi, flags);
        	d.write(this.vehStopPaths, flags);
        }
        
        
        public int getVehStopInd() {
			return this.vehStopInd;
		}
        public VehStopGroupPoi getGroupPoi() {
			return this.groupPoi;
		}
        public ImmutableList<VehStopPath> getVehStopPaths() {
			return this.vehStopPaths;
		}
	}
	
	/**
	 * One direction of a vehicle path, made of an ordered list of VehStopDir entries and nothing
	 * else. VehPath holds two of these, forward and backward.
	 */
	public static class VehPathDir extends ApiParcelable {
		public static final ApiCreator<VehPathDir> CREATOR = new ApiCreator<VehPathDir>() {
            public VehPathDir create(ApiDataInput d) { return new VehPathDir(d); }
            public VehPathDir[] newArray(int size) { return new VehPathDir[size]; }
        };
        
        
        private final ImmutableList<VehStopDir> vehStopDirs;
        
        
        public VehPathDir(ImmutableList<VehStopDir> vehStopDirs) {
        	this.vehStopDirs = vehStopDirs;
        }
        
        public VehPathDir(ApiDataInput d) {
        	this.vehStopDirs = d.readImmutableList(VehStopDir.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.vehStopDirs, flags);
        }
        
        
        public ImmutableList<VehStopDir> getVehStopDirs() {
			return this.vehStopDirs;
		}
	}
	
	/**
	 * The full drawable path of one vehicle, identified by vehId. It carries detail and map names
	 * and styles, plus a forward and a backward VehPathDir. It is the payload of GetVehPathResult
	 * when that result is valid.
	 */
	public static class VehPath extends ApiParcelable {
		public static final ApiCreator<VehPath> CREATOR = new ApiCreator<VehPath>() {
            public VehPath create(ApiDataInput d) { return new VehPath(d); }
            public VehPath[] newArray(int size) { return new VehPath[size]; }
        };
        
        
        private final String vehId;
        private final TripName nameDetail;
        private final String nameMap;
        private final TripNameStyle styleDetail;
        private final TripNameStyle styleMap;
        /**
         * Both directions are read with the non-optional readObject, so every serialized VehPath
         * carries both a forward and a backward VehPathDir.
         */
        private final VehPathDir vehPathFw;
        private final VehPathDir vehPathBw;
        
        
        public VehPath(String vehId, TripName nameDetail, String nameMap, TripNameStyle styleDetail, TripNameStyle styleMap, VehPathDir vehPathFw, VehPathDir vehPathBw) {
        	this.vehId = vehId;
        	this.nameDetail = nameDetail;
        	this.nameMap = nameMap;
        	this.styleDetail = styleDetail;
        	this.styleMap = styleMap;
        	this.vehPathFw = vehPathFw;
        	this.vehPathBw = vehPathBw;
        }
        
        /**
         * The read order must match save exactly: id, detail name, map name, detail style, map
         * style, forward direction, then backward direction. Swapping any two would misassign the
         * fields on the other end.
         */
        public VehPath(ApiDataInput d) {
        	this.vehId = d.readString();
        	this.nameDetail = d.readObject(TripName.CREATOR);
        	this.nameMap = d.readString();
        	this.styleDetail = d.readObject(TripNameStyle.CREATOR);
        	this.styleMap = d.readObject(TripNameStyle.CREATOR);
        	this.vehPathFw = d.readObject(VehPathDir.CREATOR);
        	this.vehPathBw = d.readObject(VehPathDir.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.vehId);
        	d.write(this.nameDetail, flags);
        	d.write(this.nameMap);
        	d.write(this.styleDetail, flags);
        	d.write(this.styleMap, flags);
        	d.write(this.vehPathFw, flags);
        	d.write(this.vehPathBw, flags);
        }
        
        
        public String getVehId() {
			return this.vehId;
		}
        public TripName getNameDetail() {
			return this.nameDetail;
		}
        public String getNameMap() {
			return this.nameMap;
		}
        public TripNameStyle getStyleDetail() {
			return this.styleDetail;
		}
        public TripNameStyle getStyleMap() {
			return this.styleMap;
		}
        public VehPathDir getVehPathFw() {
			return this.vehPathFw;
		}
        public VehPathDir getVehPathBw() {
			return this.vehPathBw;
		}
	}
	
	/**
	 * A stop of a trip with its timing and notes. TripDetail and TripSectionDetail hold it in an
	 * ordered list, and it also implements IPlaceWithLoc so TripSectionDetail can return it
	 * directly as the section's in or out place.
	 */
	public static class TripStop extends ApiParcelable implements IPlaceWithLoc {
		public static final ApiCreator<TripStop> CREATOR = new ApiCreator<TripStop>() {
            public TripStop create(ApiDataInput d) { return new TripStop(d); }
            public TripStop[] newArray(int size) { return new TripStop[size]; }
        };
        
        
        /**
         * The stored index is serialized as given. The code here does not check it against the
         * stop's position in the stops list.
         */
        private final int index;
        private final GroupPoiId groupPoiId;
        private final GroupPoiId stationGroupPoiId;
        private final String name;
        private final LocPoint locPoint;
        private final ImmutableList<Note> poiNotes;
        /**
         * TripSectionDetail reads the first stop's outDateTime as the section departure and the
         * last stop's inDateTime as the section arrival, so these two fields drive the section's
         * time span.
         */
        private final DateTime inDateTime;
        private final DateTime outDateTime;
        private final ImmutableList<Note> tripStopNotes;
        private final ImmutableList<LocPoint> nextIntermLine;
        
        
        public TripStop(int index, GroupPoiId groupPoiId, GroupPoiId stationGroupPoiId, String name, LocPoint locPoint, ImmutableList<Note> poiNotes, DateTime inDateTime, DateTime outDateTime, ImmutableList<Note> tripStopNotes, ImmutableList<LocPoint> nextIntermLine) {
        	this.index = index;
        	this.groupPoiId = groupPoiId;
        	this.stationGroupPoiId = stationGroupPoiId;
        	this.name = name;
        	this.locPoint = locPoint;
        	this.poiNotes = poiNotes;
        	this.inDateTime = inDateTime;
        	this.outDateTime = outDateTime;
        	this.tripStopNotes = tripStopNotes;
        	this.nextIntermLine = nextIntermLine;
        }
        
        /**
         * There are ten fields, read in the same order as save writes them. The two note lists and
         * nextIntermLine are read as plain lists, so none of them is optional on the wire.
         */
        public TripStop(ApiDataInput d) {
        	this.index = d.readInt();
        	this.groupPoiId = d.readObject(GroupPoiId.CREATOR);
        	this.stationGroupPoiId = d.readObject(GroupPoiId.CREATOR);
        	this.name = d.readString();
        	this.locPoint = d.readObject(LocPoint.CREATOR);
        	this.poiNotes = d.readImmutableList(Note.CREATOR);
        	this.inDateTime = d.readDateTime();
        	this.outDateTime = d.readDateTime();
        	this.tripStopNotes = d.readImmutableList(Note.CREATOR);
        	this.nextIntermLine = d.readImmutableList(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.index);
        	d.write(this.groupPoiId, flags);
        	d.write(this.stationGroupPoiId, flags);
        	d.write(this.name);
        	d.write(this.locPoint, flags);
        	d.write(this.poiNotes, flags);
        	d.write(this.inDateTime);
        	d.write(this.outDateTime);
        	d.write(this.tripStopNotes, flags);
        	d.write(this.nextIntermLine, flags);
        }
        
        
        public int getIndex() {
			return this.index;
		}
        public GroupPoiId getGroupPoiId() {
			return this.groupPoiId;
		}
        public GroupPoiId getStationGroupPoiId() {
			return this.stationGroupPoiId;
		}
        public String getName() {
			return this.name;
		}
        public LocPoint getLocPoint() {
			return this.locPoint;
		}
        public ImmutableList<Note> getPoiNotes() {
			return this.poiNotes;
		}
        public DateTime getInDateTime() {
			return this.inDateTime;
		}
        public DateTime getOutDateTime() {
			return this.outDateTime;
		}
        public ImmutableList<Note> getTripStopNotes() {
			return this.tripStopNotes;
		}
        public ImmutableList<LocPoint> getNextIntermLine() {
			return this.nextIntermLine;
		}
        
        
        /**
         * The stop's own groupPoiId is returned as the place id, not stationGroupPoiId.
         */
        @Override public IPlaceId getPlaceId() {
			return groupPoiId;
		}
		
		@Override public String getName(IContext ctx) {
			return name;
		}
		
		@Override public LocPoint getLocPoint(LocPoint currentLocPoint) {
			return this.locPoint;
		}

		
		/**
		 * Appends to the caller's list, without clearing it, every note that has
		 * FLAG_SHOW_AS_SYMBOL set. POI notes come first, then trip-stop notes. Duplicates are
		 * kept: a note present in both lists is added twice.
		 */
		public void addSymbolNotes(ArrayList<Note> notes) {
			for (Note n : poiNotes) { if ((n.getFlags() & Note.FLAG_SHOW_AS_SYMBOL) != 0) notes.add(n); }
			for (Note n : tripStopNotes) { if ((n.getFlags() & Note.FLAG_SHOW_AS_SYMBOL) != 0) notes.add(n); }
        }
	}
	
	/**
	 * The full detail of one trip section: its names and styles, its ordered stops, a Duration, an
	 * int distance, trip-level notes, an optional delay spec and a ticket-area string. It is the
	 * payload of GetTripDetailResult when that result is valid.
	 */
	public static class TripDetail extends ApiParcelable {
		public static final ApiCreator<TripDetail> CREATOR = new ApiCreator<TripDetail>() {
            public TripDetail create(ApiDataInput d) { return new TripDetail(d); }
            public TripDetail[] newArray(int size) { return new TripDetail[size]; }
        };
        
        
        private final TripSectionId tripSectionId;
        private final TripName nameDetail;
        private final String nameMap;
        private final TripNameStyle styleDetail;
        private final TripNameStyle styleMap;
        private final ImmutableList<TripStop> stops;
        private final Duration timeSpan;
        private final int distance;
        private final ImmutableList<Note> notes;
        private final IDelaySpec delaySpec;
        private final String inmiteSmsTicketArea;
        
        
        public TripDetail(TripSectionId tripSectionId, TripName nameDetail, String nameMap, TripNameStyle styleDetail, TripNameStyle styleMap, ImmutableList<TripStop> stops, Duration timeSpan, int distance, ImmutableList<Note> notes, IDelaySpec delaySpec, String inmiteSmsTicketArea) {
        	this.tripSectionId = tripSectionId;
        	this.nameDetail = nameDetail;
        	this.nameMap = nameMap;
        	this.styleDetail = styleDetail;
        	this.styleMap = styleMap;
        	this.stops = stops;
        	this.timeSpan = timeSpan;
        	this.distance = distance;
        	this.notes = notes;
        	this.delaySpec = delaySpec;
        	this.inmiteSmsTicketArea = inmiteSmsTicketArea;
        }
        
        public TripDetail(ApiDataInput d) {
        	this.tripSectionId = d.readObject(TripSectionId.CREATOR);
        	this.nameDetail = d.readObject(TripName.CREATOR);
        	this.nameMap = d.readString();
        	this.styleDetail = d.readObject(TripNameStyle.CREATOR);
        	this.styleMap = d.readObject(TripNameStyle.CREATOR);
        	// Stops are read as a list of TripStop, each of which reads its own nested notes and
        	// lines, so the full stop tree is restored in one call.
        	this.stops = d.readImmutableList(TripStop.CREATOR);
        	this.timeSpan = d.readDuration();
        	this.distance = d.readInt();
        	this.notes = d.readImmutableList(Note.CREATOR);
        	// The delay spec is read together with the name of its concrete type, so any
        	// IDelaySpec implementation can be restored. It is optional, matching writeOptWithName
        	// in save, and may be null.
        	this.delaySpec = (IDelaySpec)d.readOptParcelableWithName();
        	// Unlike the delay spec, the ticket-area string is read with the non-optional string
        	// reader, so save always writes a value for it.
        	this.inmiteSmsTicketArea = d.readString();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.tripSectionId, flags);
        	d.write(this.nameDetail, flags);
        	d.write(this.nameMap);
        	d.write(this.styleDetail, flags);
        	d.write(this.styleMap, flags);
        	d.write(this.stops, flags);
        	d.write(this.timeSpan);
        	d.write(this.distance);
        	d.write(this.notes, flags);
        	d.writeOptWithName(this.delaySpec, flags);
        	d.write(this.inmiteSmsTicketArea);
        }
        
        
        public TripSectionId getTripSectionId() {
			return this.tripSectionId;
		}
        public TripName getNameDetail() {
			return this.nameDetail;
		}
        public String getNameMap() {
			return this.nameMap;
		}
        public TripNameStyle getStyleDetail() {
			return this.styleDetail;
		}
        public TripNameStyle getStyleMap() {
			return this.styleMap;
		}
        public ImmutableList<TripStop> getStops() {
			return stops;
		}
        public Duration getTimeSpan() {
			return timeSpan;
		}
        public int getDistance() {
			return this.distance;
		}
        public ImmutableList<Note> getNotes() {
			return notes;
		}
        public IDelaySpec getDelaySpec() {
			return this.delaySpec;
		}
        public String getInmiteSmsTicketArea() {
			return this.inmiteSmsTicketArea;
		}
        
        
        /**
         * Collects the trip-level symbol notes first, then delegates to each stop in list order.
         * Each stop adds its POI notes and then its trip-stop notes, so the caller's list ends up
         * ordered trip, then stop 0, stop 1, and so on.
         */
        public void addSymbolNotes(ArrayList<Note> notes) {
        	for (Note n : this.notes) { if ((n.getFlags() & Note.FLAG_SHOW_AS_SYMBOL) != 0) notes.add(n); }
        	for (TripStop s : this.stops) s.addSymbolNotes(notes);
        }
	}
	
	/**
	 * The common view of a journey section's detail, used by GetJourneySectionDetailsResult. An
	 * implementation supplies its symbol notes and its in and out places on top of the
	 * IFjJourneySection members.
	 */
	public static interface IJourneySectionDetail extends IFjJourneySection {
		public void addSymbolNotes(ArrayList<Note> notes);
		public IPlaceWithLoc getInPlace();
		public IPlaceWithLoc getOutPlace();
	}
	
	/**
	 * The detail of one trip section inside a journey, implementing IJourneySectionDetail. Its in
	 * and out places and times are derived from the first and last entries of stops, so the stops
	 * list must not be empty.
	 */
	public static class TripSectionDetail extends ApiParcelable implements IJourneySectionDetail {
		public static final ApiCreator<TripSectionDetail> CREATOR = new ApiCreator<TripSectionDetail>() {
            public TripSectionDetail create(ApiDataInput d) { return new TripSectionDetail(d); }
            public TripSectionDetail[] newArray(int size) { return new TripSectionDetail[size]; }
        };
        
        
        private final TripSectionId tripSectionId;
        private final TripName nameDetail;
        private final String nameMap;
        private final TripNameStyle styleDetail;
        private final TripNameStyle styleMap;
        private final ImmutableList<Note> headerTripNotes;
        private final ImmutableList<TripStop> stops;
        /**
         * This field is optional: it is read with readOptString and written with writeOpt, so it
         * may be null.
         */
        private final String finalStopName;
        private final Duration timeSpan;
        private final int distance;
        private final IDelaySpec delaySpec;
        private final String inmiteSmsTicketArea;
        
        
        public TripSectionDetail(TripSectionId tripSectionId, TripName nameDetail, String nameMap, TripNameStyle styleDetail, TripNameStyle styleMap, ImmutableList<Note> headerTripNotes, ImmutableList<TripStop> stops, String finalStopName, Duration timeSpan, int distance, IDelaySpec delaySpec, String inmiteSmsTicketArea) {
        	this.tripSectionId = tripSectionId;
        	this.nameDetail = nameDetail;
        	this.nameMap = nameMap;
        	this.styleDetail = styleDetail;
        	this.styleMap = styleMap;
        	this.headerTripNotes = headerTripNotes;
        	this.stops = stops;
        	this.finalStopName = finalStopName;
        	this.timeSpan = timeSpan;
        	this.distance = distance;
        	this.delaySpec = delaySpec;
        	this.inmiteSmsTicketArea = inmiteSmsTicketArea;
        }
        
        public TripSectionDetail(ApiDataInput d) {
        	this.tripSectionId = d.readObject(TripSectionId.CREATOR);
        	this.nameDetail = d.readObject(TripName.CREATOR);
        	this.nameMap = d.readString();
        	this.styleDetail = d.readObject(TripNameStyle.CREATOR);
        	this.styleMap = d.readObject(TripNameStyle.CREATOR);
        	this.headerTripNotes = d.readImmutableList(Note.CREATOR);
        	this.stops = d.readImmutableList(TripStop.CREATOR);
        	// This is the only optional string in this class, and it must stay paired with
        	// writeOpt(finalStopName) in save.
        	this.finalStopName = d.readOptString();
        	this.timeSpan = d.readDuration();
        	this.distance = d.readInt();
        	this.delaySpec = (IDelaySpec)d.readOptParcelableWithName();
        	this.inmiteSmsTicketArea = d.readString();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.tripSectionId, flags);
        	d.write(this.nameDetail, flags);
        	d.write(this.nameMap);
        	d.write(this.styleDetail, flags);
        	d.write(this.styleMap, flags);
        	d.write(this.headerTripNotes, flags);
        	d.write(this.stops, flags);
        	d.writeOpt(this.finalStopName);
        	d.write(this.timeSpan);
        	d.write(this.distance);
        	d.writeOptWithName(this.delaySpec, flags);
        	d.write(this.inmiteSmsTicketArea);
        }
        
        
        public TripSectionId getTripSectionId() {
			return this.tripSectionId;
		}
        public TripName getNameDetail() {
			return this.nameDetail;
		}
        public String getNameMap() {
			return this.nameMap;
		}
        public TripNameStyle getStyleDetail() {
			return this.styleDetail;
		}
        public TripNameStyle getStyleMap() {
			return this.styleMap;
		}
        public ImmutableList<Note> getHeaderTripNotes() {
			return this.headerTripNotes;
		}
        public ImmutableList<TripStop> getStops() {
			return this.stops;
		}
        public String getFinalStopName() {
			return this.finalStopName;
		}
        public Duration getTimeSpan() {
			return this.timeSpan;
		}
        public int getDistance() {
			return this.distance;
		}
        public IDelaySpec getDelaySpec() {
			return this.delaySpec;
		}
        public String getInmiteSmsTicketArea() {
			return this.inmiteSmsTicketArea;
		}


		/**
		 * The TripSectionId is returned as the generic section id, which ties this detail back to
		 * the id listed in GetJourneySectionDetailsParam.
		 */
		@Override public IJourneySectionId getSectionId() {
			return this.tripSectionId;
		}


		/**
		 * The first stop is returned as the boarding place. With an empty stops list,
		 * ImmutableList.get(0) throws IndexOutOfBoundsException.
		 */
		@Override public IPlaceWithLoc getInPlace() {
			return this.stops.get(0);
		}
		
		@Override public IPlaceWithLoc getOutPlace() {
			return this.stops.get(this.stops.size() - 1);
		}

		/**
		 * This is the departure from the first stop, taken from its out time rather than its in
		 * time. For example, with stops A (out 10:00), B and C (in 10:30), the section runs from
		 * 10:00 (A) to 10:30 (C).
		 */
		@Override public DateTime getInDateTime() {
			return this.stops.get(0).getOutDateTime();
		}
		
		/**
		 * This is the arrival at the last stop, taken from its in time. Any out time of the last
		 * stop is ignored.
		 */
		@Override public DateTime getOutDateTime() {
			return this.stops.get(this.stops.size() - 1).getInDateTime();
		}
		
		/**
		 * Takes the same steps as TripDetail.addSymbolNotes, but the trip-level notes come from
		 * headerTripNotes. Header notes come first, then each stop's POI and trip-stop notes, in
		 * stop order.
		 */
		@Override public void addSymbolNotes(ArrayList<Note> notes) {
			for (Note n : this.headerTripNotes) { if ((n.getFlags() & Note.FLAG_SHOW_AS_SYMBOL) != 0) notes.add(n); }
        	for (TripStop s : this.stops) s.addSymbolNotes(notes);
		}
	}
	
	/**
	 * One vehicle category, made of an int id, a TripName and a TripNameStyle. It defines no
	 * equals, so two instances compare by identity.
	 */
	public static class VehicleCat extends ApiParcelable {
		public static final ApiCreator<VehicleCat> CREATOR = new ApiCreator<VehicleCat>() {
            public VehicleCat create(ApiDataInput d) { return new VehicleCat(d); }
            public VehicleCat[] newArray(int size) { return new VehicleCat[size]; }
        };
        
        
        private final int id;
        private final TripName name;
        private final TripNameStyle style;
        
        
        public VehicleCat(int id, TripName name, TripNameStyle style) {
        	this.id = id;
        	this.name = name;
        	this.style = style;
        }
        
        public VehicleCat(ApiDataInput d) {
        	this.id = d.readInt();
        	this.name = d.readObject(TripName.CREATOR);
        	this.style = d.readObject(TripNameStyle.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.id);
        	d.write(this.name, flags);
        	d.write(this.style, flags);
        }
        
        
        public int getId() {
			return this.id;
		}
        public TripName getName() {
			return this.name;
		}
        public TripNameStyle getStyle() {
			return this.style;
		}
	}
	
	/**
	 * A named group of vehicle categories. GetVehicleCatsResult carries a list of these when it is
	 * valid.
	 */
	public static class VehicleCatList extends ApiParcelable {
		public static final ApiCreator<VehicleCatList> CREATOR = new ApiCreator<VehicleCatList>() {
            public VehicleCatList create(ApiDataInput d) { return new VehicleCatList(d); }
            public VehicleCatList[] newArray(int size) { return new VehicleCatList[size]; }
        };
        
        
        private final String category;
        private final ImmutableList<VehicleCat> vehicleCats;
        
        
        public VehicleCatList(String category, ImmutableList<VehicleCat> vehicleCats) {
        	this.category = category;
        	this.vehicleCats = vehicleCats;
        }
        
        public VehicleCatList(ApiDataInput d) {
        	this.category = d.readString();
        	this.vehicleCats = d.readImmutableList(VehicleCat.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.category);
        	d.write(this.vehicleCats, flags);
        }
        
        
        public String getCategory() {
			return this.category;
		}
        public ImmutableList<VehicleCat> getVehicleCats() {
			return this.vehicleCats;
		}
	}

	
	/**
	 * A timetable category of an id and a name. Unlike most types here, it defines value equality
	 * over both fields, which GetTtCatsResult relies on when it compares its ttCats lists item by
	 * item.
	 */
	public static class TtCat extends ApiParcelable {
		public static final ApiCreator<TtCat> CREATOR = new ApiCreator<TtCat>() {
            public TtCat create(ApiDataInput d) { return new TtCat(d); }
            public TtCat[] newArray(int size) { return new TtCat[size]; }
        };
        
        
        private final int id;
        private final String name;
        
        
        public TtCat(int id, String name) {
        	this.id = id;
        	this.name = name;
        }
        
        public TtCat(ApiDataInput d) {
        	this.id = d.readInt();
        	this.name = d.readString();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.id);
        	d.write(this.name);
        }
        
        
        public int getId() {
			return this.id;
		}
        public String getName() {
			return this.name;
		}
        
        /**
         * The hash is built with the usual 17/29 fold. For example, with id 3 the running value
         * becomes 29*17+3 = 496, and then 29*496 = 14384 plus the null-checked hash of name.
         */
        @Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + id;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
    		return result;
    	}
    	
    	/**
    	 * Two categories are equal when both id and name match. The name comparison is
    	 * null-tolerant, so two categories with the same id and both names null count as equal.
    	 */
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof TtCat)) return false;
    		TtCat lhs = (TtCat)obj;
    		
    		return lhs != null && this.id == lhs.id && EqualsUtils.equalsCheckNull(this.name, lhs.name);
    	}
	}
	
	/**
	 * Metadata about one timetable dataset: its hash, identity, names, validity dates, product id,
	 * map location, zoom level, icon, memory and file sizes, compatibility status and data
	 * provider. Equality and hashing use only hash and ident.
	 */
	public static class TtInfo extends ApiParcelable {
		public static final ApiCreator<TtInfo> CREATOR = new ApiCreator<TtInfo>() {
            public TtInfo create(ApiDataInput d) { return new TtInfo(d); }
            public TtInfo[] newArray(int size) { return new TtInfo[size]; }
        };
        
        
        private final LargeHash hash;
        private final String ident;
        private final String abbrev;
        private final String name;
        private final DateTime versionDateTime;
        private final DateMidnight firstDate;
        private final DateMidnight lastDate;
        private final DateMidnight lastDateBeforeChange;
        private final String productId;
        private final LocPoint ttLocPoint;
        private final int ttZoomLevel;
        private final CmnIcon ttIcon;
        private final int memBytesCount;
        /**
         * This enum is serialized through its own CREATOR as the constant name, so renaming a
         * constant changes what older streams can be read as.
         */
        private final DataCompatibilityType dataCompatibilityType;
        private final String dataCompatibilityMessage;
        private final long fileSize;
        private final String dataProvider;
        
        
        public TtInfo(LargeHash hash, String ident, String abbrev, String name, DateTime versionDateTime, DateMidnight firstDate, DateMidnight lastDate, DateMidnight lastDateBeforeChange, String productId, LocPoint ttLocPoint, int ttZoomLevel, CmnIcon ttIcon, int memBytesCount, DataCompatibilityType dataCompatibilityType, String dataCompatibilityMessage, long fileSize, String dataProvider) {
        	this.hash = hash;
        	this.ident = ident;
        	this.abbrev = abbrev;
        	this.name = name;
        	this.versionDateTime = versionDateTime;
        	this.firstDate = firstDate;
        	this.lastDate = lastDate;
        	this.lastDateBeforeChange = lastDateBeforeChange;
        	this.productId = productId;
        	this.ttLocPoint = ttLocPoint;
        	this.ttZoomLevel = ttZoomLevel;
        	this.ttIcon = ttIcon;
        	this.memBytesCount = memBytesCount;
        	this.dataCompatibilityType = dataCompatibilityType;
        	this.dataCompatibilityMessage = dataCompatibilityMessage;
        	this.fileSize = fileSize;
        	this.dataProvider = dataProvider;
        }
        
        /**
         * There are seventeen fields, read in the same order that save writes them. The three
         * dates are read with readDateMidnight, and fileSize is a long, so its slot on the wire
         * differs from the int fields around it.
         */
        public TtInfo(ApiDataInput d) {
        	this.hash = d.readObject(LargeHash.CREATOR);
        	this.ident = d.readString();
        	this.abbrev = d.readString();
        	this.name = d.readString();
        	this.versionDateTime = d.readDateTime();
        	this.firstDate = d.readDateMidnight();
        	this.lastDate = d.readDateMidnight();
        	this.lastDateBeforeChange = d.readDateMidnight();
        	this.productId = d.readString();
        	this.ttLocPoint = d.readObject(LocPoint.CREATOR);
        	this.ttZoomLevel = d.readInt();
        	this.ttIcon = d.readObject(CmnIcon.CREATOR);
        	this.memBytesCount = d.readInt();
        	this.dataCompatibilityType = d.readObject(DataCompatibilityType.CREATOR);
        	this.dataCompatibilityMessage = d.readString();
        	this.fileSize = d.readLong();
        	// dataProvider is the only optional field in TtInfo, and it sits last both here and in
        	// save. It may be null.
        	this.dataProvider = d.readOptString();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.hash, flags);
        	d.write(this.ident);
        	d.write(this.abbrev);
        	d.write(this.name);
        	d.write(this.versionDateTime);
        	d.write(this.firstDate);
        	d.write(this.lastDate);
        	d.write(this.lastDateBeforeChange);
        	d.write(this.productId);
        	d.write(this.ttLocPoint, flags);
        	d.write(this.ttZoomLevel);
        	d.write(this.ttIcon, flags);
        	d.write(this.memBytesCount);
        	d.write(this.dataCompatibilityType, flags);
        	d.write(this.dataCompatibilityMessage);
        	d.write(this.fileSize);
        	d.writeOpt(this.dataProvider);
        }
        
        
        public LargeHash getHash() {
			return this.hash;
		}
        public String getIdent() {
			return this.ident;
		}
        public String getAbbrev() {
			return this.abbrev;
		}
        public String getName() {
			return this.name;
		}
        public DateTime getVersionDateTime() {
			return this.versionDateTime;
		}
        public DateMidnight getFirstDate() {
			return this.firstDate;
		}
        public DateMidnight getLastDate() {
			return this.lastDate;
		}
        public DateMidnight getLastDateBeforeChange() {
			return this.lastDateBeforeChange;
		}
        public String getProductId() {
        	return this.productId;
        }
        public LocPoint getTtLocPoint() {
			return this.ttLocPoint;
		}
        public int getTtZoomLevel() {
			return this.ttZoomLevel;
		}
        public CmnIcon getTtIcon() {
			return this.ttIcon;
		}
        public int getMemBytesCount() {
			return this.memBytesCount;
		}
        public DataCompatibilityType getDataCompatibilityType() {
			return this.dataCompatibilityType;
		}
        public String getDataCompatibilityMessage() {
			return this.dataCompatibilityMessage;
		}
        public long getFileSize() {
			return this.fileSize;
		}
        public String getDataProvider() {
			return this.dataProvider;
		}
        
        /**
         * Only hash and ident feed the hash, which matches equals. Two infos that differ only in
         * their dates, sizes or compatibility hash the same.
         */
        @Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(hash);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(ident);
    		return result;
    	}
    	
    	/**
    	 * Equality is decided by hash and ident alone, both compared null-tolerantly. All other
    	 * fields, such as versionDateTime or fileSize, are ignored.
    	 */
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof TtInfo)) return false;
    		TtInfo lhs = (TtInfo)obj;
    		
    		return lhs != null && EqualsUtils.equalsCheckNull(this.hash, lhs.hash) && EqualsUtils.equalsCheckNull(this.ident, lhs.ident);
    	}
	}
	
	
	/**
	 * The compatibility status of a timetable dataset, serialized by constant name. A stream
	 * holding a name that is not one of these three makes valueOf throw IllegalArgumentException
	 * on read.
	 */
	public static enum DataCompatibilityType implements IApiObject {
		COMPATIBLE,
		COMPATIBLE_WITH_WARNS,
		INCOMPATIBLE;
		
		public static final ApiCreator<DataCompatibilityType> CREATOR = new ApiCreator<DataCompatibilityType>() {
            // The value is rebuilt from its name with valueOf, the inverse of save. Renaming or
            // removing a constant breaks the reading of data written with the old name.
            public DataCompatibilityType create(ApiDataInput d) { return DataCompatibilityType.valueOf(d.readString()); }
            public DataCompatibilityType[] newArray(int size) { return new DataCompatibilityType[size]; }
        };
        
        
        /**
         * Only the constant name is written, so the wire form does not depend on declaration order
         * or ordinal.
         */
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(name());
        }
	}
	
	
	/**
	 * The response to a GetVehPathParam request. It always carries the request, and it carries the
	 * VehPath only when the base result reports itself valid.
	 */
	public static class GetVehPathResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetVehPathResult> CREATOR = new ApiCreator<GetVehPathResult>() {
            public GetVehPathResult create(ApiDataInput d) { return new GetVehPathResult(d); }
            public GetVehPathResult[] newArray(int size) { return new GetVehPathResult[size]; }
        };
        
        
        private final GetVehPathParam param;
        private final VehPath vehPath;

		
        public GetVehPathResult(ErrCode errCode, String errMessage, GetVehPathParam param, VehPath vehPath) {
            super(errCode, errMessage);
            this.param = param;
            this.vehPath = vehPath;
        }
        
        /**
         * super(d) must run first, because it reads the base error fields that isValidResult()
         * then checks. After that the param is read with its type name, and the VehPath only if
         * the result is valid; otherwise vehPath stays null.
         */
        public GetVehPathResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetVehPathParam)d.readParcelableWithName();
        	if (isValidResult()) this.vehPath = d.readObject(VehPath.CREATOR);
        	else this.vehPath = null;
        }

        /**
         * The write order mirrors the reading constructor: base fields, param with its type name,
         * then vehPath only when valid. An error result therefore writes no path at all.
         */
        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.write(this.vehPath, flags);
        }

        
		@Override public GetVehPathParam getParam() {
			return param;
		}
		
		
		public VehPath getVehPath() {
			return vehPath;
		}
    }
	
	/**
	 * The abstract request for one vehicle's path within a group, identified by vehId. The group
	 * id is an interface type, so it is written with its type name; equality covers both fields.
	 */
	public static abstract class GetVehPathParam extends CmnFuncBase.Param {
        private final IGroupId groupId;
        private final String vehId;
        
        
        public GetVehPathParam(IGroupId groupId, String vehId) {
        	this.groupId = groupId;
        	this.vehId = vehId;
        }
        
        /**
         * The cast succeeds only when the stream named a concrete IGroupId type. This layout must
         * match save: group id with its name, then vehId as a plain string.
         */
        public GetVehPathParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        	this.vehId = d.readString();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        	d.write(this.vehId);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}
        public String getVehId() {
			return vehId;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(vehId);
    		return result;
    	}
    	
    	/**
    	 * The check is against GetVehPathParam rather than the concrete class, so instances of two
    	 * different subclasses with equal groupId and vehId compare equal.
    	 */
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetVehPathParam)) return false;
    		GetVehPathParam lhs = (GetVehPathParam)obj;
    		
    		return lhs != null && EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId) && EqualsUtils.equalsCheckNull(this.vehId, lhs.vehId);
    	}
        
        
        
        /**
         * The error result keeps this request and has a null VehPath. Because save writes the path
         * only for valid results, the null is never written.
         */
        @Override public GetVehPathResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetVehPathResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a GetTripDetailParam request. It always carries the request, and it carries
	 * a TripDetail only when valid; for error results the detail is null.
	 */
	public static class GetTripDetailResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetTripDetailResult> CREATOR = new ApiCreator<GetTripDetailResult>() {
            public GetTripDetailResult create(ApiDataInput d) { return new GetTripDetailResult(d); }
            public GetTripDetailResult[] newArray(int size) { return new GetTripDetailResult[size]; }
        };
        
        
        private final GetTripDetailParam param;
        private final TripDetail detail;

		
        public GetTripDetailResult(ErrCode errCode, String errMessage, GetTripDetailParam param, TripDetail detail) {
            super(errCode, errMessage);
            this.param = param;
            this.detail = detail;
        }
        
        public GetTripDetailResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetTripDetailParam)d.readParcelableWithName();
        	if (isValidResult()) this.detail = d.readObject(TripDetail.CREATOR);
        	else this.detail = null;
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.write(this.detail, flags);
        }

        
		@Override public GetTripDetailParam getParam() {
			return param;
		}
		
		
		public TripDetail getDetail() {
			return detail;
		}
    }
	
	/**
	 * The abstract request for one trip section's detail: a group id, a TripSectionId and the
	 * caller's current LocPoint. All three take part in equality and hashing.
	 */
	public static abstract class GetTripDetailParam extends CmnFuncBase.Param {
        private final IGroupId groupId;
        private final TripSectionId tripSectionId;
        private final LocPoint currentLocPoint;
        
        
        public GetTripDetailParam(IGroupId groupId, TripSectionId tripSectionId, LocPoint currentLocPoint) {
        	this.groupId = groupId;
        	this.tripSectionId = tripSectionId;
        	this.currentLocPoint = currentLocPoint;
        }
        
        public GetTripDetailParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        	this.tripSectionId = d.readObject(TripSectionId.CREATOR);
        	this.currentLocPoint = d.readObject(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        	d.write(this.tripSectionId, flags);
        	d.write(this.currentLocPoint, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}
        public TripSectionId getTripSectionId() {
			return tripSectionId;
		}
        public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(tripSectionId);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(currentLocPoint);
    		return result;
    	}
    	
    	/**
    	 * currentLocPoint is part of equality, so the same trip requested from two different
    	 * locations counts as two distinct requests.
    	 */
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetTripDetailParam)) return false;
    		GetTripDetailParam lhs = (GetTripDetailParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId)
    				&& EqualsUtils.equalsCheckNull(this.tripSectionId, lhs.tripSectionId)
    				&& EqualsUtils.equalsCheckNull(this.currentLocPoint, lhs.currentLocPoint);
    	}
        
        
        
        @Override public GetTripDetailResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetTripDetailResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a GetJourneySectionDetailsParam request. When valid, it holds a list of
	 * IJourneySectionDetail values whose concrete types are recorded on the wire.
	 */
	public static class GetJourneySectionDetailsResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetJourneySectionDetailsResult> CREATOR = new ApiCreator<GetJourneySectionDetailsResult>() {
            public GetJourneySectionDetailsResult create(ApiDataInput d) { return new GetJourneySectionDetailsResult(d); }
            public GetJourneySectionDetailsResult[] newArray(int size) { return new GetJourneySectionDetailsResult[size]; }
        };
        
        
        private final GetJourneySectionDetailsParam param;
        private final ImmutableList<IJourneySectionDetail> details;

		
        public GetJourneySectionDetailsResult(ErrCode errCode, String errMessage, GetJourneySectionDetailsParam param, ImmutableList<IJourneySectionDetail> details) {
            super(errCode, errMessage);
            this.param = param;
            this.details = details;
        }
        
        public GetJourneySectionDetailsResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetJourneySectionDetailsParam)d.readParcelableWithName();
        	// Each element carries its type name, so the reader can restore whatever concrete
        	// IJourneySectionDetail implementation was written, such as TripSectionDetail. For an
        	// error result, details stays null.
        	if (isValidResult()) this.details = d.readImmutableListWithNames();
        	else this.details = null;
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.writeWithNames(this.details, flags);
        }

        
		@Override public GetJourneySectionDetailsParam getParam() {
			return param;
		}
		
		
		public ImmutableList<IJourneySectionDetail> getDetails() {
			return details;
		}
		
		
		/**
		 * Delegates to each section in list order, appending to the caller's list. This may only
		 * be called on a valid result, because details is null otherwise and the loop would throw
		 * NullPointerException.
		 */
		public void addSymbolNotes(ArrayList<Note> notes) {
			for (IJourneySectionDetail s : details) s.addSymbolNotes(notes);
		}
    }
	
	/**
	 * The abstract request for the details of several journey sections, identified by their ids,
	 * within one group and from a current location. Its hash is computed once and cached.
	 */
	public static abstract class GetJourneySectionDetailsParam extends CmnFuncBase.Param {
        /**
         * Caches the hash. The sentinel HASHCODE_INVALID means "not yet computed". The cache stays
         * correct because every field is final and the id list is an ImmutableList.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
		private final IGroupId groupId;
        private final ImmutableList<IJourneySectionId> sectionsIds;
        private final LocPoint currentLocPoint;
        
        
        public GetJourneySectionDetailsParam(IGroupId groupId, ImmutableList<IJourneySectionId> sectionsIds, LocPoint currentLocPoint) {
        	this.groupId = groupId;
        	this.sectionsIds = sectionsIds;
        	this.currentLocPoint = currentLocPoint;
        }
        
        public GetJourneySectionDetailsParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        	this.sectionsIds = d.readImmutableListWithNames();
        	this.currentLocPoint = d.readObject(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        	d.writeWithNames(this.sectionsIds, flags);
        	d.write(this.currentLocPoint, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}
        public ImmutableList<IJourneySectionId> getSectionsIds() {
			return sectionsIds;
		}
        public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}


		/**
		 * The first call computes the hash from groupId, then the items of sectionsIds, then
		 * currentLocPoint; later calls return the cached value. The section list is hashed item by
		 * item through itemsHashCode, so its order matters.
		 */
		@Override public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
	    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
	    		result = 29 * result + EqualsUtils.itemsHashCode(sectionsIds);
	    		result = 29 * result + EqualsUtils.hashCodeCheckNull(currentLocPoint);
	    		// If the computed value happens to equal the sentinel, it is swapped for a
	    		// replacement. Without this, such a param would recompute its hash on every call.
	    		if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    		_hash = result;
			}
    		return _hash;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetJourneySectionDetailsParam)) return false;
    		GetJourneySectionDetailsParam lhs = (GetJourneySectionDetailsParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId)
    				&& EqualsUtils.itemsEqual(this.sectionsIds, lhs.sectionsIds)
    				&& EqualsUtils.equalsCheckNull(this.currentLocPoint, lhs.currentLocPoint);
    	}
        
        
        
        @Override public GetJourneySectionDetailsResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetJourneySectionDetailsResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a GetPlaceDescParam request. The place description is an interface type, so
	 * when valid it is written and read with its concrete type name; otherwise it is null.
	 */
	public static class GetPlaceDescResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetPlaceDescResult> CREATOR = new ApiCreator<GetPlaceDescResult>() {
            public GetPlaceDescResult create(ApiDataInput d) { return new GetPlaceDescResult(d); }
            public GetPlaceDescResult[] newArray(int size) { return new GetPlaceDescResult[size]; }
        };
        
        
        private final GetPlaceDescParam param;
        private final IPlaceDesc placeDesc;

		
        public GetPlaceDescResult(ErrCode errCode, String errMessage, GetPlaceDescParam param, IPlaceDesc placeDesc) {
            super(errCode, errMessage);
            this.param = param;
            this.placeDesc = placeDesc;
        }
        
        public GetPlaceDescResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetPlaceDescParam)d.readParcelableWithName();
        	// The cast to IPlaceDesc relies on the writer having stored a concrete IPlaceDesc type
        	// name, which save does through writeWithName.
        	if (isValidResult()) this.placeDesc = (IPlaceDesc)d.readParcelableWithName();
        	else this.placeDesc = null;
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.writeWithName(this.placeDesc, flags);
        }

        
		@Override public GetPlaceDescParam getParam() {
			return param;
		}
		
		
		public IPlaceDesc getPlaceDesc() {
			return placeDesc;
		}
    }
	
	/**
	 * The abstract request for the description of one place in a group, seen from a current
	 * location. Both the group id and the place id are interface types and travel with their type
	 * names.
	 */
	public static abstract class GetPlaceDescParam extends CmnFuncBase.Param {
        private final IGroupId groupId;
        private final IPlaceId placeId;
        private final LocPoint currentLocPoint;
        
        
        public GetPlaceDescParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint) {
        	this.groupId = groupId;
        	this.placeId = placeId;
        	this.currentLocPoint = currentLocPoint;
        }
        
        public GetPlaceDescParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        	this.placeId = (IPlaceId)d.readParcelableWithName();
        	this.currentLocPoint = d.readObject(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        	d.writeWithName(this.placeId, flags);
        	d.write(this.currentLocPoint, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}
        public IPlaceId getPlaceId() {
			return placeId;
		}
        public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(placeId);
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(currentLocPoint);
    		return result;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetPlaceDescParam)) return false;
    		GetPlaceDescParam lhs = (GetPlaceDescParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId)
    				&& EqualsUtils.equalsCheckNull(this.placeId, lhs.placeId)
    				&& EqualsUtils.equalsCheckNull(this.currentLocPoint, lhs.currentLocPoint);
    	}
        
        
        
        @Override public GetPlaceDescResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetPlaceDescResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a CheckPoisExistParam request. When valid, it holds one Boolean per entry,
	 * written with the boolean-list writer; on error the list is null and nothing is written for
	 * it.
	 */
	public static class CheckPoisExistResult extends CmnFuncBase.Result {
		public static final ApiCreator<CheckPoisExistResult> CREATOR = new ApiCreator<CheckPoisExistResult>() {
            public CheckPoisExistResult create(ApiDataInput d) { return new CheckPoisExistResult(d); }
            public CheckPoisExistResult[] newArray(int size) { return new CheckPoisExistResult[size]; }
        };
        
        
        private final CheckPoisExistParam param;
        private final ImmutableList<Boolean> poisExist;

		
        /**
         * The argument named poiExists is stored in the field poisExist, which is also what
         * getPoisExist returns.
         */
        public CheckPoisExistResult(ErrCode errCode, String errMessage, CheckPoisExistParam param, ImmutableList<Boolean> poiExists) {
            super(errCode, errMessage);
            this.param = param;
            this.poisExist = poiExists;
        }
        
        public CheckPoisExistResult(ApiDataInput d) {
        	super(d);
        	this.param = (CheckPoisExistParam)d.readParcelableWithName();
        	// The list is read with readBooleans, paired with writeBooleans in save, and not with
        	// the object-list readers used elsewhere.
        	if (isValidResult()) this.poisExist = d.readBooleans();
        	else this.poisExist = null;
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.writeBooleans(this.poisExist);
        }
		
        
        @Override public CheckPoisExistParam getParam() {
			return param;
		}
		
		
		public ImmutableList<Boolean> getPoisExist() {
			return poisExist;
		}
    }
	
	/**
	 * The abstract request to check whether a list of group POIs exists in a group. Its hash is
	 * cached in _hash in the same way as in GetJourneySectionDetailsParam.
	 */
	public static abstract class CheckPoisExistParam extends CmnFuncBase.Param {
        private int _hash = EqualsUtils.HASHCODE_INVALID;
		private final IGroupId groupId;
        private final ImmutableList<IGroupPoiId> groupPoiIds;
        
        
        public CheckPoisExistParam(IGroupId groupId, ImmutableList<IGroupPoiId> groupPoiIds) {
        	this.groupId = groupId;
        	this.groupPoiIds = groupPoiIds;
        }
        
        public CheckPoisExistParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        	this.groupPoiIds = d.readImmutableListWithNames();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        	d.writeWithNames(this.groupPoiIds, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}
        public ImmutableList<IGroupPoiId> getGroupPoiIds() {
			return groupPoiIds;
		}


		/**
		 * The hash is computed once from groupId and the items of groupPoiIds, in order. A result
		 * that collides with the sentinel is replaced so that the cache check sees it as filled.
		 */
		@Override public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
	    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
	    		result = 29 * result + EqualsUtils.itemsHashCode(groupPoiIds);
	    		if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    		_hash = result;
			}
    		return _hash;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof CheckPoisExistParam)) return false;
    		CheckPoisExistParam lhs = (CheckPoisExistParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId)
    				&& EqualsUtils.itemsEqual(this.groupPoiIds, lhs.groupPoiIds);
    	}
        
        
        
        @Override public CheckPoisExistResult createErrResult(ErrCode errCode, String errMessage) {
        	return new CheckPoisExistResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a GetVehicleCatsParam request. When valid, it holds the category lists; on
	 * error the field is null and nothing is written for it.
	 */
	public static class GetVehicleCatsResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetVehicleCatsResult> CREATOR = new ApiCreator<GetVehicleCatsResult>() {
            public GetVehicleCatsResult create(ApiDataInput d) { return new GetVehicleCatsResult(d); }
            public GetVehicleCatsResult[] newArray(int size) { return new GetVehicleCatsResult[size]; }
        };
        
        
        private final GetVehicleCatsParam param;
        private final ImmutableList<VehicleCatList> lists;

		
        public GetVehicleCatsResult(ErrCode errCode, String errMessage, GetVehicleCatsParam param, ImmutableList<VehicleCatList> lists) {
            super(errCode, errMessage);
            this.param = param;
            this.lists = lists;
        }
        
        public GetVehicleCatsResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetVehicleCatsParam)d.readParcelableWithName();
        	if (isValidResult()) this.lists = d.readImmutableList(VehicleCatList.CREATOR);
        	else this.lists = null;
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) d.write(this.lists, flags);
        }
		
        
        @Override public GetVehicleCatsParam getParam() {
			return param;
		}
		
		
		public ImmutableList<VehicleCatList> getLists() {
			return lists;
		}
    }
	
	/**
	 * The abstract request for a group's vehicle categories. The group id is its only field, so
	 * any two requests for the same group compare equal.
	 */
	public static abstract class GetVehicleCatsParam extends CmnFuncBase.Param {
        private final IGroupId groupId;
        
        
        public GetVehicleCatsParam(IGroupId groupId) {
        	this.groupId = groupId;
        }
        
        public GetVehicleCatsParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
    		return result;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetVehicleCatsParam)) return false;
    		GetVehicleCatsParam lhs = (GetVehicleCatsParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId);
    	}
        
        
        
        @Override public GetVehicleCatsResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetVehicleCatsResult(errCode, errMessage, this, null);
        }
	}
	
	
	/**
	 * The response to a GetTtCatsParam request. Unlike the other results, it reads and writes its
	 * category list whether or not the result is valid, and it defines value equality over param
	 * and ttCats.
	 */
	public static class GetTtCatsResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetTtCatsResult> CREATOR = new ApiCreator<GetTtCatsResult>() {
            public GetTtCatsResult create(ApiDataInput d) { return new GetTtCatsResult(d); }
            public GetTtCatsResult[] newArray(int size) { return new GetTtCatsResult[size]; }
        };
        
        
        /**
         * Caches the hash, using the same sentinel scheme as the cached Params. It is safe because
         * param and ttCats are final.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        private final GetTtCatsParam param;
        private final ImmutableList<TtCat> ttCats;

		
        public GetTtCatsResult(ErrCode errCode, String errMessage, GetTtCatsParam param, ImmutableList<TtCat> ttCats) {
            super(errCode, errMessage);
            this.param = param;
            this.ttCats = ttCats;
        }
        
        /**
         * The category list is read even for error results, with no isValidResult() check. This
         * stays in step with save, which also writes it unconditionally.
         */
        public GetTtCatsResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetTtCatsParam)d.readParcelableWithName();
        	this.ttCats = d.readImmutableList(TtCat.CREATOR);
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            d.write(this.ttCats, flags);
        }
		
        
        @Override public GetTtCatsParam getParam() {
			return param;
		}
		
		
		public ImmutableList<TtCat> getTtCats() {
			return ttCats;
		}


		/**
		 * The hash is computed once from param and the items of ttCats. The base error code and
		 * message do not take part, so a result's hash depends only on the request and the
		 * categories.
		 */
		@Override public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
	    		result = 29 * result + EqualsUtils.hashCodeCheckNull(param);
	    		result = 29 * result + EqualsUtils.itemsHashCode(ttCats);
	    		if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
	    		_hash = result;
			}
    		return _hash;
    	}
    	
    	/**
    	 * Equality compares param and ttCats item by item, using TtCat's value equality. Error
    	 * code and message are not compared.
    	 */
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetTtCatsResult)) return false;
    		GetTtCatsResult lhs = (GetTtCatsResult)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.param, lhs.param)
    				&& EqualsUtils.itemsEqual(this.ttCats, lhs.ttCats);
    	}
    }
	
	/**
	 * The abstract request for a group's timetable categories. It is keyed only by the group id.
	 */
	public static abstract class GetTtCatsParam extends CmnFuncBase.Param {
        private final IGroupId groupId;
        
        
        public GetTtCatsParam(IGroupId groupId) {
        	this.groupId = groupId;
        }
        
        public GetTtCatsParam(ApiDataInput d) {
        	this.groupId = (IGroupId)d.readParcelableWithName();
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.writeWithName(this.groupId, flags);
        }
        

        public IGroupId getGroupId() {
			return groupId;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
    		return result;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetTtCatsParam)) return false;
    		GetTtCatsParam lhs = (GetTtCatsParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.groupId, lhs.groupId);
    	}
        
        
        
        /**
         * The error result gets an empty category list rather than null, because GetTtCatsResult
         * writes and reads its list whether or not the result is valid.
         */
        @Override public GetTtCatsResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetTtCatsResult(errCode, errMessage, this, ImmutableList.<TtCat>of());
        }
	}
	
	
	/**
	 * The response to a GetTtInfosParam request. When valid, it carries a list of TtInfo and a
	 * parallel list of Booleans; on error both are null and neither is written.
	 */
	public static class GetTtInfosResult extends CmnFuncBase.Result {
		public static final ApiCreator<GetTtInfosResult> CREATOR = new ApiCreator<GetTtInfosResult>() {
            public GetTtInfosResult create(ApiDataInput d) { return new GetTtInfosResult(d); }
            public GetTtInfosResult[] newArray(int size) { return new GetTtInfosResult[size]; }
        };
        
        
        private final GetTtInfosParam param;
        private final ImmutableList<TtInfo> ttInfos;
        private final ImmutableList<Boolean> currLocWithinTts;

		
        public GetTtInfosResult(ErrCode errCode, String errMessage, GetTtInfosParam param, ImmutableList<TtInfo> ttInfos, ImmutableList<Boolean> currLocWithinTts) {
            super(errCode, errMessage);
            this.param = param;
            this.ttInfos = ttInfos;
            this.currLocWithinTts = currLocWithinTts;
        }
        
        public GetTtInfosResult(ApiDataInput d) {
        	super(d);
        	this.param = (GetTtInfosParam)d.readParcelableWithName();
        	// Both lists are read only for a valid result, in the order ttInfos then
        	// currLocWithinTts, matching save.
        	if (isValidResult()) {
        		this.ttInfos = d.readImmutableList(TtInfo.CREATOR);
        		this.currLocWithinTts = d.readBooleans();
        	}
        	else {
	        	this.ttInfos = null;
	        	this.currLocWithinTts = null;
        	}
        }

        @Override public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(this.param, flags);
            if (isValidResult()) {
            	d.write(this.ttInfos, flags);
            	d.writeBooleans(this.currLocWithinTts);
            }
        }
		
        
        @Override public GetTtInfosParam getParam() {
			return param;
		}
		
		
		public ImmutableList<TtInfo> getTtInfos() {
			return ttInfos;
		}
		
		public ImmutableList<Boolean> getCurrLocWithinTts() {
			return currLocWithinTts;
		}

		
		/**
		 * This always returns false, so any caller that consults isCacheableResult treats each
		 * GetTtInfosResult as one not to keep, whatever its content.
		 */
		@Override public boolean isCacheableResult() {
			return false;
		}
    }
	
	/**
	 * The abstract request for timetable infos. It is keyed only by the caller's current LocPoint,
	 * which takes part in equality and hashing.
	 */
	public static abstract class GetTtInfosParam extends CmnFuncBase.Param {
        private final LocPoint currLocPoint;
        
        
        public GetTtInfosParam(LocPoint currLocPoint) {
        	this.currLocPoint = currLocPoint;
        }
        
        public GetTtInfosParam(ApiDataInput d) {
        	this.currLocPoint = d.readObject(LocPoint.CREATOR);
        }
        
        @Override public void save(ApiDataOutput d, int flags) {
        	d.write(this.currLocPoint, flags);
        }
        

        public LocPoint getCurrLocPoint() {
			return currLocPoint;
		}


		@Override public int hashCode() {
    		int result = 17;
    		result = 29 * result + EqualsUtils.hashCodeCheckNull(currLocPoint);
    		return result;
    	}
    	
    	@Override public boolean equals(Object obj) {
    		if (this == obj) return true;
    		if (!(obj instanceof GetTtInfosParam)) return false;
    		GetTtInfosParam lhs = (GetTtInfosParam)obj;
    		
    		return lhs != null
    				&& EqualsUtils.equalsCheckNull(this.currLocPoint, lhs.currLocPoint);
    	}
        
        
        
        /**
         * Both payload lists are null in the error result. save skips them for invalid results, so
         * the nulls are never written.
         */
        @Override public GetTtInfosResult createErrResult(ErrCode errCode, String errMessage) {
        	return new GetTtInfosResult(errCode, errMessage, this, null, null);
        }
	}
}
