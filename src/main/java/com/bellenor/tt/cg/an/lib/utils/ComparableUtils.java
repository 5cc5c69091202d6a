package com.bellenor.tt.cg.an.lib.utils;

import java.util.List;

public class ComparableUtils {
	/**
	 * Throws unless the list is in ascending order; with strict, equal neighbours fail too.
	 */
	public static <T extends Comparable<? super T>> void assertSorted(List<T> list, boolean strict) {
		for (int i = 1; i < list.size(); i++) {
			int c = list.get(i - 1).compareTo(list.get(i));
			if (c > 0 || (strict && c == 0)) throw new IllegalArgumentException("List not sorted at " + i);
		}
	}
}
