package ovh.sata.q2jump;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ovh.sata.q2jump";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 17;

  public static final String VERSION_NAME = "0.1.16";
}
