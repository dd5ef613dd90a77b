/*
 * Encodes a string as a QR symbol in byte mode at error correction level M, for versions 1 to 10,
 * and exposes the finished grid of dark and light modules. Either encode method turns the text
 * into UTF-8 bytes and picks the smallest version whose CAP entry holds them. It then calls build,
 * which draws the fixed patterns into a module grid and marks them in a parallel reserved grid.
 * build then gets interleaved data and Reed-Solomon codewords from interleave and lays them into
 * the unreserved modules with placeData. The one-argument encode builds all eight mask candidates
 * and keeps the one that penalty scores lowest. The EXP and LOG tables filled in the static block
 * serve every Reed-Solomon step through mul.
 */
package com.belritra.app;

import java.nio.charset.Charset;

/**
 * A small QR Code Model (ISO/IEC 18004) encoder.
 *
 * <p>Supports:
 * <ul>
 *   <li>Byte mode</li>
 *   <li>Versions 1-10 (21x21 to 57x57 modules)</li>
 *   <li>Error correction level: M</li>
 *   <li>Automatic mask selection using QR penalty scoring</li>
 * </ul>
 *
 * <p>This is intentionally compact and dependency-free, but still follows
 * the standard QR structure: finder patterns, timing patterns, alignment
 * patterns, format/version information, data placement, Reed-Solomon ECC,
 * and masking.</p>
 */
public final class Qr {
    // ---------------------------------------------------------------------
    // Static QR tables for binary-mode ECC-M.
    // These values describe the storage capacity and block layout for each
    // version used by this compact encoder.
    // ---------------------------------------------------------------------

    /**
     * ECC-M block parameters. Each row is:
     * [ecCodewordsPerBlock, group1BlockCount, group1DataCodewords,
     * group2BlockCount, group2DataCodewords].
     */
    private static final int[][] SPEC = {
            {}, {10, 1, 16, 0, 0}, {16, 1, 28, 0, 0}, {26, 1, 44, 0, 0},
            {18, 2, 32, 0, 0}, {24, 2, 43, 0, 0}, {16, 4, 27, 0, 0},
            {18, 4, 31, 0, 0}, {22, 2, 38, 2, 39}, {22, 3, 36, 2, 37},
            {26, 4, 43, 1, 44}
    };

    // Byte-mode capacities for versions 1..10 using ECC level M.
    private static final int[] CAP = {0, 14, 26, 42, 62, 84, 106, 122, 152, 180, 213};

    // Alignment pattern coordinate helper table for the implemented versions.
    private static final int[] ALIGN = {0, 0, 18, 22, 26, 30, 34, 22, 24, 26, 28};

    // Galois Field GF(256) tables for Reed-Solomon error correction.
    private static final int[] EXP = new int[512], LOG = new int[256];

