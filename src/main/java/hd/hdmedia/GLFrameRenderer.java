/*
 * Keeps the latest I420 frame in three plane buffers under one lock: a producer thread fills them
 * and the GL thread reads them. update(width, height) has to run before the first update(y, u, v),
 * because the plane buffers exist only after it. Each update(y, u, v) marks the frame ready and
 * calls requestRender. The GL thread first runs onSurfaceCreated to build the program and
 * textures, then onSurfaceChanged to set a letterboxed viewport. On each onDrawFrame it clears to
 * black and, once a frame is ready, uploads the planes and draws a full-viewport quad.
 */
package hd.hdmedia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames on a GLSurfaceView with OpenGL ES 2: the Y, U and V planes go to three
 * luminance textures, and a shader turns them into RGB (BT.601). It attaches itself to the view and
 * renders only when a new frame is set.
 */
class GLFrameRenderer implements GLSurfaceView.Renderer
{
    /**
     * Position and texture coordinate pass through unchanged with no matrix, so the quad's
     * coordinates are used directly in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "    tc = aTexCoord;\n" +
            "}\n";
    /**
     * Y is stretched from the limited range: a texel of 0.0625 gives 0 and one of about 0.922
     * gives about 1. U and V are centred on 0.5, so a chroma texel of 0.5 adds no colour.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y;\n" +
            "uniform sampler2D tex_u;\n" +
            "uniform sampler2D tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n" +
            "    float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "    float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";
    /**
     * A triangle strip in the order bottom-left, bottom-right, top-left, top-right, covering the
     * whole viewport.
     */
    private static final float[] SQUARE_VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    /**
     * The bottom vertices sample t = 1 and the top ones t = 0. glTexImage2D puts the buffer's
     * first row at t = 0, so the frame's first row ends up at the top.
     */
    private static final float[] TEXTURE_VERTICES = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    private final GLSurfaceView _targetView;
    private final float _aspectRatio;
    /**
     * Guards the video size, the three planes and _hasFrame between the producer thread and the GL
     * thread.
     */
    private final Object _lock = new Object();
    /**
     * Direct, native-order buffers, because glVertexAttribPointer reads them as client memory.
     */
    private final FloatBuffer _vertices = floatBuffer(SQUARE_VERTICES);
    private final FloatBuffer _texCoords = floatBuffer(TEXTURE_VERTICES);
    /**
     * -1 makes the first update(width, height) always allocate the planes.
     */
    private int _videoWidth = -1;
    private int _videoHeight = -1;
    // The planes of the frame to draw, package-private so that tests can see what reached them.
    ByteBuffer _y, _u, _v;
    /**
     * Stays false after a resize until a whole frame has been copied in; until then onDrawFrame
     * shows only black.
     */
    private boolean _hasFrame;
    /**
     * GL handles set in onSurfaceCreated; they are valid only in the GL context that made them.
     */
    private int _program;
    private int _positionHandle;
    private int _texCoordHandle;
    private final int[] _textures = new int[3];

