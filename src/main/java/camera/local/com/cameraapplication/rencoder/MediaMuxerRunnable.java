/*
 * The static entry points run on the caller's thread and pass frames through mFrameQueue to one
 * worker thread per recording; the static mRunnable names the recording that new frames go to. The
 * worker runs prepare, then polls the queue. For each frame it converts it in fillInputFrame,
 * queues it to the encoder and drains the output. Once isStop is set and a poll comes back empty,
 * it calls finish and then release. The muxer is created lazily inside drain on the encoder's
 * first format change. startMuxer must come before any frames; stopMuxer only sets a flag and does
 * not wait.
 */
package camera.local.com.cameraapplication.rencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.Utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 视频合成：把 JNI 回调的 YUV420P(I420) 帧在工作线程上用 MediaCodec 编成 H.264，
 * 再由 MediaMuxer 写成 /sdcard/3dbInternal/video/ 下的 mp4。
 * 通过 EventBus 给 PhotoActivity 发 FrameDownEvent：
 * "vedio_path"     收到第一帧，desc 为 mp4 路径（一帧没收到就不发，PhotoActivity 据此算下载失败；
 *                  下载失败时 PhotoActivity 据此删掉半成品）；
 * "add_vedio_head" 编码器给出视频头(SPS/PPS)，mp4 文件已建好，轨道已加入、合成已开始；
 * "muxer_error"    编码器或合成器出错，或有一帧没能编码。
 * 相机的音频（addAudioFrameData）不写进文件：startMuxer 只给宽高，拿不到采样率和声道数。
 */
public class MediaMuxerRunnable implements Runnable {
    private static final String TAG = "MediaMuxerRunnable";
    private static final String VIDEO_DIR = "/sdcard/3dbInternal/video/";
    private static final String MIME_TYPE = "video/avc";
    /**
     * 相机的帧率没有传进来，按每秒25帧算时间戳
     */
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue call on the encoder waits up to 10 ms (MediaCodec timeouts are in
     * microseconds).
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * 输入缓冲取不到时最多重试的次数（每次先取一次输出）
     */
    private static final int INPUT_RETRY = 50;
    /**
     * 结束时等待编码器吐完数据的最多次数，每次 TIMEOUT_US
     */
    private static final int EOS_RETRY = 100;

    /**
     * 当前这次合成；startMuxer 换新的，stopMuxer 置空
     */
    private static volatile MediaMuxerRunnable mRunnable;

    private final int mWidth;
    private final int mHeight;
    /**
     * The name comes from the time in milliseconds when the runnable is created, so each recording
     * gets its own file in VIDEO_DIR.
     */
    private final String mPath = VIDEO_DIR + System.currentTimeMillis() + ".mp4";
    /**
     * 第一帧到了才报路径
     */
    private boolean isPathPosted = false;
    /**
     * Unbounded queue between the frame producer and the worker; frames wait here until they are
     * encoded, including after stop.
     */
    private final LinkedBlockingQueue<byte[]> mFrameQueue = new LinkedBlockingQueue<>();
    private volatile boolean isStop = false;
    /**
     * 编码器或合成器没能建起来，之后的帧直接报错
     */
    private volatile boolean isFailed = false;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    /**
     * Reused for every dequeueOutputBuffer call; drain reads the size, offset and flags that the
     * call fills in.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Array-style buffer access, indexed by the values the dequeue calls return.
     */
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private int mColorFormat;
    /**
     * Track returned by addTrack; -1 until the muxer starts.
     */
    private int mTrackIndex = -1;
    private boolean isMuxerStarted = false;
    /**
     * Count of frames queued to the encoder; it sets each frame's timestamp and tells finish
     * whether anything was encoded.
     */
    private long mFrameIndex = 0;
    /**
     * Reusable conversion buffer, allocated on the first frame at the encoder's frame size.
     */
    private byte[] mInputFrame;

