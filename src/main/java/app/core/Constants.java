/*
 * Holds the valid longitude and latitude bounds in degrees and a set of string key names.
 */
package app.core;

public abstract class Constants
{

    public Constants()
    {
    }

    /**
     * None of these fields is final, so any code can reassign a bound or key; longitude spans -180
     * to 180, latitude -90 to 90.
     */
    public static double minLongitude = -180D;
    public static double maxLongitude = 180D;
    public static double minLatitude = -90D;
    public static double maxLatitude = 90D;
    public static String titleKey = "title";
    public static String pageKeyName = "pageKey";
    public static String pageNameKey = "pageName";
    public static String selectedRowKey = "selectedRow";
    public static String helloKey = "HELLO";
    public static String fromKey = "from";
    public static String shellSiteIndexKey = "shellSiteIndex";
    public static String currencyKey = "currency";
    public static String selectedFacilityIndexKey = "selectedFacilityIndex";

}
