/*
 * Defines the trip value types that travel through the app's ApiDataInput/ApiDataOutput binary
 * stream: a trip identifier, a section of a trip between two stop indexes, a vehicle, a short and
 * long trip name, and a display style for drawing a trip name. Each concrete class writes its
 * fields in save and reads them back in the same order in its ApiDataInput constructor, and its
 * CREATOR rebuilds instances from a stream through that constructor. Nested values are written
 * inline with no presence marker: TripSectionId embeds a TripId and PoiVehicle embeds a
 * TripNameStyle, so the reader must call the nested constructor at that exact position. The
 * classes that define equality fold their fields into a hash with seed 17 and multiplier 29.
 * TripNameStyle also caches its hash and lazily builds Android Typeface objects, which are never
 * serialized.
 */
package com.bellenor.tt.cg.an.cmn;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;

import org.joda.time.DateMidnight;

/**
 * Serves only as a namespace for the nested static types below; it has no fields or methods of its
 * own.
 */
public class CmnTrips {
	/**
	 * Identifies a trip by an id string together with a base date; two TripIds are equal only when
	 * both parts match.
	 */
	public static class TripId extends ApiBase.ApiParcelable {
		private final String id;
		private final DateMidnight baseDate;		
		
		public TripId(String id, DateMidnight baseDate) {
			this.id = id;
			this.baseDate = baseDate;
		}

		
		/**
		 * Reads the id string first, then the date, which is the order save writes them; changing
		 * either side breaks every stored TripId, including the ones TripSectionId reads inline
		 * through this constructor.
		 */
		public TripId(ApiDataInput d) {
			id = d.readString();
			baseDate = d.readDateMidnight();
		}
		/**
		 * Output layout is id, then baseDate; the flags argument is not used because neither field
		 * is a nested parcelable.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(id);
			d.write(baseDate);
		}
		
		
		
		public String getId() {
			return id;
		}
		public DateMidnight getBaseDate() {
			return baseDate;
		}
		
		/**
		 * Folds both fields into result = 29*(29*17 + h(id)) + h(baseDate) = 14297 + 29*h(id) +
		 * h(baseDate), where h is EqualsUtils.hashCodeCheckNull; it uses the same fields as
		 * equals, so equal ids hash alike.
		 */
		@Override
		public int hashCode() {
			int result = 17;

			result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(baseDate);

			return result;
		}
		/**
		 * Returns true at once for the same instance; any non-TripId, including null because
		 * instanceof is false for null, returns false before fields are compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TripId))
				return false;
			final TripId other = (TripId) obj;
			if (other == null)
				return false;

			return EqualsUtils.equalsCheckNull(id, other.id) 
					&& EqualsUtils.equalsCheckNull(baseDate, other.baseDate);			
		}
		
		/**
		 * Factory the stream reader uses to rebuild TripId values and to allocate typed arrays;
		 * create only delegates to the stream constructor, so the field order there defines the
		 * wire format.
		 */
		public static final ApiCreator<TripId> CREATOR = new ApiCreator<TripId>() {
			public TripId create(ApiDataInput d) { 
				return new TripId(d);
			}
			public TripId[] newArray(int size) { 
				return new TripId[size];
			}
		};		
	}
	
	/**
	 * Marker type for a journey-section identifier that can be written to the stream;
	 * TripSectionId below implements it.
	 */
	public interface IJourneySectionId extends IApiParcelable {
	}
	
	/**
	 * Describes a vehicle by numeric id, name and integer flags, together with the TripNameStyle
	 * used to draw its label; the style is embedded in the stream right after the flags.
	 */
	public static class PoiVehicle extends ApiParcelable {
		private final int vehId;
		private final String name;
		private final TripNameStyle style;
		private final int flags;
		
