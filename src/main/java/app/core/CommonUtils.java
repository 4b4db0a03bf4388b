/*
 * Groups static helpers: an HTTP/ICY status-line parser, a builder for the advertised service
 * record and its TXT entries, big-endian and NTP timestamp readers, argument and range checks, and
 * a lazily created shared background executor. The SNTP path starts in fetchNetworkTimeOffset. It
 * writes a request, reads each reply timestamp through readNtpTimestamp (which relies on
 * readUnsignedInt), checks the header with validateSntpResponse, and then computes the clock
 * offset. Instances carry only a kind code, which toString uses to choose its output.
 */
package app.core;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import com.ralsatro.receiver.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Protocol;
import okhttp3.internal.http.StatusLine;

public abstract class CommonUtils {

    /**
     * Kind code fixed at construction; toString treats 10 as a request to print getValue().
     */
    public final int kind;
    public CommonUtils(int kind) {
        this.kind = kind;
    }
    public abstract Object getValue();
    public abstract Map toMap();
    public static ExecutorService executor;
    public static boolean flag;
    public static long lastValue;
    public static final Object httpLock;
    /**
     * Monitor that fetchNetworkTimeOffset enters before resolving the SNTP host, so the query
     * waits while another thread holds it.
     */
    public static final Object ntpLock;

