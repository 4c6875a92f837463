/*
 * Wraps a given Signature in a FingerprintManager.CryptoObject, so a fingerprint authentication
 * request can carry that signature.
 */
package app.auth;

import android.hardware.fingerprint.FingerprintManager;

import java.security.Signature;

public abstract class CryptoObjectFactory {

    public static FingerprintManager.CryptoObject createCryptoObject(Signature sig) {
        return new FingerprintManager.CryptoObject(sig);
    }

}
