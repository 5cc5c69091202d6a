package com.bellenor.tt.cg.an.lib.utils;

import java.util.List;

public class EqualsUtils {
	/**
	 * Marks a cached hash code as not computed yet; a computed hash equal to it is stored as
	 * HASHCODE_INVALID_REPLACEMENT.
	 */
	public static final int HASHCODE_INVALID = 0;
	public static final int HASHCODE_INVALID_REPLACEMENT = 1;

	public static boolean equalsCheckNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int hashCodeCheckNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * Same size and equal items in the same order; two nulls are equal.
	 */
	public static boolean itemsEqual(List<?> a, List<?> b) {
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++)
			if (!equalsCheckNull(a.get(i), b.get(i))) return false;
		return true;
	}

	public static int itemsHashCode(List<?> l) {
		if (l == null) return 0;
		int ret = 17;
		for (Object o : l) ret = ret * 29 + hashCodeCheckNull(o);
		return ret;
	}
}
