/*
 * Opens a second TCP connection to the camera on port 5103 with its own codec. It reports open and
 * close to a registered DataChannelCallback the same way ControlClient does. openConnect blocks
 * until the connect ends, so startDoDataChannelConnect runs it on a new thread. Received frames
 * are only logged.
 */
package camera.local.com.cameraapplication.niosocket;

import camera.local.com.cameraapplication.callback.DataChannelCallback;
import camera.local.com.cameraapplication.request.RequestUtil;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class DataChannelClient extends IoHandlerAdapter implements Runnable {
	private NioSocketConnector connector;
	private String ip = System.getProperty("camera.host", "192.168.1.134");
	private int port =  5103;
	private ConnectFuture cf;
	private RequestUtil mRequestUtil;
	private int exceptionTime = 0;
	private DataChannelCallback mDataChannelCallback;
	private static DataChannelClient single = null;
	public static DataChannelClient getInstance() {
        if (single == null)
        {  
            single = new DataChannelClient();
        }
		return single;
    }
	/**
	 * Package-private; other code gets the shared instance through getInstance.
	 */
	DataChannelClient() {
	}
	public void setmDataChannelCallback(DataChannelCallback mDataChannelCallback) {
		this.mDataChannelCallback = mDataChannelCallback;
	}
	@Override
	public void run() {
		openConnect();
	}
	public void startDoDataChannelConnect() {
		new Thread(this).start();
	}
	public void openConnect (){
		connector = new NioSocketConnector();
		connector.getSessionConfig().setKeepAlive(true);
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		connector.getFilterChain().addLast("mycoder", 
				new ProtocolCodecFilter( new TcpArrayCodecFactory()));
		connector.setHandler(this);
		connector.getSessionConfig().setReadBufferSize( 1 );
		connector.setConnectTimeout(30);
		// Returns at once; the wait below is what blocks.
		cf = connector.connect(new InetSocketAddress(ip, port));
		System.out.println("have connecet to tcp data channel........");
		cf.awaitUninterruptibly();
		// A failed connect opens no session, so sessionClosed never disposes this connector
		if (!cf.isConnected())
			connector.dispose();
	}
	/**
	 * Needs a connect that produced a session: it waits on that session's close future, then
	 * disposes the connector.
	 */
	public void stopConnect( ) {
		cf.getSession().getCloseFuture().awaitUninterruptibly();
		connector.dispose();
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		System.out.println("发生异常了............................ " + cause);
	}
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		byte[] data = (byte[]) message;
		// Only frames of at least 84 bytes are logged, and nothing else is done with received
		// data.
		if(data.length >= 84)
		System.out.println("receive tcp length...................... " + data.length);
	}
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {

	}
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		System.out.println("tcp data one client Disconnect");
		stopConnect();
		if(mDataChannelCallback != null)
			mDataChannelCallback.channelOpenCallback(false);
		if(mRequestUtil != null)
			mRequestUtil.getCallbackMap().clear();
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if(mDataChannelCallback != null)
			mDataChannelCallback.channelOpenCallback(true);
	}
}
