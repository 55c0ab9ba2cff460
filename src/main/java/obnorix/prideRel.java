package obnorix;

import PrideRel.BitStream;
import PrideRel.MPGController;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xLib.xGraphics;

//Plays video through the FrameTest driver, which handles
//the test parameters and startup.
public class prideRel extends Canvas implements FrameTest{
	Display display;
	int width, height;
	Image frameImage;
	Graphics frameGraphics;
	MPGController controller;
    int fps;
    long startTime;
    long frameCounter = 0;
    static boolean debugToggle;
    
	public prideRel(Display display){
		this.display = display;
		width = this.getWidth();
		height = this.getHeight();
		frameImage = Image.createImage(width, height);

		//Use this Graphic object to for methods that draw to the buffer
		frameGraphics = frameImage.getGraphics();
        try
        {
        	// Open the input stream for the controller
            InputStream in = this.getClass().getResourceAsStream(decrypt(""));

            if (!debugToggle) {
                if (in != null) {
                    controller = new MPGController(in);
                    controller.start();
                }
                else
                    System.out.println(decrypt(""));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
	
	protected void paint(Graphics g) {
		int[] vframe = (controller != null) ? controller.getVideoFrame() : null;
        if (vframe != null)
        	xGraphics.chunkyToGraphics2(vframe,g, controller.getVideoBufferWidth(), controller.getVideoBufferHeight(), 0, 20);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 90, 10);
        g.fillRect(0, height - 10, 90, 10);
        g.setColor(0, 0, 0);
        g.drawString("" + frameCounter, 20, 10, 0);
        g.drawString(decrypt("") + fps, 50, height - 1, 0);
        if (debugToggle) BitStream.debugToggle = !BitStream.debugToggle;
	}

	
    //Initializes the test
    public void initialize() {
    	startTime = System.currentTimeMillis();
    }

    //Returns a string defining the test name
    public String getTestName() {
        return decrypt("");
    }

    //Returns an instantiated displayable object to show 
    //during the execution of the test
    public Displayable getDisplayable() {
        return this; //return a reference to itself
    }

    //Called with each recurrent frame event to logically update the 
    //canvas graphic to reflect the next frame
    public void doFrame() {
    	//update FPS display every 10 frames
    	if (frameCounter == 10) {
        	long nowTime = System.currentTimeMillis();
        	long divisor = nowTime - startTime;
        	if ( divisor != 0 ) {
        		fps = (int)(frameCounter * 1000 / divisor);
        	}
        	
        	frameCounter = 0;
        	startTime = nowTime;
    	}
    	
    	frameCounter++;
    	
        //Tell the Canvas that it should be repainted
        this.repaint();
        //Do it now!
        this.serviceRepaints();
    	if (BitStream.debugToggle) debugToggle = !debugToggle;
    }

	private static String decrypt(String encStr) {
		char[] res = encStr.toCharArray();
		int length;
		if (res.length < 1)
			length = 1;
		else
			length = 0;
		int i = 0;
		while (true) {
			if (length != 0) {
				if (i < res.length)
					length = 0;
				else {
					return new String(res);
				}
			} else {
				char c = res[i];
				int t;
				switch (i % 5) {
				case 0:
					t = 83;
					break;
				case 1:
					t = 28;
					break;
				case 2:
					t = 82;
					break;
				case 3:
					t = 87;
					break;
				default:
					t = 79;
					break;
				}
				c ^= t;
				res[i] = c;
				i++;
				if (res.length != 0)
					length = 1;
			}
		}
	}
}
