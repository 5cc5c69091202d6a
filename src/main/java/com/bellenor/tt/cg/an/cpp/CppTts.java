/*
 * Wraps one native timetable file as three native layers built in a fixed order: a definition
 * (CppTtDef) from the file name, a base (CppTtBase) from the definition's pointer, and a comp
 * (CppTtComp) from the base's pointer after a license check. CppTt builds the definition eagerly,
 * copies its header values into Java fields, and creates the base and comp lazily on first
 * request. Disposal runs in reverse: comp, then base, then definition. Each layer exposes its own
 * image container through the shared ICppImageCont interface. CppTt.getIcon uses that interface to
 * pick the image version closest to the screen density.
 */
package com.bellenor.tt.cg.an.cpp;

import android.graphics.BitmapFactory;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.cmn.CmnTrips.TripNameStyle;
import com.bellenor.tt.cg.an.cmn.CmnUtils.BitmapUtils;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppLicenseNotValidException;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppTtLoadException;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppColorUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppMStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.IDisposable;
import com.bellenor.tt.cg.an.lib.base.CustomCollections.CacheWeakRef;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.bellenor.tt.cg.an.wrp.WrpUtility;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppTts
{
	/**
	 * Images are addressed by an image index and then a version index inside it, so
	 * getVersionsLength(imageInd) bounds the versionInd argument of the other per-version getters.
	 */
	public static interface ICppImageCont
	{
		int getLength();

		int getVersionsLength(int imageInd);

		int getResolutionType(int imageInd, int versionInd);

		int getPixelWidth(int imageInd, int versionInd);

		byte[] getImageData(int imageInd, int versionInd);

		LargeHash getHash(int imageInd, int versionInd);
	}

	/**
	 * Tags a CppTtLoadException with the layer that failed to load, so a caller can tell a
	 * definition failure from a base or comp failure.
	 */
	public enum CppTtPartType
	{
		TT_DEF,
		TT_BASE,
		TT_COMP
	}

	/**
	 * Top native layer; it holds its CppTtBase so getTt can reach the owning CppTt through base
	 * and then definition.
	 */
	public static class CppTtComp extends CppNatObj
	{
		private CppTtBase ttBase;

		/**
		 * The license check runs before the try block, so CppLicenseNotValidException reaches the
		 * caller unwrapped. It is skipped entirely when the can_ignore_license resource boolean is
		 * true.
		 */
		public static CppTtComp create(final CppTtBase ttBase, final ICppContext context)
		{
			if (!context.getAndroidContext().getResources().getBoolean(R.bool.can_ignore_license))
			{
				if (!context.isLicenseValid(ttBase.getTt().getIdent()))
				{
					throw new CppLicenseNotValidException(ttBase.getTt().GetName(context.getCurrentLangAbbrev()));
				}
			}

			// Any exception inside the disposer block, such as a native create or string failure,
			// is replaced by CppTtLoadException tagged TT_COMP and loses its original cause.
			try
			{
				return CppDisposer.run(new ICppDisposerBlock<CppTtComp>()
				{
					@Override
					public CppTtComp using(CppDisposer dsp)
					{
						// The engine may return an empty string here instead of a path; either way
						// it is passed to the native create as a string.
						String mStopTripsCacheFilePath = context.getEngine().getMStopTripsCacheFilePathOrEmptyString(ttBase.getTt());
						int ttCompPointer = WrpTtComp.create(ttBase.getPointer(),
								dsp.addP(CppStringUtils.create(ttBase.getTt().getFileName())),
								dsp.addP(CppStringUtils.create(mStopTripsCacheFilePath)));
						return new CppTtComp(ttCompPointer, ttBase);
					}
				});
			}
			catch (Exception ex)
			{
				throw new CppTtLoadException(ttBase.getTt().getFileName(), CppTtPartType.TT_COMP);
			}
		}

		private final CppImageCont imageCont;

		private CppTtComp(int pointer, CppTtBase ttBase)
		{
			super(pointer);
			this.ttBase = ttBase;
			this.imageCont = new CppImageCont(this);
		}

		/**
		 * Releases the native comp and drops the base reference. The base itself is not disposed
		 * here; CppTt.releaseBaseComp does that separately.
		 */
		@Override
		protected void doDispose()
		{
			WrpTtComp.dispose(getPointer());
			ttBase = null;
		}
		
		public CppTt getTt()
		{
			return ttBase.getTt();
		}

		public CppTtBase getTtBase()
		{
			return ttBase;
		}

		public CppImageCont getImageContainer()
		{
			return imageCont;
		}

		/**
		 * Forwards every call to WrpTtComp.WrpImageCont using the comp's current pointer, so it is
		 * only usable while the comp is not disposed.
		 */
		public static class CppImageCont implements ICppImageCont
		{
			private final CppTtComp ttComp;

			public CppImageCont(CppTtComp ttComp)
			{
				this.ttComp = ttComp;
			}

			public CmnIcon getIcon(ICppContext context, int iconIndex)
			{
				return CppTt.getIcon(context, this, iconIndex);
			}

			@Override
			public int getLength()
			{
				return WrpTtComp.WrpImageCont.getLengh(ttComp.getPointer());
			}

			@Override
			public int getVersionsLength(int imageInd)
			{
				return WrpTtComp.WrpImageCont.getVersionsLength(ttComp.getPointer(), imageInd);
			}

			@Override
			public int getResolutionType(int imageInd, int versionInd)
			{
				return WrpTtComp.WrpImageCont.getResolutionType(ttComp.getPointer(), imageInd, versionInd);
			}

			@Override
			public int getPixelWidth(int imageInd, int versionInd)
			{
				return WrpTtComp.WrpImageCont.getPixelWidth(ttComp.getPointer(), imageInd, versionInd);
			}

			@Override
			public byte[] getImageData(int imageInd, int versionInd)
			{
				// Two native calls are needed: first the byte length, then a copy into an array of
				// exactly that size. A length of zero yields an empty array, and decodeByteArray
				// then returns null in getIcon.
				byte[] ret = new byte[WrpTtComp.WrpImageCont.getImageDataLength(ttComp.getPointer(), imageInd, versionInd)];
				WrpTtComp.WrpImageCont.getImageData(ttComp.getPointer(), imageInd, versionInd, ret);
				return ret;
			}

			@Override
			public LargeHash getHash(int imageInd, int versionInd)
			{
				// The hash buffer is sized the same way as image data. The resulting LargeHash is
				// what getIcon uses as the icon cache key.
				byte[] bytes = new byte[WrpTtComp.WrpImageCont.getHashLength(ttComp.getPointer(), imageInd, versionInd)];
				WrpTtComp.WrpImageCont.getHash(ttComp.getPointer(), imageInd, versionInd, bytes);
				return new LargeHash(bytes);
			}
		}
	}

	/**
	 * Middle native layer built from a CppTtDef pointer. CppTt uses it to read trip name styles
	 * and their icons.
	 */
	public static class CppTtBase extends CppNatObj
	{
		private CppTtDef ttDef;

		/**
		 * Any failure inside the block becomes CppTtLoadException tagged TT_BASE, so callers never
		 * see the underlying exception.
		 */
		public static CppTtBase create(final CppTtDef ttDef)
		{
			try
			{
				return CppDisposer.run(new ICppDisposerBlock<CppTtBase>()
				{
					@Override
					public CppTtBase using(CppDisposer dsp)
					{
						int ttBasePointer = WrpTtBase.create(ttDef.getPointer(), dsp.addP(CppStringUtils.create(ttDef.getTt().getFileName())));
						return new CppTtBase(ttBasePointer, ttDef);
					}
				});
			}
			catch (Exception ex)
			{
				throw new CppTtLoadException(ttDef.getTt().getFileName(), CppTtPartType.TT_BASE);
			}
		}

		private final CppImageCont imageCont;

		private CppTtBase(int pointer, CppTtDef ttDef)
		{
			super(pointer);
			this.ttDef = ttDef;
			this.imageCont = new CppImageCont(this);
		}

		@Override
		protected void doDispose()
		{
			WrpTtBase.dispose(getPointer());
			ttDef = null;
		}

		public CppTt getTt()
		{
			return ttDef.getTt();
		}

		public CppTtDef getTtDef()
		{
			return ttDef;
		}

		public CppImageCont getImageContainer()
		{
			return imageCont;
		}

		/**
		 * Same forwarding pattern as the comp container, but against WrpTtBase and the base's
		 * pointer.
		 */
		public class CppImageCont implements ICppImageCont
		{
			private final CppTtBase ttBase;

			public CppImageCont(CppTtBase ttBase)
			{
				this.ttBase = ttBase;
			}

			public CmnIcon getIcon(ICppContext context, int iconIndex)
			{
				return CppTt.getIcon(context, this, iconIndex);
			}

			@Override
			public int getLength()
			{
				return WrpTtBase.WrpImageCont.getLengh(ttBase.getPointer());
			}

			@Override
			public int getVersionsLength(int imageInd)
			{
				return WrpTtBase.WrpImageCont.getVersionsLength(ttBase.getPointer(), imageInd);
			}

			@Override
			public int getResolutionType(int imageInd, int versionInd)
			{
				return WrpTtBase.WrpImageCont.getResolutionType(ttBase.getPointer(), imageInd, versionInd);
			}

			@Override
			public int getPixelWidth(int imageInd, int versionInd)
			{
				return WrpTtBase.WrpImageCont.getPixelWidth(ttBase.getPointer(), imageInd, versionInd);
			}

			@Override
			public byte[] getImageData(int imageInd, int versionInd)
			{
				byte[] ret = new byte[WrpTtBase.WrpImageCont.getImageDataLength(ttBase.getPointer(), imageInd, versionInd)];
				WrpTtBase.WrpImageCont.getImageData(ttBase.getPointer(), imageInd, versionInd, ret);
				return ret;
			}

			@Override
			public LargeHash getHash(int imageInd, int versionInd)
			{
				byte[] bytes = new byte[WrpTtBase.WrpImageCont.getHashLength(ttBase.getPointer(), imageInd, versionInd)];
				WrpTtBase.WrpImageCont.getHash(ttBase.getPointer(), imageInd, versionInd, bytes);
				return new LargeHash(bytes);
			}
		}
	}

	/**
	 * Bottom native layer, created directly from the file name. CppTt reads its identity, version,
	 * languages and hash from it right after construction.
	 */
	public static class CppTtDef extends CppNatObj
	{
		private CppTt tt;
		private final CppImageCont imageCont;
		/**
		 * Measured in Java from the file on disk, not from the native object; File.length returns
		 * 0 when the file does not exist.
		 */
		private final long fileSize;

		public static CppTtDef create(final CppTt tt)
		{
			try
			{
				return CppDisposer.run(new ICppDisposerBlock<CppTtDef>()
				{
					@Override
					public CppTtDef using(CppDisposer dsp)
					{
						// The native create reports header errors through this out parameter
						// rather than by failing, so the value must be checked after the call.
						JniInt ttHeadErrorCode = new JniInt();
						int ttDefPointer = WrpTtDef.create(dsp.addP(CppStringUtils.create(tt.getFileName())),
								1,
								0,
								0,
								dsp.addP(CppStringUtils.create("csclient")),
								dsp.addP(CppStringUtils.create("0")),
								dsp.addP(CppStringUtils.create("unknown")),
								InstanceIdGetter.GetNewInstanceId(),
								ttHeadErrorCode);
						
						// Read before the error check. When the check fails below, this value is
						// simply discarded.
						long fileSize = new File(tt.getFileName()).length();
						
						// A nonzero header error code throws here, and the catch below turns it
						// into CppTtLoadException tagged TT_DEF.
						if (ttHeadErrorCode.value != 0)
							throw new RuntimeException();

						return new CppTtDef(ttDefPointer, tt, fileSize);
					}
				});
			}
			catch (Exception ex)
			{
				throw new CppTtLoadException(tt.getFileName(), CppTtPartType.TT_DEF);
			}
		}
		
		/**
		 * Hands out increasing ids process-wide; the lock keeps concurrent CppTtDef creations from
		 * receiving the same id.
		 */
		private static class InstanceIdGetter
		{
			private static final Object instanceIdLock = new Object();
			private static int instanceId = -1;
			
			/**
			 * Returns the value before incrementing, so the first call yields -1, the second 0,
			 * then 1, and so on.
			 */
			public static int GetNewInstanceId()
			{
				synchronized (instanceIdLock)
				{
					int currentInstanceId = instanceId;
					instanceId++;
					
					return currentInstanceId;
				}
			}
		}

		private CppTtDef(int pointer, CppTt tt, long fileSize)
		{
			super(pointer);
			this.tt = tt;
			this.imageCont = new CppImageCont(this);
			this.fileSize = fileSize;
		}

		@Override
		protected void doDispose()
		{
			WrpTtDef.dispose(getPointer());
			tt = null;
		}

		public CppTt getTt()
		{
			return tt;
		}

		public long getFileSize()
		{
			return fileSize;
		}

		public CppImageCont getImageContainer()
		{
			return imageCont;
		}

		public static class CppImageCont implements ICppImageCont
		{
			private final CppTtDef ttDef;

			public CppImageCont(CppTtDef ttDef)
			{
				this.ttDef = ttDef;
			}

			public CmnIcon getIcon(ICppContext context, int iconIndex)
			{
				return CppTt.getIcon(context, this, iconIndex);
			}

			@Override
			public int getLength()
			{
				return WrpTtDef.WrpImageCont.getLengh(ttDef.getPointer());
			}

			@Override
			public int getVersionsLength(int imageInd)
			{
				return WrpTtDef.WrpImageCont.getVersionsLength(ttDef.getPointer(), imageInd);
			}

			@Override
			public int getResolutionType(int imageInd, int versionInd)
			{
				return WrpTtDef.WrpImageCont.getResolutionType(ttDef.getPointer(), imageInd, versionInd);
			}

			@Override
			public int getPixelWidth(int imageInd, int versionInd)
			{
				return WrpTtDef.WrpImageCont.getPixelWidth(ttDef.getPointer(), imageInd, versionInd);
			}

			@Override
			public byte[] getImageData(int imageInd, int versionInd)
			{
				byte[] ret = new byte[WrpTtDef.WrpImageCont.getImageDataLength(ttDef.getPointer(), imageInd, versionInd)];
				WrpTtDef.WrpImageCont.getImageData(ttDef.getPointer(), imageInd, versionInd, ret);
				return ret;
			}

			@Override
			public LargeHash getHash(int imageInd, int versionInd)
			{
				byte[] bytes = new byte[WrpTtDef.WrpImageCont.getHashLength(ttDef.getPointer(), imageInd, versionInd)];
				WrpTtDef.WrpImageCont.getHash(ttDef.getPointer(), imageInd, versionInd, bytes);
				return new LargeHash(bytes);
			}
		}
	}

	/**
	 * Owns the three native layers for one file plus Java copies of the definition's header
	 * values. The layer references are nulled on release, so getters after dispose see null
	 * layers.
	 */
	public static class CppTt implements IDisposable
	{
		public static final int TT_TYPE_CITY = 0;
		public static final int TT_TYPE_TRAIN = 1;
		public static final int TT_TYPE_BUS = 2;

		/**
		 * These are bit values, so more than one can be set in infoFlags; for example, 3 means
		 * both IS_GTFS and HAS_LINES.
		 */
		public static final int INFO_FLAGS_NONE = 0;
		public static final int INFO_FLAGS_IS_GTFS = 1;
		public static final int INFO_FLAGS_HAS_LINES = 2;
		public static final int INFO_FLAGS_NO_GPS = 4;

		public static final int DATA_FORMAT_VERSION_MAJOR_7 = 7;

		/**
		 * Maps a native resolution type used as an index, 0 to 4, onto Android density dpi values,
		 * 120, 160, 240, 320 and 480. getIcon clamps indexes outside that range.
		 */
		private static final int[] DENSITY_LEVELS = { DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH };

		private CppTtDef ttDef;
		private CppTtBase ttBase;
		private CppTtComp ttComp;

		/**
		 * Keyed by trip name style index, so each style is built from native attributes at most
		 * once while it stays cached.
		 */
		private final CacheWeakRef<Integer, TripNameStyle> tnsCache = new CacheWeakRef<Integer, TripNameStyle>();
		private final String fileName;
		private final String ident;
		private final String identGroup;
		private final DateTime version;
		private final int versionInt;
		private final DateMidnight firstDay;
		private final int infoFlags;
		private final int ttType;
		private final int ttCatId;
		private final int dataFormatVersionMajor;
		private final LargeHash hash;
		private final ImmutableMap<String, Integer> langAbbrevToInd;

		public static CppTt create(String fileName)
		{
			return new CppTt(fileName);
		}

		/**
		 * The definition must be created first because every field below is read through its
		 * pointer. If creation fails, CppTtLoadException escapes and no CppTt is returned.
		 */
		private CppTt(String fileName)
		{
			this.fileName = fileName;
			this.ttDef = CppTtDef.create(this);
			this.ident = CppStringUtils.getFromCpp(WrpTtDef.getIdent(ttDef.getPointer()), true);
			this.identGroup = CppStringUtils.getFromCpp(WrpTtDef.getIdentGroup(ttDef.getPointer()), true);
			this.version = CppDateTimeUtils.getDateTimeFromCpp(WrpTtDef.getVersionDateTime(ttDef.getPointer()));
			// The same native version value is kept twice: converted to a DateTime above, and raw
			// here.
			this.versionInt = WrpTtDef.getVersionDateTime(ttDef.getPointer());
			this.firstDay = CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ttDef.getPointer()));
			this.infoFlags = WrpTtDef.getFlags(ttDef.getPointer());
			this.ttType = WrpTtDef.getTtType(ttDef.getPointer());
			this.ttCatId = WrpTtDef.getTtCatId(ttDef.getPointer());
			this.dataFormatVersionMajor = WrpTtDef.getDataFormatVersionMajor(ttDef.getPointer());

			byte[] hashBuff = new byte[WrpTtDef.getHashLength(ttDef.getPointer())];
			WrpTtDef.getHash(ttDef.getPointer(), hashBuff);
			this.hash = new LargeHash(hashBuff);

			// Maps each language abbreviation to its native index. If an abbreviation appears
			// twice, HashMap.put keeps the later index.
			HashMap<String, Integer> langAbbrevToInd = new HashMap<String, Integer>();
			int langsLength = WrpTtDef.WrpLangs.getLength(ttDef.getPointer());
			for (int i = 0; i < langsLength; i++)
			{
				langAbbrevToInd.put(CppStringUtils.getFromCpp(WrpTtDef.WrpLangs.getAbbrev(ttDef.getPointer(), i), true), i);
			}
			this.langAbbrevToInd = ImmutableMap.copyOf(langAbbrevToInd);
		}

		public String getIdent()
		{
			return ident;
		}

		public String getIdentGroup()
		{
			return identGroup;
		}

		public DateTime getVersion()
		{
			return version;
		}

		public int getVersionInt()
		{
			return versionInt;
		}

		public DateMidnight getFirstDay()
		{
			return firstDay;
		}

		public LargeHash getHash()
		{
			return hash;
		}

		public String getFileName()
		{
			return fileName;
		}

		public int getInfoFlags()
		{
			return infoFlags;
		}

		public int getTtType()
		{
			return ttType;
		}

		public int getTtCatId()
		{
			return ttCatId;
		}

		public int getDataFormatVersionMajor()
		{
			return dataFormatVersionMajor;
		}

		public CppTtDef getTtDef()
		{
			return ttDef;
		}
		
		/**
		 * Creating the base on demand means code that only needs definition data never builds it;
		 * releaseBaseComp resets it to null so the next call rebuilds it.
		 */
		public CppTtBase getTtBase()
		{
			if (ttBase == null)
				ttBase = CppTtBase.create(ttDef);

			return ttBase;
		}

		/**
		 * Goes through getTtBase, so asking for the comp first also creates the base. The license
		 * check inside CppTtComp.create runs again each time ttComp is null.
		 */
		public CppTtComp getTtComp(ICppContext context)
		{
			if (ttComp == null)
				ttComp = CppTtComp.create(getTtBase(), context);

			return ttComp;
		}

		/**
		 * An abbreviation missing from the map falls back to language index 0 instead of failing.
		 */
		public int getCurrentLangIndex(ICppContext context)
		{
			String langAbbrev = context.getCurrentLangAbbrev();
			return langAbbrevToInd.containsKey(langAbbrev) ? langAbbrevToInd.get(langAbbrev) : 0;
		}

		private static int getTnsAttr(int ttBasePtr, int tnsIndex, int attr)
		{
			return WrpTtBase.WrpTripNameStyles.getAttr(ttBasePtr, tnsIndex, attr);
		}

		/**
		 * Translates the native ellipsize code into Android's TruncateAt: 0 gives null, meaning no
		 * truncation, and 1 to 4 map in order START, MIDDLE, END, MARQUEE. Any other code throws.
		 */
		private static TruncateAt getTruncateAt(int cppEllipsize)
		{
			TruncateAt r;			
			switch (cppEllipsize)
			{
			case 0:
				r = null;
				break;

			case 1: // _start_
				r = TruncateAt.START;
				break;

			case 2: // _middle_
				r = TruncateAt.MIDDLE;
				break;

			case 3: // _end_
				r = TruncateAt.END;
				break;

			case 4: // _marquee_
				r = TruncateAt.MARQUEE;
				break;

			default:
				throw new RuntimeException("Not implemented");
			}
			return r;
		}

		/**
		 * On a cache miss it builds the style from about two dozen native attribute reads.
		 * Dimensions are converted through the context from dp or sp into pixels, and colors
		 * through CppColorUtils. An icon index below zero yields a null icon, so for example
		 * BackgIconInd -1 leaves the background icon null while the rest of the style is still
		 * built.
		 */
		public TripNameStyle getTripNameStyle(ICppContext context, int tnsIndex)
		{
			TripNameStyle ret = tnsCache.get((int)tnsIndex);

			if (ret == null)
			{
				// getTtBase may create the base here, which is why the style needs the base layer
				// and not just the definition.
				int ptr = getTtBase().getPointer();
				ret = new TripNameStyle
				(
					getTnsAttr(ptr, tnsIndex, eTnsAttr.Tag),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.BackgIconInd) >= 0 ? getTtBase().getImageContainer().getIcon(context, getTnsAttr(ptr, tnsIndex, eTnsAttr.BackgIconInd)) : null,
					CppColorUtils.getColorFromCpp(getTnsAttr(ptr, tnsIndex, eTnsAttr.BackgIconColorFilter)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PaddingLeft)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PaddingTop)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PaddingRight)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PaddingBottom)),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.ForegIconInd) >= 0 ? getTtBase().getImageContainer().getIcon(context, getTnsAttr(ptr, tnsIndex, eTnsAttr.ForegIconInd)) : null,
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.ForegIconPrimTextPaddingTop)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.ForegIconPrimTextPaddingLeft)),
					CppColorUtils.getColorFromCpp(getTnsAttr(ptr, tnsIndex, eTnsAttr.ForegIconColorFilter)),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextHorizontalAlign),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextVerticalAlign),
					context.getPixelsFromSp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextSize)),
					CppColorUtils.getColorFromCpp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextColor)),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextStyle),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextTypeface),
					getTruncateAt(getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextEllipsize)),
					context.getPixelsFromDp(getTnsAttr(ptr, tnsIndex, eTnsAttr.PrimTextMaxWidth)),
					context.getPixelsFromSp(getTnsAttr(ptr, tnsIndex, eTnsAttr.SecTextSize)),
					CppColorUtils.getColorFromCpp(getTnsAttr(ptr, tnsIndex, eTnsAttr.SecTextColor)),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.SecTextStyle),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.SecTextTypeface),
					getTruncateAt(getTnsAttr(ptr, tnsIndex, eTnsAttr.SecTextEllipsize)),
					CppColorUtils.getColorFromCpp(getTnsAttr(ptr, tnsIndex, eTnsAttr.LineFillColor)),
					getTnsAttr(ptr, tnsIndex, eTnsAttr.Flags)
				);
				tnsCache.put(tnsIndex, ret);
			}

			return ret;
		}

		/**
		 * Uses the same fallback as getCurrentLangIndex: an unknown abbreviation reads the name at
		 * index 0.
		 */
		public String GetName(String langAbbrev)
		{
			int i = langAbbrevToInd.containsKey(langAbbrev) ? langAbbrevToInd.get(langAbbrev) : 0;
			return CppMStringUtils.getFromCpp(WrpTtDef.getName(ttDef.getPointer()), i, true);
		}

		/**
		 * The temporary native point is disposed in finally, so it is released even when the
		 * native containment call throws.
		 */
		public boolean containsLocPoint(LocPoint locPoint)
		{
			CppNatObj cppLocPoint = CppLocationUtils.createCppLocPoint(locPoint);

			try
			{
				return WrpTtDef.getTtContainsLocPoint(ttDef.getPointer(), cppLocPoint.getPointer());
			}
			finally
			{
				cppLocPoint.dispose();
			}
		}

		/**
		 * Releases only the top layer; the base and definition stay loaded, and getTtComp can
		 * rebuild the comp later.
		 */
		public void releaseComp()
		{
			if (ttComp != null)
			{
				ttComp.dispose();
				ttComp = null;
			}
		}

		/**
		 * The comp is released before the base because the comp was created from the base's
		 * pointer.
		 */
		public void releaseBaseComp()
		{
			this.releaseComp();
			if (ttBase != null)
			{
				ttBase.dispose();
				ttBase = null;
			}
		}

		/**
		 * The null check makes a second dispose a no-op. Comp and base go first, and the
		 * definition they were built on goes last.
		 */
		@Override
		public void dispose()
		{
			if (ttDef != null)
			{
				this.releaseBaseComp();
				ttDef.dispose();
				ttDef = null;
			}
		}

		/**
		 * Attribute ids passed unchanged to WrpTtBase.WrpTripNameStyles.getAttr. The four color
		 * attributes and LineFillColor use ids from 0x10000 upward, while the rest are small
		 * integers.
		 */
		private static class eTnsAttr
		{
			public static final int Tag = 0;
			public static final int BackgIconInd = 1;
			public static final int BackgIconColorFilter = 0x10000;
			public static final int ForegIconColorFilter = 0x10001;
			public static final int PaddingLeft = 4;
			public static final int PaddingTop = 5;
			public static final int PaddingRight = 6;
			public static final int PaddingBottom = 7;
			public static final int ForegIconInd = 8;
			public static final int ForegIconPrimTextPaddingTop = 9;
			public static final int ForegIconPrimTextPaddingLeft = 10;
			public static final int PrimTextColor = 0x10002;
			public static final int PrimTextSize = 13;
			public static final int PrimTextStyle = 14;
			public static final int PrimTextTypeface = 15;
			public static final int PrimTextEllipsize = 16;
			public static final int SecTextColor = 0x10003;
			public static final int SecTextSize = 17;
			public static final int SecTextStyle = 18;
			public static final int SecTextTypeface = 19;
			public static final int SecTextEllipsize = 20;
			public static final int PrimTextMaxWidth = 21;
			public static final int Flags = 22;
			public static final int PrimTextHorizontalAlign = 11;
			public static final int PrimTextVerticalAlign = 12;
			public static final int LineFillColor = 0x10004;
		};

		/**
		 * Reads the screen density from the Android context, picks one version of the image, and
		 * returns an icon keyed by that version's hash. Bytes are decoded only when BitmapUtils
		 * has no icon for the hash.
		 */
		public static CmnIcon getIcon(ICppContext context, ICppImageCont cont, int iconIndex)
		{
			int densityDpi = context.getAndroidContext().getResources().getDisplayMetrics().densityDpi;

			// pick the version whose density is closest to the screen density (exact match wins)
			int bestVersionInd = 0;
			int bestDensityDpiDiff = Integer.MAX_VALUE;
			int versionsLength = cont.getVersionsLength(iconIndex);
			for (int i = 0; i < versionsLength; i++)
			{
				int currDensityLevel = cont.getResolutionType(iconIndex, i);
				// A resolution type outside 0 to 4 is clamped to the nearest end; for example, 7
				// is treated as 4, which is 480 dpi, and -1 as 0, which is 120 dpi.
				int currDensityDpi = DENSITY_LEVELS[Math.max(0, Math.min(DENSITY_LEVELS.length - 1, currDensityLevel))];

				if (currDensityDpi == densityDpi)
				{
					bestVersionInd = i;
					break;
				}
				else
				{
					int currDensityDpiDiff = Math.abs(currDensityDpi - densityDpi);
					// Strict less-than keeps the earlier version on a tie. With a 200 dpi screen
					// and versions at 160 and 240, both differ by 40, so the first is chosen. If
					// there are no versions at all, version 0 is used.
					if (currDensityDpiDiff < bestDensityDpiDiff)
					{
						bestDensityDpiDiff = currDensityDpiDiff;
						bestVersionInd = i;
					}
				}
			}

			// The hash of the chosen version identifies the icon, so different density versions of
			// one image are cached separately.
			LargeHash iconId = cont.getHash(iconIndex, bestVersionInd);
			CmnIcon ret = BitmapUtils.getIcon(iconId); // jestli ho uz nemame v cache
			if (ret == null)
			{
				byte[] imageData = cont.getImageData(iconIndex, bestVersionInd);
				ret = CmnIcon.create(iconId, BitmapFactory.decodeByteArray(imageData, 0, imageData.length), false);
			}
			
			return ret;
		}

		/**
		 * Static and file-based, so it can check a file without building any native layer of a
		 * CppTt.
		 */
		public static boolean checkTimetableCRC(final String fileName)
		{
			return CppDisposer.run(new ICppDisposerBlock<Boolean>()
			{
				@Override
				public Boolean using(CppDisposer dsp)
				{
					return WrpUtility.checkTimetableCRC(dsp.addP(CppStringUtils.create(fileName)));
				}
			});
		}

		/**
		 * Compares the file against the given hash bytes in native code, again without loading the
		 * timetable.
		 */
		public static boolean checkSameHash(final String fileName, final byte[] hash)
		{
			return CppDisposer.run(new ICppDisposerBlock<Boolean>()
			{
				@Override
				public Boolean using(CppDisposer dsp)
				{
					return WrpUtility.checkSameHash(dsp.addP(CppStringUtils.create(fileName)), hash);
				}
			});
		}
	}
}
