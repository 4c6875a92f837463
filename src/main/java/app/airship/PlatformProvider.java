/*
 * Supplies the platform identifier as an int for ConfigBundle.getPlatformId.
 */
package app.airship;

public interface PlatformProvider {

    int getPlatform();
}
