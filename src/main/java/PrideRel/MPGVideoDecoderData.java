/*
 * Builds motion-compensated predictions for 16x16 macroblocks and their two 8x8 chroma blocks from
 * a set of sample planes. compute_motion_vector decodes each vector component against the previous
 * one through predictMvComponent, which uses the scale and wrap limits from set_pic_data. It
 * stores whole-sample offsets and half-sample flags that get_area and copy_area read, so a vector
 * must be computed before either runs for a macroblock. get_area packs a prediction into a flat
 * 384-value block that either put_area writes back into planes; the two-input form averages two
 * such blocks. copy_area writes the prediction straight into output planes, and copy_unchanged
 * copies the co-located block with no displacement, using only the geometry from init.
 */
package PrideRel;

/**
 * Motion-compensation state: the last decoded vector components, the offsets and half-sample flags
 * derived from the current vector, and the plane strides. Plane 0 is luma at 16x16 per macroblock.
 * Planes 1 and 2 are chroma at 8x8 per macroblock, so every chroma position is the luma one
 * halved. Every block method takes the macroblock row first and its column second.
 */
public class MPGVideoDecoderData {

    /**
     * Prediction bases for the next compute_motion_vector call. They hold the wrapped component
     * before any full-sample doubling, and reset_prev zeroes both.
     */
    private int prevX;
    private int prevY;
    /**
     * Last decoded components, in half-sample units once compute_motion_vector has run. The block
     * methods never read these directly; they use only the offsets and flags derived from them.
     */
    private int mvX;
    private int mvY;
    /**
     * Whole-sample luma displacement. The column offset is added to mbCol*16 and the row offset to
     * mbRow*16, and an arithmetic shift makes negative values round toward minus infinity.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The two luma half flags choose one of four read paths: plain copy, average with the next
     * row, average with the next column, or average of four neighbours.
     */
    private boolean halfX = false;
    private boolean halfY = false;
    /**
     * Chroma displacement, added to mbCol*8 and mbRow*8. It is taken from the halved vector, so it
     * can differ from half the luma offset for negative vectors.
     */
    private int chromaOffsetX;
    private int chromaOffsetY;
    /**
     * Chroma half flags are set independently of the luma ones, so chroma can take an
     * interpolating path while luma copies whole samples.
     */
    private boolean chromaHalfX = false;
    private boolean chromaHalfY = false;
    /**
     * Multiplier for each unit of |mv| beyond the first in predictMvComponent. At 1, the residual
     * is ignored and the step is mv itself.
     */
    private int vectorScale;
    /**
     * Inclusive bounds for a decoded component. predictMvComponent brings a result back inside
     * them with at most one wrap.
     */
    private int lowerLimit;
    private int upperLimit;
    /**
     * Amount added to or subtracted from a decoded component that leaves the range. It equals
     * upperLimit - lowerLimit + 1.
     */
    private int wrapSpan;
    /**
     * Vectors are in whole samples, and doubled into half-sample units, until set_pic_data clears
     * this flag.
     */
    private boolean fullPel = true;
    /**
     * Distance between vertically adjacent samples in plane 0. uvStride serves planes 1 and 2
     * together, because both chroma planes are indexed with the same value.
     */
    private int yStride;
    private int uvStride;
    /**
     * Added after the interpolating paths have stepped 16 luma samples along a row, so their row
     * step is 16 + yAdvance. Matching the copy paths, which step by yStride, takes yAdvance equal
     * to yStride - 16. uvAdvance plays the same part for 8-sample chroma rows against uvStride.
     */
    private int yAdvance;
    private int uvAdvance;

    /**
     * Must run before any block method, since every index those methods build comes from these
     * four values, which start at zero. Nothing here checks that the strides and advances agree
     * with each other.
     */
    public void init(int requestedYStride, int requestedUvStride, int requestedYAdvance,
                     int requestedUvAdvance) {
        yStride = requestedYStride;
        uvStride = requestedUvStride;
        yAdvance = requestedYAdvance;
        uvAdvance = requestedUvAdvance;
    }

    /**
     * The wrap range scales with vectorScale. Components are kept in
     * [-16*vectorScale, 16*vectorScale - 1], and one wrap moves a value by 32*vectorScale. For
     * vectorScale 2 that is [-32, 31] with a span of 64.
     */
    public void set_pic_data(int requestedVectorScale, boolean requestFullPel) {
        // Must run before compute_motion_vector for a picture. Until then vectorScale, wrapSpan
        // and both limits keep their zero defaults, so no wrap could move a value.
        vectorScale = requestedVectorScale;
        fullPel = requestFullPel;
        // A shift by 5 multiplies by 32, so vectorScale 1 gives a span of 32 and a range of [-16,
        // 15].
        wrapSpan = requestedVectorScale << 5;
        // The upper limit is one below +16*vectorScale, so the range holds exactly wrapSpan values
        // and a wrapped value lands inside it.
        upperLimit = (requestedVectorScale << 4) - 1;
        lowerLimit = -(requestedVectorScale << 4);
    }

    /**
     * The next vector is decoded relative to (0, 0). mvX, mvY and the derived offsets and flags
     * keep their last values until compute_motion_vector runs again.
     */
    public void reset_prev() {
        prevX = prevY = 0;
    }

