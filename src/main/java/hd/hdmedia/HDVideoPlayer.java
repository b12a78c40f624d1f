/*
 * Plays one user's incoming audio and I420 video. Frames pushed in are held in an HDVideoBuffer.
 * After startPlay, one scheduled thread pops video every 20 ms, checks its size, copies the three
 * planes into the shared y, u and v arrays and renders them through GLFrameRenderer. Another
 * thread pops mono 16-bit PCM at the pace of one minimum-size AudioTrack buffer and writes silence
 * when none is queued. The first frame shown after each start is reported to HDRoomStatusHelper.
 * stopPlay shuts the threads down and releases the track.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HDVideoPlayer
{
    private GLFrameRenderer _renderer;
    private HDVideoBuffer videoBuffer;
    /**
     * Guards startPlay and stopPlay so repeated calls do nothing.
     */
    private boolean isPlaying;
    private ScheduledExecutorService audioScheduler;
    private ScheduledExecutorService videoScheduler;
    private ScheduledExecutorService firstViewScheduler;
    private AudioTrack audioTrack;
    private int _minBufferSize;
    /**
     * Left all zero from allocation, which is silence in 16-bit PCM.
     */
    private byte[] zeroBuffer ;
    private int _sampleRate;
    private boolean _isSemi;
    private boolean _videoOnly;
    private boolean _firstVideo;
    private String _userId;

    private int _videoWidth;
    private int _videoHight;
    private int _yLength;
    private int _uLength;
    private int _vLenght;
    /**
     * Shared plane arrays, written by videoLoop and read by both videoLoop and drawFirstView.
     */
    private byte[]y,u,v;


    public HDVideoPlayer(int sampleRate,float playLatency,float maxLatency,int videoWidth,int videoHight,GLSurfaceView surfaceView,float aspectRatio , boolean videoOnly,String userId)
    {
        _renderer=new GLFrameRenderer(surfaceView,aspectRatio);
        // The buffer size is taken with CHANNEL_OUT_MONO, the mask the track is made with.
        _minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        _sampleRate = sampleRate;
        videoBuffer=new HDVideoBuffer(sampleRate,playLatency,maxLatency,videoOnly);
        _videoHight = videoHight;
        _videoWidth = videoWidth;
        // Example: 640x480 gives a Y plane of 307,200 bytes and U and V planes of 76,800 each,
        // 460,800 bytes per frame.
        _yLength = _videoHight * _videoWidth;
        _uLength = _yLength / 4;
        _vLenght = _uLength;
        _videoOnly = false;
        _isSemi = false;
        _firstVideo = true;
        _userId = userId;

        y = new byte[_yLength];
        u = new byte[_uLength];
        v = new byte[_vLenght];
        //u and v at 128 (unsigned) give a frame without color
        for (int i = 0; i < _uLength; i++)
        {
            u[i] = -128;
            v[i] = -128;
        }

        zeroBuffer = new byte[_minBufferSize];
    }

    public GLFrameRenderer getRender()
    {
        return _renderer;
    }


    /**
     * The first branch queues the frame for videoLoop. The other branch draws at once on the
     * calling thread, using fresh plane arrays rather than the shared ones. It needs videoFrame to
     * hold at least a full Y, U and V frame, or arraycopy throws.
     */
    public void pushVideo(byte[] videoFrame,long timeStamp)
    {
        if(!_videoOnly)
            videoBuffer.pushVideo(videoFrame,timeStamp);
        else
        {
            if(_firstVideo)
            {
                HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
                _firstVideo = false;
            }
            _renderer.update(_videoWidth,_videoHight);

            byte[] y = new byte[_yLength];
            byte[] u = new byte[_uLength];
            byte[] v = new byte[_vLenght];
            System.arraycopy(videoFrame, 0,y, 0, _yLength);
            System.arraycopy(videoFrame, _yLength,u, 0,_uLength);
            System.arraycopy(videoFrame, _yLength+_uLength,v, 0,_vLenght);
            if(_renderer!=null)
                _renderer.update(y,u, v);
        }
    }


    public void pushAudio(byte[] audioData,long timeStamp)
    {
        if(_videoOnly)
            return;
        videoBuffer.pushAudio(audioData,timeStamp);
    }


    /**
     * Starts the rendering threads and, unless video-only, the audio track and its feeder thread.
     */
    public void startPlay()
    {
        if(this.isPlaying)
            return;
        this.isPlaying=true;
        //set the renderer to the video size
        _renderer.update(_videoWidth,_videoHight);
        //render a blank first frame
        firstViewScheduler = Executors.newScheduledThreadPool(1);
        // y is all zero and u, v are 128 until a frame is copied in, so this draws a black frame
        // unless videoLoop has already filled the arrays.
        firstViewScheduler.schedule(drawFirstView,50,TimeUnit.MILLISECONDS);
        //render the video frame
        videoScheduler=Executors.newScheduledThreadPool(1);
        // Fixed delay: each 20 ms gap starts when the previous run ends, after a first wait of 100
        // ms.
        videoScheduler.scheduleWithFixedDelay(videoLoop,100,20, TimeUnit.MILLISECONDS);
        //video only then no need to init audio.
        if(!_videoOnly)
        {

            // Releases a track left from an earlier run before a new one is made.
            if(this.audioTrack!=null)
            {
                audioTrack.release();
                audioTrack=null;
            }

                try
                {
                    audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,_sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,_minBufferSize,AudioTrack.MODE_STREAM);
                    Log.d("wz","after new_+_+_+_+_+_+_+_+_+_+_+_+");
                }
                catch(Exception e)
                {
                    Log.d("wz",e.getMessage());
                    // Video keeps playing without audio; audioScheduler stays null, which stopPlay
                    // allows for.
                    return;
                }

                audioTrack.play();
                audioScheduler= Executors.newScheduledThreadPool(1);
                // Mono 16-bit is 2 bytes per sample, so one buffer lasts size*1000/2/rate ms; e.g.
                // 3,528 bytes at 44,100 Hz gives 40 ms.
                audioScheduler.scheduleAtFixedRate(audioLoop,0,_minBufferSize*500/_sampleRate,TimeUnit.MILLISECONDS);
        }
    }


    /**
     * If startPlay returned before audio setup finished, audioScheduler and audioTrack are null
     * here and are skipped.
     */
    public void stopPlay()
    {
        if(this.isPlaying)
        {
            isPlaying=false;
            _firstVideo=true;
            if(audioScheduler!=null)
                audioScheduler.shutdown();
            audioScheduler = null;
            // shutdown stops further scheduled runs but lets a run already in progress finish.
            videoScheduler.shutdown();
            videoScheduler = null;
            firstViewScheduler.shutdown();
            firstViewScheduler = null;
            if(audioTrack!=null)
            {
                audioTrack.stop();
                audioTrack.release();
            }
            audioTrack=null;
        }
    }

    protected  float getCurrentVolume()
    {
        return 0;
    }

    protected float getBufferTime()
    {
        return videoBuffer.getAudioBufferTime();
    }

    protected int getVideoFrames()
    {
        return videoBuffer.getVideoFramesCount();
    }

    protected long getAudioTimeStamp()
    {
        return videoBuffer.getAudioCurrentTimeStamp();
    }

    protected long getVideoTimeStamp()
    {
        return videoBuffer.getVideoCurrentTimeStamp();
    }



    private Runnable audioLoop=new Runnable()
    {
        @Override
        public void run()
        {
            // Asks the buffer for one minimum-buffer's worth of audio.
            byte[] buffer = videoBuffer.popAudio(_minBufferSize);


            if(buffer!=null)
            {
                int writeReturn = audioTrack.write(buffer, 0, buffer.length);
                // A short or negative write count is only logged; the rest of that chunk is not
                // retried.
                if (writeReturn != buffer.length) {
                    Log.d("wz- write err", "err code is " + writeReturn);
                }
            }
            else {
                // Writing silence when nothing is queued keeps the track fed at the same pace.
                audioTrack.write(zeroBuffer, 0, _minBufferSize);
            }
        }
    };

    private Runnable drawFirstView=new Runnable()
    {
        @Override
        public void run()
        {
            if(_renderer!=null)
                _renderer.update(y, u, v);
        }
    };

    private Runnable videoLoop=new Runnable()
    {
        @Override
        public void run() {
            byte[] yuvBuf = videoBuffer.popVideo();
            if(yuvBuf!= null)
            {
                // Frames whose length is not exactly Y+U+V for the configured size are dropped
                // without being shown.
                if(yuvBuf.length != _yLength+ _uLength + _vLenght)
                {
                    Log.d("wz-videoloop","yuv buffer size is err, is "+ yuvBuf.length);
                    return;
                }



                if(_firstVideo)
                {
                    HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
                    _firstVideo = false;
                }

                // Copies into the shared arrays, so a later drawFirstView run would redraw this
                // frame, not a black one.
                System.arraycopy(yuvBuf, 0,y, 0, _yLength);
                System.arraycopy(yuvBuf, _yLength,u, 0,_uLength);
                System.arraycopy(yuvBuf, _yLength+_uLength,v, 0,_vLenght);
                if(_renderer!=null)
                    _renderer.update(y,u, v);

                }

            }
    };

}
