/*
 * Holder for five byte arrays of a verification step: the sender and receiver curve public keys,
 * the sender identity public key, and an AES key and IV. It stores them and defines equals,
 * hashCode and toString over all five. The constructor keeps the arrays by reference, so the
 * caller and this object share the same arrays.
 */
package app.core;

import java.util.Arrays;

public final class VerifyState {
    public final byte[] senderCurvePublic;
    public final byte[] receiverCurvePublic;
    public final byte[] senderIdentityPublic;
    public final byte[] aesKey;
    public final byte[] aesIv;

    public VerifyState(byte[] senderCurvePublic, byte[] receiverCurvePublic, byte[] senderIdentityPublic, byte[] aesKey, byte[] aesIv) {
        this.senderCurvePublic = senderCurvePublic;
        this.receiverCurvePublic = receiverCurvePublic;
        this.senderIdentityPublic = senderIdentityPublic;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifyState)) {
            return false;
        }
        VerifyState verifyState = (VerifyState) obj;
        // Fields are compared in declaration order through MediaUtil.objectsEqual, returning false
        // at the first pair that differs.
        if (!MediaUtil.objectsEqual(this.senderCurvePublic, verifyState.senderCurvePublic)) {
            return false;
        }
        if (!MediaUtil.objectsEqual(this.receiverCurvePublic, verifyState.receiverCurvePublic)) {
            return false;
        }
        if (!MediaUtil.objectsEqual(this.senderIdentityPublic, verifyState.senderIdentityPublic)) {
            return false;
        }
        if (!MediaUtil.objectsEqual(this.aesKey, verifyState.aesKey)) {
            return false;
        }
        return MediaUtil.objectsEqual(this.aesIv, verifyState.aesIv);
    }

    @Override
    public final int hashCode() {
        // Combines the content hashes of all five arrays, sender curve first, as
        // (((h1×31+h2)×31+h3)×31+h4)×31+h5; Arrays.hashCode gives 0 for a null array.
        return Arrays.hashCode(this.aesIv) + ((Arrays.hashCode(this.aesKey) + ((Arrays.hashCode(this.senderIdentityPublic) + ((Arrays.hashCode(this.receiverCurvePublic) + (Arrays.hashCode(this.senderCurvePublic) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Each array is rendered with Arrays.toString, so bytes print as signed decimals in
        // brackets and a null array prints as null.
        String senderCurveText = Arrays.toString(this.senderCurvePublic);
        String receiverCurveText = Arrays.toString(this.receiverCurvePublic);
        String senderIdentityText = Arrays.toString(this.senderIdentityPublic);
        String aesKeyText = Arrays.toString(this.aesKey);
        String aesIvText = Arrays.toString(this.aesIv);
        // Support builds the first five pieces into a builder; appendTwo adds the IV text and the
        // closing parenthesis and returns the finished string.
        StringBuilder builder = Support.buildFiveParts("VerifyState(senderCurvePublic=", senderCurveText, ", receiverCurvePublic=", receiverCurveText, ", senderIdentityPublic=");
        builder.append(senderIdentityText);
        builder.append(", aesKey=");
        builder.append(aesKeyText);
        builder.append(", aesIv=");
        return Support.appendTwo(builder, aesIvText, ")");
    }
}
