/*
 * Serves as the MIDlet entry point: startApp builds the canvas and a URL text box and shows the
 * intro canvas. The Play command on the text box switches the canvas to movie mode and starts a
 * new playback thread with the entered URL. The display, text box and canvas are static so the
 * canvas and the movie thread can reach them.
 */
package com.garnera.j2me.midlets.mvideo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class mvideo extends MIDlet implements CommandListener{

    public static Display display;
    public static TextBox tb;
    public static MapCanvas mc;
    public static boolean stopmovie = false;
    Command CommandPlay;

    public mvideo(){
    }


    public void startApp() {

    	CommandPlay	= new Command("Play" , Command.SCREEN, 1);

        mc = new MapCanvas();
        // init must run here so the canvas size is known before any frame is centred.
        mc.init();
        
        tb = new TextBox("Load URL:", "", 128, TextField.ANY);
        tb.setString("203.0.113.10/mi2.smv");
        tb.addCommand(CommandPlay);  
        tb.setCommandListener(this);  

        display = Display.getDisplay(this);
        display.setCurrent(mc);
    }

	public void pauseApp(){}


	public void destroyApp(boolean unconditional){}

    public void commandAction(Command c, Displayable d) {
        if (c == CommandPlay) {
            mc.mode = 1;
            // Clears the stop flag left set by an earlier load key press, so the new thread's loop
            // runs.
            Movie.stopmovie = false;
            display.setCurrent(mc);
            Movie m = new Movie(tb.getString());
            m.start();
        }
    }


    public void sleep (int ms)
    {
        try
        {
            Thread.sleep (ms);
        }
        catch (Exception e){ }
    }
}
