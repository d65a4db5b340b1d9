package net.mellabex.grumpycat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
