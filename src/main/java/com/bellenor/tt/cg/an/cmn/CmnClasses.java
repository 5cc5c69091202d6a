/*
 * Groups small value types that are serialized through ApiParcelable: a 128-bit hash kept as two
 * longs, an icon keyed by that hash and shared through the BitmapUtils icon cache, a
 * duration/distance pair, a polyline that carries one, and three IGroupId implementations that
 * describe a selection of tt identifiers. Each parcelable type writes its fields in save in the
 * same order that its ApiDataInput constructor or CREATOR reads them back, so changing one side
 * means changing the other. GroupIdNormal holds an explicit sorted identifier list. GroupIdAuto
 * and GroupIdAll are field-less singletons that work only from the available identifiers passed
 * into their methods.
 */
package com.bellenor.tt.cg.an.cmn;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.DelayInfoCache;
import com.bellenor.tt.cg.an.cmn.CmnUtils.BitmapUtils;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.utils.ComparableUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Acts only as a namespace for the nested static types and has no state of its own.
 */
public class CmnClasses {

	//====================================================================================================

	public static class LargeHash extends ApiParcelable
	{
		/**
		 * Rebuilds a hash through the ApiDataInput constructor, which reads the upper long before
		 * the lower one, the same order save writes them.
		 */
		public static final ApiCreator<LargeHash> CREATOR = new ApiCreator<LargeHash>() {
			@Override public LargeHash create(ApiDataInput d) { return new LargeHash(d); }
			@Override public LargeHash[] newArray(int size) { return new LargeHash[size]; }
		};
		
		/**
		 * Holds bytes 8..15 of the 16-byte form, little-endian; md5Lower holds bytes 0..7 the same
		 * way.
		 */
		private final long md5Upper;
		private final long md5Lower;
		
		public LargeHash(long md5Upper, long md5Lower)
		{
			this.md5Upper = md5Upper;
			this.md5Lower = md5Lower;
		}
		
		/**
		 * Packs the bytes little-endian: byte i fills bits i*8..i*8+7 of md5Lower, and byte i+8
		 * fills the same bits of md5Upper. For example, bytes[0]=0x01, bytes[1]=0x02 and all
		 * others zero give md5Lower=0x0201 and md5Upper=0. Any length other than 16 throws
		 * RuntimeException.
		 */
		public LargeHash(byte[] bytes)
		{
			if (bytes.length != 16) throw new RuntimeException();
			
			long md5Lower = 0;

			for (int i = 0; i < 8; i++)
				md5Lower |= (long)val(bytes[i]) << (i * 8);
				
			this.md5Lower = md5Lower;
			
			long md5Upper = 0;

			for (int i = 0; i < 8; i++)
				md5Upper |= (long)val(bytes[i + 8]) << (i * 8);
				
			this.md5Upper = md5Upper;
		}
		
		/**
		 * The hex text must decode to exactly 16 bytes, which means 32 hex digits; any other
		 * length is rejected by the byte[] constructor.
		 */
		public LargeHash(String hexString) { this(decodeHash(hexString)); }
		
		public LargeHash(ApiDataInput d) 
		{
			md5Upper = d.readLong();
			md5Lower = d.readLong();
		}

		@Override
		public void save(ApiDataOutput d, int parcelableFlags)
		{
			d.write(md5Upper);
			d.write(md5Lower);
		}
		
		/**
		 * Reverses the byte[] constructor, so new LargeHash(h.getBytes()) equals h and the
		 * original bytes come back in the same order.
		 */
		public byte[] getBytes()
		{
			byte[] ret = new byte[16];

			for (int i = 0; i < 8; i++)
				ret[i] = (byte)((md5Lower >> (i * 8)) & 0xFF);

			for (int i = 0; i < 8; i++)
				ret[i + 8] = (byte)((md5Upper >> (i * 8)) & 0xFF);

			return ret;
		}

		public long getMd5Upper() { return md5Upper; }
		public long getMd5Lower() { return md5Lower; }
		
