/*
 * Callback interface through which a data channel reports whether it has opened.
 */
package camera.local.com.cameraapplication.callback;

public interface DataChannelCallback {
	void channelOpenCallback(boolean isOpen);
	
}
