package ovh.sata.q2jump;

/**
 * Resource reference
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_chat = 2130968582;

    public static int ic_launcher = 2130968583;

    public static int ic_launcher_foreground = 2130968584;

    public static int q2jump_logo = 2130968598;
  }

  public static final class string {
    private string() {}

    public static int reload_viewer = 2131230728;

    public static int viewer_unavailable = 2131230730;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131296256;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131427328;
  }
}