    private MediaMuxerRunnable(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * 开始一次合成：上一次还没结束的话让它自己收尾
     */
    public static synchronized void startMuxer(int width, int height) {
        LogUtils.d(TAG, "startMuxer " + width + "x" + height);
        // The old runnable keeps its own thread and finishes its queued frames; only new frames go
        // to the new one.
        if (mRunnable != null) {
            mRunnable.isStop = true;
        }
        mRunnable = new MediaMuxerRunnable(width, height);
        // Each recording runs on a new thread of its own, so an old and a new one can overlap
        // while the old one finishes.
        new Thread(mRunnable, "MediaMuxerThread").start();
    }

    /**
     * 结束合成：不等待，工作线程编完已排队的帧后写完文件
     */
    public static synchronized void stopMuxer() {
        LogUtils.d(TAG, "stopMuxer");
        if (mRunnable != null) {
            mRunnable.isStop = true;
            // Cleared so that frames arriving after stop are dropped with a warning instead of
            // being queued.
            mRunnable = null;
        }
    }

    /**
     * 加入一帧 I420 数据，大小至少 width*height*3/2
     */
    public static void addVideoFrameData(byte[] data) {
        // Read once into a local, so a concurrent startMuxer or stopMuxer cannot change which
        // runnable this frame goes to partway through.
        MediaMuxerRunnable runnable = mRunnable;
        if (runnable == null || data == null) {
            LogUtils.w(TAG, "合成未开始，丢弃视频帧");
            return;
        }
        // isFailed is set only when prepare threw, so every later frame reports muxer_error again
        // instead of being queued.
        if (runnable.isFailed) {
            postEvent("muxer_error", null);
            return;
        }
        if (!runnable.isPathPosted) {
            runnable.isPathPosted = true;
            postEvent("vedio_path", runnable.mPath);
        }
        // offer never blocks on an unbounded queue; the array itself is queued, so the caller must
        // not overwrite it afterwards.
        runnable.mFrameQueue.offer(data);
    }

    /**
     * 相机的 PCM 音频：采样格式不知道，不写进 mp4
     */
    public static void addAudioFrameData(byte[] data) {
    }

    @Override
    public void run() {
        try {
            // prepare sets up the encoder and the folder; any exception there fails the whole
            // recording.
            prepare();
        } catch (Exception e) {
            LogUtils.e(TAG, "编码器初始化失败: " + e);
            isFailed = true;
            release();
            postEvent("muxer_error", null);
            return;
        }
        try {
            while (true) {
                // The 100 ms timeout lets the loop check isStop regularly while the queue is
                // empty.
                byte[] frame = mFrameQueue.poll(100, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    encodeFrame(frame);
                } else if (isStop) {
                    break;
                }
            }
            // Reached only when the loop exits normally; an interrupt skips finish and goes
            // straight to release.
            finish();
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "合成线程被中断");
        } finally {
            // Runs on every path out of the try, freeing the encoder and the muxer.
            release();
        }
    }

