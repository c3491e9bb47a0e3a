package kz.brivozo.app;

public final class R {
  private R() {
    // Private constructor to prevent instantiation
  }

  public static final class color {
    private color() {
    }

    public static final int black = 0x7f060022;

    public static final int purple_200 = 0x7f060243;

    public static final int purple_500 = 0x7f060244;

    public static final int purple_700 = 0x7f060245;

    public static final int teal_200 = 0x7f060253;

    public static final int teal_700 = 0x7f060254;

    public static final int white = 0x7f06025a;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int ic_launcher_background = 0x7f080069;

    public static final int ic_launcher_foreground = 0x7f08006a;

    public static final int launch_background = 0x7f080072;

    public static final int splash_transparent_icon = 0x7f08009c;

    public static final int brivozo_app_icon = 0x7f0800a1;

    public static final int brivozo_logo = 0x7f0800a2;
  }

  public static final class id {
    private id() {
    }

    public static final int lockContainer = 0x7f0900f8;

    public static final int lockLogo = 0x7f0900f9;

    public static final int lockMessage = 0x7f0900fa;

    public static final int lockVersion = 0x7f0900fb;

    public static final int pinInput = 0x7f090159;

    public static final int primaryButton = 0x7f09015c;

    public static final int secondaryButton = 0x7f09017d;

    public static final int splashContainer = 0x7f090192;

    public static final int splashLogo = 0x7f090193;

    public static final int splashVersion = 0x7f090194;

    public static final int webView = 0x7f0901ea;
  }

  public static final class layout {
    private layout() {
    }

    public static final int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {
    }

    public static final int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {
    }

    public static final int Theme_Brivozo = 0x7f10025d;

    public static final int Theme_Brivozo_Launcher = 0x7f10025e;
  }
}