		/**
		 * The parameter order, with flags before style, follows the stream order used by save and
		 * by the stream constructor rather than the field declaration order.
		 */
		public PoiVehicle(int vehId, String name, int flags, TripNameStyle style) {
			this.vehId = vehId;
			this.name = name;
			this.flags = flags;
			this.style = style;
		}

		
		/**
		 * Reads vehId, name and flags, then the nested style inline through TripNameStyle's stream
		 * constructor; there is no presence marker, so a style is always expected at that
		 * position.
		 */
		public PoiVehicle(ApiDataInput d) {
			vehId = d.readInt();
			name = d.readString();
			flags = d.readInt();
			style = new TripNameStyle(d);
		}
		/**
		 * Inside this method the parameter flags shadows the field: this.flags writes the
		 * vehicle's own flags, while the parameter is forwarded to the nested style's save. style
		 * is dereferenced without a check, so it must be non-null when saving.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(vehId);
			d.write(name);
			d.write(this.flags);
			style.save(d, flags);
		}
		
		
		
		public int getVehId() {
			return vehId;
		}
		public String getName() {
			return name;
		}
		public int getFlags() {
			return flags;
		}
		public TripNameStyle getStyle() {
			return style;
		}
		
		/**
		 * Rebuilds PoiVehicle values from a stream by delegating to the stream constructor.
		 */
		public static final ApiCreator<PoiVehicle> CREATOR = new ApiCreator<PoiVehicle>() {
			public PoiVehicle create(ApiDataInput d) { 
				return new PoiVehicle(d);
			}
			public PoiVehicle[] newArray(int size) { 
				return new PoiVehicle[size];
			}
		};		
	}
	
	/**
	 * Pairs an abbreviated and a full name for a trip; equality and hashing use both strings.
	 */
	public static class TripName extends ApiParcelable {
		private final String abbrev;
		private final String name;
		
		
		public TripName(String abbrev, String name) {
			this.abbrev = abbrev;
			this.name = name;
		}
		
		/**
		 * Reads abbrev, then name, in the same order save writes them.
		 */
		public TripName(ApiDataInput d) {
			abbrev = d.readString();
			name = d.readString();
		}

		
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(abbrev);
			d.write(name);
		}
		
		
		public String getAbbrev() {
			return abbrev;
		}
		public String getName() {
			return name;
		}
		
		/**
		 * Same 17/29 scheme as TripId: result = 14297 + 29*h(abbrev) + h(name), with h from
		 * EqualsUtils.hashCodeCheckNull.
		 */
		@Override
		public int hashCode() {
			int result = 17;

			result = 29 * result + EqualsUtils.hashCodeCheckNull(abbrev);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(name);

			return result;
		}
		/**
		 * Only another TripName can be equal, and only when both the abbreviation and the name
		 * match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TripName))
				return false;
			final TripName other = (TripName) obj;
			if (other == null)
				return false;

			return EqualsUtils.equalsCheckNull(abbrev, other.abbrev) 
					&& EqualsUtils.equalsCheckNull(name, other.name);			
		}
		
		
		
		public static final ApiCreator<TripName> CREATOR = new ApiCreator<TripName>() {
			public TripName create(ApiDataInput d) { 
				return new TripName(d);
			}
			public TripName[] newArray(int size) { 
				return new TripName[size];
			}
		};
	}
	
	/**
	 * Holds the full set of drawing parameters for a trip-name label: optional background and
	 * foreground icons with color filters and paddings, primary and secondary text settings,
	 * alignment, ellipsizing, a line fill color and flag bits. The integer tag is serialized,
	 * hashed and compared like every other field. Two Typeface objects are derived lazily from the
	 * style and typeface codes and are kept out of the stream, the hash and equality.
	 */
	public static class TripNameStyle extends ApiParcelable {
		private int tag;
		private CmnIcon backgIcon;
		/**
		 * A color int used as a filter for the background icon; it defaults to Color.WHITE when a
		 * constructor does not take it.
		 */
		private int backgIconColorFilter;
		private int paddingLeft;
		private int paddingTop;
		private int paddingRight;
		private int paddingBottom;
		private CmnIcon foregIcon;
		private int foregIconPrimTextPaddingTop;
		private int foregIconPrimTextPaddingLeft;
		private int foregIconColorFilter;
		/**
		 * Holds a HORIZ_ALIGN_* code; primTextVerticalAlign below holds a VERT_ALIGN_* code.
		 */
		private int primTextHorizontalAlign;
		private int primTextVerticalAlign;
		private float primTextSize;
		private int primTextColor;
		/**
		 * Holds TEXT_STYLE_* bits, which loadTypeface passes straight to Typeface.create.
		 */
		private int primTextStyle;
		/**
		 * Holds a TYPE_FACE_* code; only the values 0 to 3 are accepted by loadTypeface.
		 */
		private int primTextTypeface;
		/**
		 * Lazily built from primTextTypeface and primTextStyle; it is not written by save and is
		 * ignored by equals and hashCode.
		 */
		private Typeface primTextTypefaceObj;
		/**
		 * Null means no ellipsizing; the stream stores it as a presence flag plus an ordinal.
		 */
		private TruncateAt primTextEllipsize;
		/**
		 * Defaults to -1 in every constructor that does not take it.
		 */
		private int primTextMaxWidth;
		private float secTextSize;
		private int secTextColor;
		private int secTextStyle;
		private int secTextTypeface;
		private Typeface secTextTypefaceObj;
		private TruncateAt secTextEllipsize;
		private int lineFillColor;
		/**
		 * Bit set tested against FLAG_SHOW_SEC_WITH_PRIM_TEXT; any other bits are carried through
		 * the stream unchanged.
		 */
		private int flags;
		
