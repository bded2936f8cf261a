/*
 * Turns named camera actions into protocol commands and sends them one at a time from a single
 * worker thread. Most actions go through RequestUtil and report only the ack's success flag to a
 * ResponseInterface; getCameraAllPhoto, downloadCameraPhoto and getFilterCommond go through
 * DataSocketClient with a PhotoCallback, firmware upload with an UploadInterface, and the focus
 * point with the x and y fields. Boolean settings are mapped to fixed parameter values before
 * sending. The worker thread exists only after the first getInstance call.
 */
package camera.local.com.cameraapplication.socket;

import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;

/**
 * Singleton worker that moves commands onto its own thread. Each public action stores its
 * arguments in shared fields and raises one flag, and run() picks the flag up, sends the command
 * and lowers the flag. The action returns only then, so the next one cannot overwrite the fields
 * of a command not yet sent.
 */
public class RequestData implements Runnable {
    private static RequestData single = null;
    public SDB_COMM_SIG_TYPE comm_sig_type = SDB_COMM_SIG_TYPE.SDB_NULL;               //命令类型
    /**
     * Only holds the boolean argument while it is mapped to numberValue; nothing else reads it.
     */
    private boolean checkValue;
    /**
     * Parameter for the next command; actions that do not set it send whatever the previous action
     * left here.
     */
    private int numberValue;
    private ResponseInterface mResponseInterface;
    private UploadInterface mUploadInterface;
    private PhotoCallback mPhotoCallback;
    private boolean isThreadRun = false;
    private int firmWareLength = 0;
    private int checkSum = 0;
    /**
     * Focus coordinates, read only by the focus branch of run().
     */
    private int x = 0, y = 0;
    /**
     * Volatile so the caller's spin and the worker loop see each other's writes; the plain writes
     * to comm_sig_type, numberValue and the callbacks made before a flag is raised are visible to
     * the worker once it sees that flag.
     */
    private volatile boolean isSendCommond = false;
    private volatile boolean isSendPhotoCommond = false;
    private volatile boolean isFirmwareCommond = false;
    private volatile boolean isFocusCommond = false;

    private RequestData() {
        isThreadRun = true;
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Busy-polls with no sleep.
        while (isThreadRun) {
            if (isSendCommond) {
                // Reads comm_sig_type and numberValue at send time; the action that set them waits
                // until the flag is lowered after the send.
                final ResponseInterface responseInterface = mResponseInterface;
                // The listener copied above keeps a late reply going to this command's caller even
                // after a later action replaces mResponseInterface; it receives only the state
                // flag, not the ack code or data.
                RequestUtil.getInstance().sendControlData(comm_sig_type, numberValue, 0, new ControlCallBack() {
                    @Override
                    public void AckResponseCallback(int ack, boolean state, byte[] dataByte) {
                        if (responseInterface != null) {
                            responseInterface.AckResponseCallback(state);
                        }
                    }
                });
                // Lowering the flag releases the caller spinning in sendRequestCommond.
                isSendCommond = false;
            }
            if (isSendPhotoCommond) {
                // Photo-path commands always send 0 as the second parameter and pass
                // mPhotoCallback through.
                DataSocketClient.getInstance().sendCommondWithCallbackEx(comm_sig_type.getValue(), numberValue, 0, mPhotoCallback);
                isSendPhotoCommond = false;
            }
            if (isFirmwareCommond) {
                // Firmware upload also carries firmWareLength and checkSum set by
                // startUploadCamera.
                DataSocketClient.getInstance().sendFirmWareCommondWithCallback(comm_sig_type.getValue(), numberValue,
                        firmWareLength, checkSum, mUploadInterface);
                isFirmwareCommond = false;
            }
            if (isFocusCommond) {
                // Focus commands carry x and y set by sendFocusXY, with the full ResponseInterface
                // rather than a wrapped callback.
                DataSocketClient.getInstance().sendFocusCommondWithCallback(comm_sig_type.getValue(),
                        numberValue, x, y, mResponseInterface);
                isFocusCommond = false;
            }
        }
    }

    public static RequestData getInstance() {
        if (single == null) {
            single = new RequestData();
        }
        return single;
    }

    /**
     * Blocks the caller, yielding, until the worker has made the send call, so the caller also
     * waits for however long that call takes.
     */
    private void sendRequestCommond() {
        isSendCommond = true;
        while (isSendCommond) {
            Thread.yield();
        }
    }

    private void sendFirmwareCommond() {
        isFirmwareCommond = true;
        while (isFirmwareCommond) {
            Thread.yield();
        }
    }

    private void sendFocusCommond() {
        isFocusCommond = true;
        while (isFocusCommond) {
            Thread.yield();
        }
    }

    /**
     * Same handshake as sendRequestCommond, on the photo flag.
     */
    private void sendRequestCommondEx() {
        isSendPhotoCommond = true;
        while (isSendPhotoCommond) {
            Thread.yield();
        }
    }

    public void updateEvfAction(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_EVF_BACKLIGHT;
        sendRequestCommond();
    }

