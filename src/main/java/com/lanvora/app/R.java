package com.lanvora.app;

public final class R {
  private R() {}

  public static final class color {
    public static int background_dark = 2130968578;

    public static int black = 2130968579;

    public static int passion_red = 2130968592;

    public static int passion_red_dark = 2130968593;

    public static int white = 2130968598;

    private color() {}
  }

  public static final class drawable {
    public static int ic_banner = 2131099731;

    public static int ic_launcher_background = 2131099738;

    public static int ic_launcher_foreground = 2131099739;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    public static int ic_launcher_foreground = 2131427329;

    public static int ic_launcher_monochrome = 2131427330;

    public static int ic_launcher_round = 2131427331;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558401;

    public static int channels_all = 2131558409;

    public static int channels_categories = 2131558410;

    public static int channels_empty = 2131558411;

    public static int channels_logout = 2131558412;

    public static int channels_refresh = 2131558413;

    public static int channels_title = 2131558414;

    public static int login_password = 2131558492;

    public static int login_server = 2131558493;

    public static int login_submit = 2131558494;

    public static int login_title = 2131558495;

    public static int login_username = 2131558496;

    public static int player_live = 2131558562;

    public static int player_loading = 2131558563;

    private string() {}
  }

  public static final class style {
    public static int Theme_LanvoRa = 2131623983;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131755008;

    public static int data_extraction_rules = 2131755009;

    public static int file_provider_paths = 2131755010;

    public static int network_security_config = 2131755011;

    private xml() {}
  }
}
