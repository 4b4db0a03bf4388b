/*
 * Rewrites buffers of length-prefixed NAL units into start-code form while reading each unit's
 * header. parseAccessUnit walks a buffer with 4-byte lengths unit by unit. It stops at the first
 * bad length or header and returns the bytes converted so far with a reason. For H.264 it also
 * decodes slice_type from slice units and scans SEI units, using removeEmulationPrevention and
 * ProtoBuffer's Exp-Golomb reader. parseLengthPrefixed handles 2- or 4-byte lengths and uses
 * nalType and nalUnitsOf to list the unit types and parameter sets. Every method is static and no
 * state is kept between calls.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Converts length-prefixed H.264/H.265 access units to Annex B. Also collects the NAL unit types
 * and, for H.264, the nal_ref_idc values, the slice types and the smallest value read from SEI
 * payloads of type 6.
 */
public abstract class NalUnitParser {

    /** Annex B start code written before each NAL unit. */
    public static final byte[] START_CODE = new byte[]{0, 0, 0, 1};

    public static final Set HIGH_PROFILE_IDS = ActivityHelpers.toSet(new Integer[]{100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135});

    public static final Set SCALABLE_LAYER_IDS = ActivityHelpers.toSet(new Integer[]{2, 4});

    /**
     * Reads bytes offset and offset+1 as a big-endian unsigned value, so 01 02 gives 258; offset+1
     * must lie inside the array.
     */
    public static int readUint16(int offset, byte[] from) {
        return (from[offset + 1] & 255) | ((from[offset] & 255) << 8);
    }