		@Override
		public int hashCode() 
		{
			// Folds each long into an int by XOR-ing its high and low halves, then combines the
			// upper and lower results with the same 493/29 pattern the other types here use.
			return ((int)(md5Upper ^ (md5Upper>>>32)) + 493) * 29 + (int)(md5Lower ^ (md5Lower>>>32));
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof LargeHash)) return false;
			LargeHash lhs = (LargeHash)o;
			return md5Upper == lhs.md5Upper && md5Lower == lhs.md5Lower;
		}
		
		/**
		 * Emits two uppercase hex digits per byte in getBytes order, 32 characters in all. The
		 * String constructor accepts this text and yields an equal LargeHash.
		 */
		@Override
		public String toString()
		{
		    byte[] bytes = getBytes();
		    StringBuilder res = new StringBuilder(bytes.length * 2);
		    final String HexAlphabet = "0123456789ABCDEF";
		    for (byte b : bytes)
		    {
		        // Shifting the unsigned value right by 4 gives the high nibble and masking with
		        // 0xF gives the low one, so byte 0xAB becomes "AB".
		        res.append(HexAlphabet.charAt(val(b) >> 4));
		        res.append(HexAlphabet.charAt(val(b) & 0xF));
		    }
		            		           
	        return res.toString();
		}
		
		
		/**
		 * Each character is upper-cased and offset from '0' to index the table: '0'..'9' map to
		 * 0..9, and 'A'..'F' sit at indices 17..22 and map to 0x0A..0x0F. So "1F" gives byte 0x1F,
		 * and lowercase input decodes the same way. Characters between '9' and 'A' map to zero. A
		 * character beyond 'F' or below '0', or an odd-length string, ends in an index exception.
		 */
		private static byte[] decodeHash(String hexString) 
		{
			byte[] bytes = new byte[hexString.length() / 2];

			int[] hexValue = {
					0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
					0x08, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F
			};

			for (int x = 0, i = 0; i < hexString.length(); i += 2, x += 1) 
				bytes[x] = (byte)((hexValue[Character.toUpperCase(hexString.charAt(i + 0)) - '0'] << 4) |
	                   	 	 	   hexValue[Character.toUpperCase(hexString.charAt(i + 1)) - '0']);
					 
			return bytes;
		}
		
		/**
		 * Widens a byte to its unsigned value 0..255.
		 */
		private static int val(byte b) { return b & 0xFF; }
	}
	
	/**
	 * The constructor is private, so every instance comes from create, which routes through the
	 * BitmapUtils icon cache keyed by the hash.
	 */
	public static class CmnIcon extends ApiParcelable
	{
		public static final ApiCreator<CmnIcon> CREATOR = new ApiCreator<CmnIcon>() {
			@Override public CmnIcon create(ApiDataInput d) { return CmnIcon.create(d); }
			@Override public CmnIcon[] newArray(int size) { return new CmnIcon[size]; }
		};
		
		private final LargeHash iconId;
		private final Bitmap bitmap;
		
		/**
		 * Looks up an icon with the same id first. If one exists, it is returned and the bitmap
		 * passed in is ignored. Otherwise a new icon is built and registered, with cachePersist
		 * passed through to the cache.
		 */
		public static CmnIcon create(LargeHash iconId, Bitmap bitmap, boolean cachePersist)
		{
			CmnIcon ret = BitmapUtils.getIcon(iconId);
			
			if (ret != null) return ret;
			else {
				ret = new CmnIcon(iconId, bitmap);
				
				BitmapUtils.addIcon(ret, cachePersist);
				
				return ret;
			}
		}
		
		/**
		 * Reads the hash and then the bitmap, the order save writes them. It registers with
		 * cachePersist false, so an icon already cached under that id is returned in place of a
		 * new one.
		 */
		public static CmnIcon create(ApiDataInput d)
		{
			LargeHash iconId = new LargeHash(d);
			Bitmap bitmap = d.readBitmap();
			
			return CmnIcon.create(iconId, bitmap, false);
		}

		private CmnIcon(LargeHash iconId, Bitmap bitmap)
		{
			this.iconId = iconId;
			this.bitmap = bitmap;
		}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags)
		{
			iconId.save(d, parcelableFlags);
			d.write(bitmap, parcelableFlags);
		}

		public LargeHash getIconId() { return iconId; }
		public Bitmap getBitmap() { return bitmap; }

		/**
		 * Hash and equality depend only on iconId, so two icons with the same id and different
		 * bitmaps count as equal.
		 */
		@Override
		public int hashCode() 
		{
			return iconId.hashCode();
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CmnIcon)) return false;
			CmnIcon lhs = (CmnIcon)o;
			return EqualsUtils.equalsCheckNull(iconId, lhs.iconId);
		}
	}
	
	//====================================================================================================
	// Classes
	//====================================================================================================

	public static class DurDist extends ApiParcelable
	{
		/**
		 * A distance of -1 makes isValid false whatever the duration is.
		 */
		public static final DurDist INVALID = new DurDist(CmnConstants.MIN_VALUE_DURATION, -1);
		
		public static final ApiCreator<DurDist> CREATOR = new ApiCreator<DurDist>() {
			@Override public DurDist create(ApiDataInput d) { return new DurDist(d); }
			@Override public DurDist[] newArray(int size) { return new DurDist[size]; }
		};
		
		private final Duration duration;
		private final int distance;

		public DurDist(Duration duration, int distance)
		{
			this.duration = duration;
			this.distance = distance;
		}
		
		/**
		 * Reads the duration and then the int distance, the same order save writes them.
		 */
		public DurDist(ApiDataInput d)
		{
			this.duration = d.readDuration();
			this.distance = d.readInt();
		}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags)
		{
			d.write(duration);
			d.write(distance);
		}
		
		public Duration getDuration() { return duration; }
		public int getDistance() { return distance; }
		
		@Override
		public int hashCode() 
		{
			return (EqualsUtils.hashCodeCheckNull(duration) + 493) * 29 + distance;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof DurDist)) return false;
			DurDist lhs = (DurDist)o;
			return EqualsUtils.equalsCheckNull(duration, lhs.duration) && distance == lhs.distance;
		}
		
		public boolean isValid() { return isValid(this); }
		/**
		 * Valid only when both the duration in milliseconds and the distance are zero or more, so
		 * zero values pass and INVALID fails. The argument and its duration must be non-null,
		 * because both are dereferenced.
		 */
		public static boolean isValid(DurDist durDist) { return durDist.duration.getMillis() >= 0 && durDist.distance >= 0; }
	}
	
	public static class DurDistPolyline extends ApiParcelable
	{
		public static final ApiCreator<DurDistPolyline> CREATOR = new ApiCreator<DurDistPolyline>() {
			@Override public DurDistPolyline create(ApiDataInput d) { return new DurDistPolyline(d); }
			@Override public DurDistPolyline[] newArray(int size) { return new DurDistPolyline[size]; }
		};
		
		// cached hash code
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		private final DurDist durDist;
		private final ImmutableList<LocPoint> polyLine;

		public DurDistPolyline(DurDist durDist, ImmutableList<LocPoint> polyLine)
		{
			this.durDist = durDist;
			this.polyLine = polyLine;
		}
		
		public DurDistPolyline(ApiDataInput d)
		{
			// Nested objects are read with their own CREATORs, pairing with the d.write(...,
			// parcelableFlags) calls in save.
			this.durDist = d.readObject(DurDist.CREATOR);
			this.polyLine = d.readImmutableList(LocPoint.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags)
		{
			d.write(durDist, parcelableFlags);
			d.write(polyLine, parcelableFlags);
		}
		
		public DurDist getDurDist() { return durDist; }
		public ImmutableList<LocPoint> getPolyLine() { return polyLine; }
		
		@Override
		public int hashCode() 
		{
			// Computes the hash once and reuses it; the fields are final, so the value cannot go
			// stale. A result that happens to equal the "not yet computed" sentinel is swapped for
			// HASHCODE_INVALID_REPLACEMENT, so it still gets cached and is not recomputed on every
			// call.
			if (this._hash == EqualsUtils.HASHCODE_INVALID) {
				int _hash = (EqualsUtils.hashCodeCheckNull(durDist) + 493) * 29 + EqualsUtils.itemsHashCode(polyLine);
				if (_hash == EqualsUtils.HASHCODE_INVALID)
					_hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return this._hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof DurDistPolyline)) return false;
			DurDistPolyline lhs = (DurDistPolyline)o;
			return EqualsUtils.equalsCheckNull(durDist, lhs.durDist) && EqualsUtils.itemsEqual(polyLine, lhs.polyLine);
		}
		
		public Duration getDuration() { return durDist.getDuration(); }
		public int getDistance() { return durDist.getDistance(); }

		/**
		 * Keeps the same DurDist and reverses only the points, so [A, B, C] becomes [C, B, A]. An
		 * empty polyline stays empty.
		 */
		public DurDistPolyline cloneReversed()
		{
		 	ImmutableList.Builder<LocPoint> b = ImmutableList.builder();
		 	for (int i = polyLine.size() - 1; i >= 0; i--)
		 		b.add(polyLine.get(i));
		 	return new DurDistPolyline(durDist, b.build());
		}
		
	}

	//====================================================================================================
	
	public static interface IGroupId extends IApiParcelable
	{
		/**
		 * getGroupClass returns one of these two values, and each implementation's value matches
		 * its canLoadGroupComp result.
		 */
		public static final int GROUP_CLASS_CAN_LOAD_COMP = 1;
		public static final int GROUP_CLASS_CANNOT_LOAD_COMP = 2;
		
		boolean isEmpty();
		GroupIdNormal getGroupIdNormal(ImmutableList<String> availSortedTtIdents);
		ImmutableList<String> generateTtIdents(ImmutableList<String> availSortedTtIdents);
		int getGroupClass();
		boolean canLoadGroupComp();
		boolean affectedByAvailTtsChange(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos);
		CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean shortText);
		CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos);
		Drawable getIcon(IContext context);
		IGroupId cloneForNewAvailTts(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos);
	}
	
	/**
	 * Provides the texts and icon that group ids use for their title, subtitle and icon, together
	 * with feature flags, the factory and the delay-info cache.
	 */
	public static interface IContext extends ITaskContext
	{
		boolean isGetDelayInfoEnabled();
		boolean isCustomPlaceGetDirDistEnabled();
		boolean isCustomPlaceGetDirDistPolylineEnabled();
		
		CmnFuncBase.IFuncClassesFactory getFactory();
		DelayInfoCache getDelayInfoCache();
		
		CharSequence getText_AutoTts();
		CharSequence getText_AutoTtsSubtitle();
		CharSequence getText_NoTtSelected();
		Drawable getIcon_AutoTts();
	}
	
	public static class GroupIdNormal extends ApiParcelable implements IGroupId
	{
		/**
		 * Has no identifiers, so isEmpty is true and getTitle falls back to the "no tt selected"
		 * text.
		 */
		public static final GroupIdNormal EMPTY = new GroupIdNormal(ImmutableList.<String>of());
		
		public static final ApiCreator<GroupIdNormal> CREATOR = new ApiCreator<GroupIdNormal>() {
			@Override public GroupIdNormal create(ApiDataInput d) { return new GroupIdNormal(d); }
			@Override public GroupIdNormal[] newArray(int size) { return new GroupIdNormal[size]; }
		};
		
		// cached hash code
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		private final ImmutableList<String> ttIdents;

		public GroupIdNormal(ImmutableList<String> ttIdents)
		{
			// The list must already be sorted when built in code; the ApiDataInput constructor
			// skips this check and keeps the list as read.
			ComparableUtils.assertSorted(ttIdents, true); 
			this.ttIdents = ttIdents;
		}
		
		public GroupIdNormal(ApiDataInput d)
		{
			this.ttIdents = d.readStrings();
		}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags)
		{
			d.writeStrings(ttIdents);
		}
		
		public ImmutableList<String> getTtIdents() { return ttIdents; }
		
		@Override
		public int hashCode() 
		{
			if (this._hash == EqualsUtils.HASHCODE_INVALID) {
				// The lazy caching follows the same pattern as DurDistPolyline, including swapping
				// out a result that equals the sentinel.
				int _hash = EqualsUtils.itemsHashCode(ttIdents) + 493;
				if (_hash == EqualsUtils.HASHCODE_INVALID)
					_hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				this._hash = _hash;
			}
			return this._hash;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof GroupIdNormal)) return false;
			GroupIdNormal lhs = (GroupIdNormal)o;
			return EqualsUtils.itemsEqual(ttIdents, lhs.ttIdents);
		}
		
		@Override public boolean isEmpty() { return ttIdents.size() == 0; }
		@Override public GroupIdNormal getGroupIdNormal(ImmutableList<String> availSortedTtIdents) { return this; }
		@Override public boolean canLoadGroupComp() { return true; }
		@Override public int getGroupClass() { return GROUP_CLASS_CAN_LOAD_COMP; }

		/**
		 * Keeps this group's identifiers in their own order and drops those not in the available
		 * list, using a HashSet for constant-time lookups. For example, [a, b, c] with available
		 * [b, c, d] gives [b, c]. A filtered sorted list stays sorted.
		 */
		@Override
		public ImmutableList<String> generateTtIdents(ImmutableList<String> availSortedTtIdents)
		{
			ImmutableList.Builder<String> ret = ImmutableList.builder();
			HashSet<String> set = new HashSet<String>(availSortedTtIdents);
			for (String ident : ttIdents)
				if (set.contains(ident))
					ret.add(ident);
			return ret.build();
		}

		/**
		 * Joins the available identifiers with ", ". The full name is used only when the group has
		 * exactly one identifier and shortText is false; otherwise the abbreviation is used. The
		 * size test counts all of this group's identifiers, so for [a, b] with only a available
		 * the title is a's abbreviation alone.
		 */
		@Override
		public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean shortText)
		{
			StringBuilder b = new StringBuilder();
			for (String ident : ttIdents) {
				TtInfo ttInfo = availTtInfos.get(ident);
				if (ttInfo != null) {
					if (b.length() > 0) b.append(", ");
					b.append(ttIdents.size() == 1 && !shortText ? ttInfo.getName() : ttInfo.getAbbrev());
				}
			}
			return b.length() > 0 ? b.toString() : context.getText_NoTtSelected();
		}
		
		@Override
		public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos) { return ""; }

		@Override
		public Drawable getIcon(IContext context) { return null; }

		/**
		 * Reports a change as soon as one identifier is missing from the map keys, and false when
		 * every identifier is present or the group is empty.
		 */
		@Override
		public boolean affectedByAvailTtsChange(List<String> availTtIdents, Map<String, ? extends TtInfo> availTtInfos)
		{
			for (String ident : ttIdents)
				if (!availTtInfos.containsKey(ident))
					return true;
			return false;
		}

		/**
		 * Filtering in the existing order keeps the list sorted, which the constructor's sort
		 * assertion requires. If nothing is still available, the result is an empty group, not
		 * EMPTY itself.
		 */
		@Override
		public IGroupId cloneForNewAvailTts(List<String> availTtIdents, Map<String, ? extends TtInfo> availTtInfos)
		{
			ImmutableList.Builder<String> newIdents = ImmutableList.builder();
			for (String ident : ttIdents)
				if (availTtInfos.containsKey(ident))
					newIdents.add(ident);
			
			GroupIdNormal ret = new GroupIdNormal(newIdents.build());
			return ret;
		}
	}
	
	public static class GroupIdAuto extends ApiParcelable implements IGroupId
	{
		/**
		 * Serialization writes nothing and CREATOR returns this shared instance, so deserializing
		 * never creates another one.
		 */
		private static final GroupIdAuto singleton = new GroupIdAuto();
		public static GroupIdAuto singleton() { return singleton; }

		public static final ApiCreator<GroupIdAuto> CREATOR = new ApiCreator<GroupIdAuto>() {
			@Override public GroupIdAuto create(ApiDataInput d) { return singleton; }
			@Override public GroupIdAuto[] newArray(int size) { return new GroupIdAuto[size]; }
		};
		
		private GroupIdAuto() {}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags) {}
		
		@Override
		public int hashCode() 
		{
			// Every GroupIdAuto is equal to every other, so a fixed hash keeps the hashCode/equals
			// contract.
			return 47874789;
		}

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof GroupIdAuto);
		}
		
		/**
		 * Differs from GroupIdAll only in reporting that it cannot load the group comp; its
		 * titles, subtitle and icon use the same auto-tts context entries.
		 */
		@Override public boolean canLoadGroupComp() { return false; }
		@Override public int getGroupClass() { return GROUP_CLASS_CANNOT_LOAD_COMP; }
		@Override public boolean isEmpty() { return false; }
		/**
		 * Wraps the given list directly, so that list must be sorted to pass the GroupIdNormal
		 * constructor's assertion.
		 */
		@Override public GroupIdNormal getGroupIdNormal(ImmutableList<String> availSortedTtIdents) { return new GroupIdNormal(availSortedTtIdents); }
		@Override public ImmutableList<String> generateTtIdents(ImmutableList<String> availSortedTtIdents) { return availSortedTtIdents; }
		@Override public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean shortText) { return context.getText_AutoTts(); }
		@Override public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos) { return context.getText_AutoTtsSubtitle(); }
		@Override public Drawable getIcon(IContext context) { return context.getIcon_AutoTts(); }
		/**
		 * Its members are whatever tts are available, so any change affects it, yet the instance
		 * itself needs no rebuilding and cloneForNewAvailTts returns this.
		 */
		@Override public boolean affectedByAvailTtsChange(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) { return true; }
		@Override public IGroupId cloneForNewAvailTts(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) { return this; }
	}
	
	public static class GroupIdAll extends ApiParcelable implements IGroupId
	{
		/**
		 * Like GroupIdAuto, it serializes to nothing and always deserializes to this shared
		 * instance.
		 */
		private static final GroupIdAll singleton = new GroupIdAll();
		public static GroupIdAll singleton() { return singleton; }

		public static final ApiCreator<GroupIdAll> CREATOR = new ApiCreator<GroupIdAll>() {
			@Override public GroupIdAll create(ApiDataInput d) { return singleton; }
			@Override public GroupIdAll[] newArray(int size) { return new GroupIdAll[size]; }
		};
		
		private GroupIdAll() {}
		
		@Override
		public void save(ApiDataOutput d, int parcelableFlags) {}
		
		@Override
		public int hashCode() 
		{
			return 47894358;
		}

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof GroupIdAll);
		}
		
		/**
		 * Unlike GroupIdAuto, it reports that the group comp can be loaded.
		 */
		@Override public boolean canLoadGroupComp() { return true; }
		@Override public int getGroupClass() { return GROUP_CLASS_CAN_LOAD_COMP; }
		@Override public boolean isEmpty() { return false; }
		@Override public GroupIdNormal getGroupIdNormal(ImmutableList<String> availSortedTtIdents) { return new GroupIdNormal(availSortedTtIdents); }
		@Override public ImmutableList<String> generateTtIdents(ImmutableList<String> availSortedTtIdents) { return availSortedTtIdents; }
		@Override public CharSequence getTitle(IContext context, Map<String, ? extends TtInfo> availTtInfos, boolean shortText) { return context.getText_AutoTts(); }
		@Override public CharSequence getSubtitle(IContext context, Map<String, ? extends TtInfo> availTtInfos) { return context.getText_AutoTtsSubtitle(); }
		@Override public Drawable getIcon(IContext context) { return context.getIcon_AutoTts(); }
		@Override public boolean affectedByAvailTtsChange(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) { return true; }
		@Override public IGroupId cloneForNewAvailTts(List<String> availSortedTtIdents, Map<String, ? extends TtInfo> availTtInfos) { return this; }
	}
	
}
