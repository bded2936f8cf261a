/*
 * Callback that delivers a whole list of VideoBean records in one call.
 */
package camera.local.com.cameraapplication.callback;

import camera.local.com.cameraapplication.InfoBean.VideoBean;

import java.util.List;

public interface VideoReceiveCallBack {
	public void receiveVideoCallback(List<VideoBean> videoBeans);
}