		// cached hash code, HASHCODE_INVALID until computed
		private int _hash;
		
		/**
		 * These are the platform Typeface style constants, so they can be passed directly to
		 * Typeface.create.
		 */
		public static final int TEXT_STYLE_NORMAL = Typeface.NORMAL;
		public static final int TEXT_STYLE_BOLD = Typeface.BOLD;
		public static final int TEXT_STYLE_ITALIC = Typeface.ITALIC;
		
		/**
		 * Family codes understood by loadTypeface; any other value makes it throw a
		 * RuntimeException.
		 */
		public static final int TYPE_FACE_NORMAL = 0;
		public static final int TYPE_FACE_SANS = 1;
		public static final int TYPE_FACE_SERIF = 2;
		public static final int TYPE_FACE_MONOSPACE = 3;
		
		public static final int FLAG_SHOW_SEC_WITH_PRIM_TEXT = 1;

		/**
		 * Horizontal and vertical alignment codes share the values 0 to 2, so a field's meaning
		 * depends on which alignment field holds it.
		 */
		public static int HORIZ_ALIGN_LEFT = 0;
		public static int HORIZ_ALIGN_CENTER = 1;
		public static int HORIZ_ALIGN_RIGHT = 2;
		public static int VERT_ALIGN_TOP = 0;
		public static int VERT_ALIGN_CENTER = 1;
		public static int VERT_ALIGN_BOTTOM = 2;
		
		/**
		 * Shared instance built with every default and tag 0; it is an ordinary value, so any
		 * style whose fields all hold the same defaults compares equal to it.
		 */
		public static final TripNameStyle INVALID_TNS = new TripNameStyle();
		
		/**
		 * Sets the default for every field. Each public constructor repeats this same block before
		 * overwriting the fields it accepts, so any field a constructor does not take keeps
		 * exactly these values.
		 */
		private TripNameStyle() {			
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;
		}
		
		/**
		 * Builds a text-only style: defaults everywhere except the tag and the four primary-text
		 * settings, with the foreground icon left null.
		 */
		public TripNameStyle(int tag, float primTextSize, int primTextColor, int primTextStyle, int primTextTypeface) {
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;
			
			this.tag = tag;
			this.primTextSize = primTextSize;
			this.primTextColor = primTextColor;
			this.primTextStyle = primTextStyle;
			this.primTextTypeface = primTextTypeface;
		}
	
		/**
		 * Builds an icon-only style: the tag and foreground icon are set, and the icon's color
		 * filter stays at Color.WHITE.
		 */
		public TripNameStyle(int tag, CmnIcon foregIcon) {
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;
			
			this.tag = tag;
			this.foregIcon = foregIcon;
		}
		
		/**
		 * Same as the icon-only constructor, but with an explicit color filter for the foreground
		 * icon.
		 */
		public TripNameStyle(int tag, CmnIcon foregIcon, int foregIconColorFilter) {
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;

			this.tag = tag;
			this.foregIcon = foregIcon;
			this.foregIconColorFilter = foregIconColorFilter;
		}

