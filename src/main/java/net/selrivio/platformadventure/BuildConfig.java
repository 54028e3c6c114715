package net.selrivio.platformadventure;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.selrivio.platformadventure";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.34";
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String STARTIO_APP_ID = "YOUR_STARTIO_APP_ID";
  public static final boolean STARTIO_TEST_ADS = false;
}
