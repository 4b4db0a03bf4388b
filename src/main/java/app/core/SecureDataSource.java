/*
 * Serves several unrelated roles through one Object source field, which each method casts to the
 * type it needs. generateKeyPair expects a SecureRandom, computeSharedSecret a PublicKeyHolder,
 * the load callbacks a SessionHolder, removeRoute a LinkedHashSet and getRange a RangedUri; a
 * source of another type makes that method throw ClassCastException. The delay and retry methods
 * ignore source and return fixed values or an argument. generateKeyPair derives a 32-byte public
 * key from a random private key, and computeSharedSecret runs an X25519 Montgomery ladder, with
 * field elements held in ten int limbs.
 */
package app.core;

import android.util.SparseArray;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;

public final class SecureDataSource implements DelayPolicy, LoadObserver, ErrorHandler {
   public Object source;

   @Override
   public long getFallbackDelay(long first, long second) {
      return -9223372036854775807L;
   }

   public SecureDataSource(Object source) {
      this.source = source;
   }

   @Override
   public long getBackoff() {
      return 0L;
   }

   @Override
   public long getCooldownMs(long first, long second) {
      return 0L;
   }

   @Override
   public long getMinDelay(long value) {
      return 0L;
   }

   public FormatHolder generateKeyPair() {
      PublicKeyHolder privateKey = new PublicKeyHolder((SecureRandom) this.source);
      byte[] publicKey = new byte[32];
      int[] y = new int[10];
      int[] z = new int[10];
      byte[] scalar = new byte[32];
      // The private key bytes are clamped into scalar before the point is computed from it.
      Preconditions.clampScalar((byte[]) privateKey.priv, scalar);
      PointHolder point = new PointHolder();
      Preconditions.decodePoint(scalar, point);
      int[] check = new int[10];
      int[] xx = new int[10];
      int[] yy = new int[10];
      int[] zz = new int[10];
      ActivityHelpers.squareField((int[]) point.x, xx);
      ActivityHelpers.squareField((int[]) point.y, yy);
      ActivityHelpers.squareField((int[]) point.z, zz);
      ActivityHelpers.mulField(xx, yy, check);
      ActivityHelpers.crossField(xx, yy, xx);
      ActivityHelpers.mulField(xx, zz, xx);
      ActivityHelpers.squareField(zz, zz);
      ActivityHelpers.mulField(check, Preconditions.curveConstant, check);
      ActivityHelpers.addField(check, zz, check);
      ActivityHelpers.addField(check, xx, check);
      ActivityHelpers.normalizeField(check);
      ActivityHelpers.normalizeField(yy);
      ActivityHelpers.normalizeField(zz);
      // The computed point must lie on the curve.
      if ((ActivityHelpers.fieldBits(check) & ~ActivityHelpers.fieldBits(yy) & ~ActivityHelpers.fieldBits(zz)) == 0) {
         throw new IllegalStateException();
      }
      ActivityHelpers.copyField(0, 0, (int[]) point.y, y);
      ActivityHelpers.copyField(0, 0, (int[]) point.z, z);
      // The y and z coordinates are combined, then y is multiplied by the inverse of z, giving one
      // affine value that is packed as the 32-byte public key.
      ActivityHelpers.combineField(z, y, y, z);
      ActivityHelpers.invertField(z, z);
      ActivityHelpers.mulField(y, z, y);
      ActivityHelpers.normalizeField(y);
      ActivityHelpers.packField(0, 0, publicKey, y);
      ActivityHelpers.packField(5, 16, publicKey, y);
      PublicKeyHolder publicHolder = new PublicKeyHolder(1, publicKey);
      FormatHolder pair = new FormatHolder(4, false);
      // The public key is carried in maxBitrate and the private key in colorInfo, and callers read
      // them from those fields.
      pair.maxBitrate = publicHolder;
      pair.colorInfo = privateKey;
      return pair;
   }

   @Override
   public long getTimeoutMs(long first, long second) {
      return 1L;
   }

   @Override
   public boolean isRetryable() {
      return true;
   }

