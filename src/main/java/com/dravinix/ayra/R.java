package com.dravinix.ayra;

/**
 * Class that provides access to all resources bundled in the APK. Conventions regarding names and
 * ids are as follows:
 *
 * <ul>
 *   <li>The name of a resource is used as a name in the corresponding resource class.
 *   <li>The name of a resource file is a resource name with its extension dropped.
 * </ul>
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_ayra = 0x7f020000;
    public static int logo_f = 0x7f020001;
    public static int logo_m = 0x7f020002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_fg = 0x7f030001;
    public static int ic_launcher_round = 0x7f030002;
  }

  public static final class raw {
    private raw() {}

    public static int av_f_hair = 0x7f040000;
    public static int av_f_listen = 0x7f040001;
    public static int av_f_noor = 0x7f040002;
    public static int av_f_noor_sad = 0x7f040003;
    public static int av_f_sad = 0x7f040004;
    public static int av_loop_female = 0x7f040005;
    public static int av_loop_male = 0x7f040006;
    public static int av_m_sad = 0x7f040007;
    public static int ob_battery = 0x7f040008;
    public static int ob_camera = 0x7f040009;
    public static int ob_contacts = 0x7f04000a;
    public static int ob_done = 0x7f04000b;
    public static int ob_location = 0x7f04000c;
    public static int ob_mic = 0x7f04000d;
    public static int ob_notify = 0x7f04000e;
    public static int ob_welcome = 0x7f04000f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f050000;
    public static int hands_desc = 0x7f050001;
    public static int hands_label = 0x7f050002;
  }

  public static final class style {
    private style() {}

    public static int AyraTheme = 0x7f060000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f070000;
    public static int data_extraction_rules = 0x7f070001;
    public static int hands_config = 0x7f070002;
  }
}
