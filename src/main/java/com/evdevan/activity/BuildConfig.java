package com.evdevan.activity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
