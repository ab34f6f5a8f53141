package com.solmetia.mychannels;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
