/*
 * Stand-in for the Wi-Fi camera (a device, not rebuilt): a plain JDK program that answers the
 * app's camera protocol on 127.0.0.1 so the app's code can run. It is not the camera's firmware.
 *
 * Ports (the app's own, fixed), all bound to 127.0.0.1 only:
 *   TCP 5102  control: 84-byte request frames in, 84-byte replies out (reply type = request + 1,
 *             [3] = 1 for ok), each reply written on its own; several connections at once
 *   TCP 5103  data: photos, video info, video frames out; firmware file in
 *   TCP 61001 live view: "start 0" starts [LE len N][LE time][LE jpeg len J][JPEG] packets at
 *             ~10 fps, "stop" or a disconnect ends them
 *   UDP 7787  echo, answered from 127.0.0.1:7787
 *   UDP 65001 wake: counts "wakeup" packets
 * Firmware upload: SET_UPLOAD_ZYNQ_FIRMWARE gives length and checksum, the file comes on 5103;
 * each GET_UPLOAD_STATE reports the next state (wrong length or checksum, or no version at the
 * file's start: check failed). The file starts with its version, NUL-ended ("V1.10"), which the
 * camera reports once the upgrade has succeeded.
 * The TCP listeners are opened before the UDP echo, so the app never sees an echo it cannot
 * follow with a connect.
 *
 * What it holds (read once at start; the folders are never written):
 *   photos  every *.jpg / *.jpeg of the photo folder, in name order. All are "new" until the app
 *           sends SET_RECV_OK for the block it received; the block is then dropped from the store.
 *           A snapshot (SET_SNAPSHOT) adds a copy of a held JPEG.
 *   videos  every sub-folder of the video folder, in name order, is one video with ids 1, 2, ...;
 *           its *.jpg / *.jpeg files, in name order, are the frames (no audio). A sub-folder with
 *           no JPEG is a video of 0 frames. Width and height come from the first frame, fps is 10.
 *           BEGIN_RECORD / END_RECORD and addVideo(n) add a video made of held JPEGs;
 *           deleteVideo(id) removes one, as the camera's own menu would.
 *   The held JPEGs (photos at start, else video frames, else a generated grey picture) also feed
 *   the live stream and snapshots.
 *
 * Use: CameraStub.start(photoDir, videoDir) ... stop(), or new CameraStub(...), setters, start();
 * or as a process: java camerastub.CameraStub <photo folder> [video folder].
 */