    static {
        // Walks x through successive powers of 2 in GF(256): shifting left doubles it, and when
        // bit 8 becomes set, XOR with 285 (256 + 29) clears that bit so x stays below 256; the 255
        // passes give EXP[i] = 2^i and LOG as its inverse over the nonzero values.
        for (int i = 0, x = 1; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            if ((x & 256) != 0) x ^= 285;
        }
        // Repeating the cycle into EXP[255..511] lets mul index EXP[LOG[a] + LOG[b]] directly,
        // since that sum is at most 254 + 254 = 508, without reducing modulo 255.
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    /**
     * Symbol version chosen by encode, from 1 to 10.
     */
    private final int version;
    /**
     * Side length in modules, taken from the grid: 21 for version 1 up to 57 for version 10; dark
     * accepts rows and columns from 0 to size - 1.
     */
    public final int size;
    /**
     * Indexed [row][col], true meaning dark; this is the finished, masked grid from build, and no
     * shown method writes to it afterwards.
     */
    private final boolean[][] modules;

    // Private constructor stores the result of build/encode.
    private Qr(int version, boolean[][] modules) {
        this.version = version;
        this.size = modules.length;
        this.modules = modules;
    }

    /** Returns true when the module at row/col should be drawn dark. */
    public boolean dark(int row, int col) {
        // Indexes outside 0..size-1 throw ArrayIndexOutOfBoundsException rather than reading as
        // light.
        return modules[row][col];
    }

    /**
     * Generates a QR code for the text using an explicitly supplied mask.
     * Only the low three bits of the mask are used.
     */
    public static Qr encode(String text, int maskPattern) {
        // ---------------------------------------------------------------------
        // Convert user text to UTF-8 bytes and choose the smallest version that
        // can hold them. If no usable version exists, fail with a clear message.
        // ---------------------------------------------------------------------
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        // Version selection example: a 30-byte payload fails CAP[1] = 14 and CAP[2] = 26 and stops
        // at version 3, where CAP[3] = 42, giving a 29x29 grid; an empty string stays at version
        // 1.
        int version = 1;
        while (version <= 10 && CAP[version] < data.length) version++;
        // The loop only ends at 11 when even CAP[10] = 213 is too small, so more than 213 UTF-8
        // bytes is rejected; multi-byte characters count by their encoded length.
        if (version > 10) {
            throw new IllegalArgumentException("内容太长，二维码装不下");
        }
        // Masking with 7 folds any int into 0..7, e.g. 9 becomes 1 and -1 becomes 7, so masked
        // never reaches its default branch from here.
        return new Qr(version, build(version, data, maskPattern & 7));
    }

    /**
     * Generates a QR code and automatically picks the mask with the lowest
     * penalty. This is the normal entry point.
     */
    public static Qr encode(String text) {
        // ---------------------------------------------------------------------
        // Step 1-2: convert text to UTF-8 and choose the smallest supported
        // QR version with enough byte-mode capacity.
        // ---------------------------------------------------------------------
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        // Same selection as the two-argument overload, so both entry points choose the same
        // version for the same text.
        int version = 1;
        while (version <= 10 && CAP[version] < data.length) version++;
        if (version > 10) {
            throw new IllegalArgumentException("内容太长，二维码装不下");
        }

        // ---------------------------------------------------------------------
        // Step 9: evaluate all 8 QR mask patterns and keep the candidate with
        // the lowest penalty score, which usually gives better scanning output.
        // ---------------------------------------------------------------------
        boolean[][] best = null;
        // Starting at Integer.MAX_VALUE ensures the mask 0 candidate is always taken, so best is
        // non-null at return.
        int bestPenalty = Integer.MAX_VALUE;
        // Each pass rebuilds the whole grid, including interleave and Reed-Solomon, because build
        // writes mask-dependent format bits along with the data.
        for (int mask = 0; mask < 8; mask++) {
            // Build one complete matrix candidate for the current mask pattern.
            boolean[][] candidate = build(version, data, mask);
            int penalty = penalty(candidate);
            // Strict less-than keeps the lowest-numbered mask when candidates tie.
            if (penalty < bestPenalty) {
                best = candidate;
                bestPenalty = penalty;
            }
        }
        return new Qr(version, best);
    }

    // ---------------------------------------------------------------------
    // Matrix construction.
    // build() creates the final grid by adding all structural elements before
    // data placement; order is important because data must avoid function areas.
    // ---------------------------------------------------------------------
    private static boolean[][] build(int version, byte[] data, int mask) {
        // Step 4: allocate the QR square. Version N is 21 + 4*(N-1) modules wide.
        int size = version * 4 + 17;
        // m holds colors, and reserved marks function modules so that placeData skips them; every
        // draw helper writes both grids together. Size example: version 1 gives 1*4 + 17 = 21,
        // version 10 gives 57.
        boolean[][] m = new boolean[size][size];
        boolean[][] reserved = new boolean[size][size];

        // ---------------------------------------------------------------------
        // Step 5: place finder patterns plus separators at three corners.
        // ---------------------------------------------------------------------
        drawFinder(m, reserved, 0, 0);
        // Arguments are row then column, so this is the bottom-left finder at row size-7, and the
        // next call places the top-right one at column size-7.
        drawFinder(m, reserved, size - 7, 0);
        drawFinder(m, reserved, 0, size - 7);

        // ---------------------------------------------------------------------
        // Step 6: place timing lines, alignment patterns, and format/version data.
        // These areas are reserved before payload bits are placed.
        // ---------------------------------------------------------------------
        drawTiming(m, reserved);
        // Where an alignment pattern sits on row or column 6 (version 7 and up), its cells there
        // match the timing colors it overwrites, since all such centers are even.
        drawAlignment(m, reserved, version);
        // Format bits for the given mask are written and reserved before data placement.
        drawFormat(m, reserved, mask);
        // The dark module is always present in QR, outside the normal data zigzag.
        m[size - 8][8] = true;
        // Row size-8, column 8 is dark in every symbol; the end of drawFormat writes the same
        // value to this cell.
        reserved[size - 8][8] = true;
        // Versions 1 to 6 carry no version blocks; for 7 to 10 the two 6x3 areas must be reserved
        // before data placement.
        if (version >= 7) drawVersion(m, reserved, version);

        // ---------------------------------------------------------------------
        // Step 3, 7, and 8: add Reed-Solomon ECC codewords, fill the remaining
        // modules with the zigzag bit stream, and apply the selected data mask.
        // ---------------------------------------------------------------------
        byte[] codewords = interleave(version, data);
        // placeData must come last because it fills exactly the modules that none of the calls
        // above reserved, in zigzag order.
        placeData(m, reserved, codewords, mask);
        return m;
    }

    /**
     * (r, c) is the top-left module of the 7x7 finder; looping from -1 to 7 covers a 9x9 area, so
     * the one-module separator ring is also written and reserved, clipped where it would leave the
     * grid.
     */
    private static void drawFinder(boolean[][] m, boolean[][] reserved, int r, int c) {
        // Draw the 7x7 finder plus one-module white separator around it.
        int size = m.length;
        for (int y = -1; y <= 7; y++) {
            for (int x = -1; x <= 7; x++) {
                int yy = r + y, xx = c + x;
                // Ignore the part of the finder pattern that falls outside the matrix.
                if (yy < 0 || xx < 0 || yy >= size || xx >= size) continue;
                // Dark rings:
                // column/row 0 and 6 over the 7x7 block, plus the inner 3x3 dot.
                boolean dark = (y >= 0 && y <= 6 && (x == 0 || x == 6)) || (x >= 0 && x <= 6 && (y == 0 || y == 6)) || (y >= 2 && y <= 4 && x >= 2 && x <= 4);
                // Separator cells, where y or x is -1 or 7, fail every branch of the dark test and
                // so come out light.
                m[yy][xx] = dark;
                reserved[yy][xx] = true;
            }
        }
    }

    /**
     * Row 6 and column 6 are filled from index 8 to size-9, between the finder separators; e.g.
     * version 1 covers indices 8 to 12.
     */
    private static void drawTiming(boolean[][] m, boolean[][] reserved) {
        // Alternating timing lines run between the three finder patterns.
        int size = m.length;
        for (int i = 8; i < size - 8; i++) {
            // Even positions are dark, odd positions are light.
            boolean v = i % 2 == 0;
            // Since size is odd, both 8 and size-9 are even, so each timing line starts and ends
            // dark.
            m[6][i] = v;
            reserved[6][i] = true;
            m[i][6] = v;
            reserved[i][6] = true;
        }
    }

    /**
     * Draws one 5x5 pattern centered at each (r0, c0) pair from alignmentPositions, except the
     * three pairs whose centers fall on finder patterns.
     */
    private static void drawAlignment(boolean[][] m, boolean[][] reserved, int version) {
        // Version 1 has no alignment pattern.
        if (version == 1) return;

        // Side length of the symbol in modules.
        int size = m.length;
        // For versions 2 to 6 the list is {6, p, p} with p = size-7, e.g. {6, 18, 18} for version
        // 2; every pair involving 6 is skipped, and the pattern at (18, 18) is drawn four times
        // with identical results.
        int[] pos = alignmentPositions(version);
        for (int r0 : pos) {
            for (int c0 : pos) {
                // Skip the three positions already occupied by corner finders.
                if (r0 == 6 && c0 == 6 || r0 == 6 && c0 == pos[pos.length - 1] || r0 == pos[pos.length - 1] && c0 == 6) continue;

                // Draw one 5x5 alignment module centered at r0/c0.
                for (int y = -2; y <= 2; y++) {
                    for (int x = -2; x <= 2; x++) {
                        int r = r0 + y, c = c0 + x;
                        // Ignore modules that would fall outside the symbol.
                        if (r < 0 || c < 0 || r >= size || c >= size) continue;
                        // Concentric square ring: outer ring and center are dark.
                        boolean d = Math.max(Math.abs(x), Math.abs(y)) != 1;
                        // Chebyshev distance from the center: 0 and 2 are dark and 1 is light,
                        // giving a dark dot inside a light ring inside a dark border.
                        m[r][c] = d;
                        reserved[r][c] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns center coordinates used for both rows and columns; for versions 2 to 10 the first
     * entry is 6 and the last is size-7.
     */
    private static int[] alignmentPositions(int version) {
        // Version 1 has no alignment pattern.
        if (version == 1) return new int[0];
        // Small versions have only two center positions.
        if (version < 7) return new int[]{6, ALIGN[version], version * 4 + 10};

        // Larger versions need an evenly-spaced coordinate list.
        int size = version * 4 + 17;
        int n = version / 7 + 2;
        int step = version == 7 ? 38 : version == 8 ? 42 : version == 9 ? 46 : 50;
        int[] v = new int[n];
        v[0] = 6;
        v[n - 1] = size - 7;
        // Versions 7 to 10 return fixed three-entry lists, e.g. version 9 (size 53) gives {6, 26,
        // 46}, whose last entry is 53 - 7.
        switch (version) {
            case 7:
                return new int[]{6, 22, 38};
            case 8:
                return new int[]{6, 24, 42};
            case 9:
                return new int[]{6, 26, 46};
            case 10:
                return new int[]{6, 28, 50};
            default:
                break;
        }
        // Fill center positions from bottom/right toward the top-left finder.
        for (int i = n - 2; i >= 1; i--) v[i] = v[i + 1] - step;
        return v;
    }

    /**
     * First copy: bits 0 to 5 go down column 8 in rows 0 to 5, bit 6 goes to row 7 to step over
     * timing row 6, bits 7 and 8 go to the corner, and bits 9 to 14 go along row 8 in columns 5
     * down to 0, stepping over column 6.
     */
    private static void drawFormat(boolean[][] m, boolean[][] reserved, int mask) {
        // ---------------------------------------------------------------------
        // Step 10: build the 15-bit format word: 2-bit ECC level, 3-bit mask,
        // 10-bit BCH error correction, XORed with the standard format mask.
        // ---------------------------------------------------------------------
        int size = m.length;
        // The level bits for M are 00, so the 5-bit word below carries only the mask value.
        int ec = 0; // ECC level M -> binary 00 in format information.
        // BCH(15,5) checksum for the 5 format-information bits.
        int data = ec << 3 | mask, v = data << 10;
        // Polynomial long division over GF(2): whenever bit i is set, XOR the 11-bit generator
        // 0x537 aligned to it, clearing bit i; after bit 10, v holds the 10-bit remainder.
        for (int i = 14; i >= 10; i--) {
            if (((v >> i) & 1) != 0) {
                v ^= 0x537 << (i - 10);
            }
        }
        // XOR with the QR-required static format mask.
        int bits = (data << 10 | v) ^ 0x5412;

        // ---------------------------------------------------------------------
        // Step 11: write the same 15 format bits into the two standard QR
        // format-information locations near the finder patterns.
        // ---------------------------------------------------------------------
        // Top-left format strip.
        for (int i = 0; i <= 5; i++) set(m, reserved, i, 8, ((bits >> i) & 1) != 0);
        // Around the top-left finder corner.
        set(m, reserved, 7, 8, ((bits >> 6) & 1) != 0);
        set(m, reserved, 8, 8, ((bits >> 7) & 1) != 0);
        set(m, reserved, 8, 7, ((bits >> 8) & 1) != 0);
        // Remaining top-left bits.
        for (int i = 9; i <= 14; i++) set(m, reserved, 8, 14 - i, ((bits >> i) & 1) != 0);

        // ---------------------------------------------------------------------
        // Step 12: second copy placed along the top-right and bottom-left.
        // ---------------------------------------------------------------------
        // Top-right strip, then bottom-left strip.
        for (int i = 0; i <= 7; i++) set(m, reserved, 8, size - 1 - i, ((bits >> i) & 1) != 0);
        // Bits 8 to 14 go down column 8 from row size-7 to size-1; together with bits 0 to 7
        // across row 8 from column size-1 leftward, the second copy holds the same 15 bits as the
        // first.
        for (int i = 8; i <= 14; i++) set(m, reserved, size - 15 + i, 8, ((bits >> i) & 1) != 0);
        // Dark module is part of the format area set.
        set(m, reserved, size - 8, 8, true);
    }

    /**
     * Writes outside the grid are dropped silently; every format coordinate used above falls
     * inside the grid for all sizes from 21 to 57.
     */
    private static void set(boolean[][] m, boolean[][] r, int row, int col, boolean dark) {
        // Small guarded setter for format bits placed by the caller.
        if (row < 0 || col < 0 || row >= m.length || col >= m.length) return;
        m[row][col] = dark;
        r[row][col] = true;
    }

    /**
     * Writes the 6 version bits followed by a 12-bit remainder from division by 0x1f25, 18 bits in
     * total, into two mirrored blocks.
     */
    private static void drawVersion(boolean[][] m, boolean[][] reserved, int version) {
        // Version information is only needed for QR versions 7 and larger.
        int size = m.length;
        // Version 7+ uses a BCH(18,6) code written twice.
        int v = version << 12;
        // Same division loop as in drawFormat, over bits 17 down to 12, leaving a 12-bit remainder
        // in v.
        for (int i = 17; i >= 12; i--) if (((v >> i) & 1) != 0) v ^= 0x1f25 << (i - 12);
        int bits = version << 12 | v;

        // Each bit is repeated as a 3x6 block near top-right and bottom-left.
        for (int i = 0; i < 18; i++) {
            boolean set = ((bits >> i) & 1) != 0;
            // Bit i goes to offset i/3 (0 to 5) along the edge and size-11 + i%3 across it; e.g.
            // version 7 (size 45) uses rows 34 to 36 of columns 0 to 5 at the bottom-left.
            int a = i / 3, b = size - 11 + i % 3;
            // (b, a) is the bottom-left block and (a, b) its transpose at the top-right, so both
            // copies hold identical bits.
            m[b][a] = set;
            reserved[b][a] = true;
            m[a][b] = set;
            reserved[a][b] = true;
        }
    }

    // ---------------------------------------------------------------------
    // Error correction block construction.
    // interleave() splits data into Reed-Solomon blocks, computes ECC bytes,
    // then interleaves both data and ECC according to the QR version's layout.
    // ---------------------------------------------------------------------
    private static byte[] interleave(int version, byte[] data) {
        // Example row: version 8 is {22, 2, 38, 2, 39}, so total = 2*38 + 2*39 = 154 data
        // codewords in four blocks, each block getting 22 ECC codewords.
        int[] spec = SPEC[version];
        int ecBase = spec[0], g1b = spec[1], g1c = spec[2], g2b = spec[3], g2c = spec[4], total = g1b * g1c + g2b * g2c, bitLen = (version <= 9 ? 8 : 16) + 4 + data.length * 8;
        // bitLen counts the 4-bit mode, the 8- or 16-bit length and the payload; e.g. version 1
        // with 14 bytes needs 4 + 8 + 112 = 124 of 128 bits. Every CAP entry fits its version's
        // total, so text accepted by encode never reaches this throw.
        if (bitLen > total * 8) {
            throw new IllegalArgumentException("内容太长");
        }

        // QR byte mode indicator is 0100, followed by length, data, and EC.
        int[] bits = new int[total];
        // Despite its name, bits holds one codeword per element; p counts bits while setBit writes
        // the header and payload, and later becomes a codeword index.
        int p = 0;
        for (int i = 0; i < 4; i++) {
            // 4 >> (3 - i), masked to one bit, yields the mode bits 0, 1, 0, 0 for i = 0..3.
            setBit(bits, p++, (4 >> (3 - i)) & 1);
        }
        // Length width changes between version groups; versions 1-9 use 8 bits.
        int len = data.length;
        // Versions 1 to 9 use an 8-bit count, enough for CAP[9] = 180; version 10 switches to 16
        // bits.
        if (version <= 9) {
            for (int i = 0; i < 8; i++) {
                setBit(bits, p++, (len >> (7 - i)) & 1);
            }
        } else {
            for (int i = 0; i < 16; i++) {
                setBit(bits, p++, (len >> (15 - i)) & 1);
            }
        }
        // Append raw payload bits from MSB to LSB.
        for (byte b : data) for (int i = 7; i >= 0; i--) setBit(bits, p++, (b >> i) & 1);
        // QR requires a terminator of up to four zero bits if capacity remains.
        int terminator = total * 8 - p;
        // terminator is the bit room left, so from 0 to 4 zero bits are added; e.g. 14 bytes in
        // version 1 leave 128 - 124 = 4.
        for (int i = 0; i < Math.min(4, terminator); i++) setBit(bits, p++, 0);
        // Pad the current bit stream to a byte boundary.
        while (p % 8 != 0) setBit(bits, p++, 0);
        // After byte alignment, p becomes a codeword index; e.g. 3 bytes in version 1 give 4 + 8 +
        // 24 = 36 bits, 40 after the terminator, p = 5, then 11 pad codewords alternating 0xec and
        // 0x11 fill the remaining slots up to 16.
        p /= 8;
        // Fill the unused capacity with the standard alternating pad bytes.
        boolean toggle = true;
        while (p < total) {
            // Pad codewords are assigned whole, which works because setBit only touched slots
            // below p.
            bits[p++] = toggle ? 0xec : 0x11;
            toggle = !toggle;
        }

        // Split the full bit stream into one or two Reed-Solomon block groups.
        int b1 = g1b + g2b;
        int[][] blocks = new int[b1][];
        int[][] ecBlocks = new int[b1][];
        int dataPos = 0;
        // Blocks are cut in order, group 1 first; for version 8 that is two 38-codeword blocks and
        // then two 39-codeword blocks, each with its own ecBase ECC codewords.
        for (int i = 0; i < b1; i++) {
            int dc = i < g1b ? g1c : g2c;
            blocks[i] = new int[dc];
            System.arraycopy(bits, dataPos, blocks[i], 0, dc);
            dataPos += dc;
            ecBlocks[i] = errorCorrection(blocks[i], ecBase);
        }
        // ---------------------------------------------------------------------
        // Step 7 details: interleave data codewords first, then ECC codewords,
        // as required by the QR standard before matrix placement.
        // ---------------------------------------------------------------------
        int[] out = new int[total + ecBase * b1];
        // out holds all data codewords plus ecBase per block, e.g. 154 + 4*22 = 242 for version 8,
        // and idx ends exactly at out.length.
        int idx = 0, kmax = Math.max(g1c, g2c);
        // Column-wise interleave takes codeword i of each block in turn; shorter group-1 blocks
        // are skipped at the last index, so for version 8 the round i = 38 takes only blocks 2 and
        // 3.
        for (int i = 0; i < kmax; i++) for (int b = 0; b < b1; b++) if (i < blocks[b].length) out[idx++] = blocks[b][i];
        // Every ECC block has exactly ecBase entries, so no length check is needed here.
        for (int i = 0; i < ecBase; i++) for (int b = 0; b < b1; b++) out[idx++] = ecBlocks[b][i];
        byte[] res = new byte[out.length];
        // Narrowing keeps the low 8 bits; placeData reads the signed bytes correctly because it
        // shifts by at most 7 and masks with 1.
        for (int i = 0; i < out.length; i++) res[i] = (byte) out[i];
        return res;
    }

    /**
     * Only 1 bits are written, ORed into a zero-filled array; a 0 bit leaves the slot unchanged,
     * and bit 0 of each codeword is its most significant bit (0x80).
     */
    private static void setBit(int[] a, int i, int v) {
        // Integer arrays make it easy to write arbitrary bit lengths.
        if (v == 0) return;
        int byteIdx = i / 8;
        a[byteIdx] |= 0x80 >> (i % 8);
    }

    /**
     * Returns the ec remainder codewords of data(x) * x^ec divided by the generator; g holds the
     * generator's coefficients from x^(ec-1) down to x^0, with the leading 1 left implicit.
     */
    private static int[] errorCorrection(int[] data, int ec) {
        // Build the Reed-Solomon generator polynomial for the requested ECC size.
        int[] g = new int[ec];
        g[ec - 1] = 1;
        int r = 1;
        // Each pass multiplies the product by (x + r) for r = 2^0, 2^1, ..., 2^(ec-1): every
        // coefficient is scaled by r and adds the next entry, which the factor x moves up one
        // degree.
        for (int i = 0; i < ec; i++) {
            for (int j = 0; j < ec; j++) {
                g[j] = mul(g[j], r);
                if (j + 1 < ec) g[j] ^= g[j + 1];
            }
            r = mul(r, 2);
        }
        // Multiply the data polynomial by the generator and keep the remainder.
        int[] rem = new int[ec];
        // Shift-register division: f is the leading coefficient after adding the incoming
        // codeword; the register then shifts one place and f times the generator is XORed in.
        for (int v : data) {
            int f = (v ^ rem[0]) & 255;
            System.arraycopy(rem, 1, rem, 0, ec - 1);
            rem[ec - 1] = 0;
            for (int i = 0; i < ec; i++) rem[i] ^= mul(g[i], f);
        }
        return rem;
    }

    /**
     * LOG[0] is never filled, so the zero test is required; otherwise the product comes from
     * adding logarithms.
     */
    private static int mul(int a, int b) {
        // Multiplication in GF(256) is implemented with logarithm tables.
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static void placeData(boolean[][] m, boolean[][] reserved, byte[] codewords, int mask) {
        // Fill non-reserved modules in the standard two-column zigzag order.
        int size = m.length, bit = 0, totalBits = codewords.length * 8;
        boolean upward = true;
        // Column pairs run from the right edge leftward; when right reaches 6 it becomes 5, so the
        // vertical timing column is never part of a pair and the last pairs are 5-4, 3-2 and 1-0.
        for (int right = size - 1; right > 0; right -= 2) {
            if (right == 6) right--;
            for (int idx = 0; idx < size; idx++) {
                // Alternate row direction every pair of columns, like QR.
                int row = upward ? size - 1 - idx : idx;
                for (int side = 0; side < 2; side++) {
                    int col = right - side;
                    // Reserved cells are skipped without consuming a bit, so the bit index only
                    // advances on data modules.
                    if (reserved[row][col]) continue;
                    // Read the next codeword bit, then apply the selected mask.
                    boolean v = bit < totalBits && ((codewords[bit / 8] >> (7 - bit % 8)) & 1) != 0;
                    if (masked(row, col, mask)) v = !v;
                    m[row][col] = v;
                    bit++;
                }
            }
            upward = !upward;
        }
    }

    /**
     * r is the row and c the column; any m outside 0..7 returns false, leaving the bit unmasked.
     */
    private static boolean masked(int r, int c, int m) {
        // ---------------------------------------------------------------------
        // Step 8: standard QR mask functions. A true result inverts the data bit.
        // ---------------------------------------------------------------------
        switch (m) {
            case 0:
                return (r + c) % 2 == 0;
            case 1:
                return r % 2 == 0;
            case 2:
                return c % 3 == 0;
            case 3:
                return (r + c) % 3 == 0;
            case 4:
                // Integer division makes 2-row by 3-column tiles that alternate inversion.
                return ((r / 2) + (c / 3)) % 2 == 0;
            case 5:
                return ((r * c) % 2 + (r * c) % 3) == 0;
            case 6:
                return (((r * c) % 2 + (r * c) % 3) % 2) == 0;
            case 7:
                return (((r + c) % 2 + (r * c) % 3) % 2) == 0;
            default:
                return false;
        }
    }

    /**
     * Higher is worse; encode only compares totals across candidates, so only their relative order
     * matters.
     */
    private static int penalty(boolean[][] m) {
        // Score a candidate matrix by QR's four standard mask penalty rules:
        // long same-color lines, 2x2 blocks, finder-like patterns, and darkness.
        int size = m.length, p = 0;

        // ---------------------------------------------------------------------
        // Penalty rule 1: five or more consecutive modules of the same color
        // in any row or column. Longer runs add more points.
        // ---------------------------------------------------------------------
        // Adjacent modules in row/col with same color
        for (int r = 0; r < size; r++)
            for (int rot = 0; rot < 2; rot++) {
                // rot 0 scans row r and rot 1 scans column r, so one loop covers both directions;
                // a run is scored when it breaks and once more at the end of the line.
                boolean prev = rot == 0 ? m[r][0] : m[0][r];
                int run = 1;
                for (int i = 1; i < size; i++) {
                    boolean cur = rot == 0 ? m[r][i] : m[i][r];
                    if (cur == prev) run++;
                    else {
                        // A run of 5 costs 3, and each extra module costs 1 more; e.g. a run of 7
                        // adds 5.
                        if (run >= 5) p += 3 + run - 5;
                        prev = cur;
                        run = 1;
                    }
                }
                if (run >= 5) p += 3 + run - 5;
            }

        // ---------------------------------------------------------------------
        // Penalty rule 2: each 2x2 block of the same color.
        // ---------------------------------------------------------------------
        // Block squares
        for (int r = 0; r < size - 1; r++)
            for (int c = 0; c < size - 1; c++) {
                boolean v = m[r][c];
                // Overlapping 2x2 windows each count, so a 3x3 square of one color adds 4 * 3 =
                // 12.
                if (v == m[r][c + 1] && v == m[r + 1][c] && v == m[r + 1][c + 1]) p += 3;
            }

        // ---------------------------------------------------------------------
        // Penalty rule 3: finder-like 1:1:3:1:1 dark/light patterns in rows
        // and columns.
        // ---------------------------------------------------------------------
        // Finder-like patterns
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size - 6; j++) {
                // Only the exact 7-module core is matched, with no check of the modules around it;
                // j stops at size-7 so the window stays in range, and findV(m, j, i) scans rows j
                // to j+6 of column i.
                if (findH(m, i, j)) p += 40;
                if (findV(m, j, i)) p += 40;
            }

        // ---------------------------------------------------------------------
        // Penalty rule 4: dark-module balance. Closer to 50% darkness scores
        // better, with each full 5% deviation from 50% penalized.
        // ---------------------------------------------------------------------
        int dark = 0;
        for (boolean[] row : m) for (boolean b : row) if (b) dark++;
        // Integer arithmetic: e.g. a 21x21 grid with 260 dark modules gives 26000 / 441 = 58
        // percent, |58 - 50| = 8, 8 / 5 = 1, adding 10.
        p += Math.abs(dark * 100 / (size * size) - 50) / 5 * 10;
        return p;
    }

    private static boolean findH(boolean[][] m, int r, int c) {
        // Horizontal finder-like pattern: dark, light, dark, dark, dark, light, dark.
        int[] pat = {1, 0, 1, 1, 1, 0, 1};
        // Returns at the first mismatch; c + 6 stays below size because of the caller's bound on
        // j.
        for (int i = 0; i < 7; i++) if (m[r][c + i] != (pat[i] == 1)) return false;
        return true;
    }

    private static boolean findV(boolean[][] m, int r, int c) {
        // Vertical finder-like pattern uses the same dark/light sequence.
        int[] pat = {1, 0, 1, 1, 1, 0, 1};
        // Same check down a column, reading rows r to r + 6.
        for (int i = 0; i < 7; i++) if (m[r + i][c] != (pat[i] == 1)) return false;
        return true;
    }
}