    // Decodes one motion vector component relative to the previous one and wraps it into range
    private int predictMvComponent(int mv, int previous, int residual) {
        // With the flag at zero there are two cases. If vectorScale is 1 or mv is 0, the result is
        // previous + mv and residual is ignored. Otherwise the step is 1 + vectorScale*(|mv| - 1)
        // + residual, with the sign of mv. Example: vectorScale 4, mv -3, residual 2, previous 10
        // gives a step of 1 + 4*2 + 2 = 11, so the result is 10 - 11 = -1.
        int flag = MPGController.controlFlag;
        // range starts as vectorScale. On the direct path it is overwritten with mv, so the step
        // there is mv itself.
        int range = vectorScale;
        int result;
        // The labelled blocks route the cases. Leaving direct reaches the scaled magnitude,
        // leaving scaled skips that formula, and leaving computed skips all later arithmetic and
        // goes to the wrap.
        computed: {
            int magnitude;
            int step;
            scaled: {
                direct: {
                    if (flag == 0) {
                        if (range != 1) {
                            magnitude = mv;
                            if (flag != 0) {
                                break scaled;
                            }
                            if (magnitude != 0) {
                                break direct;
                            }
                        }
                        // Reached for vectorScale 1 or mv 0; in both cases the step equals mv.
                        // With vectorScale 1, mv -2 and previous 5, the result is 3 before
                        // wrapping.
                        range = mv;
                    }
                    step = range;
                    if (flag == 0) {
                        result = previous + step;
                        break computed;
                    }
                }
                // |mv| of 1 maps to 1 for any vectorScale, and each further unit of |mv| adds
                // vectorScale. The residual is added after this scaling.
                magnitude = 1 + vectorScale * (Math.abs(mv) - 1);
            }
            // The residual is added before the sign of mv is applied, so it always widens the step
            // away from zero. With vectorScale 2, mv 2 and residual 1: 1 + 2 + 1 = 4, and with mv
            // -2 the step is -4.
            step = magnitude + residual;
            result = mv;
            if (flag == 0) {
                if (result < 0) {
                    step = -step;
                }
                result = previous + step;
            }
        }
        // Only one correction by wrapSpan is made. A result is brought into range only if it lies
        // within one span of the limits. Example with vectorScale 4 (range [-64, 63], span 128):
        // previous 60, mv 2, residual 3 gives 60 + 8 = 68, which wraps to -60.
        int wrapped = result;
        int value = wrapped;
        int limit = upperLimit;
        // A result above upperLimit is lowered once and returned at once, so the lower-bound test
        // only sees results not above upperLimit.
        if (flag == 0) {
            if (value > limit) {
                wrapped -= wrapSpan;
                if (flag == 0) {
                    return wrapped;
                }
            }
            value = wrapped;
            if (flag != 0) {
                return value;
            }
            limit = lowerLimit;
        }
        // Example with vectorScale 1, range [-16, 15] and span 32: previous -14 and mv -4 give
        // -18, which is below -16 and becomes 14.
        if (value < limit) {
            wrapped += wrapSpan;
        }
        value = wrapped;
        return value;
    }

    /**
     * Decodes both components and derives the block offsets from them. prevX and prevY take the
     * value before doubling, so the next prediction stays in the units the deltas are read in.
     * After any doubling, mvX and mvY are in half-sample units. Bit 0 is the luma half flag, and
     * the arithmetic shift gives the whole-sample offset, rounding down. Chroma first halves the
     * vector toward zero, as the standard does, then takes its offset and half flag from that in
     * the same way. Example: mvX 5 gives luma offset 2 with a half step and chroma offset 1 without
     * one. mvX -3 gives luma offset -2 with a half step (-1.5) and chroma offset -1 with a half
     * step (-0.5).
     */
    public void compute_motion_vector(int motionCodeX, int motionCodeY, int residualX,
                                      int residualY) {
        prevX = mvX = predictMvComponent(motionCodeX, prevX, residualX);
        if (fullPel) {
            // Doubling clears bit 0, so halfX is always false when fullPel is true. Only the
            // chroma half flag can then be set, from the undoubled value's bit 0.
            mvX <<= 1;
        }

        // The vertical component uses only prevY and motionCodeY, so X and Y prediction never mix.
        prevY = mvY = predictMvComponent(motionCodeY, prevY, residualY);
        if (fullPel) {
            mvY <<= 1;
        }

        // With fullPel set, the offsets equal the undoubled components: a decoded 3 is doubled to
        // 6, giving offset 3 and halfX false.
        offsetX = mvX >> 1;
        offsetY = mvY >> 1;
        halfX = (mvX & 1) != 0;
        halfY = (mvY & 1) != 0;
        // Division truncates toward zero before the shift floors, which matters for odd negative
        // vectors. mvX -5 gives -2, so the chroma offset is -1 with no half step. Shifting -5
        // right once would have given -3, that is -1.5.
        chromaOffsetX = (mvX / 2) >> 1;
        chromaOffsetY = (mvY / 2) >> 1;
        chromaHalfX = ((mvX / 2) & 1) != 0;
        chromaHalfY = ((mvY / 2) & 1) != 0;
    }

