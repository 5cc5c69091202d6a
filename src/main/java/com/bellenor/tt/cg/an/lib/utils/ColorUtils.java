package com.bellenor.tt.cg.an.lib.utils;

public class ColorUtils {
	/**
	 * "#RRGGBB"; the alpha byte is dropped.
	 */
	public static String getHtmlColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
