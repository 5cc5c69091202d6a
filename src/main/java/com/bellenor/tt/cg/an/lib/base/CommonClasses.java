/*
 * Small shared types: a dispose contract, interfaces through which library code reaches the app's
 * context and locale, and immutable tuples. Couple and Tripple compare and hash element by element
 * through EqualsUtils, and Tripple extends its parent's checks with the third element.
 */
package com.bellenor.tt.cg.an.lib.base;

import android.content.Context;

import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;

import java.util.Locale;

public class CommonClasses {

	public static interface IDisposable {
		void dispose();
	}

	/**
	 * The application's process-wide context, reached by library code through the Application
	 * (an IGlobalContextGetter).
	 */
	public static interface IGlobalContext {
		Context getAndroidContext();
		Locale getCurrentLocale();
		String getCurrentLangAbbrev();
		String getCurrentCountryAbbrev();
		String toUpperCase(String s);
		String toLowerCase(String s);
	}

	public static interface IGlobalContextGetter {
		IGlobalContext getGct();
	}

	public static class Couple<A, B> {
		private final A first;
		private final B second;

		public Couple(A first, B second) {
			this.first = first;
			this.second = second;
		}

		public A getFirst() { return first; }
		public B getSecond() { return second; }

		@Override
		public int hashCode() {
			// Combines the two hashes as h(first) * 29 + h(second); hashes 1 and 2 give 31.
			return EqualsUtils.hashCodeCheckNull(first) * 29 + EqualsUtils.hashCodeCheckNull(second);
		}

		@Override
		public boolean equals(Object o) {
			// Any Couple subclass, a Tripple included, passes this check.
			if (!(o instanceof Couple)) return false;
			Couple<?, ?> lhs = (Couple<?, ?>)o;
			return EqualsUtils.equalsCheckNull(first, lhs.first) && EqualsUtils.equalsCheckNull(second, lhs.second);
		}
	}

	public static class Tripple<A, B, C> extends Couple<A, B> {
		private final C third;

		public Tripple(A first, B second, C third) {
			super(first, second);
			this.third = third;
		}

		public C getThird() { return third; }

		@Override
		public int hashCode() {
			// Extends the parent hash with the same factor: ((h1 * 29) + h2) * 29 + h3.
			return super.hashCode() * 29 + EqualsUtils.hashCodeCheckNull(third);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Tripple && super.equals(o) && EqualsUtils.equalsCheckNull(third, ((Tripple<?, ?, ?>)o).third);
		}
	}
}