		/**
		 * Sets every serialized field from the arguments; of the default block that runs first,
		 * only _hash keeps its value, starting as HASHCODE_INVALID so the first hashCode call
		 * computes it.
		 */
		public TripNameStyle(int tag, CmnIcon backgIcon, int backgIconColorFilter, int paddingLeft, int paddingTop,
				int paddingRight, int paddingBottom, CmnIcon foregIcon, int foregIconPrimTextPaddingTop,
				int foregIconPrimTextPaddingLeft, int foregIconColorFilter, int primTextHorizontalAlign,
				int primTextVerticalAlign, float primTextSize, int primTextColor, int primTextStyle,
				int primTextTypeface, TruncateAt primTextEllipsize, int primTextMaxWidth, float secTextSize, int secTextColor,
				int secTextStyle, int secTextTypeface, TruncateAt secTextEllipsize, int lineFillColor, int flags) {
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;
			
			this.tag = tag;
			this.backgIcon = backgIcon;
			this.backgIconColorFilter = backgIconColorFilter;
			this.paddingLeft = paddingLeft;
			this.paddingTop = paddingTop;
			this.paddingRight = paddingRight;
			this.paddingBottom = paddingBottom;
			this.foregIcon = foregIcon;
			this.foregIconPrimTextPaddingTop = foregIconPrimTextPaddingTop;
			this.foregIconPrimTextPaddingLeft = foregIconPrimTextPaddingLeft;
			this.foregIconColorFilter = foregIconColorFilter;
			this.primTextHorizontalAlign = primTextHorizontalAlign;
			this.primTextVerticalAlign = primTextVerticalAlign;
			this.primTextSize = primTextSize;
			this.primTextColor = primTextColor;
			this.primTextStyle = primTextStyle;
			this.primTextTypeface = primTextTypeface;
			this.primTextEllipsize = primTextEllipsize;
			this.primTextMaxWidth = primTextMaxWidth;
			this.secTextSize = secTextSize;
			this.secTextColor = secTextColor;
			this.secTextStyle = secTextStyle;
			this.secTextTypeface = secTextTypeface;
			this.secTextEllipsize = secTextEllipsize;
			this.lineFillColor = lineFillColor;
			this.flags = flags;
		}

		
		/**
		 * Reads fields in exactly the order save writes them; the optional icons come through
		 * readOptObject with CmnIcon's creator, matching writeOpt in save.
		 */
		public TripNameStyle(ApiDataInput d) {
			this.tag = 0;
			this.backgIcon = null;
			this.backgIconColorFilter = Color.WHITE;
			this.paddingLeft = 0;
			this.paddingTop = 0;
			this.paddingRight = 0;
			this.paddingBottom = 0;
			this.foregIcon = null;
			this.foregIconPrimTextPaddingTop = 0;
			this.foregIconPrimTextPaddingLeft = 0;
			this.foregIconColorFilter = Color.WHITE;
			this.primTextHorizontalAlign = HORIZ_ALIGN_LEFT;
			this.primTextVerticalAlign = VERT_ALIGN_TOP;
			this.primTextSize = 0;
			this.primTextColor = 0;
			this.primTextStyle = TEXT_STYLE_BOLD;
			this.primTextTypeface = TYPE_FACE_NORMAL;
			this.primTextEllipsize = null;
			this.primTextMaxWidth = -1;
			this.secTextSize = 0;
			this.secTextColor = 0;
			this.secTextStyle = TEXT_STYLE_NORMAL;
			this.secTextTypeface = TYPE_FACE_NORMAL;
			this.secTextEllipsize = null;
			this.lineFillColor = 0;
			this.flags = 0;
			
			this._hash = EqualsUtils.HASHCODE_INVALID;
			
			this.tag = d.readInt();
			this.backgIcon = d.readOptObject(CmnIcon.CREATOR);
			this.backgIconColorFilter = d.readInt();
			this.paddingLeft = d.readInt();
			this.paddingTop = d.readInt();
			this.paddingRight = d.readInt();
			this.paddingBottom = d.readInt();
			this.foregIcon = d.readOptObject(CmnIcon.CREATOR);
			this.foregIconPrimTextPaddingTop = d.readInt();
			this.foregIconPrimTextPaddingLeft = d.readInt();
			this.foregIconColorFilter = d.readInt();
			this.primTextHorizontalAlign = d.readInt();
			this.primTextVerticalAlign = d.readInt();
			this.primTextSize = d.readFloat();
			this.primTextColor = d.readInt();
			this.primTextStyle = d.readInt();
			this.primTextTypeface = d.readInt();
			// An ellipsize mode is a boolean presence flag followed, only when true, by the
			// TruncateAt ordinal, which indexes the platform's values() array. The mapping relies
			// on the reading side having the same enum order, and an index outside the array
			// throws ArrayIndexOutOfBoundsException.
			this.primTextEllipsize = d.readBoolean() ? truncateAtValues[d.readInt()] : null;
			this.primTextMaxWidth = d.readInt();
			this.secTextSize = d.readFloat();
			this.secTextColor = d.readInt();
			this.secTextStyle = d.readInt();
			this.secTextTypeface = d.readInt();
			// Uses the same presence-flag-plus-ordinal encoding for the secondary text.
			this.secTextEllipsize = d.readBoolean() ? truncateAtValues[d.readInt()] : null;
			this.lineFillColor = d.readInt();
			this.flags = d.readInt();
		}
		/**
		 * Writes each serialized field once, in declaration order; the typeface objects and the
		 * cached hash are never written. Unlike the nested style in PoiVehicle, both icons go
		 * through writeOpt and may be null.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(tag);
			d.writeOpt(backgIcon, flags);
			d.write(backgIconColorFilter);
			d.write(paddingLeft);
			d.write(paddingTop);
			d.write(paddingRight);
			d.write(paddingBottom);
			d.writeOpt(foregIcon, flags);
			d.write(foregIconPrimTextPaddingTop);
			d.write(foregIconPrimTextPaddingLeft);
			d.write(foregIconColorFilter);
			d.write(primTextHorizontalAlign);
			d.write(primTextVerticalAlign);
			d.write(primTextSize);
			d.write(primTextColor);
			d.write(primTextStyle);
			d.write(primTextTypeface);
			// The boolean returned by the write call decides whether the ordinal follows, so the
			// ordinal appears only when a mode is set, which is what the reader's readBoolean
			// check expects.
			if (d.write(primTextEllipsize != null))
				d.write(primTextEllipsize.ordinal());
			d.write(primTextMaxWidth);
			d.write(secTextSize);
			d.write(secTextColor);
			d.write(secTextStyle);
			d.write(secTextTypeface);
			if (d.write(secTextEllipsize != null))
				d.write(secTextEllipsize.ordinal());
			d.write(lineFillColor);
			// this.flags is the style's own bit set; the parameter flags is only forwarded to the
			// two icon writes.
			d.write(this.flags);
		}
		
		
		
		public int getTag() {
			return tag;
		}
		public CmnIcon getBackgIcon() {
			return backgIcon;
		}
		public int getBackgIconColorFilter() {
			return backgIconColorFilter;
		}
		public int getPaddingLeft() {
			return paddingLeft;
		}
		public int getPaddingTop() {
			return paddingTop;
		}
		public int getPaddingRight() {
			return paddingRight;
		}
		public int getPaddingBottom() {
			return paddingBottom;
		}
		public CmnIcon getForegIcon() {
			return foregIcon;
		}
		public int getForegIconPrimTextPaddingTop() {
			return foregIconPrimTextPaddingTop;
		}
		public int getForegIconPrimTextPaddingLeft() {
			return foregIconPrimTextPaddingLeft;
		}
		public int getForegIconColorFilter() {
			return foregIconColorFilter;
		}
		public int getPrimTextHorizontalAlign() {
			return primTextHorizontalAlign;
		}
		public int getPrimTextVerticalAlign() {
			return primTextVerticalAlign;
		}
		public float getPrimTextSize() {
			return primTextSize;
		}
		public int getPrimTextColor() {
			return primTextColor;
		}
		public int getPrimTextStyle() {
			return primTextStyle;
		}
		public int getPrimTextTypeface() {
			return primTextTypeface;
		}
		public TruncateAt getPrimTextEllipsize() {
			return primTextEllipsize;
		}
		public int getPrimTextMaxWidth() {
			return primTextMaxWidth;
		}
		public float getSecTextSize() {
			return secTextSize;
		}
		public int getSecTextColor() {
			return secTextColor;
		}
		public int getSecTextStyle() {
			return secTextStyle;
		}
		public int getSecTextTypeface() {
			return secTextTypeface;
		}
		public TruncateAt getSecTextEllipsize() {
			return secTextEllipsize;
		}
		public int getLineFillColor() {
			return lineFillColor;
		}
		public int getFlags() {
			return flags;
		}
		
		/**
		 * Computed once and cached in _hash; no method here reassigns a field after construction,
		 * so the cached value stays valid. Fields are folded with seed 17 and multiplier 29 in
		 * declaration order, with floats converted through Float.floatToIntBits and the Typeface
		 * caches left out, matching equals.
		 */
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
	            
