/*
 * Wraps integer native handles so that each one is released at most once and in a set order.
 * CppNatObj keeps the pointer and a flag. Its dispose first releases any dependant objects, then
 * calls the subclass's doDispose, then zeroes the pointer. CppNatObjImpl hands that release to a
 * callback. CppDisposer collects objects and releases them in reverse order. Its run method builds
 * a disposer, passes it to a block and disposes it in a finally clause, so the objects are
 * released even when the block throws.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class CppNatObjects {

	/* Objects */
	public static interface ICppNatObj extends CommonClasses.IDisposable {
		int getPointer();
	}

	public static abstract class CppNatObj implements ICppNatObj {
		private int pointer;

		private boolean mustDispose;
		private ImmutableList<ICppNatObj> dependantObjects;

		public CppNatObj(int pointer) {
			this(pointer, true);
		}
		public CppNatObj(int pointer, boolean mustDispose) {
			this.pointer = pointer;
			this.mustDispose = mustDispose;
		}
		public CppNatObj(int pointer, boolean mustDispose, ImmutableList<ICppNatObj> dependantObjects) {
			this(pointer, mustDispose);

			// Dependants are released only inside dispose, and dispose does nothing when
			// mustDispose is false, so such dependants would never be released; the constructor
			// throws instead.
			if (!mustDispose && dependantObjects != null)
				throw new RuntimeException();
			this.dependantObjects = dependantObjects;
		}

		@Override
		public int getPointer() { return pointer; }

		@Override
		public void dispose() {
			// A zero pointer or a false flag makes this a no-op. Both are reset below, so a second
			// dispose call does nothing.
			if (pointer != 0 && mustDispose) {
				if (dependantObjects != null) {
					// Dependants go first, so they are released while the owning native object
					// still exists.
					for (ICppNatObj d : dependantObjects)
						d.dispose();
					dependantObjects = null;
				}
				doDispose();
				pointer = 0;
				mustDispose = false;
			}
		}
		protected abstract void doDispose();
	}

	public static interface ICppExplDisposable {
		void dispose(int ptr);
	}
	public static final class CppNatObjImpl extends CppNatObj {
		private final ICppExplDisposable doDisposeDelegate;

		public static CppNatObjImpl createMustDispose(int pointer, ICppExplDisposable doDisposeDelegate) {
			return createMustDispose(pointer, doDisposeDelegate, null);
		}
		public static CppNatObjImpl createMustDispose(int pointer, ICppExplDisposable doDisposeDelegate, ImmutableList<ICppNatObj> dependantObjects) {
			return new CppNatObjImpl(pointer, doDisposeDelegate, dependantObjects);
		}
		public static CppNatObjImpl createDontDispose(int pointer) {
			return new CppNatObjImpl(pointer, null, null);
		}

		private CppNatObjImpl(int pointer, ICppExplDisposable doDisposeDelegate, ImmutableList<ICppNatObj> dependantObjects) {
			// The flag follows from whether a delegate is given, so doDispose never runs with a
			// null delegate; createDontDispose relies on this.
			super(pointer, doDisposeDelegate != null, dependantObjects);
			this.doDisposeDelegate = doDisposeDelegate;
		}

		@Override
		protected void doDispose() {
			doDisposeDelegate.dispose(getPointer());
		}
	}
	
	public static class CppDisposer implements CommonClasses.IDisposable {
		private ArrayList<ICppNatObj> cppObjects = new ArrayList<>();

		@Override
		public void dispose() {
			if (cppObjects != null) {
				// Last added is released first. In the places query, the two bounds points are
				// registered before the result, so the result is released first, then the
				// north-east point, then the south-west point.
				for (int i = cppObjects.size() - 1; i >= 0; i--)
					cppObjects.get(i).dispose();

				cppObjects.clear();
				// After dispose the list is null, so add and addP must only be called before it.
				cppObjects = null;
			}
		}

		public ICppNatObj add(ICppNatObj cppObject) {
			cppObjects.add(cppObject);
			return cppObject;
		}

		public int addP(ICppNatObj cppObject) {
			cppObjects.add(cppObject);
			// Returning the pointer lets registration happen inline inside a native call's
			// argument list.
			return cppObject.getPointer();
		}

		public static <TRet> TRet run(ICppDisposerBlock<TRet> b) {
			CppDisposer dsp = new CppDisposer();
			try {
				return b.using(dsp);
			}
			finally {
				dsp.dispose();
			}
		}
	}
	public static interface ICppDisposerBlock<TRet> {
		TRet using(CppDisposer dsp);
	}
}
