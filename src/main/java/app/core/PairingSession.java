package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Pairing state of one AirPlay control connection: the receiver's Ed25519 identity, the state
 * between the two pair-verify phases, and the sender's verified key once both phases pass.
 */
public final class PairingSession {
    public final Ed25519PrivateKeyParameters identityKey;
    /** Injected generator for the X25519 key pair; null uses the default per-thread one. */
    public SecureRandom random;
    public volatile VerifyState verifyState;
    /** Hex of the sender's Ed25519 key after a successful pair-verify, else null. */
    public volatile String sessionKey;
    /** The X25519 secret agreed in the last pair-verify phase 1, kept for the stream setup. */
    public volatile byte[] sharedSecret;

    public PairingSession(Ed25519PrivateKeyParameters identityKey) {
        this.identityKey = identityKey;
    }

    /** Ed25519 signature of message with the identity key. */
    public final byte[] sign(byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, identityKey);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public static boolean verifySignature(byte[] publicKey, byte[] message, byte[] signature) {
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(signature);
    }

    /** The first 16 bytes of SHA-512(label, secret). */
    public static byte[] deriveKey(String label, byte[] secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(label.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            digest.update(secret);
            return Arrays.copyOf(digest.digest(), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128 in CTR mode; mode is Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2). */
    public static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