    /**
     * codec must be non-null, and any codec other than H264 or H265 throws UnhandledStateException
     * at the first unit. Each 4-byte length is replaced by a 4-byte start code, so on success the
     * output is exactly as long as the input.
     */
    public static ParsedFrame parseAccessUnit(byte[] data, Codec codec) {
        MediaUtil.checkParameterNotNull(codec, "codec");
        ArrayList out = new ArrayList(data.length);
        ArrayList nalTypes = new ArrayList();
        ArrayList nalRefIdcs = new ArrayList();
        ArrayList sliceTypes = new ArrayList();
        // Stays null unless an SEI unit yields a value; after that it holds the smallest value
        // seen in this access unit.
        Integer recoveryFrameCount = null;
        int pos = 0;
        while (pos < data.length) {
            // Index of the unit's header byte, just past its 4-byte length.
            int nlSize = pos + 4;
            if (nlSize > data.length) {
                return new ParsedFrame(false, Lists.toByteArray(out), nalTypes, "truncated length at " + pos, null, null, null, null, 240);
            }
            // Big-endian: 00 00 01 02 reads as 258, and a first byte of 0x80 or more reads as
            // negative.
            int size = ((data[pos + 3] & 255) | (((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8)));
            // Rejects zero and the negative sizes produced by a set top bit.
            if (size <= 0) {
                return new ParsedFrame(false, Lists.toByteArray(out), nalTypes, "bad nal size " + size + " at " + pos, null, null, null, null, 240);
            }
            int end = nlSize + size;
            // Compares size with the bytes left instead of comparing end with the length, so a
            // huge size cannot wrap end into range. For example, with 10 bytes, pos 0 and size 7,
            // 7 > 6 is rejected.
            if (size > data.length - nlSize) {
                return new ParsedFrame(false, Lists.toByteArray(out), nalTypes, "nal size " + size + " exceeds payload at " + pos + "/" + data.length, null, null, null, null, 240);
            }
            byte header = data[nlSize];
            // The forbidden_zero_bit is the top bit of the first header byte in both codecs.
            if ((header & 0x80) != 0) {
                return new ParsedFrame(false, Lists.toByteArray(out), nalTypes, Support.concatPrefix(nlSize, "forbidden_zero_bit set at "), null, null, null, null, 240);
            }
            out.addAll(ByteArrays.boxBytes(START_CODE));
            for (int i = nlSize; i < end; i++) {
                out.add(data[i]);
            }
            Integer nalType;
            switch (codec) {
                case H265:
                    // H.265 takes bits 1 to 6 of the first byte (0x40 gives 32); H.264 takes the
                    // low five bits (0x67 gives 7).
                    nalType = ((header & 0x7e) >> 1);
                    break;
                case H264:
                    nalType = (header & 0x1f);
                    break;
                default:
                    throw new UnhandledStateException();
            }
            nalTypes.add(nalType);
            if (codec == Codec.H264) {
                // nal_ref_idc is bits 5 and 6, so header 0x65 gives 3.
                int refIdc = ((header & 0x60) >> 5);
                nalRefIdcs.add(Integer.valueOf(refIdc));
                // Types 1 and 5 are coded slices. Each one adds exactly one entry to sliceTypes,
                // or -1 when it has no body, can't be read or falls outside the range, so the list
                // follows the slice units in order.
                if (nalType == 1 || nalType == 5) {
                    int payloadStart = nlSize + 1;
                    if (payloadStart >= end) {
                        sliceTypes.add(-1);
                    } else {
                        // Emulation-prevention bytes are removed first so that 00 00 03 runs do
                        // not shift the Exp-Golomb fields.
                        byte[] rbsp = removeEmulationPrevention(ByteArrays.copyRange(data, payloadStart, end));
                        Integer firstSliceType;
                        try {
                            ProtoBuffer reader = new ProtoBuffer(rbsp);
                            // Skips first_mb_in_slice, the ue(v) field that comes before
                            // slice_type.
                            reader.readUnsignedExpGolomb();
                            int sliceType = reader.readUnsignedExpGolomb();
                            // Keeps slice_type only if it lies within SUPPORTED_SPS_RANGE's first
                            // and last bounds, inclusive; otherwise it counts as unknown.
                            firstSliceType = (sliceType >= SUPPORTED_SPS_RANGE.first && sliceType <= SUPPORTED_SPS_RANGE.last) ? sliceType : null;
                        } catch (Throwable t) {
                            firstSliceType = null;
                        }
                        sliceTypes.add(firstSliceType != null ? firstSliceType : -1);
                    }
                } else if (nalType == 6) {
                    int payloadStart = nlSize + 1;
                    Integer sei = null;
                    if (payloadStart < end) {
                        byte[] rbsp = removeEmulationPrevention(ByteArrays.copyRange(data, payloadStart, end));
                        int q = 0;
                        // Each SEI message codes its type and then its size as a run of 255 bytes
                        // plus one final byte. The scan stops at the trailing byte or the end.
                        seiLoop:
                        while (q < rbsp.length && (rbsp[q] & 255) != 128) {
                            // 10000000
                            int type = 0;
                            // For example, FF 06 gives 255 + 6 = 261.
                            while (q < rbsp.length && (rbsp[q] & 255) == 255) {
                                type += 255;
                                q++;
                            }
                            // If the data ends inside a type or size code, this unit's scan ends
                            // with no value.
                            if (q >= rbsp.length) {
                                break;
                            }
                            int type2 = type + (rbsp[q] & 255);
                            q++;
                            int sz = 0;
                            while (q < rbsp.length && (rbsp[q] & 255) == 255) {
                                sz += 255;
                                q++;
                            }
                            if (q >= rbsp.length) {
                                break;
                            }
                            int sz2 = sz + (rbsp[q] & 255);
                            q++;
                            if (sz2 < 0) {
                                break;
                            }
                            int next = q + sz2;
                            // A payload that would run past the RBSP ends the scan.
                            if (next > rbsp.length) {
                                break;
                            }
                            // Only the first type-6 message with a non-empty payload is read. Its
                            // first ue(v) value is kept, or none if reading throws, and the scan
                            // of this unit stops either way.
                            if (type2 == 6 && sz2 > 0) {
                                try {
                                    byte[] payload = ByteArrays.copyRange(rbsp, q, next);
                                    Integer readUnsignedExpGolomb = new ProtoBuffer(payload).readUnsignedExpGolomb();
                                    sei = readUnsignedExpGolomb;
                                    break seiLoop;
                                } catch (Throwable t) {
                                    sei = null;
                                    break seiLoop;
                                }
                            }
                            q = next;
                        }
                    }
                    if (sei != null) {
                        int seiValue = sei;
                        // The first value found is taken as is, and later ones keep the minimum:
                        // values 4 then 2 leave 2.
                        int base = recoveryFrameCount != null ? recoveryFrameCount : seiValue;
                        recoveryFrameCount = Math.min(base, seiValue);
                    }
                }
            }
            pos = end;
        }
        // Reached only when every unit parsed; nalRefIdcs and sliceTypes stay empty for H.265.
        return new ParsedFrame(true, Lists.toByteArray(out), nalTypes, null, nalRefIdcs, sliceTypes, recoveryFrameCount, codec, 8);
    }

    /**
     * Drops the 03 from each 00 00 03 triple and resumes after it, so 00 00 03 01 becomes 00 00 01
     * and 00 00 03 00 00 03 becomes four zeros.
     */
    public static byte[] removeEmulationPrevention(byte[] rbsp) {
        List out = new ArrayList(rbsp.length);
        int i = 0;
        while (i < rbsp.length) {
            if (i + 2 < rbsp.length && rbsp[i] == 0 && rbsp[i + 1] == 0 && rbsp[i + 2] == 3) {
                out.add((byte) 0);
                out.add((byte) 0);
                i += 3;
            } else {
                out.add(rbsp[i]);
                i++;
            }
        }
        return Lists.toByteArray(out);
    }

    /** The four-byte start code put in front of a lone NAL unit. */
    public static final byte[] startCode = START_CODE;

    /** 4 for 00 00 00 01 at offset, 3 for 00 00 01, else 0. */
    public static int startCodeLength(int offset, byte[] data) {
        // Tests only at offset, and the index guards keep every read inside data; a caller
        // scanning for units must advance offset itself.
        if (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1) {
            return 4;
        }
        if (offset + 2 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1) {
            return 3;
        }
        return 0;
    }

    /** The H.264 NAL unit type of a unit without start code; -1 for an empty one. */
    public static int nalType(byte[] unit) {
        // For example, a first byte of 0x65 gives type 5.
        return unit.length == 0 ? -1 : unit[0] & 0x1F;
    }

    /** The parameter sets among H.264 units: the SPS units (type 7), then the PPS units (8). */
    public static List nalUnitsOf(List units) {
        // Units of any other type are dropped, and each group keeps its input order.
        ArrayList sps = new ArrayList();
        ArrayList pps = new ArrayList();
        for (Object item : units) {
            byte[] unit = (byte[]) item;
            int type = nalType(unit);
            if (type == 7) {
                sps.add(unit);
            } else if (type == 8) {
                pps.add(unit);
            }
        }
        // Appending the PPS list puts every SPS ahead of every PPS, whatever the input order.
        sps.addAll(pps);
        return sps;
    }

    /**
     * Reads data as H.264 units each behind a big-endian length of 4 bytes (fourByte) or 2 bytes
     * and gives it as Annex B; null unless the lengths cover the data exactly.
     */
    public static H264Config parseLengthPrefixed(byte[] data, boolean fourByte) {
        int prefix = fourByte ? 4 : 2;
        ArrayList units = new ArrayList();
        int pos = 0;
        while (pos < data.length) {
            if (pos + prefix > data.length) {
                return null;
            }
            // Four-byte lengths are read big-endian inline; two-byte lengths go through readUint16
            // and can never be negative.
            int size = fourByte
                    ? ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255)
                    : readUint16(pos, data);
            // Each unit must have a positive length that fits in the rest of the data and a clear
            // forbidden bit. For example, 2-byte input 00 02 65 88 yields one unit, 65 88.
            if (size <= 0 || size > data.length - pos - prefix || (data[pos + prefix] & 0x80) != 0) {
                return null;
            }
            units.add(java.util.Arrays.copyOfRange(data, pos + prefix, pos + prefix + size));
            pos += prefix + size;
        }
        // Empty input skips the loop and ends here as null.
        if (units.isEmpty()) {
            return null;
        }
        ArrayList nalTypes = new ArrayList();
        int total = 0;
        for (Object unit : units) {
            nalTypes.add(nalType((byte[]) unit));
            // Each unit takes 4 start-code bytes plus its own bytes, so 2-byte input grows by 2
            // per unit: 00 02 65 88 becomes the 6 bytes 00 00 00 01 65 88.
            total += 4 + ((byte[]) unit).length;
        }
        byte[] annexB = new byte[total];
        int offset = 0;
        for (Object item : units) {
            byte[] unit = (byte[]) item;
            System.arraycopy(START_CODE, 0, annexB, offset, 4);
            System.arraycopy(unit, 0, annexB, offset + 4, unit.length);
            offset += 4 + unit.length;
        }
        // The label records which prefix width was read, and nalUnitsOf extracts the SPS and PPS
        // units from the same list.
        return new H264Config(annexB, fourByte ? "avcc4" : "avcc2", nalTypes, nalUnitsOf(units));
    }

    /** Whether data reads as one H.264 NAL unit: forbidden bit clear and a type of 1 to 23. */
    public static boolean isSingleNalUnit(byte[] data) {
        // At least a header byte and one more byte are needed.
        if (data.length < 2 || (data[0] & 0x80) != 0) {
            return false;
        }
        int type = nalType(data);
        // Types 0 and 24 to 31 fail: header 0x65 (type 5) passes and 0x78 (type 24) does not.
        return type >= 1 && type <= 23;
    }

    public static final IntRange SUPPORTED_SPS_RANGE = new IntRange(0, 9, 1);

}
