package tv.belsario.screen;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tv.belsario.screen";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 56;
    public static final String VERSION_NAME = "4.0.9";
}
