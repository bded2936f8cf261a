/*
 * Enumerates the message type codes of the camera socket protocol, each constant holding one int
 * code. Apart from SDB_NULL and SDB_UNKNOWN, the constants come in request/acknowledgement pairs
 * whose acknowledgement code is always the request code plus one, for example SDB_GET_DEVICEINFO
 * 0x0001 and its ACK 0x0002. Codes are not contiguous: ranges such as 0x003D to 0x0042 and 0x004F
 * to 0x0063 have no constant here. The code is read through getValue, and setValue can change it
 * at run time.
 */
package camera.local.com.cameraapplication.socket;

//socket  报文类型
public enum SDB_COMM_SIG_TYPE {
    /**
     * Uses -1, a value outside every protocol code listed here, so it can stand for having no
     * message type at all.
     */
    SDB_NULL(-1),
    /**
     * Code zero is the only non-negative constant without a paired acknowledgement.
     */
    SDB_UNKNOWN(0x0000),
    /**
     * From here each request is followed by its ACK, so a request code n is answered by code n +
     * 1.
     */
    SDB_GET_DEVICEINFO(0x0001),
    SDB_GET_DEVICEINFO_ACK(0x0002),
    SDB_GET_NORMAL_PHOTO_COUNT(0x0003),
    SDB_GET_NORMAL_PHOTO_COUNT_ACK(0x0004),
    SDB_GET_FLASH_PHOTO(0x0005),
    SDB_GET_FLASH_PHOTO_ACK(0x0006),
    SDB_GET_BLOCK_NORMAL_PHOTOS(0x0007),
    SDB_GET_BLOCK_NORMAL_PHOTOS_ACK(0x0008),
    SDB_GET_LIVEMEDIA(0x0009),
    SDB_GET_LIVEMEDIA_ACK(0x000A),
    /**
     * The ACK name is spelled FRIMWARE while the request says FIRMWARE; code that looks constants
     * up by name must use these spellings as they stand.
     */
    SDB_SET_UPLOAD_ZYNQ_FIRMWARE(0x000B),			//上传ZYNQ：升级固件指令
    SDB_SET_UPLOAD_ZYNQ_FRIMWARE_ACK(0x000C),

    SDB_SET_DEV_WORK_MODE(0x000D),					//设置设备的工作模式
    SDB_SET_DEV_WORK_MODE_ACK(0x000E),

    SDB_SET_DEV_DATA_CHANNEL(0x000F),   		    //设置设备数据传输通道
    SDB_SET_DEV_DATA_CHANNEL_ACK(0x0010),

    SDB_SET_DEV_CTL_CHANNEL(0x0011),    		    //设置设备控制通道
    SDB_SET_DEV_CTL_CHANNEL_ACK(0x0012),

    SDB_FLASH_PHOTO_RECEIVED(0x0013),               //标记spiflash闪存区photo已拷贝到app端
    SDB_FLASH_PHOTO_RECEIVED_ACK(0x0014),

    SDB_BLOCK_PHOTO_RECEIVED(0x0015),               //标记block区photo已拷贝到app端
    SDB_BLOCK_PHOTO_RECEIVED_ACK(0x0016),

    SDB_GET_LENS_PARAMS(0x0017),  				    //请求ZYNQ端的lens参数
    SDB_GET_LENS_PARAMS_ACK(0x0018),

    SDB_SET_IRIS_PARAM(0x0019), 				    //设置光圈
    SDB_SET_IRIS_PARAM_ACK(0x001A),

    SDB_SET_BWDISPLAY_PARAM(0x001B), 			    //黑白显示器显示亮度
    SDB_SET_BWDISPLAY_PARAM_ACK(0x001C),

    SDB_SET_EXPOSURE_PARAM(0x001D), 			    //设置曝光饱和度等
    SDB_SET_EXPOSURE_PARAM_ACK(0x001E),

    SDB_SET_EXPOSURE_MODE(0x001F), 				    //设置曝光模式
    SDB_SET_EXPOSURE_MODE_ACK(0x0020),

    SDB_SET_SHUTTER_PARAM(0x0021), 				    //设置快门
    SDB_SET_SHUTTER_PARAM_ACK(0x0022),

    SDB_SET_LENS_FOCUS_PARAM(0x0023), 			    //设置镜头聚焦参数
    SDB_SET_LENS_FOCUS_PARAM_ACK(0x0024),

    SDB_SET_SNAPSHOT(0x0025), 					    //拍照指令
    SDB_SET_SNAPSHOT_ACK(0x0026),

    SDB_SET_STANDBY_EN(0x0027), 				    //强制进入待机
    SDB_SET_STANDBY_EN_ACK(0x0028),

    SDB_GET_DEBUG_INFO(0x0029), 				    //ZYNQ_CC 获取DEBUG info... 综合信息
    SDB_GET_DEBUG_INFO_ACK(0x002A),

    SDB_SET_POWER_OFF_TIME(0x002B), 			    //ZYNQ_CC 设置关机时间
    SDB_SET_POWER_OFF_TIME_ACK(0x002C),

    SDB_SET_EVF_BACKLIGHT(0x002D), 				    //ZYNQ_CC 设置背光
    SDB_SET_EVF_BACKLIGHT_ACK(0x002E),

