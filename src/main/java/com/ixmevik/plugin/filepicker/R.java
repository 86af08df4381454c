package com.ixmevik.plugin.filepicker;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2130968608;

    public static final int white = 2130968705;

    private color() {}
  }

  public static final class string {
    public static final int app_name = 2131492904;

    public static final int manager_file_message = 2131493225;

    private string() {}
  }
}
