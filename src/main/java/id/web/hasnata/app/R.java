package id.web.hasnata.app;

public final class R {

  private R() {}

  /** Resource type for booleans. */
  public static final class bool {
    private bool() {}
    public static int enableNotification              = 0x7f010000; // @bool/enableNotification
    public static int enableSiteSettingsShortcut      = 0x7f010001; // @bool/enableSiteSettingsShortcut
  }

  /** Resource type for colors. */
  public static final class color {
    private color() {}
    public static int backgroundColor                 = 0x7f020000; // @color/backgroundColor
    public static int colorPrimary                    = 0x7f020001; // @color/colorPrimary
    public static int colorPrimaryDark                = 0x7f020002; // @color/colorPrimaryDark
    public static int navigationColor                 = 0x7f020003; // @color/navigationColor
    public static int navigationColorDark             = 0x7f020004; // @color/navigationColorDark
    public static int navigationDividerColor          = 0x7f020005; // @color/navigationDividerColor
    public static int navigationDividerColorDark      = 0x7f020006; // @color/navigationDividerColorDark
    public static int shortcut_background             = 0x7f020007; // @color/shortcut_background
  }

  /** Resource type for drawables. */
  public static final class drawable {
    private drawable() {}
    public static int shortcut_legacy_background      = 0x7f030001; // @drawable/shortcut_legacy_background
    public static int splash                          = 0x7f030002; // @drawable/splash
  }

  /** Resource type for integers. */
  public static final class integer {
    private integer() {}
    public static int splashScreenFadeOutDuration     = 0x7f040000; // @integer/splashScreenFadeOutDuration
  }

  /** Resource type for mipmaps. */
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher                     = 0x7f050000; // @mipmap/ic_launcher
  }

  /** Resource type for raw files. */
  public static final class raw {
    private raw() {}
    public static int web_app_manifest                = 0x7f060000; // @raw/web_app_manifest
  }

  /** Resource type for strings. */
  public static final class string {
    private string() {}
    public static int appName                         = 0x7f070000; // @string/appName
    public static int assetStatements                 = 0x7f070001; // @string/assetStatements
    public static int fallbackType                    = 0x7f070002; // @string/fallbackType
    public static int fullScopeUrl                    = 0x7f070003; // @string/fullScopeUrl
    public static int generatorApp                    = 0x7f070004; // @string/generatorApp
    public static int hostName                        = 0x7f070005; // @string/hostName
    public static int launchUrl                       = 0x7f070006; // @string/launchUrl
    public static int launcherName                    = 0x7f070007; // @string/launcherName
    public static int orientation                     = 0x7f070008; // @string/orientation
    public static int providerAuthority               = 0x7f070009; // @string/providerAuthority
    public static int webManifestUrl                  = 0x7f07000a; // @string/webManifestUrl
  }

  /** Resource type for XML documents. */
  public static final class xml {
    private xml() {}
    public static int filepaths                       = 0x7f080000; // @xml/filepaths
    public static int shortcuts                       = 0x7f080001; // @xml/shortcuts
  }
}
