/*
 * Holds constants for the app: the web player base URL, a user-agent suffix and a payload key
 * name.
 */
package shop.grupoipear.ipearflix;

public final class AppConfig {
    public static final String WEBPLAYER_URL = "https://webplayer.example/";
    public static final String USER_AGENT_SUFFIX = " iPearFlix/4.0 AndroidApp";
    public static final String EXTRA_PLAYER_PAYLOAD = "player_payload";

    private AppConfig() {
    }
}
