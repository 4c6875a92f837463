/*
 * Callback contract that receives the new Locale after a locale change.
 */
package app.locale;

import java.util.Locale;

public interface LocaleListener {
    void onLocaleChanged(Locale locale);
}
