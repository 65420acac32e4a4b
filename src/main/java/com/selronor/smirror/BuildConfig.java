package com.selronor.smirror;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
