/*
 * run reads start codes one after another. A sequence header sets the size, the quantiser matrices
 * and the frame period, and allocates the pictures. Each picture start code passes control to
 * decodePicture, which decodes the slices and returns the start code that stopped it. decodeSlice
 * walks macroblock addresses, decodeMacroblock builds the motion-compensated prediction in block1,
 * and decodeBlock writes each coded 8x8 block into it or adds it through the inverse DCT.
 * Pictures, strides and rgbFrames exist only after a sequence header, so a picture needs one
 * before it. output converts a finished picture into one of two alternating RGB buffers, waits for
 * its time and publishes it for getFrame.
 */
package PrideRel;

/**
 * The MPEG-1 video decoder (ISO/IEC 11172-2), run on its own thread over the video packets that
 * MPGController hands on through the BitStream. A picture is three planes (Y, Cb, Cr) of int
 * samples with one spare row and column for the half-sample reads of MPGVideoDecoderData, which
 * does the motion compensation with one instance per prediction direction. Frames leave in
 * display order as 0xRRGGBB values, paced at the sequence header's picture rate.
 */
class MPGVideoDecoder implements Runnable {

    // Start codes, the byte after 00 00 01
    private static final int PICTURE = 0x00;
    /**
     * Slice start codes run from 0x01 to this value, and the byte is the slice's vertical
     * position; decodePicture treats anything outside the range as the end of the picture.
     */
    private static final int LAST_SLICE = 0xAF;
    private static final int USER_DATA = 0xB2;
    private static final int SEQUENCE_HEADER = 0xB3;
    private static final int EXTENSION = 0xB5;
    private static final int SEQUENCE_END = 0xB7;

    /**
     * picture_coding_type values as read in decodePicture.
     */
    private static final int I_TYPE = 1;
    private static final int P_TYPE = 2;
    private static final int B_TYPE = 3;

    // macroblock_type flags
    private static final int INTRA = 1;
    /**
     * PATTERN means a coded_block_pattern follows; without it a non-intra macroblock has no coded
     * blocks.
     */
    private static final int PATTERN = 2;
    private static final int BACKWARD = 4;
    private static final int FORWARD = 8;
    private static final int QUANT = 16;

    // Decoding trees: node n has its children at 2n and 2n + 1, a leaf holds LEAF + value
    private static final int LEAF = 0x100000;

    // Increments 1 to 33, 34 for macroblock_stuffing, 35 for macroblock_escape
    private static final int[] ADDRESS_INCREMENT = buildTree("1:1 011:2 010:3 0011:4 0010:5 "
            + "00011:6 00010:7 0000111:8 0000110:9 00001011:10 00001010:11 00001001:12 "
            + "00001000:13 00000111:14 00000110:15 0000010111:16 0000010110:17 0000010101:18 "
            + "0000010100:19 0000010011:20 0000010010:21 00000100011:22 00000100010:23 "
            + "00000100001:24 00000100000:25 00000011111:26 00000011110:27 00000011101:28 "
            + "00000011100:29 00000011011:30 00000011010:31 00000011001:32 00000011000:33 "
            + "00000001111:34 00000001000:35");

    /**
     * Leaf values are sums of the flags above, for example 17 = INTRA | QUANT.
     */
    private static final int[] I_TYPES = buildTree("1:1 01:17");
    /**
     * For example 10 = FORWARD | PATTERN and 26 = QUANT | FORWARD | PATTERN; none of these has
     * BACKWARD.
     */
    private static final int[] P_TYPES = buildTree("1:10 01:2 001:8 00011:1 00010:26 00001:18 "
            + "000001:17");
    /**
     * For example 14 = FORWARD | BACKWARD | PATTERN, 4 = BACKWARD only and 22 = QUANT | BACKWARD |
     * PATTERN.
     */
    private static final int[] B_TYPES = buildTree("10:12 11:14 010:4 011:6 0010:8 0011:10 "
            + "00011:1 00010:30 000011:26 000010:22 000001:17");

