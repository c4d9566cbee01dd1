package tech.velvivan.starkidapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.velvivan.starkidfamily";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "c";
  public static final int VERSION_CODE = 2030300403;
  public static final String VERSION_NAME = "3.0.1";
}
