package com.elsalor.crane;

/** Release build settings; ACCESS_SERVER is the member server, on this machine. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String ACCESS_SERVER = "http://127.0.0.1:8790";
}
