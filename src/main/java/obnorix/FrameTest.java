/*
 * Contract a frame test fulfils: its screen, setup, per-frame step and display name.
 */
package obnorix;

import javax.microedition.lcdui.Displayable;

public abstract interface FrameTest{
	public abstract Displayable getDisplayable();
	public abstract void initialize();
	public abstract void doFrame();
	public abstract String getTestName();
}