    SDB_SET_SAVE_PARAMS(0x002F), 				    //ZYNQ_CC 保存设置到本地
    SDB_SET_SAVE_PARAMS_ACK(0x0030),

    SDB_GET_UPLOAD_STATE(0x0031), 				    //ZYNQ_CC 获取 上传状态
    SDB_GET_UPLOAD_STATE_ACK(0x0032),

    SDB_DELETE_ALL_JPEG(0x0033), 				    //ZYNQ_CC 删除ZYNQ端所有JPEG
    SDB_DELETE_ALL_JPEG_ACK (0x0034),

    SDB_UPLOAD_GENFILE(0x0035), 				    //ZYNQ_CC 上传特定文件，如level,iq,gamma
    SDB_UPLOAD_GENFILE_ACK(0x0036),

    SDB_SET_SOUND_ENABLE(0x0037), 				    //ZYNQ_CC 设置提示音使能
    SDB_SET_SOUND_ENABLE_ACK(0x0038),

    SDB_GET_SOUND_ENABLE(0x0039), 				    //ZYNQ_CC 获取提示音使能
    SDB_GET_SOUND_ENABLE_ACK(0x003A),

    SDB_SET_SOUND_VOLUME(0x003B),				    //ZYNQ_CC 设置提示音音量大小
    SDB_SET_SOUND_VOLUME_ACK(0x003C),

    /**
     * Codes jump from 0x003C to 0x0043 here, so no constant has the values 0x003D to 0x0042.
     */
    SDB_SET_JPG_EXIF_PARAMS(0x0043),			    //设置JPG EXIF参数
    SDB_SET_JPG_EXIF_PARAMS_ACK(0x0044),

    SDB_SET_FOCUS_POINT(0x0045),     			    //设置对焦位置
    SDB_SET_FOCUS_POINT_ACK(0x0046),

    SDB_PUSH_FOCUS_STATUS(0x0047),   					//开始实时获取对焦状态
    SDB_PUSH_FOCUS_STATUS_ACK (0x0048),

    SDB_SET_FILTER_MODE(0x004b),						//设置滤镜模式
    SDB_SET_FILTER_MODE_ACK(0x004c),

    SDB_GET_FILTER_MODE(0x004d),						//获取滤镜模式
    SDB_GET_FILTER_MODE_ACK(0x004e),

    /**
     * The numbering skips from 0x004E to 0x0064; pairs keep the n and n + 1 rule across the jump,
     * here 0x0064 and 0x0065.
     */
    SDB_SET_RECV_OK(0x0064),						    //置位内存收到，以便继续上传
    SDB_SET_RECV_OK_ACK(0x0065),

    SDB_GET_LOG_FILE(0x006E),						    //获取zynq端的log文件
    SDB_GET_LOG_FILE_ACK(0x006F),

    /**
     * From this point request codes are even, for example 0x0096 with ACK 0x0097, so odd or even
     * does not tell a request from an ACK.
     */
    SDB_BEGIN_RECORD(0x0096),						    //ZYNQ开始视频录制
    SDB_BEGIN_RECORD_ACK(0x0097),

    SDB_END_RECORD(0x0098),			  	                //ZYNQ结束视频录制
    SDB_END_RECORD_ACK(0x0099),

    SDB_GET_RECORD_NUM(0x009A),							//获取ZYNQ块区的视频个数
    SDB_GET_RECORD_NUM_ACK(0x009B),

    SDB_GET_RECORD_DES(0x009C),                          // 获取zynq块区的视频描述信息
    SDB_GET_RECORD_DES_ACK(0x009D),

    SDB_GET_FILE_HEAD(0x009E),    						//获取ZYNQ块区的文件头
    SDB_GET_FILE_HEAD_ACK(0x009F),

    SDB_GET_FIRST_FRAME(0x00A0), 						//获取ZYNQ块区的首帧
    SDB_GET_FIRST_FRAME_ACK(0x00A1),

    SDB_GET_FRAME(0x00A2),    							//获取Zynq块区视频帧的具体内容
    SDB_GET_FRAME_ACK(0x00A3),

    SDB_GET_FRAME_MULTI(0x00A4),               			 //获取zynq块区视频拍摄的帧.按帧个数获取
    SDB_GET_FRAME_MULTI_ACK(0x00A5),

    SDB_DELETE_VIDEO(0x00A6),							//删除一个视频
    SDB_DELETE_VIDEO_ACK(0x00A7),

    SDB_GET_AUDIO(0x00A8),								//获取视频的音频
    SDB_GET_AUDIO_ACK(0x00A9),

    SDB_CURRENT_RECORD_NUM(0x00AA),                      //获取当前视频录制个数
    SDB_CURRENT_RECORD_NUM_ACK(0x00AB);



    /**
     * Set once by the constructor from the literal in each constant's declaration, but left
     * non-final so setValue can replace it.
     */
    private int value;
    SDB_COMM_SIG_TYPE(int value){
        this.value = value;
    }

    /**
     * Returns the code currently stored on this constant, which is the declared literal unless
     * setValue has run.
     */
    public int getValue(){
        return this.value;
    }

    /**
     * Enum constants are single shared instances, so a value stored here is what every later
     * getValue call on this constant returns for the rest of the process.
     */
    public void setValue(int value){
        this.value = value;
    }
}
