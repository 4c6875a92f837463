/*
 * Decrypts AES-GCM ciphertext with a secret key found by alias in the Android Keystore, the
 * reverse of AesGcmEncryptor. The constructor loads the keystore, which decrypt relies on to look
 * the key up.
 */
package app.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@SuppressWarnings("all")
public class KeystoreCrypto
{

    public KeystoreCrypto()
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        loadKeyStore();
    }

    private SecretKey getSecretKey2(String s)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        // getEntry returns null for an unknown alias, which makes getSecretKey throw a
        // NullPointerException; an entry of another kind fails the cast.
        return ((KeyStore.SecretKeyEntry)keyStore.getEntry(s, null)).getSecretKey();
    }

    private void loadKeyStore()
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    public String decrypt(String s, byte abyte0[], byte abyte1[])
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits and must match the length used when encrypting; abyte1 is
        // that encryption's IV.
        GCMParameterSpec gcmparameterspec = new GCMParameterSpec(128, abyte1);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, getSecretKey2(s), gcmparameterspec);
        // doFinal checks the tag, so altered ciphertext, a wrong IV or a wrong key throws
        // AEADBadTagException, a kind of BadPaddingException.
        return new String(cipher.doFinal(abyte0), "UTF-8");
    }

    private KeyStore keyStore;
}
