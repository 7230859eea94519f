package com.alpha.legkogotovit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
