package jp.co.rensalio.chicken.util.app;

import android.support.annotation.NonNull;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own keys and algorithms. The device checks logins with the same hash32 and key, and
 * every install shares codes with the same AES key.
 */
public class Crypto {
    /** The app key put in front of the seed and token that the device login hashes. */
    public static final byte[] PRIVATE_BYTE_KEY = {
            0x3a, 0x71, (byte) 0xc4, 0x0e, 0x5d, (byte) 0x92, 0x27, (byte) 0xb8,
            0x64, 0x1f, (byte) 0xe9, 0x08, (byte) 0xa3, 0x56, 0x7c, (byte) 0xd1 };

    /** AES-128 key of the sharing codes. */
    private static final byte[] AES_KEY = {
            0x52, (byte) 0xe7, 0x19, (byte) 0xac, 0x6b, 0x03, (byte) 0xf4, 0x38,
            (byte) 0x8d, 0x41, 0x2e, (byte) 0xb5, 0x76, (byte) 0xca, 0x0f, (byte) 0x93 };
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * The first 4 bytes of the SHA-256 digest of data.
     */
    @NonNull
    public static byte[] hash32(@NonNull byte[] data) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), 4);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-GCM with a random 12-byte IV, returned as IV followed by ciphertext and tag.
     */
    @NonNull
    public static byte[] encryptAes(@NonNull byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * Reverses encryptAes. Throws when the data is too short or fails the GCM tag check.
     */
    @NonNull
    public static byte[] decryptAes(@NonNull byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data too short");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