    /**
     * Reads the displaced macroblock from the planes in dst and packs it into out. out gets 256
     * luma values row by row, then 8 chroma rows of 8 plane-1 values followed by 8 plane-2 values,
     * 384 in all. When a half flag is set, the area read reaches one sample beyond the block to
     * the right or below.
     */
    public void get_area(int mbRow, int mbCol, int[][] dst, int[] out) {
        // The flag is read once into a local. Every branch below tests that copy, and the paths
        // these comments describe are the ones a zero value takes.
        int flag = MPGController.controlFlag;
        // offsetY shifts the row and offsetX the column.
        int lumaRow = (mbRow << 4) + offsetY;
        int lumaCol = (mbCol << 4) + offsetX;
        // outIndex runs through both luma and chroma without a reset, so chroma output starts at
        // index 256.
        int outIndex = 0;
        // halfX is tested first. The plain row copy runs only when both luma flags are false.
        int branch = halfX ? 1 : 0;
        int src0;
        luma: {
            if (flag == 0) {
                if (branch == 0) {
                    branch = halfY ? 1 : 0;
                    if (flag == 0) {
                        if (branch == 0) {
                            // non xhalf, non yhalf
                            src0 = yStride * lumaRow + lumaCol;
                            int rowCount = 0;
                            // checkRow alternates between testing the row count and handling one
                            // row. Starting at 1 makes the count test come first, so exactly 16
                            // rows are handled.
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            while (true) {
                                if (checkRow != 0) {
                                    if (rowCount >= 16) {
                                        break luma;
                                    }
                                    checkRow = 0;
                                } else {
                                    // Each pass copies 16 whole samples and moves the source down
                                    // by a full stride, while out packs the rows 16 apart with no
                                    // gap.
                                    System.arraycopy(dst[0], src0, out, outIndex, 16);
                                    src0 += yStride;
                                    outIndex += 16;
                                    rowCount++;
                                    checkRow = 1;
                                }
                            }
                        }
                        // The plain copy has already left through break luma, so this runs only
                        // for halfX false with halfY true. That value steers into the vertical
                        // path below.
                        branch = halfX ? 1 : 0;
                    }
                } else {
                    // With halfX true, the vertical-only test below is passed over, leading to the
                    // horizontal or four-neighbour path.
                    branch = halfX ? 1 : 0;
                }
            }
            interpolate: {
                notVertical: {
                    if (flag == 0) {
                        if (branch == 0) {
                            branch = halfY ? 1 : 0;
                            if (flag != 0) {
                                break notVertical;
                            }
                            if (branch != 0) {
                                // non xhalf, yhalf
                                src0 = yStride * lumaRow + lumaCol;
                                // src1 is the same column one row lower. Each output is the mean
                                // of a sample and the one below it, rounded down, so 9 and 10 give
                                // 9.
                                int src1 = yStride * (lumaRow + 1) + lumaCol;
                                int rowCount = 0;
                                int checkRow;
                                if (flag != 0) {
                                    checkRow = 0;
                                } else {
                                    checkRow = 1;
                                }
                                verticalRows: while (true) {
                                    if (checkRow == 0) {
                                        int colCount = 0;
                                        int checkCol;
                                        if (flag != 0) {
                                            checkCol = 0;
                                        } else {
                                            checkCol = 1;
                                        }
                                        while (true) {
                                            if (checkCol != 0) {
                                                if (colCount < 16) {
                                                    checkCol = 0;
                                                    continue;
                                                }
                                                // Each pointer has moved 16 columns across the row,
                                                // so adding yAdvance completes the step to the next
                                                // row.
                                                src0 += yAdvance;
                                                src1 += yAdvance;
                                                if (flag == 0) {
                                                    rowCount++;
                                                    checkRow = 1;
                                                    continue verticalRows;
                                                }
                                            } else {
                                                out[outIndex++] = (dst[0][src0++] + dst[0][src1++]) >> 1;
                                            }
                                            colCount++;
                                            checkCol = 1;
                                        }
                                    }
                                    if (rowCount >= 16) {
                                        break luma;
                                    }
                                    checkRow = 0;
                                }
                            }
                        }
                        branch = halfX ? 1 : 0;
                        if (flag != 0) {
                            break interpolate;
                        }
                    }
                }
                if (branch != 0) {
                    branch = halfY ? 1 : 0;
                    if (flag == 0) {
                        if (branch == 0) {
                            // xhalf, non yhalf
                            src0 = yStride * lumaRow + lumaCol;
                            // src1 is one column to the right, so sample (r, c) becomes the mean
                            // of (r, c) and (r, c + 1).
                            int src1 = yStride * lumaRow + lumaCol + 1;
                            int rowCount = 0;
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            horizontalRows: while (true) {
                                if (checkRow == 0) {
                                    int colCount = 0;
                                    int checkCol;
                                    if (flag != 0) {
                                        checkCol = 0;
                                    } else {
                                        checkCol = 1;
                                    }
                                    while (true) {
                                        if (checkCol != 0) {
                                            if (colCount < 16) {
                                                checkCol = 0;
                                                continue;
                                            }
                                            src0 += yAdvance;
                                            src1 += yAdvance;
                                            if (flag == 0) {
                                                rowCount++;
                                                checkRow = 1;
                                                continue horizontalRows;
                                            }
                                        } else {
                                            out[outIndex++] = (dst[0][src0++] + dst[0][src1++]) >> 1;
                                        }
                                        colCount++;
                                        checkCol = 1;
                                    }
                                }
                                if (rowCount >= 16) {
                                    break luma;
                                }
                                checkRow = 0;
                            }
                        }
                        // Reached with both luma flags set. branch now carries the base index into
                        // the four-neighbour loop, where it becomes src0.
                        branch = yStride * lumaRow + lumaCol;
                    }
                } else {
                    branch = yStride * lumaRow + lumaCol;
                }
            }
            // xhalf, yhalf: average of four neighbours
            src0 = branch;
            // src1 is the sample below the base, src2 the one to its right and src3 the diagonal.
            // All four move together through each row.
            int src1 = yStride * (lumaRow + 1) + lumaCol;
            int src2 = yStride * lumaRow + lumaCol + 1;
            int src3 = yStride * (lumaRow + 1) + lumaCol + 1;
            int rowCount = 0;
            int checkRow;
            if (flag != 0) {
                checkRow = 0;
            } else {
                checkRow = 1;
            }
            bothRows: while (true) {
                if (checkRow == 0) {
                    int colCount = 0;
                    int checkCol;
                    if (flag != 0) {
                        checkCol = 0;
                    } else {
                        checkCol = 1;
                    }
                    while (true) {
                        if (checkCol != 0) {
                            if (colCount < 16) {
                                checkCol = 0;
                                continue;
                            }
                            src0 += yAdvance;
                            src1 += yAdvance;
                            src2 += yAdvance;
                            src3 += yAdvance;
                            if (flag == 0) {
                                rowCount++;
                                checkRow = 1;
                                continue bothRows;
                            }
                        } else {
                            // The four samples are summed before the shift, so the mean rounds
                            // down: 10, 11, 12 and 13 sum to 46, which gives 11.
                            out[outIndex++] = (dst[0][src0++] + dst[0][src1++]
                                    + dst[0][src2++] + dst[0][src3++]) >> 2;
                        }
                        colCount++;
                        checkCol = 1;
                    }
                }
                if (rowCount >= 16) {
                    break;
                }
                checkRow = 0;
            }
        }

        // The chroma corner is the macroblock position times 8 plus the chroma offsets: mbRow 2
        // with chromaOffsetY -1 starts at chroma row 15.
        int chromaRow = (mbRow << 3) + chromaOffsetY;
        int chromaCol = (mbCol << 3) + chromaOffsetX;
        // Chroma picks its path from its own flags. A fullPel vector has halfX false, yet can
        // still set chromaHalfX and take an interpolating chroma path.
        int chromaBranch = chromaHalfX ? 1 : 0;
        if (flag == 0) {
            if (chromaBranch == 0) {
                chromaBranch = chromaHalfY ? 1 : 0;
                if (flag == 0) {
                    if (chromaBranch == 0) {
                        // non xhalf, non yhalf
                        int cSrc0 = uvStride * chromaRow + chromaCol;
                        int rowCount = 0;
                        int checkRow;
                        if (flag != 0) {
                            checkRow = 0;
                        } else {
                            checkRow = 1;
                        }
                        while (true) {
                            if (checkRow != 0) {
                                if (rowCount >= 8) {
                                    // This path ends the method with return after eight chroma
                                    // rows.
                                    return;
                                }
                                checkRow = 0;
                                continue;
                            }
                            // Planes 1 and 2 are read at one shared index, and each row appends 8
                            // values from each plane to out.
                            System.arraycopy(dst[1], cSrc0, out, outIndex, 8);
                            outIndex += 8;
                            System.arraycopy(dst[2], cSrc0, out, outIndex, 8);
                            outIndex += 8;
                            cSrc0 += uvStride;
                            rowCount++;
                            checkRow = 1;
                        }
                    }
                    chromaBranch = chromaHalfX ? 1 : 0;
                }
            } else {
                chromaBranch = chromaHalfX ? 1 : 0;
            }
        }
        chroma: {
            if (flag == 0) {
                if (chromaBranch == 0) {
                    chromaBranch = chromaHalfY ? 1 : 0;
                    if (flag == 0) {
                        if (chromaBranch != 0) {
                            // non xhalf, yhalf
                            int cSrc0 = uvStride * chromaRow + chromaCol;
                            int cSrc1 = uvStride * (chromaRow + 1) + chromaCol;
                            int rowCount = 0;
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            chromaVerticalRows: while (true) {
                                if (checkRow != 0) {
                                    if (rowCount >= 8) {
                                        return;
                                    }
                                    checkRow = 0;
                                    continue;
                                }
                                // vSrc0 and vSrc1 keep the row start, because the plane-1 pass
                                // moves cSrc0 and cSrc1 across the row before the plane-2 pass
                                // reads it.
                                int vSrc0 = cSrc0;
                                int vSrc1 = cSrc1;
                                int colCount = 0;
                                int checkCol;
                                if (flag != 0) {
                                    checkCol = 0;
                                } else {
                                    checkCol = 1;
                                }
                                while (true) {
                                    if (checkCol != 0) {
                                        if (colCount < 8) {
                                            checkCol = 0;
                                            continue;
                                        }
                                        int vCount = 0;
                                        if (flag == 0) {
                                            while (true) {
                                                if (vCount >= 8) {
                                                    // The plane-1 pass moved both pointers 8 columns, so
                                                    // uvAdvance finishes the step to the next chroma
                                                    // row. The plane-2 pointers are reloaded from these
                                                    // at the top of that row.
                                                    cSrc0 += uvAdvance;
                                                    cSrc1 += uvAdvance;
                                                    if (flag == 0) {
                                                        rowCount++;
                                                        checkRow = 1;
                                                        continue chromaVerticalRows;
                                                    }
                                                } else {
                                                    out[outIndex++] = (dst[2][vSrc0++] + dst[2][vSrc1++]) >> 1;
                                                }
                                                vCount++;
                                            }
                                        }
                                    } else {
                                        // Plane-1 values for the row go to out first, keeping the
                                        // same 8-then-8 order as the whole-sample chroma copy.
                                        out[outIndex++] = (dst[1][cSrc0++] + dst[1][cSrc1++]) >> 1;
                                    }
                                    colCount++;
                                    checkCol = 1;
                                }
                            }
                        }
                        chromaBranch = chromaHalfX ? 1 : 0;
                    }
                } else {
                    chromaBranch = chromaHalfX ? 1 : 0;
                }
                if (flag != 0) {
                    break chroma;
                }
            }
            if (chromaBranch != 0) {
                chromaBranch = chromaHalfY ? 1 : 0;
                if (flag == 0) {
                    if (chromaBranch == 0) {
                        // xhalf, non yhalf
                        int cSrc0 = uvStride * chromaRow + chromaCol;
                        // cSrc1 is one chroma column to the right of cSrc0, for the horizontal
                        // average.
                        int cSrc1 = uvStride * chromaRow + chromaCol + 1;
                        int rowCount = 0;
                        int checkRow;
                        if (flag != 0) {
                            checkRow = 0;
                        } else {
                            checkRow = 1;
                        }
                        chromaHorizontalRows: while (true) {
                            if (checkRow != 0) {
                                if (rowCount >= 8) {
                                    return;
                                }
                                checkRow = 0;
                                continue;
                            }
                            int vSrc0 = cSrc0;
                            int vSrc1 = cSrc1;
                            int colCount = 0;
                            int checkCol;
                            if (flag != 0) {
                                checkCol = 0;
                            } else {
                                checkCol = 1;
                            }
                            while (true) {
                                if (checkCol != 0) {
                                    if (colCount < 8) {
                                        checkCol = 0;
                                        continue;
                                    }
                                    int vCount = 0;
                                    if (flag == 0) {
                                        int checkV;
                                        if (flag != 0) {
                                            checkV = 0;
                                        } else {
                                            checkV = 1;
                                        }
                                        while (true) {
                                            if (checkV != 0) {
                                                if (vCount < 8) {
                                                    checkV = 0;
                                                    continue;
                                                }
                                                cSrc0 += uvAdvance;
                                                cSrc1 += uvAdvance;
                                                if (flag == 0) {
                                                    rowCount++;
                                                    checkRow = 1;
                                                    continue chromaHorizontalRows;
                                                }
                                            } else {
                                                // Plane-2 values are averaged from the saved
                                                // row-start positions, which the plane-1 pass did
                                                // not move.
                                                out[outIndex++] = (dst[2][vSrc0++] + dst[2][vSrc1++]) >> 1;
                                            }
                                            vCount++;
                                            checkV = 1;
                                        }
                                    }
                                } else {
                                    out[outIndex++] = (dst[1][cSrc0++] + dst[1][cSrc1++]) >> 1;
                                }
                                colCount++;
                                checkCol = 1;
                            }
                        }
                    }
                    // Both chroma flags are set. src0 takes the chroma base and chromaBranch the
                    // index one row lower, which the four-neighbour loop reads as cSrc1.
                    src0 = uvStride * chromaRow + chromaCol;
                    chromaBranch = uvStride * (chromaRow + 1) + chromaCol;
                }
            } else {
                src0 = uvStride * chromaRow + chromaCol;
                chromaBranch = uvStride * (chromaRow + 1) + chromaCol;
            }
        }
        // xhalf, yhalf: average of four neighbours
        int cSrc1 = chromaBranch;
        int cSrc2 = uvStride * chromaRow + chromaCol + 1;
        int cSrc3 = uvStride * (chromaRow + 1) + chromaCol + 1;
        int rowCount = 0;
        int checkRow;
        if (flag != 0) {
            checkRow = 0;
        } else {
            checkRow = 1;
        }
        chromaBothRows: while (true) {
            if (checkRow != 0) {
                if (rowCount >= 8) {
                    return;
                }
                checkRow = 0;
                continue;
            }
            // The four row-start copies let the plane-2 pass read the same positions the plane-1
            // pass has just consumed.
            int vSrc0 = src0;
            int vSrc1 = cSrc1;
            int vSrc2 = cSrc2;
            int vSrc3 = cSrc3;
            int colCount = 0;
            int checkCol;
            if (flag != 0) {
                checkCol = 0;
            } else {
                checkCol = 1;
            }
            while (true) {
                if (checkCol != 0) {
                    if (colCount < 8) {
                        checkCol = 0;
                        continue;
                    }
                    int vCount = 0;
                    if (flag == 0) {
                        while (true) {
                            if (vCount >= 8) {
                                src0 += uvAdvance;
                                cSrc1 += uvAdvance;
                                cSrc2 += uvAdvance;
                                cSrc3 += uvAdvance;
                                if (flag == 0) {
                                    rowCount++;
                                    checkRow = 1;
                                    continue chromaBothRows;
                                }
                            } else {
                                // The four-sample chroma mean rounds down with >> 2, the same as
                                // luma.
                                out[outIndex++] = (dst[2][vSrc0++] + dst[2][vSrc1++]
                                        + dst[2][vSrc2++] + dst[2][vSrc3++]) >> 2;
                            }
                            vCount++;
                        }
                    }
                } else {
                    out[outIndex++] = (dst[1][src0++] + dst[1][cSrc1++]
                            + dst[1][cSrc2++] + dst[1][cSrc3++]) >> 2;
                }
                colCount++;
                checkCol = 1;
            }
        }
    }

