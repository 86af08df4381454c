package com.ixmevik.plugin.permission;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2130968608;

    public static final int white = 2130968705;

    private color() {}
  }

  public static final class drawable {
    public static final int baseline_close_13 = 2131099735;

    public static final int shape_dialog_background = 2131099854;

    public static final int shape_white_bg = 2131099856;

    private drawable() {}
  }

  public static final class id {
    public static final int cancel_tv = 2131165279;

    public static final int close_iv = 2131165298;

    public static final int confirm_tv = 2131165301;

    public static final int coordinatorLayout = 2131165307;

    public static final int message_tv = 2131165441;

    public static final int text = 2131165548;

    public static final int title_tv = 2131165561;

    private id() {}
  }

  public static final class layout {
    public static final int dialog_message = 2131296327;

    public static final int layout_toast = 2131296339;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 2131492904;

    public static final int manager_file_message = 2131493225;

    private string() {}
  }
}
