/*
 * Loads the FFmpeg shared libraries and the EyemoreJni library once, in a static initializer, and
 * exposes a singleton whose native methods decode and record frame buffers. Native code hands
 * frames back through callBackVideoData and callRecordVideoData. These forward the frames to
 * listeners kept in static fields, so the listener set last on any instance receives every frame.
 * Set the listeners with setMainActivity and setRecordActivity before decoding or recording
 * starts.
 */
package camera.local.com.cameraapplication.jni;

import camera.local.com.cameraapplication.Utils.LogUtils;

public class EyemoreJni {
	private static final EyemoreJni instance = new EyemoreJni();
	private static boolean libLoaded  =  false;
	static {
        try {
     
        	// Any UnsatisfiedLinkError skips the remaining loads and leaves libLoaded false.
        	System.loadLibrary ( "avutil-55" );
        	System.loadLibrary ( "avcodec-57" );
        	System.loadLibrary ( "avformat-57" );
        	System.loadLibrary ( "avdevice-57" );
        	System.loadLibrary ( "swresample-2" );
        	System.loadLibrary ( "swscale-4" );
        	System.loadLibrary ( "postproc-54" );
        	System.loadLibrary ( "avfilter-6" );
        
        	System.loadLibrary ( "EyemoreJni" );
        	
            libLoaded  =  true;
        } catch( java.lang.UnsatisfiedLinkError ex) {
        }
    }
	/**
	 * Returns null whenever a library failed to load, so callers must check the result before
	 * using any native method.
	 */
	public static EyemoreJni getInstance() {
		if (libLoaded) {
			return instance;
		}
		return null;
	}
	public  void attach(){
		init();
	}
	public native void init();
	public native void startDecodeBuffer(byte[] jpeg,int len);
	public native void startRecordVideo(byte[] jpeg,int len);
	public native void stopDecodeBuffer();
	
	public native boolean initRecordVideo(String videoPath );
	public native void startRecord(String videoPath,byte[] extradata,int extrasize,byte[] videobuf, int len);
	
	public interface XstreamCallBackInterface{
		abstract public void callBackVideoData (byte[] videobuf, int len,int width,int height);
	}
	public interface RecordCallBackInterface{
		abstract public void recordBackVideoData (byte[] videobuf, int len,int width,int height);
	}
	/**
	 * Static, so one listener is shared by all instances; callRecordVideoData dereferences it
	 * without a check, so it must be set before native code delivers recorded frames.
	 */
	static RecordCallBackInterface recordActivity;
	public void setRecordActivity(RecordCallBackInterface callBack){
		recordActivity = callBack; 
	}
	
	// Called from native code with recorded frame data
	public void callRecordVideoData (byte[] videobuf, int len,int width,int height){
		
		LogUtils.e( "jni", "-------------callRecordVideoData");
						recordActivity.recordBackVideoData(videobuf, len,width,height);
	}
	
	
	static XstreamCallBackInterface mainActivity;
	public void setMainActivity(XstreamCallBackInterface callBack){
		mainActivity = callBack; 
	}
	// Called from native code with decoded frame data
	public void callBackVideoData (byte[] videobuf, int len,int width,int height){
						mainActivity.callBackVideoData(videobuf, len,width,height);
	}
}
