/*
 * ApiDataOutput and ApiDataInput build every compound value (booleans, times, bitmaps, objects,
 * lists) from four primitives plus raw bytes, so each backing store implements only those. The
 * Parcel wrappers map the primitives straight onto Parcel calls; the stream wrappers use
 * DataOutputStream and DataInputStream and frame strings and bytes by their length. No field tags
 * are stored, so a reader must call the matching methods in exactly the writer's order, or every
 * later value is misread. Class names read by readParcelableWithName are resolved once, and their
 * CREATOR is cached in a map shared by all inputs.
 */
package com.bellenor.tt.cg.an.lib.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiObject;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Binary writing and reading of api objects, to a Parcel or to a stream. Every read mirrors the
 * write of the same name: "Opt" adds a presence flag, "WithName" the class name whose CREATOR
 * reads the object back, lists are prefixed by their size.
 */
public class ApiDataIO {

	public static abstract class ApiDataOutput {
		public abstract void write(int v);
		public abstract void write(long v);
		public abstract void write(float v);
		public abstract void write(String v);
		protected abstract void writeBytes(byte[] v);

		/**
		 * Stored as the int 0 or 1; readBoolean takes any nonzero int as true. Returning v lets a
		 * caller write a presence flag and test it in one expression.
		 */
		public boolean write(boolean v) { write(v ? 1 : 0); return v; }
		public void write(Duration v) { write(v.getMillis()); }
		/**
		 * The zone goes by its ID, so the value reads back in the same zone and not only at the
		 * same instant.
		 */
		public void write(DateTime v) { write(v.getMillis()); write(v.getZone().getID()); }
		public void write(DateMidnight v) { write(v.getMillis()); write(v.getZone().getID()); }

		/**
		 * A null bitmap writes only the false flag; otherwise the image goes as PNG bytes, a
		 * lossless format, and readBitmap decodes them back.
		 */
		public void write(Bitmap v, int flags) {
			write(v != null);
			if (v != null) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				v.compress(Bitmap.CompressFormat.PNG, 100, o);
				writeBytes(o.toByteArray());
			}
		}

		/**
		 * No presence flag, so v must not be null; writeOpt covers nullable values.
		 */
		public void write(IApiObject v, int flags) { v.save(this, flags); }

		public void write(List<? extends IApiObject> v, int flags) {
			write(v.size());
			for (IApiObject o : v) o.save(this, flags);
		}

		/**
		 * The name comes from the runtime class, so the reader rebuilds that exact subclass; it
		 * needs a public static CREATOR field holding an ApiCreator.
		 */
		public void writeWithName(IApiObject v, int flags) {
			write(v.getClass().getName());
			v.save(this, flags);
		}

		public void writeWithNames(List<? extends IApiObject> v, int flags) {
			write(v.size());
			for (IApiObject o : v) writeWithName(o, flags);
		}

		public void writeOpt(String v) {
			write(v != null);
			if (v != null) write(v);
		}

		public void writeOpt(IApiObject v, int flags) {
			write(v != null);
			if (v != null) write(v, flags);
		}

		public void writeOpt(List<? extends IApiObject> v, int flags) {
			write(v != null);
			if (v != null) write(v, flags);
		}

		public void writeOptWithName(IApiObject v, int flags) {
			write(v != null);
			if (v != null) writeWithName(v, flags);
		}

		public void writeOptWithNames(List<? extends IApiObject> v, int flags) {
			write(v != null);
			if (v != null) writeWithNames(v, flags);
		}

		public void writeStrings(List<String> v) {
			write(v.size());
			for (String s : v) write(s);
		}

		public void writeBooleans(List<Boolean> v) {
			write(v.size());
			// Each element is unboxed, so a null element throws NullPointerException.
			for (boolean b : v) write(b);
		}

