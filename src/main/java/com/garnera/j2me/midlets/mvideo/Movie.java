/*
 * Plays a clip on its own thread. It opens the URL and reads a header giving the frame size. It
 * then loops over frames, each made of a delay byte, a four-byte length and image data, decodes
 * each into the shared pic field and asks the canvas to repaint. Playback ends on a zero delay, a
 * bad length, a decode failure, or when another thread sets stopmovie.
 */
package com.garnera.j2me.midlets.mvideo;

import javax.microedition.lcdui.Image;

class Movie extends Thread {

    NetInputStream net;
    String url;
    public static int   xpos;
    public static int   ypos;
    public static Image pic;
    public static boolean stopmovie;
    public static boolean error;
    public static boolean tags = false;


	Movie(String url) {

        stopmovie = false;

        if (!url.startsWith("http://"))
            url = "http://" + url;
        this.url = url;
	}


	public void run() {

        // The clip opens on the movie's own thread, so the Play command waits for no server
        net = new NetInputStream(url);

        if (!net.error()) {

            error = false;
            // skip the two leading header bytes
            net.readUByte();
            net.readUByte();
            int width = net.readUByte();
            int height = net.readUByte();

            xpos = (MapCanvas.CanvasWidth-width)/2;
            // Sixteen pixels at the bottom are left out of the centring, so a 100-pixel-high frame
            // on a 160-pixel canvas gets ypos (160-16-100)/2 = 22.
            ypos = (MapCanvas.CanvasHeight-16-height)/2;
        }

        else
            error = true;

        if (error) {
            mvideo.mc.repaint();
            return;
        }

        tags = true;
        long start;
        setPriority (Thread.MAX_PRIORITY);

		while (!stopmovie) {

            start = System.currentTimeMillis();

            int delay = net.readUByte();
            if (delay == 0) {
                net.close();
                return;
            }

            int length = net.readInt();
            // A length larger than the bytes the server still announces ends playback instead of
            // allocating the buffer.
            if (length <= 0 || length > net.remainSize()) {
                net.close();
                return;
            }
            byte[] img = new byte[length];
            net.read(img);
            try {
                pic = Image.createImage(img, 0, length);
            } catch (IllegalArgumentException ex) {
                error = true;
                net.close();
                mvideo.mc.repaint();
                return;
            }
            mvideo.mc.repaint();

            // The delay byte counts 50 ms units, so with delay 4 and 70 ms spent reading and
            // decoding, the thread sleeps the remaining 130 ms.
            long diff = delay*50 - (System.currentTimeMillis() - start);
            if (diff > 0)
                sleep ((int)diff);
            
        }
        net.close();
        mvideo.stopmovie = false;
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