    // Bit 32 is block 0, bit 1 is block 5
    private static final int[] CODED_BLOCK_PATTERN = buildTree("111:60 1101:4 1100:8 1011:16 "
            + "1010:32 10011:12 10010:48 10001:20 10000:40 01111:28 01110:44 01101:52 01100:56 "
            + "01011:1 01010:61 01001:2 01000:62 001111:24 001110:36 001101:3 001100:63 "
            + "0010111:5 0010110:9 0010101:17 0010100:33 0010011:6 0010010:10 0010001:18 "
            + "0010000:34 00011111:7 00011110:11 00011101:19 00011100:35 00011011:13 "
            + "00011010:49 00011001:21 00011000:41 00010111:14 00010110:50 00010101:22 "
            + "00010100:42 00010011:15 00010010:51 00010001:23 00010000:43 00001111:25 "
            + "00001110:37 00001101:26 00001100:38 00001011:29 00001010:45 00001001:53 "
            + "00001000:57 00000111:30 00000110:46 00000101:54 00000100:58 000000111:31 "
            + "000000110:47 000000101:55 000000100:59 000000011:27 000000010:39");

    /**
     * The values are signed. A leaf such as LEAF - 16 is still above LEAF >> 1, so readCode stops
     * on it.
     */
    private static final int[] MOTION_CODE = buildTree("1:0 010:1 011:-1 0010:2 0011:-2 "
            + "00010:3 00011:-3 0000110:4 0000111:-4 00001010:5 00001011:-5 00001000:6 "
            + "00001001:-6 00000110:7 00000111:-7 0000010110:8 0000010111:-8 0000010100:9 "
            + "0000010101:-9 0000010010:10 0000010011:-10 00000100010:11 00000100011:-11 "
            + "00000100000:12 00000100001:-12 00000011110:13 00000011111:-13 00000011100:14 "
            + "00000011101:-14 00000011010:15 00000011011:-15 00000011000:16 00000011001:-16");

    /**
     * The value is the number of dct_dc_differential bits that decodeBlock reads next, where 0
     * means no differential.
     */
    private static final int[] DC_LUMA_SIZE = buildTree("100:0 00:1 01:2 101:3 110:4 1110:5 "
            + "11110:6 111110:7 1111110:8");
    private static final int[] DC_CHROMA_SIZE = buildTree("00:0 01:1 10:2 110:3 1110:4 "
            + "11110:5 111110:6 1111110:7 11111110:8");

    // dct_coeff_next as run,level before the sign bit; 0,0 is end_of_block, 63,0 the escape
    private static final int[] DCT_COEFFICIENT = buildTree("10:0,0 11:0,1 011:1,1 0100:0,2 "
            + "0101:2,1 00101:0,3 00111:3,1 00110:4,1 000110:1,2 000111:5,1 000101:6,1 "
            + "000100:7,1 0000110:0,4 0000100:2,2 0000111:8,1 0000101:9,1 000001:63,0 "
            + "00100110:0,5 00100001:0,6 00100101:1,3 00100100:3,2 00100111:10,1 00100011:11,1 "
            + "00100010:12,1 00100000:13,1 0000001010:0,7 0000001100:1,4 0000001011:2,3 "
            + "0000001111:4,2 0000001001:5,2 0000001110:14,1 0000001101:15,1 0000001000:16,1 "
            + "000000011101:0,8 000000011000:0,9 000000010011:0,10 000000010000:0,11 "
            + "000000011011:1,5 000000010100:2,4 000000011100:3,3 000000010010:4,3 "
            + "000000011110:6,2 000000010101:7,2 000000010001:8,2 000000011111:17,1 "
            + "000000011010:18,1 000000011001:19,1 000000010111:20,1 000000010110:21,1 "
            + "0000000011010:0,12 0000000011001:0,13 0000000011000:0,14 0000000010111:0,15 "
            + "0000000010110:1,6 0000000010101:1,7 0000000010100:2,5 0000000010011:3,4 "
            + "0000000010010:5,3 0000000010001:9,2 0000000010000:10,2 0000000011111:22,1 "
            + "0000000011110:23,1 0000000011101:24,1 0000000011100:25,1 0000000011011:26,1 "
            + "00000000011111:0,16 00000000011110:0,17 00000000011101:0,18 00000000011100:0,19 "
            + "00000000011011:0,20 00000000011010:0,21 00000000011001:0,22 00000000011000:0,23 "
            + "00000000010111:0,24 00000000010110:0,25 00000000010101:0,26 00000000010100:0,27 "
            + "00000000010011:0,28 00000000010010:0,29 00000000010001:0,30 00000000010000:0,31 "
            + "000000000011000:0,32 000000000010111:0,33 000000000010110:0,34 "
            + "000000000010101:0,35 000000000010100:0,36 000000000010011:0,37 "
            + "000000000010010:0,38 000000000010001:0,39 000000000010000:0,40 "
            + "000000000011111:1,8 000000000011110:1,9 000000000011101:1,10 "
            + "000000000011100:1,11 000000000011011:1,12 000000000011010:1,13 "
            + "000000000011001:1,14 0000000000010011:1,15 0000000000010010:1,16 "
            + "0000000000010001:1,17 0000000000010000:1,18 0000000000010100:6,3 "
            + "0000000000011010:11,2 0000000000011001:12,2 0000000000011000:13,2 "
            + "0000000000010111:14,2 0000000000010110:15,2 0000000000010101:16,2 "
            + "0000000000011111:27,1 0000000000011110:28,1 0000000000011101:29,1 "
            + "0000000000011100:30,1 0000000000011011:31,1");