    private void prepare() throws Exception {
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mColorFormat = selectColorFormat(mEncoder);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        // Four bits per pixel each second: 1280x720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // Asks for one key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
        // drain refreshes the output array when the encoder reports that its buffers changed.
        mInputBuffers = mEncoder.getInputBuffers();
        mOutputBuffers = mEncoder.getOutputBuffers();
        // Size of one 4:2:0 frame with chroma halved in both directions: 640x480 gives 307200 +
        // 320*240*2 = 460800 bytes.
        int frameSize = mWidth * mHeight + (mWidth / 2) * (mHeight / 2) * 2;
        // Checked up front so that a buffer too small fails in prepare rather than on the first
        // frame's put.
        if (mInputBuffers.length == 0 || mInputBuffers[0].capacity() < frameSize) {
            throw new IllegalStateException("编码器输入缓冲放不下一帧: " + frameSize);
        }

        // Creates the video folder, with any missing parents, before the muxer writes there.
        File dir = new File(VIDEO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 优先半平面(NV12)，其次平面(I420)；查不到编码器能力时按 NV12
     */
    private static int selectColorFormat(MediaCodec codec) {
        // Remembers a flexible format as the last choice, after semi-planar and planar.
        int flexible = -1;
        try {
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats;
            boolean havePlanar = false;
            for (int format : formats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    // Semi-planar wins as soon as it appears, wherever it sits in the list.
                    return format;
                }
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    havePlanar = true;
                }
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                    flexible = format;
                }
            }
            // Planar is chosen only when the whole list had no semi-planar entry.
            if (havePlanar) {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            }
        } catch (Exception e) {
            // After a failure, a flexible format seen before the exception is still used;
            // otherwise semi-planar.
            LogUtils.w(TAG, "读取编码器颜色格式失败: " + e);
        }
        // Flexible 的字节缓冲在多数设备上是 NV12 排列
        return flexible != -1 ? flexible : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    private void encodeFrame(byte[] frame) {
        try {
            // Conversion happens before an input buffer is taken, so a frame of the wrong size
            // never holds one.
            if (!fillInputFrame(frame)) {
                LogUtils.e(TAG, "视频帧大小不对: " + frame.length);
                postEvent("muxer_error", null);
                return;
            }
            int index = -1;
            // Up to INPUT_RETRY attempts of TIMEOUT_US each, about half a second; draining between
            // attempts lets the encoder free input buffers.
            for (int i = 0; i < INPUT_RETRY && index < 0; i++) {
                index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    drain(false);
                }
            }
            if (index < 0) {
                LogUtils.e(TAG, "编码器没有空闲的输入缓冲");
                postEvent("muxer_error", null);
                // The frame is dropped and mFrameIndex does not advance, so later timestamps stay
                // evenly spaced.
                return;
            }
            ByteBuffer input = mInputBuffers[index];
            // clear resets position and limit so the whole buffer can take the frame from position
            // zero.
            input.clear();
            input.put(mInputFrame);
            // Timestamps are in microseconds at FRAME_RATE: frame 50 gets 50*1000000/25 =
            // 2,000,000, two seconds in.
            long pts = mFrameIndex * 1000000L / FRAME_RATE;
            mEncoder.queueInputBuffer(index, 0, mInputFrame.length, pts, 0);
            mFrameIndex++;
            // With endOfStream false, the drain returns as soon as the encoder has nothing ready.
            drain(false);
        } catch (Exception e) {
            LogUtils.e(TAG, "视频帧编码失败: " + e);
            // An exception ends only this frame; the worker goes on with the next one.
            postEvent("muxer_error", null);
        }
    }

    /**
     * I420 转成编码器要的排列，放进 mInputFrame。帧比编码尺寸高时（如 540 对 536）只取上面的行。
     */
    private boolean fillInputFrame(byte[] frame) {
        int ySize = mWidth * mHeight;
        int cw = mWidth / 2;
        int ch = mHeight / 2;
        // Derives the source height from the array length, assuming rows of mWidth bytes: a
        // 960x540 frame is 777600 bytes, and 777600*2/(3*960) = 540.
        int srcHeight = frame.length * 2 / (3 * mWidth);
        // Too few rows for the encoder size; encodeFrame reports this as muxer_error.
        if (srcHeight < mHeight) {
            return false;
        }
        if (mInputFrame == null) {
            mInputFrame = new byte[ySize + cw * ch * 2];
        }
        // The planes are located by source height, so extra rows at the bottom of each plane are
        // skipped: at width 960 and source height 540, U starts at 518400 and V at 518400 +
        // 480*270 = 648000.
        int uOffset = mWidth * srcHeight;
        int vOffset = uOffset + cw * (srcHeight / 2);
        // The first mHeight rows of Y are contiguous, so one copy of ySize bytes takes them.
        System.arraycopy(frame, 0, mInputFrame, 0, ySize);
        if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            // Copying cw*ch bytes from each plane's start takes its first ch chroma rows, matching
            // the Y rows kept.
            System.arraycopy(frame, uOffset, mInputFrame, ySize, cw * ch);
            System.arraycopy(frame, vOffset, mInputFrame, ySize + cw * ch, cw * ch);
        } else {
            // Interleaves U and V byte by byte after Y, in semi-planar order, for every format
            // other than planar, flexible included.
            int pos = ySize;
            for (int i = 0; i < cw * ch; i++) {
                mInputFrame[pos++] = frame[uOffset + i];
                mInputFrame[pos++] = frame[vOffset + i];
            }
        }
        return true;
    }

    /**
     * 取出编码好的数据写进 mp4；endOfStream 时一直取到结束标志（有上限，不会卡死）
     */
    private void drain(boolean endOfStream) throws IOException {
        int tries = 0;
        while (true) {
            // Each call waits at most TIMEOUT_US for an output buffer.
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Normally one empty wait ends the drain; at end of stream, up to EOS_RETRY empty
                // waits (about one second) are allowed before giving up.
                if (!endOfStream || ++tries > EOS_RETRY) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The array is refreshed because indexes returned after this refer to the new
                // buffers.
                mOutputBuffers = mEncoder.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The flag keeps a repeated format change from creating a second muxer or track.
                if (!isMuxerStarted) {
                    // 有了第一帧的编码结果才建文件，一帧没有就不留空文件
                    mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    LogUtils.d(TAG, "视频文件: " + mPath);
                    mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                    mMuxer.start();
                    isMuxerStarted = true;
                    LogUtils.d(TAG, "视频头已写入");
                    postEvent("add_vedio_head", null);
                }
            } else if (index >= 0) {
                ByteBuffer output = mOutputBuffers[index];
                // 视频头已随格式写入，这里不再写
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                // Data produced before the muxer starts is not written, since writeSampleData
                // needs a started muxer.
                if (mBufferInfo.size > 0 && isMuxerStarted) {
                    // position and limit mark exactly the encoded bytes, from offset to
                    // offset+size, for the muxer to read.
                    output.position(mBufferInfo.offset);
                    output.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, output, mBufferInfo);
                }
                // Every dequeued buffer goes back to the encoder, whether written or not;
                // otherwise the encoder would run out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * 送结束标志，取完剩下的数据，写完文件
     */
    private void finish() {
        // With no frame queued to the encoder there is no output and no muxer to stop.
        if (mFrameIndex == 0) {
            LogUtils.d(TAG, "没有视频帧，不建文件");
            return;
        }
        try {
            // Waits up to ten times the usual timeout for a buffer to carry the end-of-stream
            // flag; if none comes, drain still runs and stops at its retry limit.
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US * 10);
            if (index >= 0) {
                // The end marker takes the next frame's timestamp, after the last real frame.
                long pts = mFrameIndex * 1000000L / FRAME_RATE;
                mEncoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            if (isMuxerStarted) {
                // stop writes the mp4's closing data; it is called only for a started muxer, since
                // stopping one that never started throws.
                mMuxer.stop();
                isMuxerStarted = false;
            }
            LogUtils.d(TAG, "视频合成结束，共 " + mFrameIndex + " 帧");
        } catch (Exception e) {
            LogUtils.e(TAG, "视频合成结束出错: " + e);
            postEvent("muxer_error", null);
        }
    }

    private void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                // 没有启动成功时 stop 会抛异常
            }
            // release runs even when stop threw, so the codec's resources are freed either way.
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            try {
                // Errors are logged, and the field is cleared either way.
                mMuxer.release();
            } catch (Exception e) {
                LogUtils.e(TAG, "释放合成器出错: " + e);
            }
            mMuxer = null;
        }
    }

    /**
     * Posts from the calling thread: the worker for most events, and the frame producer for
     * vedio_path and for the muxer_error of a failed runnable.
     */
    private static void postEvent(String msg, String desc) {
        FrameDownEvent event = new FrameDownEvent(msg);
        event.setDesc(desc);
        EventBus.getDefault().post(event);
    }
}
