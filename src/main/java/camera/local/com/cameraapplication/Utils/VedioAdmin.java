/*
 * Drives recording and short-video transfer on a camera over a control channel: each method sends
 * one command through RequestUtil and handles the reply in a ControlCallBack ack. Replies carry
 * values at fixed offsets in dataByte, decoded with Utils helpers: a length at bytes 4 to 7, a
 * frame count at 8 to 11, a count in byte 4. Results reach the UI as FrameDownEvent posts on the
 * default EventBus or as messages on a caller's Handler. Bulk data is pulled through the given
 * DataSocketClient after the ack. getVedioCountAndDown chains into getRecordFilesize, fetching the
 * first frame of the video whose id is the count minus one.
 */
package camera.local.com.cameraapplication.Utils;

import android.os.Handler;
import android.os.Message;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.niosocket.DataSocketClient;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.socket.VEDIO_RECORD_RESOLUTION;
import camera.local.com.cameraapplication.ui.PhotoActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Description: 视频流的控制....
 */
public class VedioAdmin {

    /**
     * Lazily created by getInstance and then shared, so vedioCount and countDelay below are state
     * seen by every caller.
     */
    private static VedioAdmin mVedioAdmin;
    /**
     * Set by both record-count acks to the device's reported count minus one; 0 means no videos,
     * and getVedioCountAndDown uses it as the id to fetch.
     */
    int vedioCount = 0;

    public static VedioAdmin getInstance() {
        if (mVedioAdmin == null) {
            mVedioAdmin = new VedioAdmin();
        }
        return mVedioAdmin;
    }

