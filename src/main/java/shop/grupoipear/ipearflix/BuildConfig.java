package shop.grupoipear.ipearflix;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "shop.grupoipear.ipearflix";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "4.0.70";
    public static final String APP_USER_AGENT = "iPearFlix/4.0 AndroidApp";
    public static final String WEBPLAYER_URL = "https://webplayer.example/";
}
