package ch.elletia.keepup;

/** Automatically generated build config. Do not modify by hand. */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    /** Application ID */
    public static final String APPLICATION_ID = "ch.elletia.keepup";
    /** Name of the build type building the app */
    public static final String BUILD_TYPE = "release";
    /** Version code value at build time */
    public static final int VERSION_CODE = 6;
    /** Version name value at build time */
    public static final String VERSION_NAME = "1.5";
}
