package com.mitanix.swp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LOG_API_URL = "https://logging.example/api/v1/";
  public static final String APPLICATION_ID = "eu.sharry.swp.skypark";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swpProd";
  public static final String FLAVOR_building = "swp";
  public static final String FLAVOR_environment = "prod";
  public static final String API_URL_BUILDING = "building-api.example";
  public static final String SHARRY_WEB_URL = "https://www.vendor.example/";
  public static final String BUILD_DATE_TIMESTAMP = "1645260785692";
  public static final String VERSION_NAME = "4.0.1.3761-skypark-play-release";
  public static final String ASSETS_ROOT = "https://assets.example/building";
  public static final String TIMEZONE = "Europe/Bratislava";
  public static final String BUILDING_NAME = "Northgate Tower";
  public static final String SHARRY_SHORT_NAME = "Northgate";
  public static final String APP_LINK = "sharry-sky-park";
  public static final int DATABASE_VERSION = 41;
  public static final String APP_FAMILY = "SWP";
  public static final String APP_NAME = "skypark";
  public static final String CURRENCY = "EUR";
  public static final String APP_DISTRIBUTION = "play";
  public static final String SHARRY_INVITATION_EMAIL = "invitations@vendor.example";
  public static final String SUPPORTED_LANGUAGES = "sk_SK,en_GB";
  public static final String SHARRY_BUILDING_NAME = "Northgate Tower";
  public static final Double SHARRY_GPS_LAT = 48.14496;
  public static final Double SHARRY_GPS_LNG = 17.12595;
  public static final boolean IS_ACCESS_FEATURE_AVAILABLE = true;
  public static final boolean IS_GUESTBOOK_FEATURE_AVAILABLE = true;
  public static final boolean LOGGING_ENABLED = false;
  public static final int VERSION_CODE = 3761;
  public static final boolean IS_ELEVATORS_FEATURE_AVAILABLE = false;
}
