/*
 * Probes the camera over UDP. A connected datagram session sends an 8-byte value every three
 * seconds, and the first reply that echoes it marks Wi-Fi connected and asks ControlClient to open
 * the TCP control connection. The instance registers itself as ControlClient's
 * DataChannelCallback, so control-channel open and close events set or clear isStartDataChannel;
 * after a close, the next echo reconnects. A closed UDP session restarts probing on a new thread
 * unless it carries NO_RESTART or the app is in the background, and stopCheckCamera tears down
 * both the probe and the TCP clients.
 */
package camera.local.com.cameraapplication.niosocket;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.callback.DataChannelCallback;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUdpClient extends IoHandlerAdapter implements Runnable,
		DataChannelCallback {
	private final static Logger LOGGER = LoggerFactory
			.getLogger(CheckUdpClient.class);
	private IoConnector connector;
	private IoSession session;
	private String DatagramPackethost = System.getProperty("camera.host", "192.168.1.134");
	private int DatagramPacketport = 7787;
	private static boolean isFirstRun = false; // 是否是第一次运行
	/**
	 * Fixed for the process at class load; only its equality with the echoed value matters.
	 */
	private static long sendUdpData = Runtime.getRuntime()
			.freeMemory(); // 发送的UDP包内容, 服务端会原样返回
	private boolean isStartDataChannel = false;
	private int exceptionTime = 0;
	private static CheckUdpClient single = null;
	private TimerTask udpTask;
	private Timer udpTimer;
	private ControlClient mControlDataClient;
	/**
	 * Marks a session closed on purpose (a stop, or a restart already under way), so that
	 * sessionClosed does not start probing again.
	 */
	private static final String NO_RESTART = "noRestart";

	/**
	 * Lazily creates the shared instance, whose constructor wires it into ControlClient as the
	 * channel callback.
	 */
	public static CheckUdpClient getInstance() {
		if (single == null) {
			LogUtils.w("test","single = new CheckUdpClient()");
			isFirstRun = false;
			single = new CheckUdpClient();
		}
		return single;
	}

	public CheckUdpClient() {
		super();
		mControlDataClient = ControlClient.getInstance();
		mControlDataClient.setmDataChannelCallback(this);
		isStartDataChannel = false;
	}

	public void startThread() {
		if (!isFirstRun) {
			LogUtils.w("test","CheckUdpClient startThread");
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		startChecktCamera();
	}

	private void startChecktCamera() {
		LOGGER.debug("start send udp broadcast");
		// The previous probe's connector is freed before it is replaced; its session, if still
		// open, closes without starting another probe.
		if (connector != null) {
			if (session != null)
				session.setAttribute(NO_RESTART);
			connector.dispose();
		}
		// Each probe gets a fresh connector with this object as handler, so every session event
		// below arrives here.
		connector = new NioDatagramConnector();
		connector.setHandler(this);
		ConnectFuture connFuture = connector
				.connect(new InetSocketAddress(DatagramPackethost,
						DatagramPacketport));

		connFuture.addListener(new IoFutureListener() {
			public void operationComplete(IoFuture future) {
				ConnectFuture connFuture = (ConnectFuture) future;
				if (connFuture.isConnected()) {
					LogUtils.w("test","CheckUdpClientk开启时间调度");
					isFirstRun = false;
					session = future.getSession();
					// The timer is created once and writes through the session field, so a later
					// probe keeps the same timer and simply sends on the new session.
					if(udpTimer == null){
						udpTimer = new Timer();
						udpTask = new TimerTask() {
							@Override
							public void run() {
								try {
									sendData();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						// Sends immediately, then every 3000 ms until stopCheckCamera cancels the
						// timer.
						udpTimer.schedule(udpTask, 0, 3000);
					}
				} else {
					LOGGER.error("Not connected...exiting");
				}
			}
		});
	}

	private void sendData() throws InterruptedException {
		// 发送UDP广播
		IoBuffer buffer = IoBuffer.allocate(8);
		buffer.putLong(sendUdpData);
		// flip sets the limit to the 8 bytes just written and the position to 0, so the write
		// sends exactly the long.
		buffer.flip();
		session.write(buffer);
	}
	

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		// The camera echoes the sent value back; a match means it is reachable
		IoBuffer rcvBuf = (IoBuffer) message;
		// Reads the first 8 bytes as a long. Only the first matching echo starts a connect,
		// because isStartDataChannel stays true until channelOpenCallback(false) clears it.
		if (rcvBuf.getLong() == sendUdpData) {
			if(!isStartDataChannel){
				System.out.println("udp broadcast recv..." + sendUdpData);
				Utils.isWifiConnect = true;
				isStartDataChannel = true;
				mControlDataClient.startDoDataChannelConnect();
			}
		}

	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println("udp broadcast Session closed...");
		// A new session starts with a clean exception count.
		exceptionTime = 0;
		// Probing restarts only while the app is in the foreground, and not after a stop or an
		// exception restart.
		if (!CameraApplication.isApplicationInBackground && !session.containsAttribute(NO_RESTART)) {
			startThread();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		cause.printStackTrace();
		System.out.println("udp broadcast Session exceptionCaught...");
		exceptionTime++;
		// Each exception adds one; the fourth in a session (count 4 > 3) drops the Wi-Fi flag,
		// closes the session marked NO_RESTART and starts a fresh probe directly.
		if (exceptionTime > 3) {
			Utils.isWifiConnect = false;
			exceptionTime = 0;
			session.setAttribute(NO_RESTART);
			session.close(true);
			startThread();
		}
	}

	@Override
	public void channelOpenCallback(boolean isOpen) {
		System.out.println("channelOpenCallback exception..." + isOpen);
		Utils.isWifiConnect = isOpen;
		isStartDataChannel = isOpen;
	}

	/**
	 * Marks the session NO_RESTART before closing it so sessionClosed does not probe again, and
	 * nulls the timer so a later probe schedules a new one.
	 */
	public void stopCheckCamera() {
		LogUtils.w("test","CheckUdpClient stopCheckCamera");
		if (session != null) {
			session.setAttribute(NO_RESTART);
			session.closeNow();
		}
		if (udpTimer != null) {
			udpTimer.cancel();
			udpTimer = null;
		}
		isFirstRun = false;
		isStartDataChannel = false;
		mControlDataClient.stopConnect();
		DataSocketClient.getInstance().stopClientSocket();
	}

}
