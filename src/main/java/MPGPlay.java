/*
 * MIDlet that repeatedly runs a timed frame test on a worker thread. startApp starts the thread
 * once and sets running, pauseApp clears running, and destroyApp nulls the thread so run's loop
 * ends. While running, each pass builds a new prideRel canvas and drives it through runTest for
 * 800 frames. While paused, the thread polls every 100 ms. runTest shows the test's screen with an
 * about command, whose selection opens an alert, and times the frame calls.
 */
import PrideRel.BitStream;

import obnorix.FrameTest;
import obnorix.prideRel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MPGPlay extends MIDlet implements Runnable,
	CommandListener
{
	Display display;
	private Command aboutCommand;
	/**
	 * Volatile because the lifecycle callbacks write these fields while the worker thread reads
	 * them.
	 */
	private volatile Thread thread;
	private volatile boolean running;
	private static String aboutText;
	static int flowGuard;

	{
		aboutCommand = new Command(decrypt(""), Command.SCREEN, 1);
		thread = null;
		running = false;
	}

	public MPGPlay() {
		super();
		display = Display.getDisplay(this);
		if (flowGuard != 0) BitStream.debugToggle = !BitStream.debugToggle;
	}

	public void startApp() throws MIDletStateChangeException {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		running = true;
	}

	public void pauseApp() {
		running = false;
	}

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException {
		thread = null;
	}

	private long runTest(FrameTest ft, int frames) {
		ft.getDisplayable().addCommand(aboutCommand);
		ft.getDisplayable().setCommandListener(this);
		System.out.println(decrypt("") + ft.getTestName() + decrypt(""));
		display.setCurrent(ft.getDisplayable());
		ft.initialize();
		long startTime = System.currentTimeMillis();
		int checkFrame;
		// With flowGuard at zero the loop alternates one count check and one doFrame, so
		// frames=800 gives exactly 800 doFrame calls; a nonzero flowGuard starts with a frame,
		// which gives one extra.
		if (flowGuard == 0) checkFrame = 1;
		else checkFrame = 0;
		int i = 0;
		while (true) {
			if (checkFrame != 0) {
				if (i++ == frames)
					break;
				else checkFrame = 0;
			} else {
				ft.doFrame();
				checkFrame = 1;
			}
		}
		long endTime = System.currentTimeMillis();
		System.out.println(decrypt("") + frames
			+ decrypt("") + (endTime - startTime));
		return (endTime - startTime);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == aboutCommand) {
			showAbout(display);
		}
	}

	public void showAbout(Display d) {
		Alert alert = new Alert(decrypt(""));
		alert.setTimeout(Alert.FOREVER);
		alert.setString(aboutText);
		d.setCurrent(alert);
		if (BitStream.debugToggle) flowGuard = flowGuard + 1;
	}

	public void run() {
		// The thread field is checked only between tests, so after destroyApp the current
		// 800-frame test still runs to its end.
		while (thread != null) {
			if (running)
				runTest(new prideRel(display), 800);
			else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * XORs each char with one of five constants, picked by index mod 5; applying it twice restores
	 * the input.
	 */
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
					t = 29;
					break;
				case 1:
					t = 127;
					break;
				case 2:
					t = 87;
					break;
				case 3:
					t = 16;
					break;
				default:
					t = 7;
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

	static {
		aboutText = decrypt("");
	}

}