    /**
     * Builds the same prediction as get_area but writes it straight into the planes of out at the
     * macroblock's own position. Only the source read from dst is displaced by the offsets. When
     * dst and out are the same planes, displaced reads can see samples this call has already
     * written.
     */
    public void copy_area(int mbRow, int mbCol, int[][] dst, int[][] out) {
        int flag = MPGController.controlFlag;
        int lumaRow = (mbRow << 4) + offsetY;
        int lumaCol = (mbCol << 4) + offsetX;
        // destIndex is the undisplaced corner. mbRow 1 and mbCol 2 with yStride 352 give 352*16 +
        // 32 = 5664.
        int destIndex = yStride * (mbRow << 4) + (mbCol << 4);
        int branch = halfX ? 1 : 0;
        luma: {
            if (flag == 0) {
                if (branch == 0) {
                    branch = halfY ? 1 : 0;
                    if (flag == 0) {
                        if (branch == 0) {
                            // non xhalf, non yhalf
                            int src0 = yStride * lumaRow + lumaCol;
                            int rowCount = 0;
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            while (true) {
                                if (checkRow != 0) {
                                    if (rowCount >= 16) {
                                        break luma;
                                    }
                                    checkRow = 0;
                                } else {
                                    // The destination moves by the same full stride as the source,
                                    // so the block keeps its shape in out.
                                    System.arraycopy(dst[0], src0, out[0], destIndex, 16);
                                    src0 += yStride;
                                    destIndex += yStride;
                                    rowCount++;
                                    checkRow = 1;
                                }
                            }
                        }
                        branch = halfX ? 1 : 0;
                    }
                } else {
                    branch = halfX ? 1 : 0;
                }
            }
            interpolate: {
                notVertical: {
                    if (flag == 0) {
                        if (branch == 0) {
                            branch = halfY ? 1 : 0;
                            if (flag != 0) {
                                break notVertical;
                            }
                            if (branch != 0) {
                                // non xhalf, yhalf
                                int src0 = yStride * lumaRow + lumaCol;
                                int src1 = yStride * (lumaRow + 1) + lumaCol;
                                int rowCount = 0;
                                int checkRow;
                                if (flag != 0) {
                                    checkRow = 0;
                                } else {
                                    checkRow = 1;
                                }
                                verticalRows: while (true) {
                                    if (checkRow == 0) {
                                        int colCount = 0;
                                        int checkCol;
                                        if (flag != 0) {
                                            checkCol = 0;
                                        } else {
                                            checkCol = 1;
                                        }
                                        while (true) {
                                            if (checkCol != 0) {
                                                if (colCount < 16) {
                                                    checkCol = 0;
                                                    continue;
                                                }
                                                src0 += yAdvance;
                                                src1 += yAdvance;
                                                // destIndex advanced 16 while the row was written,
                                                // so yAdvance takes it to the next row just as it
                                                // does the source pointers.
                                                destIndex += yAdvance;
                                                if (flag == 0) {
                                                    rowCount++;
                                                    checkRow = 1;
                                                    continue verticalRows;
                                                }
                                            } else {
                                                out[0][destIndex++] = (dst[0][src0++] + dst[0][src1++]) >> 1;
                                            }
                                            colCount++;
                                            checkCol = 1;
                                        }
                                    }
                                    if (rowCount >= 16) {
                                        break luma;
                                    }
                                    checkRow = 0;
                                }
                            }
                        }
                        branch = halfX ? 1 : 0;
                        if (flag != 0) {
                            break interpolate;
                        }
                    }
                }
                if (branch != 0) {
                    branch = halfY ? 1 : 0;
                    if (flag == 0) {
                        if (branch == 0) {
                            // xhalf, non yhalf
                            int src0 = yStride * lumaRow + lumaCol;
                            int src1 = yStride * lumaRow + lumaCol + 1;
                            int rowCount = 0;
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            horizontalRows: while (true) {
                                if (checkRow == 0) {
                                    int colCount = 0;
                                    int checkCol;
                                    if (flag != 0) {
                                        checkCol = 0;
                                    } else {
                                        checkCol = 1;
                                    }
                                    while (true) {
                                        if (checkCol != 0) {
                                            if (colCount < 16) {
                                                checkCol = 0;
                                                continue;
                                            }
                                            src0 += yAdvance;
                                            src1 += yAdvance;
                                            destIndex += yAdvance;
                                            if (flag == 0) {
                                                rowCount++;
                                                checkRow = 1;
                                                continue horizontalRows;
                                            }
                                        } else {
                                            out[0][destIndex++] = (dst[0][src0++] + dst[0][src1++]) >> 1;
                                        }
                                        colCount++;
                                        checkCol = 1;
                                    }
                                }
                                if (rowCount >= 16) {
                                    break luma;
                                }
                                checkRow = 0;
                            }
                        }
                        // Reached with both luma flags set. The base index is carried in branch
                        // into the four-neighbour loop.
                        branch = yStride * lumaRow + lumaCol;
                    }
                } else {
                    branch = yStride * lumaRow + lumaCol;
                }
            }
            // xhalf, yhalf: average of four neighbours
            int src0 = branch;
            int src1 = yStride * (lumaRow + 1) + lumaCol;
            int src2 = yStride * lumaRow + lumaCol + 1;
            int src3 = yStride * (lumaRow + 1) + lumaCol + 1;
            int rowCount = 0;
            int checkRow;
            if (flag != 0) {
                checkRow = 0;
            } else {
                checkRow = 1;
            }
            bothRows: while (true) {
                if (checkRow == 0) {
                    int colCount = 0;
                    int checkCol;
                    if (flag != 0) {
                        checkCol = 0;
                    } else {
                        checkCol = 1;
                    }
                    while (true) {
                        if (checkCol != 0) {
                            if (colCount < 16) {
                                checkCol = 0;
                                continue;
                            }
                            src0 += yAdvance;
                            src1 += yAdvance;
                            src2 += yAdvance;
                            src3 += yAdvance;
                            destIndex += yAdvance;
                            if (flag == 0) {
                                rowCount++;
                                checkRow = 1;
                                continue bothRows;
                            }
                        } else {
                            // Each destination sample gets the floored mean of its four source
                            // neighbours, written at the undisplaced position.
                            out[0][destIndex++] = (dst[0][src0++] + dst[0][src1++]
                                    + dst[0][src2++] + dst[0][src3++]) >> 2;
                        }
                        colCount++;
                        checkCol = 1;
                    }
                }
                if (rowCount >= 16) {
                    break;
                }
                checkRow = 0;
            }
        }

        int chromaRow = (mbRow << 3) + chromaOffsetY;
        int chromaCol = (mbCol << 3) + chromaOffsetX;
        int chromaDestV;
        // Both chroma destinations start at the same corner. chromaDestU follows plane 1 and
        // chromaDestV plane 2, and each moves only through its own writes and uvAdvance.
        int chromaDestU = chromaDestV = uvStride * (mbRow << 3) + (mbCol << 3);
        // chromaSrc0 is the chroma base index, and the four-neighbour path reads it as its first
        // neighbour.
        int chromaSrc0 = uvStride * chromaRow + chromaCol;
        int chromaBranch = chromaHalfX ? 1 : 0;
        if (flag == 0) {
            if (chromaBranch == 0) {
                chromaBranch = chromaHalfY ? 1 : 0;
                if (flag == 0) {
                    if (chromaBranch == 0) {
                        // non xhalf, non yhalf
                        int cSrc0 = uvStride * chromaRow + chromaCol;
                        int rowCount = 0;
                        int checkRow;
                        if (flag != 0) {
                            checkRow = 0;
                        } else {
                            checkRow = 1;
                        }
                        while (true) {
                            if (checkRow != 0) {
                                if (rowCount >= 8) {
                                    return;
                                }
                                checkRow = 0;
                                continue;
                            }
                            // The whole-sample chroma copy writes both planes through chromaDestU,
                            // since their indices move together on this path.
                            System.arraycopy(dst[1], cSrc0, out[1], chromaDestU, 8);
                            System.arraycopy(dst[2], cSrc0, out[2], chromaDestU, 8);
                            cSrc0 += uvStride;
                            chromaDestU += uvStride;
                            rowCount++;
                            checkRow = 1;
                        }
                    }
                    chromaBranch = chromaHalfX ? 1 : 0;
                }
            } else {
                chromaBranch = chromaHalfX ? 1 : 0;
            }
        }
        chroma: {
            if (flag == 0) {
                if (chromaBranch == 0) {
                    chromaBranch = chromaHalfY ? 1 : 0;
                    if (flag == 0) {
                        if (chromaBranch != 0) {
                            // non xhalf, yhalf
                            int cSrc0 = uvStride * chromaRow + chromaCol;
                            int cSrc1 = uvStride * (chromaRow + 1) + chromaCol;
                            int rowCount = 0;
                            int checkRow;
                            if (flag != 0) {
                                checkRow = 0;
                            } else {
                                checkRow = 1;
                            }
                            chromaVerticalRows: while (true) {
                                if (checkRow != 0) {
                                    if (rowCount >= 8) {
                                        return;
                                    }
                                    checkRow = 0;
                                    continue;
                                }
                                int vSrc0 = cSrc0;
                                int vSrc1 = cSrc1;
                                int colCount = 0;
                                int checkCol;
                                if (flag != 0) {
                                    checkCol = 0;
                                } else {
                                    checkCol = 1;
                                }
                                while (true) {
                                    if (checkCol != 0) {
                                        if (colCount < 8) {
                                            checkCol = 0;
                                            continue;
                                        }
                                        int vCount = 0;
                                        if (flag == 0) {
                                            while (true) {
                                                if (vCount >= 8) {
                                                    cSrc0 += uvAdvance;
                                                    cSrc1 += uvAdvance;
                                                    chromaDestU += uvAdvance;
                                                    chromaDestV += uvAdvance;
                                                    if (flag == 0) {
                                                        rowCount++;
                                                        checkRow = 1;
                                                        continue chromaVerticalRows;
                                                    }
                                                } else {
                                                    // Plane-2 averages come from the saved row starts,
                                                    // and chromaDestV moves separately from chromaDestU.
                                                    out[2][chromaDestV++] = (dst[2][vSrc0++] + dst[2][vSrc1++]) >> 1;
                                                }
                                                vCount++;
                                            }
                                        }
                                    } else {
                                        out[1][chromaDestU++] = (dst[1][cSrc0++] + dst[1][cSrc1++]) >> 1;
                                    }
                                    colCount++;
                                    checkCol = 1;
                                }
                            }
                        }
                        chromaBranch = chromaHalfX ? 1 : 0;
                    }
                } else {
                    chromaBranch = chromaHalfX ? 1 : 0;
                }
                if (flag != 0) {
                    break chroma;
                }
            }
            if (chromaBranch != 0) {
                chromaBranch = chromaHalfY ? 1 : 0;
                if (flag == 0) {
                    if (chromaBranch == 0) {
                        // xhalf, non yhalf
                        int cSrc0 = uvStride * chromaRow + chromaCol;
                        int cSrc1 = uvStride * chromaRow + chromaCol + 1;
                        int rowCount = 0;
                        int checkRow;
                        if (flag != 0) {
                            checkRow = 0;
                        } else {
                            checkRow = 1;
                        }
                        chromaHorizontalRows: while (true) {
                            if (checkRow != 0) {
                                if (rowCount >= 8) {
                                    return;
                                }
                                checkRow = 0;
                                continue;
                            }
                            int vSrc0 = cSrc0;
                            int vSrc1 = cSrc1;
                            int colCount = 0;
                            int checkCol;
                            if (flag != 0) {
                                checkCol = 0;
                            } else {
                                checkCol = 1;
                            }
                            while (true) {
                                if (checkCol != 0) {
                                    if (colCount < 8) {
                                        checkCol = 0;
                                        continue;
                                    }
                                    int vCount = 0;
                                    if (flag == 0) {
                                        int checkV;
                                        if (flag != 0) {
                                            checkV = 0;
                                        } else {
                                            checkV = 1;
                                        }
                                        while (true) {
                                            if (checkV != 0) {
                                                if (vCount < 8) {
                                                    checkV = 0;
                                                    continue;
                                                }
                                                cSrc0 += uvAdvance;
                                                cSrc1 += uvAdvance;
                                                chromaDestU += uvAdvance;
                                                chromaDestV += uvAdvance;
                                                if (flag == 0) {
                                                    rowCount++;
                                                    checkRow = 1;
                                                    continue chromaHorizontalRows;
                                                }
                                            } else {
                                                out[2][chromaDestV++] = (dst[2][vSrc0++] + dst[2][vSrc1++]) >> 1;
                                            }
                                            vCount++;
                                            checkV = 1;
                                        }
                                    }
                                } else {
                                    out[1][chromaDestU++] = (dst[1][cSrc0++] + dst[1][cSrc1++]) >> 1;
                                }
                                colCount++;
                                checkCol = 1;
                            }
                        }
                    }
                    // Both chroma flags are set. chromaSrc0 is reset to the base index for the
                    // four-neighbour loop.
                    chromaBranch = uvStride * chromaRow + chromaCol;
                    chromaSrc0 = chromaBranch;
                }
            } else {
                chromaBranch = uvStride * chromaRow + chromaCol;
                chromaSrc0 = chromaBranch;
            }
        }
        // xhalf, yhalf: average of four neighbours
        int chromaStart = chromaBranch;
        int cSrc1 = uvStride * (chromaRow + 1) + chromaCol;
        int cSrc2 = uvStride * chromaRow + chromaCol + 1;
        int cSrc3 = uvStride * (chromaRow + 1) + chromaCol + 1;
        int rowCount = 0;
        int checkRow;
        if (flag != 0) {
            checkRow = 0;
        } else {
            checkRow = 1;
        }
        chromaBothRows: while (true) {
            if (checkRow != 0) {
                if (rowCount >= 8) {
                    return;
                }
                checkRow = 0;
                continue;
            }
            int vSrc0 = chromaSrc0;
            int vSrc1 = cSrc1;
            int vSrc2 = cSrc2;
            int vSrc3 = cSrc3;
            int colCount = 0;
            int checkCol;
            if (flag != 0) {
                checkCol = 0;
            } else {
                checkCol = 1;
            }
            while (true) {
                if (checkCol != 0) {
                    if (colCount < 8) {
                        checkCol = 0;
                        continue;
                    }
                    int vCount = 0;
                    if (flag == 0) {
                        while (true) {
                            if (vCount >= 8) {
                                // All four source pointers and both destinations move by uvAdvance
                                // after each row, because the plane-1 and plane-2 passes have
                                // already stepped them 8 columns.
                                chromaSrc0 += uvAdvance;
                                cSrc1 += uvAdvance;
                                cSrc2 += uvAdvance;
                                cSrc3 += uvAdvance;
                                chromaDestU += uvAdvance;
                                chromaDestV += uvAdvance;
                                if (flag == 0) {
                                    rowCount++;
                                    checkRow = 1;
                                    continue chromaBothRows;
                                }
                            } else {
                                out[2][chromaDestV++] = (dst[2][vSrc0++] + dst[2][vSrc1++]
                                        + dst[2][vSrc2++] + dst[2][vSrc3++]) >> 2;
                            }
                            vCount++;
                        }
                    }
                } else {
                    out[1][chromaDestU++] = (dst[1][chromaSrc0++] + dst[1][cSrc1++]
                            + dst[1][cSrc2++] + dst[1][cSrc3++]) >> 2;
                }
                colCount++;
                checkCol = 1;
            }
        }
    }

