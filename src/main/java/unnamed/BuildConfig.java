package unnamed;

/**
 * Build constants of the app. NKCClusterApplication names this class as ACRA's buildConfigClass;
 * ACRA reads its static fields by reflection for the BUILD_CONFIG report field.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.syvorio.hamradio.nkccluster";
	public static final String BUILD_TYPE = "release";
}
