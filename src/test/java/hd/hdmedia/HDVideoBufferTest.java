/*
 * Checks HDVideoBuffer's pacing with hand-computed byte counts and time stamps: buffering up to
 * playLatency at the start and after running dry, dropping the oldest data above maxLatency, video
 * gated by the audio clock, and wall-clock pacing in video-only mode.
 */
package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// At 1000 Hz one millisecond of audio is 2 bytes.
@RunWith(RobolectricTestRunner.class)
public class HDVideoBufferTest
{
    private static byte[] filled(int length, int value)
    {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    public void audioBuffersUpToPlayLatencyAtStartAndAfterRunningDry()
    {
        // playLatency 0.1 s is 200 bytes and maxLatency 1 s is 2000 bytes.
        HDVideoBuffer buffer = new HDVideoBuffer(1000, 0.1f, 1f, false);
        buffer.pushAudio(filled(150, 1), 0);
        // 150 bytes is below the 200 needed to stop buffering.
        assertNull(buffer.popAudio(100));
        buffer.pushAudio(filled(150, 2), 75);

        byte[] expected = filled(200, 1);
        Arrays.fill(expected, 150, 200, (byte) 2);
        // 300 bytes are queued, enough to stop buffering. The pop takes all of the first chunk and
        // 50 bytes of the second.
        assertArrayEquals(expected, buffer.popAudio(200));
        // The second chunk's stamp plus its offset in milliseconds: 75 + 50 * 500 / 1000 = 100.
        assertEquals(100, buffer.getAudioCurrentTimeStamp());
        // 100 bytes are left, which is 0.05 s.
        assertEquals(0.05f, buffer.getAudioBufferTime(), 1e-6);

        // Asking for more than is queued returns null and turns buffering back on.
        assertNull(buffer.popAudio(200));
        buffer.pushAudio(filled(50, 3), 150);
        // 150 bytes would cover the pop, but buffering needs the full 200 first.
        assertNull(buffer.popAudio(100));
        buffer.pushAudio(filled(50, 4), 175);
        assertNotNull(buffer.popAudio(100));
    }

    @Test
    public void dropsTheOldestAboveMaxLatency()
    {
        // Here playBytes is 200 and maxBytes is 400.
        HDVideoBuffer buffer = new HDVideoBuffer(1000, 0.1f, 0.2f, false);
        buffer.pushAudio(filled(300, 1), 0);
        // 500 bytes exceeds 400, so 500 - 200 = 300 bytes are dropped: exactly the first chunk,
        // leaving 0.1 s.
        buffer.pushAudio(filled(200, 2), 150);
        assertEquals(0.1f, buffer.getAudioBufferTime(), 1e-6);
        // 200 bytes meets the play latency, so this pop succeeds and leaves the stamp at 150 + 200
        // * 500 / 1000 = 250.
        assertArrayEquals(filled(200, 2), buffer.popAudio(200));
        assertEquals(250, buffer.getAudioCurrentTimeStamp());

        // Stamps 0, 100, 200 and 300. Pushing 300 makes the spread 300 ms, above the 200 ms limit,
        // so frame 0 is dropped.
        for (int stamp = 0; stamp <= 300; stamp += 100)
            buffer.pushVideo(filled(4, stamp / 100), stamp);
        assertEquals(3, buffer.getVideoFramesCount());
    }

    @Test
    public void videoWaitsForTheAudioClock()
    {
        // A play latency of 0 lets any queued audio end buffering at once.
        HDVideoBuffer buffer = new HDVideoBuffer(1000, 0f, 1f, false);
        buffer.pushVideo(filled(4, 0), 0);
        buffer.pushVideo(filled(4, 1), 100);
        // The audio clock is still -1, so no frame is due.
        assertNull(buffer.popVideo());
        assertEquals(-1, buffer.getVideoCurrentTimeStamp());

        buffer.pushAudio(filled(200, 9), 0);
        // 100 bytes is 50 ms, which moves the audio clock to 50: frame 0 is due but frame 100 is
        // not.
        buffer.popAudio(100);
        assertArrayEquals(filled(4, 0), buffer.popVideo());
        assertNull(buffer.popVideo());
        buffer.popAudio(100);
        assertArrayEquals(filled(4, 1), buffer.popVideo());
        assertEquals(100, buffer.getVideoCurrentTimeStamp());
    }

    /**
     * Polls every 10 ms for about 5 s at most.
     */
    private static byte[] waitForVideo(HDVideoBuffer buffer) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            byte[] frame = buffer.popVideo();
            if(frame != null)
                return frame;
            Thread.sleep(10);
        }
        throw new AssertionError("no frame came due");
    }

    @Test
    public void videoOnlyIsPacedByTheWallClock() throws InterruptedException
    {
        // In video-only mode the first frame is due 500 ms after it was queued.
        HDVideoBuffer buffer = new HDVideoBuffer(1000, 0.5f, 10f, true);
        buffer.pushVideo(filled(4, 0), 1000);
        buffer.pushVideo(filled(4, 1), 1600);
        assertNull(buffer.popVideo());

        assertArrayEquals(filled(4, 0), waitForVideo(buffer));
        long shown = System.nanoTime();
        assertNull(buffer.popVideo());
        assertArrayEquals(filled(4, 1), waitForVideo(buffer));
        // The stamps differ by 600 ms, so the second frame is due 600 ms after the first was
        // shown. The 500 ms bound leaves room for polling delay.
        assertTrue(System.nanoTime() - shown >= 500000000L);
    }
}
