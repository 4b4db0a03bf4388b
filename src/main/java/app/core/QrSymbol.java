/*
 * Builds one QR Code symbol's module grid from data codewords whose count must equal
 * dataCapacityBytes. Function patterns are drawn first and marked in isFunction, so codeword
 * placement and masking skip them. The data blocks then get Reed-Solomon codewords, are
 * interleaved and are laid out in a two-column zigzag. All eight masks are tried and scored by
 * penaltyScore; a mask is an XOR, so applying it twice undoes it, and the lowest-scoring mask is
 * applied for good with its format bits.
 */
package app.core;

import java.util.Arrays;

/**
 * One QR Code symbol (ISO/IEC 18004, model 2) built from its data codewords: error correction is
 * added and interleaved, the codewords are placed, and the mask with the lowest penalty is applied.
 * ecl is 1 to 4 for levels L, M, Q and H, as the encoder numbers them.
 */
public final class QrSymbol {
    /**
     * Level code in the format bits, by ecl - 1: L 1, M 0, Q 3, H 2.
     */
    private static final int[] FORMAT_BITS = {1, 0, 3, 2};

    /**
     * Row ecl - 1, column version; column 0 is unused so versions index directly.
     */
    private static final byte[][] ECC_CODEWORDS_PER_BLOCK = {
        {-1, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
        {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
        {-1, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
        {-1, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    };

    private static final byte[][] NUM_ERROR_CORRECTION_BLOCKS = {
        {-1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
        {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
        {-1, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
        {-1, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81},
    };

    public final int version;
    public final int size;
    public final int ecl;
    public final int mask;
    /** modules[y][x]: true is dark. */
    public final boolean[][] modules;
    /**
     * Marks finder, separator, timing, alignment, format and version modules and the fixed dark
     * one, all of which placement and masking leave alone.
     */
    private final boolean[][] isFunction;

    public QrSymbol(byte[] dataCodewords, int version, int ecl) {
        // The caller must pad the data to exactly dataCapacityBytes; any other length, version or
        // level throws.
        if (version < 1 || version > 40 || ecl < 1 || ecl > 4 || dataCodewords.length != dataCapacityBytes(version, ecl)) {
            throw new IllegalArgumentException("Invalid value");
        }
        this.version = version;
        this.ecl = ecl;
        this.size = version * 4 + 17;
        this.modules = new boolean[this.size][this.size];
        this.isFunction = new boolean[this.size][this.size];
        drawFunctionPatterns();
        // Needs the function patterns already marked, since placement fills only unmarked modules.
        drawCodewords(addEccAndInterleave(dataCodewords));
        int bestMask = 0;
        int minPenalty = Integer.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            applyMask(i);
            // Format bits change with the mask and count in the score; as function modules they
            // are not flipped by the next applyMask, and the next trial overwrites them.
            drawFormatBits(i);
            int penalty = penaltyScore();
            if (penalty < minPenalty) {
                bestMask = i;
                minPenalty = penalty;
            }
            applyMask(i);
        }
        this.mask = bestMask;
        applyMask(bestMask);
        drawFormatBits(bestMask);
    }

    /** Data codewords a symbol of this version and level holds. */
    public static int dataCapacityBytes(int version, int ecl) {
        // Version 1 level L: 208 raw modules give 26 codewords; less 7 ECC codewords in 1 block
        // leaves 19.
        return rawDataModules(version) / 8 - ECC_CODEWORDS_PER_BLOCK[ecl - 1][version] * NUM_ERROR_CORRECTION_BLOCKS[ecl - 1][version];
    }

    private static int rawDataModules(int version) {
        // Modules free for codewords, leftover bits included. Version 2: 384 less 25 for its one
        // alignment pattern gives 359, that is 44 codewords and 7 spare bits.
        int result = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int numAlign = version / 7 + 2;
            result -= (25 * numAlign - 10) * numAlign - 55;
            if (version >= 7) {
                result -= 36;
            }
        }
        return result;
    }

    private void drawFunctionPatterns() {
        for (int i = 0; i < this.size; i++) {
            // Timing patterns on column 6 and row 6, dark at even indexes; the finders drawn next
            // overwrite their ends.
            setFunctionModule(6, i, i % 2 == 0);
            setFunctionModule(i, 6, i % 2 == 0);
        }
        drawFinderPattern(3, 3);
        drawFinderPattern(this.size - 4, 3);
        drawFinderPattern(3, this.size - 4);
        int[] alignPositions = alignmentPatternPositions();
        int numAlign = alignPositions.length;
        for (int i = 0; i < numAlign; i++) {
            for (int j = 0; j < numAlign; j++) {
                // The three grid corners fall on finder patterns, so they get no alignment
                // pattern.
                if (!(i == 0 && j == 0 || i == 0 && j == numAlign - 1 || i == numAlign - 1 && j == 0)) {
                    drawAlignmentPattern(alignPositions[i], alignPositions[j]);
                }
            }
        }
        // Mask 0 only reserves the format modules as function modules; the constructor redraws
        // them.
        drawFormatBits(0);
        drawVersion();
    }

    private void drawFormatBits(int mask) {
        // Five bits, level code above mask; the loop computes their 10-bit polynomial remainder,
        // and a fixed XOR pattern over all 15 bits follows.
        int data = FORMAT_BITS[this.ecl - 1] << 3 | mask;
        int rem = data;
        for (int i = 0; i < 10; i++) {
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        int bits = (data << 10 | rem) ^ 0x5412;
        // First copy around the top-left finder: bits 0-5 down column 8, skipping timing row 6,
        // bits 6-8 at the corner, bits 9-14 along row 8 from column 5 to 0.
        for (int i = 0; i <= 5; i++) {
            setFunctionModule(8, i, bit(bits, i));
        }
        setFunctionModule(8, 7, bit(bits, 6));
        setFunctionModule(8, 8, bit(bits, 7));
        setFunctionModule(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) {
            setFunctionModule(14 - i, 8, bit(bits, i));
        }
        // Second copy: bits 0-7 leftward along row 8 from the right edge, bits 8-14 down column 8
        // to the bottom edge.
        for (int i = 0; i < 8; i++) {
            setFunctionModule(this.size - 1 - i, 8, bit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            setFunctionModule(8, this.size - 15 + i, bit(bits, i));
        }
        setFunctionModule(8, this.size - 8, true);
    }

    private void drawVersion() {
        if (this.version < 7) {
            return;
        }
        // Six version bits, then a 12-bit remainder from the same shift-and-reduce loop, for 18
        // bits with no XOR pattern.
        int rem = this.version;
        for (int i = 0; i < 12; i++) {
            rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
        }
        int bits = this.version << 12 | rem;
        for (int i = 0; i < 18; i++) {
            boolean dark = bit(bits, i);
            // Each bit lands in a 3-wide, 6-tall block at the top right and in its transpose at
            // the bottom left.
            int a = this.size - 11 + i % 3;
            int b = i / 3;
            setFunctionModule(a, b, dark);
            setFunctionModule(b, a, dark);
        }
    }

    private void drawFinderPattern(int x, int y) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                // Chebyshev distance from the centre: dark at 0, 1 and 3 for the 7x7 finder, light
                // at 2 and at 4 for the separator, clipped at the grid edge.
                int dist = Math.max(Math.abs(dx), Math.abs(dy));
                int xx = x + dx;
                int yy = y + dy;
                if (0 <= xx && xx < this.size && 0 <= yy && yy < this.size) {
                    setFunctionModule(xx, yy, dist != 2 && dist != 4);
                }
            }
        }
    }

    private void drawAlignmentPattern(int x, int y) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                setFunctionModule(x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        }
    }

    private void setFunctionModule(int x, int y, boolean dark) {
        this.modules[y][x] = dark;
        this.isFunction[y][x] = true;
    }

    private int[] alignmentPatternPositions() {
        if (this.version == 1) {
            return new int[0];
        }
        int numAlign = this.version / 7 + 2;
        // An even spacing, placed back from size - 7. Version 7: 3 positions, step (56 + 9 + 5) /
        // 8 * 2 = 16, giving 6, 22, 38.
        int step = (this.version * 8 + numAlign * 3 + 5) / (numAlign * 4 - 4) * 2;
        int[] result = new int[numAlign];
        result[0] = 6;
        for (int i = result.length - 1, pos = this.size - 7; i >= 1; i--, pos -= step) {
            result[i] = pos;
        }
        return result;
    }

    /** Splits the data into blocks, appends each block's Reed-Solomon codewords and interleaves them. */
    private byte[] addEccAndInterleave(byte[] data) {
        int numBlocks = NUM_ERROR_CORRECTION_BLOCKS[this.ecl - 1][this.version];
        int blockEccLen = ECC_CODEWORDS_PER_BLOCK[this.ecl - 1][this.version];
        int rawCodewords = rawDataModules(this.version) / 8;
        // The first numShortBlocks blocks hold one codeword less. Version 5 level Q: 134 codewords
        // in 4 blocks give 2 short blocks of 33; at 18 ECC codewords each, the blocks hold 15, 15,
        // 16 and 16 data codewords.
        int numShortBlocks = numBlocks - rawCodewords % numBlocks;
        int shortBlockLen = rawCodewords / numBlocks;
        byte[][] blocks = new byte[numBlocks][];
        byte[] divisor = reedSolomonDivisor(blockEccLen);
        for (int i = 0, k = 0; i < numBlocks; i++) {
            int dataLen = shortBlockLen - blockEccLen + (i < numShortBlocks ? 0 : 1);
            byte[] block = Arrays.copyOfRange(data, k, k + dataLen);
            k += dataLen;
            byte[] ecc = reedSolomonRemainder(block, divisor);
            // All blocks take the long length so ECC codewords line up at the end; a short block
            // leaves the slot after its data unused.
            byte[] full = Arrays.copyOf(block, shortBlockLen + 1);
            System.arraycopy(ecc, 0, full, full.length - blockEccLen, ecc.length);
            blocks[i] = full;
        }
        byte[] result = new byte[rawCodewords];
        for (int i = 0, k = 0; i < blocks[0].length; i++) {
            for (int j = 0; j < blocks.length; j++) {
                // The short blocks have no data codeword at the last data position.
                if (i != shortBlockLen - blockEccLen || j >= numShortBlocks) {
                    result[k] = blocks[j][i];
                    k++;
                }
            }
        }
        return result;
    }

    private void drawCodewords(byte[] data) {
        int i = 0;
        // Column pairs from the right; past the timing column 6 the pairs shift left by one.
        for (int right = this.size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5;
            }
            for (int vert = 0; vert < this.size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per pair; the first pair, ending at size - 1, goes
                    // bottom to top.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? this.size - 1 - vert : vert;
                    // Bits go most significant first; modules past the last bit stay light until
                    // masked.
                    if (!this.isFunction[y][x] && i < data.length * 8) {
                        this.modules[y][x] = bit(data[i >>> 3], 7 - (i & 7));
                        i++;
                    }
                }
            }
        }
    }

    private void applyMask(int mask) {
        for (int y = 0; y < this.size; y++) {
            for (int x = 0; x < this.size; x++) {
                boolean invert;
                switch (mask) {
                    case 0: invert = (x + y) % 2 == 0; break;
                    case 1: invert = y % 2 == 0; break;
                    case 2: invert = x % 3 == 0; break;
                    case 3: invert = (x + y) % 3 == 0; break;
                    case 4: invert = (x / 3 + y / 2) % 2 == 0; break;
                    case 5: invert = x * y % 2 + x * y % 3 == 0; break;
                    case 6: invert = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: invert = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                this.modules[y][x] ^= invert & !this.isFunction[y][x];
            }
        }
    }

    private int penaltyScore() {
        int result = 0;
        int[] runHistory = new int[7];
        for (int y = 0; y < this.size; y++) {
            boolean runColor = false;
            int runX = 0;
            Arrays.fill(runHistory, 0);
            for (int x = 0; x < this.size; x++) {
                // A same-colour run of five scores 3 and each further module 1, so a run of seven
                // scores 5.
                if (this.modules[y][x] == runColor) {
                    runX++;
                    if (runX == 5) {
                        result += 3;
                    } else if (runX > 5) {
                        result++;
                    }
                } else {
                    finderPenaltyAddHistory(runX, runHistory);
                    if (!runColor) {
                        // Finder-like patterns are checked each time a light run ends, 40 apiece.
                        result += finderPenaltyCountPatterns(runHistory) * 40;
                    }
                    runColor = this.modules[y][x];
                    runX = 1;
                }
            }
            result += finderPenaltyTerminateAndCount(runColor, runX, runHistory) * 40;
        }
        for (int x = 0; x < this.size; x++) {
            boolean runColor = false;
            int runY = 0;
            Arrays.fill(runHistory, 0);
            for (int y = 0; y < this.size; y++) {
                if (this.modules[y][x] == runColor) {
                    runY++;
                    if (runY == 5) {
                        result += 3;
                    } else if (runY > 5) {
                        result++;
                    }
                } else {
                    finderPenaltyAddHistory(runY, runHistory);
                    if (!runColor) {
                        result += finderPenaltyCountPatterns(runHistory) * 40;
                    }
                    runColor = this.modules[y][x];
                    runY = 1;
                }
            }
            result += finderPenaltyTerminateAndCount(runColor, runY, runHistory) * 40;
        }
        for (int y = 0; y < this.size - 1; y++) {
            for (int x = 0; x < this.size - 1; x++) {
                boolean color = this.modules[y][x];
                // Every 2x2 same-colour block scores 3, with overlaps counted separately.
                if (color == this.modules[y][x + 1] && color == this.modules[y + 1][x] && color == this.modules[y + 1][x + 1]) {
                    result += 3;
                }
            }
        }
        int dark = 0;
        for (boolean[] row : this.modules) {
            for (boolean color : row) {
                if (color) {
                    dark++;
                }
            }
        }
        int total = this.size * this.size;
        // Ceiling of the distance from half dark in 5% steps, minus one. Version 1 with 250 of 441
        // dark: (590 + 440) / 441 - 1 = 1, adding 10. total is odd, so the difference is never
        // zero and k is never negative.
        int k = (Math.abs(dark * 20 - total * 10) + total - 1) / total - 1;
        result += k * 10;
        return result;
    }

    private int finderPenaltyCountPatterns(int[] runHistory) {
        int n = runHistory[1];
        // History is newest first; the core is dark n, light n, dark 3n, light n, dark n.
        boolean core = n > 0 && runHistory[2] == n && runHistory[3] == n * 3 && runHistory[4] == n && runHistory[5] == n;
        // One count for at least 4n light after the core and one for before it, so 4n on both
        // sides counts twice.
        return (core && runHistory[0] >= n * 4 && runHistory[6] >= n ? 1 : 0)
                + (core && runHistory[6] >= n * 4 && runHistory[0] >= n ? 1 : 0);
    }

    private int finderPenaltyTerminateAndCount(boolean currentRunColor, int currentRunLength, int[] runHistory) {
        // A final dark run is pushed first, so the area past the edge always enters as light, size
        // modules long.
        if (currentRunColor) {
            finderPenaltyAddHistory(currentRunLength, runHistory);
            currentRunLength = 0;
        }
        currentRunLength += this.size;
        finderPenaltyAddHistory(currentRunLength, runHistory);
        return finderPenaltyCountPatterns(runHistory);
    }

    private void finderPenaltyAddHistory(int currentRunLength, int[] runHistory) {
        // runHistory[0] is zero only right after a reset, so the first run gets the light area
        // before the edge added.
        if (runHistory[0] == 0) {
            currentRunLength += this.size;
        }
        System.arraycopy(runHistory, 0, runHistory, 1, runHistory.length - 1);
        runHistory[0] = currentRunLength;
    }

    private static byte[] reedSolomonDivisor(int degree) {
        byte[] result = new byte[degree];
        // Starts as the polynomial 1; each pass multiplies by (x - 2^i) in GF(256). Coefficients
        // run highest power first, with the leading 1 left out.
        result[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < result.length; j++) {
                result[j] = (byte) reedSolomonMultiply(result[j] & 0xFF, root);
                if (j + 1 < result.length) {
                    result[j] ^= result[j + 1];
                }
            }
            root = reedSolomonMultiply(root, 0x02);
        }
        return result;
    }

    private static byte[] reedSolomonRemainder(byte[] data, byte[] divisor) {
        byte[] result = new byte[divisor.length];
        for (byte b : data) {
            // Shift-register long division: the data byte plus the leading remainder term sets
            // which multiple of the divisor to subtract.
            int factor = (b ^ result[0]) & 0xFF;
            System.arraycopy(result, 1, result, 0, result.length - 1);
            result[result.length - 1] = 0;
            for (int i = 0; i < result.length; i++) {
                result[i] ^= (byte) reedSolomonMultiply(divisor[i] & 0xFF, factor);
            }
        }
        return result;
    }

    /** Product in GF(2^8) modulo x^8 + x^4 + x^3 + x^2 + 1. */
    private static int reedSolomonMultiply(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            // z is doubled and reduced once it passes 8 bits, and x is added for each set bit of y
            // from the top; inputs must be 0-255, hence the 0xFF masks at the call sites.
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z;
    }

    private static boolean bit(int x, int i) {
        return ((x >>> i) & 1) != 0;
    }
}
