package com.talrarex.tmi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
