/*
 * Runs the TCP control connection to the camera on port 5102; CheckUdpClient starts it once the
 * UDP echo succeeds. After connecting, it sends a heartbeat every second: first a request to open
 * the device data channel, which also starts DataSocketClient, then device-info requests. The
 * device-info acks fill the shared camera info bean and report whether the data socket is still
 * open. Each incoming frame goes to the focus callback and to a one-shot per-type callback from
 * RequestUtil. A closed or failed connection stops the heartbeat, clears pending callbacks and
 * reports the channel closed to the registered DataChannelCallback.
 */
package camera.local.com.cameraapplication.niosocket;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.callback.DataChannelCallback;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.FoucUpCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.ControlRequestBean;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.socket.VEDIO_RECORD_MODE;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.greenrobot.eventbus.EventBus;

public class ControlClient extends IoHandlerAdapter implements Runnable {
	private NioSocketConnector connector;
	private ConnectFuture cf;
	private String ip = System.getProperty("camera.host", "192.168.1.134");
	private int port =  5102;
	public FoucUpCallBack mFoucUpCallBack;
	private TimerTask heartBeatTask;
	private Timer heartBeatTimer;
	private RequestUtil mRequestUtil;
	private static ControlClient single = null;
	private DataSocketClient dataSocketClient;
	/**
	 * True once the open-data-channel request is sent. It is cleared when a device-info ack
	 * reports the data socket closed or when the connection ends, so the next heartbeat tick sends
	 * the request again.
	 */
	private boolean hadSendOpenDataChannel = false;
	private int exceptionTime = 0;
	private DataChannelCallback mDataChannelCallback;
	private DataChannelClient dataChannelClient;
	private GlobalTools globalTools;
	public static ControlClient getInstance() {
        if (single == null)
        {  
            single = new ControlClient();
        }
		return single;
    }
	/**
	 * Takes the shared data-channel, data-socket and global-tools instances; constructing the
	 * client does not connect.
	 */
	public ControlClient() {
		dataChannelClient = DataChannelClient.getInstance();
		dataSocketClient = DataSocketClient.getInstance();
		globalTools = GlobalTools.getInstance();
	} 
	public void setmDataChannelCallback(DataChannelCallback mDataChannelCallback) {
		this.mDataChannelCallback = mDataChannelCallback;
	}
	/**
	 * Also fetches RequestUtil on the first call; until then, messageReceived dispatches no
	 * per-type callbacks and socketClose clears none. Returns null before any connect and after a
	 * failed one.
	 */
	public IoSession getControlSocket() {
		if(mRequestUtil == null)
			mRequestUtil = RequestUtil.getInstance();
		return cf == null? null : cf.getSession();
	}
	@Override
	public void run() {
		openConnect();
	}
	/**
	 * Connects on a new thread because openConnect blocks until the connect ends.
	 */
	public void startDoDataChannelConnect() {
		new Thread(this).start();
	}
	public void openConnect (){
		connector = new NioSocketConnector();
		connector.getSessionConfig().setKeepAlive(true);
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		connector.getFilterChain().addLast("codec", 
				new ProtocolCodecFilter( new ByteArrayCodecFactory()));
		connector.setHandler(this);
		// Sized to ByteArrayDecoder.FRAME_LENGTH, the same minimum that messageReceived requires
		// of each frame.
		connector.getSessionConfig().setReadBufferSize( ByteArrayDecoder.FRAME_LENGTH );
		// MINA reads this timeout in seconds.
		connector.setConnectTimeout(30);
		cf = connector.connect(new InetSocketAddress(ip, port));
		// Blocks the calling thread until the connect finishes or fails.
		cf.awaitUninterruptibly();
		// A failed connect has no session (getSession would throw): free the connector, start no
		// heartbeat and report the channel closed, so the next UDP echo tries again.
		if (!cf.isConnected()) {
			connector.dispose();
			cf = null;
			socketClose();
			return;
		}
		//有些命令需要定时发送, 在这就设置个心跳
		heartBeatTimer = new Timer();
        heartBeatTask = new TimerTask() {

			@Override
			public void run() {
				// Example: the tick at 0 ms sends the open-data-channel request and starts the
				// data socket, and ticks at 1000 ms, 2000 ms and so on send device-info requests.
				// This goes on until an ack with a zero data-socket field makes the next tick send
				// the open request again.
				if(!hadSendOpenDataChannel){
					ControlRequestBean requestBean = null;
					requestBean = new ControlRequestBean(
							SDB_COMM_SIG_TYPE.SDB_SET_DEV_DATA_CHANNEL.getValue(),
							114,
							0, 0);

					try {
						// Without a session nothing is sent and the flag stays false, so the next
						// tick retries.
						if (cf != null && cf.getSession() != null) {
							 cf.getSession().write(requestBean.toWire());
							 dataSocketClient.startClientSocket();
							hadSendOpenDataChannel = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					ControlRequestBean requestBean = new ControlRequestBean(SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO.getValue(), 0, 0, 0);
					try {
						if (cf != null && cf.getSession() != null) {
							cf.getSession().write(requestBean.toWire());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        };
        // Runs immediately and then every 1000 ms on the timer's own thread until stopConnect
        // cancels it.
        heartBeatTimer.schedule(heartBeatTask, 0, 1000);
	}
	/**
	 * Cancelling and nulling the timer means a later openConnect schedules a new heartbeat.
	 */
	public void stopConnect() {
		if(heartBeatTimer != null) {
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
		// A failed connect has disposed its connector already (openConnect).
		if(cf != null && cf.getSession() != null){
			cf.getSession().closeNow();
			connector.dispose();
		}
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
	}
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		byte[] data = (byte[]) message;
		// Frames shorter than FRAME_LENGTH are dropped before any byte is read.
		if (data.length < ByteArrayDecoder.FRAME_LENGTH)
			return;
		// Byte 0 carries the command type, and byte 3 is the state, true only when it equals 1.
		int secondHeadType = data[0] & 0xff;
		boolean state = (data[3] & 0xff) == 1 ? true : false;
		LogUtils.d("收到相机侧命令：" + Utils.getCommondType(secondHeadType)
				+ " data.length: " + data.length
				+ " ack: " + secondHeadType
				+ " state: " + state);
		if (secondHeadType > 0) {
			if (secondHeadType ==
					SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO_ACK.getValue()) {
				// Ack layout as read here: a 20-byte firmware string at offset 4, ints at 24
				// (EVF), 28 (power-off) and 72 (data socket open), and single bytes at 32 (wait
				// time) and 76 (camera mode).
				byte[] formward = Utils.subBytes(data, 4, 20);
				byte[] evfByte = Utils.subBytes(data, 24, 4);
				int evf = Utils.byteToInt(evfByte);
				byte[] poweroffByte = Utils.subBytes(data, 28, 4);
				int poweroff = Utils.byteToInt(poweroffByte);
				int waitTime = data[32] & 0xff;
				byte[] dataSocketByte = Utils.subBytes(data, 72, 4);
				int dataSocketOpen = Utils.byteToInt(dataSocketByte);
				int camera_mode = data[76] & 0xff;
				if(camera_mode == VEDIO_RECORD_MODE.MODE_CAPTION_DELAY_VEDIO.getValue()){
					EventBus.getDefault().post(new FrameDownEvent("MODE_CAPTION_DELAY_VEDIO"));
				} else if (camera_mode == VEDIO_RECORD_MODE.MODE_CAPTION_VEDIO.getValue()) {
				}
				// A zero here re-arms the heartbeat to request the data channel again on its next
				// tick.
				if (dataSocketOpen == 0) {
					System.out.println("tcp disconnect");
					hadSendOpenDataChannel = false;
				} else {
					hadSendOpenDataChannel = true;
				}
				globalTools.getCameraInfoBean().setCameraEvf(evf);
				globalTools.getCameraInfoBean().setCameraTimeoff(poweroff);
				globalTools.getCameraInfoBean().setCameraFirmware(new String(formward, "UTF-8"));
				globalTools.getCameraInfoBean().setCameraWaitTime(waitTime);

			}
			SDB_COMM_SIG_TYPE type =
					Utils.getCommondType(secondHeadType);
			// The focus callback sees every frame, heartbeat replies included.
			if(mFoucUpCallBack != null) {
				mFoucUpCallBack.onFoucUpCallback(secondHeadType, state, data);
			}
			// The callback is one-shot: it is taken out before it runs, so one it registers for
			// the next reply of the same type stays. Heartbeat replies and pushes have none.
			ControlCallBack callBack = mRequestUtil == null ? null
					: mRequestUtil.getCallbackMap().remove(type);
			if (callBack != null)
				callBack.AckResponseCallback(secondHeadType, state, data);
		}
	}
	public void setFoucUpCallBack(FoucUpCallBack foucUpCallBac) {
		mFoucUpCallBack = foucUpCallBac;
	}
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println("one client Disconnect");
		socketClose();
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if(mDataChannelCallback != null)
			mDataChannelCallback.channelOpenCallback(true);
	}
	/**
	 * Shared by a failed connect and a closed session. It stops the heartbeat and the connection
	 * and reports the channel closed. It also drops pending per-type callbacks so none fires for
	 * the old connection, and clears the sent flag so a new connection re-sends the open request.
	 */
	private void socketClose() {
		stopConnect();
		if(mDataChannelCallback != null)
			mDataChannelCallback.channelOpenCallback(false);
		if(mRequestUtil != null)
			mRequestUtil.getCallbackMap().clear();
		hadSendOpenDataChannel = false;
	}
}