    /**
     * true sends 10, false sends 0.
     */
    public void updatePowerAction(boolean value, ResponseInterface mResponseInterface) {
        checkValue = value;
        if (checkValue) {
            numberValue = 10;
        } else {
            numberValue = 0;
        }
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_POWER_OFF_TIME;
        sendRequestCommond();
    }

    /**
     * true sends 1, false sends 2.
     */
    public void updateBlackWhitePictureAction(boolean value, ResponseInterface mResponseInterface) {
        checkValue = value;
        if (checkValue) {
            numberValue = 1;
        } else {
            numberValue = 2;
        }
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_BWDISPLAY_PARAM;
        sendRequestCommond();
    }

    /**
     * true sends 2, false sends 1, the reverse of the black-and-white mapping.
     */
    public void updateFocusAction(boolean value, ResponseInterface mResponseInterface) {
        checkValue = value;
        if (checkValue) {
            numberValue = 2;
        } else {
            numberValue = 1;
        }
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_LENS_FOCUS_PARAM;
        sendRequestCommond();
    }

    /**
     * The standby flag is encoded as 116 or 117.
     */
    public void updateWaitTimeAction(boolean value, ResponseInterface mResponseInterface) {
        checkValue = value;
        if (checkValue) {
            numberValue = 116;
        } else {
            numberValue = 117;
        }
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_STANDBY_EN;
        sendRequestCommond();
    }

    /**
     * Leaves numberValue unchanged, so the previous action's value goes out as the parameter.
     */
    public void getCameraInfoAction(ResponseInterface mResponseInterface) {
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_GET_LENS_PARAMS;
        sendRequestCommond();
    }

    /**
     * Also leaves numberValue unchanged; the reply goes to the PhotoCallback.
     */
    public void getCameraAllPhoto(PhotoCallback mPhotoCallback) {
        this.mPhotoCallback = mPhotoCallback;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_GET_NORMAL_PHOTO_COUNT;
        sendRequestCommondEx();
    }

    /**
     * Same work-mode command as getFlashPhoto, with 0 instead of 1.
     */
    public void setCameraNormalMode(ResponseInterface mResponseInterface) {
        numberValue = 0;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_DEV_WORK_MODE;
        sendRequestCommond();
    }

    /**
     * value is the photo-download parameter; the reply bytes go to the PhotoCallback.
     */
    public void downloadCameraPhoto(int value, PhotoCallback mPhotoCallback) {
        numberValue = value;
        this.mPhotoCallback = mPhotoCallback;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_GET_BLOCK_NORMAL_PHOTOS;
        sendRequestCommondEx();
    }

    public void downloadCameraPhotoCompelete(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_RECV_OK;
        sendRequestCommond();
    }

    public void setCameraEvConfig(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_EXPOSURE_PARAM;
        sendRequestCommond();
    }

    public void setCameraShutterConfig(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_SHUTTER_PARAM;
        sendRequestCommond();
    }

    public void setCameraIrisConfig(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_IRIS_PARAM;
        sendRequestCommond();
    }

    /**
     * Sends the work-mode command with 1, where setCameraNormalMode sends 0.
     */
    public void getFlashPhoto(ResponseInterface mResponseInterface) {
        numberValue = 1;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_DEV_WORK_MODE;
        sendRequestCommond();
    }

    public void takeSnapPhoto(ResponseInterface mResponseInterface) {
        numberValue = 1;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_SNAPSHOT;
        sendRequestCommond();
    }

    /**
     * The parameter is fixed at 1; length and checksum travel in their own fields.
     */
    public void startUploadCamera(int firmWorkLength, int checkSum, UploadInterface mUploadInterface) {
        this.firmWareLength = firmWorkLength;
        this.checkSum = checkSum;
        numberValue = 1;
        this.mUploadInterface = mUploadInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_UPLOAD_ZYNQ_FIRMWARE;
        sendFirmwareCommond();
    }

    public void setFilterCommond(int value, ResponseInterface mResponseInterface) {
        numberValue = value;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_FILTER_MODE;
        sendRequestCommond();
    }

    public void getFilterCommond(PhotoCallback mPhotoCallback) {
        numberValue = 0;
        this.mPhotoCallback = mPhotoCallback;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_GET_FILTER_MODE;
        sendRequestCommondEx();
    }

    /**
     * numberValue is fixed at 0 and the point travels in x and y.
     */
    public void sendFocusXY(int x, int y, ResponseInterface mResponseInterface) {
        numberValue = 0;
        this.x = x;
        this.y = y;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_FOCUS_POINT;
        sendFocusCommond();
    }

    /**
     * Inverted mapping: true sends 0, false sends 1.
     */
    public void setSoundEnable(boolean value, ResponseInterface mResponseInterface) {
        checkValue = value;
        if (checkValue) {
            numberValue = 0;
        } else {
            numberValue = 1;
        }
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_SET_SOUND_ENABLE;
        sendRequestCommond();
    }

    public void getSoundEnable(ResponseInterface mResponseInterface) {
        numberValue = 0;
        this.mResponseInterface = mResponseInterface;
        comm_sig_type = SDB_COMM_SIG_TYPE.SDB_GET_SOUND_ENABLE;
        sendRequestCommond();
    }
}
