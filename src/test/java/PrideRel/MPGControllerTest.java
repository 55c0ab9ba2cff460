package PrideRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import suite.Phone;

/**
 * The clips were made with ffmpeg from raw RGB frames, 64x48 at 24 frames a second.
 * box.mpg: 12 frames (I B B P B B P B B P B P) with an MP2 tone, in 256-byte packets
 * (-c:v mpeg1video -q:v 4 -bf 2 -g 12 -c:a mp2 -b:a 32k -ac 1 -packetsize 256 -f mpeg):
 * background (32, 96, 192) and a 16x16 box (240, 224, 32) at x = 4 + 4n, y = 16 in frame n.
 * ramp.mpg: 16 frames, I then P (-q:v 3 -bf 0 -g 16 -packetsize 512 -f mpeg): each row is
 * red 128 + 90 s, green 128, blue 128 - 90 s with s = sin(2 pi (x - n / 2) / 24), a colour
 * wave that moves right half a pixel a frame.
 */
public class MPGControllerTest {

    /** Starts a controller as prideRel does. */
    public static MPGController play(InputStream in) {
        MPGController controller = new MPGController(in);
        controller.start();
        return controller;
    }

    public static MPGController play(String clip) {
        return play(MPGControllerTest.class.getResourceAsStream(clip));
    }

    /** Plays a clip to its end, when its decoder thread has gone and a frame stays. */
    public static MPGController playToEnd(String clip) {
        MPGController controller = play(clip);
        assertTrue(Phone.await(() -> controller.getVideoFrame() != null
                && threads(MPGVideoDecoder.class) == 0));
        return controller;
    }

    /** How many threads run in the given class. */
    public static int threads(Class<?> type) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (Arrays.toString(stack).contains(type.getName() + ".")) {
                count++;
            }
        }
        return count;
    }

    /** Each new frame the controller shows, until there are count of them. */
    static List<int[]> frames(MPGController controller, int count) {
        List<int[]> frames = new ArrayList<>();
        Phone.await(() -> {
            int[] frame = controller.getVideoFrame();
            if (frame != null && (frames.isEmpty()
                    || !Arrays.equals(frame, frames.get(frames.size() - 1)))) {
                frames.add(frame.clone());
            }
            return frames.size() == count;
        });
        return frames;
    }

    static void assertColour(int expected, int[] frame, int x, int y) {
        int actual = frame[y * 64 + x];
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = ((actual >> shift) & 0xFF) - ((expected >> shift) & 0xFF);
            assertTrue("(" + x + ", " + y + ") " + Integer.toHexString(actual),
                    Math.abs(difference) <= 24);
        }
    }

    @Test
    public void boxClipPlaysInDisplayOrderWithTheColoursDrawn() {
        MPGController controller = play("box.mpg");
        List<int[]> frames = frames(controller, 12);
        assertEquals(12, frames.size());
        assertEquals(64, controller.getVideoBufferWidth());
        assertEquals(48, controller.getVideoBufferHeight());
        for (int n = 0; n < 12; n++) {
            int[] frame = frames.get(n);
            int left = 4 + 4 * n;
            assertColour(0x2060C0, frame, 1, 1);
            assertColour(0x2060C0, frame, left + 8, 4);
            assertColour(0x2060C0, frame, left + 8, 44);
            assertColour(0xF0E020, frame, left, 24);
            assertColour(0xF0E020, frame, left + 8, 16);
            assertColour(0xF0E020, frame, left + 15, 31);
            assertColour(0x2060C0, frame, left - 2, 24);
            if (left + 17 < 64) {
                assertColour(0x2060C0, frame, left + 17, 24);
            }
        }
    }

    @Test
    public void streamsEndQuietlyWithNoThreadSpinning() throws InterruptedException {
        // At the end of a clip the last frame stays and what is left of the player waits
        MPGController controller = playToEnd("box.mpg");
        assertColour(0xF0E020, controller.getVideoFrame(), 50, 24);
        for (Map.Entry<Thread, StackTraceElement[]> thread
                : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()
                    && Arrays.toString(thread.getValue()).contains("PrideRel.")) {
                assertSame(Thread.State.WAITING, thread.getKey().getState());
            }
        }
        // An empty stream, and one with no system start codes, end with no frame
        byte[] noStartCodes = new byte[5000];
        Arrays.fill(noStartCodes, (byte) 0x55);
        for (byte[] stream : new byte[][] {new byte[0], noStartCodes}) {
            int waiting = threads(MPGController.class);
            MPGController empty = play(new ByteArrayInputStream(stream));
            Thread.sleep(300);
            assertEquals(waiting, threads(MPGController.class));
            assertEquals(0, threads(MPGVideoDecoder.class));
            assertNull(empty.getVideoFrame());
        }
    }

    @Test
    public void chromaFollowsHalfSampleVectorsAcrossPPictures() {
        // Chroma predicted half a sample off drifts further from the wave with each P picture
        List<int[]> frames = frames(play("ramp.mpg"), 16);
        assertEquals(16, frames.size());
        for (int n = 0; n < 16; n++) {
            double error = 0;
            for (int i = 0; i < 64 * 48; i++) {
                double s = Math.sin(2 * Math.PI * ((i % 64) - n / 2.0) / 24);
                int rgb = frames.get(n)[i];
                error += Math.abs((rgb >> 16) - (128 + 90 * s))
                        + Math.abs(((rgb >> 8) & 0xFF) - 128) + Math.abs((rgb & 0xFF) - (128 - 90 * s));
            }
            assertTrue("frame " + n + ": " + error / (64 * 48 * 3), error / (64 * 48 * 3) < 9);
        }
    }
}
