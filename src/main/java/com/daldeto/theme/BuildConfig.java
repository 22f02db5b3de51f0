package com.daldeto.theme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldeto.giltter.rose.theme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "giltterrose";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "3.3";
  public static final String StartApp_App_Id = "YOUR_STARTAPP_APP_ID";
}