    static {
        httpLock = new Object();
        ntpLock = new Object();
    }

    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        MediaUtil.checkParameterNotNull(statusLine, "statusLine");
        boolean isHttp = StringMatching.startsWith(statusLine, "HTTP/1.", false);
        Protocol protocol = Protocol.HTTP_1_0;
        int codeStart;
        if (isHttp) {
            // For "HTTP/1.x " the three-digit code starts at index 9, and index 8 must be the
            // space.
            codeStart = 9;
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // Subtracting 48 ('0') turns the minor-version digit into a number; only 0 and 1 are
            // accepted, so "HTTP/1.1" gives HTTP_1_1 and "HTTP/1.0" keeps HTTP_1_0.
            int minorVersion = statusLine.charAt(7) - 48;
            if (minorVersion != 0) {
                if (minorVersion != 1) {
                    throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                }
                protocol = Protocol.HTTP_1_1;
            }
        } else {
            // ICY replies keep HTTP_1_0 as their protocol and have the code at index 4, as in "ICY
            // 200 OK".
            if (!StringMatching.startsWith(statusLine, "ICY ", false)) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            codeStart = 4;
        }
        int codeEnd = codeStart + 3;
        // A line too short to hold three code characters is rejected before substring can throw.
        if (statusLine.length() < codeEnd) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        int code;
        try {
            String codeText = statusLine.substring(codeStart, codeEnd);
            MediaUtil.checkExpressionValueIsNotNull(codeText, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            // A non-numeric code such as "HTTP/1.1 2x0 OK" raises NumberFormatException, which is
            // rethrown as ProtocolException.
            code = Integer.parseInt(codeText);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: ".concat(statusLine));
        }
        String message;
        // Text after the code must follow one space: "HTTP/1.1 200 OK" yields message "OK", while
        // "HTTP/1.1 200" yields an empty message.
        if (statusLine.length() > codeEnd) {
            if (statusLine.charAt(codeEnd) != ' ') {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // codeStart + 4 equals codeEnd + 1, which skips the separating space.
            message = statusLine.substring(codeStart + 4);
            MediaUtil.checkExpressionValueIsNotNull(message, "this as java.lang.String).substring(startIndex)");
        } else {
            message = "";
        }
        return new StatusLine(protocol, code, message);
    }

    /**
     * The service name is the MAC address with its colons removed, upper-cased and joined to the
     * device name with '@', so "aa:bb:cc:dd:ee:ff" and "Den" give "AABBCCDDEEFF@Den". Every TXT
     * value is a fixed string except the public key.
     */
    public static ServiceRecord createRaopService(int port, String deviceName, String macAddress, String publicKey) {
        MediaUtil.checkParameterNotNull(deviceName, "deviceName");
        String compactAddress = StringMatching.replace(macAddress, ":", "");
        // Locale.ROOT keeps the upper-casing independent of the device's language settings.
        Locale locale = Locale.ROOT;
        String upperAddress = compactAddress.toUpperCase(locale);
        MediaUtil.checkExpressionValueIsNotNull(upperAddress, "toUpperCase(...)");
        String serviceName = upperAddress + "@" + deviceName;
        NameValue model = new NameValue("am", "AppleTV3,1");
        NameValue channels = new NameValue("ch", "2");
        NameValue codecs = new NameValue("cn", "1,2,3");
        NameValue da = new NameValue("da", "true");
        NameValue encryptionTypes = new NameValue("et", "0,3,5");
        NameValue features = new NameValue("ft", "0x527FFFF7,0x1E");
        NameValue metadataTypes = new NameValue("md", "0,1,2");
        NameValue key = new NameValue("pk", publicKey);
        NameValue password = new NameValue("pw", "false");
        checkRadix(16);
        // 68 written in base 16 is "44", so the sf entry becomes "0x44".
        String flagsHex = Long.toString(68L, 16);
        MediaUtil.checkExpressionValueIsNotNull(flagsHex, "toString(...)");
        String upperFlagsHex = flagsHex.toUpperCase(locale);
        MediaUtil.checkExpressionValueIsNotNull(upperFlagsHex, "toUpperCase(...)");
        String statusFlags = "0x".concat(upperFlagsHex);
        // A linked map keeps the TXT entries in the order they are listed here.
        LinkedHashMap txtRecord = MapUtils.linkedMapOf(model, channels, codecs, da, encryptionTypes, features,
                metadataTypes, key, password, new NameValue("sf", statusFlags), new NameValue("sr", "44100"),
                new NameValue("ss", "16"), new NameValue("sv", "false"), new NameValue("tp", "UDP"),
                new NameValue("txtvers", "1"), new NameValue("vn", "65537"), new NameValue("vs", "220.68"),
                new NameValue("vv", "2"));
        return new ServiceRecord(port, serviceName, txtRecord);
    }


    /**
     * Combines four bytes, most significant first, into an int, so bytes 01 02 03 04 give
     * 0x01020304. Masking each byte with 0xff stops sign extension. A first byte of 0x80 or more
     * still yields a negative int.
     */
    public static int readIntBigEndian(int offset, byte[] bytes) {
        int high = (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8;
        return bytes[offset + 3] & 0xff | high;
    }

    /**
     * Accepts radixes 2 to 36 inclusive, the range Long.toString supports; the 16 passed by
     * createRaopService passes.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new NumberRange(2, 36, 1));
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 10:
                return getValue().toString();
            default:
                return super.toString();
        }
    }

    /**
     * Returns the entry as a double only when it is a finite Number; a missing key, a non-number
     * value, NaN or infinity each give 0.0.
     */
    public static double getDoubleOrZero(String key, Map map) {
        Object value = map.get(key);
        Number number = value instanceof Number ? (Number) value : null;
        if (number != null) {
            double doubleValue = number.doubleValue();
            if (!Double.isInfinite(doubleValue) && !Double.isNaN(doubleValue)) {
                return doubleValue;
            }
        }
        return 0.0;
    }
    /**
     * Sorts null before any non-null value; two nulls, or the same instance twice, compare equal
     * without calling compareTo.
     */
    public static int compareNullable(Comparable first, Comparable second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }
    /**
     * Gives the rise in value per 1000 units of time, with both differences clamped at zero. Value
     * 1500 over base 500, at time 2000 over base 1000, gives 1000 * 1000 / 1000 = 1000. A zero or
     * backward time step returns 0.0 rather than dividing by zero or going negative.
     */
    public static double computeRate(double value, double baseValue, double time, double baseTime) {
        double elapsed = positiveDifference(time, baseTime);
        if (elapsed <= 0.0) {
            return 0.0;
        }
        return positiveDifference(value, baseValue) * 1000.0 / elapsed;
    }
    public static double positiveDifference(double value, double subtrahend) {
        return Math.max(0.0, value - subtrahend);
    }

    /** Reads four bytes at {@code offset} as an unsigned big-endian integer. */
    public static long readUnsignedInt(int offset, byte[] bytes) {
        int b0 = bytes[offset];
        int b1 = bytes[offset + 1];
        int b2 = bytes[offset + 2];
        int b3 = bytes[offset + 3];
        // Each ternary maps a negative byte to its unsigned value, so byte -1 (0xFF) becomes 0x7F
        // + 128 = 255. The value is widened to long before shifting, so a top byte of 0x80 or more
        // can't make the result negative.
        return ((long) ((b0 & 0x80) == 128 ? (b0 & 0x7f) + 128 : b0) << 24)
                + ((long) ((b1 & 0x80) == 128 ? (b1 & 0x7f) + 128 : b1) << 16)
                + ((long) ((b2 & 0x80) == 128 ? (b2 & 0x7f) + 128 : b2) << 8)
                + ((b3 & 0x80) == 128 ? (b3 & 0x7f) + 128 : b3);
    }
    /** Reads an NTP timestamp at {@code offset} and converts it to Unix milliseconds. */
    public static long readNtpTimestamp(int offset, byte[] bytes) {
        // NTP timestamps hold seconds since 1900 in the first four bytes and a fraction of a
        // second, in units of 1/2^32, in the next four.
        long seconds = readUnsignedInt(offset, bytes);
        long fraction = readUnsignedInt(offset + 4, bytes);
        // An all-zero timestamp stays 0 instead of mapping to a time before 1970;
        // validateSntpResponse then rejects a zero transmit time.
        if (seconds == 0L && fraction == 0L) {
            return 0L;
        }
        // 2208988800 is the number of seconds from 1900 to 1970, which moves the NTP epoch to the
        // Unix epoch.
        long millis = (seconds - 2208988800L) * 1000L;
        // A fraction of 2^31 is half a second: 2147483648 * 1000 / 4294967296 = 500 ms.
        return fraction * 1000L / 4294967296L + millis;
    }
    /**
     * Rejects a reply whose leap indicator is 3 (server clock not synchronized), whose mode is
     * neither server (4) nor broadcast (5), whose stratum is outside 1 to 15, or whose transmit
     * time is zero. The caller passes the top two header bits as leap and the low three bits as
     * mode.
     */
    public static void validateSntpResponse(byte leap, byte mode, int stratum, long transmitTime) throws IOException {
        if (leap == 3) {
            throw new IOException("SNTP: Unsynchronized server");
        }
        if (mode != 4 && mode != 5) {
            throw new IOException(Support.concatPrefix(mode, "SNTP: Untrusted mode: "));
        }
        if (stratum == 0 || stratum > 15) {
            throw new IOException(Support.concatPrefix(stratum, "SNTP: Untrusted stratum: "));
        }
        if (transmitTime == 0L) {
            throw new IOException("SNTP: Zero transmitTime");
        }
    }
    /**
     * Compares count bytes of a, starting at offsetA, with b, starting at offsetB. A count of zero
     * or less returns true, and a range past either array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final boolean regionMatches(int offsetA, int offsetB, int count, byte[] a, byte[] b) {
        MediaUtil.checkParameterNotNull(a, "a");
        MediaUtil.checkParameterNotNull(b, "b");
        for (int index = 0; index < count; index++) {
            if (a[index + offsetA] != b[index + offsetB]) {
                return false;
            }
        }
        return true;
    }
    /**
     * With ignoreCase, a second comparison on the lower-cased forms of the upper-cased characters
     * catches pairs whose upper-case forms differ but whose lower-case forms agree.
     */
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond
                || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }
    /**
     * Checks three fixed signature bytes followed by the version character cast to a byte; the
     * array must hold at least four bytes.
     */
    public static boolean hasMhvPrefix(byte[] bytes, char version) {
        return bytes[0] == 77 && bytes[1] == 72 && bytes[2] == 86 && bytes[3] == (byte) version;
    }
    public static boolean isSpace(char c) {
        // Counts both Java whitespace and Unicode space characters, so a no-break space (U+00A0),
        // which isWhitespace rejects, still counts.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }


    public static void checkNonNegative(long value, String name) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " (" + value + ") must be >= 0");
        }
    }
    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative when either is. Testing size - offset <
        // byteCount avoids the overflow that offset + byteCount could hit: size 10, offset 4,
        // byteCount 7 fails because 6 < 7.
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }
    public static final boolean requiresBody(String method) {
        MediaUtil.checkParameterNotNull(method, "method");
        // The test is case-sensitive: only an exact "GET" or "HEAD" reports that no body is
        // needed.
        return !method.equals("GET") && !method.equals("HEAD");
    }
    /**
     * Builds a separate instance by writing the object to a fresh Parcel, rewinding to position 0
     * so the creator reads from the start, and rebuilding it. The parcel is recycled even if
     * either step throws. A null input returns null without obtaining a parcel.
     */
    public static Parcelable copyParcelable(Parcelable parcelable, Parcelable.Creator creator) {
        if (parcelable == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return (Parcelable) creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
    /** Queries an SNTP server and returns the network time minus {@link SystemClock#elapsedRealtime()}. */
    public static long fetchNetworkTimeOffset() {
        // The socket closes on every exit. Any checked exception, including the IOException from
        // validateSntpResponse, is rethrown unchecked at the end.
        try (DatagramSocket socket = new DatagramSocket()) {
            synchronized (ntpLock) {
            }
            // Each receive waits at most one second before the loop moves on to the next resolved
            // address.
            socket.setSoTimeout(1000);
            awaitNtpLock();
            InetAddress[] addresses = InetAddress.getAllByName("time.android.com");
            Throwable lastError = null;
            int index = 0;
            int attempt = 0;
            // A timeout moves to the next address and is added as a suppressed exception on the
            // first one. The loop ends when the addresses run out, or on the next timeout once ten
            // have been counted.
            while (index < addresses.length) {
                InetAddress address = addresses[index];
                byte[] buffer = new byte[48];
                DatagramPacket requestPacket = new DatagramPacket(buffer, 48, address, 123);
                // Leap indicator 0, version 3, client mode.
                buffer[0] = 27;
                // The request carries wall-clock time, while elapsedRealtime times the round trip,
                // so a wall-clock change during the exchange doesn't skew the result.
                long requestTime = System.currentTimeMillis();
                long requestTicks = SystemClock.elapsedRealtime();
                if (requestTime == 0L) {
                    Arrays.fill(buffer, 40, 48, (byte) 0);
                } else {
                    // Splits the time into whole seconds since 1900 and a 32-bit binary fraction;
                    // 500 ms gives 500 * 2^32 / 1000 = 2147483648, so byte 44 is 0x80.
                    long seconds = requestTime / 1000L;
                    long milliseconds = requestTime - seconds * 1000L;
                    long ntpSeconds = seconds + 2208988800L;
                    buffer[40] = (byte) (int) (ntpSeconds >> 24);
                    buffer[41] = (byte) (int) (ntpSeconds >> 16);
                    buffer[42] = (byte) (int) (ntpSeconds >> 8);
                    buffer[43] = (byte) (int) ntpSeconds;
                    long fraction = milliseconds * 4294967296L / 1000L;
                    buffer[44] = (byte) (int) (fraction >> 24);
                    buffer[45] = (byte) (int) (fraction >> 16);
                    buffer[46] = (byte) (int) (fraction >> 8);
                    // The lowest transmit byte is filled with a random value instead of the
                    // fraction's low byte.
                    buffer[47] = (byte) (int) (Math.random() * 255.0);
                }
                socket.send(requestPacket);
                // The reply is read into the request buffer, overwriting the timestamp just
                // written there.
                DatagramPacket responsePacket = new DatagramPacket(buffer, 48);
                try {
                    socket.receive(responsePacket);
                } catch (SocketTimeoutException e) {
                    Throwable error = e;
                    if (lastError != null) {
                        lastError.addSuppressed(e);
                        error = lastError;
                    }
                    lastError = error;
                    if (attempt < 10) {
                        index++;
                        attempt++;
                        continue;
                    }
                    break;
                }
                long responseTicks = SystemClock.elapsedRealtime();
                // Arrival time is the request's wall-clock time plus the monotonic interval that
                // elapsed.
                long responseTime = responseTicks - requestTicks + requestTime;
                byte header = buffer[0];
                int stratum = buffer[1] & 0xff;
                // The server echoes the request's transmit timestamp back as the originate time at
                // offset 24.
                long originateTime = readNtpTimestamp(24, buffer);
                long receiveTime = readNtpTimestamp(32, buffer);
                long transmitTime = readNtpTimestamp(40, buffer);
                validateSntpResponse((byte) (header >> 6 & 3), (byte) (header & 7), stratum, transmitTime);
                // SNTP offset ((receive - originate) + (transmit - arrival)) / 2. For a server 100
                // ms ahead, with 20 ms each way and originate 0, receive is 120, transmit is 120
                // and arrival is 40, so (120 + 80) / 2 = 100.
                long clockOffset = (transmitTime - responseTime + (receiveTime - originateTime)) / 2L;
                // Subtracting elapsedRealtime at arrival means a caller adds the current
                // elapsedRealtime to this value to get network time.
                return responseTime + clockOffset - responseTicks;
            }
            throw lastError;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    public static void awaitNtpLock() {
        synchronized (ntpLock) {
            return;
        }
    }
    /**
     * True only for GET requests whose URI, cut before '?', is in RequestRouter.infoPaths; for
     * example "/info?x=1" is looked up as "/info".
     */
    public static boolean isCacheableRequest(RtspRequest request) {
        MediaUtil.checkParameterNotNull(request, "request");
        if (request.method.equals("GET")) {
            Set infoPaths = RequestRouter.infoPaths;
            String pathUri = request.uri;
            if (infoPaths.contains(TextUtil.substringBefore(pathUri, '?', pathUri))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the single-thread executor on the first call and returns that same executor
     * afterwards; synchronizing on the class stops concurrent first calls from creating two.
     */
    public static synchronized Executor getBackgroundExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1, "ExoPlayer:BackgroundExecutor"));
        }
        return executor;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