    /**
     * Copies the macroblock from dst to out at the same index in every plane, ignoring all motion
     * fields, so no vector needs computing first. Luma rows step by yStride and chroma rows by
     * uvStride; the advance values are not used.
     */
    public void copy_unchanged(int mbRow, int mbCol, int[][] dst, int[][] out) {
        int flag = MPGController.controlFlag;
        int index = yStride * (mbRow << 4) + (mbCol << 4);
        int rowCount = 0;
        int checkRow;
        if (flag != 0) {
            checkRow = 0;
        } else {
            checkRow = 1;
        }
        while (true) {
            if (checkRow != 0) {
                if (rowCount < 16) {
                    checkRow = 0;
                    continue;
                }
                // After 16 luma rows, the same index is rebased to the chroma corner at mbRow*8
                // and mbCol*8.
                index = uvStride * (mbRow << 3) + (mbCol << 3);
                int chromaRowCount = 0;
                if (flag == 0) {
                    int checkChroma;
                    if (flag != 0) {
                        checkChroma = 0;
                    } else {
                        checkChroma = 1;
                    }
                    while (true) {
                        if (checkChroma != 0) {
                            if (chromaRowCount >= 8) {
                                return;
                            }
                            checkChroma = 0;
                            continue;
                        }
                        // Planes 1 and 2 are copied at one shared index, 8 samples per row.
                        System.arraycopy(dst[1], index, out[1], index, 8);
                        System.arraycopy(dst[2], index, out[2], index, 8);
                        index += uvStride;
                        chromaRowCount++;
                        checkChroma = 1;
                    }
                }
            } else {
                System.arraycopy(dst[0], index, out[0], index, 16);
                index += yStride;
            }
            rowCount++;
            checkRow = 1;
        }
    }

