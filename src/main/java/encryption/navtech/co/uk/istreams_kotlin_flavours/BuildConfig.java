package encryption.navtech.co.uk.istreams_kotlin_flavours;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "encryption.navtech.co.uk.istreams_kotlin_flavours.np233";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "np233";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.93-np233";
}
