/*
 * Holds one country's shop-hours settings as read from one entry of a JSON array: a name, a code
 * used for lookups and three feature flags. The name can only be set here, while the code and the
 * flags have getters that CountryHoursList reads after it matches an entry by code.
 */
package app.site.manager;

public class CountryHoursInfo {
    private String countryName;
    private String countryCode;
    private boolean showShopOpeningHours;
    private boolean offerBankEnabled;
    /**
     * Set from the JSON key isMultipleTradingHoursEnabled; the other two flags come from
     * showShopOpeningHours and isOfferBankEnabled.
     */
    private boolean multipleTradingHoursEnabled;

    public String getCountryCode() {
        return this.countryCode;
    }

    public boolean getMultipleTradingHoursEnabled() {
        return this.multipleTradingHoursEnabled;
    }

    public boolean getOfferBankEnabled() {
        return this.offerBankEnabled;
    }

    public boolean getShowShopOpeningHours() {
        return this.showShopOpeningHours;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setMultipleTradingHoursEnabled(boolean multipleTradingHoursEnabled) {
        this.multipleTradingHoursEnabled = multipleTradingHoursEnabled;
    }

    public void setOfferBankEnabled(boolean offerBankEnabled) {
        this.offerBankEnabled = offerBankEnabled;
    }

    public void setShowShopOpeningHours(boolean showShopOpeningHours) {
        this.showShopOpeningHours = showShopOpeningHours;
    }
}
