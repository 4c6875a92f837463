/*
 * Plain holder of the user's culture values. Prefilled competitor prices and two decimals for
 * price, volume and SIP apply until the reply sets other values.
 */
package app.sitedetails;

/**
 * The user's culture settings as the Users reply gives them ("Culture"); UserDao stores them with
 * the user row. The formats are decimal precisions (N2 gives 2).
 */
public class CultureSettings {
    public String description;
    public String formatCulture;
    public String languageCulture;
    public String name;
    public boolean preFillCompetitorPriceFields = true;
    public boolean showProductNames;
    public boolean showExceptionalOpeningHours;
    public boolean showRsopExportStatus;
    public int priceFormat = 2;
    public int volumeFormat = 2;
    public int sipFormat = 2;

    public CultureSettings() {
    }
}
