/*
 * Encrypts a UTF-8 string with AES-GCM under a key newly generated in the Android Keystore, and
 * keeps the IV the cipher chose so the caller can read it afterwards through getIv.
 */
package app.core;

import app.auth.KeySpecFactory;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@SuppressWarnings("all")
public class AesGcmEncryptor
{

    public AesGcmEncryptor()
    {
    }

    private SecretKey generateKey(String s)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        // Uses the Android Keystore provider, so the key stays inside the keystore; each call
        // generates a new key.
        KeyGenerator keygenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keygenerator.init(KeySpecFactory.createBuilder(s, 3).setBlockModes(new String[] {
            "GCM"
        }).setEncryptionPaddings(new String[] {
            "NoPadding"
        }).build());
        return keygenerator.generateKey();
    }

    public byte[] encrypt(String s, String s1)
        throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey secretkey = generateKey(s);
        // Mode 1 is Cipher.ENCRYPT_MODE; given no IV, the cipher picks one, read back on the next
        // line.
        cipher.init(1, secretkey);
        iv = cipher.getIV();
        encryptedData = cipher.doFinal(s1.getBytes("UTF-8"));
        return encryptedData;
    }

    /**
     * Null before the first encrypt; afterwards the IV of the latest call, which decryption needs
     * together with the ciphertext.
     */
    public byte[] getIv()
    {
        return iv;
    }

    private byte encryptedData[];
    private byte iv[];
}
