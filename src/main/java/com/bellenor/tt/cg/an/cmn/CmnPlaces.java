/*
 * Models the places a journey search starts or ends at: interfaces for places, their ids and
 * display descriptions, a parcelable fixed description, an integer POI id, and an abstract custom
 * place. A custom place serves as its own id and can refine candidate stops by asking Google
 * Distance Matrix, or Google Directions for a single route, through sub-tasks run on the context's
 * task executor. Those calls block the calling task's thread, polling every 100 ms until a result
 * arrives, the task's skip count rises, or the task is canceled. Progress start and end messages
 * bracket each wait, and failures or skips are reported with a toast on the UI handler.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.Bundle;
import android.widget.Toast;

import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips.PoiVehicle;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleDirectionsParam;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleDirectionsResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleDistanceMatrixElement;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleDistanceMatrixParam;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleDistanceMatrixResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleLocationOrAddress;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Duration;

public class CmnPlaces {
	
	/****************************
	 ********* ENUMS  *************
	 ****************************/
	
	public enum PlaceType {
		/**
		 * Ids of this type are GroupPoiId instances, which carry an integer POI id plus flags.
		 */
		GROUP_POI,
		/**
		 * Reported by every CustomPlace, which is its own id.
		 */
		CUSTOM_PLACE,
	}
	
	/****************************
	 ********* INTERFACES  *************
	 ****************************/
	
	public static interface IPlace extends IApiParcelable {
		
		/**
		 * For a CustomPlace this returns the place object itself.
		 */
		IPlaceId getPlaceId();
		
		String getName(IContext context);
	}
	
	public static interface IPlaceWithLoc extends IPlace {
		
		/**
		 * The current location is passed so that an implementation may depend on it; PlaceDesc
		 * ignores it and returns its stored point.
		 */
		LocPoint getLocPoint(LocPoint currentLocPoint);
	}
	
	public static interface IPlaceId extends IApiParcelable {

		/**
		 * Bit values for getFlags; a stop and station id could combine them with OR, and
		 * CustomPlace always reports 0.
		 */
		public static final int FLAG_NONE				= 0x0000;
		public static final int FLAG_STATION			= 0x0001;
		public static final int FLAG_STOP				= 0x0002;
		PlaceType getPlaceType();
		int getFlags();
	}

	public static interface IGroupPoiId extends IPlaceId {
		int getPoiId();
	}

	/**
	 * A custom place is both an id and a full description, so one object fills both roles.
	 */
	public static interface ICustomPlace extends IPlaceId, IPlaceDesc {
		<T extends IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(final IContext context, final ITask task,
				ImmutableList<T> stopWithTransfers, LocPoint currentLocPoint);
		DurDistPolyline tryGetDurDistPolyline(final IContext context, final ITask task,
				final LocPoint destination, LocPoint currentLocPoint);
	}
	
	public static interface IPlaceDesc extends IPlaceWithLoc {
		TripNameStyle getTns(IContext context);
		ImmutableList<String> getTtIdents(IContext context);
		/**
		 * PlaceDesc ignores the priority list and returns its stored idents.
		 */
		ImmutableList<String> getTtIdents(ImmutableList<String> currentTtIdentsWithPriority);
		String getDesc(IContext context);
		ImmutableList<PoiVehicle> getPoiVehicles();
		int getPrimaryColor(IContext context);
		int getSecondaryColor(IContext context);
		boolean getShowSmallPin();
		int getPrefferedZoomLevel();
	}
	
	/**
	 * A candidate stop with an estimated time span and distance; getBetterStopWithTransfers
	 * replaces the estimates with service values via clone.
	 */
	public static interface IStopWithTransfer {
		
		LocPoint getLocPoint();
		int getStopPriority();
		Duration getTimeSpan();
		int getDistance();
		boolean getOutsidePrimRegion();
		boolean getIsAccurate();
		/**
		 * Expected to return the same stop with the given duration, distance and accuracy flag;
		 * the caller casts the result back to its own stop type.
		 */
		IStopWithTransfer clone(Duration duration, int distance, boolean isAccurate);
		
    	String getStopWithTransferId();
    	String getTtIdentGroup();
    	String getTtIdent();
	}
	

	/****************************
	 ********* CLASSES  *************
	 ****************************/
	
	public static class PlaceDesc extends ApiParcelable implements IPlaceDesc {

		/**
		 * Written with its class name on save so that the concrete id class can be recreated on
		 * read.
		 */
		private final IPlaceId placeId;

		private final String name;
		private final LocPoint locPoint;
		private final TripNameStyle tns;
		private final ImmutableList<String> ttIdents;
		private final String desc;
		private final ImmutableList<PoiVehicle> poiVehicles;
		private final int primaryColor;
		private final int secondaryColor;
		private final boolean showSmallPin;
		private final int prefferedZoomLevel;
		

		public PlaceDesc(IPlaceId placeId, String name, LocPoint locPoint, TripNameStyle tns, ImmutableList<String> ttIdents, String desc, ImmutableList<PoiVehicle> poiVehicles,
				int primaryColor, int secondaryColor, boolean showSmallPin, int prefferedZoomLevel) {
			this.placeId = placeId;
			this.name = name;
			this.locPoint = locPoint;
			this.tns = tns;
			this.ttIdents = ttIdents;
			this.desc = desc;
			this.poiVehicles = poiVehicles;
			this.primaryColor = primaryColor;
			this.secondaryColor = secondaryColor;
			this.showSmallPin = showSmallPin;
			this.prefferedZoomLevel = prefferedZoomLevel;
		}

		
		/**
		 * Must read fields in exactly the order save writes them; reordering either side corrupts
		 * every value after the change.
		 */
		public PlaceDesc(ApiDataInput d) {
			this.placeId = (IPlaceId)d.readParcelableWithName();

			this.name = d.readString();
			this.locPoint = d.readObject(LocPoint.CREATOR);
			this.tns = d.readObject(TripNameStyle.CREATOR);
			this.ttIdents = d.readStrings();
			this.desc = d.readString();
			this.poiVehicles = d.readImmutableList(PoiVehicle.CREATOR);
			
			this.primaryColor = d.readInt();
			this.secondaryColor = d.readInt();
			this.showSmallPin = d.readBoolean();
			this.prefferedZoomLevel = d.readInt();
		}
		
		/**
		 * The flags argument is passed to nested parcelables only; primitives and strings are
		 * written as they are.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.writeWithName(placeId, flags);

			d.write(name);
			d.write(locPoint, flags);
			d.write(tns, flags);
			d.writeStrings(ttIdents);
			d.write(desc);
			d.write(poiVehicles, flags);
			
			d.write(primaryColor);
			d.write(secondaryColor);
			d.write(showSmallPin);
			d.write(prefferedZoomLevel);
		}
		
		/**
		 * Lets generic list and parcel readers build PlaceDesc instances from an ApiDataInput.
		 */
		public static final ApiCreator<PlaceDesc> CREATOR = new ApiCreator<PlaceDesc>() { public PlaceDesc create(ApiDataInput d) { return new PlaceDesc(d); } public PlaceDesc[] newArray(int size) { return new PlaceDesc[size]; } };


		@Override
		public IPlaceId getPlaceId() {
			return placeId;
		}

		@Override
		public String getName(IContext context) {
			return name;
		}

		public String getName() {
			return name;
		}
		
		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint) {
			return getLocPoint();
		}

		public LocPoint getLocPoint() {
			return locPoint;
		}

		@Override
		public TripNameStyle getTns(IContext context) {
			return tns;
		}
		
		public TripNameStyle getTns() {
			return tns;
		}
		
		@Override
		public ImmutableList<String> getTtIdents(IContext context) {
			return ttIdents;
		}
		
		@Override
		public ImmutableList<String> getTtIdents(
				ImmutableList<String> currentTtIdentsWithPriority) {
			// The null context is harmless here because the context-taking overload ignores its
			// argument.
			return getTtIdents((IContext)null);
		}
		
		public ImmutableList<String> getTtIdents() {
			return ttIdents;
		}
		
		@Override
		public String getDesc(IContext context) {
			return getDesc();
		}

		public String getDesc() {
			return desc;
		}

		@Override
		public ImmutableList<PoiVehicle> getPoiVehicles() {
			return poiVehicles;
		}

		@Override
		public int getPrimaryColor(IContext context) {
			return getPrimaryColor();
		}
		
		public int getPrimaryColor() {
			return primaryColor;
		}

		@Override
		public int getSecondaryColor(IContext context) {
			return getSecondaryColor();
		}
		
		public int getSecondaryColor() {
			return secondaryColor;
		}
		
		@Override
		public boolean getShowSmallPin() {
			return showSmallPin;
		}

		@Override
		public int getPrefferedZoomLevel() {
			return prefferedZoomLevel;
		}
	}
	
	/**
	 * A POI id compared by value, so two instances with the same poiId and flags are equal and
	 * hash alike.
	 */
	public static class GroupPoiId extends ApiParcelable implements IGroupPoiId {
		
		private final int poiId;
		private final int flags;
		
		public GroupPoiId(int poiId, int flags) {
			this.poiId = poiId;
			this.flags = flags;
		}
		
		public GroupPoiId(ApiDataInput d) {
			this.poiId = d.readInt();
			this.flags = d.readInt();
		}
		
		/**
		 * The parameter flags shadows the field, so this.flags is needed to write the id's own
		 * flags rather than the save flags.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(poiId);
			d.write(this.flags);
		}
		

		@Override
		public int getPoiId() {
			return poiId;
		}
		
		@Override
		public int getFlags() {
			return flags;
		}
		
		
		/**
		 * With poiId 5 and flags 1: 29*17+5 = 498, then 29*498+1 = 14443.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29*result + poiId;
			result = 29*result + flags;
			return result;
		}

		/**
		 * Equal only to another GroupPoiId whose poiId and flags both match.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof GroupPoiId)) return false;
			GroupPoiId lhs = (GroupPoiId)o; 
			return (lhs != null
					&& poiId == lhs.poiId
					&& flags == lhs.flags
					);
		}
		
		public static final ApiCreator<GroupPoiId> CREATOR = new ApiCreator<GroupPoiId>() { public GroupPoiId create(ApiDataInput d) { return new GroupPoiId(d); } public GroupPoiId[] newArray(int size) { return new GroupPoiId[size]; } };

		@Override
		public PlaceType getPlaceType() {
			return PlaceType.GROUP_POI;
		}
	}
	
	/**
	 * Subclasses supply name, description, name style, location and colours; this class adds the
	 * id role, fixed defaults and the Google-backed refinement of stop times and distances.
	 */
	public static abstract class CustomPlace extends ApiParcelable implements ICustomPlace, IFjTransferPlace {
		
		public static final int DEFAULT_ZOOM_LEVEL = 16;
		
		/**
		 * Start messages are sent with "|" and the place name appended; end messages are sent
		 * bare.
		 */
		public static final String TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX = CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_START_DISTANCE_MATRIX";
		public static final String TASK_PROGRESS_END_DISTANCE_MATRIX = CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_END_DISTANCE_MATRIX";
		
		public static final String TASK_PROGRESS_START_DIRECTIONS_PREFIX = CustomPlace.class.getName() + ".TASK_PROGRESS_START_DIRECTIONS_PREFIX";
		public static final String TASK_PROGRESS_END_DIRECTIONS = CustomPlace.class.getName() + ".TASK_PROGRESS_END_DIRECTIONS";
		
		@Override
		public abstract String getName(IContext context);
		
		public abstract String getDesc(IContext context);
		
		public abstract TripNameStyle getTns(IContext context);

		public abstract LocPoint getLocPoint(LocPoint currentLocPoint);
		
		
		/****************************
		 ********* PlaceId ***********
		 ****************************/
		
		@Override
		public int getFlags() {
			// Same value as FLAG_NONE: a custom place is neither a stop nor a station.
			return 0;
		}
		
		@Override
		public PlaceType getPlaceType() {
			return PlaceType.CUSTOM_PLACE;
		}
		
		/**
		 * The covariant return makes the place its own id, so id equality and hashing are those of
		 * the place object.
		 */
		@Override
		public CustomPlace getPlaceId() {
			return this;
		}

		
		/****************************
		 ********* PlaceDesc **********
		 ****************************/
		
		@Override
		public ImmutableList<PoiVehicle> getPoiVehicles() {
			// A custom place has no vehicles of its own.
			return ImmutableList.of();
		}

		public abstract int getPrimaryColor(IContext context);
		
		public abstract int getSecondaryColor(IContext context);

		@Override
		public boolean getShowSmallPin() {
			return false;
		}

		@Override
		public int getPrefferedZoomLevel() {
			return DEFAULT_ZOOM_LEVEL;
		}
		
		/**
		 * Returns the stops in their original order, with measured values swapped in for stops the
		 * service answered and stops with an invalid answer dropped. If the feature is off, the
		 * request fails or is skipped, or nothing can be measured, the input list is returned
		 * unchanged.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public <T extends IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(final IContext context, final ITask task, ImmutableList<T> stopWithTransfers, LocPoint currentLocPoint) {
			// Only stops with a valid point can be sent as destinations.
			final ArrayList<T> distanceStops = new ArrayList<T>();
			for (T s : stopWithTransfers) {
				if (s.getLocPoint().isValid()) {
					distanceStops.add(s);
				}
			}
			// Both sides of each measurement need a valid point, so an invalid place point skips
			// the whole refinement.
			if (distanceStops.size() > 0 && getLocPoint(currentLocPoint).isValid()) {
				
				// Sort WalkFjStops

				Collections.sort(distanceStops, new Comparator<T>() {
					// Orders by time span ascending, then distance ascending; e.g. two stops both
					// at 5 minutes with 300 m and 200 m put the 200 m stop first.
					@Override public int compare(T lhs, T rhs) {
						return !lhs.getTimeSpan().isEqual(rhs.getTimeSpan()) ? ( lhs.getTimeSpan().getMillis() < rhs.getTimeSpan().getMillis() ? -1 : 1 ) :
							lhs.getDistance() != rhs.getDistance() ? ( lhs.getDistance() < rhs.getDistance() ? -1 : 1 ) :
								0;
					}});
				
				final ArrayList<LocPoint> destinations = new ArrayList<LocPoint>();
				for (T s : distanceStops) {
					// At most 50 destinations are sent; sorting first makes these the 50 best by
					// estimate, and the rest keep their estimates because they never enter the
					// map.
					if (destinations.size() < 50) {
						destinations.add(s.getLocPoint());
					}
				}
				
				// Null means nothing was measured, so the original list is returned.
				final List<? extends DurDist> res = tryGetDurDists(context, task, destinations, currentLocPoint);
				if (res != null) {
					HashMap<LocPoint, DurDist> durDistHash = new HashMap<LocPoint, DurDist>();
					// The result list is indexed like destinations, one element per sent point;
					// stops at equal LocPoints share one entry.
					for (int i = 0; i < destinations.size(); i++) {
						durDistHash.put(destinations.get(i), res.get(i));
					}
					ImmutableList.Builder<T> ret = ImmutableList.builder(); 
					// Walks the original list, not the sorted copy, so the output keeps the
					// caller's order.
					for (int i = 0; i < stopWithTransfers.size(); i++) {
						T s = stopWithTransfers.get(i);
						
						if (s.getLocPoint().isValid()) {
							DurDist dd = durDistHash.get(s.getLocPoint());
							// A stop found in the map with an invalid element is left out; a stop
							// not in the map (beyond the 50 cap) is kept as is.
							if (dd != null) {
								if (dd.isValid()) {
									ret.add((T)s.clone(dd.getDuration(), dd.getDistance(), true));
								}
							} else {
								ret.add(s);
							}
						} else {
							ret.add(s);
						}
					}
					stopWithTransfers = ret.build();
				}
			}
			return stopWithTransfers;
		}
		
		/**
		 * Returns one DurDist per destination in the same order, with DurDist.INVALID for failed
		 * elements, or null when disabled, skipped, canceled or failed.
		 */
		protected List<? extends DurDist> tryGetDurDists(final IContext context, final ITask task, final List<? extends LocPoint> destinations, LocPoint currentLocPoint) {
			List<DurDist> ret = null;
			if (context.isCustomPlaceGetDirDistEnabled()) {
				ImmutableList.Builder<GoogleLocationOrAddress> googleDests = ImmutableList.builder();
				for (LocPoint l : destinations) {
					googleDests.add(new GoogleLocationOrAddress(l, null));
				}

				// One origin, this place, against all destinations, so the answer has a single
				// row.
				GoogleDistanceMatrixParam googleDistanceMatrixParam = new GoogleDistanceMatrixParam(
						ImmutableList.of(new GoogleLocationOrAddress(getLocPoint(currentLocPoint), null)),
						googleDests.build(), 
						1, 0);
					
				// The caller waits for this sub-task, so running one of the same task class is
				// refused.
				if (task.getParam().getTaskClassId() == googleDistanceMatrixParam.getTaskClassId()) { // Check, if there is no infinite loop and same class
					throw new RuntimeException("Task Class Ids must not be the same!");
				}
				
				
				// A rise in the skip count while waiting means the user chose to skip this step.
				final int initSkipCount = task.getSkipCount();
				final ResultWrp resultWrp = new ResultWrp();
				// Including hashCode gives each place its own sub-task id on the shared executor.
				final String subTaskId = CustomPlace.class.getName() + ".TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX." + hashCode();
				// Runs on the executor's side; ResultWrp's synchronized accessors make the stored
				// result visible to the polling thread.
				final ITaskResultListener listener = new ITaskResultListener() {
					@Override public void onTaskCompleted(String taskId, ITaskResult result, Bundle taskState) {
						resultWrp.setResult(result);
						Thread.currentThread();
					}};
				task.onTaskProgress(-1, TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX + "|" + getName(context));
				context.getTaskExecutor().executeTask(subTaskId, googleDistanceMatrixParam, null, listener, null);
				// Polls every 100 ms; an interrupt is swallowed and the loop simply checks again.
				while (resultWrp.getResult() == null && task.getSkipCount() <= initSkipCount && !task.isCanceled()) {
					try { Thread.sleep(100); } catch (InterruptedException e) { }
				}
				// On skip the pending sub-task is canceled and the toast points to the setting
				// that turns this lookup off.
				if (initSkipCount < task.getSkipCount()) {
					context.getTaskExecutor().cancelTask(subTaskId, listener);
					context.getTaskExecutor().getHandlerUi().post(new Runnable() { @Override public void run() {
						Toast.makeText(context.getAndroidContext(), R.string.custom_place_can_turn_off_getting_exact_distances, Toast.LENGTH_LONG).show();
					}});
				} else if (resultWrp.getResult() == null || !resultWrp.getResult().isValidResult()) {
					// Cancels only when no result came back; an invalid result means the sub-task
					// already finished.
					if (resultWrp.getResult() == null) {
						context.getTaskExecutor().cancelTask(subTaskId, listener);
					}
					context.getTaskExecutor().getHandlerUi().post(new Runnable() { @Override public void run() {
						Toast.makeText(context.getAndroidContext(), R.string.custom_place_couldnt_get_exact_distances, Toast.LENGTH_LONG).show();
					}});
				}
				// Sent on every path once the start message was sent, so progress displays can
				// close the step.
				task.onTaskProgress(-1, TASK_PROGRESS_END_DISTANCE_MATRIX);
				
				// A valid result is used even if the wait ended by skip or cancel, provided it
				// arrived before this check.
				if (resultWrp.getResult() != null && resultWrp.getResult().isValidResult()) {
					GoogleDistanceMatrixResult result = (GoogleDistanceMatrixResult)resultWrp.getResult();
					ret = new ArrayList<DurDist>();
					// Reads row 0 only, matching the single origin; status 0 marks a usable
					// element, and INVALID keeps later elements aligned with their destinations.
					for (GoogleDistanceMatrixElement elem : result.getRows().get(0).getElements()) {
						if (elem.getStatus() == 0) {
							ret.add(new DurDist(elem.getDuration().getValue(), elem.getDistance().getValue()));
						} else {
							ret.add(DurDist.INVALID);
						}
					}
				}
			}
			return ret;
		}
		
		/**
		 * Same blocking sub-task pattern as tryGetDurDists, but for one destination via
		 * Directions; returns duration, distance and the route polyline, or null when disabled or
		 * when no valid result arrived.
		 */
		@Override
		public DurDistPolyline tryGetDurDistPolyline(final IContext context, final ITask task, final LocPoint destination, LocPoint currentLocPoint) {
			DurDistPolyline ret = null;
			if (context.isCustomPlaceGetDirDistPolylineEnabled()) {
				GoogleDirectionsParam googleDirectionsParam = new GoogleDirectionsParam(
						new GoogleLocationOrAddress(getLocPoint(currentLocPoint), null),
						new GoogleLocationOrAddress(destination, null),
						1, 0);
				
				final int initSkipCount = task.getSkipCount();
				final ResultWrp resultWrp = new ResultWrp();
				final String subTaskId = CustomPlace.class.getName() + ".TASK_PROGRESS_START_DIRECTIONS_PREFIX." + hashCode();
				final ITaskResultListener listener = new ITaskResultListener() {
					@Override public void onTaskCompleted(String taskId, ITaskResult result, Bundle taskState) {
						resultWrp.setResult(result);
						Thread.currentThread();
					}};
				task.onTaskProgress(-1, TASK_PROGRESS_START_DIRECTIONS_PREFIX + "|" + getName(context));
				context.getTaskExecutor().executeTask(subTaskId, googleDirectionsParam, null, listener, null);
				while (resultWrp.getResult() == null && task.getSkipCount() <= initSkipCount && !task.isCanceled()) {
					try { Thread.sleep(100); } catch (InterruptedException e) { }
				}
				// A skip cancels the sub-task and suggests turning off exact directions.
				if (initSkipCount < task.getSkipCount()) {
					context.getTaskExecutor().cancelTask(subTaskId, listener);
					context.getTaskExecutor().getHandlerUi().post(new Runnable() { @Override public void run() {
						Toast.makeText(context.getAndroidContext(), R.string.custom_place_can_turn_off_getting_exact_directions, Toast.LENGTH_LONG).show();
					}});
				} else if (resultWrp.getResult() == null || !resultWrp.getResult().isValidResult()) {
					context.getTaskExecutor().getHandlerUi().post(new Runnable() { @Override public void run() {
						Toast.makeText(context.getAndroidContext(), R.string.custom_place_couldnt_get_exact_directions, Toast.LENGTH_LONG).show();
					}});
				}
				task.onTaskProgress(-1, TASK_PROGRESS_END_DIRECTIONS);
				
				// Duration and distance come from the single route result, paired with its
				// polyline.
				if (resultWrp.getResult() != null && resultWrp.getResult().isValidResult()) {
					GoogleDirectionsResult result = (GoogleDirectionsResult)resultWrp.getResult();
					ret = new DurDistPolyline(new DurDist(result.getDuration().getValue(), result.getDistance().getValue()), result.getPolyline());
				}
			}
			return ret;
		}
		
		/**
		 * Holds the sub-task result written on the listener's thread and read by the polling
		 * thread; null means no result yet.
		 */
		private static class ResultWrp {
			private ITaskResult result = null;
			
			public synchronized ITaskResult getResult() {
				return result;
			}
			
			public synchronized void setResult(ITaskResult result) {
				this.result = result;
			}
		}
	}
	

}
