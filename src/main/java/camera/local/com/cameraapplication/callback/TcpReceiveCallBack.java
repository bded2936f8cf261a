/*
 * Callback that hands over received bytes as a ByteBuffer, with a length and a VideoBean.
 */
package camera.local.com.cameraapplication.callback;

import camera.local.com.cameraapplication.InfoBean.VideoBean;

import java.nio.ByteBuffer;

public interface TcpReceiveCallBack {
	public void receiveDataCallback(ByteBuffer ref ,int length, VideoBean videoBean);
	
	

}