    /**
     * Unpacks a 384-value block in get_area's order into out at the macroblock's corner.
     * src[0..255] fill 16 luma rows, then each following 16 values fill one row of plane 1 and
     * then plane 2. Passing get_area's output writes the displaced prediction at the undisplaced
     * position.
     */
    public void put_area(int mbRow, int mbCol, int[] src, int[][] out) {
        int flag = MPGController.controlFlag;
        int destIndex = yStride * (mbRow << 4) + (mbCol << 4);
        int sourceIndex = 0;
        int rowCount = 0;
        int checkRow;
        if (flag != 0) {
            checkRow = 0;
        } else {
            checkRow = 1;
        }
        while (true) {
            if (checkRow != 0) {
                if (rowCount < 16) {
                    checkRow = 0;
                    continue;
                }
                // sourceIndex keeps running from 256, so the chroma values follow the luma values
                // in src with no gap.
                destIndex = uvStride * (mbRow << 3) + (mbCol << 3);
                int chromaRowCount = 0;
                if (flag == 0) {
                    int checkChroma;
                    if (flag != 0) {
                        checkChroma = 0;
                    } else {
                        checkChroma = 1;
                    }
                    while (true) {
                        if (checkChroma != 0) {
                            if (chromaRowCount >= 8) {
                                return;
                            }
                            checkChroma = 0;
                            continue;
                        }
                        System.arraycopy(src, sourceIndex, out[1], destIndex, 8);
                        sourceIndex += 8;
                        System.arraycopy(src, sourceIndex, out[2], destIndex, 8);
                        sourceIndex += 8;
                        destIndex += uvStride;
                        chromaRowCount++;
                        checkChroma = 1;
                    }
                }
            } else {
                // Luma rows step by yStride here, not by yAdvance, so they land where
                // copy_unchanged would write them.
                System.arraycopy(src, sourceIndex, out[0], destIndex, 16);
                sourceIndex += 16;
                destIndex += yStride;
            }
            rowCount++;
            checkRow = 1;
        }
    }

