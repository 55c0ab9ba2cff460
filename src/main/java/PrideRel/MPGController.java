package PrideRel;

import java.io.InputStream;

/**
 * Plays an MPEG-1 system stream (ISO/IEC 11172-1). This class is the demultiplexer: on its own
 * thread it reads pack headers, the system header and packets, skips every packet that is not
 * video, and hands each video packet to an MPGVideoDecoder on a second thread. Both read the one
 * BitStream in turns: when a packet is used up, BitStream.nextLong calls toggle0, and the
 * demultiplexer answers with the next video packet and toggle1.
 */
public class MPGController implements Runnable {

    public static int flowGuard;
    public static int controlFlag;

    private static final int PACK_HEADER = 0x1BA;
    private static final int END_CODE = 0x1B9;
    private static final int FIRST_VIDEO_STREAM = 0x1E0;
    private static final int LAST_VIDEO_STREAM = 0x1EF;

    private BitStream stream;
    private MPGVideoDecoder video;

    public MPGController(InputStream in) {
        stream = new BitStream(in);
        video = new MPGVideoDecoder(stream);
    }

    /** Starts demultiplexing; the decoder thread starts with the first video packet. */
    public void start() {
        new Thread(this).start();
    }

    /** The newest frame, width * height 0xRRGGBB values row by row; null before the first. */
    public int[] getVideoFrame() {
        return video.getFrame();
    }

    public int getVideoBufferWidth() {
        return video.width;
    }

    public int getVideoBufferHeight() {
        return video.height;
    }

    public void run() {
        boolean decoding = false;
        while (true) {
            stream.goToNextStartCode();
            int code = stream.readBits(32);
            if ((code >>> 8) != 1 || code == END_CODE) {
                break;
            }
            if (code == PACK_HEADER) {
                // MPEG-1 pack: SCR and mux_rate, 8 bytes
                stream.skipBytes(8);
                continue;
            }
            int length = stream.readBits(16);
            if (code < FIRST_VIDEO_STREAM || code > LAST_VIDEO_STREAM) {
                stream.skipBytes(length);
                continue;
            }
            // Packet header: stuffing bytes, STD buffer fields, then PTS, PTS and DTS, or 0x0F
            int headerBytes = 1;
            while (stream.compareBits(0xFF, 8)) {
                stream.readBits(8);
                headerBytes++;
            }
            if (stream.compareBits(1, 2)) {
                stream.readBits(16);
                headerBytes += 2;
            }
            if (stream.compareBits(2, 4)) {
                stream.readBits(32);
                stream.readBits(8);
                headerBytes += 4;
            } else if (stream.compareBits(3, 4)) {
                stream.readBits(32);
                stream.readBits(32);
                stream.readBits(16);
                headerBytes += 9;
            } else {
                stream.readBits(8);
            }
            // The payload bytes already in the bit buffer are the decoder's first ones
            stream.setRestBytes(length - headerBytes - stream.getReadBytes());
            // Held until toggle1 waits, so the decoder cannot call toggle0 before then
            synchronized (stream) {
                if (!decoding) {
                    new Thread(video).start();
                    decoding = true;
                }
                stream.toggle1();
            }
        }
        if (decoding) {
            // No more video: drop what this thread read ahead, and let the decoder run to the end
            stream.readBits(stream.getReadBytes() << 3);
            stream.toggle1();
        }
    }
}
