package com.bellenor.tt.cg.an.lib.utils;

/**
 * Base of the bitmap helpers in cmn and transit.android.utils, which hold all of their members.
 */
public class BitmapUtils {
}
