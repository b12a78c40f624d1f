package hd.hdmedia;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Paces one user's stream for HDVideoPlayer. Audio is 16-bit mono PCM at _sampleRate, so one second
 * is 2 x _sampleRate bytes. Latencies are in seconds, time stamps in milliseconds on one clock for
 * audio and video. The network side pushes while the player's audio and video loops pop, so every
 * method holds the buffer's lock.
 */
class HDVideoBuffer
{
    private static class Chunk
    {
        final byte[] data;
        final long timeStamp;
        final long pushTime;
        int offset;

        Chunk(byte[] data, long timeStamp, long pushTime)
        {
            this.data = data;
            this.timeStamp = timeStamp;
            this.pushTime = pushTime;
        }
    }

    private final int _sampleRate;
    private final float _playLatency;
    private final float _maxLatency;
    private final boolean _videoOnly;
    private final int _playBytes;
    private final int _maxBytes;

    private final ArrayDeque<Chunk> _audioQueue = new ArrayDeque<>();
    private final ArrayDeque<Chunk> _videoQueue = new ArrayDeque<>();
    private int _audioBytes;
    private boolean _buffering;
    private long _audioTimeStamp;
    private long _videoTimeStamp;
    private long _firstShowTime;
    private long _firstShowStamp;

    public HDVideoBuffer(int sampleRate, float playLatency, float maxLatency, boolean videoOnly)
    {
        _sampleRate = sampleRate;
        _playLatency = playLatency;
        _maxLatency = maxLatency;
        _videoOnly = videoOnly;
        // Whole 16-bit samples only.
        _playBytes = (int) (playLatency * sampleRate) * 2;
        _maxBytes = (int) (maxLatency * sampleRate) * 2;
        _buffering = true;
        _audioTimeStamp = -1;
        _videoTimeStamp = -1;
        _firstShowTime = -1;
    }

    private static long now()
    {
        // Monotonic milliseconds, unaffected by changes to the wall clock.
        return System.nanoTime() / 1000000;
    }

    public synchronized void pushAudio(byte[] pcm, long timeStamp)
    {
        _audioQueue.addLast(new Chunk(pcm, timeStamp, now()));
        _audioBytes += pcm.length;
        if(_audioBytes > _maxBytes)
        {
            // Too far behind: drops the oldest audio until playLatency is left.
            int drop = _audioBytes - _playBytes;
            Log.d("wz-videobuffer", "audio over maxLatency, dropping " + drop + " bytes");
            while (drop > 0)
            {
                Chunk head = _audioQueue.peekFirst();
                int left = head.data.length - head.offset;
                int taken = Math.min(left, drop);
                head.offset += taken;
                // A head that is only partly dropped stays queued with its offset moved on.
                if(taken == left)
                    _audioQueue.removeFirst();
                drop -= taken;
                _audioBytes -= taken;
            }
        }
    }

    /**
     * Exactly size bytes from the head of the audio, or null while fewer wait or while it buffers up
     * to playLatency, which it does at the start and again each time the audio runs dry.
     */
    public synchronized byte[] popAudio(int size)
    {
        if(_buffering)
        {
            if(_audioBytes < _playBytes)
                return null;
            _buffering = false;
        }
        if(_audioBytes < size)
        {
            // Running dry sends it back to buffering, so playback resumes only after playLatency
            // has built up again.
            _buffering = true;
            return null;
        }
        byte[] out = new byte[size];
        int filled = 0;
        while (filled < size)
        {
            Chunk head = _audioQueue.peekFirst();
            int taken = Math.min(head.data.length - head.offset, size - filled);
            System.arraycopy(head.data, head.offset, out, filled, taken);
            head.offset += taken;
            filled += taken;
            // offset / 2 samples times 1000 / sampleRate ms. Example: offset 50 at 1000 Hz in a
            // chunk stamped 75 gives 100.
            _audioTimeStamp = head.timeStamp + head.offset * 500L / _sampleRate;
            if(head.offset == head.data.length)
                _audioQueue.removeFirst();
        }
        _audioBytes -= size;
        return out;
    }

    public synchronized void pushVideo(byte[] frame, long timeStamp)
    {
        _videoQueue.addLast(new Chunk(frame, timeStamp, now()));
        // Trims by the span of time stamps, not by count. A single frame spans 0, so the newest
        // frame is always kept.
        while (_videoQueue.peekLast().timeStamp - _videoQueue.peekFirst().timeStamp > _maxLatency * 1000)
        {
            _videoQueue.removeFirst();
            Log.d("wz-videobuffer", "video over maxLatency, frame dropped");
        }
    }

    /**
     * The oldest frame once it is due, else null. With audio it is due when the audio clock has
     * reached its stamp. Video-only, the wall clock paces it: the first frame shows playLatency after
     * it was queued, each later one at the first one's showing plus the difference of their stamps.
     */
    public synchronized byte[] popVideo()
    {
        Chunk head = _videoQueue.peekFirst();
        if(head == null)
            return null;
        long now = now();
        boolean due;
        if(!_videoOnly)
            due = _audioTimeStamp >= 0 && head.timeStamp <= _audioTimeStamp;
        else if(_firstShowTime < 0)
            due = now - head.pushTime >= _playLatency * 1000;
        else
            due = now - _firstShowTime >= head.timeStamp - _firstShowStamp;
        if(!due)
            return null;
        // The first frame shown anchors the wall clock to its stamp for every later frame.
        if(_videoOnly && _firstShowTime < 0)
        {
            _firstShowTime = now;
            _firstShowStamp = head.timeStamp;
        }
        _videoQueue.removeFirst();
        _videoTimeStamp = head.timeStamp;
        return head.data;
    }

    public synchronized float getAudioBufferTime()
    {
        // Bytes divided by 2 x sampleRate gives seconds.
        return _audioBytes / (2f * _sampleRate);
    }

    public synchronized int getVideoFramesCount()
    {
        return _videoQueue.size();
    }

    public synchronized long getAudioCurrentTimeStamp()
    {
        return _audioTimeStamp;
    }

    public synchronized long getVideoCurrentTimeStamp()
    {
        return _videoTimeStamp;
    }
}
