package com.pelmemex.fieldops;

public final class R {
  private R() {}

  public static final class drawable {
    public static int clear_current_emblem = 2131165184;
    public static int clear_current_logo = 2131165185;
    public static int clear_current_master = 2131165186;
    private drawable() {}
  }

  public static final class style {
    public static int Theme_ClearCurrent = 2131492869;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131623936;
    private xml() {}
  }
}
