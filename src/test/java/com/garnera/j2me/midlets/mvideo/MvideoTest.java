/*
 * Drives the mvideo MIDlet in a headless emulator as a user would, against a local HTTP server
 * that serves generated clips. The server and MIDlet start once, and every test shares that one
 * running MIDlet and the static display, so each name-ordered test starts from the screen the
 * previous one left. Frames are checked through Movie's static fields, or by painting mvideo.mc
 * into an offscreen image. The exit test runs main in a child JVM because pressing Exit is
 * expected to end the whole process.
 */
package com.garnera.j2me.midlets.mvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import com.sun.net.httpserver.HttpServer;

import suite.Phone;

/** mvideo as a user runs it; the methods run in name order, from the intro on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MvideoTest {

    /**
     * Frame i of every generated clip is filled with COLOURS[i] and sized SIZES[i] as width,
     * height; tests compare what is shown against these index by index.
     */
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};
    static final int[][] SIZES = {{40, 30}, {60, 20}, {20, 50}};

    static Display display;
    static String site;
    /**
     * Holds the held.smv handler until d_playReturnsAtOnce counts it down; being static and
     * one-shot, it stays open for any later request.
     */
    static CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    static volatile boolean answered;

    @BeforeClass
    public static void startServerAndMvideo() throws IOException {
        site = serve();
        display = Phone.start(mvideo.class.getName());
    }

    /** Serves clip.smv (frames 100 ms apart), slow.smv (1 s apart), an empty body, and
     * held.smv: clip.smv once the test releases it. */
    static String serve() throws IOException {
        // Port 0 lets the system pick a free port, read back on return; the second 0 asks for the
        // default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] clip = clip(2);
        server.createContext("/held.smv", exchange -> {
            try {
                // The result of await is ignored, so after ten seconds the clip is sent even if
                // never released.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            // Set before answering, so assertFalse(answered) right after play fails if play waited
            // for this response.
            answered = true;
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        serve(server, "/clip.smv", clip);
        serve(server, "/slow.smv", clip(20));
        serve(server, "/empty.smv", new byte[0]);
        server.start();
        // Host and port with no scheme, e.g. localhost:54321; tests append the path.
        return "localhost:" + server.getAddress().getPort();
    }

    static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            // For HttpServer, a length of 0 means chunked with unknown size and -1 means no body,
            // so the empty clip is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** A .smv clip: two header bytes, width, height, then delay, length and PNG per frame. */
    static byte[] clip(int delay) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two header bytes, then width 60 and height 50 as single bytes: the largest width and
        // height in SIZES.
        out.write(new byte[] {'S', 'M', 60, 50});
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = new BufferedImage(SIZES[i][0], SIZES[i][1],
                    BufferedImage.TYPE_INT_RGB);
            for (int p = 0; p < SIZES[i][0] * SIZES[i][1]; p++) {
                frame.setRGB(p % SIZES[i][0], p / SIZES[i][0], COLOURS[i]);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(frame, "png", png);
            // Per frame, one delay byte, a big-endian four-byte length and the PNG bytes, so a PNG
            // of n bytes adds 5 + n.
            out.write(delay);
            out.writeInt(png.size());
            png.writeTo(out);
        }
        // A trailing zero byte follows the last frame.
        out.write(0);
        return bytes.toByteArray();
    }

    /** Load, type the URL into the box, Play. */
    static void play(String url) {
        // SOFT2 first brings up mvideo.tb if it isn't current; pressed again on mvideo.tb it
        // plays, so the key goes once or twice.
        if (display.getCurrent() != mvideo.tb) {
            Phone.press("SOFT2");
            assertTrue(Phone.await(() -> display.getCurrent() == mvideo.tb));
        }
        mvideo.tb.setString(url);
        Phone.press("SOFT2");
        assertTrue(Phone.await(() -> display.getCurrent() == mvideo.mc));
    }

    static Image screen() {
        Image image = Image.createImage(MapCanvas.CanvasWidth, MapCanvas.CanvasHeight);
        mvideo.mc.paint(image.getGraphics());
        return image;
    }

    /** How many dark pixels lie in the area. */
    static int dark(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for (int pixel : rgb) {
            // Dark means the top bit of red, green and blue is clear, i.e. every channel below
            // 0x80; alpha is masked off.
            count += (pixel & 0x808080) == 0 ? 1 : 0;
        }
        return count;
    }

    static boolean movieRunning() {
        // getAllStackTraces lists only live threads, so a Movie that has finished no longer
        // counts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Movie) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_introPaintsTheTitlesAndSoftKeyLabels() {
        assertTrue(Phone.await(() -> display.getCurrent() == mvideo.mc));
        assertEquals(0, mvideo.mc.mode);
        Image image = screen();
        int width = MapCanvas.CanvasWidth;
        int height = MapCanvas.CanvasHeight;
        int line = Font.getDefaultFont().getHeight();
        // Title t starts at (height - line) / 2 - line * (1 - t): one line above the middle, at
        // it, and one below; nothing above the first is dark.
        assertEquals(0, dark(image, 0, 0, width, (height - line) / 2 - line));
        for (int title = 0; title < 3; title++) {
            assertTrue(dark(image, 0, (height - line) / 2 - line * (1 - title), width, line) > 20);
        }
        // The left and right thirds of the bottom line hold the soft-key labels.
        assertTrue(dark(image, 0, height - line, width / 3, line) > 10);
        assertTrue(dark(image, width * 2 / 3, height - line, width / 3, line) > 10);
    }

    @Test
    public void b_loadKeyShowsTheUrlBoxWithPlay() {
        Phone.press("SOFT2");
        assertTrue(Phone.await(() -> display.getCurrent() == mvideo.tb));
        assertEquals("Load URL:", mvideo.tb.getTitle());
        assertTrue(Phone.await(() -> {
            for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
                SoftButton soft = (SoftButton) button;
                if (soft.getName().equals("SOFT2") && soft.getCommand() != null) {
                    return soft.getCommand().getLabel().equals("Play");
                }
            }
            return false;
        }));
    }

    @Test
    public void c_playShowsEachFrameCentredInOrderThenStops() {
        // Frames are recorded by identity as await polls every millisecond: each Movie.pic unlike
        // the one before the play and unlike the last recorded is added.
        Image before = Movie.pic;
        List<Image> shown = new ArrayList<>();
        play(site + "/clip.smv");
        assertTrue(Phone.await(() -> {
            Image pic = Movie.pic;
            if (pic != before && (shown.isEmpty() || shown.get(shown.size() - 1) != pic)) {
                shown.add(pic);
            }
            return shown.size() == 3;
        }));
        for (int i = 0; i < 3; i++) {
            Image pic = shown.get(i);
            assertEquals(SIZES[i][0], pic.getWidth());
            assertEquals(SIZES[i][1], pic.getHeight());
            int[] rgb = new int[1];
            pic.getRGB(rgb, 0, 1, pic.getWidth() / 2, pic.getHeight() / 2, 1, 1);
            assertEquals(COLOURS[i], rgb[0] & 0xFFFFFF);
        }
        // The position centres the 60x50 header size, not each frame; y also takes 16 from the
        // height first.
        assertEquals((MapCanvas.CanvasWidth - 60) / 2, Movie.xpos);
        assertEquals((MapCanvas.CanvasHeight - 16 - 50) / 2, Movie.ypos);
        assertTrue(Phone.await(() -> !movieRunning()));
        int[] rgb = new int[1];
        // After the movie ends the last frame, 20x50 blue, stays drawn at xpos, ypos, and (xpos +
        // 10, ypos + 25) lies inside it.
        screen().getRGB(rgb, 0, 1, Movie.xpos + 10, Movie.ypos + 25, 1, 1);
        assertEquals(COLOURS[2], rgb[0] & 0xFFFFFF);
    }

    @Test
    public void d_urlWithoutAClipShowsInvalidUrl() {
        // One URL points at port 1 on localhost, the other gets an empty body; both must set
        // Movie.error.
        for (String url : new String[] {"localhost:1/clip.smv", site + "/empty.smv"}) {
            // Movie.error is static and stays set from the previous URL unless cleared.
            Movie.error = false;
            play(url);
            assertTrue(url, Phone.await(() -> Movie.error));
            Image image = screen();
            int line = Font.getDefaultFont().getHeight();
            // The message line spans middle - line to middle, and nothing above it is dark.
            int middle = (MapCanvas.CanvasHeight + line) / 2;
            assertEquals(0, dark(image, 0, 0, MapCanvas.CanvasWidth, middle - line));
            assertTrue(dark(image, 0, middle - line, MapCanvas.CanvasWidth, line) > 20);
        }
    }

    @Test
    public void d_playReturnsAtOnceWhileTheServerHoldsItsAnswer() {
        // Cleared so the await below only sees a frame from this play.
        Movie.pic = null;
        play(site + "/held.smv");
        assertFalse(answered);
        release.countDown();
        // Height 50 belongs only to the last frame, SIZES[2], so this waits for the whole clip.
        assertTrue(Phone.await(() -> Movie.pic != null && Movie.pic.getHeight() == 50
                && !movieRunning()));
    }

    @Test
    public void e_exitKeyStopsTheMovieAndEndsTheMidlet() throws Exception {
        File output = File.createTempFile("mvideo", ".log");
        output.deleteOnExit();
        // Same JVM and classpath, running main below with the slow clip; all output goes to a
        // temporary file that the asserts print on failure.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                MvideoTest.class.getName(), site + "/slow.smv").redirectErrorStream(true)
                .redirectOutput(output).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(output.toPath()));
        // "playing" shows the movie was running when Exit was pressed; exit value 0 shows the
        // MIDlet ended the JVM, as main itself exits with 1.
        assertTrue(printed, printed.contains("playing"));
        assertEquals(printed, 0, child.exitValue());
    }

    /** In a child JVM: play a slow clip, press Exit while it plays. */
    public static void main(String[] args) {
        display = Phone.start(mvideo.class.getName());
        play(args[0]);
        // The result is ignored; "playing" is printed either way, and the parent checks the exit
        // value.
        Phone.await(() -> Movie.pic != null && movieRunning());
        System.out.println("playing");
        Phone.press("SOFT1");
        // Waits ten seconds for a condition that never holds, giving Exit time to end the process;
        // reaching System.exit(1) means it did not.
        Phone.await(() -> false);
        System.exit(1);
    }
}