	            result = 29 * result + tag;
	            result = 29 * result + EqualsUtils.hashCodeCheckNull(backgIcon);
	            result = 29 * result + backgIconColorFilter;
	            result = 29 * result + paddingLeft;
	            result = 29 * result + paddingTop;
	            result = 29 * result + paddingRight;
	            result = 29 * result + paddingBottom;
	            result = 29 * result + EqualsUtils.hashCodeCheckNull(foregIcon);
	            result = 29 * result + foregIconPrimTextPaddingTop;
	            result = 29 * result + foregIconPrimTextPaddingLeft;
	            result = 29 * result + foregIconColorFilter;
	            result = 29 * result + primTextHorizontalAlign;
	            result = 29 * result + primTextVerticalAlign;
	            result = 29 * result + Float.floatToIntBits(primTextSize);
	            result = 29 * result + primTextColor;
	            result = 29 * result + primTextStyle;
	            result = 29 * result + primTextTypeface;
	            result = 29 * result + EqualsUtils.hashCodeCheckNull(primTextEllipsize);
	            result = 29 * result + primTextMaxWidth;
	            result = 29 * result + Float.floatToIntBits(secTextSize);
	            result = 29 * result + secTextColor;
	            result = 29 * result + secTextStyle;
	            result = 29 * result + secTextTypeface;
	            result = 29 * result + EqualsUtils.hashCodeCheckNull(secTextEllipsize);
	            result = 29 * result + lineFillColor;
	            result = 29 * result + flags;

