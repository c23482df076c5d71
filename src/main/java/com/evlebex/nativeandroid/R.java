package com.evlebex.nativeandroid;

public final class R {
  private R() {}

  public static final class drawable {
    public static int dog_icon = 2130771968;

    public static int tv_banner = 2130771969;

    private drawable() {}
  }

  public static final class style {
    public static int GuardTheme = 2130837504;

    public static int TvTheme = 2130837505;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2130903040;

    public static int network_security_config = 2130903041;

    private xml() {}
  }
}