   /** X25519 agreement of the held private key with the peer's key, written into {@code out}. */
   public void computeSharedSecret(PublicKeyHolder peer, byte[] out) {
      PublicKeyHolder own = (PublicKeyHolder) this.source;
      // Throws NullPointerException at once when source is null.
      own.getClass();
      byte[] point = new byte[32];
      byte[] peerKey = (byte[]) peer.priv;
      int index = 0;
      // A peer key shorter than 32 bytes throws; any extra bytes are ignored.
      System.arraycopy(peerKey, 0, point, 0, 32);
      int[] scalar = new int[8];
      // Loads the own 32-byte key as eight little-endian words; for example, bytes 01 02 03 04
      // give 0x04030201.
      for (int word = 0; word < 8; word++) {
         int offset = word * 4;
         byte[] ownKey = (byte[]) own.priv;
         int low = ownKey[offset] & 0xff | (ownKey[offset + 1] & 0xff) << 8;
         scalar[word] = (ownKey[offset + 2] & 0xff) << 16 | low | ownKey[offset + 3] << 24;
      }
      // Clamp the scalar.
      scalar[0] &= ~7;
      // Clears bit 255 and sets bit 254, so the scalar's top bit is always 1.
      scalar[7] = (scalar[7] & 0x7fffffff) | 0x40000000;
      int[] u = new int[10];
      ActivityHelpers.unpackField(0, 0, point, u);
      ActivityHelpers.unpackField(16, 5, point, u);
      u[9] &= 0xffffff;
      int[] x2 = new int[10];
      ActivityHelpers.copyField(0, 0, u, x2);
      int[] z2 = new int[10];
      z2[0] = 1;
      int[] x3 = new int[10];
      x3[0] = 1;
      int[] z3 = new int[10];
      int[] t1 = new int[10];
      int[] t2 = new int[10];
      int bit = 254;
      // This is the state after the top bit has been handled: x2/z2 hold u/1, x3/z3 hold the
      // identity (1:0), and swap = 1 records that bit 254 is set.
      int swap = 1;
      // Montgomery ladder over the scalar bits.
      while (true) {
         ActivityHelpers.combineField(x3, z3, t1, x3);
         ActivityHelpers.combineField(x2, z2, z3, x2);
         ActivityHelpers.mulField(t1, x2, t1);
         ActivityHelpers.mulField(x3, z3, x3);
         ActivityHelpers.squareField(z3, z3);
         ActivityHelpers.squareField(x2, x2);
         ActivityHelpers.crossField(z3, x2, t2);
         ActivityHelpers.scaleField(t2, z2);
         ActivityHelpers.addField(z2, x2, z2);
         ActivityHelpers.mulField(z2, t2, z2);
         ActivityHelpers.mulField(x2, z3, x2);
         ActivityHelpers.combineField(t1, x3, x3, z3);
         ActivityHelpers.squareField(x3, x3);
         ActivityHelpers.squareField(z3, z3);
         ActivityHelpers.mulField(z3, u, z3);
         bit--;
         // bit >>> 5 picks the word and bit & 31 the position; for example, bit 253 reads word 7,
         // bit 29.
         int current = scalar[bit >>> 5] >>> (bit & 0x1f) & 1;
         // The pairs are swapped only when this bit differs from the previous one, keeping (x2,
         // z2) as the running multiple.
         int doSwap = swap ^ current;
         ActivityHelpers.conditionalSwap(doSwap, x2, x3);
         ActivityHelpers.conditionalSwap(doSwap, z2, z3);
         // Clamping makes bits 2 to 0 zero, so the last three ladder steps reduce to the three
         // doublings of (x2, z2) below, and the swap just done is the final one.
         if (bit < 3) {
            for (int round = 0; round < 3; round++) {
               int[] t3 = new int[10];
               int[] t4 = new int[10];
               ActivityHelpers.combineField(x2, z2, t3, t4);
               ActivityHelpers.squareField(t3, t3);
               ActivityHelpers.squareField(t4, t4);
               ActivityHelpers.mulField(t3, t4, x2);
               ActivityHelpers.crossField(t3, t4, t3);
               ActivityHelpers.scaleField(t3, z2);
               ActivityHelpers.addField(z2, t4, z2);
               ActivityHelpers.mulField(z2, t3, z2);
            }
            // Converts to the affine value x2 / z2 before packing.
            ActivityHelpers.invertField(z2, z2);
            ActivityHelpers.mulField(x2, z2, x2);
            ActivityHelpers.normalizeField(x2);
            ActivityHelpers.packField(0, 0, out, x2);
            ActivityHelpers.packField(5, 16, out, x2);
            int combined = 0;
            for (; index < 32; index++) {
               combined |= out[index];
            }
            // An all-zero shared value throws instead of returning.
            if (combined == 0) {
               throw new IllegalStateException("X25519 agreement failed");
            }
            return;
         }
         swap = current;
      }
   }

   @Override
   public long getMaxDelay(long first, long second) {
      return 0L;
   }

   @Override
   public long getMinRetryCount(long value) {
      return 1L;
   }

   @Override
   public void onLoadCanceled(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
   }

   @Override
   public void onLoadCompleted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
      SessionHolder holder = (SessionHolder) this.source;
      boolean syncing;
      synchronized (CommonUtils.ntpLock) {
         syncing = CommonUtils.timeSyncing;
      }
      // When no time sync is in progress, a completed load is reported as an IOException wrapping
      // ConcurrentModificationException; otherwise the holder is asked to retry.
      if (!syncing) {
         IOException error = new IOException(new ConcurrentModificationException());
         holder.errorSink.reportError(error);
      } else {
         holder.onRetry();
      }
   }

   @Override
   public AtomHeader onLoadError(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
      ((SessionHolder) this.source).errorSink.reportError(error);
      // Every load error is reported, and the load is not retried.
      return AudioPlayback.DONT_RETRY_ACTION;
   }

   @Override
   public void onLoadStarted(Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, int retryCount) {
   }

   @Override
   public long getRetryDelay(long first, long second) {
      // Returns the second argument unchanged.
      return second;
   }

   public synchronized void removeRoute(Route route) {
      // A null route fails the check before the set is touched; the method synchronizes on this
      // instance.
      MediaUtil.checkParameterNotNull(route, "route");
      ((LinkedHashSet) this.source).remove(route);
   }

   @Override
   public RangedUri getRange(long value) {
      return (RangedUri) this.source;
   }

   public SecureDataSource(final int kind) {
      // Kind 8 gives DeviceNames(6), kind 10 a SparseArray, and any other kind the LinkedHashSet
      // that removeRoute expects.
      switch (kind) {
      case 8:
         this.source = new DeviceNames(6);
         return;
      case 10:
         this.source = new SparseArray<>();
         return;
      default:
         this.source = new LinkedHashSet<>();
         return;
      }
   }

   /**
    * source stays null until it is assigned; getRange then returns null and computeSharedSecret
    * throws.
    */
   public SecureDataSource() {
   }
}
