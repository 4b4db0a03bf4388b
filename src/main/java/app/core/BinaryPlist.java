/*
 * Encodes a tree of Value objects into the binary property-list layout and decodes such bytes back
 * into Values. serialize interns every reachable value into one flat, deduplicated object list. It
 * then predicts each object's encoded size to lay out offsets, writes the objects, and appends an
 * offset table and a 32-byte trailer. parse reads the trailer, switching to a looser trailer
 * reading when the standard fields fail their checks, then walks from the top object with
 * readObject, which resolves container references through readRefs. readInt, requireRange,
 * writeHeader, refCountSize and intWidth are the integer, bounds and header helpers that both
 * directions share.
 */
package app.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.ClassReference;

public final class BinaryPlist {
    /**
     * Eight header bytes at the start of every file serialize writes. parse rejects input whose
     * first eight bytes differ, and every object offset is counted from the file start, so it
     * includes these bytes.
     */
    public static final byte[] MAGIC = "bplist00".getBytes(StandardCharsets.UTF_8);

    /**
     * Produces the whole file from a root dictionary. An object's index in objects is the
     * reference value written for it, so the root, interned first, always has index 0; that is why
     * the trailer's top-object field is written as 0.
     */
    public static byte[] serialize(CounterStore root) {
        ArrayList<Value> objects = new ArrayList<Value>();
        // Maps each value to its position in objects. Because it is a HashMap, values equal under
        // equals and hashCode, such as two identical key strings, share a single object and index.
        HashMap<Value, Integer> indexOf = new HashMap<Value, Integer>();

        intern(indexOf, objects, (Value) root);

        List<Value> known;
        // Grows objects to a fixed point. Each pass walks a snapshot of every known container and
        // interns its keys (as PlistString) and its children, and the loop stops once a pass adds
        // nothing. A root holding a dict that holds a dict that holds a leaf needs four passes,
        // the last adding nothing.
        do {
            known = Lists.copyOf(objects);
            for (Value value : known) {
                if (value instanceof CounterStore) {
                    CounterStore dict = (CounterStore) value;
                    for (String key : dict.values.keySet()) {
                        intern(indexOf, objects, (Value) new PlistString(key));
                    }
                    for (Value child : dict.values.values()) {
                        intern(indexOf, objects, child);
                    }
                } else if (value instanceof PlistArray) {
                    for (Value child : ((PlistArray) value).values) {
                        intern(indexOf, objects, child);
                    }
                }
            }
        } while (objects.size() != known.size());

        // References are fixed-width unsigned indices, wide enough for the highest index: 300
        // objects give a highest index of 299, which needs 2 bytes.
        int objectRefSize = intWidth(Math.max(0, objects.size() - 1));

        // The first pass measures each object without writing it, because offsets and the offset
        // table depend on sizes known in advance. Every branch here has to agree byte for byte
        // with the writer loop below.
        int[] objectSizes = new int[objects.size()];
        {
            int index = 0;
            while (index < objects.size()) {
                Value value = objects.get(index);
                int size;

                if (value instanceof PlistNull) {
                    size = 1;
                } else if (value instanceof BooleanValue) {
                    size = 1;
                } else if (value instanceof CounterEntry) {
                    long v = ((CounterEntry) value).value;
                    // These ranges must match the writer's below: one marker byte plus 1, 2, 4 or
                    // 8 payload bytes. Negative values take 8 bytes, the only signed width.
                    if (0L <= v && v < 128L) size = 2;
                    else if (0L <= v && v < 32768L) size = 3;
                    else if (0L <= v && v <= 2147483647L) size = 5;
                    else size = 9;
                } else if (value instanceof PlistReal) {
                    size = 9;
                } else if (value instanceof EpochMillis) {
                    size = 9;
                } else if (value instanceof ByteData) {
                    int n = ((ByteData) value).data.length;
                    // Data is a header followed by the raw bytes, so 20 bytes of data measure 3 +
                    // 20 = 23.
                    size = refCountSize(n) + n;
                } else if (value instanceof PlistString) {
                    byte[] utf;
                    byte[] ascii;
                    PlistString s = (PlistString) value;
                    byte[] candidate = s.value.getBytes(StandardCharsets.UTF_8);
                    // A string that survives a UTF-8 round trip is written as UTF-8. Only strings
                    // that come back changed, such as ones holding an unpaired surrogate, take the
                    // two-byte-per-character branch.
                    if (new String(candidate, StandardCharsets.UTF_8).equals(s.value)) {
                        utf = candidate;
                        ascii = null;
                    } else {
                        utf = null;
                        ascii = utf16Units(s.value);
                    }
                    if (utf != null) {
                        size = refCountSize(utf.length) + utf.length;
                    } else {
                        // Two-byte strings count characters in the header, not bytes. This matches
                        // the writer, which passes s.value.length() to writeHeader while emitting
                        // two bytes per character.
                        size = refCountSize(s.value.length()) + ascii.length;
                    }
                } else if (value instanceof PlistArray) {
                    int n = ((PlistArray) value).values.size();
                    // Arrays hold one reference per element: 3 elements with 1-byte refs measure 1
                    // + 3 = 4.
                    size = refCountSize(n) + n * objectRefSize;
                } else if (value instanceof CounterStore) {
                    int n = ((CounterStore) value).values.size();
                    // Dictionaries hold one reference per key and one per value, so n entries cost
                    // 2n references after the header.
                    size = refCountSize(n) + 2 * n * objectRefSize;
                } else {
                    // Kotlin-style simple name of the unsupported value class
                    Class<?> type = value.getClass();
                    // Any other Value subtype is rejected before anything is written. The name
                    // worked out here only feeds the exception message, and it stays null for
                    // anonymous classes.
                    String typeName = null;
                    if (!type.isAnonymousClass()) {
                        // Local classes have the enclosing method or constructor name, plus the $
                        // after it, stripped from their simple name.
                        if (type.isLocalClass()) {
                            String simpleName = type.getSimpleName();
                            Method enclosingMethod = type.getEnclosingMethod();
                            if (enclosingMethod == null) {
                                Constructor<?> enclosingConstructor = type.getEnclosingConstructor();
                                if (enclosingConstructor != null) {
                                    typeName = Texts.substringAfter(simpleName, enclosingConstructor.getName() + "$");
                                } else {
                                    typeName = Texts.substringAfterChar(simpleName, '$', simpleName);
                                }
                            } else {
                                typeName = Texts.substringAfter(simpleName, enclosingMethod.getName() + "$");
                            }
                        } else if (type.isArray()) {
                            Class<?> componentType = type.getComponentType();
                            if (componentType.isPrimitive()) {
                                String primitiveName = ClassReference.Companion.getClassSimpleName(componentType);
                                if (primitiveName != null) {
                                    typeName = primitiveName.concat("Array");
                                }
                            }
                            if (typeName == null) {
                                typeName = "Array";
                            }
                        } else {
                            typeName = ClassReference.Companion.getClassSimpleName(type);
                            if (typeName == null) {
                                typeName = type.getSimpleName();
                            }
                        }
                    }
                    throw new IllegalStateException("measureObject: unknown type " + typeName);
                }
                objectSizes[index] = size;
                index++;
            }
        }

        // Each object's absolute file offset is MAGIC.length plus the sizes of all objects before
        // it: sizes 2, 4 and 23 give offsets 8, 10 and 14. cursor ends as the total predicted body
        // length.
        int[] objectOffsets = new int[objects.size()];
        int cursor = 0;
        {
            int index = 0;
            while (index < objectOffsets.length) {
                objectOffsets[index] = MAGIC.length + cursor;
                cursor += objectSizes[index];
                index++;
            }
        }

        ProtoBuffer encoder = new ProtoBuffer();
        // The second pass writes objects in index order, so their positions line up with
        // objectOffsets.
        for (Value value : objects) {
            if (value instanceof PlistNull) {
                encoder.writeByte(0x00);
            } else if (value instanceof BooleanValue) {
                // Booleans and null are single marker bytes with no payload.
                encoder.writeByte(((BooleanValue) value).value ? 0x09 : 0x08);
            } else if (value instanceof CounterEntry) {
                long v = ((CounterEntry) value).value;
                // Values 0..127 take marker 0x10 and one byte.
                if (0L <= v && v < 128L) {
                    encoder.writeByte(0x10);
                    encoder.writeByte((int) v);
                } else if (0L <= v && v < 32768L) {
                    encoder.writeByte(0x11);
                    int word = (int) v;
                    // The buffer is written directly, so capacity has to be reserved first. The
                    // value is stored big-endian, so 300 becomes 01 2c.
                    encoder.ensureCapacity(2);
                    byte[] buf = encoder.buffer;
                    int pos = encoder.position;
                    buf[pos] = (byte) (word >>> 8 & 0xff);
                    buf[pos + 1] = (byte) (word & 0xff);
                    encoder.position = pos + 2;
                } else if (0L <= v && v <= 2147483647L) {
                    // Values up to 2147483647 fit four unsigned bytes under marker 0x12.
                    encoder.writeByte(0x12);
                    int word = (int) v;
                    encoder.ensureCapacity(4);
                    byte[] buf = encoder.buffer;
                    int pos = encoder.position;
                    buf[pos] = (byte) (word >>> 24 & 0xff);
                    buf[pos + 1] = (byte) (word >>> 16 & 0xff);
                    buf[pos + 2] = (byte) (word >>> 8 & 0xff);
                    buf[pos + 3] = (byte) (word & 0xff);
                    encoder.position = pos + 4;
                } else {
                    // Everything else, including every negative value, takes marker 0x13 and 8
                    // big-endian bytes.
                    encoder.writeByte(0x13);
                    encoder.writeLongBigEndian(v);
                }
            } else if (value instanceof PlistReal) {
                double bits = ((PlistReal) value).value;
                // Reals are always written as 8-byte doubles under marker 0x23, even though the
                // reader also accepts 4-byte floats.
                encoder.writeByte(0x23);
                encoder.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(bits).array());
            } else if (value instanceof EpochMillis) {
                long millis = ((EpochMillis) value).timeMillis;
                // The timestamp is written as an 8-byte big-endian integer of milliseconds under
                // marker 0x33. readObject's 0x30 case reads it back the same way.
                encoder.writeByte(0x33);
                encoder.writeBytes(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(millis).array());
            } else if (value instanceof ByteData) {
                byte[] raw = ((ByteData) value).data;
                writeHeader(encoder, 0x40, raw.length);
                encoder.writeBytes(raw);
            } else if (value instanceof PlistString) {
                byte[] utf;
                byte[] ascii;
                byte[] bytes;
                boolean isAscii;
                PlistString s = (PlistString) value;
                byte[] candidate = s.value.getBytes(StandardCharsets.UTF_8);
                // This is the same UTF-8 round-trip test as in the measuring pass, so both passes
                // pick the same encoding: 0x50 with a byte count, or 0x60 with a character count
                // and two bytes per character (isAscii is true on that branch).
                if (new String(candidate, StandardCharsets.UTF_8).equals(s.value)) {
                    utf = candidate;
                    ascii = null;
                    bytes = utf;
                    isAscii = false;
                } else {
                    utf = null;
                    ascii = utf16Units(s.value);
                    bytes = ascii;
                    isAscii = true;
                }
                if (isAscii) {
                    writeHeader(encoder, 0x60, s.value.length());
                } else {
                    writeHeader(encoder, 0x50, bytes.length);
                }
                encoder.writeBytes(bytes);
            } else if (value instanceof PlistArray) {
                List<Value> items = ((PlistArray) value).values;
                writeHeader(encoder, 0xa0, items.size());
                Iterator<Value> it = items.iterator();
                while (it.hasNext()) {
                    // The closure loop already added every child, so intern returns the existing
                    // index here and objects does not grow.
                    encoder.writeUnsigned(objectRefSize, intern(indexOf, objects, it.next()));
                }
            } else if (value instanceof CounterStore) {
                LinkedHashMap<String, Value> dict = ((CounterStore) value).values;
                writeHeader(encoder, 0xd0, dict.size());
                // All key references come first, then all value references in the same
                // LinkedHashMap order, so key i pairs with value i. The reader's 0xd0 case relies
                // on this split.
                Iterator<String> it = dict.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    encoder.writeUnsigned(objectRefSize, intern(indexOf, objects, (Value) new PlistString(key)));
                }
                Iterator<Value> it2 = dict.values().iterator();
                while (it2.hasNext()) {
                    Value child = it2.next();
                    encoder.writeUnsigned(objectRefSize, intern(indexOf, objects, child));
                }
            } else {
                throw new UnhandledStateException();
            }
        }
        // Guards the layout. If any measured size differed from what was written, every offset
        // after it would be wrong, so a mismatch aborts instead of returning a corrupt file.
        if (encoder.position != cursor) throw new IllegalArgumentException(Support.concatFields(cursor, encoder.position, "objectSizes prediction mismatch: predicted=", ", actual=").toString());

        // The offset table begins right after the object bodies.
        int offsetTableOffset = MAGIC.length + encoder.position;
        // The entry width is taken from the body length plus the table start. That sum is at least
        // as large as any object offset, since each offset is below MAGIC.length plus the body
        // length.
        int offsetIntSize = intWidth(encoder.position + offsetTableOffset);
        ProtoBuffer offsetEncoder = new ProtoBuffer();
        for (int off : objectOffsets) {
            offsetEncoder.writeUnsigned(offsetIntSize, off);
        }

        ProtoBuffer trailerEncoder = new ProtoBuffer();
        // The trailer is 32 bytes: six zero bytes, the offset entry width, the reference width,
        // then three 8-byte fields for object count, top-object index and offset-table position.
        // parse checks each of these.
        for (int pad = 0; pad < 6; pad++) {
            trailerEncoder.writeByte(0);
        }
        trailerEncoder.writeByte(offsetIntSize);
        trailerEncoder.writeByte(objectRefSize);
        trailerEncoder.writeLongBigEndian(objects.size());
        trailerEncoder.writeLongBigEndian(0);
        trailerEncoder.writeLongBigEndian(offsetTableOffset);

        // The final layout is magic, object bodies, offset table, trailer.
        ProtoBuffer out = new ProtoBuffer();
        out.writeBytes(MAGIC);
        out.writeBytes(encoder.toByteArray());
        out.writeBytes(offsetEncoder.toByteArray());
        out.writeBytes(trailerEncoder.toByteArray());
        return out.toByteArray();
    }

    /**
     * Returns the index of value in objects, appending it and recording the index when it is new.
     * A repeated or equal value returns the first index and adds nothing.
     */
    public static final int intern(HashMap<Value, Integer> indexOf, ArrayList<Value> objects, Value value) {
        Integer existing = indexOf.get(value);
        if (existing != null) return existing;
        int index = objects.size();
        indexOf.put(value, index);
        objects.add(value);
        return index;
    }

    /**
     * Accepts data of at least 40 bytes (8 of magic plus the 32-byte trailer) and returns the top
     * object's Value.
     */
    public static Value parse(byte[] data) {
        if (data.length < 8 + 32) throw new IllegalArgumentException("Data too short to be a binary plist");
        for (int idx = 0; idx < MAGIC.length; idx++) {
            if (data[idx] != MAGIC[idx]) throw new IllegalArgumentException(Support.concatSandwich(idx, "Not a binary plist (magic mismatch at ", ")"));
        }
        // The trailer is always the last 32 bytes; its bytes 6 and 7 give the offset entry width
        // and the reference width.
        int trailerStart = data.length - 32;
        int offsetTableOffsetSize = data[trailerStart + 6] & 0xff;
        int objectRefSize = data[trailerStart + 7] & 0xff;

        // The trailer counts as standard only when its padding is all zero, both widths are 1, 2,
        // 4 or 8, and the count, top index and table offset fit inside the file. Anything else
        // goes to fallbackTrailer.
        boolean zeroPadded = true;
        {
            IntRange zeroRange = Ranges.range(0, 6);
            if (!(zeroRange instanceof Collection) || !((Collection) zeroRange).isEmpty()) {
                Iterator iter = zeroRange.iterator();
                while (((IntProgressionIterator) iter).hasNext) {
                    if (data[trailerStart + ((IntIterator) iter).nextInt()] != 0) { zeroPadded = false; break; }
                }
            }
        }
        boolean offsetSizeValid = ActivityHelpers.asList(new Integer[]{1, 2, 4, 8}).contains(offsetTableOffsetSize);
        boolean refSizeValid = ActivityHelpers.asList(new Integer[]{1, 2, 4, 8}).contains(objectRefSize);

        Trailer trailer;
        if (zeroPadded && offsetSizeValid && refSizeValid) {
            // The three 8-byte fields are narrowed to int before being checked.
            int numObjects = (int) readInt(data, trailerStart + 8, 8);
            int topIndex = (int) readInt(data, trailerStart + 16, 8);
            int offsetTableOffset = (int) readInt(data, trailerStart + 24, 8);
            boolean valid = numObjects > 0
                    && topIndex >= 0
                    && topIndex < numObjects
                    && offsetTableOffset >= MAGIC.length
                    && offsetTableOffset < trailerStart;
            if (valid) {
                // In an indexed trailer, references are object indices resolved through the offset
                // table, and topOffset is unused (0).
                trailer = new Trailer(numObjects, topIndex, 0, offsetTableOffsetSize, objectRefSize, offsetTableOffset, true);
            } else {
                trailer = fallbackTrailer(data);
            }
        } else {
            trailer = fallbackTrailer(data);
        }

        // The table end is computed in long, so a large count times entry width cannot wrap past
        // the data.length check.
        if (trailer.numObjects < 0
                || trailer.offsetTableOffset < 0
                || (long) trailer.offsetTableOffset + (long) trailer.numObjects * trailer.offsetIntSize > data.length) {
            throw new IllegalArgumentException("Offset table out of range");
        }
        // Offset table entry i holds object i's byte offset from the file start.
        int[] offsets = new int[trailer.numObjects];
        int i = 0;
        while (i < trailer.numObjects) {
            offsets[i] = (int) readInt(data, (trailer.offsetIntSize * i) + trailer.offsetTableOffset, trailer.offsetIntSize);
            i++;
        }
        int topObjectOffset;
        // An indexed trailer names the top object by index; the fallback one holds its byte offset
        // directly.
        if (trailer.indexed) topObjectOffset = offsets[trailer.topIndex];
        else topObjectOffset = trailer.topOffset;

        return readObject(data, offsets, trailer, topObjectOffset);
    }

    /**
     * Starts a decode at a byte offset with an empty ancestor set.
     */
    public static Value readObject(byte[] data, int[] offsets, Trailer trailer, int offset) {
        return readObject(data, offsets, trailer, offset, new HashSet<Integer>());
    }

    /**
     * Decodes the object whose marker byte is at offset. ancestors holds the marker offsets of the
     * containers being decoded along the current path; each container is added before its children
     * are read and removed after. An object reached through two parents is therefore decoded
     * twice, but a container reached from inside itself is rejected as a cycle.
     */
    private static Value readObject(byte[] data, int[] offsets, Trailer trailer, int offset, HashSet<Integer> ancestors) {
        if (offset < 0 || offset >= data.length) throw new IllegalArgumentException("Object offset out of range: " + offset);
        final int tagOffset = offset;
        int tagByte = data[offset] & 0xff;
        switch (tagByte) {
            case 0x00: return PlistNull.INSTANCE;
            case 0x08: return BooleanValue.FALSE;
            case 0x09: return BooleanValue.TRUE;
        }
        // The high nibble selects the type; the low nibble is a length or, for numbers, a width
        // exponent.
        int tagType = tagByte & 0xf0;

        ObjectHeader header;
        // Data, strings and containers store a count in the low nibble, and 0x0f means the count
        // follows as an integer object. In an indexed file, 5f 10 14 is a 0x50 string with a
        // 1-byte count of 20 whose bytes begin three bytes after the marker.
        if (ActivityHelpers.asList(new Integer[]{0x40, 0x50, 0x60, 0xa0, 0xd0}).contains(tagType)) {
            int count = tagByte & 0x0f;
            if (count != 0x0f) {
                header = new ObjectHeader(count, offset + 1);
            } else {
                requireRange(data, offset, 2);
                byte intTag = data[offset + 1];
                int basicCount = intTag & 0xff;
                // Without an indexed trailer, the byte after the marker is taken as the count
                // itself.
                if (!trailer.indexed) {
                    header = new ObjectHeader(basicCount, offset + 2);
                } else if ((intTag & 0xf0) == 0x10) {
                    int intWidth = 1 << (intTag & 0x0f);
                    long raw = readInt(data, offset + 2, intWidth);
                    if (raw < 0 || raw > Integer.MAX_VALUE) throw new IllegalArgumentException(("Plist object length too large: " + raw));
                    header = new ObjectHeader((int) raw, offset + 2 + intWidth);
                } else {
                    // An extended count whose second byte is not an integer marker is used as the
                    // count directly, the same as the non-indexed reading.
                    header = new ObjectHeader(basicCount, offset + 2);
                }
            }
        } else {
            // Other types keep the raw low nibble, which the cases below treat as a power-of-two
            // width.
            header = new ObjectHeader(tagByte & 0x0f, offset + 1);
        }
        int valueLength = header.length;
        offset = header.offset;

        switch (tagType) {
            case 0x10: {
                // Marker 0x12 gives width 1 << 2 = 4 bytes; widths other than 1, 2, 4 and 8 are
                // rejected.
                int width = 1 << valueLength;
                if (!ActivityHelpers.asList(new Integer[]{1, 2, 4, 8}).contains(width)) throw new IllegalArgumentException(Support.concatPrefix(width, "Unsupported int width: "));
                requireRange(data, offset, width);
                switch (width) {
                    // 1, 2 and 4 bytes are unsigned, so a byte of ff reads back as 255; only the
                    // 8-byte form carries a sign.
                    case 1: return (Value) new CounterEntry((data[offset] & 0xff));
                    case 2: return (Value) new CounterEntry(((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff));
                    case 4: return (Value) new CounterEntry((data[offset] & 0xffL) << 24 | (data[offset + 1] & 0xffL) << 16 | (data[offset + 2] & 0xffL) << 8 | data[offset + 3] & 0xffL);
                    case 8: return (Value) new CounterEntry(readInt(data, offset, 8));
                    default: throw new IllegalStateException("unreachable");
                }
            }
            case 0x20: {
                // 0x22 reads a 4-byte float, widened to double; 0x23 reads an 8-byte double.
                int width = 1 << valueLength;
                requireRange(data, offset, width);
                ByteBuffer buffer = ByteBuffer.wrap(data, offset, width).order(ByteOrder.BIG_ENDIAN);
                if (width != 4) {
                    if (width != 8) throw new IllegalArgumentException(Support.concatPrefix(width, "Unsupported real width: "));
                    return (Value) new PlistReal(buffer.getDouble());
                }
                return (Value) new PlistReal(buffer.getFloat());
            }
            case 0x30: {
                // Always reads 8 bytes, whatever the low nibble, matching the writer's 0x33
                // timestamps.
                long millis = readInt(data, offset, 8);
                return (Value) new EpochMillis(millis);
            }
            case 0x40: {
                requireRange(data, offset, valueLength);
                byte[] bytes = ByteArrays.copyRange(data, offset, offset + valueLength);
                return (Value) new ByteData(bytes);
            }
            case 0x50: {
                requireRange(data, offset, valueLength);
                byte[] bytes = ByteArrays.copyRange(data, offset, offset + valueLength);
                return (Value) new PlistString(new String(bytes, StandardCharsets.UTF_8));
            }
            case 0x60: {
                // Indexed files store two bytes per counted character; non-indexed files read one
                // ISO-8859-1 byte per character.
                requireRange(data, offset, trailer.indexed ? valueLength * 2L : (long) valueLength);
                int byteCount = trailer.indexed ? valueLength * 2 : valueLength;
                byte[] bytes = ByteArrays.copyRange(data, offset, offset + byteCount);
                return (Value) new PlistString(trailer.indexed ? fromUtf16Units(bytes) : new String(bytes, StandardCharsets.ISO_8859_1));
            }
            case 0xa0: {
                // The array's offset is added before its children are decoded, so a reference back
                // to this array fails instead of recursing forever.
                if (!ancestors.add(tagOffset)) throw new IllegalArgumentException("Cyclic object reference at offset " + tagOffset);
                int[] refs = readRefs(data, offsets, trailer, offset, valueLength);
                ArrayList<Value> items = new ArrayList<Value>(valueLength);
                for (int elemOffset : refs) {
                    items.add(readObject(data, offsets, trailer, elemOffset, ancestors));
                }
                ancestors.remove(tagOffset);
                return (Value) new PlistArray(items);
            }
            case 0xd0: {
                int count = valueLength;
                if (!ancestors.add(tagOffset)) throw new IllegalArgumentException("Cyclic object reference at offset " + tagOffset);
                int[] keyRefs = readRefs(data, offsets, trailer, offset, count);
                // Value references start right after the count key references: with 3 entries and
                // 2-byte refs they begin 6 bytes after the header.
                int[] valueRefs = readRefs(data, offsets, trailer, offset + trailer.objectRefSize * count, count);
                LinkedHashMap<String, Value> dict = new LinkedHashMap<String, Value>(count);
                int index = 0;
                while (index < count) {
                    Value keyValue = readObject(data, offsets, trailer, keyRefs[index], ancestors);
                    PlistString key = keyValue instanceof PlistString ? (PlistString) keyValue : null;
                    if (key == null) throw new IllegalArgumentException(Support.concatPrefix(index, "Dict key is not a String at index "));
                    Value val = readObject(data, offsets, trailer, valueRefs[index], ancestors);
                    // A repeated key string overwrites the earlier value but keeps its original
                    // position in the map.
                    dict.put(key.value, val);
                    index++;
                }
                ancestors.remove(tagOffset);
                return (Value) new CounterStore(dict);
            }
            default:
                throw new IllegalArgumentException(("Unknown plist tag 0x" + Integer.toString(tagByte, 16) + " at offset " + tagOffset));
        }
    }

    /**
     * Reads count fixed-width references starting at start and returns them as byte offsets.
     * Indexed trailers map each index through offsets and reject indices outside the table; the
     * fallback trailer uses the raw value as an offset.
     */
    public static int[] readRefs(byte[] data, int[] offsets, Trailer trailer, int start, int count) {
        requireRange(data, start, (long) count * trailer.objectRefSize);
        int[] refs = new int[count];
        for (int index = 0; index < count; index++) {
            int ref = (int) readInt(data, (index * trailer.objectRefSize) + start, trailer.objectRefSize);
            if (trailer.indexed) {
                if (0 <= ref && ref < offsets.length) {
                    ref = offsets[ref];
                } else {
                    throw new IllegalArgumentException(Support.concatPrefix(ref, "Object ref out of range: "));
                }
            }
            // In non-indexed mode, a reference equal to 13 is rejected rather than followed.
            if (!trailer.indexed && ref == 13) {
                throw new IllegalArgumentException(Support.concatPrefix(index, "Null ref in container body at index "));
            }
            refs[index] = ref;
        }
        return refs;
    }

    /**
     * Reads a big-endian unsigned value: bytes 01 2c give 1*256 + 44 = 300. Only the 8-byte form
     * can come back negative, when its top bit is set.
     */
    public static long readInt(byte[] data, int start, int width) {
        if (!ActivityHelpers.asList(new Integer[]{1, 2, 4, 8}).contains(width)) {
            throw new IllegalArgumentException(Support.concatPrefix(width, "Unsupported integer width: "));
        }
        requireRange(data, start, width);
        long result = 0L;
        for (int index = 0; index < width; index++) {
            result = result << 8 | data[start + index] & 0xffL;
        }
        return result;
    }

    /**
     * start + length is evaluated as long because length is long, so large lengths cannot wrap
     * below data.length.
     */
    private static void requireRange(byte[] data, int start, long length) {
        if (start < 0 || length < 0 || start + length > data.length) {
            throw new IllegalArgumentException("Plist range out of bounds: start=" + start + ", length=" + length);
        }
    }

    /**
     * Header size for a count. Up to 14 fits in the marker's low nibble (1 byte); otherwise the
     * header is the marker, an integer marker and the count's bytes, so 20 needs 3 bytes and 300
     * needs 4.
     */
    public static int refCountSize(int count) {
        if (count <= 14) return 1;
        return 2 + intWidth(count);
    }

    /**
     * Writes marker | count for counts 0..14. Larger counts write marker | 0x0f, then integer
     * marker 0x10 | log2(width), then the count, so 20 becomes marker|0x0f, 10, 14.
     */
    public static void writeHeader(ProtoBuffer out, int marker, int count) {
        if (0 <= count && count < 15) {
            out.writeByte(marker | count);
        } else {
            out.writeByte(marker | 0x0f);
            int width = intWidth(count);
            int logexp;
            switch (width) {
                case 1: logexp = 0; break;
                case 2: logexp = 1; break;
                case 4: logexp = 2; break;
                case 8: logexp = 3; break;
                // intWidth only returns 1, 2, 4 or 8, so none of its results reach this default.
                default: throw new IllegalStateException("Unsupported plist integer width: " + width);
            }
            out.writeByte(0x10 | logexp);
            out.writeUnsigned(width, count);
        }
    }

    /**
     * Builds a non-indexed trailer from the trailer region's first 24 bytes, read as three
     * big-endian longs: object count, top object byte offset and offset table position. Both
     * widths are fixed at 4.
     */
    private static Trailer fallbackTrailer(byte[] data) {
        int trailerStart = data.length - 32;
        ByteBuffer buffer = ByteBuffer.wrap(data, trailerStart, 32).order(ByteOrder.BIG_ENDIAN);
        int numObjects = (int) buffer.getLong();
        int topObjectOffset = (int) buffer.getLong();
        int offsetTableOffset = (int) buffer.getLong();
        return new Trailer(numObjects, 0, topObjectOffset, 4, 4, offsetTableOffset, false);
    }

    /**
     * Writes each UTF-16 char as two big-endian bytes, keeping unpaired surrogates intact: 'é'
     * (00e9) becomes 00 e9.
     */
    private static byte[] utf16Units(String s) {
        byte[] out = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out[2 * i] = (byte) (c >>> 8);
            out[2 * i + 1] = (byte) c;
        }
        return out;
    }

    /**
     * Inverse of utf16Units; because chars is sized b.length / 2, an odd trailing byte would be
     * ignored.
     */
    private static String fromUtf16Units(byte[] b) {
        char[] chars = new char[b.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((b[2 * i] & 0xff) << 8 | b[2 * i + 1] & 0xff);
        }
        return new String(chars);
    }

    /**
     * Smallest of 1, 2 or 4 bytes that holds a non-negative n (255 → 1, 256 → 2, 65536 → 4);
     * negative values get 8.
     */
    public static int intWidth(int n) {
        if (n <= 255) return 1;
        if (n <= 65535) return 2;
        if (n >= 0) return 4;
        return 8;
    }
}
