/*
 * Drives one H.264 MediaCodec per setup and turns what the codec outputs into network packets.
 * setCodecToEncode or setCodecToDecode builds, configures and starts the codec and resets the
 * frame counters. pushData then queues one input frame and drains every output buffer ready at
 * that moment. Each output buffer is packed by the native putIntoProto with a relative time, a
 * sequence index and the start time, then handed to the callback with its key-frame flag. The
 * codec calls take one of two paths, split by API level.
 */
package hd.hdmedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Wraps one MediaCodec for H.264 ("video/avc"). The encode path hands each output frame, packed by
 * putIntoProto, to the callback. A failed setup logs and releases the codec, so _codec is null
 * and pushData then does nothing.
 */
class HDVideoCodec
{
    /**
     * Null before setup and after a failed setup; pushData checks it first, so a failed setup
     * turns later pushes into no-ops.
     */
    private MediaCodec _codec=null;
    private MediaFormat _format;
    /**
     * Sequence number handed to putIntoProto; it is bumped once per packed frame and reset to 0 by
     * each setup.
     */
    private long _index;
    /**
     * Wall-clock milliseconds of the first pushData after setup, or -1 until that call.
     */
    private long _startTime;
    /**
     * presentationTimeUs of the first output buffer, or -1 until one arrives; packed times are
     * measured from it.
     */
    private long _firstFrameTime;
    private String _userId;
    private String _roomId;
    /**
     * Only read by the output-format-changed log lines.
     */
    private String typeCodec;

    private HDVideoCodecCallback _callback;
    static { System.loadLibrary("hdmedia"); }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected static int checkIsOk()
    {
        return -1;
    }

    public enum HDVideoCodecType
    {
        HD_VIDEO_CODEC_TYPE_ENCODE,
        HD_VIDEO_CODEC_TYPE_DECODE
    };

    /**
     * pushData passes the frame bytes, its time in 50 ms steps, _index and _startTime; the
     * returned bytes go straight to onEncodeFrame.
     */
    private native byte[] putIntoProto(byte[] data,long timeStamp,String userId,String roomId,long index,long starTime,boolean keyFrame);

    private native byte[] getFromProto(byte[] data);
    public interface HDVideoCodecCallback
    {
        /**
         * Receives the bytes from putIntoProto and whether the codec flagged the buffer as a key
         * frame.
         */
        void onEncodeFrame(byte[] data,boolean iframe);
        void onDecodeFrame(byte[] data,long timeStamp,String userId);
    }

    public HDVideoCodec(HDVideoCodecCallback datacallback,String userId,String roomId)
    {
        this._callback = datacallback;
        this._userId = userId;
        this._roomId = roomId;
        // -1 marks "no output yet", so the first output buffer becomes time zero.
        _firstFrameTime=-1;
    }

    private void releaseCodec()
    {
        // The field is nulled whether or not a codec existed, so pushData returns at once
        // afterwards.
        if(_codec!=null)
            _codec.release();
        _codec=null;
    }

