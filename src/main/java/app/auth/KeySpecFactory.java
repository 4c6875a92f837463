/*
 * Returns a new KeyGenParameterSpec.Builder for a key alias and purpose bit mask, left for the
 * caller to configure.
 */
package app.auth;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeySpecFactory {

    public static KeyGenParameterSpec.Builder createBuilder(final String alias, final int purpose) {
            return new KeyGenParameterSpec.Builder(alias, purpose);
    }

}
