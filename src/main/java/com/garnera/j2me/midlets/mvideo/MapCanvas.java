/*
 * Draws the canvas in one of two states chosen by the mode field. The intro state shows three
 * centred title lines and two labels along the bottom edge. In movie playback it shows either the
 * error message or the latest frame that the movie thread stored in Movie's static fields. Two key
 * codes set Movie's stop flag and then either leave the program or switch to the URL text box. The
 * static canvas size set by init is also read by Movie to centre frames, so init must run before a
 * movie starts.
 */
package com.garnera.j2me.midlets.mvideo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MapCanvas extends Canvas{

    // 0: Intro Screen
    // 1: Movie

    public int mode = 0;
    String title1 = "MVideo 1.0";
    String title2 = "Example Studio";
    String title3 = "2001 (C)";
    String errormsg = "Invalid URL";

    /**
     * These stay zero until init runs, and both paint and Movie's centring read them.
     */
    public static int CanvasWidth = 0;
    public static int CanvasHeight = 0;
    public static Graphics G = null;
	Font font = null;

    public MapCanvas(){
    }

    public void init(){
		mode = 0;
        CanvasWidth  = getWidth();
        CanvasHeight = getHeight();
    }

    public void keyPressed (int keyCode) {
        // Setting the stop flag and then waiting a second gives the playback loop time to see the
        // flag and close its connection before the program exits.
        if (keyCode == -20) { // exit
            Movie.stopmovie = true;
            sleep (1000);
            System.exit(0);
        }
        if (keyCode == -21) { // load
            Movie.stopmovie = true;
            sleep (1000);
            mvideo.display.setCurrent(mvideo.tb);
        }
    }

	public void paint(Graphics g){

        // The graphics object and its font are captured on the first paint only, and later paints
        // reuse this font for line spacing.
        if (G == null) {
            G = g;
            font = g.getFont();
        }

            if (mode == 0) {

                g.setColor(0xffffff);
	            g.fillRect(0, 0, CanvasWidth, CanvasHeight);
                g.setColor(0x0);
                int x = CanvasWidth/2;
                // Lines are anchored at their bottom, so on a 160-pixel canvas with a 16-pixel
                // font the three titles end at 72, 88 and 104.
                int y = (CanvasHeight - font.getHeight())/2;
                g.drawString (title1, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                y = y + font.getHeight();
                g.drawString (title2, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                y = y + font.getHeight();
                g.drawString (title3, x, y, Graphics.HCENTER | Graphics.BOTTOM);

                g.drawString ("Exit", 0, CanvasHeight, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString ("Load", CanvasWidth, CanvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }

            else if (mode == 1) {
                if (Movie.error) {
                    g.setColor(0xffffff);
	                g.fillRect(0, 0, CanvasWidth, CanvasHeight);
                    g.setColor(0x0);
                    int x = CanvasWidth/2;
                    // Adding the font height before halving puts the middle of the bottom-anchored
                    // message on the middle of the canvas.
                    int y = (CanvasHeight + font.getHeight())/2;
                    g.drawString (errormsg, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                }

                else if (Movie.pic != null) {
                    // tags is raised once before the first frame, so the screen is cleared and the
                    // labels are drawn just once; later frames are drawn over the previous one
                    // without clearing.
                    if (Movie.tags) {
                        Movie.tags = false;
                        g.setColor(0xffffff);
	                    g.fillRect(0, 0, CanvasWidth, CanvasHeight);
                        g.setColor(0x0);
                        g.drawString ("Exit", 0, CanvasHeight, Graphics.LEFT | Graphics.BOTTOM);
                        g.drawString ("Load", CanvasWidth, CanvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    g.drawImage (Movie.pic, Movie.xpos, Movie.ypos, Graphics.LEFT | Graphics.TOP);
                }

            }
	}

    public void sleep (int ms)
    {
        try
        {
            Thread.sleep (ms);
        }
        catch (Exception e){
        }
    }
}