    public GLFrameRenderer(GLSurfaceView surfaceView, float aspectRatio)
    {
        _targetView = surfaceView;
        _aspectRatio = aspectRatio;
        // GLSurfaceView needs the client version set before setRenderer, and the render mode set
        // after it.
        _targetView.setEGLContextClientVersion(2);
        _targetView.setRenderer(this);
        // Draws happen only on requestRender or on surface events, not continuously.
        _targetView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private static FloatBuffer floatBuffer(float[] values)
    {
        // Four bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds so that GL reads from the first vertex.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Sets the video size; the plane buffers are made anew only when it changes.
     */
    public void update(int width, int height)
    {
        synchronized (_lock)
        {
            // If the size is unchanged, the buffers and the frame already held are kept.
            if(width == _videoWidth && height == _videoHeight)
                return;
            _videoWidth = width;
            _videoHeight = height;
            // I420 plane sizes: at 640x480 Y takes 307200 bytes and U and V take 76800 each.
            _y = ByteBuffer.allocate(width * height);
            _u = ByteBuffer.allocate(width * height / 4);
            _v = ByteBuffer.allocate(width * height / 4);
            // The old frame no longer fits the new size, so nothing is drawn until the next frame
            // arrives.
            _hasFrame = false;
        }
    }

    /**
     * Copies in the three I420 planes of a frame and asks the view to draw it.
     */
    public void update(byte[] y, byte[] u, byte[] v)
    {
        synchronized (_lock)
        {
            // clear() resets the position so each put starts at byte 0. A put of more bytes than
            // the plane holds throws BufferOverflowException. position(0) lets glTexImage2D read
            // from the start.
            _y.clear();
            _y.put(y, 0, y.length).position(0);
            _u.clear();
            _u.put(u, 0, u.length).position(0);
            _v.clear();
            _v.put(v, 0, v.length).position(0);
            _hasFrame = true;
        }
        // Called outside the lock; it only schedules a draw on the GL thread.
        _targetView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Runs on the GL thread each time a context is created, so the program and textures are
        // built again for every new context.
        _program = GLES20.glCreateProgram();
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(_program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, linked, 0);
        if(linked[0] != GLES20.GL_TRUE)
            Log.d("wz-glrenderer", "link failed: " + GLES20.glGetProgramInfoLog(_program));
        _positionHandle = GLES20.glGetAttribLocation(_program, "vPosition");
        _texCoordHandle = GLES20.glGetAttribLocation(_program, "aTexCoord");
        // Each sampler reads the texture unit of its plane: Y 0, U 1, V 2.
        GLES20.glUseProgram(_program);
        // Uniforms apply to the program in use, which is why glUseProgram comes first. The unit
        // numbers must match the unit argument of uploadPlane.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "tex_y"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "tex_u"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, "tex_v"), 2);
        // _textures[0], [1] and [2] hold Y, U and V, indexed by the same unit number.
        GLES20.glGenTextures(3, _textures, 0);
        for (int texture : _textures)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // LINEAR filtering smooths the half-size chroma as it is stretched. OpenGL ES 2 also
            // needs CLAMP_TO_EDGE and a non-mipmap filter for textures whose sizes are not powers
            // of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * Returns the shader handle whether or not compilation succeeded; a failure is only logged.
     */
    private static int loadShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if(compiled[0] != GLES20.GL_TRUE)
            Log.d("wz-glrenderer", "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * The viewport is the largest rectangle of _aspectRatio (width / height) centred in the surface.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Full width is tried first, then full height if that is too tall. At 1080x1920 with a
        // ratio of 1.777, the viewport is 1080x607 at y 656. At 1920x1080 with a ratio of 1.333,
        // the height comes out at 1440 and is too tall, so the viewport becomes 1440x1080 at x
        // 240.
        int viewWidth = width;
        int viewHeight = (int) (width / _aspectRatio);
        if(viewHeight > height)
        {
            viewHeight = height;
            viewWidth = (int) (height * _aspectRatio);
        }
        GLES20.glViewport((width - viewWidth) / 2, (height - viewHeight) / 2, viewWidth, viewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Clears before checking for a frame, so the view stays black until the first frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (_lock)
        {
            if(!_hasFrame)
                return;
            GLES20.glUseProgram(_program);
            // Plane rows are tightly packed. With a chroma row of, say, 3 bytes, the default
            // alignment of 4 would skew every row.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            // Uploads happen every draw while the lock is held, so update cannot overwrite a plane
            // halfway through an upload. The chroma planes are half size in each dimension.
            uploadPlane(0, _y, _videoWidth, _videoHeight);
            uploadPlane(1, _u, _videoWidth / 2, _videoHeight / 2);
            uploadPlane(2, _v, _videoWidth / 2, _videoHeight / 2);
        }
        // A stride of 8 bytes means two floats per vertex.
        GLES20.glVertexAttribPointer(_positionHandle, 2, GLES20.GL_FLOAT, false, 8, _vertices);
        GLES20.glEnableVertexAttribArray(_positionHandle);
        GLES20.glVertexAttribPointer(_texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, _texCoords);
        GLES20.glEnableVertexAttribArray(_texCoordHandle);
        // Four vertices in a strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(_positionHandle);
        GLES20.glDisableVertexAttribArray(_texCoordHandle);
    }

    /**
     * unit selects both the active texture unit and the texture handle, which ties each plane to
     * its sampler.
     */
    private void uploadPlane(int unit, ByteBuffer plane, int width, int height)
    {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[unit]);
        // Redefines the texture's storage on every call, using the plane's current size.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }
}
