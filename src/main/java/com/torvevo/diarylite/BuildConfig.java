package com.torvevo.diarylite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
