/*
 * Wraps an upstream source and decrypts its bytes with AES in CBC mode with PKCS7 padding, using
 * the key and IV fixed at construction. open builds a fresh cipher, puts the upstream behind a
 * DataLoader read through a CipherInputStream, and opens the upstream at once. read then pulls
 * decrypted bytes from that stream, and close drops the stream and closes upstream. open must run
 * before read. URI, response headers and transfer listeners pass straight through to upstream.
 */
package app.core;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptingDataSource implements DataSourceFactory {

    public final DataSourceFactory upstream;
    public final byte[] key;
    public final byte[] iv;
    /**
     * Set by open and cleared by close; close uses a non-null value to decide whether upstream
     * still needs closing.
     */
    public CipherInputStream cipherStream;

    /**
     * Creates an AES {@link DataSourceFactory} that decrypts the data read from an upstream source.
     *
     * @param upstream The upstream {@link DataSourceFactory} from which to read encrypted data.
     * @param key The key.
     * @param iv The initialization vector.
     */
    public AesDecryptingDataSource(
            DataSourceFactory upstream, byte[] key, byte[] iv) {
        this.upstream = upstream;
        this.key = key;
        this.iv = iv;
    }

    @Override
    public void close() throws WrappedException, BaseComponent, SampleReadError, TrackError, UnknownFormatError {
        // Makes close a no-op if open never ran or close already ran, so upstream is closed once
        // per successful open.
        if (cipherStream != null) {
            cipherStream = null;
            upstream.close();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws UnsupportedEncodingException, SourceOpenException, SourceReadException {
        Cipher cipher;
        try {
            // Each open gets a new cipher, so decryption restarts from the original IV. A missing
            // algorithm or padding becomes an unchecked exception.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }

        SecretKeySpec encryptionKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
            // A key of the wrong length or an IV that is not 16 bytes fails here and is rethrown
            // unchecked.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKeySpec, ivParameterSpec);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        DataLoader loader = new DataLoader(upstream, dataSpec);
        this.cipherStream = new CipherInputStream(loader, cipher);
        // Open the upstream source right away instead of on the first read.
        if (!loader.opened) {
            loader.dataSource.open(loader.dataSpec);
            loader.opened = true;
        }
        // Reports -1 as the length, since the plaintext size after padding is removed is only
        // known at end of stream.
        return -1;
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public int read(byte[] data, int offset, int readLength) {
        try {
            // Acts as a null check: calling read before open throws NullPointerException here.
            cipherStream.getClass();
            int bytesRead = cipherStream.read(data, offset, readLength);
            // Any negative count from the stream is reported as -1, end of input.
            if (bytesRead < 0) {
                return -1;
            }
            return bytesRead;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Null check, so a null listener fails here before reaching upstream.
        transferListener.getClass();
        upstream.addTransferListener(transferListener);
    }

    @Override
    public Map getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    /**
     * The cast to T is erased at runtime, so any throwable propagates unwrapped; the
     * RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
