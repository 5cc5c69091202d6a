/*
 * Writes text files into the app's cache directory and lets other apps read them by content URI.
 * createCachedFile stores a file under a plain name, and openFile maps a URI back to that file.
 * Queries and changes are not supported: they return null or 0.
 */
package com.bellenor.tt.transit.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Serves files of the cache dir read-only as content://&lt;file_provider_authority&gt;/&lt;file name&gt;.
 */
public class FileProvider extends ContentProvider {

	public static void createCachedFile(Context context, String fileName, String content) {
		try {
			// An existing file with that name is overwritten. The text is written as UTF-8, and
			// any IOException is rethrown as an unchecked RuntimeException.
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(context.getCacheDir(), fileName)), "UTF-8");
			try {
				w.write(content);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the final name of the last path segment is kept, so the file is always looked up
		// directly in the cache dir. The requested mode is ignored; the descriptor is always
		// read-only.
		File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