    /**
     * ZIGZAG[k] is the raster index (8 * row + column) of the k-th coefficient in scan order.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /**
     * Raster order; readSequenceHeader indexes it with ZIGZAG on both sides, so the default stays
     * in raster order too.
     */
    private static final int[] DEFAULT_INTRA_MATRIX = {
        8, 16, 19, 22, 26, 27, 29, 34,
        16, 16, 22, 24, 27, 29, 34, 37,
        19, 22, 26, 27, 29, 34, 34, 38,
        22, 22, 26, 27, 29, 34, 37, 40,
        22, 26, 27, 29, 32, 35, 40, 48,
        26, 27, 29, 32, 35, 40, 48, 58,
        26, 27, 29, 34, 38, 46, 56, 69,
        27, 29, 35, 38, 46, 56, 69, 83
    };

    // Frame periods in microseconds, by picture_rate
    private static final int[] FRAME_PERIOD = {0, 41708, 41667, 40000, 33367, 33333, 20000, 16683,
            16667};

    // 8192 * cos(k * pi / 16) / 2 for k = 0 to 8
    private static final int[] HALF_COSINE = {4096, 4017, 3784, 3406, 2896, 2276, 1567, 799, 0};
    // IDCT_MATRIX[8 * x + u] = 8192 * C(u) / 2 * cos((2x + 1) * u * pi / 16), C(0) = 1 / sqrt(2)
    private static final int[] IDCT_MATRIX = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // m is (2x + 1) * u modulo 32, because the cosine repeats every 32 steps of pi / 16.
            // For example, x = 7 and u = 5 give 75 & 31 = 11.
            int m = (((i >> 3) * 2 + 1) * (i & 7)) & 31;
            int value;
            // These four branches fold m into the first quadrant. For example, m = 11 takes the
            // second branch and gives -HALF_COSINE[5], since cos(11 pi / 16) = -cos(5 pi / 16).
            if (m <= 8) {
                value = HALF_COSINE[m];
            } else if (m <= 16) {
                value = -HALF_COSINE[16 - m];
            } else if (m <= 24) {
                value = -HALF_COSINE[m - 16];
            } else {
                value = HALF_COSINE[32 - m];
            }
            // The u = 0 column carries C(0): 8192 / sqrt(2) / 2 = 2896, which is HALF_COSINE[4].
            IDCT_MATRIX[i] = (i & 7) == 0 ? HALF_COSINE[4] : value;
        }
    }

    /**
     * Shared with MPGController, which feeds it packet by packet while this thread reads.
     */
    private BitStream stream;
    /**
     * One MPGVideoDecoderData per direction keeps that direction's f-code state and motion-vector
     * predictor apart.
     */
    private MPGVideoDecoderData forward = new MPGVideoDecoderData();
    private MPGVideoDecoderData backward = new MPGVideoDecoderData();

    /**
     * Read by MPGController; both stay 0 until the first sequence header.
     */
    int width;
    int height;
    /**
     * Macroblocks per row, rounded up, for example 65 pixels gives 5.
     */
    private int mbWidth;
    /**
     * 16 samples per macroblock plus the spare column.
     */
    private int yStride;
    private int uvStride;
    /**
     * Microseconds, from FRAME_PERIOD. Picture rate 0 gives 0, and output then never waits.
     */
    private int framePeriod;
    /**
     * Held in raster order, like nonIntraMatrix.
     */
    private int[] intraMatrix = new int[64];
    private int[] nonIntraMatrix = new int[64];

    // refOld is the forward reference, refNew the backward one and the picture shown next
    private int[][] refOld;
    private int[][] refNew;
    /**
     * B pictures are never references, so every one is decoded into this single buffer.
     */
    private int[][] bPicture;
    /**
     * The picture that macroblocks are written into: bPicture or refNew.
     */
    private int[][] current;
    /**
     * True while refNew holds a decoded reference picture that has not been shown yet.
     */
    private boolean pending;

    private int pictureType;
    /**
     * r_size = f_code - 1, the number of residual bits that follow each nonzero motion_code.
     */
    private int forwardRSize;
    private int backwardRSize;
    private int quantScale;
    /**
     * Type of the last non-intra macroblock, reused by skipped B macroblocks.
     */
    private int lastType;
    /**
     * DC predictors for Y, Cb and Cr, kept in units of 8 so that each holds the DC coefficient
     * itself.
     */
    private int[] dcPast = new int[3];

    // One macroblock in MPGVideoDecoderData's 384-value layout, a second for the backward one
    private int[] block1 = new int[384];
    /**
     * Holds the backward prediction when both directions are used; block1 is then their average.
     */
    private int[] block2 = new int[384];
    /**
     * Raster order. It must be all zero when a block starts, because decodeBlock writes only the
     * coefficients it reads and clears all 64 afterwards.
     */
    private int[] coefficients = new int[64];
    /**
     * Row-pass results of the IDCT, with two more fraction bits than the final samples.
     */
    private int[] rows = new int[64];

    /**
     * Two buffers, filled by turns, so the frame that getFrame last returned is not the one being
     * converted.
     */
    private int[][] rgbFrames;
    private int[] frame;
    /**
     * Frames output so far; its parity picks the buffer and its count fixes the display time.
     */
    private int shown;
    /**
     * Wall-clock milliseconds at which frame 0 was shown.
     */
    private long startTime;

    MPGVideoDecoder(BitStream stream) {
        this.stream = stream;
    }

    /**
     * Synchronized with the block in output, so a caller sees a fully converted frame.
     */
    synchronized int[] getFrame() {
        return frame;
    }

    /**
     * Each branch reads the next start code itself, and decodePicture returns the one that ended
     * the picture, so no start code is lost between steps.
     */
    public void run() {
        try {
            int code = nextStartCode();
            // -1 from nextStartCode means the stream has no start code left.
            while (code >= 0 && code != SEQUENCE_END) {
                if (code == SEQUENCE_HEADER) {
                    readSequenceHeader();
                    code = nextStartCode();
                } else if (code == PICTURE) {
                    code = decodePicture();
                } else {
                    code = nextStartCode();
                }
            }
        } catch (RuntimeException ex) {
            // Any runtime failure while decoding ends the loop, and the pending picture below is
            // still shown.
            System.out.println(ex.toString());
        }
        // The last reference picture is shown at the end of the stream
        if (pending) {
            output(refNew);
        }
    }

    // Returns the byte of the next start code, or -1 when the stream has none left
    private int nextStartCode() {
        // Example: the bytes 00 00 01 B3 read as 0x000001B3, so 0xB3 is returned.
        stream.goToNextStartCode();
        int code = stream.readBits(32);
        return (code >>> 8) == 1 ? code & 0xFF : -1;
    }

    private void readSequenceHeader() {
        int w = stream.readBits(12);
        int h = stream.readBits(12);
        stream.readBits(4); // pel_aspect_ratio
        // picture_rate selects the frame period, for example 3 gives 40000 microseconds, which is
        // 25 frames a second.
        framePeriod = FRAME_PERIOD[stream.readBits(4)];
        stream.readBits(30); // bit_rate, marker_bit, vbv_buffer_size, constrained_parameters_flag
        // load_intra_quantizer_matrix: the 64 values arrive in zigzag order and are stored in
        // raster order.
        boolean load = stream.readBits(1) == 1;
        for (int i = 0; i < 64; i++) {
            intraMatrix[ZIGZAG[i]] = load ? stream.readBits(8) : DEFAULT_INTRA_MATRIX[ZIGZAG[i]];
        }
        load = stream.readBits(1) == 1;
        for (int i = 0; i < 64; i++) {
            // Without a loaded matrix every non-intra weight is 16.
            nonIntraMatrix[ZIGZAG[i]] = load ? stream.readBits(8) : 16;
        }
        // The matrices and the rate above are refreshed by every header, but same-size sequences
        // keep their pictures.
        if (w == width && h == height) {
            return;
        }
        // Example: 64x48 gives 4 by 3 macroblocks.
        mbWidth = (w + 15) >> 4;
        int mbHeight = (h + 15) >> 4;
        // Example: yStride 65 and uvStride 33 for 4 macroblocks.
        yStride = (mbWidth << 4) + 1;
        uvStride = (mbWidth << 3) + 1;
        refOld = newPicture(mbHeight);
        refNew = newPicture(mbHeight);
        bPicture = newPicture(mbHeight);
        // The last two arguments are each stride less one macroblock width, 16 luma or 8 chroma
        // samples.
        forward.init(yStride, uvStride, yStride - 16, uvStride - 8);
        backward.init(yStride, uvStride, yStride - 16, uvStride - 8);
        // Sized to the display size, not the padded planes; output reads only width by height
        // samples.
        rgbFrames = new int[2][w * h];
        width = w;
        height = h;
    }

    private int[][] newPicture(int mbHeight) {
        // Each plane gets the spare row too. Example: 3 macroblock rows give 25 * 33 chroma and 49
        // * 65 luma values.
        int uvSize = uvStride * ((mbHeight << 3) + 1);
        return new int[][] {new int[yStride * ((mbHeight << 4) + 1)], new int[uvSize],
                new int[uvSize]};
    }

    // Decodes one picture and returns the start code that follows it
    private int decodePicture() {
        stream.readBits(10); // temporal_reference
        pictureType = stream.readBits(3);
        stream.readBits(16); // vbv_delay
        // P pictures carry only the forward f_code, and B pictures carry both.
        if (pictureType != I_TYPE) {
            forwardRSize = readFCode(forward);
            if (pictureType == B_TYPE) {
                backwardRSize = readFCode(backward);
            }
        }
        // A B picture is shown as soon as it is decoded, between the two references it uses.
        if (pictureType == B_TYPE) {
            current = bPicture;
        } else {
            // The newer reference becomes the forward one and is shown now
            int[][] previous = refNew;
            // The swap reuses the older buffer as the new target. For I0 P3 B1 B2 P6, I0 is shown
            // when P3 starts, B1 and B2 as decoded, and P3 when P6 starts.
            refNew = refOld;
            refOld = previous;
            if (pending) {
                output(refOld);
            }
            current = refNew;
            pending = true;
        }
        int code = nextStartCode();
        // User data and extensions after the picture header are skipped.
        while (code == USER_DATA || code == EXTENSION) {
            code = nextStartCode();
        }
        // Any code outside 0x01..0xAF ends the picture and goes back to run.
        while (code > PICTURE && code <= LAST_SLICE) {
            decodeSlice(code);
            code = nextStartCode();
        }
        if (pictureType == B_TYPE) {
            output(current);
        }
        return code;
    }

    // Reads full_pel_*_vector and *_f_code and returns the r_size
    private int readFCode(MPGVideoDecoderData vectors) {
        // full_pel_vector flag, then the 3-bit f_code.
        boolean fullPel = stream.readBits(1) == 1;
        int fCode = stream.readBits(3);
        // f = 2^(f_code - 1): f_code 1 gives f 1 and r_size 0, so no residual bits; f_code 3 gives
        // f 4 and r_size 2.
        vectors.set_pic_data(1 << (fCode - 1), fullPel);
        return fCode - 1;
    }

    private void decodeSlice(int verticalPosition) {
        // Vector and DC predictors restart at every slice.
        forward.reset_prev();
        backward.reset_prev();
        resetDcPredictors();
        quantScale = stream.readBits(5);
        // extra_bit_slice: every 1 bit is followed by a byte to drop.
        while (stream.readBits(1) == 1) {
            stream.readBits(8); // extra_information_slice
        }
        // Starts one before the slice's first macroblock. Example: slice 2 with mbWidth 4 gives 3,
        // and an increment of 1 lands on row 1, column 0.
        int address = (verticalPosition - 1) * mbWidth - 1;
        boolean first = true;
        // Macroblocks run until the 23 zero bits that start the next start code
        while (!stream.compareBits(0, 23)) {
            int increment = 0;
            int code = readCode(ADDRESS_INCREMENT);
            // 34 is stuffing and adds nothing; each escape (35) adds 33. Example: escape, escape,
            // then 5 gives 71.
            while (code > 33) {
                if (code == 35) {
                    increment += 33;
                }
                code = readCode(ADDRESS_INCREMENT);
            }
            increment += code;
            // The first increment only places the slice, while later gaps are skipped macroblocks.
            // Example: address 4 and increment 3 skip 5 and 6, then decode 7.
            if (!first) {
                for (int skipped = address + 1; skipped < address + increment; skipped++) {
                    skipMacroblock(skipped / mbWidth, skipped % mbWidth);
                }
            }
            first = false;
            address += increment;
            decodeMacroblock(address / mbWidth, address % mbWidth);
        }
    }

    private void skipMacroblock(int row, int col) {
        // A skipped macroblock is non-intra, so the DC predictors restart.
        resetDcPredictors();
        if (pictureType == P_TYPE) {
            // A skipped P macroblock copies the same place from refOld with a zero vector, and the
            // predictor is reset.
            forward.copy_unchanged(row, col, refOld, current);
            forward.reset_prev();
        } else {
            // A skipped B macroblock keeps the prediction and vectors of the one before it
            predict(row, col, lastType);
        }
    }

    private void decodeMacroblock(int row, int col) {
        // The tree depends on the picture type, and the leaf is a set of the flags above.
        int type = readCode(pictureType == I_TYPE ? I_TYPES
                : (pictureType == P_TYPE ? P_TYPES : B_TYPES));
        if ((type & QUANT) != 0) {
            // The new quantiser_scale stays for the rest of the slice.
            quantScale = stream.readBits(5);
        }
        boolean intra = (type & INTRA) != 0;
        // Intra macroblocks reset the vector predictors; non-intra ones reset the DC predictors.
        if (intra) {
            forward.reset_prev();
            backward.reset_prev();
        } else {
            resetDcPredictors();
            if ((type & FORWARD) != 0) {
                readMotionVector(forward, forwardRSize);
            } else if (pictureType == P_TYPE) {
                // A P macroblock without a vector is predicted from the same place
                forward.reset_prev();
                forward.compute_motion_vector(0, 0, 0, 0);
                // With FORWARD set, the prediction below fetches from refOld like any forward
                // macroblock.
                type |= FORWARD;
            }
            if ((type & BACKWARD) != 0) {
                readMotionVector(backward, backwardRSize);
            }
            // Intra macroblocks leave lastType unchanged.
            lastType = type;
        }
        // Intra means all six blocks (63 = 111111). Non-intra without PATTERN has none. Example:
        // 60 = 111100 codes only the four luma blocks.
        int pattern = (type & PATTERN) != 0 ? readCode(CODED_BLOCK_PATTERN) : (intra ? 63 : 0);
        // Without coded blocks the prediction goes straight into the picture, not through block1.
        if (pattern == 0) {
            predict(row, col, type);
            return;
        }
        // Intra types have neither direction flag, so no prediction is fetched; all six blocks are
        // then coded and overwrite block1.
        if ((type & FORWARD) != 0) {
            forward.get_area(row, col, refOld, block1);
        }
        if ((type & BACKWARD) != 0) {
            // Backward-only goes into block1; with both directions block2 is used and then
            // averaged down, for example 100 and 103 give 101.
            backward.get_area(row, col, refNew, (type & FORWARD) != 0 ? block2 : block1);
            if ((type & FORWARD) != 0) {
                for (int i = 0; i < 384; i++) {
                    block1[i] = (block1[i] + block2[i]) >> 1;
                }
            }
        }
        for (int b = 0; b < 6; b++) {
            // 32 >> b tests bit 32 for block 0 down to bit 1 for block 5; uncoded blocks keep the
            // prediction.
            if ((pattern & (32 >> b)) != 0) {
                decodeBlock(b, intra);
            }
        }
        // Writes all 384 values of block1 into current at this macroblock.
        forward.put_area(row, col, block1, current);
    }

    // Motion-compensates a macroblock without coded blocks straight into the picture
    private void predict(int row, int col, int type) {
        // Only B pictures reach here without FORWARD, since P macroblocks always have it by now.
        if ((type & FORWARD) == 0) {
            backward.copy_area(row, col, refNew, current);
        } else if ((type & BACKWARD) == 0) {
            forward.copy_area(row, col, refOld, current);
        } else {
            forward.get_area(row, col, refOld, block1);
            backward.get_area(row, col, refNew, block2);
            // The two-array put_area receives both predictions.
            forward.put_area(row, col, block1, block2, current);
        }
    }

    private void readMotionVector(MPGVideoDecoderData vectors, int rSize) {
        int horizontal = readCode(MOTION_CODE);
        // Residual bits are read only when r_size > 0 and motion_code is nonzero. Example: with
        // r_size 1 a code of 3 reads one bit, and a code of 0 reads none.
        int horizontalR = (rSize > 0 && horizontal != 0) ? stream.readBits(rSize) : 0;
        int vertical = readCode(MOTION_CODE);
        int verticalR = (rSize > 0 && vertical != 0) ? stream.readBits(rSize) : 0;
        vectors.compute_motion_vector(horizontal, vertical, horizontalR, verticalR);
    }

    private void resetDcPredictors() {
        // 1024 is 128 << 3, mid grey in the units dcPast uses.
        dcPast[0] = dcPast[1] = dcPast[2] = 1024;
    }

    // Decodes block b (0 to 3 luma, 4 Cb, 5 Cr) and writes it, or adds it to the prediction,
    // in block1
    private void decodeBlock(int b, boolean intra) {
        int[] matrix = intra ? intraMatrix : nonIntraMatrix;
        int n = 0;
        if (intra) {
            // Blocks 0 to 3 use plane 0; block 4 uses 1 (Cb) and block 5 uses 2 (Cr).
            int plane = b < 4 ? 0 : b - 3;
            int size = readCode(b < 4 ? DC_LUMA_SIZE : DC_CHROMA_SIZE);
            if (size > 0) {
                int differential = stream.readBits(size);
                // A leading 0 bit means a negative value. Example: size 3 and bits 010 give 2 - 7
                // = -5, while 110 gives +6.
                if ((differential & (1 << (size - 1))) == 0) {
                    differential -= (1 << size) - 1;
                }
                // The intra DC step is 8. Example: +6 raises the predictor by 48.
                dcPast[plane] += differential << 3;
            }
            // The DC bypasses the matrix, and n = 1 starts the AC scan at the next position.
            coefficients[0] = dcPast[plane];
            n = 1;
        }
        while (true) {
            int code;
            // Only the first coefficient of a non-intra block can start with a 1; in the table 10
            // would be end_of_block, which cannot come first.
            if (n == 0 && stream.compareBits(1, 1)) {
                // dct_coeff_first: a lone 1 is run 0, level 1
                stream.readBits(1);
                code = 1;
            } else {
                code = readCode(DCT_COEFFICIENT);
            }
            // 0 is end_of_block (0,0).
            if (code == 0) {
                break;
            }
            int run = code >> 8;
            int level = code & 0xFF;
            // Escape: 6-bit run and 8-bit level. 0 is followed by 8 bits meaning 128..255, 128 by
            // 8 bits meaning -256..-129, and above 128 is -127..-1. Example: 0xFF gives -1.
            if (run == 63) {
                run = stream.readBits(6);
                level = stream.readBits(8);
                if (level == 0) {
                    level = stream.readBits(8);
                } else if (level == 128) {
                    level = stream.readBits(8) - 256;
                } else if (level > 128) {
                    level -= 256;
                }
            } else if (stream.readBits(1) == 1) {
                level = -level;
            }
            n += run;
            // The run skips zero coefficients in scan order before this one.
            int position = ZIGZAG[n++];
            int value;
            if (intra) {
                // Example: level 2, scale 4 and weight 16 give 16, which the step below makes 15.
                value = level * quantScale * matrix[position] / 8;
            } else {
                // Division truncates toward zero, so signs are symmetric. Example: level 1, scale
                // 4 and weight 16 give 3 * 64 / 16 = 12, which becomes 11.
                value = (2 * level + (level > 0 ? 1 : -1)) * quantScale * matrix[position] / 16;
            }
            // Oddification, then the clamp to 12 bits
            if ((value & 1) == 0 && value != 0) {
                // Even nonzero values move one step toward zero, so -12 becomes -11.
                value -= value > 0 ? 1 : -1;
            }
            coefficients[position] = value > 2047 ? 2047 : (value < -2048 ? -2048 : value);
        }

        // Inverse DCT: rows into rows[] with 2 extra bits, then columns into block1
        for (int i = 0; i < 64; i++) {
            // Row pass: i & ~7 is 8 * row and i & 7 the output column x. The table entries are
            // 8192 times the 1-D factors, so >> 11 leaves 4 times the result.
            int sum = 0;
            int v = i & ~7;
            for (int u = 0; u < 8; u++) {
                sum += IDCT_MATRIX[((i & 7) << 3) + u] * coefficients[v + u];
            }
            rows[i] = (sum + 1024) >> 11;
        }
        // block1 is 24 rows of 16: luma 16x16 first, then Cb in columns 0..7 and Cr in 8..15.
        // Example: block 3 starts at 136 (row 8, column 8) and block 5 at 264.
        int offset = b < 4 ? ((b & 2) << 6) + ((b & 1) << 3) : 256 + ((b - 4) << 3);
        for (int i = 0; i < 64; i++) {
            int sum = 0;
            for (int v = 0; v < 8; v++) {
                // Column pass: i & ~7 is 8 * output row y, and v runs down the rows. The scale
                // 8192 * 4 is removed by >> 15 with rounding.
                sum += IDCT_MATRIX[(i & ~7) + v] * rows[(v << 3) + (i & 7)];
            }
            int index = offset + ((i >> 3) << 4) + (i & 7);
            // Intra writes the value and non-intra adds it to the prediction. Example: an intra
            // block with only DC 1024 gives 128 at every sample.
            int sample = ((sum + 16384) >> 15) + (intra ? 0 : block1[index]);
            block1[index] = sample < 0 ? 0 : (sample > 255 ? 255 : sample);
            // Each coefficient is cleared here, after the row pass has used them all.
            coefficients[i] = 0;
        }
    }

    // Converts a picture to 0xRRGGBB (ITU-R BT.601 ranges) and shows it when its time has come
    private void output(int[][] picture) {
        int[] rgb = rgbFrames[shown & 1];
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Chroma has half the resolution both ways, so four pixels share one Cb, Cr pair.
                int chroma = (y >> 1) * uvStride + (x >> 1);
                // The factors are 16.16 fixed point: 76309 is 1.164, 104597 is 1.596, 25675 is
                // 0.392, 53279 is 0.813 and 132201 is 2.017. Example: Y 235 with neutral chroma
                // gives 255.
                int luma = (picture[0][y * yStride + x] - 16) * 76309;
                int cb = picture[1][chroma] - 128;
                int cr = picture[2][chroma] - 128;
                rgb[index++] = (toByte(luma + 104597 * cr) << 16)
                        | (toByte(luma - 25675 * cb - 53279 * cr) << 8) | toByte(luma + 132201 * cb);
            }
        }
        long now = System.currentTimeMillis();
        if (shown == 0) {
            startTime = now;
        }
        // Frame k is due k * framePeriod / 1000 ms after frame 0. Example: 3 * 41708 gives 125 ms.
        // A late frame is shown at once, and later ones keep their own times.
        long wait = startTime + (long) shown * framePeriod / 1000 - now;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
            }
        }
        // Same lock as getFrame, so the reference is handed over whole.
        synchronized (this) {
            frame = rgb;
        }
        shown++;
    }

    // Scales a 16.16 value down and clamps it to 0..255
    private static int toByte(int value) {
        // Adding 32768 rounds to the nearest integer before the 16 fraction bits go.
        value = (value + 32768) >> 16;
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private int readCode(int[] tree) {
        int entry = 0;
        do {
            // Slot 2n + bit of node n holds either the next inner node or a leaf. Example for
            // I_TYPES: bits 0, 1 go from tree[0] = 1 to tree[3] = LEAF + 17, giving 17.
            entry = tree[(entry << 1) + stream.readBits(1)];
        } while (entry > 0 && entry < LEAF >> 1);
        return entry - LEAF;
    }

    // Builds a decoding tree from "code:value" pairs; a value "run,level" is kept as
    // run << 8 | level
    private static int[] buildTree(String table) {
        // Each inner node takes two slots and comes from at least one code character, so twice the
        // text length always has room.
        int[] tree = new int[2 * table.length()];
        int nodes = 1;
        int start = 0;
        while (start < table.length()) {
            int colon = table.indexOf(':', start);
            // The last pair has no space after it and runs to the end of the text.
            int end = table.indexOf(' ', colon);
            if (end < 0) {
                end = table.length();
            }
            String text = table.substring(colon + 1, end);
            int comma = text.indexOf(',');
            int value = comma < 0 ? Integer.parseInt(text)
                    : (Integer.parseInt(text.substring(0, comma)) << 8)
                    | Integer.parseInt(text.substring(comma + 1));
            int node = 0;
            for (int i = start; i < colon; i++) {
                // Node 0 is the root, and new inner nodes are numbered from 1, so 0 in a slot
                // means empty.
                int slot = (node << 1) + table.charAt(i) - '0';
                // The last bit of a code stores the leaf; earlier bits walk or create inner nodes.
                if (i == colon - 1) {
                    tree[slot] = LEAF + value;
                } else {
                    // Codes that share a prefix share its inner nodes.
                    if (tree[slot] == 0) {
                        tree[slot] = nodes++;
                    }
                    node = tree[slot];
                }
            }
            start = end + 1;
        }
        return tree;
    }
}
