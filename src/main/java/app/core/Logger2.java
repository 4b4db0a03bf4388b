/*
 * Packs several unrelated helpers into one int field and one Object field, whose meanings change
 * with the constructor used. The helpers are a growable long list, a fixed-size object pool, a
 * lazily loaded MediaCodec list, a transport-stream payload reader factory driven by flag bits, a
 * cursor-based JSON parser over a string, and a variable-length integer reader. Each method casts
 * data to the type its own mode expects. An instance must therefore be used only through the
 * methods that match how it was built, and a mismatched call fails with ClassCastException.
 */
package app.core;

import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ts.Ac3Reader;
import androidx.media3.extractor.ts.Ac4Reader;
import androidx.media3.extractor.ts.AdtsReader;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.DtsReader;
import androidx.media3.extractor.ts.DvbSubtitleReader;
import androidx.media3.extractor.ts.H264Reader;
import androidx.media3.extractor.ts.H265Reader;
import androidx.media3.extractor.ts.Id3Reader;
import androidx.media3.extractor.ts.LatmReader;
import androidx.media3.extractor.ts.MpegAudioReader;
import androidx.media3.extractor.ts.MpeghReader;
import androidx.media3.extractor.ts.PassthroughSectionPayloadReader;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.SectionReader;
import androidx.media3.extractor.ts.SeiReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class Logger2 {
    /**
     * Meaning depends on the mode: element count for the long list and the pool, flag bits for the
     * reader factory, read cursor for the JSON parser, running byte total for readVarInt, and the
     * MediaCodecList kind for the codec lookup.
     */
    public int count;
    /**
     * Backing storage whose runtime type follows the mode: long[], Object[], MediaCodecInfo[] once
     * loaded, a caption Format list, a String, a ParsableByteArray, and others.
     */
    public Object data;

    public Logger2(int count, Object data) {
        this.count = count;
        this.data = data;
    }

    /**
     * Appends every value, growing the array at most once to the larger of double the capacity and
     * the exact size needed. Example: capacity 4 holding 3 plus 5 new values needs 8, so the new
     * capacity is max(8, 8) = 8; adding 2 values instead needs 5 and gets max(8, 5) = 8.
     */
    public void addAll(long[] longs) {
        int numberToAdd = longs.length;
        int currentCount = this.count;
        int targetCount = currentCount + numberToAdd;
        long[] currentData = (long[])this.data;
        if (targetCount > currentData.length) {
            int newCapacity = Math.max(currentData.length * 2, targetCount);
            this.data = Arrays.copyOf(currentData, newCapacity);
        }
        // Copies into this.data rather than currentData so that the values land in the grown array
        // whenever a reallocation happened.
        System.arraycopy(longs, 0, this.data, this.count, numberToAdd);
        this.count = targetCount;
    }

    /**
     * On first use, builds a MediaCodecList with count as its kind and caches the codec array in
     * data, so later calls skip the platform query.
     */
    public final int getCodecCount() {
        MediaCodecInfo[] codecInfos = (MediaCodecInfo[]) this.data;
        if (codecInfos == null) {
            codecInfos = new MediaCodecList(this.count).getCodecInfos();
            this.data = codecInfos;
        }
        return codecInfos.length;
    }

    /**
     * Shares the lazy cache with getCodecCount; index is not checked here, so an out-of-range
     * value throws ArrayIndexOutOfBoundsException.
     */
    public final MediaCodecInfo getCodecInfo(int index) {
        MediaCodecInfo[] codecInfos = (MediaCodecInfo[]) this.data;
        if (codecInfos == null) {
            codecInfos = new MediaCodecList(this.count).getCodecInfos();
            this.data = codecInfos;
        }
        return codecInfos[index];
    }

    public final boolean isEnabled() {
        return true;
    }

    public final boolean supportsFeature(String capabilityFeature, String mimeType, MediaCodecInfo.CodecCapabilities codecCapabilities) {
        return codecCapabilities.isFeatureSupported(capabilityFeature);
    }

    public final boolean requiresFeature(String capabilityFeature, MediaCodecInfo.CodecCapabilities codecCapabilities) {
        return codecCapabilities.isFeatureRequired(capabilityFeature);
    }

    // Picks a reader for the given transport stream type; null when unsupported or disabled by the flags.
    public TsPayloadReader createReader(int streamType, TsPayloadReader.EsInfo device) {
        // Stream types 2, 16 and 128 are handed to media3's DefaultTsPayloadReaderFactory, which
        // is built fresh on each call with these same flag bits and with data as its
        // closed-caption format list.
        if (streamType == 2) {
            List parseCaptions;
            parseCaptions = parseCaptions(device);
            return new DefaultTsPayloadReaderFactory(this.count, (List) this.data).createPayloadReader(streamType, device);
        }
        String language;
        language = device.language;
        // Flag bits in count switch readers off or on: bit 16 drops type 134, bit 2 drops types 15
        // and 17, bit 4 drops type 27, and bit 64 must be set before type 130 gets a reader.
        switch (streamType) {
            case 257:
                return new SectionReader(new PassthroughSectionPayloadReader("application/vnd.dvb.ait", "video/mp2t"));
            case 172:
                return new PesReader(new Ac4Reader(language, device.getRoleFlags(), "video/mp2t"));
            case 139:
                return new PesReader(new DtsReader(language, device.getRoleFlags(), 5408, "video/mp2t"));
            case 138:
            case 136:
                return new PesReader(new DtsReader(language, device.getRoleFlags(), 4096, "video/mp2t"));
            case 134:
                if (!hasFlag(16)) {
                    return new SectionReader(new PassthroughSectionPayloadReader("application/x-scte35", "video/mp2t"));
                } else {
                    return null;
                }
            case 130:
                if (!hasFlag(64)) {
                    return null;
                } else {
                    return new PesReader(new DtsReader(language, device.getRoleFlags(), 4096, "video/mp2t"));
                }
            case 89:
                return new PesReader(new DvbSubtitleReader(device.dvbSubtitleInfos, "video/mp2t"));
            case 45:
                return new PesReader(new MpeghReader("video/mp2t"));
            case 36: {
                List parseCaptions;
                parseCaptions = parseCaptions(device);
                return new PesReader(new H265Reader(new SeiReader(parseCaptions, "video/mp2t"), "video/mp2t"));
            }
            case 27:
                if (!hasFlag(4)) {
                    List parseCaptions;
                    parseCaptions = parseCaptions(device);
                    // Bits 1 and 8 are passed through as the H264Reader's two boolean options.
                    return new PesReader(new H264Reader(new SeiReader(parseCaptions, "video/mp2t"), hasFlag(1), hasFlag(8), "video/mp2t"));
                } else {
                    return null;
                }
            case 21:
                return new PesReader(new Id3Reader("video/mp2t"));
            case 17:
                if (!hasFlag(2)) {
                    return new PesReader(new LatmReader(language, device.getRoleFlags(), "video/mp2t"));
                } else {
                    return null;
                }
            case 16: {
                List parseCaptions;
                parseCaptions = parseCaptions(device);
                return new DefaultTsPayloadReaderFactory(this.count, (List) this.data).createPayloadReader(streamType, device);
            }
            case 15:
                if (!hasFlag(2)) {
                    return new PesReader(new AdtsReader(false, language, device.getRoleFlags(), "video/mp2t"));
                } else {
                    return null;
                }
            case 128: {
                List parseCaptions;
                parseCaptions = parseCaptions(device);
                return new DefaultTsPayloadReaderFactory(this.count, (List) this.data).createPayloadReader(streamType, device);
            }
            case 3:
            case 4:
                return new PesReader(new MpegAudioReader(language, device.getRoleFlags(), "video/mp2t"));
            case 129:
            case 135:
                return new PesReader(new Ac3Reader(language, device.getRoleFlags(), "video/mp2t"));
            default:
                return null;
        }
    }

    /**
     * Returns an object to the pool. An identity scan over the filled slots rejects an object that
     * is already pooled; otherwise it goes into the next free slot.
     */
    public final void recycle(Object resource) {
        int i;
        int j;
        j = 0;
        while (true) {
            i = this.count;
            if (j >= i) {
                break;
            }
            Object o = ((Object[]) this.data)[j];
            // Compares by reference, so an equal but distinct object is accepted as a separate
            // entry.
            if (o == resource) {
                throw new IllegalStateException("Already in the pool!");
            }
            j++;
        }
        // When every slot is taken, the object is simply not stored and no error is raised.
        if (i < ((Object[]) this.data).length) {
            int size = this.count;
            this.count = size + 1;
            ((Object[]) this.data)[size] = resource;
        }
    }

    /**
     * Doubles the capacity only when the array is full; a list built from pool size 5 starts with
     * 32 slots, so the 33rd push grows it to 64.
     */
    public final void push(long value) {
        int currentCount = this.count;
        long[] currentData = (long[])this.data;
        if (currentCount == currentData.length) {
            int newCapacity = currentCount * 2;
            this.data = Arrays.copyOf(currentData, newCapacity);
        }
        ((long[]) this.data)[this.count++] = value;
    }

    /**
     * Object-pool take: hands out the most recently recycled object and clears its slot so the
     * pool keeps no reference to it; an empty pool yields null rather than an exception.
     */
    public Object pop() {
        if (this.count <= 0) {
            return null;
        }
        int index = this.count - 1;
        Object element = ((Object[])this.data)[index];
        ((Object[])this.data)[index] = null;
        this.count--;
        return element;
    }

    /**
     * Checks against count, not the array length, so spare capacity left over from growth is never
     * readable.
     */
    public long get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + count);
        }
        return ((long[]) data)[index];
    }

    /**
     * Tests bits of count as a flag set; for example, with count 36 (bits 4 and 32) hasFlag(32) is
     * true and hasFlag(2) is false.
     */
    public final boolean hasFlag(int flag) {
        return (flag & this.count) != 0;
    }

    /**
     * With flag 32 set, returns data unchanged without reading the descriptors. Otherwise it walks
     * the stream's descriptor bytes as tag, length and body triples and turns each tag-134
     * descriptor into one caption Format per listed service. It returns the list from the last
     * such descriptor, or data when there is none.
     */
    public final List parseCaptions(TsPayloadReader.EsInfo device) {
        boolean hasFlag = hasFlag(32);
        List captions = (List)this.data;
        if (hasFlag) {
            return captions;
        }
        ParsableByteArray buffer = new ParsableByteArray(device.descriptorBytes);
        while (buffer.bytesLeft() > 0) {
            int tag = buffer.readUnsignedByte();
            int length = buffer.readUnsignedByte();
            // The end position is fixed before the body is parsed, so the setPosition below always
            // lands on the next descriptor, whether the body was read fully, partly or not at all.
            int nextPosition = buffer.getPosition() + length;
            if (tag == 134) {
                ArrayList formats = new ArrayList();
                // Only the low five bits count services, so at most 31 entries are read.
                int serviceCount = buffer.readUnsignedByte() & 31;
                int serviceIndex = 0;
                while (serviceIndex < serviceCount) {
                    String language = buffer.readString(3, StandardCharsets.UTF_8);
                    int flags = buffer.readUnsignedByte();
                    // The top flag bit selects CEA-708, with the low six bits as its channel;
                    // otherwise the service is CEA-608 on channel 1.
                    int isCea708 = (flags & 128) != 0 ? 1 : 0;
                    int channel = 0;
                    String mimeType;
                    if (isCea708 != 0) {
                        channel = flags & 63;
                        mimeType = "application/cea-708";
                    }
                    else {
                        mimeType = "application/cea-608";
                        channel = 1;
                    }
                    // Each service entry is therefore six bytes: three of language, one flag byte,
                    // one option byte and one skipped byte.
                    byte optionFlags = (byte)buffer.readUnsignedByte();
                    buffer.skipBytes(1);
                    List initData = null;
                    if (isCea708 != 0) {
                        // Only 708 services carry initialization data: a single byte that is 1
                        // when bit 64 of the option byte is set and 0 otherwise.
                        boolean easyReader = (optionFlags & 64) != 0;
                        byte[] sharedBytes = Util.EMPTY_BYTE_ARRAY;
                        initData = Collections.singletonList((Object)(easyReader?new byte[]{1}:new byte[]{0}));
                    }
                    Format.Builder builder = new Format.Builder();
                    builder.setSampleMimeType(MimeTypes.normalizeMimeType(mimeType));
                    builder.setLanguage(language);
                    builder.setAccessibilityChannel(channel);
                    builder.setInitializationData(initData);
                    formats.add((Object)builder.build());
                    serviceIndex++;
                }
                captions = formats;
            }
            buffer.setPosition(nextPosition);
        }
        return captions;
    }

    /**
     * Advances the cursor past c only on a match; at the end of the text or on any other character
     * it returns false and leaves the cursor where it is.
     */
    public final boolean tryConsume(char c) {
        Character next = peekChar();
        if (next == null || next.charValue() != c) {
            return false;
        }
        count++;
        return true;
    }

    /**
     * Like tryConsume, except that a missing or different character throws
     * IllegalArgumentException instead of returning false.
     */
    public final void expect(char c) {
        if (isAtEnd() || ((String) this.data).charAt(this.count) != c) {
            throw new IllegalArgumentException(("Expected " + c).toString());
        }

        this.count++;
    }

    public final boolean hasNext() {
        return count < ((ArrayList) data).size();
    }

    public final boolean isAtEnd() {
        return count >= ((String) data).length();
    }

    /**
     * Matching at the cursor is done by StringMatcher; only the literal's own characters are
     * consumed, so any text after it is left for the caller.
     */
    public final void readLiteral(String expected, JsonValue value) {
        if (!StringMatcher.matchesAt(count, (String) data, expected, false)) {
            throw new IllegalArgumentException(("Invalid literal").toString());
        }

        count += expected.length();
    }

    /**
     * Requires the cursor to sit on an opening quote. Decodes the body up to the matching quote,
     * leaves the cursor just past it, and throws if the text ends first.
     */
    public final String readString() {
        expect('"');

        StringBuilder result = new StringBuilder();

        while (!isAtEnd()) {
            char current = ((String) data).charAt(count++);

            if (current == '"') {
                return result.toString();
            }

            if (current == '\\') {
                if (isAtEnd()) {
                    throw new IllegalArgumentException("Unterminated escape".toString());
                }

                char escaped = ((String) data).charAt(count++);
                switch (escaped) {
                    case '"':
                    case '\\':
                    case '/':
                        result.append(escaped);
                        break;

                    case 'b':
                        result.append('\b');
                        break;

                    case 'f':
                        result.append('\f');
                        break;

                    case 'n':
                        result.append('\n');
                        break;

                    case 'r':
                        result.append('\r');
                        break;

                    case 't':
                        result.append('\t');
                        break;

                    case 'u':
                        // Needs four more characters after the u; for example, the escape with
                        // 0041 appends 'A'. Each escape yields one char, so a surrogate pair
                        // written as two escapes becomes its two halves in order. Non-hex digits
                        // make Integer.parseInt throw NumberFormatException.
                        if (this.count + 4 > ((String) this.data).length()) {
                            throw new IllegalArgumentException("Invalid unicode escape".toString());
                        }

                        String hex = ((String) this.data).substring(
                            count,
                            count + 4
                        );
                        CommonUtils.checkRadix(16);
                        result.append((char) Integer.parseInt(hex, 16));
                        count += 4;
                        break;

                    // Any other escaped character is rejected with IllegalStateException rather
                    // than IllegalArgumentException.
                    default:
                        throw new IllegalStateException("Invalid escape".toString());
                }
            } else if (current < ' ') {
                throw new IllegalArgumentException(
                    "Control character in string".toString()
                );
            } else {
                result.append(current);
            }
        }

        throw new IllegalArgumentException("Unterminated string".toString());
    }

    /**
     * Moves the cursor past every character that CommonUtils.isSpace accepts, stopping at the
     * first other character or at the end.
     */
    public final void skipWhitespace() {
        while (!isAtEnd() && CommonUtils.isSpace(((String) data).charAt(count))) {
            count++;
        }
    }

    /**
     * Recursive-descent parse of one value, starting at the cursor after any leading whitespace.
     * It returns as soon as the value ends, so trailing text is not checked here and stays for the
     * caller.
     */
    public final JsonValue readValue() {
        skipWhitespace();

        if (isAtEnd()) {
            throw new IllegalArgumentException("Missing JSON value".toString());
        }

        char current = ((String) data).charAt(count);

        if (current == '{') {
            expect('{');
            skipWhitespace();

            // LinkedHashMap keeps keys in input order; a repeated key replaces the earlier value
            // but keeps the first key's position.
            LinkedHashMap map = new LinkedHashMap();

            if (tryConsume('}')) {
                return new JsonObject(map);
            }

            while (true) {
                skipWhitespace();

                Character maybeQuote = peekChar();
                // This check also rejects a trailing comma: after the comma in {"a":1,} the next
                // character is a brace, not a quote.
                if (maybeQuote == null || maybeQuote != '"') {
                    throw new IllegalArgumentException(
                        "Object key must be a string".toString()
                    );
                }

                String key = readString();
                skipWhitespace();
                expect(':');

                map.put(key, readValue());
                skipWhitespace();

                if (tryConsume('}')) {
                    return new JsonObject(map);
                }

                expect(',');
            }
        }

        if (current == '[') {
            expect('[');
            skipWhitespace();

            ArrayList list = new ArrayList();

            // A trailing comma in an array fails too: after the comma in [1,], readValue meets ]
            // and throws Invalid JSON value.
            if (tryConsume(']')) {
                return new JsonArray(list);
            }

            while (true) {
                list.add(readValue());
                skipWhitespace();

                if (tryConsume(']')) {
                    return new JsonArray(list);
                }

                expect(',');
            }
        }

        if (current == '"') {
            return new JsonString(readString());
        }

        if (current == 't') {
            JsonValue value = new JsonLiteral(true);
            readLiteral("true", value);
            return value;
        }

        if (current == 'f') {
            JsonValue value = new JsonLiteral(false);
            readLiteral("false", value);
            return value;
        }

        if (current == 'n') {
            JsonValue value = JsonNull.INSTANCE;
            readLiteral("null", value);
            return value;
        }

        // Scans the JSON number grammar: an optional minus, then a lone 0 or a digit run led by 1
        // to 9, then an optional fraction and an optional signed exponent, each needing at least
        // one digit. A leading zero ends the integer part, so for 012 only the 0 is read and 12 is
        // left at the cursor.
        if (current == '-' || ('0' <= current && current <= '9')) {
            int start = count;

            Character maybeMinus = peekChar();
            if (maybeMinus != null && maybeMinus == '-') {
                count++;
            }

            Character maybeZero = peekChar();
            if (maybeZero != null && maybeZero == '0') {
                count++;
            } else {
                CharRange nonZeroRange = new CharRange('1', '9');
                Character firstDigit = peekChar();
                if (firstDigit == null || !nonZeroRange.contains(firstDigit)) {
                    throw new IllegalArgumentException(
                        "Invalid number".toString()
                    );
                }

                while (true) {
                    CharRange digitRange = new CharRange('0', '9');
                    Character digit = peekChar();
                    if (
                        digit == null ||
                            !digitRange.contains(digit)
                    ) {
                        break;
                    }

                    count++;
                }
            }

            Character maybeDot = peekChar();
            if (maybeDot != null && maybeDot == '.') {
                count++;

                CharRange fractionRange = new CharRange('0', '9');
                Character firstFractionDigit = peekChar();
                if (
                    firstFractionDigit == null ||
                        !fractionRange.contains(firstFractionDigit)
                ) {
                    throw new IllegalArgumentException(
                        "Invalid fraction".toString()
                    );
                }

                while (true) {
                    CharRange digitRange = new CharRange('0', '9');
                    Character digit = peekChar();
                    if (
                        digit == null ||
                            !digitRange.contains(digit)
                    ) {
                        break;
                    }

                    count++;
                }
            }

            Character maybeExponent = peekChar();
            if ((maybeExponent != null && maybeExponent == 'e') ||
                ((maybeExponent = peekChar()) != null && maybeExponent == 'E')
            ) {
                count++;

                maybeExponent = peekChar();
                if (maybeExponent != null && maybeExponent == '+') {
                    count++;
                } else {
                    maybeExponent = peekChar();
                    if (maybeExponent != null && maybeExponent == '-') {
                        count++;
                    }
                }

                CharRange exponentRange = new CharRange('0', '9');
                Character firstExponentDigit = peekChar();
                if (
                    firstExponentDigit == null ||
                        !exponentRange.contains(firstExponentDigit)
                ) {
                    throw new IllegalArgumentException(
                        "Invalid exponent".toString()
                    );
                }

                while (true) {
                    CharRange digitRange = new CharRange('0', '9');
                    Character digit = peekChar();
                    if (
                        digit == null || !digitRange.contains(digit)
                    ) {
                        break;
                    }

                    count++;
                }
            }

            String numberText = ((String) data).substring(start, count);
            // The scanned text is parsed as a double; a value beyond double range, such as 1e400,
            // becomes Infinity and is rejected below.
            double number = Double.parseDouble(numberText);
            if (Double.isInfinite(number) || Double.isNaN(number)) {
                throw new IllegalArgumentException(
                    "JSON number is too large".toString()
                );
            }

            return new JsonNumber(number);
        }

        throw new IllegalStateException("Invalid JSON value".toString());
    }

    /**
     * Returns null both past the end and for a negative cursor, so callers test for null instead
     * of catching an exception.
     */
    public final Character peekChar() {
        CharSequence value = (String) data;
        int index = count;

        if (index >= 0 && index < value.length()) {
            return Character.valueOf(value.charAt(index));
        }

        return null;
    }

    /**
     * readValue under the name some callers use.
     */
    public final JsonValue parseValue() {
        return readValue();
    }

    /**
     * Log-buffer mode (AppLogger.buffer): the entries, oldest first. Read them while holding this
     * buffer's lock.
     */
    public final EntryDeque getEntries() {
        return (EntryDeque) this.data;
    }

    // Reads a variable-length integer whose size is given by the leading zero bits of its first byte.
    public final long readVarInt(ExtractorInput extractorInput) throws IOException {
        // The buffer made for pool size 10 holds eight bytes: room for the first byte plus the at
        // most seven extra bytes that a nonzero first byte can call for.
        ParsableByteArray buffer = (ParsableByteArray)(this.data);
        int index = 0;
        extractorInput.readFully(buffer.getData(), 0, 1, false);
        int firstByte = buffer.getData()[0] & 0xff;
        // A zero first byte has no marker bit, so Long.MIN_VALUE is returned and the byte total in
        // count is not advanced.
        if (firstByte == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 128;
        int extraBytes = 0;
        // Each leading zero bit adds one more byte, and the first set bit is the marker, which is
        // masked off. Example: first byte 0x41 has one leading zero, so one extra byte follows and
        // the value starts at 1; an extra byte 0x02 then gives (1 << 8) + 2 = 258.
        while ((firstByte & mask) == 0) {
            mask >>= 1;
            extraBytes++;
        }
        long value = firstByte & ~mask;

        extractorInput.readFully(buffer.getData(), 1, extraBytes, false);
        while (index < extraBytes) {
            index++;
            value = (buffer.getData()[index] & 0xff) + (value << 8);
        }
        // count accumulates the bytes consumed across calls: two for the example above.
        this.count = extraBytes + 1 + this.count;
        return value;
    }

    public Logger2(String value) {
        this.data = value;
    }

    public Logger2(int responseCode, IOException error) {
        this.data = error;
        this.count = responseCode;
    }

    public Logger2(int pageSize, int kind) {
        this.initFromCountAndKind(pageSize, kind);
    }

    public Logger2(int poolSize, char separator) {
        this.initFromKind(poolSize, separator);
    }

    public Logger2(Typeface typeface) {
        this.count = 0;
        this.data = typeface;
    }

    public Logger2() {
    }

    /**
     * Kind 8 makes an empty pool of count slots, and kind 5 makes an empty long list with count as
     * its capacity; in both cases the count field itself stays at its default of 0. Any other kind
     * keeps count as given and leaves data null, which is the state the lazy codec lookup expects.
     */
    private void initFromCountAndKind(int count, int kind) {
        switch (kind) {
            default: {
                this.data = null;
                this.count = count;
                break;
            }
            case 8: {
                // A pool needs at least one slot, so a size of zero or below is rejected here.
                if (count <= 0) {
                    throw new IllegalArgumentException("The max pool size must be > 0");
                }
                this.data = new Object[count];
                return;
            }
            case 5:
                this.data = new long[count];
                break;
        }
    }

    /**
     * Pool size 10 sets up the readVarInt buffer and 5 a 32-slot long list; any other value sets
     * count to 300 with a fresh WorkBuffer.
     */
    private void initFromKind(int poolSize, char separator) {
        switch (poolSize) {
            default: {
                this.count = 300;
                this.data = new WorkBuffer();
                break;
            }
            case 10:

                this.data = new ParsableByteArray(8);
                break;

            case 5:
                this.initFromCountAndKind(32, 5);
                break;

        }
    }
}
