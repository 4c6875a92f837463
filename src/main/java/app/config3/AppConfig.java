/*
 * Static settings shared across the app: protocol prefix, host, version, and parameter and key
 * names; LoginRequest puts protocol in front of the cloud URL.
 */
package app.config3;

public abstract class AppConfig {

    public static String protocol = "https://";

    public static String host = "prdstatic.example";

    public static String version = "4.2";
    public static String timestampParam = "timestamp";
    public static String sourceParam = "src";

    public static String timestampKeyName = "CONFIG_FILE_TIMESTAMP_KEY";

    public AppConfig() {
    }
}
