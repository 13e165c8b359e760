package shop.grupoipear.ipearflix;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
        public static int app_name = 0x7f11001c;
        public static int cast_to_tv = 0x7f110051;
        public static int loading = 0x7f1100bf;
        public static int player_error = 0x7f110156;
        public static int auto_quality = 0x7f11001e;
        public static int quality = 0x7f110157;
        public static int retry = 0x7f110158;
    }

    public static final class color {
        private color() {
        }
        public static int brand_background = 0x7f060021;
        public static int brand_blue = 0x7f060022;
        public static int brand_blue_focus = 0x7f060023;
        public static int surface_dark = 0x7f060339;
        public static int white = 0x7f060342;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int focus_button = 0x7f080123;
        public static int cast_button_background = 0x7f080087;
        public static int player_gradient = 0x7f0802a2;
        public static int player_option_button = 0x7f0802a3;
        public static int player_options_panel = 0x7f0802a4;
        public static int splash_logo = 0x7f0802ce;
        public static int tv_banner = 0x7f0802d2;
    }

    public static final class id {
        private id() {
        }
        public static int aspectButton = 0x7f0a0056;
        public static int audioButton = 0x7f0a0058;
        public static int backButton = 0x7f0a005e;
        public static int bottomControlsBar = 0x7f0a0068;
        public static int channelsButton = 0x7f0a0088;
        public static int connectionLayer = 0x7f0a0094;
        public static int connectionMessage = 0x7f0a0095;
        public static int connectionRetryButton = 0x7f0a0096;
        public static int connectionTitle = 0x7f0a0097;
        public static int errorText = 0x7f0a00cf;
        public static int fullscreenContainer = 0x7f0a0119;
        public static int liveHint = 0x7f0a0144;
        public static int loadingProgress = 0x7f0a0148;
        public static int nativePreviewContainer = 0x7f0a01c4;
        public static int nativePreviewProgress = 0x7f0a01c6;
        public static int nativePreviewStatus = 0x7f0a01c7;
        public static int nativePreviewHint = 0x7f0a01c5;
        public static int nativePreviewView = 0x7f0a01c8;
        public static int playerRoot = 0x7f0a01f6;
        public static int playerView = 0x7f0a01f7;
        public static int portraitCastButton = 0x7f0a01f9;
        public static int qualityButton = 0x7f0a0200;
        public static int remoteInputBadge = 0x7f0a0204;
        public static int retryButton = 0x7f0a0206;
        public static int rootContainer = 0x7f0a020c;
        public static int splashLayer = 0x7f0a0239;
        public static int subtitleButton = 0x7f0a0251;
        public static int titleText = 0x7f0a0279;
        public static int topBar = 0x7f0a0281;
        public static int settingsOptions = 0x7f0a0228;
        public static int settingsPanel = 0x7f0a0229;
        public static int settingsPanelTitle = 0x7f0a022a;
        public static int webView = 0x7f0a029e;
    }

    public static final class layout {
        private layout() {
        }
        public static int activity_main = 0x7f0d001c;
        public static int activity_player = 0x7f0d001d;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class style {
        private style() {
        }
        public static int Theme_IPearFlix = 0x7f12025f;
        public static int Theme_IPearFlix_Player = 0x7f120260;
    }

    public static final class xml {
        private xml() {
        }
        public static int network_security_config = 0x7f140000;
    }
}
