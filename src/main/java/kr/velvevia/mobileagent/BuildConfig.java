package kr.velvevia.mobileagent;

/**
 * Simple values made at build time.
 */
public final class BuildConfig {
    // The package name used by Android.
    public static final String APPLICATION_ID = "kr.velvevia.mobileagent";
    // The selected build type.
    public static final String BUILD_TYPE = "debug";
    // The internal version number.
    public static final int VERSION_CODE = 32;
    // The version name people can see.
    public static final String VERSION_NAME = "0.7.9";
    // True in debug builds.
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
