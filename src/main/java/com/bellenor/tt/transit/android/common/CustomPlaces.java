/*
 * Defines the kinds of place a trip can start or end at, and how each resolves its name,
 * description, colors, icon style and coordinates. All of them read timetable idents from the
 * history entry stored for the place in the places database. The cacheable layer puts the places
 * database in front of the superclass direction lookups: it reads stored paths first, asks the
 * superclass only for what is missing, and writes fresh results back. The concrete places are the
 * device's current location, autocomplete predictions, named places and bare points. Each one
 * writes its fields in save and reads them back in the same order through its ApiCreator, and
 * lazily builds one shared static TripNameStyle from a drawable and its primary color.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.CustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GooglePrediction;
import com.bellenor.tt.cg.an.lib.task.ws.WsGoogleApis.GoogleUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.db.PlacesDb.HistPlace;
import com.bellenor.tt.transit.android.db.PlacesDb.LocPath;
import com.bellenor.tt.transit.android.db.PlacesDb.LocPointCouple;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomPlaces
{
	/**
	 * Base for every place in this file; adds a history-based ident lookup and leaves the rest of
	 * the place behaviour abstract.
	 */
	public static abstract class CustomPlaceBase extends CustomPlace
	{
		@Override
		public ImmutableList<String> getTtIdents(IContext context)
		{
			// Resolves the app-wide context from the Android context, because the places database
			// lives there and not on IContext.
			final GlobalContext gct = GlobalContext.get(context.getAndroidContext());
			final HistPlace histPlace = gct.getPlacesDb().getHistPlace(this);
			// A place with no stored history entry yields an empty list rather than null, so
			// callers can iterate without a check.
			return histPlace != null ? histPlace.getTtIdents() : ImmutableList.<String>of();
		}
		
		/**
		 * The priority-ordered overload hands back the given list unchanged, so the caller's order
		 * and contents are kept as they are.
		 */
		@Override
		public ImmutableList<String> getTtIdents(ImmutableList<String> currentTtIdentsWithPriority)
		{
			return currentTtIdentsWithPriority;
		}
	}
	
	/**
	 * Adds a read-through cache in the places database around the superclass lookups. Entries are
	 * keyed on an origin/destination pair, where the origin is this place's point resolved against
	 * the current location.
	 */
	public static abstract class CustomCacheablePlace extends CustomPlaceBase
	{
		@Override
		public DurDistPolyline tryGetDurDistPolyline(IContext context, ITask task, LocPoint destination, LocPoint currentLocPoint)
		{
			final DurDistPolyline ret;
			// When the context turns the feature off, the database is neither read nor written and
			// the call goes straight to the superclass.
			if (!context.isCustomPlaceGetDirDistPolylineEnabled())
			{
				ret = super.tryGetDurDistPolyline(context, task, destination, currentLocPoint);
			} else
			{
				final GlobalContext gct = GlobalContext.get(context.getAndroidContext());
				final PlacesDb placesDb = gct.getPlacesDb();
				
				
				// The cache key depends on what the subclass returns from getLocPoint for the
				// given current location. For the fixed places in this file that is always their
				// stored point.
				final LocPoint origin = getLocPoint(currentLocPoint);

				final LocPointCouple origDest = new LocPointCouple(origin, destination);
				final LocPath path = placesDb.getLocPath(origDest);
				// A stored path counts as a hit here only if it has a polyline for this origin.
				// Paths stored by tryGetDurDists carry a null polyline, so they miss here and go
				// to the superclass lookup.
				if (path != null && path.getPolylineByOrigin(origin) != null)
				{
					ret = new DurDistPolyline(path.getDurDist(), path.getPolylineByOrigin(origin));
				} else
				{
					ret = super.tryGetDurDistPolyline(context, task, destination, currentLocPoint);
					
					// Only successful lookups are stored. A null result leaves the database
					// untouched, so the next call tries the lookup again.
					if (ret != null)
					{
						final LocPath newPath = new LocPath(origin, destination, ret.getDurDist(), ret.getPolyLine());
						placesDb.addLocPaths(ImmutableList.of(newPath));
					}
				}
			}
			
			return ret;
		}

		/**
		 * Returns one entry per destination, in the order given. Cache hits are answered from the
		 * database, and all misses go to the superclass in one batched call.
		 */
		@Override
		protected List<? extends DurDist> tryGetDurDists(IContext context, ITask task, List<? extends LocPoint> destinations, LocPoint currentLocPoint)
		{
			final List<? extends DurDist> ret;
			if (!context.isCustomPlaceGetDirDistEnabled())
			{
				ret = super.tryGetDurDists(context, task, destinations, currentLocPoint);
			} else
			{
				final GlobalContext gct = GlobalContext.get(context.getAndroidContext());
				final PlacesDb placesDb = gct.getPlacesDb();
				
				
				final LocPoint origin = getLocPoint(currentLocPoint);
				
				final ArrayList<LocPoint> destsToGetOnline = new ArrayList<LocPoint>();
				final HashMap<LocPoint, DurDist> map = new HashMap<LocPoint, DurDist>();
				for (LocPoint dest: destinations)
				{
					final LocPath path = placesDb.getLocPath(new LocPointCouple(origin, dest));
					// Unlike the polyline lookup, any stored path counts as a hit here, with or
					// without a polyline.
					if (path != null)
					{
						map.put(dest, path.getDurDist());
					} else
					{
						destsToGetOnline.add(dest);
					}
				}
				
				// When every destination was cached, the superclass is not called at all.
				if (destsToGetOnline.size() > 0)
				{
					final List<? extends DurDist> superRet = super.tryGetDurDists(context, task, destsToGetOnline, currentLocPoint);
					// If the batched lookup fails, the misses get no map entry and come out as
					// null slots in the result. Nothing is stored in that case.
					if (superRet != null)
					{
						final ArrayList<LocPath> newPaths = new ArrayList<LocPath>();
						// Results are paired with misses by index, so the superclass must return a
						// list of the same size and order as destsToGetOnline. For example, misses
						// [B, D] take superRet[0] for B and superRet[1] for D. Paths stored here
						// have no polyline.
						for (int i = 0; i < destsToGetOnline.size(); i++)
						{
							newPaths.add(new LocPath(origin, destsToGetOnline.get(i), superRet.get(i), null));
							map.put(destsToGetOnline.get(i), superRet.get(i));
						}
						placesDb.addLocPaths(newPaths);
					}
				}
				
				// Rebuilds the result in the caller's original order from the map. A destination
				// that appears twice shares one map entry and gets the same value in both slots.
				final ArrayList<DurDist> durDists = new ArrayList<DurDist>();
				for (LocPoint dest: destinations)
				{
					durDists.add(map.get(dest));
				}
				ret = durDists;
			}
			
			return ret;
		}
	}
	
	/**
	 * Places with a fixed name, description and point. The context-taking overrides just forward
	 * to the plain abstract getters, so the current location passed in is ignored.
	 */
	public static abstract class NamedPlaceBase extends CustomCacheablePlace
	{
		public abstract String getName();
		public abstract String getDesc();
		public abstract LocPoint getLocPoint();

		@Override
		public String getName(IContext context)
		{
			return getName();
		}

		@Override
		public String getDesc(IContext context)
		{
			return getDesc();
		}

		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint)
		{
			return getLocPoint();
		}

		@Override
		public int getSecondaryColor(IContext context)
		{
			// White secondary color, the same value the other concrete places here return.
			return context.getAndroidContext().getResources().getColor(android.R.color.white);
		}
	}
	
	/**
	 * The device's own position, kept as one shared instance. It extends the non-caching base, so
	 * its direction lookups never touch the path cache.
	 */
	public static class CurrentLoc extends CustomPlaceBase
	{
		private static final CurrentLoc singleton = new CurrentLoc();
		/**
		 * Built on the first getTns call and reused afterwards. The Context passed to that first
		 * call decides the icon and color for the rest of the process.
		 */
		private static TripNameStyle tns;
		
		public static CurrentLoc singleton()
		{
			return singleton;
		}
		
		/**
		 * Deserializing reads nothing and returns the shared instance, which matches save writing
		 * nothing.
		 */
		public static final ApiCreator<CurrentLoc> CREATOR = new ApiCreator<CurrentLoc>()
		{
			@Override
			public CurrentLoc create(ApiDataInput in)
			{
				return singleton;
			}

			@Override
			public CurrentLoc[] newArray(int size)
			{
				return new CurrentLoc[size];
			}
		};
		
		@Override
		public void save(ApiDataOutput out, int objectParamFlags)
		{
		}

		@Override
		public String getName(IContext context)
		{
			return context.getAndroidContext().getString(R.string.my_location);
		}

		@Override
		public String getDesc(IContext context)
		{
			// The current location has no description, so an empty string is returned instead of
			// null.
			return "";
		}
		
		@Override
		public TripNameStyle getTns(IContext context)
		{
			return getTns(context.getAndroidContext());
		}
		
		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint)
		{
			// Resolves to whatever point the caller passes in, so the place follows the device. A
			// null current location gives a null point.
			return currentLocPoint;
		}

		@Override
		public int getPrimaryColor(IContext context)
		{
			return getPrimaryColor(context.getAndroidContext());
		}
		
		@Override
		public int getSecondaryColor(IContext context)
		{
			return context.getAndroidContext().getResources().getColor(android.R.color.white);
		}
		
		
		/**
		 * Builds the style once from the current-location drawable. The drawable is cast to
		 * BitmapDrawable to get its bitmap, and the style uses white and this class's default
		 * primary color.
		 */
		public static TripNameStyle getTns(Context context)
		{
			if (tns == null)
			{
				final int resId = R.drawable.ic_obj_curr_location;
				final BitmapDrawable btmpDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
				tns = new TripNameStyle(Color.WHITE, CmnIcon.create(BitmapUtils.getDrawableIconId(context, resId), btmpDrawable.getBitmap(), false), getPrimaryColor(context));
			}
			return tns;
		}
		
		public static int getPrimaryColor(Context context)
		{
			return context.getResources().getColor(R.color.ic_color_default);
		}
	}
	
	/**
	 * A custom place that can also report a fixed point without being given a current location.
	 */
	public interface IUserPlaceCandidate extends ICustomPlace
	{
		LocPoint getLocPoint();
	}
	
	/**
	 * A place taken from an autocomplete prediction. It is created with LocPoint.INVALID and gets
	 * real coordinates later through clone.
	 */
	public static class GoogleAcPlace extends CustomCacheablePlace implements IUserPlaceCandidate
	{
		private static TripNameStyle tns;
		
		private final String name;
		private final String desc;
		private final String reference;
		private final String id;
		private final LocPoint locPoint;
		
		public static GoogleAcPlace create(GooglePrediction googlePrediction)
		{
			// Splits the prediction's single description text into a name and a description.
			final Couple<String, String> nameDesc = GoogleUtils.generateNameDesc(googlePrediction.getDescription());
			return new GoogleAcPlace(nameDesc.getFirst(), nameDesc.getSecond(), googlePrediction.getReference(), googlePrediction.getId(), LocPoint.INVALID);
		}
		
		public GoogleAcPlace(String name, String desc, String reference, String id, LocPoint locPoint)
		{
			this.name = name;
			this.desc = desc;
			this.reference = reference;
			this.id = id;
			this.locPoint = locPoint;
		}
		
		public static final ApiCreator<GoogleAcPlace> CREATOR = new ApiCreator<GoogleAcPlace>()
		{
			@Override
			public GoogleAcPlace create(ApiDataInput in)
			{
				return new GoogleAcPlace(in);
			}

			@Override
			public GoogleAcPlace[] newArray(int size)
			{
				return new GoogleAcPlace[size];
			}
		};
		
		/**
		 * Reads fields in the exact order save writes them: name, desc, reference, id, then
		 * locPoint.
		 */
		public GoogleAcPlace(ApiDataInput in)
		{
			name = in.readString();
			desc = in.readString();
			reference = in.readString();
			id = in.readString();
			locPoint = in.readObject(LocPoint.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput out, int objectParamFlags)
		{
			out.write(name);
			out.write(desc);
			out.write(reference);
			out.write(id);
			out.write(locPoint, objectParamFlags);
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getDesc()
		{
			return desc;
		}
		
		public String getReference()
		{
			return reference;
		}
		
		public String getId()
		{
			return id;
		}
		
		public LocPoint getLocPoint()
		{
			return locPoint;
		}
		
		
		/**
		 * Only name, desc and id affect identity; reference and locPoint are ignored. A clone with
		 * resolved coordinates therefore equals its unresolved original and hashes the same, as
		 * (17*29 + h(name))*29 and so on.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(desc);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof GoogleAcPlace)) return false;
			final GoogleAcPlace o = (GoogleAcPlace) obj;

			return o != null
				&& EqualsUtils.equalsCheckNull(name, o.name)
				&& EqualsUtils.equalsCheckNull(desc, o.desc)
				&& EqualsUtils.equalsCheckNull(id, o.id);
		}
		
		@Override
		public String getName(IContext context)
		{
			return name;
		}

		@Override
		public String getDesc(IContext context)
		{
			// Adds a resource suffix after a space so the list entry shows where the result came
			// from.
			return desc + " " + context.getAndroidContext().getString(R.string.ac_google_ac_item_suffix);
		}
		
		@Override
		public TripNameStyle getTns(IContext context)
		{
			return getTns(context.getAndroidContext());
		}
		
		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint)
		{
			return locPoint;
		}

		@Override
		public int getPrimaryColor(IContext context)
		{
			return getPrimaryColor(context.getAndroidContext());
		}
		
		@Override
		public int getSecondaryColor(IContext context)
		{
			return context.getAndroidContext().getResources().getColor(android.R.color.white);
		}
		
		/**
		 * Returns a new instance with the same identity fields and the given point. The original
		 * is left unchanged, since all its fields are final.
		 */
		public GoogleAcPlace clone(LocPoint locPoint)
		{
			return new GoogleAcPlace(name, desc, reference, id, locPoint);
		}
		
		
		/**
		 * Same lazy, build-once style as CurrentLoc, but from the point-of-interest drawable with
		 * the normal primary color.
		 */
		public static TripNameStyle getTns(Context context)
		{
			if (tns == null)
			{
				final int resId = R.drawable.ic_obj_poi;
				final BitmapDrawable btmpDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
				tns = new TripNameStyle(Color.WHITE, CmnIcon.create(BitmapUtils.getDrawableIconId(context, resId), btmpDrawable.getBitmap(), false), getPrimaryColor(context));
			}
			return tns;
		}
		
		public static int getPrimaryColor(Context context)
		{
			return context.getResources().getColor(R.color.primary_normal);
		}
	}
	
	/**
	 * A place the user has saved. It keeps a link to the candidate it was made from through
	 * getOrigPlace.
	 */
	public interface IUserPlace extends ICustomPlace
	{
		String getName();
		String getDesc();
		LocPoint getLocPoint();
		IUserPlaceCandidate getOrigPlace();
	}
	
	/**
	 * A fixed point with a name and description. NamedPlaceBase routes the context-taking getters
	 * to these fields.
	 */
	public static class NamedPlace extends NamedPlaceBase implements IUserPlaceCandidate
	{
		private static TripNameStyle tns;
		
		private final String name;
		private final String desc;
		private final LocPoint locPoint;
		
		public NamedPlace(LocPoint locPoint, String name, String desc)
		{
			this.locPoint = locPoint;
			this.name = name;
			this.desc = desc;
		}
		
		public static final ApiCreator<NamedPlace> CREATOR = new ApiCreator<NamedPlace>()
		{
			@Override
			public NamedPlace create(ApiDataInput in)
			{
				return new NamedPlace(in);
			}

			@Override
			public NamedPlace[] newArray(int size)
			{
				return new NamedPlace[size];
			}
		};
		
		/**
		 * The field order here (locPoint, name, desc) differs from GoogleAcPlace and must match
		 * this class's own save.
		 */
		public NamedPlace(ApiDataInput in)
		{
			locPoint = in.readObject(LocPoint.CREATOR);
			name = in.readString();
			desc = in.readString();
		}
		
		@Override
		public void save(ApiDataOutput out, int objectParamFlags)
		{
			out.write(locPoint, objectParamFlags);
			out.write(name);
			out.write(desc);
		}
		
		public LocPoint getLocPoint()
		{
			return locPoint;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getDesc()
		{
			return desc;
		}
		
		
		/**
		 * All three fields take part in identity, so the same point under another name is a
		 * different place.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(name);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(desc);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof NamedPlace)) return false;
			final NamedPlace o = (NamedPlace) obj;

			return o != null
				&& EqualsUtils.equalsCheckNull(locPoint, o.locPoint)
				&& EqualsUtils.equalsCheckNull(name, o.name)
				&& EqualsUtils.equalsCheckNull(desc, o.desc);
		}

		@Override
		public TripNameStyle getTns(IContext context)
		{
			return getTns(context.getAndroidContext());
		}

		@Override
		public int getPrimaryColor(IContext context)
		{
			return getPrimaryColor(context.getAndroidContext());
		}
		
		
		public static TripNameStyle getTns(Context context)
		{
			if (tns == null)
			{
				final int resId = R.drawable.ic_obj_named_place;
				// Holds its own static style, separate from UnnamedPlace's even though both use
				// the same drawable.
				final BitmapDrawable btmpDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
				tns = new TripNameStyle(Color.WHITE, CmnIcon.create(BitmapUtils.getDrawableIconId(context, resId), btmpDrawable.getBitmap(), false), getPrimaryColor(context));
			}
			return tns;
		}
		
		public static int getPrimaryColor(Context context)
		{
			return context.getResources().getColor(R.color.primary_normal);
		}
	}
	
	
	/**
	 * A bare point with no name of its own. The name comes from resources and the description is
	 * the point's text form.
	 */
	public static class UnnamedPlace extends CustomCacheablePlace implements IUserPlaceCandidate
	{
		private static TripNameStyle tns;
		
		private final LocPoint locPoint;
		
		public UnnamedPlace (LocPoint locPoint)
		{
			this.locPoint = locPoint;
		}
		
		public static final ApiCreator<UnnamedPlace> CREATOR = new ApiCreator<UnnamedPlace>()
		{
			@Override
			public UnnamedPlace create(ApiDataInput in)
			{
				return new UnnamedPlace(in);
			}

			@Override
			public UnnamedPlace[] newArray(int size)
			{
				return new UnnamedPlace[size];
			}
		};
		
		public UnnamedPlace(ApiDataInput in)
		{
			locPoint = in.readObject(LocPoint.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput out, int objectParamFlags)
		{
			out.write(locPoint, objectParamFlags);
		}
		
		
		public LocPoint getLocPoint()
		{
			return locPoint;
		}
		
		
		/**
		 * Identity is the point alone, so two unnamed places at the same point are equal. The hash
		 * is 17*29 + h(locPoint) = 493 + h(locPoint).
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
			return result;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof UnnamedPlace)) return false;
			final UnnamedPlace o = (UnnamedPlace) obj;
			
			return o != null && EqualsUtils.equalsCheckNull(locPoint, o.locPoint);
		}
		
		@Override
		public String getName(IContext context)
		{
			return context.getAndroidContext().getString(R.string.unnamed_place);
		}

		@Override
		public String getDesc(IContext context)
		{
			// Shows the point's toString output as the description; a null point would throw here.
			return locPoint.toString();
		}
		
		@Override
		public TripNameStyle getTns(IContext context)
		{
			return getTns(context.getAndroidContext());
		}
		
		@Override
		public LocPoint getLocPoint(LocPoint currentLocPoint)
		{
			return locPoint;
		}

		@Override
		public int getPrimaryColor(IContext context)
		{
			return getPrimaryColor(context.getAndroidContext());
		}
		
		@Override
		public int getSecondaryColor(IContext context)
		{
			return context.getAndroidContext().getResources().getColor(android.R.color.white);
		}
		
		
		/**
		 * Uses the named-place drawable, but builds and caches the style in this class's own
		 * static field.
		 */
		public static TripNameStyle getTns(Context context)
		{
			if (tns == null)
			{
				final int resId = R.drawable.ic_obj_named_place;
				final BitmapDrawable btmpDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
				tns = new TripNameStyle(Color.WHITE, CmnIcon.create(BitmapUtils.getDrawableIconId(context, resId), btmpDrawable.getBitmap(), false), getPrimaryColor(context));
			}
			return tns;
		}
		
		public static int getPrimaryColor(Context context)
		{
			return context.getResources().getColor(R.color.primary_normal);
		}
	}
}
