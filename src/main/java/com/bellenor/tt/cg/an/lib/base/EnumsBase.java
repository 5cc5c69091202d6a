/*
 * Maps enum constants that carry integer ids to and from ids, list positions and boolean arrays.
 * EnumHelper snapshots a class's constants in declaration order and indexes them by id. It
 * converts EnumSets to boolean arrays and back using that same order.
 */
package com.bellenor.tt.cg.an.lib.base;

import android.util.SparseArray;

import com.google.common.collect.ImmutableList;

import java.util.EnumSet;

public class EnumsBase {
	
	public static interface EnumWithId {
		public int getId();
	}
	

	public static class EnumHelper<V extends Enum<V> & EnumWithId> {
		private final ImmutableList<V> values;
		private final SparseArray<V> idToValues;
		
		public EnumHelper(Class<V> cls) {
			// Declaration order fixes the index used by valueAtIndex, createIds and both boolean
			// conversions.
			values = ImmutableList.copyOf(cls.getEnumConstants());
			idToValues = new SparseArray<V>(values.size());
			for (V v : values) {
				// If two constants share an id, the later one replaces the earlier, so valueOf
				// returns the later one.
				idToValues.append(v.getId(), v);
			}
		}
				
		public ImmutableList<V> getValues() { return values; }

		public int size() {
			return values.size();
		}
		
		public V valueAtIndex(int index) {
			return values.get(index);
		}
		
		public V valueOf(int id) {
			// Returns null for an id that no constant has.
			return idToValues.get(id);
		}	
		
		
		public int[] createIds() {
			int[] ret = new int[getValues().size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = getValues().get(i).getId();
			}
			return ret;
		}
		
		public boolean[] createBooleans(EnumSet<V> values) {
			boolean[] ret = new boolean[getValues().size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = values.contains(getValues().get(i));
			}
			return ret;
		}
		
		/**
		 * Entry i stands for values.get(i), as createBooleans built it; a true entry past the last
		 * constant throws IndexOutOfBoundsException.
		 */
		public void assignBooleans(EnumSet<V> enumSet, boolean[] booleans) {
			enumSet.clear();
			for (int i = 0; i < booleans.length; i++) {
				if (booleans[i]) {
					enumSet.add(values.get(i));
				}
			}
		}
		
		/**
		 * Ids follow the EnumSet's iteration order, which is declaration order, not sorted by id.
		 */
		public int[] createAddedIds(EnumSet<V> values) {
			int[] ret = new int[values.size()];
			int index = 0;
			for (V v : values) {
				ret[index++] = v.getId();
			}
			return ret;
		}
	}
}
