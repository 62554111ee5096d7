package com.velralio.mdm.common.http.connector;

/**
 * build config(debug mode or not).
 */
public final class BuildConfig {

    /**
     * DEBUG judging info.
     */
    public final static boolean DEBUG = true;
}
