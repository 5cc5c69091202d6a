package com.bellenor.tt.ezride;

public final class BuildConfig {
	  public static final boolean DEBUG = false;
}
