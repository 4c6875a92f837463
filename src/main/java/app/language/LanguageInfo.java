/*
 * Plain holder of three public strings set by the constructor and left mutable afterwards; it does
 * no lookup or validation.
 */
package app.language;

/**
 * One country/language pair of the global config: the country's name and code and the language
 * code.
 */
public class LanguageInfo {
    public String countryName;
    public String countryCode;
    public String languageCode;

    public LanguageInfo(String countryName, String countryCode, String languageCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.languageCode = languageCode;
    }
}
