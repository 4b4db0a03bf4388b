package app.core;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and opens the Windows UDP packets with the session's 32-byte key: AES-256-GCM, a 12-byte
 * random nonce in front of the ciphertext and the 16-byte tag after it, 28 bytes in all. A
 * datagram that is too short or fails the tag opens to null and is dropped.
 */
public final class PacketAuthenticator {
    public static final int NONCE_BYTES = 12;
    public static final int TAG_BYTES = 16;

    public final SecretKeySpec key;
    public final SecureRandom random = new SecureRandom();

    public PacketAuthenticator(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /** Opens the first length bytes of data; null when they do not authenticate. */
    public final byte[] unwrap(int length, byte[] data) {
        if (length < NONCE_BYTES + TAG_BYTES || length > data.length) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_BYTES * 8, data, 0, NONCE_BYTES));
            return cipher.doFinal(data, NONCE_BYTES, length - NONCE_BYTES);
        } catch (Exception e) {
            return null;
        }
    }

    /** Seals payload as nonce, ciphertext and tag. */
    public final byte[] wrap(byte[] payload) throws java.security.GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        this.random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(TAG_BYTES * 8, nonce));
        byte[] sealed = cipher.doFinal(payload);
        byte[] packet = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, packet, NONCE_BYTES, sealed.length);
        return packet;
    }
}
