/*
 * Drives a whole HDVideoPlayer over a GLSurfaceView under Robolectric. Audio written to the track
 * is captured through a ShadowAudioTrack listener, first-frame events through the
 * HDRoomStatusHelper singleton, and the drawn frame is read from the renderer's package-private
 * planes. Every test must call start, because the @After method stops _player.
 */
package hd.hdmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

// 16x16 I420 frames (256 + 64 + 64 bytes), each filled with one value; audio at 8000 Hz.
@RunWith(RobolectricTestRunner.class)
public class HDVideoPlayerTest
{
    /**
     * 16 * 16 + 2 * (8 * 8) = 384 bytes.
     */
    private static final int FRAME_SIZE = 384;
    /**
     * Copy-on-write lists, because the player's threads add to them while the test thread reads.
     */
    private final List<String> _firstFrames = new CopyOnWriteArrayList<>();
    private final List<byte[]> _written = new CopyOnWriteArrayList<>();
    private HDVideoPlayer _player;

    @Before
    public void listen()
    {
        // Replaces the singleton's listener for each test, so events from earlier tests are not
        // counted.
        HDRoomStatusHelper.getInstance().setListener(_firstFrames::add);
        // Copies each buffer, since the written array could be reused after the callback returns.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> _written.add(data.clone()));
    }

    @After
    public void stop()
    {
        _player.stopPlay();
    }

    private void start(boolean videoOnly)
    {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        _player = new HDVideoPlayer(8000, 0.1f, 2f, 16, 16, view, 1f, videoOnly, "user-1");
        _player.startPlay();
    }

    private static byte[] filled(int length, int value)
    {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Waits up to about 5 s, then asserts once more so that a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Checks the first Y byte, the first U byte and the last V byte (63 of 64), so the whole frame
     * must have reached the renderer.
     */
    private boolean rendererShows(int value)
    {
        GLFrameRenderer renderer = _player.getRender();
        return renderer._y.get(0) == value && renderer._u.get(0) == value && renderer._v.get(63) == value;
    }

    @Test
    public void playsAudioAndVideoOfOneUser() throws InterruptedException
    {
        start(false);
        // Before anything is pushed, the player is expected to write zero-filled audio.
        waitFor(() -> _written.stream().anyMatch(data -> data.length > 0 && data[0] == 0));
        for (int i = 0; i < 10; i++)
        {
            // 1600 bytes of 16-bit audio at 8000 Hz is 100 ms, matching the 100 ms stamp step.
            _player.pushAudio(filled(1600, 7), i * 100);
            // Frame values run from 1 to 10, so a frame's value is 1 + stamp / 100.
            _player.pushVideo(filled(FRAME_SIZE, 1 + i), i * 100);
        }
        waitFor(() -> _player.getVideoTimeStamp() >= 300 && _written.stream().anyMatch(data -> data[0] == 7));

        // Video waits for the audio clock, so its stamp cannot pass the audio stamp.
        assertTrue(_player.getAudioTimeStamp() >= _player.getVideoTimeStamp());
        assertTrue(_player.getBufferTime() < 1f);
        assertTrue(_player.getVideoFrames() < 10);
        // For example, a video stamp of 300 means the renderer must hold frame value 4.
        waitFor(() -> rendererShows(1 + (int) (_player.getVideoTimeStamp() / 100)));
        // Several frames are drawn, but the first-frame event is expected exactly once.
        assertEquals(Arrays.asList("user-1"), _firstFrames);
    }

    @Test
    public void videoOnlyShowsFramesWithoutAudio() throws InterruptedException
    {
        start(true);
        _player.pushVideo(filled(FRAME_SIZE, 5), 0);
        waitFor(() -> rendererShows(5));
        assertEquals(Arrays.asList("user-1"), _firstFrames);
    }

    @Test
    public void frameOfTheWrongSizeIsDropped() throws InterruptedException
    {
        start(true);
        // 400 bytes, which does not match a 384-byte frame.
        _player.pushVideo(filled(FRAME_SIZE + 16, 9), 0);
        // The queue empties once the frame is popped, even though it is never drawn.
        waitFor(() -> _player.getVideoFrames() == 0);
        // Allows time for a draw that should not happen; the Y plane must still be zero and no
        // event sent.
        Thread.sleep(200);
        assertEquals(0, _player.getRender()._y.get(0));
        assertTrue(_firstFrames.isEmpty());
    }

    @Test
    public void stopsWhenTheAudioTrackCouldNotBeMade()
    {
        // An odd size holds no whole 16-bit frames, so the track can't be made and startPlay
        // returns before audio starts.
        ShadowAudioTrack.setMinBufferSize(1001);
        // finally restores the shadow's buffer size so later tests can build a track.
        try
        {
            start(false);
            _player.stopPlay();
        }
        finally
        {
            ShadowAudioTrack.setMinBufferSize(1024);
        }
    }
}
