/*
 * Runs a synthetic 440 Hz tone through three native codec wrappers and checks what comes back.
 * encodeTone turns a sine wave into encoded blocks, join concatenates them into one stream, and
 * assertTone feeds that stream to a decoder in fixed-size chunks and measures the frequency by
 * counting sign changes. The MP3 and Opus tests vary the chunk size and starting point and check
 * the reported rate and channel count. The AAC test instead walks the frame headers of the file it
 * writes. Each test also calls the encoder or decoder after closing it and expects null back or no
 * change.
 */
package com.gallalio.android;

import static org.junit.Assert.*;

import com.gallalio.android.Encoder.AacEncoder;
import com.gallalio.android.OggOpus.NativeOggOpus;
import com.gallalio.android.WebCam.NativeLameEncode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JNI codecs: a 440 Hz tone through each encoder and back (Robolectric: one class loader). */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    static final int RATE = 48000;

    /** Four seconds of 440 Hz in every channel, encoded in blocks of 2048 samples as AudioBroadcastThread reads them. */
    static byte[][] encodeTone(int channels, BiFunction<short[], Integer, byte[]> encoder) {
        short[] pcm = new short[4 * RATE * channels];
        // i / channels is integer division and gives the frame index, so every channel of a frame
        // holds the same sample; for stereo, i = 0 and 1 both use frame 0. An amplitude of 10000
        // stays within short range.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (i / channels) / RATE));
        // Any tail shorter than a block is dropped: stereo gives 384000 samples, which is 187
        // blocks, and mono gives 192000 samples, which is 93 blocks.
        byte[][] out = new byte[pcm.length / 2048][];
        for (int i = 0; i < out.length; i++) out[i] = encoder.apply(Arrays.copyOfRange(pcm, i * 2048, i * 2048 + 2048), 2048);
        return out;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : parts) all.writeBytes(p);
        return all.toByteArray();
    }

    /** Hands the stream over in fixed chunks as PlaybackThread does; checks 440 Hz in channel 0 of the PCM. */
    static void assertTone(byte[] stream, int chunk, Function<byte[], byte[]> decoder, int channels, double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop stops once a full chunk no longer fits, so a trailing partial chunk is never
        // decoded.
        for (int i = 0; i + chunk <= stream.length; i += chunk) {
            byte[] pcm = decoder.apply(Arrays.copyOfRange(stream, i, i + chunk));
            // A null result means the decoder had no PCM ready for that chunk yet, so nothing is
            // appended.
            if (pcm != null) out.writeBytes(pcm);
        }
        byte[] pcm = out.toByteArray();
        // Samples are 16-bit, so frames is the byte count divided by 2 and by the channel count.
        // Only the middle half, from frames/4 to 3*frames/4, is measured, which leaves out
        // start-up and tail effects.
        int frames = pcm.length / 2 / channels, from = frames / 4, to = frames * 3 / 4, crossings = 0;
        // Offset i*2*channels+1 is the high byte of channel 0's sample in little-endian PCM, and
        // its sign is the sample's sign.
        for (int i = from + 1; i < to; i++)
            if ((pcm[(i - 1) * 2 * channels + 1] < 0) != (pcm[i * 2 * channels + 1] < 0)) crossings++;
        // Each cycle crosses zero twice. For a 4-second stream the middle half is 96000 frames, or
        // 2 seconds; about 1760 crossings give 880 cycles, which is 440 Hz. The tolerance is 5 Hz.
        assertEquals("chunk " + chunk, 440, crossings / 2.0 * RATE / (to - from), 5);
        // At least 60% of the expected audio must come out; for 4 seconds that means more than
        // 115200 frames.
        assertTrue("chunk " + chunk + ": " + frames + " frames", frames > seconds * RATE * 0.6);
    }

    @Test
    public void mp3ToneDecodesInPlaybackChunks() {
        NativeLameEncode encoder = new NativeLameEncode();
        encoder.initEncoder(2, RATE);
        byte[] stream = join(encodeTone(2, encoder::encodeFrame));
        encoder.closeEncoder();
        assertFalse(encoder.isEncoderOpen());
        // After closeEncoder, encodeFrame returns null instead of encoding.
        assertNull(encoder.encodeFrame(new short[2048], 2048));
        for (int chunk : new int[]{1050, 4096}) {
            // Each chunk size gets a fresh decoder, so no state carries over from the previous
            // run.
            NativeLameEncode decoder = new NativeLameEncode();
            decoder.openDecoder();
            // The rate reads 0 before any data is decoded and must be 48000 afterwards.
            assertEquals(0, decoder.getSampleRate());
            assertTone(stream, chunk, decoder::decodeFrame, 2, 4);
            assertEquals(RATE, decoder.getSampleRate());
            assertEquals(2, decoder.getChannelCount());
            decoder.closeDecoder();
            // After closeDecoder, decodeFrame returns null.
            assertNull(decoder.decodeFrame(new byte[chunk]));
        }
    }

    /** A late listener's stream starts anywhere in a frame: the first block decoded already has the encoder's format. */
    @Test
    public void mp3LateListenerGetsTheServersRateFromAnyStartOffset() {
        NativeLameEncode encoder = new NativeLameEncode();
        encoder.initEncoder(1, RATE); // as HttpAudioServer.startCapture encodes the default mono capture
        byte[] stream = join(encodeTone(1, encoder::encodeFrame));
        encoder.closeEncoder();
        // Each start offset, 0 to 1599 in steps of 3, cuts the stream at an arbitrary byte and
        // uses a new decoder.
        for (int start = 0; start < 1600; start += 3) {
            NativeLameEncode decoder = new NativeLameEncode();
            decoder.openDecoder();
            String at = "start " + start;
            // The wrapper checks the format on every non-null block, so even the first decoded
            // block must already report 48000 Hz mono.
            assertTone(Arrays.copyOfRange(stream, start, stream.length), 1050, chunk -> {
                byte[] pcm = decoder.decodeFrame(chunk);
                if (pcm != null) {
                    assertEquals(at, RATE, decoder.getSampleRate());
                    assertEquals(at, 1, decoder.getChannelCount());
                }
                return pcm;
            }, 1, 3);
            decoder.closeDecoder();
        }
    }

    @Test
    public void opusToneDecodesInPlaybackChunksAndForALateListener() {
        NativeOggOpus encoder = new NativeOggOpus();
        encoder.openEncoder(RATE, 1);
        byte[] header = encoder.getHeader();
        byte[][] pages = encodeTone(1, encoder::encodePcm);
        encoder.releaseEncoder();
        assertNull(encoder.encodePcm(new short[2048], 2048));
        assertNull(encoder.getHeader());
        // The late stream is the header followed by only the second half of the pages, so the
        // decoder joins mid-stream and is expected to yield 2 seconds.
        byte[] late = join(header, join(Arrays.copyOfRange(pages, pages.length / 2, pages.length)));
        for (byte[] stream : new byte[][]{join(header, join(pages)), late}) {
            for (int chunk : new int[]{1050, 4096}) {
                NativeOggOpus decoder = new NativeOggOpus();
                decoder.openDecoder();
                assertEquals(0, decoder.getDecoderSampleRate());
                assertTone(stream, chunk, decoder::decodePacket, 1, stream == late ? 2 : 4);
                assertEquals(RATE, decoder.getDecoderSampleRate());
                assertEquals(1, decoder.getDecoderChannelCount());
            }
        }
    }

    @Test
    public void aacWritesAdtsFramesThatGrowWithTheInput() throws Exception {
        File file = File.createTempFile("tone", ".aac");
        AacEncoder encoder = new AacEncoder();
        assertTrue(encoder.open(file.getPath(), RATE, 1));
        long[] sizes = new long[2]; // the first size written, the size after all the tone
        encodeTone(1, (pcm, n) -> {
            encoder.encodeShorts(pcm, n);
            // While slot 0 is still 0, the current length goes there; once it holds a nonzero
            // length, later lengths overwrite slot 1, which ends as the size after the last block.
            sizes[sizes[0] == 0 ? 0 : 1] = file.length();
            return null;
        });
        encoder.encodeBytes(new byte[4096], 4096);
        encoder.close();
        long closed = file.length();
        // Encoding and closing again after close must leave the file length unchanged, as checked
        // below.
        encoder.encodeShorts(new short[2048], 2048);
        encoder.close();
        assertFalse(encoder.isInitialized());
        assertEquals(closed, file.length());
        assertTrue(sizes[0] + " < " + sizes[1] + " <= " + closed, sizes[0] > 0 && sizes[1] > sizes[0] && closed >= sizes[1]);
        byte[] aac = Files.readAllBytes(file.toPath());
        int at = 0, frames = 0, length;
        // These are the ADTS headers: 0xFF plus the masked nibble is the 12-bit sync word, and
        // mask 0xf6 also requires layer 0 while allowing either MPEG ID bit and either CRC flag.
        // The 13-bit frame length is built from the low 2 bits of byte 3, all of byte 4 and the
        // top 3 bits of byte 5. Requiring at least 7, the header size, keeps the walk moving
        // forward.
        while (at + 7 <= aac.length && (aac[at] & 0xff) == 0xff && (aac[at + 1] & 0xf6) == 0xf0
                && (length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xff) << 3) | ((aac[at + 5] & 0xff) >> 5)) >= 7) {
            at += length;
            frames++;
        }
        // The walk must land exactly on the end of the file, so the file holds only whole frames.
        assertEquals(aac.length, at);
        // An AAC frame covers 1024 samples, so 4 seconds at 48000 Hz need at least 187 frames.
        assertTrue(frames + " frames", frames >= 4 * RATE / 1024);
        file.delete();
    }
}
