/*
 * Drives OMSimpleCodec's static calls as the native runtime does, against audio codecs registered
 * in Robolectric's ShadowMediaCodecList, whose MediaCodec passes the bytes through unchanged. Each
 * sequence of codec calls runs on its own thread through onAudioThread, while the test thread
 * keeps idling the main looper, because MediaCodec's callbacks are delivered there and a pull
 * waits on them. Pull results are compared as integer lists: a positive count of bytes copied,
 * -100 for an output format change, -101 for the end of stream. createCodec returns -1 when no
 * codec of the requested direction handles the type. setUp registers the codecs first and then
 * loads the application.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Job 38: the native runtime's audio codec calls, answered by Robolectric's MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class OMSimpleCodecJobTest {
    /**
     * Short names for the two MIME types that the registered codecs advertise.
     */
    private static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final String AMR_WB = MediaFormat.MIMETYPE_AUDIO_AMR_WB;

    @Before
    public void setUp() {
        // The device's codecs: AAC both ways, AMR-WB as an encoder only.
        addCodec("c2.test.aac.decoder", AAC, false);
        addCodec("c2.test.aac.encoder", AAC, true);
        addCodec("c2.test.amrwb.encoder", AMR_WB, true);
        Host.loadApplication();
    }

    private static void addCodec(String name, String type, boolean encoder) {
        // Each codec advertises one 44100 Hz stereo format. The encoder flag is set on both the
        // info and its capabilities, so the list files the codec under the matching direction.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(encoder)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(type, 44100, 2))
                .setIsEncoder(encoder)
                .build())
            .build());
    }

    /**
     * The runtime calls the codec from its own audio thread; MediaCodec's callbacks arrive on the
     * main looper, which this thread keeps running meanwhile.
     */
    private static <T> T onAudioThread(Callable<T> work) throws Exception {
        // The FutureTask lets the test thread poll isDone, and through get it rethrows anything
        // the codec work threw.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            // Each pass delivers whatever MediaCodec posted to the main looper, so the callbacks
            // the audio thread is waiting for get run.
            Host.idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    /** Appends, pulls, closes input and pulls to the end; returns every result in order. */
    private static int[] runCodec(boolean encoder, byte[] input, byte[] output) throws Exception {
        return onAudioThread(() -> {
            // The id is handed to every later call, and a later codec gets a larger id, which the
            // first test checks.
            long id = OMSimpleCodec.createCodec(AAC, 44100, 2, 2, encoder);
            // Appends all eight input bytes; the result is the count taken, 8 in both runs.
            int appended = OMSimpleCodec.appendInput(id, input, 0, input.length, 0, 10000, 3);
            // A decoder's first pull returns -100 for its format change and yields the samples
            // only on the next pull; an encoder's first pull already returns the 8 bytes.
            int first = OMSimpleCodec.pullOutput(id, output, 0, output.length, 10000, 3);
            int rate = OMSimpleCodec.getOutputSampleRate(id);
            // Skipped when the first pull already returned all the input, so the encoder's row
            // shows 0 in this place.
            int second = first == input.length ? 0
                : OMSimpleCodec.pullOutput(id, output, 0, output.length, 10000, 3);
            // closeInput gives 0, and the pull after it sees -101, the end of stream, after which
            // isFinished is true.
            int closed = OMSimpleCodec.closeInput(id);
            int end = OMSimpleCodec.pullOutput(id, new byte[16], 0, 16, 10000, 3);
            boolean finished = OMSimpleCodec.isFinished(id);
            OMSimpleCodec.destroyCodec(id);
            // The last entry is a pull on the destroyed id, which returns 0 rather than any bytes.
            return new int[] { (int) id, appended, first, rate, second, closed, end, finished ? 1 : 0,
                OMSimpleCodec.pullOutput(id, output, 0, output.length, 10000, 3) };
        });
    }

    @Test
    public void aacDecoderAndEncoderRunFromCreateToDestroy() throws Exception {
        byte[] input = { 1, 2, 3, 4, 5, 6, 7, 8 };
        byte[] decoded = new byte[64];
        int[] decoder = runCodec(false, input, decoded);
        // id, appended, format change (-100), sample rate, the samples, closeInput, EOS (-101),
        // finished, and 0 for the destroyed id.
        assertEquals("[8, -100, 44100, 8, 0, -101, 1, 0]", Arrays.toString(Arrays.copyOfRange(decoder, 1, 9)));
        // The decoder's samples equal the input byte for byte.
        assertArrayEquals(input, Arrays.copyOf(decoded, 8));
        byte[] encoded = new byte[64];
        int[] encoder = runCodec(true, input, encoded);
        // An encoder reports no format change: its first pull yields the bytes.
        assertEquals("[8, 8, 44100, 0, 0, -101, 1, 0]", Arrays.toString(Arrays.copyOfRange(encoder, 1, 9)));
        assertArrayEquals(input, Arrays.copyOf(encoded, 8));
        // The encoder was created after the decoder, so its id is the larger one.
        assertTrue(encoder[0] > decoder[0]);
    }

    @Test
    public void aTypeIsCheckedAgainstTheCodecsOfItsDirection() {
        // An unknown type fails with -1 in either direction.
        assertEquals(-1, OMSimpleCodec.createCodec("audio/x-unknown", 8000, 1, 2, false));
        assertEquals(-1, OMSimpleCodec.createCodec("audio/x-unknown", 8000, 1, 2, true));
        // AMR-WB has an encoder and no decoder.
        assertEquals(-1, OMSimpleCodec.createCodec(AMR_WB, 16000, 1, 2, false));
        long id = OMSimpleCodec.createCodec(AMR_WB, 16000, 1, 2, true);
        assertTrue(id >= 0);
        // The bit rate follows sample rate times channels times 3, here 16000 × 1 × 3 = 48000.
        assertEquals(16000 * 1 * 3, OMSimpleCodec.getBitRate(id));
        OMSimpleCodec.destroyCodec(id);
    }

    private static final byte[] SAMPLES = { 1, 2, 3, 4, 5, 6, 7, 8 };

    private static int pull(long id, byte[] output, int offset) {
        // Fills output from offset to its end, so successive pulls at offsets 0, 4 and 8 lay the
        // bytes side by side.
        return OMSimpleCodec.pullOutput(id, output, offset, output.length - offset, 10000, 3);
    }

    @Test
    public void bytesCopiedBeforeAFormatChangeAreReturnedFirst() throws Exception {
        byte[] decoded = new byte[64];
        int[] results = onAudioThread(() -> {
            long id = OMSimpleCodec.createCodec(AAC, 44100, 2, 2, false);
            OMSimpleCodec.appendInput(id, SAMPLES, 0, 8, 0, 10000, 3);
            int change = pull(id, decoded, 0);
            // Reads only 4 of the buffer's 8 bytes, leaving the other half unread when the format
            // change arrives.
            int head = OMSimpleCodec.pullOutput(id, decoded, 0, 4, 10000, 3);
            // The decoder reports a new format while the rest of its buffer is still unread.
            Map<Long, Object> codecs = ReflectionHelpers.getStaticField(OMSimpleCodec.class, "codecMap");
            // Reaches the codec through the private codecMap and the wrapper's _codec field, then
            // calls MediaCodec's registered callback directly, as the codec itself would report a
            // new 22050 Hz mono format.
            MediaCodec codec = ReflectionHelpers.getField(codecs.get(id), "_codec");
            ReflectionHelpers.<MediaCodec.Callback>getField(codec, "mCallback")
                .onOutputFormatChanged(codec, MediaFormat.createAudioFormat(AAC, 22050, 1));
            // The remaining 4 bytes of the earlier buffer come first, then -100 announces the
            // change, and the sample rate then reads 22050.
            int[] r = { change, head, pull(id, decoded, 4), pull(id, decoded, 8), OMSimpleCodec.getOutputSampleRate(id) };
            OMSimpleCodec.destroyCodec(id);
            return r;
        });
        assertEquals("[-100, 4, 4, -100, 22050]", Arrays.toString(results));
        // The two partial reads together reassemble the 8 samples in their original order.
        assertArrayEquals(SAMPLES, Arrays.copyOf(decoded, 8));
    }

    @Test
    public void resetAndFlushDropTheHalfReadBufferOfTheEarlierSession() throws Exception {
        byte[] decoded = new byte[64];
        int[] results = onAudioThread(() -> {
            long id = OMSimpleCodec.createCodec(AAC, 44100, 2, 2, false);
            int[] r = new int[8];
            // Two rounds: i = 0 resets and i = 4 flushes, and each round fills four entries of r
            // starting at i.
            for (int i = 0; i < 8; i += 4) {
                OMSimpleCodec.appendInput(id, SAMPLES, 0, 8, 0, 10000, 3);
                if (i == 0) {
                    // Only the first round has a format change pending before the data; in the
                    // second round the first pull already returns bytes.
                    pull(id, decoded, 0);  // the format change
                }
                // Half a buffer is read, then the codec is reset, or flushed.
                OMSimpleCodec.pullOutput(id, decoded, 0, 4, 10000, 3);
                if (i == 0) {
                    OMSimpleCodec.reset(id);
                } else {
                    OMSimpleCodec.flush(id);
                }
                // The single byte is accepted (1), and the next pull reports -100 instead of the 4
                // bytes left unread before the restart. The pull after that returns the one new
                // byte, which is 9.
                r[i] = OMSimpleCodec.appendInput(id, new byte[] { 9 }, 0, 1, 0, 10000, 3);
                r[i + 1] = pull(id, decoded, 0);
                r[i + 2] = pull(id, decoded, 0);
                r[i + 3] = decoded[0];
            }
            OMSimpleCodec.destroyCodec(id);
            return r;
        });
        // Each restart reports its format, then the new sample comes.
        assertEquals("[1, -100, 1, 9, 1, -100, 1, 9]", Arrays.toString(results));
    }

    @Test
    public void aPullAfterCloseInputEndsWhenTheCodecSendsNoEndOfStream() throws Exception {
        long id = onAudioThread(() -> {
            long c = OMSimpleCodec.createCodec(AAC, 44100, 2, 2, false);
            OMSimpleCodec.appendInput(c, SAMPLES, 0, 8, 0, 10000, 3);
            // The two pulls consume the format change and the 8 samples, so nothing is left
            // pending when input closes.
            pull(c, new byte[8], 0);
            pull(c, new byte[8], 0);
            return c;
        });
        // Delivers everything the codec has posted so far; after this point the main looper is not
        // run again.
        Host.idle();
        assertEquals(0, OMSimpleCodec.closeInput(id));
        // The main looper is not run again, so the codec's end-of-stream buffer never arrives.
        FutureTask<Integer> end = new FutureTask<>(() -> pull(id, new byte[8], 0));
        Thread thread = new Thread(end);
        // A daemon thread, so a pull that never returned could not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The pull has to give -101 by itself within five seconds, since with the looper idle no
        // end-of-stream buffer can reach it.
        assertEquals(-101, (int) end.get(5, TimeUnit.SECONDS));
        OMSimpleCodec.destroyCodec(id);
    }
}
