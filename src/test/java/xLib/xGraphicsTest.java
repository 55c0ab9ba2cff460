/*
 * Checks xLib.xGraphics drawing routines by drawing into a fresh 24x16 mutable image with the
 * colour set to red and reading single pixels back. The emulator is started once with no MIDlet,
 * before any image is made, and each test gets its own image from newImage. Points are passed as
 * 16.16 fixed-point values, so n << 16 stands for the whole number n.
 */
package xLib;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import suite.Phone;

/** xGraphics drawn into a MIDP mutable image (white at first) and read back with getRGB. */
public class xGraphicsTest {

    static final int WHITE = 0xFFFFFF;
    static final int RED = 0xFF0000;

    Image image;
    Graphics g;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Before
    public void newImage() {
        image = Image.createImage(24, 16);
        g = image.getGraphics();
        g.setColor(RED);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void chunkyToGraphicsReadsRowMajorAndLeavesTheLastColour() {
        int[] chunky = new int[12];
        for (int i = 0; i < 12; i++) {
            // Distinct values from 0x101010 to 0xC0C0C0, so each position can be told apart.
            chunky[i] = 0x101010 * (i + 1);
        }
        xGraphics.chunkyToGraphics(chunky, g, 4, 3);
        for (int i = 0; i < 12; i++) {
            // Index i lands at (i % 4, i / 4), with the width as the row length; e.g. index 6 at
            // (2, 1).
            assertEquals(chunky[i], pixel(i % 4, i / 4));
        }
        assertEquals(chunky[6], pixel(2, 1));
        // Nothing is drawn past the 4x3 area.
        assertEquals(WHITE, pixel(4, 0));
        assertEquals(WHITE, pixel(0, 3));
        // The graphics colour is left at the last pixel drawn.
        assertEquals(chunky[11], g.getColor());
    }

    @Test
    public void chunkyToGraphics2DrawsEachPixelAsA2x2BlockAtTheWorldPosition() {
        int[] chunky = {0x112233, 0x223344, 0x334455, 0x445566, 0x556677, 0x667788, 0x778899,
            0x8899AA};
        xGraphics.chunkyToGraphics2(chunky, g, 4, 2, 3, 5);
        // Pixel (3, 1) covers x 9 to 10 and y 7 to 8
        assertEquals(chunky[7], pixel(9, 7));
        assertEquals(chunky[7], pixel(10, 7));
        assertEquals(chunky[7], pixel(9, 8));
        assertEquals(chunky[7], pixel(10, 8));
        // With width 4 and height 2 placed at (3, 5), the block runs x 3 to 10 and y 5 to 8; its
        // neighbours below stay white.
        assertEquals(chunky[0], pixel(3, 5));
        assertEquals(chunky[0], pixel(4, 6));
        assertEquals(WHITE, pixel(2, 5));
        assertEquals(WHITE, pixel(3, 4));
        assertEquals(WHITE, pixel(11, 8));
        assertEquals(WHITE, pixel(10, 9));
    }

    @Test
    public void drawPointsPlotsTheIntegerPartOf16Dot16Pairs() {
        // 0x00038000 is 3.5 and 0x00020000 is 2, so the first point lands on (3, 2): the fraction
        // is dropped, not rounded.
        xGraphics.drawPoints(g, new int[] {0x00038000, 0x00020000, 5 << 16, 6 << 16});
        assertEquals(RED, pixel(3, 2));
        assertEquals(RED, pixel(5, 6));
        assertEquals(WHITE, pixel(4, 2));
        assertEquals(WHITE, pixel(3, 3));
    }

    @Test
    public void drawLinesJoinsPointsByIndexPairs() {
        // Five points; the last, (20, 12), is never indexed, so it stays blank.
        int[] pts = {1 << 16, 1 << 16, 6 << 16, 1 << 16, 1 << 16, 5 << 16, 6 << 16, 5 << 16,
            20 << 16, 12 << 16};
        // Pairs (0, 1) and (3, 2) give two horizontal lines, at y 1 and y 5, from x 1 to 6 with
        // both ends included.
        xGraphics.drawLines(g, pts, new int[] {0, 1, 3, 2});
        for (int x = 1; x <= 6; x++) {
            assertEquals(RED, pixel(x, 1));
            assertEquals(RED, pixel(x, 5));
        }
        assertEquals(WHITE, pixel(3, 3));
        assertEquals(WHITE, pixel(7, 1));
        assertEquals(WHITE, pixel(20, 12));
    }

    @Test
    public void drawTriangleFillsFromTheTopRowToAboveTheBottomOne() {
        int[] top = {10 << 16, 2 << 16};
        int[] left = {2 << 16, 10 << 16};
        int[] right = {18 << 16, 10 << 16};
        // Given bottom first: the points are sorted by y
        xGraphics.drawTriangle(g, left, right, top, 24, 16);
        assertEquals(RED, pixel(10, 2));
        assertEquals(WHITE, pixel(10, 1));
        assertEquals(WHITE, pixel(9, 2));
        // Row 9 spans x 3 to 17, not the vertices' 2 and 18, and the bottom row 10 is not drawn.
        assertEquals(RED, pixel(3, 9));
        assertEquals(RED, pixel(17, 9));
        assertEquals(WHITE, pixel(2, 9));
        assertEquals(WHITE, pixel(18, 9));
        assertEquals(WHITE, pixel(10, 10));
    }

    @Test
    public void drawTriangleClipsRowsAndRightEndsAndSkipsFlatOnes() {
        // With a 12 by 6 clip, row 5 is the last row drawn and its red stops at x 12.
        xGraphics.drawTriangle(g, new int[] {10 << 16, 2 << 16}, new int[] {2 << 16, 10 << 16},
                new int[] {18 << 16, 10 << 16}, 12, 6);
        for (int x = 7; x <= 12; x++) {
            assertEquals(RED, pixel(x, 5));
        }
        assertEquals(WHITE, pixel(13, 5));
        assertEquals(WHITE, pixel(10, 6));
        // All three points share y 12, so the flat triangle draws nothing.
        xGraphics.drawTriangle(g, new int[] {1 << 16, 12 << 16}, new int[] {8 << 16, 12 << 16},
                new int[] {20 << 16, 12 << 16}, 24, 16);
        for (int x = 0; x < 24; x++) {
            assertEquals(WHITE, pixel(x, 12));
        }
        // Triangles wholly left of 0 or right of the clip width draw nothing
        xGraphics.drawTriangle(g, new int[] {-10 << 16, 2 << 16}, new int[] {-18 << 16, 10 << 16},
                new int[] {-2 << 16, 10 << 16}, 24, 16);
        // With clip width 12, every x here lies between 14 and 23.
        xGraphics.drawTriangle(g, new int[] {20 << 16, 2 << 16}, new int[] {14 << 16, 10 << 16},
                new int[] {23 << 16, 10 << 16}, 12, 16);
        for (int y = 0; y < 16; y++) {
            assertEquals(WHITE, pixel(0, y));
            for (int x = 13; x < 24; x++) {
                assertEquals(WHITE, pixel(x, y));
            }
        }
    }
}