		public void writeIntegers(List<Integer> v) {
			write(v.size());
			for (int i : v) write(i);
		}
	}

	public static abstract class ApiDataInput {
		/**
		 * Keyed by class name, shared by every input and guarded by synchronizing on the map
		 * itself.
		 */
		private static final HashMap<String, ApiCreator<?>> creators = new HashMap<String, ApiCreator<?>>();

		private final int dataVersion;

		protected ApiDataInput(int dataVersion) { this.dataVersion = dataVersion; }

		/**
		 * The version of the file being read (see FileUtils); 0 for a Parcel.
		 */
		public int getDataVersion() { return dataVersion; }

		public abstract int readInt();
		public abstract long readLong();
		public abstract float readFloat();
		public abstract String readString();
		protected abstract byte[] readBytes();

		public boolean readBoolean() { return readInt() != 0; }
		public Duration readDuration() { return new Duration(readLong()); }
		/**
		 * The millis are read into a local first so the long is taken before the zone ID, matching
		 * the write order.
		 */
		public DateTime readDateTime() { long millis = readLong(); return new DateTime(millis, DateTimeZone.forID(readString())); }
		public DateMidnight readDateMidnight() { long millis = readLong(); return new DateMidnight(millis, DateTimeZone.forID(readString())); }

		public Bitmap readBitmap() {
			if (!readBoolean()) return null;
			byte[] b = readBytes();
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}

		/**
		 * No presence flag is read; this pairs with write(IApiObject), and readOptObject with
		 * writeOpt.
		 */
		public <T> T readObject(ApiCreator<T> creator) { return creator.create(this); }

		public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
			int size = readInt();
			ImmutableList.Builder<T> b = ImmutableList.builder();
			for (int i = 0; i < size; i++) b.add(creator.create(this));
			return b.build();
		}

		/**
		 * The first use of a name loads and initializes the class so its static CREATOR is set,
		 * reads that field reflectively and caches it; an unknown class or missing field becomes a
		 * RuntimeException that names the class.
		 */
		@SuppressWarnings("unchecked")
		public <T> T readParcelableWithName() {
			String name = readString();
			ApiCreator<?> creator;
			// The lock covers the class loading too, so two threads never both look up and store
			// one name; lookups of other names wait meanwhile.
			synchronized (creators) {
				creator = creators.get(name);
				if (creator == null) {
					try {
						creator = (ApiCreator<?>)Class.forName(name, true, ApiDataIO.class.getClassLoader()).getField("CREATOR").get(null);
					} catch (Exception e) {
						throw new RuntimeException("No CREATOR for " + name, e);
					}
					creators.put(name, creator);
				}
			}
			// The cast is unchecked: if the caller's T differs from the stored class, the
			// ClassCastException surfaces at the caller's assignment.
			return (T)creator.create(this);
		}

		public <T> ImmutableList<T> readImmutableListWithNames() {
			int size = readInt();
			ImmutableList.Builder<T> b = ImmutableList.builder();
			for (int i = 0; i < size; i++) b.add(this.<T>readParcelableWithName());
			return b.build();
		}

		/**
		 * Each Opt read takes the flag first: writeOpt("a") stores 1 then the string, and
		 * writeOpt(null) stores only 0.
		 */
		public String readOptString() { return readBoolean() ? readString() : null; }
		public <T> T readOptObject(ApiCreator<T> creator) { return readBoolean() ? readObject(creator) : null; }
		public <T> ImmutableList<T> readOptImmutableList(ApiCreator<T> creator) { return readBoolean() ? readImmutableList(creator) : null; }
		public <T> T readOptParcelableWithName() { return readBoolean() ? this.<T>readParcelableWithName() : null; }
		public <T> ImmutableList<T> readOptImmutableListWithNames() { return readBoolean() ? this.<T>readImmutableListWithNames() : null; }

		public ImmutableList<String> readStrings() {
			int size = readInt();
			ImmutableList.Builder<String> b = ImmutableList.builder();
			for (int i = 0; i < size; i++) b.add(readString());
			return b.build();
		}

		public ImmutableList<Boolean> readBooleans() {
			int size = readInt();
			ImmutableList.Builder<Boolean> b = ImmutableList.builder();
			for (int i = 0; i < size; i++) b.add(readBoolean());
			return b.build();
		}

		public ImmutableList<Integer> readIntegers() {
			int size = readInt();
			ImmutableList.Builder<Integer> b = ImmutableList.builder();
			for (int i = 0; i < size; i++) b.add(readInt());
			return b.build();
		}
	}

	public static class ApiParcelOutputWrp extends ApiDataOutput {
		private final Parcel p;

		public ApiParcelOutputWrp(Parcel p) { this.p = p; }

		/**
		 * Parcel itself handles null strings, so no flag or length is added here.
		 */
		@Override public void write(int v) { p.writeInt(v); }
		@Override public void write(long v) { p.writeLong(v); }
		@Override public void write(float v) { p.writeFloat(v); }
		@Override public void write(String v) { p.writeString(v); }
		@Override protected void writeBytes(byte[] v) { p.writeByteArray(v); }
	}

	public static class ApiParcelInputWrp extends ApiDataInput {
		private final Parcel p;

		public ApiParcelInputWrp(Parcel p) { super(0); this.p = p; }

		@Override public int readInt() { return p.readInt(); }
		@Override public long readLong() { return p.readLong(); }
		@Override public float readFloat() { return p.readFloat(); }
		@Override public String readString() { return p.readString(); }
		@Override protected byte[] readBytes() { return p.createByteArray(); }
	}

	/**
	 * Strings go as UTF-8 bytes after their length (-1 for null); I/O errors are rethrown
	 * unchecked.
	 */
	public static class ApiStreamOutputWrp extends ApiDataOutput {
		private final DataOutputStream s;

		public ApiStreamOutputWrp(DataOutputStream s) { this.s = s; }

		@Override public void write(int v) { try { s.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } }
		@Override public void write(long v) { try { s.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); } }
		@Override public void write(float v) { try { s.writeFloat(v); } catch (IOException e) { throw new RuntimeException(e); } }
		/**
		 * A null goes as the length -1 alone. The length counts bytes, not characters: "é" is two
		 * UTF-8 bytes, so it writes the int 2 and then two bytes.
		 */
		@Override public void write(String v) { if (v == null) write(-1); else writeBytes(v.getBytes(Charsets.UTF_8)); }
		@Override protected void writeBytes(byte[] v) {
			// The length comes first so readBytes can size its buffer before reading.
			write(v.length);
			try { s.write(v); } catch (IOException e) { throw new RuntimeException(e); }
		}
	}

	public static class ApiStreamInputWrp extends ApiDataInput {
		private final DataInputStream s;

		public ApiStreamInputWrp(DataInputStream s, int dataVersion) { super(dataVersion); this.s = s; }

		@Override public int readInt() { try { return s.readInt(); } catch (IOException e) { throw new RuntimeException(e); } }
		@Override public long readLong() { try { return s.readLong(); } catch (IOException e) { throw new RuntimeException(e); } }
		@Override public float readFloat() { try { return s.readFloat(); } catch (IOException e) { throw new RuntimeException(e); } }
		@Override public String readString() { byte[] b = readBytes(); return b == null ? null : new String(b, Charsets.UTF_8); }
		@Override protected byte[] readBytes() {
			int len = readInt();
			// A negative length stands for null.
			if (len < 0) return null;
			byte[] b = new byte[len];
			// readFully waits for all len bytes; a stream that ends early throws EOFException,
			// rethrown unchecked.
			try { s.readFully(b); } catch (IOException e) { throw new RuntimeException(e); }
			return b;
		}
	}
}
