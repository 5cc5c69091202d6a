package com.bellenor.tt.cg.an.lib.base;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomCollections {

	/**
	 * Keeps values only weakly, so the cache never holds an object alive; thread safe.
	 */
	public static class CacheWeakRef<K, V> {
		private final HashMap<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

		public synchronized V get(K key) {
			WeakReference<V> ref = map.get(key);
			V ret = ref == null ? null : ref.get();
			if (ref != null && ret == null) map.remove(key);
			return ret;
		}

		public synchronized void put(K key, V value) {
			for (Iterator<WeakReference<V>> it = map.values().iterator(); it.hasNext(); )
				if (it.next().get() == null) it.remove();
			map.put(key, new WeakReference<V>(value));
		}
	}

	/**
	 * Holds at most maxSize entries, dropping the least recently used; thread safe.
	 */
	public static class LRUCache<K, V> {
		private final LinkedHashMap<K, V> map;

		public LRUCache(final int maxSize) {
			map = new LinkedHashMap<K, V>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;
				@Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > maxSize; }
			};
		}

		public synchronized V get(K key) { return map.get(key); }
		public synchronized void put(K key, V value) { map.put(key, value); }
	}
}
