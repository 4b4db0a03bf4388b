package app.core;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by several callers. The der* methods build the DER encoding (X.690) of the
 * receiver's self-signed certificate.
 */
public final class AtomicUpdaterBase {

    private AtomicUpdaterBase() {
    }

    /**
     * Tag, definite length (short form below 128, else long form), content.
     */
    public static byte[] derTlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = 0;
            for (int rest = length; rest != 0; rest >>>= 8) {
                bytes++;
            }
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write((length >>> (8 * i)) & 0xff);
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    public static byte[] derConcat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * OBJECT IDENTIFIER from its dotted form: the first two arcs share one value (40 * a + b), each
     * value is written base 128, high bit set on all but the last byte.
     */
    public static byte[] derOid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBase128(out, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(out, new BigInteger(arcs[i]));
        }
        return derTlv(0x06, out.toByteArray());
    }

    private static void writeBase128(ByteArrayOutputStream out, BigInteger value) {
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int group = value.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i == 0 ? group : group | 0x80);
        }
    }

    /**
     * UTCTime (yyMMddHHmmssZ) for years before 2050, GeneralizedTime (yyyyMMddHHmmssZ) from 2050 on,
     * as RFC 5280 requires for certificate validity.
     */
    public static byte[] derTime(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        boolean utcTime = calendar.get(Calendar.YEAR) < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return derTlv(utcTime ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /** The check of windowed(size, step): both must be positive. */
    public static void checkWindowSizeStep(int size, int step) {
        if (size <= 0 || step <= 0) {
            throw new IllegalArgumentException(size != step
                    ? "Both size " + size + " and step " + step + " must be greater than zero."
                    : "size " + size + " must be greater than zero.");
        }
    }

    /** A list holding the one element (Kotlin's listOf(element)). */
    public static java.util.List listOf(Object element) {
        return Lists.listOf(element);
    }

    /** The one-element list a split without a match gives. */
    public static java.util.List wrapSingle(String value) {
        return Lists.singletonList(value);
    }
}
