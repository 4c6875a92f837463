/*
 * Collects the string keys the rest of the program refers to by field, plus the path of a global
 * JSON configuration file built from the asset base path. The class is abstract and has only
 * static members, so callers read the fields directly and never create an instance. Each key is a
 * plain String whose value, not its field name, is what gets passed on. weekDays groups seven day
 * keys in a fixed order for code that walks days by index.
 */
package app.config2;

import app.storage.AssetReader;

public abstract class ConfigKeys {
    /**
     * Computed once, when the class is first initialised, by appending the file name to whatever
     * AssetReader.getBasePath() returns at that moment; a base path that changes later is not
     * reflected here.
     */
    public static final String globalConfigPath = AssetReader.getBasePath() + "/Global_Config.json";

    /**
     * These keys are public static but not final, so any code can reassign them at run time and
     * every later reader sees the new value. The values also mix casing (ShowHistory, sellInValid,
     * SellOutValid), and since the string value is what gets passed on, it must be kept character
     * for character when a field is renamed.
     */
    public static String fuelPricingTitle = "fuel_pricing_title";
    public static String fuelPricingEdit = "fuel_pricing_edit";
    public static String fuelPricingShowHistory = "fuel_pricing_ShowHistory";
    public static String fuelPricingSellInValid = "fuel_pricing_sellInValid";
    public static String fuelPricingSellOutValid = "fuel_pricing_SellOutValid";

    public static String fuelPricingRecommendedPrices = "fuel_pricing_recommendedPrices";
    public static String fuelPricingNetNsipPrices = "fuel_pricing_netNSIPPrices";
    public static String fuelPricingRecommendedRsopPrices = "fuel_pricing_recommendedRSOPPrices";
    public static String fuelPricingCurrency = "fuel_pricing_currency";
    public static String fuelPricingCompetitorPrices = "fuel_pricing_competitorPrices";
    public static String fuelPricingUpdated = "fuel_pricing_Updated";
    public static String fuelPricingAt = "fuel_pricing_At";
    public static String fuelPricingBy = "fuel_pricing_By";

    public static String fuelPricingCurrentPricesAndVolumesTitle = "fuel_pricing_currentPricesAndVolumesTitle";
    public static String fuelPricingCurrentPricesAndVolumesVolume = "fuel_pricing_currentPricesAndVolumesVolume";
    public static String fuelPricingCurrentPricesPrice = "fuel_pricing_currentPricesPrice";
    public static String fuelPricingRecommendedPricesSellIn = "fuel_pricing_recommendedPricesSellIn";
    public static String fuelPricingRecommendedPricesSellOut = "fuel_pricing_recommendedPricesSellOut";
    public static String fuelPricingCompetitorPricesHistory = "fuel_pricing_competitorPricesHistory";
    public static String fuelPricingRecommendedPricesHistory = "fuel_pricing_recommendedPricesHistory";
    public static String fuelPricingPumpPricesHistory = "fuel_pricing_pumpPricesHistory";
    public static String fuelPricingEditPumpPricesFuelPrice = "fuel_pricing_edit_pumpPrices_fuelprice";
    public static String fuelPricingEditPumpPricesVolume = "fuel_pricing_edit_pumpPrices_volume";

    public static String priceMaxRangeAlert = "price_maxrange_alert";
    public static String priceMinRangeAlert = "price_minrange_alert";
    public static String priceLimit = "price_limit";
    public static String adjustEntry = "adjust_entry";

    public static String smdFacilitiesData = "smd_facilities_data";
    public static String smdSelectCreditCards = "smd_selectcreditcards";

    /**
     * The three trading hours alerts are separate keys: the first has no numeric suffix, and the
     * others end in 2 and 3.
     */
    public static String tradingHoursAlert = "tradinghours_alert";

    public static String tradingHoursAlert2 = "tradinghours_alert2";

    public static String tradingHoursAlert3 = "tradinghours_alert3";

    public static String smdOpeningHoursAddButton = "smd_openinghours_add_btn";
    public static String smdOpeningHoursApplyButton = "smd_openinghours_apply_btn";


    public static String smdOpeningHours = "smd_openinghours";
    public static String smdOpeningHoursMsg = "smd_openinghours_msg";
    public static String smdNewChanges = "smd_newchanges";
    public static String smdSiteOpens = "smd_siteopens";
    public static String smdFrom = "smd_from";
    public static String smdTo = "smd_to";

    public static String more = "more";
    public static String selectOneSubfacilityError = "select_one_subfacility_error";

    public static String smdChangeRequestLocation = "smd_changerequest_location";

    public static String smdMapView = "smd_mapview";
    public static String smdCoordinates = "smd_coordinates";
    public static String smdLatitude = "smd_latitude";
    public static String smdLongitude = "smd_longitude";

    public static String smdCoordinatesManualMode = "smd_coordinates_manualmode";
    public static String smdCoordinatesManModeMsg = "smd_coordinates_manmode_msg";
    public static String smdCoordinatesManModeMsg3 = "smd_coordinates_manmode_msg3";

    public static String smdCoordinatesAutoMode = "smd_coordinates_automode";
    public static String smdCoordinatesAutoModeMsg = "smd_coordinates_automode_msg";
    public static String smdCoordinatesAutoModeMsg2 = "smd_coordinates_automode_msg2";

    public static String locationTitle = "location_title";
    public static String locationMsg1 = "location_msg1";

    public static String smdFuelsMsg = "smd_fuels_msg";
    /**
     * This value and the one below differ only by an underscore before available, so the two
     * fields name distinct keys and must not be swapped.
     */
    public static String smdFuelsAvailableFlag = "smd_fuelsavailable";
    public static String smdFuelsAvailable = "smd_fuels_available";


    public static String smdAddress = "smd_address";
    public static String smdTelephone = "smd_telephone";
    public static String smdFax = "smd_fax";
    public static String smdSiteId = "smd_siteid";
    public static String smdSiteName = "smd_sitename";
    public static String smdDescription = "smd_description";

    public static String helpEmail = "help_email";
    public static String helpDesc = "help_desc";

    public static String visitWebsite = "visit_website";


    public static String homepageTitle = "homepage_title";

    public static String invalidMinDateTime = "invalid_min_date_time";
    public static String invalidMaxDateTime = "invalid_max_date_time";

    public static String vmifeStockReadDeliver = "vmife_stock_read_deliver";

    /**
     * The array reference is final, but its elements can still be overwritten. Index 0 is the
     * Saturday key, followed by Sunday through Friday, so position n is n days after Saturday;
     * code that maps a day number into this array must use the same origin, for example index 2
     * gives smd_monday.
     */
    public static final String[] weekDays = new String[]{
            "smd_satday", "smd_sunday", "smd_monday", "smd_tuesday",
            "smd_wednesday", "smd_thursday", "smd_friday"
    };
}
