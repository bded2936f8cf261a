/*
 * Shows decoded video frames with OpenGL ES 2.0, with frames and drawing on different threads that
 * share the plane buffers, size fields and two flags under mLock. writeSample copies each whole
 * I420 frame into three direct buffers and sets isNewFrame. On the GL thread, onDrawFrame sees
 * that flag, re-uploads the planes into three single-channel textures and draws one full-screen
 * quad through the YUV-to-RGB shader. onSurfaceCreated must come first, since it builds the
 * program, handles and textures, and it marks any frame already held as new so it reaches the
 * fresh textures.
 */
package camera.local.com.cameraapplication.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import camera.local.com.cameraapplication.Utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 渲染器：writeSample 存下解码器给的最新一帧 YUV420P(I420)，
 * onDrawFrame 把 Y/U/V 三个平面传成纹理，用着色器转成 RGB 画满整个画面。
 * GL 表面建好后调用 surfaceViewCreate()，子类在那里开始取视频流。
 */
public class PlayRender implements GLSurfaceView.Renderer {
    private static final String TAG = "PlayRender";

    /**
     * No matrix is applied, so the quad's vertices are used directly as clip coordinates and the
     * texture coordinate is only passed on to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // JPEG 解出来的是全范围 YUV，按 BT.601 全范围转 RGB
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTextureY;\n" +
            "uniform sampler2D sTextureU;\n" +
            "uniform sampler2D sTextureV;\n" +
            "void main() {\n" +
            "    float y = texture2D(sTextureY, vTexCoord).r;\n" +
            "    float u = texture2D(sTextureU, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(sTextureV, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    /**
     * Corners in GL_TRIANGLE_STRIP order (bottom-left, bottom-right, top-left, top-right), giving
     * two triangles that cover the whole viewport.
     */
    private static final float[] VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    // 纹理第0行是图像顶部，所以 v 方向上下翻转
    private static final float[] TEX_COORDS = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    private Context mContext;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;
    private int mProgram;
    private int mPositionHandle;
    private int mTexCoordHandle;
    /**
     * Index 0, 1 and 2 stand for the Y, U and V planes in both arrays, and the same index is used
     * as the texture unit when drawing.
     */
    private int[] mSamplerHandles = new int[3];
    private int[] mTextures = new int[3];

    /**
     * 最新一帧的三个平面，writeSample 和 onDrawFrame 在不同线程，用 mLock 保护
     */
    private final Object mLock = new Object();
    private ByteBuffer mYBuffer;
    private ByteBuffer mUBuffer;
    private ByteBuffer mVBuffer;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Set when the buffers hold a frame not yet uploaded; isTextureReady stays false until some
     * frame has reached the textures.
     */
    private boolean isNewFrame = false;
    private boolean isTextureReady = false;

    /**
     * Only the vertex buffers are made here; all GL calls wait for onSurfaceCreated on the GL
     * thread.
     */
    public PlayRender(Context context) {
        mContext = context;
        mVertexBuffer = createFloatBuffer(VERTICES);
        mTexCoordBuffer = createFloatBuffer(TEX_COORDS);
    }

    /**
     * GL 表面建好后调用，子类覆盖
     */
    public void surfaceViewCreate() {
    }

    /**
     * 存下一帧 I420：Y 平面 width*height，U、V 平面各 ((width+1)/2)*((height+1)/2)
     */
    public void writeSample(byte[] yuv, int width, int height) {
        // Chroma sizes round up so an odd dimension keeps its last chroma row and column; for
        // 641x481, ySize is 308321, cSize is 321*241 = 77361, and the array must hold at least
        // 463043 bytes.
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        // A frame that is too short is dropped rather than read past its end, and the last good
        // frame stays on screen.
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < ySize + cSize * 2) {
            LogUtils.w(TAG, "帧数据不完整，丢弃");
            return;
        }
        synchronized (mLock) {
            // Buffers are reallocated only for the first frame or a size change, so their capacity
            // always equals the current plane sizes.
            if (mYBuffer == null || mFrameWidth != width || mFrameHeight != height) {
                mYBuffer = ByteBuffer.allocateDirect(ySize);
                mUBuffer = ByteBuffer.allocateDirect(cSize);
                mVBuffer = ByteBuffer.allocateDirect(cSize);
                mFrameWidth = width;
                mFrameHeight = height;
            }
            // clear() puts the position back to 0 before writing, and position(0) after the put
            // rewinds it so the upload reads from the first byte.
            mYBuffer.clear();
            mYBuffer.put(yuv, 0, ySize).position(0);
            mUBuffer.clear();
            mUBuffer.put(yuv, ySize, cSize).position(0);
            mVBuffer.clear();
            mVBuffer.put(yuv, ySize + cSize, cSize).position(0);
            // A frame arriving before the previous one was drawn overwrites it, so only the newest
            // frame is shown.
            isNewFrame = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mSamplerHandles[0] = GLES20.glGetUniformLocation(mProgram, "sTextureY");
        mSamplerHandles[1] = GLES20.glGetUniformLocation(mProgram, "sTextureU");
        mSamplerHandles[2] = GLES20.glGetUniformLocation(mProgram, "sTextureV");

        // Linear filtering with no mipmaps and CLAMP_TO_EDGE are what OpenGL ES 2.0 needs for
        // textures whose sizes are not powers of two, and clamping also stops edge samples
        // wrapping to the opposite side.
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // 平面宽度不一定是4的倍数
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // 表面重建后要重新上传纹理
        synchronized (mLock) {
            isTextureReady = false;
            // A recreated surface loses the old textures, so a frame already held is flagged to be
            // uploaded again on the next draw.
            isNewFrame = mYBuffer != null;
        }
        // Called last, so a subclass that starts its stream here finds the program and textures
        // already built.
        surfaceViewCreate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad fills the whole viewport, so the frame is stretched to the surface without
        // keeping its aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared on every call, so the screen stays black until the first frame is uploaded.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (mLock) {
            // Uploading inside the lock stops writeSample from rewriting a buffer halfway through;
            // chroma sizes use the same rounding as writeSample.
            if (isNewFrame) {
                int cw = (mFrameWidth + 1) / 2;
                int ch = (mFrameHeight + 1) / 2;
                uploadPlane(mTextures[0], mFrameWidth, mFrameHeight, mYBuffer);
                uploadPlane(mTextures[1], cw, ch, mUBuffer);
                uploadPlane(mTextures[2], cw, ch, mVBuffer);
                isNewFrame = false;
                isTextureReady = true;
            }
        }
        // Nothing is drawn until a frame has been uploaded, or when createProgram returned 0 after
        // a compile or link failure.
        if (!isTextureReady || mProgram == 0) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        // Texture i is bound to unit i and sampler i is set to that unit, so sTextureY reads unit
        // 0, sTextureU unit 1 and sTextureV unit 2.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(mSamplerHandles[i], i);
        }
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
    }

    /**
     * GL_LUMINANCE copies each byte into r, g and b, which is why the shader reads only .r;
     * glTexImage2D reallocates the texture on every upload, so a new frame size needs no extra
     * step.
     */
    private void uploadPlane(int texture, int width, int height, ByteBuffer data) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Four bytes per float in native byte order, as GL expects for client-side vertex arrays.
     */
    private static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Returns 0 when either shader fails to compile or the link fails, and onDrawFrame then skips
     * drawing.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "着色器链接失败: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * On a compile failure the log is written and the shader deleted before returning 0.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtils.e(TAG, "着色器编译失败: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
