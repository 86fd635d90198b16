package com.taltatec.book;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
