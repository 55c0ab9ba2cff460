package obnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import PrideRel.MPGControllerTest;
import suite.Phone;

/** MPGPlay as the phone starts it: 800-frame runs on a prideRel canvas, and About. */
public class MPGPlayTest {

    static Display display;

    @BeforeClass
    public static void startMPGPlay() {
        display = Phone.start("MPGPlay");
    }

    @Test
    public void frameLoopRunsOnThePrideRelCanvas() {
        Set<Long> counts = new HashSet<>();
        assertTrue(Phone.await(() -> {
            Displayable current = display.getCurrent();
            if (current instanceof prideRel) {
                counts.add(((prideRel) current).frameCounter);
            }
            return counts.size() > 3;
        }));
    }

    @Test
    public void aboutShowsAnAlertUntilDismissed() {
        // Each new run puts its canvas back, so the key is pressed again until the alert is seen
        Alert alert = null;
        for (int i = 0; i < 20 && alert == null; i++) {
            Phone.press("SOFT2");
            long end = System.nanoTime() + 100000000;
            while (alert == null && System.nanoTime() < end) {
                Displayable current = display.getCurrent();
                alert = current instanceof Alert ? (Alert) current : null;
            }
        }
        assertNotNull(alert);
        assertEquals(Alert.FOREVER, alert.getTimeout());
    }

    @Test
    public void paintDrawsTheFrameDoubledUnderTheCounterBars() {
        prideRel canvas = new prideRel(display);
        canvas.controller = MPGControllerTest.playToEnd("box.mpg");
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] frame = canvas.controller.getVideoFrame();
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        // Frame pixel (x, y) covers (2x, 20 + 2y) to (2x + 1, 21 + 2y); the counter's digits,
        // drawn below its bar, overlap the first rows
        for (int y = 3; y < 48; y += 5) {
            for (int x = 0; x < 64; x += 3) {
                int expected = frame[y * 64 + x];
                assertEquals(expected, pixels[(20 + 2 * y) * canvas.getWidth() + 2 * x] & 0xFFFFFF);
                assertEquals(expected,
                        pixels[(21 + 2 * y) * canvas.getWidth() + 2 * x + 1] & 0xFFFFFF);
            }
        }
        // The counter bar covers the top left corner, the FPS bar the bottom one
        assertEquals(0xFFFFFF, pixels[5 * canvas.getWidth() + 85] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[(canvas.getHeight() - 9) * canvas.getWidth() + 5] & 0xFFFFFF);
        // With no clip to play there is no controller: the bars are drawn all the same
        canvas.controller = null;
        image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        image.getGraphics().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        assertEquals(0xFFFFFF, pixels[5 * canvas.getWidth() + 85] & 0xFFFFFF);
        assertEquals(0, pixels[40 * canvas.getWidth() + 40] & 0xFFFFFF);
    }
}