    public void startVedioAndAudio() {
        // Requests 960x540 recording with 250 and two zeros as the remaining parameters; the ack
        // is only logged, so callers get no success or failure signal.
        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_BEGIN_RECORD, VEDIO_RECORD_RESOLUTION.RESOLUTION_960_540.getValue(), 250, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                LogUtils.d("test", "录制 ack回掉 : " + ack + "  SDB_COMM_SIG_TYPE: " + SDB_COMM_SIG_TYPE.SDB_BEGIN_RECORD_ACK);
            }
        });
    }


    int countDelay;

    public void startDelayRecord(int delayIndex) {
        // Integer division: delayIndex 2 gives 5, 3 gives 3, and any value above 10 gives 0;
        // delayIndex must not be 0, or this throws ArithmeticException.
        int fpts =10/ delayIndex;
        LogUtils.d("test", "------延迟摄影---------- delayIndex: " + fpts);
        // Time-lapse runs at 1920x1080 with fpts in the third slot and 700 in the fifth; the
        // outcome is only logged.
        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_BEGIN_RECORD, VEDIO_RECORD_RESOLUTION.RESOLUTION_1920_1080.getValue(), fpts, 0, 700, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (!state) LogUtils.d("test", "---------------------延迟摄影开启失败 ");
                else LogUtils.d("test", "延迟摄影 开启成功");

            }
        });
    }

    public void stopVedioAndAudio(final Handler handler) {
        // Ending a recording reuses the begin-record sender, with all parameters zero.
        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_END_RECORD, 0, 0, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    // Only a successful stop reaches the UI, as message 1025; handler must be
                    // non-null, or the callback throws NullPointerException.
                    handler.obtainMessage(1025).sendToTarget();
                    LogUtils.d("test", "停止录制 成功 ");
                } else {
                    LogUtils.d("test", "停止录制 失败");
                }
            }
        });
    }

    public void getDelayCaptureFrameCount() {
        // Cleared before asking, so until the ack arrives the field holds 0, not the previous
        // result.
        countDelay = 0;
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_CURRENT_RECORD_NUM, 0, 0, new ControlCallBack() {
            private FrameDownEvent mCountDelay;

            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (!state) {
                    LogUtils.d("test", "--------------------获取当前延时摄影的帧数 失败");
                } else {
                    byte[] lengthByte = Utils.subBytes(dataByte, 4, 4);
                    LogUtils.printByte("test", lengthByte);
                    // The current frame count is the four bytes at offset 4, decoded by
                    // Utils.byteToInt, and reaches subscribers as the description string of a
                    // countDelay event.
                    countDelay = Utils.byteToInt(lengthByte);
                    mCountDelay = new FrameDownEvent("countDelay");
                    mCountDelay.setDesc(countDelay + "");
                    EventBus.getDefault().post(mCountDelay);
                    LogUtils.d("test", "延时摄影--count: " + countDelay + " dataByte[3]: " + (dataByte[3] & 0xFF) + " dataByte[0]: " + (dataByte[0] & 0xFF));
                }

            }
        });

    }

    /*
    删除视频

    */
    public void deleteVedio(final boolean isShowToast, final int id, final DataSocketClient dataSocketClient) {
        // isShowToast only gates the success event; a refusal is logged with the id either way.
        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_DELETE_VIDEO, id, 0, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    if (isShowToast) EventBus.getDefault().post(new FrameDownEvent("delete_success"));
                } else {
                    LogUtils.d("test", "删除视频 被拒: " + id);
                }
            }
        });
    }

    public void startGetRecordInfo(int id, final DataSocketClient dataSocketClient) {
        LogUtils.d("test", "startGetRecordInfo------------id:" + id);
        RequestUtil.getInstance().sendBeginDes(SDB_COMM_SIG_TYPE.SDB_GET_RECORD_DES, id, 2, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {

                if (!state) {
                    EventBus.getDefault().post(new FrameDownEvent("getRecordinfo_error"));
                } else {//读取文件列表
                    // Only logged; the transfer uses the four-byte length below, whose first byte
                    // is this same dataByte[4].
                    int count = dataByte[4] & 0xFF;
                    byte[] lengthByte = Utils.subBytes(dataByte, 4, 4);
                    final int length = Utils.byteToInt(lengthByte);

                    LogUtils.d("test", "短视频信息长度 lengthList： " + count + " lengthByte: " + length);

                    // The list is read on its own thread, so the ack callback returns before
                    // receiveRecordInfoData finishes.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            dataSocketClient.receiveRecordInfoData(length);
                        }
                    }.start();


                }
            }
        });

    }


    public void getRecordVedio(final int size, final EyemoreJni instance, final int vedioID, final int startV, final int endV,
                               final DataSocketClient dataSocketClient) {
        LogUtils.d("test", " 获取短视频中间帧，从指定帧开始: " + startV + "---数量 endV: " + endV);

        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_GET_FRAME, vedioID, startV, endV, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                // Read before the state check so the rejection log can include it.
                byte[] lengthByte1 = Utils.subBytes(dataByte, 4, 4);
                int length1 = Utils.byteToInt(lengthByte1);
                if (!state) {
                    LogUtils.d("test", " 获取短视频拒绝 --------- vedioID： " + vedioID + " startV: " + startV + " length1: " + length1);
                } else {
                    // Posted as soon as the ack is accepted, before the thread below reads any
                    // frame bytes.
                    EventBus.getDefault().post(new FrameDownEvent("VideoFrameDownComplete"));
                    //长度总长度
                    byte[] lengthByte = Utils.subBytes(dataByte, 4, 4);
                    final int length = Utils.byteToInt(lengthByte);
                    //实际帧数
                    byte[] frameCountByte = Utils.subBytes(dataByte, 8, 4);
                    // The number of frames the device will actually send, which may be fewer than
                    // the size requested.
                    final int frameCount = Utils.byteToInt(frameCountByte);
                    // A shortfall is reported as the difference: size 30 with frameCount 25 posts
                    // SIZE_IS_REALDY carrying "5".
                    if (frameCount < size) {
                        FrameDownEvent size_is_realdy = new FrameDownEvent("SIZE_IS_REALDY");
                        int allR = size - frameCount;
                        size_is_realdy.setDesc(allR + "");
                        EventBus.getDefault().post(size_is_realdy);

                    }

                    LogUtils.d("reset", " 获取短视频 -----------获取帧数： " + size + "  实际获取帧数： " + frameCount);
                    // The frame data is read off the callback thread, after the events above have
                    // already been posted.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            dataSocketClient.receiveVedioCutData(instance, length, frameCount, startV);
                        }
                    }.start();

                }

            }
        });
    }

    /*
    * 因为第一帧中有视频文件的大小
    */
    public void getRecordFilesize(final int vedioID, final DataSocketClient dataSocketClient, final Handler handler, final VideoBean videoBean) {
        //请求第一帧数据
        RequestUtil.getInstance().sendBeginRecord(SDB_COMM_SIG_TYPE.SDB_GET_FIRST_FRAME, vedioID, 0, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    // Posted before the frame is received; the download-complete message below is
                    // sent only if receiveFirstFrameData returns true.
                    EventBus.getDefault().post(new FrameDownEvent("firstFrameIsComplete"));
                    int i = dataByte[4] & 0xFF;
                    byte[] lengthByte = Utils.subBytes(dataByte, 4, 4);
                    final int length = Utils.byteToInt(lengthByte);//第一帧的长度
                    LogUtils.d("test", "首帧长度--length: " + length + " dataByte[3]: " + (dataByte[3] & 0xFF) + " dataByte[0]: " + (dataByte[0] & 0xFF));
                    // Unlike the other transfers, this receive runs inline on the ack callback
                    // thread, and the handler gets nothing on a false result.
                    if (dataSocketClient.receiveFirstFrameData(length, 1, videoBean)) handler.sendEmptyMessage(PhotoActivity.vedio_download_complete_handle);
                } else {
                    LogUtils.d("test", "获取短视频首帧 被拒: " + vedioID);
                }
            }
        });


    }


    /*
    * 获取短视频的个数
    *
    * */
    public void getRecordVedioCount(final Handler handler, final DataSocketClient dataSocketClient, final boolean showDialog) {

        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_RECORD_NUM, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    // The device count is the unsigned byte at offset 4, stored minus one: a byte
                    // of 1 gives 0 and sends vedio_null_handle, and a byte of 5 gives 4.
                    int count = dataByte[4] & 0xFF;
                    LogUtils.d("test", "短视频存放个数 " + count);
                    vedioCount = count - 1;
                    if (handler != null) {
                        if (vedioCount == 0) {
                            handler.sendEmptyMessage(PhotoActivity.vedio_null_handle);
                        } else {
                            // Without showDialog, a nonzero count is only stored in vedioCount; a
                            // null handler skips both messages.
                            if (showDialog) {
                                Message msg = handler.obtainMessage(PhotoActivity.show_vedio_count_dialog_handle);
                                msg.arg1 = vedioCount;
                                handler.sendMessage(msg);
                            }
                        }
                    }


                }
            }
        });
    }


    public void getVedioCountAndDown(final Handler handler, final DataSocketClient dataSocketClient) {

        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_RECORD_NUM, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    int count = dataByte[4] & 0xFF;
                    vedioCount = count - 1;
                    LogUtils.d("test", "短视频存放个数 " + vedioCount);
                    // Fetches video id vedioCount: a count byte of 4 requests the first frame of
                    // video 3, with the same id stored on a new VideoBean.
                    if (handler != null && vedioCount > 0) {
                        VideoBean videoBean = new VideoBean();
                        videoBean.setVedio_id(vedioCount + "");
                        getRecordFilesize(vedioCount, dataSocketClient, handler, videoBean);
                    }
                }
            }
        });
    }

    /*
  删除短视频
  * */
    public void deleteRecordVedio(final Handler handler, final int vedioID, final DataSocketClient dataSocketClient, final boolean showDialog) {
        // Deletes through the descriptor sender with 1, unlike deleteVedio, which uses the record
        // sender; failure is silent, and handler must be non-null.
        RequestUtil.getInstance().sendBeginDes(SDB_COMM_SIG_TYPE.SDB_DELETE_VIDEO, vedioID, 1, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                if (state) {
                    handler.obtainMessage(PhotoActivity.delete_vedio_success).sendToTarget();//删除视频成功 界面刷新

                }
            }
        });

    }


}