	            // A computed hash equal to the sentinel would make every call recompute it, so it
	            // is swapped for HASHCODE_INVALID_REPLACEMENT; equal styles still hash alike
	            // because both go through the same swap.
	            if (result == EqualsUtils.HASHCODE_INVALID)
	                result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;

	            _hash = result;
	        }
	        return _hash;
		}
		/**
		 * Compares every serialized field, the same set hashCode uses, with floats compared by ==.
		 * The lazily built Typeface objects are ignored, so a style whose typeface was already
		 * loaded equals one whose typeface was not.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TripNameStyle))
				return false;
            final TripNameStyle other = (TripNameStyle) obj;
			if (other == null)
				return false;
			
			return tag == other.tag && EqualsUtils.equalsCheckNull(backgIcon, other.backgIcon)
					&& backgIconColorFilter == other.backgIconColorFilter && paddingLeft == other.paddingLeft
					&& paddingTop == other.paddingTop && paddingRight == other.paddingRight
					&& paddingBottom == other.paddingBottom && EqualsUtils.equalsCheckNull(foregIcon, other.foregIcon)
					&& foregIconPrimTextPaddingTop == other.foregIconPrimTextPaddingTop
					&& foregIconPrimTextPaddingLeft == other.foregIconPrimTextPaddingLeft
					&& foregIconColorFilter == other.foregIconColorFilter
					&& primTextHorizontalAlign == other.primTextHorizontalAlign
					&& primTextVerticalAlign == other.primTextVerticalAlign && primTextSize == other.primTextSize
					&& primTextColor == other.primTextColor && primTextStyle == other.primTextStyle
					&& primTextTypeface == other.primTextTypeface
					&& EqualsUtils.equalsCheckNull(primTextEllipsize, other.primTextEllipsize)
					&& primTextMaxWidth == other.primTextMaxWidth && secTextSize == other.secTextSize
					&& secTextColor == other.secTextColor && secTextStyle == other.secTextStyle
					&& secTextTypeface == other.secTextTypeface && EqualsUtils.equalsCheckNull(secTextEllipsize, other.secTextEllipsize)
					&& lineFillColor == other.lineFillColor && flags == other.flags;
		}
		
		
		/**
		 * Builds the primary-text Typeface on first use and then reuses it; an unknown family code
		 * throws from loadTypeface at this point, not during construction or deserialization.
		 */
		public Typeface getPrimTextTypefaceObj() {
			if (primTextTypefaceObj == null)
				primTextTypefaceObj = loadTypeface(primTextTypeface, primTextStyle);
			return primTextTypefaceObj;
		}
		/**
		 * Works the same way for the secondary text, using secTextTypeface and secTextStyle.
		 */
		public Typeface getSecTextTypefaceObj() {
			if (secTextTypefaceObj == null)
				secTextTypefaceObj = loadTypeface(secTextTypeface, secTextStyle);
			return secTextTypefaceObj;
		}
		
		
		/**
		 * True when bit value 1 is set in flags; for example, flags 3 gives true and flags 2 gives
		 * false.
		 */
		public boolean isShowSecWithPrimText() {
			return (flags & FLAG_SHOW_SEC_WITH_PRIM_TEXT) != 0;
		}

		/**
		 * Maps a TYPE_FACE_* code to the matching platform family and applies the style bits, so
		 * (TYPE_FACE_SERIF, TEXT_STYLE_BOLD) yields Typeface.create(Typeface.SERIF,
		 * Typeface.BOLD).
		 */
		private static Typeface loadTypeface(int typeface, int textStyle) {
			switch (typeface) {
				case TYPE_FACE_NORMAL:
					return Typeface.create(Typeface.DEFAULT, textStyle);
				case TYPE_FACE_SANS:
					return Typeface.create(Typeface.SANS_SERIF, textStyle);
				case TYPE_FACE_SERIF:
					return Typeface.create(Typeface.SERIF, textStyle);
				case TYPE_FACE_MONOSPACE:
					return Typeface.create(Typeface.MONOSPACE, textStyle);
				default:
					throw new RuntimeException();
			}
		}		
		
		
		/**
		 * Holds TruncateAt.values() once, indexed by the ordinals read from the stream, so
		 * decoding does not build a new array each time.
		 */
		private static final TruncateAt[] truncateAtValues = TruncateAt.values();
		
		/**
		 * Rebuilds styles from a stream by delegating to the stream constructor, so lazy Typeface
		 * caching starts fresh on every decoded instance.
		 */
		public static final ApiCreator<TripNameStyle> CREATOR = new ApiCreator<TripNameStyle>() {
			public TripNameStyle create(ApiDataInput d) { 
				return new TripNameStyle(d);
			}
			public TripNameStyle[] newArray(int size) { 
				return new TripNameStyle[size];
			}
		};		
	}

	/**
	 * Identifies the part of a trip between two stop positions within it, given as an in index and
	 * an out index.
	 */
	public static class TripSectionId extends ApiParcelable implements IJourneySectionId {
		private final TripId tripId;
		private final int inTripStopInd;
		private final int outTripStopInd;
		
		public TripSectionId(TripId tripId, int inTripStopInd, int outTripStopInd) {
			this.tripId = tripId;
			this.inTripStopInd = inTripStopInd;
			this.outTripStopInd = outTripStopInd;
		}
		
		/**
		 * Reads the embedded TripId inline first, then the in and out indexes, in the order save
		 * writes them.
		 */
		public TripSectionId(ApiDataInput d) {
			tripId = new TripId(d);
			inTripStopInd = d.readInt();
			outTripStopInd = d.readInt();
		}
		/**
		 * tripId is written without a presence marker and dereferenced directly, so it must be
		 * non-null when saving.
		 */
		@Override
		public void save(ApiDataOutput d, int flags) {
			tripId.save(d, flags);
			d.write(inTripStopInd);
			d.write(outTripStopInd);
		}

		
		public TripId getTripId() {
			return tripId;
		}
		public int getInTripStopInd() {
			return inTripStopInd;
		}
		public int getOutTripStopInd() {
			return outTripStopInd;
		}
		
		/**
		 * For example, with h(tripId) = 0, in = 2 and out = 5, the steps give 493, then 29*493 + 2
		 * = 14299, then 29*14299 + 5 = 414676.
		 */
		@Override
		public int hashCode() {
			int result = 17;
            
            result = 29 * result + EqualsUtils.hashCodeCheckNull(tripId);
            result = 29 * result + inTripStopInd;
            result = 29 * result + outTripStopInd;
            
            return result;
        }
		/**
		 * Equal only to another TripSectionId with an equal TripId and the same in and out
		 * indexes, so the same trip cut at different stops gives different ids.
		 */
		@Override
        public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TripSectionId))
				return false;
            final TripSectionId other = (TripSectionId) obj;
            
            return other != null && EqualsUtils.equalsCheckNull(tripId, other.tripId) 
            		&& inTripStopInd == other.inTripStopInd
            		&& outTripStopInd == other.outTripStopInd;
        }
		
		
		/**
		 * Rebuilds section ids from a stream by delegating to the stream constructor.
		 */
		public static final ApiCreator<TripSectionId> CREATOR = new ApiCreator<TripSectionId>() {
			public TripSectionId create(ApiDataInput d) { 
				return new TripSectionId(d);
			}
			public TripSectionId[] newArray(int size) { 
				return new TripSectionId[size];
			}
		};		
	}
}
