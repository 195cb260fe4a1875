package it.norrimex.thomann;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
