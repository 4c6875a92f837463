/*
 * Answers per-country flag questions over a list of CountryHoursInfo entries. Each query walks the
 * list in order, returns the flag of the first entry whose code equals the given code, and returns
 * false when the list is null, empty or has no match.
 */
package app.site.manager;

import java.util.List;

public class CountryHoursList {
    /**
     * Raw list that may be null, as ShopHoursCache passes when parsing fails, so every query
     * checks for null before iterating.
     */
    private List hoursList;

    public CountryHoursList(List countries) {
        this.hoursList = countries;
    }

    public boolean isOfferBankEnabled(String code) {
        if (this.hoursList != null && this.hoursList.size() > 0) {
            for (CountryHoursInfo item : (List<CountryHoursInfo>) this.hoursList) {
                // The stored code is the receiver of equals, so a null argument matches nothing
                // instead of throwing, and a duplicated code resolves to its first entry.
                if (item.getCountryCode().equals(code)) {
                    return item.getOfferBankEnabled();
                }
            }
        }
        return false;
    }

    public boolean showsShopOpeningHours(String code) {
        if (this.hoursList != null && this.hoursList.size() > 0) {
            for (CountryHoursInfo item : (List<CountryHoursInfo>) this.hoursList) {
                if (item.getCountryCode().equals(code)) {
                    return item.getShowShopOpeningHours();
                }
            }
        }
        return false;
    }

    public boolean hasMultipleTradingHours(String code) {
        if (this.hoursList != null && this.hoursList.size() > 0) {
            for (CountryHoursInfo item : (List<CountryHoursInfo>) this.hoursList) {
                if (item.getCountryCode().equals(code)) {
                    return item.getMultipleTradingHoursEnabled();
                }
            }
        }
        return false;
    }
}
