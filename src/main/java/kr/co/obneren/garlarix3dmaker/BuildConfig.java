package kr.co.obneren.garlarix3dmaker;

public final class BuildConfig {
    public static final String APPLICATION_ID = "kr.co.obneren.garlarix3dmaker";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "2.0.6";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
