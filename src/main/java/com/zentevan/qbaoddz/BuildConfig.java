package com.zentevan.qbaoddz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