    /**
     * The color value is passed to KEY_COLOR_FORMAT unchanged, so it must be a format the device
     * encoder accepts, or configure throws and the codec is released. A keyframe is requested
     * every 1 second.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public  void setCodecToEncode(int width,int height,int framerate,int bitrate,int color)
    {
        // Recorded before setup, so it is set even if setup then fails.
        typeCodec="encode";
        // A codec from an earlier setup is released before the new one is made.
        releaseCodec();
        try {
            // Any exception from creating, configuring or starting the codec is caught below.
            _codec = MediaCodec.createEncoderByType("video/avc");
            _format = MediaFormat.createVideoFormat("video/avc", width, height);
            _format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            _format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
            _format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            _codec.configure(_format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Counters are reset before start so a reused object numbers frames from 0 again and
            // takes a fresh start time.
            _index=0;
            _startTime=-1;
            _firstFrameTime = -1;
            _codec.start();
        }catch (Exception e)
        {
            // Catches failures from creation through start(), so a codec that fails at any step is
            // released.
            Log.d("wz-mediacodec",e.toString());
            releaseCodec();
        }
    }


    /**
     * Always asks for COLOR_FormatYUV420Planar (I420) on the decoder. Decoded frames are never read
     * here, because pushData only packs output as encoded frames.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public   void setCodecToDecode(int width,int heigth,int framerate,int bitrate)
    {
        typeCodec="decode";
        releaseCodec();
        try
        {
            _codec=MediaCodec.createDecoderByType("video/avc");
            _format=MediaFormat.createVideoFormat("video/avc",width,heigth);
            _format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            _format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            _format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            _format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Flag 0 configures a decoder; the encoder setup passes CONFIGURE_FLAG_ENCODE instead.
            _codec.configure(_format,null,null,0);
            _index=0;
            _startTime=-1;
            _firstFrameTime = -1;
            _codec.start();
        }catch (Exception e)
        {
            Log.d("wz-mediacodec",e.toString());
            releaseCodec();
        }

    }


    /**
     * Feeds one frame and drains all ready output without waiting. buf must fit in one codec input
     * buffer. On API 21 and up the caller's timeStamp becomes the presentation time. Below that,
     * the wall clock in microseconds is used instead. Callbacks run on the calling thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("NewApi")
    public  void pushData(byte[] buf,long timeStamp)
    {
        if(_codec== null)
            return;
        // Set only on the first push after setup; every later packet carries the same value.
        if(_startTime<0)
            _startTime = System.currentTimeMillis();

        int version=Build.VERSION.SDK_INT;
        // KITKAT_WATCH is API 20, so this branch uses the per-index buffer getters from API 21 on.
        if(version > Build.VERSION_CODES.KITKAT_WATCH)
        {
            // Waits at most 100 microseconds for a free input buffer.
            int inputIndex=_codec.dequeueInputBuffer(100);
            // Returns without draining output, so output ready from earlier frames waits for the
            // next call.
            if(inputIndex<0)
            {
                Log.d("mediaCodec","dequeueInputBuffer err");
                return;
            }
            ByteBuffer inputBuffer=_codec.getInputBuffer(inputIndex);
            inputBuffer.put(buf);
            _codec.queueInputBuffer(inputIndex,0,buf.length,timeStamp,0);

            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            // A timeout of 0 makes each dequeue non-blocking, so the loop ends as soon as no
            // output is ready.
            int outputIndex=_codec.dequeueOutputBuffer(info,0);
            while (outputIndex>=0)
            {
                ByteBuffer outBuffer=_codec.getOutputBuffer(outputIndex);
                byte[] data=new byte[info.size];
                // The buffer's position already stands at info.offset.
                outBuffer.get(data,0,data.length);
                if(_callback!=null)
                {
                    if(_firstFrameTime<0)
                        _firstFrameTime=info.presentationTimeUs;
                    // Example: a buffer at 1,000,000 µs with the first at 0 gives 1,000,000 /
                    // 50,000 = 20, so the time counts 50 ms steps and drops the remainder.
                    long realTimeStamp = info.presentationTimeUs-_firstFrameTime;
                    realTimeStamp =realTimeStamp / 50000 ;
                    Log.d("wz-mediacodec", "realTimeStamp after encode is :"+realTimeStamp);
                    Log.d("wz-mediacodec","bufferInfo is :"+  info.toString());
                    Log.d("wz-mediacodec","index is :"+  _index);
                    // Tests the key-frame bit alone, so a keyframe whose flags also carry other bits
                    // is still sent as a key frame.
                    if((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0)
                    {
                        byte[] netData = putIntoProto(data, realTimeStamp, _userId, _roomId,_index, _startTime,false);
                        _index++;
                        _callback.onEncodeFrame(netData, false);
                    }
                    else
                    {
                        byte[] netData = putIntoProto(data, realTimeStamp, _userId, _roomId,_index, _startTime,true);
                        _index++;
                        _callback.onEncodeFrame(netData, true);
                    }

                }
                // The buffer goes back to the codec with render false; the bytes were already
                // copied into data.
                _codec.releaseOutputBuffer(outputIndex,false);
                outputIndex=_codec.dequeueOutputBuffer(info,0);
            }
            // The drain loop ended on a negative code; only a format change is logged, and "try
            // again later" simply ends the call.
            if(outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                Log.d("mediacodec",  "outputindex "+typeCodec);
                MediaFormat tempFormat=_codec.getOutputFormat();
                Log.i("wz-codec","outputformat is " + tempFormat.toString());
            }


        }
        else
        {
            // The old API's buffer arrays are fetched on every call, so the indices below refer to
            // the current arrays.
            ByteBuffer []inputBuffers=_codec.getInputBuffers();
            ByteBuffer []outputBuffers=_codec.getOutputBuffers();
            int inputBufferIndex = _codec.dequeueInputBuffer(100);

            // When no input buffer is free this frame is dropped, but output is still drained
            // below.
            if (inputBufferIndex >= 0)
            {
                ByteBuffer tempBuffer=inputBuffers[inputBufferIndex];
                tempBuffer.clear();
                tempBuffer.put(buf);
                long nowTime = System.currentTimeMillis();
                // Milliseconds times 1000 gives the microseconds MediaCodec expects, e.g. 1,500 ms
                // becomes 1,500,000 µs.
                nowTime = nowTime * 1000;
                _codec.queueInputBuffer(inputBufferIndex, 0, buf.length, nowTime, 0);
            }

            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            int outputBufferIndex = _codec.dequeueOutputBuffer(info,0);
            while (outputBufferIndex >= 0)
            {
                ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
                byte[] data  = new byte[info.size];
                // Buffers from the array API are not positioned for the caller, so the read starts
                // explicitly at info.offset.
                outBuffer.position(info.offset);
                outBuffer.get(data, 0, data.length);
                if(_callback!=null)
                {
                    if(_firstFrameTime<0)
                        _firstFrameTime=info.presentationTimeUs;
                    long realTimeStamp = info.presentationTimeUs-_firstFrameTime;
                    realTimeStamp =realTimeStamp / 50000 ;
                    Log.d("wz-mediacodec", "realTimeStamp after encode is :"+realTimeStamp);
                    Log.d("wz-mediacodec","bufferInfo offset is :"+ info.offset +"~size is :"+ info.size);
                    Log.d("wz-mediacodec","index is :"+  _index + "dataLength is :"+data.length);
                    // Same bit test as above, with BUFFER_FLAG_SYNC_FRAME.
                    if((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == 0)
                    {
                        byte[] netData = putIntoProto(data, realTimeStamp, _userId, _roomId,_index, _startTime,false);
                        _index++;
                        _callback.onEncodeFrame(netData, false);
                    }
                    else
                    {
                        byte[] netData = putIntoProto(data, realTimeStamp, _userId, _roomId,_index, _startTime,true);
                        _index++;
                        _callback.onEncodeFrame(netData, true);
                    }
                }
                _codec.releaseOutputBuffer(outputBufferIndex,false);
                outputBufferIndex = _codec.dequeueOutputBuffer(info,0);
            }
            if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                Log.d("mediacodec", "outputindex " + typeCodec);
                MediaFormat tempFormat=_codec.getOutputFormat();
                Log.i("wz-codec","outputformat is " + tempFormat.toString());
            }
        }
    }
}
