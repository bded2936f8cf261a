/*
 * Callback that delivers lists of byte arrays and integer offsets together with one VideoBean, all
 * in a single call.
 */
package camera.local.com.cameraapplication.callback;

import camera.local.com.cameraapplication.InfoBean.VideoBean;

import java.util.List;

public interface VideoFrameReceiveCallBack {
	public void receiveVideoFrameCallback(List<byte[]> imgByte,List<Integer> videoOffset,List<byte[]> imageByte, VideoBean videoBean);
	
	

}
