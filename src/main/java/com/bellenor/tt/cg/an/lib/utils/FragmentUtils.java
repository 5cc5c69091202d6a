package com.bellenor.tt.cg.an.lib.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {
	private static final String ARG_PARCELABLE = FragmentUtils.class.getName() + ".ARG_PARCELABLE";
	private static final String NESTED_TAG_SEPARATOR = "|||";

	public static <T extends Fragment> T setArgumentParcelable(T fragment, Parcelable p) {
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
			fragment.setArguments(args);
		}
		args.putParcelable(ARG_PARCELABLE, p);
		return fragment;
	}

	public static <T extends Parcelable> T getArgumentParcelable(Fragment fragment) {
		final Bundle args = fragment.getArguments();
		return args == null ? null : args.<T>getParcelable(ARG_PARCELABLE);
	}

	/**
	 * Results are routed back by tag, so a fragment without one is a programming error.
	 */
	public static String getTagNotNull(Fragment fragment) {
		final String ret = fragment.getTag();
		if (ret == null)
			throw new RuntimeException("Fragment " + fragment.getClass().getName() + " has no tag");
		return ret;
	}

	/**
	 * The tags from the top-level fragment down to this one, joined by "|||".
	 */
	public static String getNestedTagNotNull(Fragment fragment) {
		final Fragment parent = fragment.getParentFragment();
		return (parent == null ? "" : getNestedTagNotNull(parent) + NESTED_TAG_SEPARATOR) + getTagNotNull(fragment);
	}

	/**
	 * Removes the old dialog and shows the new one under the tag in one transaction.
	 */
	public static void showDialogRemoveOldOne(FragmentManager fm, DialogFragment oldDialog, DialogFragment newDialog, String tag) {
		final FragmentTransaction ft = fm.beginTransaction();
		if (oldDialog != null && oldDialog.isAdded())
			ft.remove(oldDialog);
		newDialog.show(ft, tag);
	}
}
