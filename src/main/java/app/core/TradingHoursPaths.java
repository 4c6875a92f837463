/*
 * Holds two trading-hours setter paths that, unlike ApiEndpoints' paths, carry no base URL.
 */
package app.core;

public abstract class TradingHoursPaths
{

    public TradingHoursPaths()
    {
    }

    public static String setShellSiteTradingHoursPath = "/SetShellSiteTradingHours";
    public static String setShellShopTradingHoursPath = "/SetShellShopTradingHours";

}