    // Stores the average of two predictions
    public void put_area(int mbRow, int mbCol, int[] src1, int[] src2, int[][] dst) {
        // Both inputs use get_area's 384-value layout and are read at the same index. Each output
        // sample is (a + b) >> 1, rounding down: 7 and 8 give 7.
        int flag = MPGController.controlFlag;
        // Same destination corner as the one-input form; the luma row step is where the two forms
        // differ.
        int destIndex = yStride * (mbRow << 4) + (mbCol << 4);
        int sourceIndex = 0;
        int rowCount = 0;
        int checkRow;
        if (flag != 0) {
            checkRow = 0;
        } else {
            checkRow = 1;
        }
        while (true) {
            int count;
            if (checkRow != 0) {
                if (rowCount < 16) {
                    checkRow = 0;
                    continue;
                }
                // After 16 luma rows, destIndex is rebased to the chroma corner while sourceIndex
                // stands at 256.
                destIndex = uvStride * (mbRow << 3) + (mbCol << 3);
                count = 0;
                if (flag == 0) {
                    int checkChroma;
                    if (flag != 0) {
                        checkChroma = 0;
                    } else {
                        checkChroma = 1;
                    }
                    chromaRows: while (true) {
                        if (checkChroma != 0) {
                            if (count >= 8) {
                                return;
                            }
                            checkChroma = 0;
                            continue;
                        }
                        // destV starts each row at the same index as destIndex, since planes 1 and
                        // 2 share indexing. Plane 1 is written through destIndex and plane 2
                        // through destV.
                        int destV = destIndex;
                        int colCount = 0;
                        int checkCol;
                        if (flag != 0) {
                            checkCol = 0;
                        } else {
                            checkCol = 1;
                        }
                        while (true) {
                            if (checkCol != 0) {
                                if (colCount < 8) {
                                    checkCol = 0;
                                    continue;
                                }
                                int vCount = 0;
                                if (flag == 0) {
                                    while (true) {
                                        if (vCount >= 8) {
                                            // destIndex has moved 8 columns during the plane-1
                                            // pass, so uvAdvance completes the chroma row step.
                                            destIndex += uvAdvance;
                                            if (flag == 0) {
                                                count++;
                                                checkChroma = 1;
                                                continue chromaRows;
                                            }
                                        } else {
                                            dst[2][destV++] = (src1[sourceIndex] + src2[sourceIndex]) >> 1;
                                            sourceIndex++;
                                        }
                                        vCount++;
                                    }
                                }
                            } else {
                                dst[1][destIndex++] = (src1[sourceIndex] + src2[sourceIndex]) >> 1;
                                sourceIndex++;
                            }
                            colCount++;
                            checkCol = 1;
                        }
                    }
                }
            } else {
                // count is reset for each luma row before the 16-sample loop below.
                count = 0;
            }
            // Each luma row writes 16 averages and then adds yAdvance, so rows land 16 + yAdvance
            // apart. The one-input form steps by yStride, and the two match when yAdvance is
            // yStride - 16.
            while (true) {
                if (count >= 16) {
                    destIndex += yAdvance;
                    if (flag == 0) {
                        rowCount++;
                        checkRow = 1;
                        break;
                    }
                } else {
                    dst[0][destIndex++] = (src1[sourceIndex] + src2[sourceIndex]) >> 1;
                    sourceIndex++;
                }
                count++;
            }
        }
    }
}
