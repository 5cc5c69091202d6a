package com.bellenor.tt.cg.an.lib.utils;

import android.content.Context;
import android.util.Log;

import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiStreamInputWrp;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiStreamOutputWrp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Object files in the app's files dir: the data version (an int), then what the callback
 * writes.
 */
public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();

	private static final ExecutorService writeThread = Executors.newSingleThreadExecutor();

	/**
	 * The lock guards the objects the callback reads and writes. A file of an older version is
	 * read only with readOlderVersions, and its version is then given by getDataVersion.
	 */
	public static class FileObjsStaticInfo {
		private final Object lock;
		private final String fileName;
		private final int dataVersion;
		private final boolean readOlderVersions;

		public FileObjsStaticInfo(Object lock, String fileName, int dataVersion, boolean readOlderVersions) {
			this.lock = lock;
			this.fileName = fileName;
			this.dataVersion = dataVersion;
			this.readOlderVersions = readOlderVersions;
		}
	}

	public static interface ReadObjsCallback {
		/**
		 * Called instead of readObjects when the file is missing, of another version or unreadable.
		 */
		void setDefaults();
		void readObjects(ApiDataInput d);
	}

	public static interface FileObjsCallback extends ReadObjsCallback {
		void writeObjects(ApiDataOutput d);
	}

	public static void readObjsFromFile(Context context, FileObjsStaticInfo info, ReadObjsCallback callback) {
		synchronized (info.lock) {
			boolean read = false;
			File f = context.getFileStreamPath(info.fileName);
			if (f.exists()) {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
					try {
						int version = in.readInt();
						if (version == info.dataVersion || (info.readOlderVersions && version >= 1 && version < info.dataVersion)) {
							callback.readObjects(new ApiStreamInputWrp(in, version));
							read = true;
						}
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "Reading " + info.fileName + " failed", e);
				}
			}
			if (!read) callback.setDefaults();
		}
	}

	/**
	 * Writes to a temporary file first, so a failed write leaves the old file whole.
	 */
	public static void writeObjsToFile(Context context, FileObjsStaticInfo info, FileObjsCallback callback) {
		synchronized (info.lock) {
			File f = context.getFileStreamPath(info.fileName);
			File tmp = new File(f.getPath() + ".tmp");
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
				try {
					out.writeInt(info.dataVersion);
					callback.writeObjects(new ApiStreamOutputWrp(out));
				} finally {
					out.close();
				}
				if (!tmp.renameTo(f)) throw new RuntimeException("Cannot rename " + tmp);
			} catch (Exception e) {
				Log.e(TAG, "Writing " + info.fileName + " failed", e);
				tmp.delete();
			}
		}
	}

	/**
	 * Writes on a background thread; writes run in the order asked.
	 */
	public static void writeObjsToFileAsync(final Context context, final FileObjsStaticInfo info, final FileObjsCallback callback) {
		writeThread.execute(new Runnable() { @Override public void run() {
			writeObjsToFile(context, info, callback);
		}});
	}
}
