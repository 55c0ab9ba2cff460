package xLib;

import PrideRel.BitStream;

import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////////////////////////////////////////////
//
// xGraphics
//
// Implements a set of useful graphics-related methods for chunky to system pixel format conversion
// and other nifty routines.  They are all static, so usage doesn't call for a class instance.
//
/////////////////////////////////////////////////////////////////////////////////////////////////////

public class xGraphics 
{
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // flipped field -> Toggled by drawLines() while BitStream.debugToggle is set.  When set, the
    // loops below run their first pass without checking bounds, and drawTriangle() draws nothing.
    static boolean flipped = false;
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // drawPoints()
    // 
    // Given a chunky array of x, y pairs, paints the corresponding points with the context's
    // current color.
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final void drawPoints(Graphics g, int pts[])
    {
        // Load necessary local data
        int p0, pEnd = pts.length;

        // Iterate over list of points
        for (p0 = 0; ((flipped == true) && (p0 == 0)) || (p0 < pEnd); )
        {
            // Extract one point
            int x0 = pts[p0++] >> 16;
            // Points are stored as consecutive 16.16 fixed-point x, y pairs, so pts needs an even
            // length. The shift keeps only the integer part, so 0x00038000 (3.5) plots at 3.
            int y0 = pts[p0++] >> 16;
            
            // Plot the point
            g.drawLine(x0, y0, x0, y0);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // drawLines()
    // 
    // Given a chunky array of x, y pairs, and a set of grouping inidices, paints the corresponding
    // line or lines with the context's current color.
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final void drawLines(Graphics g, int pts[], int pi[])
    {
        // Load necessary local data
        int p0, pi0, pEnd = pi.length;

        // Iterate over list of point indices
        for (pi0 = 0; ((flipped == true) && (pi0 == 0)) || (pi0 < pEnd); )
        {
            // Extract two indices
            p0 = pi[pi0++] << 1;
            // Each entry in pi is a point number, and pi is read two entries per line. Doubling a
            // point number gives the offset of its x in pts, with y right after it, so point 3
            // reads pts[6] and pts[7].
            int p1 = pi[pi0++] << 1;
            
            // Draw the line
            g.drawLine(pts[p0] >> 16, pts[p0 + 1] >> 16, pts[p1] >> 16, pts[p1 + 1] >> 16);
        }
        
        // Toggle flipped if debugToggle is true
        if (BitStream.debugToggle)
        {
            // Flip it!
            flipped = !flipped;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // chunkyToGraphics()
    // 
    // Takes a 32-bit packed pixel image and renders it pixel by pixel into a graphics context,
    // covering clipWidth x clipHeight pixels from the top left corner.
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final void chunkyToGraphics(int chunky[], Graphics g, int clipWidth, int clipHeight)
    {
            // Load state zee local state into local variables
            int x, c, y;

            // Run through the image to set the pixels
            for (y = c = 0; ((flipped == true) && (y == 0)) || (y < clipHeight); y++)
            {
                // c never resets between rows, so chunky is read row-major with a stride of
                // clipWidth. Pixel (2, 1) with clipWidth 4 comes from chunky[6].
                for (x = 0; ((flipped == true) && (x == 0)) || (x < clipWidth); x++, c++)
                {
                    // Set our color first, then plot a pixel.
                    g.setColor(chunky[c]);
                    // The context is left set to the color of the last pixel drawn.
                    g.drawLine(x,y,x,y);
                }

            }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // chunkyToGraphics2()
    // 
    // Same as chunkyToGraphics(), but every pixel is drawn as a 2x2 block starting at worldX, worldY.
    /////////////////////////////////////////////////////////////////////////////////////////////////
        public static final void chunkyToGraphics2(int chunky[], Graphics g, int width, int height, int worldX, int worldY)
    {
            // Load state zee local state into local variables
            int x, c, y;

            // Run through the image to set the pixels
            for (y = c = 0; ((flipped == true) && (y == 0)) || (y < height); y++)
            {
                // This reads chunky row-major with a stride of width, just like
                // chunkyToGraphics().
                for (x = 0; ((flipped == true) && (x == 0)) || (x < width); x++, c++)
                {
                    // Set our color first, then plot a pixel.
                    g.setColor(chunky[c]);
                    // Pixel (3, 1) covers worldX+6..worldX+7 and worldY+2..worldY+3.
                    g.fillRect(worldX+(x<<1),worldY+(y<<1),2,2);
                }
            }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // drawTriangle()
    // 
    // Given 3 2D points in 16.16 fixed point, sorts them top to bottom and paints the triangle to the
    // current graphics context using the context's current color, clipped to clipWidth x clipHeight.
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final void drawTriangle(Graphics g, int tri[], int tri0[], int tri1[], int clipWidth, int clipHeight)
    {
        // Load state zee local state into local variables
        int       y0 = tri[1] >> 16,          y1 = tri0[1] >> 16,          y2 = tri1[1] >> 16;

        // Enforce minimum y order
        if (flipped == false)
        {
            // These three compare-swaps leave y0 <= y1 <= y2. Each array is swapped together with
            // its y, so the pairs stay matched. For example, 5,3,1 becomes 3,5,1, then 1,5,3, then
            // 1,3,5. Only the local references move; the caller's arrays are untouched.
            if (y0 > y1) { int tmp[] = tri;  tri = tri0;  tri0 = tmp;  int t = y0;  y0 = y1;  y1 = t; }
            if (y0 > y2) { int tmp[] = tri;  tri = tri1;  tri1 = tmp;  int t = y0;  y0 = y2;  y2 = t; }
            if (y1 > y2) { int tmp[] = tri0; tri0 = tri1; tri1 = tmp;  int t = y1;  y1 = y2;  y2 = t; }
        }
        else if (y0 > y1) { int tmp[] = tri;  tri = tri1;  tri1 = tmp;  int t = y0;  y0 = y2;  y2 = t; }

        // Cache differences
        int dy01 = y1 - y0, dy02 = y2 - y0, dy12 = y2 - y1;

        if (flipped == true)
        {
            // Nothing is drawn when flipped; only the slope of side 12 is still evaluated
            int s12 = (tri1[0] - tri0[0]) / dy12;
            return;
        }

        // Precalculate the slope of side 02 and its x at the height of point 1
        if (dy02 == 0) return;
        // This is a 16.16 x step per scanline. Going from x 10.0 to 30.0 over 5 rows gives (20 <<
        // 16) / 5, which is 4.0 per row. A dy02 of 0 means all three points share one row.
        int s02 = (tri1[0] - tri[0]) / dy02;
        // This is the x of side 02 at row y1. Each slope is truncated by the division, so xMid can
        // be off by up to dy01 units of 1/65536.
        int xMid = dy01 * s02 + tri[0];

        // Nothing to fill if side 02 passes through point 1
        if (((xMid - tri0[0]) >> 16) == 0) return;

        // Scan the upper part (y0..y1) first if it has any height, then the lower part (y1..y2)
        boolean upper = (dy01 != 0);
        // This loop runs at most twice: first the upper half, then the lower half.
        while (true)
        {
            int xLeft, xRight, sLeft, sRight, y, yEnd;

            // The upper half is skipped for a flat top, because dividing by dy01 would fail there.
            if (upper)
            {
                // Both edges start at point 0; side 02 is on the right if it lies right of point 1
                int s01 = (tri0[0] - tri[0]) / dy01;
                xLeft = xRight = tri[0];
                if (xMid >= tri0[0]) { sLeft = s01; sRight = s02; }
                else                 { sLeft = s02; sRight = s01; }
                y = y0;  yEnd = y1;
            }
            else
            {
                // Edges start at point 1 and on side 02 at the same height
                if (dy12 == 0) return;
                int s12 = (tri1[0] - tri0[0]) / dy12;
                if (xMid >= tri0[0]) { xLeft = tri0[0]; xRight = xMid;    sLeft = s12; sRight = s02; }
                else                 { xLeft = xMid;    xRight = tri0[0]; sLeft = s02; sRight = s12; }
                // Each half covers rows start through end - 1. Row y1 is drawn only by the lower
                // half, and row y2 is never drawn.
                y = y1;  yEnd = y2;
            }

            // Scan through the rasterized area along the y-axis, drawing lines as we go
            for (; y < yEnd; y++)
            {
                // Calculate the left and right endpoint and draw a line, accounting for clipping
                int xl = xLeft >> 16, xr = xRight >> 16;
                // Rows outside the clip, and spans wholly left of 0 or right of clipWidth, are
                // not drawn, but the edges still advance below, so the rows that follow keep the
                // right x.
                if ((y >= 0) && (y < clipHeight) && (xr >= 0) && (xl <= clipWidth))
                {
                    // Only the span ends are clamped: the right end to clipWidth and the left end
                    // to 0.
                    if (xr > clipWidth) xr = clipWidth;
                    if (xl < 0) xl = 0;
                    g.drawLine(xl, y, xr, y);
                }
                xLeft += sLeft;
                xRight += sRight;
            }

            // After the lower half the triangle is finished. Otherwise the next pass scans the
            // lower half.
            if (!upper) return;
            upper = false;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

}
/////////////////////////////////////////////////////////////////////////////////////////////////////
