package com.fennolor.CMIHealth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