package camerastub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class CameraStub {
    public static final String HOST = "127.0.0.1";
    public static final int CHECK_PORT = 7787;
    public static final int CONTROL_PORT = 5102;
    public static final int DATA_PORT = 5103;
    public static final int LIVE_PORT = 61001;
    public static final int WAKE_PORT = 65001;

    private static final int FRAME = 84;
    // An identical first-frame / frame request within this time of one just served is a repeat
    private static final long REPEAT_WINDOW_MS = 3000;
    // Live packets must stay below 65535 bytes (VideoSocketClient)
    private static final int LIVE_MAX_JPEG = 60000;
    private static final int VIDEO_FPS = 10;
    private static final int AUDIO_FS = 8000;

    // Upload states of InfoBean/SDB_UPLOAD_STATE
    private static final int UP_UNKNOWN = 0, UP_TRANSMITTING = 1, UP_TRANSMIT_OK = 2,
            UP_CHECKING = 4, UP_CHECK_OK = 5, UP_CHECK_FAILED = 6, UP_SAVING = 7, UP_SAVED = 8,
            UP_SAVE_FAILED = 9, UP_SUCCESS = 13, UP_RESET = 14;

    private final File mPhotoDir;
    private final File mVideoDir;

    // ---- state, guarded by "this" ----
    private final List<byte[]> mSource = new ArrayList<>();   // held JPEGs
    private int mSourceIndex;
    private final List<byte[]> mPhotos = new ArrayList<>();   // new photos
    private final List<byte[]> mPendingPhotos = new ArrayList<>(); // last block sent
    private final List<Video> mVideos = new ArrayList<>();
    private int mNextVideoId = 1;

    private String mFirmware = "V1.09";
    private String mUpgradedFirmware;
    private int mEvf = 50;
    private int mPowerOff = 10;
    private int mWaitByte = 0x75;
    private int mCameraMode = 0;
    private int mWorkMode = 0;
    private boolean mSoundEnabled = true;
    private int mFocusMode = 1;      // 1 auto, 2 manual
    private int mIris = 4;          // LENS_IRIS_VALUE_TYPE index (F2)
    private int mIrisMin = 0;
    private int mShutter = 5;       // LENS_SHUTTER_VALUE_TYPE index (1/125)
    private int mExposure = 10;     // raw, shown as raw - 10
    private int mBwDisplay = 2;     // 1 on, 2 off
    private int mFilter = 0;
    private int mFocusX = -1, mFocusY = -1;
    private boolean mFocusRefused;
    private int mSnapshots;
    private int mWakeCount;

    private boolean mRecording;
    private long mRecordStart;
    private int mRecordFps = VIDEO_FPS;

    private String mLastServedKey;
    private long mLastServedAt;
    private int mRepeats;

    private boolean mUpArmed;
    private boolean mUpSaveFails;
    private boolean mUpRefused;
    private int mUpState = UP_UNKNOWN;
    private final LinkedList<Integer> mUpSteps = new LinkedList<>();
    private int mUpExpectLen, mUpExpectSum;
    private long mUpReceived;
    private int mUpSum;
    private final byte[] mUpWord = new byte[4];
    private final byte[] mUpHead = new byte[20];
    private int mUpPos;

    // ---- sockets ----
    private volatile boolean mRunning;
    private ServerSocket mControlServer, mDataServer, mLiveServer;
    private DatagramSocket mCheckSocket, mWakeSocket;
    private final Set<Closeable> mOpen = new HashSet<>();
    private final List<Conn> mDataConns = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> mDataJobs = new LinkedBlockingQueue<>();
    private Thread mDataWriter;
    private final List<Thread> mListeners = new ArrayList<>();
    private List<byte[]> mLiveFrames;
    private final Set<SocketAddress> mEchoPeers = new HashSet<>();

    private static class Video {
        int id;
        List<byte[]> frames = new ArrayList<>();
        int width = 1920, height = 1080, fps = VIDEO_FPS;

        int fileSize() {
            int n = 0;
            for (byte[] f : frames) n += 12 + f.length;
            return n;
        }
    }

    /** One TCP connection; replies are written whole under its lock. */
    private static class Conn {
        final Socket socket;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }
    }

    public CameraStub(File photoDir, File videoDir) throws IOException {
        mPhotoDir = photoDir;
        mVideoDir = videoDir;
        load();
    }

    public static CameraStub start(File photoDir, File videoDir) throws IOException {
        CameraStub stub = new CameraStub(photoDir, videoDir);
        stub.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java camerastub.CameraStub <photo folder> [video folder]");
            System.exit(2);
        }
        final CameraStub stub = start(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stub.stop();
            }
        });
        Thread.sleep(Long.MAX_VALUE);
    }

    // ------------------------------------------------------------------ start / stop

    public synchronized void start() throws IOException {
        if (mRunning) return;
        mRunning = true;
        try {
            // TCP first, then the UDP wake port, the echo last
            mControlServer = listen(CONTROL_PORT);
            mDataServer = listen(DATA_PORT);
            mLiveServer = listen(LIVE_PORT);
            mWakeSocket = new DatagramSocket(new InetSocketAddress(HOST, WAKE_PORT));
            mCheckSocket = new DatagramSocket(new InetSocketAddress(HOST, CHECK_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
        mDataWriter = daemon("camera-data-writer", new Runnable() {
            @Override
            public void run() {
                dataWriterLoop();
            }
        });
        mListeners.add(daemon("camera-accept-control", new Runnable() {
            @Override
            public void run() {
                acceptLoop(mControlServer, 0);
            }
        }));
        mListeners.add(daemon("camera-accept-data", new Runnable() {
            @Override
            public void run() {
                acceptLoop(mDataServer, 1);
            }
        }));
        mListeners.add(daemon("camera-accept-live", new Runnable() {
            @Override
            public void run() {
                acceptLoop(mLiveServer, 2);
            }
        }));
        mListeners.add(daemon("camera-wake", new Runnable() {
            @Override
            public void run() {
                wakeLoop();
            }
        }));
        mListeners.add(daemon("camera-echo", new Runnable() {
            @Override
            public void run() {
                echoLoop();
            }
        }));
        log("listening on " + HOST + ": tcp " + CONTROL_PORT + "/" + DATA_PORT + "/" + LIVE_PORT
                + ", udp " + CHECK_PORT + "/" + WAKE_PORT + "; " + mPhotos.size() + " photos, "
                + mVideos.size() + " videos, firmware " + mFirmware);
    }

    /** Closes every socket; a new stub can bind the ports afterwards. */
    public void stop() {
        List<Closeable> all;
        synchronized (this) {
            if (!mRunning) return;
            mRunning = false;
            all = new ArrayList<>(mOpen);
            mOpen.clear();
            mDataConns.clear();
        }
        closeQuietly(mCheckSocket);
        closeQuietly(mWakeSocket);
        closeQuietly(mControlServer);
        closeQuietly(mDataServer);
        closeQuietly(mLiveServer);
        for (Closeable c : all) closeQuietly(c);
        if (mDataWriter != null) mDataWriter.interrupt();
        // a socket closed under a blocked accept or receive keeps its port until that thread returns
        for (Thread t : mListeners) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mListeners.clear();
        log("stopped");
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, port));
        return server;
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void acceptLoop(ServerSocket server, final int kind) {
        while (mRunning) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                break;
            }
            synchronized (this) {
                if (!mRunning) {
                    closeQuietly(s);
                    break;
                }
                mOpen.add(s);
            }
            daemon("camera-conn-" + s.getPort(), new Runnable() {
                @Override
                public void run() {
                    if (kind == 0) {
                        controlLoop(s);
                    } else if (kind == 1) {
                        dataLoop(s);
                    } else {
                        liveLoop(s);
                    }
                }
            });
        }
    }

    private void echoLoop() {
        byte[] buf = new byte[2048];
        while (mRunning) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mCheckSocket.receive(p);
                // Same socket, so the echo comes from 127.0.0.1:7787
                mCheckSocket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                if (mEchoPeers.add(p.getSocketAddress())) {
                    log("udp echo to " + p.getSocketAddress());
                }
            } catch (IOException e) {
                if (!mRunning) break;
            }
        }
    }

    private void wakeLoop() {
        byte[] buf = new byte[256];
        while (mRunning) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mWakeSocket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if ("wakeup".equals(text)) {
                    int n;
                    synchronized (this) {
                        n = ++mWakeCount;
                    }
                    log("wakeup #" + n);
                }
            } catch (IOException e) {
                if (!mRunning) break;
            }
        }
    }

    // ------------------------------------------------------------------ control :5102

    private void controlLoop(Socket s) {
        log("control connected from " + s.getPort());
        Conn conn = null;
        try {
            s.setTcpNoDelay(true);
            conn = new Conn(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] req = new byte[FRAME];
            while (mRunning) {
                in.readFully(req);
                byte[] reply = handle(req.clone(), conn);
                if (reply != null) conn.send(reply);
            }
        } catch (EOFException e) {
            // peer closed
        } catch (IOException e) {
            // closed or reset
        } finally {
            synchronized (this) {
                mOpen.remove(s);
            }
            closeQuietly(s);
            if (mRunning) log("control closed " + s.getPort());
        }
    }

    private byte[] handle(byte[] req, Conn conn) {
        int cmd = req[0] & 0xFF;
        byte[] r = reply(cmd, true);
        synchronized (this) {
            switch (cmd) {
                case 0x01: // GET_DEVICEINFO
                    byte[] fw = mFirmware.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(fw, 0, r, 4, Math.min(fw.length, 20));
                    putInt(r, 24, mEvf);
                    putInt(r, 28, mPowerOff);
                    r[32] = (byte) mWaitByte;
                    putInt(r, 72, mDataConns.isEmpty() ? 0 : 1);
                    r[76] = (byte) mCameraMode;
                    return r;
                case 0x0F: // SET_DEV_DATA_CHANNEL
                    return r;
                case 0x0D: // SET_DEV_WORK_MODE
                    mWorkMode = req[1] & 0xFF;
                    log("work mode " + mWorkMode);
                    return r;
                case 0x03: // GET_NORMAL_PHOTO_COUNT
                    r[4] = (byte) Math.min(255, mPhotos.size());
                    log("photo count " + mPhotos.size());
                    return r;
                case 0x07: // GET_BLOCK_NORMAL_PHOTOS
                    return blockPhotos(req, r);
                case 0x64: // SET_RECV_OK
                    mPhotos.removeAll(mPendingPhotos);
                    log("recv ok: dropped " + mPendingPhotos.size() + " photos, " + mPhotos.size() + " left");
                    mPendingPhotos.clear();
                    return r;
                case 0x25: // SET_SNAPSHOT
                    mPhotos.add(nextSource().clone());
                    mSnapshots++;
                    log("snapshot, " + mPhotos.size() + " photos");
                    return r;
                case 0x17: // GET_LENS_PARAMS
                    r[5] = (byte) mFocusMode;
                    r[7] = (byte) mIris;
                    r[8] = (byte) mShutter;
                    r[9] = (byte) mExposure;
                    r[10] = (byte) mBwDisplay;
                    r[12] = (byte) mIrisMin;
                    return r;
                case 0x19: // SET_IRIS_PARAM
                    mIris = req[1] & 0xFF;
                    log("iris " + mIris);
                    return r;
                case 0x1B: // SET_BWDISPLAY_PARAM
                    mBwDisplay = req[1] & 0xFF;
                    log("b/w display " + mBwDisplay);
                    return r;
                case 0x1D: // SET_EXPOSURE_PARAM
                    mExposure = req[1] & 0xFF;
                    log("exposure " + mExposure);
                    return r;
                case 0x21: // SET_SHUTTER_PARAM
                    mShutter = req[1] & 0xFF;
                    log("shutter " + mShutter);
                    return r;
                case 0x23: // SET_LENS_FOCUS_PARAM
                    mFocusMode = req[1] & 0xFF;
                    log("focus mode " + mFocusMode);
                    return r;
                case 0x27: // SET_STANDBY_EN (116 on / 117 off)
                    mWaitByte = req[1] & 0xFF;
                    log("standby " + mWaitByte);
                    return r;
                case 0x2B: // SET_POWER_OFF_TIME
                    mPowerOff = req[1] & 0xFF;
                    log("power off " + mPowerOff);
                    return r;
                case 0x2D: // SET_EVF_BACKLIGHT
                    mEvf = req[1] & 0xFF;
                    log("evf " + mEvf);
                    return r;
                case 0x37: // SET_SOUND_ENABLE (0 mute, 1 sound)
                    mSoundEnabled = (req[1] & 0xFF) == 1;
                    r[1] = 1;
                    log("sound " + (mSoundEnabled ? "on" : "off"));
                    return r;
                case 0x39: // GET_SOUND_ENABLE
                    r[1] = (byte) (mSoundEnabled ? 1 : 0);
                    return r;
                case 0x4B: // SET_FILTER_MODE
                    mFilter = req[1] & 0xFF;
                    log("filter " + mFilter);
                    return r;
                case 0x4D: // GET_FILTER_MODE
                    r[1] = (byte) mFilter;
                    r[4] = (byte) mFilter;
                    return r;
                case 0x45: // SET_FOCUS_POINT, then push 48 when "focused"
                    if (mFocusRefused) {
                        r[3] = 0;
                        log("focus point refused");
                        return r;
                    }
                    mFocusX = getInt(req, 4);
                    mFocusY = getInt(req, 8);
                    log("focus point " + mFocusX + "," + mFocusY);
                    pushFocusDone(conn);
                    return r;
                case 0x0B: // SET_UPLOAD_ZYNQ_FIRMWARE
                    if (mUpRefused) {
                        r[3] = 0;
                        log("firmware upload refused");
                        return r;
                    }
                    mUpExpectLen = getInt(req, 4);
                    mUpExpectSum = getInt(req, 8);
                    mUpArmed = true;
                    mUpState = UP_TRANSMITTING;
                    mUpSteps.clear();
                    mUpReceived = 0;
                    mUpSum = 0;
                    mUpPos = 0;
                    Arrays.fill(mUpWord, (byte) 0);
                    Arrays.fill(mUpHead, (byte) 0);
                    log("firmware upload: expecting " + mUpExpectLen + " bytes, checksum "
                            + Integer.toHexString(mUpExpectSum));
                    return r;
                case 0x31: // GET_UPLOAD_STATE: one step per query
                    if (!mUpSteps.isEmpty()) {
                        mUpState = mUpSteps.size() > 1 ? mUpSteps.poll() : mUpSteps.peek();
                        if (mUpState == UP_SUCCESS && !mUpgradedFirmware.equals(mFirmware)) {
                            mFirmware = mUpgradedFirmware;
                            log("firmware now " + mFirmware);
                        }
                    }
                    r[3] = (byte) mUpState;
                    return r;
                case 0x96: // BEGIN_RECORD
                    if (mRecording) {
                        r[3] = 0;
                        return r;
                    }
                    int fps = getInt(req, 8);
                    mRecordFps = fps >= 1 && fps <= 30 ? fps : VIDEO_FPS;
                    mRecordStart = System.currentTimeMillis();
                    mRecording = true;
                    log("recording at " + mRecordFps + " fps");
                    return r;
                case 0x98: // END_RECORD
                    if (!mRecording) {
                        r[3] = 0;
                        return r;
                    }
                    int frames = Math.max(1, Math.min(300, recordedFrames()));
                    mRecording = false;
                    Video v = buildVideo(frames, mRecordFps);
                    log("recorded video " + v.id + " of " + frames + " frames");
                    return r;
                case 0xAA: // CURRENT_RECORD_NUM
                    putInt(r, 4, mRecording ? recordedFrames() : 0);
                    return r;
                case 0x9A: // GET_RECORD_NUM: the app uses [4] - 1
                    r[4] = (byte) Math.min(255, mVideos.size() + 1);
                    log("record num " + mVideos.size());
                    return r;
                case 0x9C: // GET_RECORD_DES
                    return recordDes(req, r);
                case 0xA0: // GET_FIRST_FRAME
                    return firstFrame(req, r);
                case 0xA2: // GET_FRAME
                    return frames(req, r);
                case 0xA6: // DELETE_VIDEO
                    Video del = findVideo(getInt(req, 4));
                    if (del == null) {
                        r[3] = 0;
                    } else {
                        mVideos.remove(del);
                        log("deleted video " + del.id + ", " + mVideos.size() + " left");
                    }
                    return r;
                default:
                    log("unhandled command 0x" + Integer.toHexString(cmd));
                    r[3] = 0;
                    return r;
            }
        }
    }

    private byte[] blockPhotos(byte[] req, byte[] r) {
        Conn data = currentData();
        int want = req[1] & 0xFF;
        int k = Math.min(Math.min(want, mPhotos.size()), 20);
        if (data == null) {
            r[3] = 0;
            log("photo block refused: no data connection");
            return r;
        }
        mPendingPhotos.clear();
        final List<byte[]> block = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            byte[] p = mPhotos.get(i);
            block.add(p);
            mPendingPhotos.add(p);
            putInt(r, 4 + 4 * i, p.length);
        }
        r[1] = (byte) k;
        log("photo block of " + k);
        queueData(data, block);
        return r;
    }

    private byte[] recordDes(byte[] req, byte[] r) {
        Conn data = currentData();
        if (data == null) {
            r[3] = 0;
            return r;
        }
        int id = getInt(req, 4);
        StringBuilder sb = new StringBuilder("id,filesize,framecount,width,height,fps,fs,abytes,channel\r\n");
        int n = 0;
        for (Video v : mVideos) {
            if (id != -1 && v.id != id) continue;
            sb.append(v.id).append(',').append(v.fileSize()).append(',').append(v.frames.size())
                    .append(',').append(v.width).append(',').append(v.height).append(',')
                    .append(v.fps).append(',').append(AUDIO_FS).append(",0,1\r\n");
            n++;
        }
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        putInt(r, 4, text.length);
        log("record info: " + n + " videos, " + text.length + " bytes");
        queueData(data, Arrays.asList(text));
        return r;
    }

    private byte[] firstFrame(byte[] req, byte[] r) {
        int id = getInt(req, 4);
        Video v = findVideo(id);
        Conn data = currentData();
        if (v == null || v.frames.isEmpty() || data == null || isRepeat(0xA0, id, 0, 0)) {
            r[3] = 0;
            return r;
        }
        byte[] rec = frameRecord(0, v.frames.get(0));
        putInt(r, 4, rec.length);
        log("first frame of video " + id + ", " + rec.length + " bytes");
        queueData(data, Arrays.asList(rec));
        return r;
    }

    private byte[] frames(byte[] req, byte[] r) {
        int id = getInt(req, 4);
        int start = getInt(req, 8);
        int count = getInt(req, 12);
        Video v = findVideo(id);
        Conn data = currentData();
        if (v == null || start < 0 || count < 0 || data == null || isRepeat(0xA2, id, start, count)) {
            r[3] = 0;
            return r;
        }
        int end = Math.min(v.frames.size(), start + count);
        List<byte[]> recs = new ArrayList<>();
        int total = 0;
        for (int i = start; i < end; i++) {
            byte[] rec = frameRecord(i, v.frames.get(i));
            recs.add(rec);
            total += rec.length;
        }
        putInt(r, 4, total);
        putInt(r, 8, recs.size());
        log("frames " + start + "+" + recs.size() + " of video " + id + ", " + total + " bytes");
        queueData(data, recs);
        return r;
    }

    /** A repeat of the request just served (the app sends each one at least twice). */
    private boolean isRepeat(int cmd, int id, int start, int count) {
        String key = cmd + "," + id + "," + start + "," + count;
        long now = System.currentTimeMillis();
        if (key.equals(mLastServedKey) && now - mLastServedAt < REPEAT_WINDOW_MS) {
            log("repeat of " + key + " refused");
            mRepeats++;
            return true;
        }
        mLastServedKey = key;
        mLastServedAt = now;
        return false;
    }

    /** [LE frame index][LE jpeg size][jpeg][LE audio size 0] */
    private static byte[] frameRecord(int index, byte[] jpeg) {
        byte[] rec = new byte[12 + jpeg.length];
        putInt(rec, 0, index);
        putInt(rec, 4, jpeg.length);
        System.arraycopy(jpeg, 0, rec, 8, jpeg.length);
        putInt(rec, 8 + jpeg.length, 0);
        return rec;
    }

    private int recordedFrames() {
        return (int) ((System.currentTimeMillis() - mRecordStart) * mRecordFps / 1000);
    }

    private void pushFocusDone(final Conn conn) {
        daemon("camera-focus", new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                    byte[] push = new byte[FRAME];
                    push[0] = 0x48;
                    push[1] = 1;
                    push[3] = 1;
                    conn.send(push);
                    log("focus done");
                } catch (Exception e) {
                    // connection gone
                }
            }
        });
    }

    private static byte[] reply(int cmd, boolean ok) {
        byte[] r = new byte[FRAME];
        r[0] = (byte) (cmd + 1);
        r[3] = (byte) (ok ? 1 : 0);
        return r;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16
                | (b[off + 3] & 0xFF) << 24;
    }

    // ------------------------------------------------------------------ data :5103

    private synchronized Conn currentData() {
        return mDataConns.isEmpty() ? null : mDataConns.get(mDataConns.size() - 1);
    }

    private void queueData(final Conn data, final List<byte[]> chunks) {
        mDataJobs.add(new Runnable() {
            @Override
            public void run() {
                try {
                    for (byte[] c : chunks) data.send(c);
                } catch (IOException e) {
                    log("data write failed: " + e.getMessage());
                }
            }
        });
    }

    private void dataWriterLoop() {
        while (mRunning) {
            try {
                mDataJobs.take().run();
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Keeps the connection listed while open; bytes the app writes are firmware, if armed. */
    private void dataLoop(Socket s) {
        Conn conn;
        try {
            s.setTcpNoDelay(true);
            conn = new Conn(s);
        } catch (IOException e) {
            closeQuietly(s);
            return;
        }
        synchronized (this) {
            mDataConns.add(conn);
        }
        log("data connected from " + s.getPort());
        long got = 0;
        boolean firmware = false;
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                got += n;
                firmware |= feedFirmware(buf, n);
            }
        } catch (IOException e) {
            // closed or reset
        } finally {
            synchronized (this) {
                mDataConns.remove(conn);
                mOpen.remove(s);
                // The app closes the socket once the whole file is sent
                if (firmware && mUpArmed) finishUpload();
            }
            closeQuietly(s);
            if (mRunning) log("data closed " + s.getPort() + (got > 0 ? " after receiving " + got + " bytes" : ""));
        }
    }

    /** Sums 4-byte LE words as UploadActivity does; a short last word keeps the stale bytes. */
    private synchronized boolean feedFirmware(byte[] buf, int n) {
        if (!mUpArmed) return false;
        for (int i = 0; i < n; i++) {
            if (mUpReceived + i < mUpHead.length) mUpHead[(int) mUpReceived + i] = buf[i];
            mUpWord[mUpPos++] = buf[i];
            if (mUpPos == 4) {
                mUpSum += getInt(mUpWord, 0);
                mUpPos = 0;
            }
        }
        mUpReceived += n;
        return true;
    }

    private void finishUpload() {
        mUpArmed = false;
        if (mUpPos > 0) mUpSum += getInt(mUpWord, 0);
        String head = new String(mUpHead, StandardCharsets.US_ASCII);
        mUpgradedFirmware = head.indexOf('\0') < 0 ? head : head.substring(0, head.indexOf('\0'));
        boolean ok = mUpReceived == (mUpExpectLen & 0xFFFFFFFFL) && mUpSum == mUpExpectSum
                && mUpgradedFirmware.matches("V[0-9.]+");
        mUpSteps.clear();
        if (ok && mUpSaveFails) {
            mUpSteps.addAll(Arrays.asList(UP_TRANSMIT_OK, UP_CHECKING, UP_CHECK_OK, UP_SAVING, UP_SAVE_FAILED));
        } else if (ok) {
            mUpSteps.addAll(Arrays.asList(UP_TRANSMIT_OK, UP_CHECKING, UP_CHECK_OK, UP_SAVING,
                    UP_SAVED, UP_SUCCESS, UP_RESET));
        } else {
            mUpSteps.addAll(Arrays.asList(UP_TRANSMIT_OK, UP_CHECKING, UP_CHECK_FAILED));
        }
        log("firmware received: " + mUpReceived + " bytes, checksum " + Integer.toHexString(mUpSum)
                + ", version " + mUpgradedFirmware + (ok ? " ok" : " wrong"));
    }

    // ------------------------------------------------------------------ live :61001

    private void liveLoop(final Socket s) {
        log("live connected from " + s.getPort());
        final Conn conn;
        try {
            s.setTcpNoDelay(true);
            conn = new Conn(s);
        } catch (IOException e) {
            closeQuietly(s);
            return;
        }
        final boolean[] streaming = new boolean[1];
        Thread streamer = null;
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) != -1) {
                String text = new String(buf, 0, n, StandardCharsets.US_ASCII);
                if (text.contains("start")) {
                    synchronized (streaming) {
                        streaming[0] = true;
                    }
                    if (streamer == null || !streamer.isAlive()) {
                        log("live start");
                        streamer = daemon("camera-live-" + s.getPort(), new Runnable() {
                            @Override
                            public void run() {
                                stream(conn, streaming);
                            }
                        });
                    }
                }
                if (text.contains("stop")) {
                    synchronized (streaming) {
                        streaming[0] = false;
                    }
                    log("live stop");
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            synchronized (streaming) {
                streaming[0] = false;
            }
            synchronized (this) {
                mOpen.remove(s);
            }
            closeQuietly(s);
            if (mRunning) log("live closed " + s.getPort());
        }
    }

    private void stream(Conn conn, boolean[] streaming) {
        List<byte[]> frames = liveFrames();
        long t0 = System.currentTimeMillis();
        int i = 0;
        while (mRunning) {
            synchronized (streaming) {
                if (!streaming[0]) break;
            }
            byte[] jpeg = frames.get(i++ % frames.size());
            byte[] packet = new byte[4 + 8 + jpeg.length];
            putInt(packet, 0, 8 + jpeg.length);
            putInt(packet, 4, (int) (System.currentTimeMillis() - t0));
            putInt(packet, 8, jpeg.length);
            System.arraycopy(jpeg, 0, packet, 12, jpeg.length);
            try {
                conn.send(packet);
                Thread.sleep(100);
            } catch (Exception e) {
                break;
            }
        }
    }

    /** The held JPEGs, each small enough for one live packet. */
    private synchronized List<byte[]> liveFrames() {
        if (mLiveFrames == null) {
            mLiveFrames = new ArrayList<>();
            for (byte[] j : mSource) {
                byte[] f = j.length <= LIVE_MAX_JPEG ? j : shrink(j);
                if (f != null) mLiveFrames.add(f);
            }
            if (mLiveFrames.isEmpty()) mLiveFrames.add(greyJpeg());
        }
        return mLiveFrames;
    }

    private static byte[] shrink(byte[] jpeg) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (src == null) return null;
            int w = Math.min(640, src.getWidth());
            while (w >= 16) {
                int h = Math.max(1, src.getHeight() * w / src.getWidth());
                BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = dst.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(dst, "jpg", out);
                if (out.size() <= LIVE_MAX_JPEG) return out.toByteArray();
                w /= 2;
            }
        } catch (IOException e) {
            // not a readable JPEG
        }
        return null;
    }

    private static byte[] greyJpeg() {
        try {
            BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ store

    private void load() throws IOException {
        for (File f : jpegs(mPhotoDir)) {
            byte[] b = Files.readAllBytes(f.toPath());
            mPhotos.add(b);
            mSource.add(b);
        }
        if (mVideoDir != null) {
            File[] dirs = mVideoDir.listFiles();
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File d : dirs) {
                    if (!d.isDirectory()) continue;
                    Video v = new Video();
                    v.id = mNextVideoId++;
                    for (File f : jpegs(d)) v.frames.add(Files.readAllBytes(f.toPath()));
                    setSize(v);
                    mVideos.add(v);
                    if (mSource.isEmpty() && !v.frames.isEmpty()) mSource.add(v.frames.get(0));
                }
            }
        }
        if (mSource.isEmpty()) mSource.add(greyJpeg());
    }

    private static List<File> jpegs(File dir) {
        List<File> list = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) list.add(f);
        }
        return list;
    }

    private byte[] nextSource() {
        return mSource.get(mSourceIndex++ % mSource.size());
    }

    private Video buildVideo(int frameCount, int fps) {
        Video v = new Video();
        v.id = mNextVideoId++;
        v.fps = fps;
        for (int i = 0; i < frameCount; i++) v.frames.add(nextSource());
        setSize(v);
        mVideos.add(v);
        return v;
    }

    private Video findVideo(int id) {
        for (Video v : mVideos) {
            if (v.id == id) return v;
        }
        return null;
    }

    /** Width and height from the first frame's SOF marker. */
    private static void setSize(Video v) {
        if (v.frames.isEmpty()) return;
        byte[] j = v.frames.get(0);
        int i = 2;
        while (i + 9 < j.length) {
            if ((j[i] & 0xFF) != 0xFF) {
                i++;
                continue;
            }
            int m = j[i + 1] & 0xFF;
            if (m == 0xFF || m == 0x01 || m == 0xD8 || (m >= 0xD0 && m <= 0xD7)) {
                i += m == 0xFF ? 1 : 2;
                continue;
            }
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                v.height = (j[i + 5] & 0xFF) << 8 | (j[i + 6] & 0xFF);
                v.width = (j[i + 7] & 0xFF) << 8 | (j[i + 8] & 0xFF);
                return;
            }
            i += 2 + ((j[i + 2] & 0xFF) << 8 | (j[i + 3] & 0xFF));
        }
    }

    // ------------------------------------------------------------------ for tests and the start

    /** Deletes a video on the camera itself; false if it holds none of that id. */
    public synchronized boolean deleteVideo(int id) {
        return mVideos.remove(findVideo(id));
    }

    /** First-frame and frame requests refused as repeats of the one just served. */
    public synchronized int getRepeatCount() {
        return mRepeats;
    }

    /** Adds a video of frameCount held JPEGs; returns its id. */
    public synchronized int addVideo(int frameCount) {
        return buildVideo(frameCount, VIDEO_FPS).id;
    }

    public synchronized void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public synchronized String getFirmware() {
        return mFirmware;
    }


    /** Makes saving a checked upload fail (state 9), as a camera whose storage fails. */
    public synchronized void setUploadSaveFails(boolean fails) {
        mUpSaveFails = fails;
    }

    /** Makes the camera refuse a firmware upload's header ([3] = 0), as a busy camera. */
    public synchronized void setUploadRefused(boolean refused) {
        mUpRefused = refused;
    }

    /** Last SDB_UPLOAD_STATE code reported (0 before any upload). */
    public synchronized int getUploadState() {
        return mUpState;
    }

    public synchronized long getUploadedBytes() {
        return mUpReceived;
    }




    public synchronized boolean isSoundEnabled() {
        return mSoundEnabled;
    }

    public synchronized int getFocusMode() {
        return mFocusMode;
    }

    public synchronized int getPowerOffTime() {
        return mPowerOff;
    }

    public synchronized int getEvf() {
        return mEvf;
    }


    public synchronized int getIris() {
        return mIris;
    }

    public synchronized int getShutter() {
        return mShutter;
    }

    /** Raw exposure; the app shows raw - 10. */
    public synchronized int getExposure() {
        return mExposure;
    }



    /** Photos still new on the camera. */
    public synchronized int getPhotoCount() {
        return mPhotos.size();
    }


    public synchronized int getVideoCount() {
        return mVideos.size();
    }

    public synchronized List<Integer> getVideoIds() {
        List<Integer> ids = new ArrayList<>();
        for (Video v : mVideos) ids.add(v.id);
        return ids;
    }

    /** Frame count of a video, or -1 if the camera does not hold it. */
    public synchronized int getVideoFrameCount(int id) {
        Video v = findVideo(id);
        return v == null ? -1 : v.frames.size();
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    /** Makes the camera refuse focus points ([3] = 0), as one that cannot focus at all. */
    public synchronized void setFocusRefused(boolean refused) {
        mFocusRefused = refused;
    }

    /** Last focus point {x, y} (1920x1080 frame), or {-1, -1}. */
    public synchronized int[] getLastFocusPoint() {
        return new int[]{mFocusX, mFocusY};
    }

    public synchronized int getWakeCount() {
        return mWakeCount;
    }

    public synchronized boolean isDataChannelOpen() {
        return !mDataConns.isEmpty();
    }

    /** Closes the data connections from the camera's side; DEVICEINFO then reports 0. */
    public void dropDataChannel() {
        List<Conn> conns;
        synchronized (this) {
            conns = new ArrayList<>(mDataConns);
        }
        for (Conn c : conns) closeQuietly(c.socket);
    }

    // ------------------------------------------------------------------ misc

    private static void closeQuietly(Object c) {
        try {
            if (c instanceof Closeable) ((Closeable) c).close();
        } catch (IOException e) {
            // ignore
        }
    }

    private static void log(String msg) {
        System.out.println("camera: " + msg);
    }
}
