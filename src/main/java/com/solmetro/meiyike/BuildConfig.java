package com.solmetro.meiyike;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
