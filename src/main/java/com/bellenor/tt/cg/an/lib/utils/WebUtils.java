/*
 * Gunzips the bytes in memory and decodes them with the named charset; bad gzip data or an unknown
 * charset throws IOException.
 */
package com.bellenor.tt.cg.an.lib.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class WebUtils {
	public static String decodeGZippedString(byte[] data, String charSet) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			return new String(ByteStreams.toByteArray(in), charSet);
		} finally {
			in.close();
		}
	}
}
