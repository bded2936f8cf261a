package camera.local.com.cameraapplication.request;

import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.niosocket.ControlClient;
import camera.local.com.cameraapplication.socket.ControlRequestBean;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * Singleton that queues control commands and sends them in order on its own polling thread,
 * keeping one callback per reply type.
 */
public class RequestUtil implements Runnable {


    private static RequestUtil single = null;

    private ControlClient controlDataClient;
    /**
     * 控制命令回调
     */
    private Map<SDB_COMM_SIG_TYPE, ControlCallBack> callbackMap = Collections.synchronizedMap(new HashMap<SDB_COMM_SIG_TYPE, ControlCallBack>());
    /**
     * control 消息发送队列 (filled from UI and network threads, drained by the sender thread)
     */
    private List<ControlRequestBean> sendQueen = Collections.synchronizedList(new ArrayList<ControlRequestBean>());
    private byte[] mData;
    /**
     * Every construction starts a new endless sender thread, so use getInstance rather than
     * creating more.
     */
    public RequestUtil() {
        new Thread(this).start();
    }

    /**
     * The check is not synchronized, so two threads calling at the same time can each create an
     * instance and each start a sender thread.
     */
    public static RequestUtil getInstance() {
        if (single == null) {
            single = new RequestUtil();
        }
        return single;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The queue is checked every 100 ms, so a queued command may wait up to that long
                // before it is sent.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only this thread takes from the synchronized list; the send methods only append, and
            // set controlDataClient before they do.
            if(sendQueen.size()>0){
                try {
                    ControlRequestBean requestBean = sendQueen.get(0);
                    // A bean whose recordFormat field is 1 is encoded with the record wire format;
                    // all others use the plain format.
                    if(requestBean.recordFormat == 1){
                         mData = requestBean.toWireRecord();
                    }else {
                         mData = requestBean.toWire();
                    }
                    IoSession session = controlDataClient.getControlSocket();
                    // A command stays at the head of the queue until a session exists, so nothing
                    // behind it is sent before then.
                    if(session != null){
                        session.write(mData);
                        sendQueen.remove(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Map<SDB_COMM_SIG_TYPE, ControlCallBack> getCallbackMap() {
        return callbackMap;
    }




    /**
     * 发送控制命令
     * @param sdb_comm_sig_type
     * @param session
     * @param bindPort
     * @param controlCallBack
     */
    public void sendControlData(SDB_COMM_SIG_TYPE sdb_comm_sig_type, int session, int bindPort,  ControlCallBack controlCallBack) {

        // The callback is keyed by the reply type, which is the command value plus one; a second
        // command of the same type replaces the earlier callback.
        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue() + 1), controlCallBack);
        // The client is fetched lazily here, and run() dereferences it, so the first command must
        // be queued through one of these methods.
        if (controlDataClient == null) {
            controlDataClient =  ControlClient.getInstance();
        }

        System.out.println("获取发送命令：" + sdb_comm_sig_type.getValue());
        ControlRequestBean requestBean = new ControlRequestBean(sdb_comm_sig_type.getValue(),session,bindPort,1);
        sendQueen.add(requestBean);
        LogUtils.d("test","---------sendQueen +1  size: "+sendQueen.size()+"  "+sdb_comm_sig_type);

    }

    /**
     * 发送升级命令
     * @param sdb_comm_sig_type
     * @param session
     * @param bindPort
     * @param controlCallBack
     */
    public void sendUpdateControlData(SDB_COMM_SIG_TYPE sdb_comm_sig_type, int session,
                                      int bindPort,int firmwarelength,int checksum,  ControlCallBack controlCallBack) {

        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue() + 1), controlCallBack);
        if (controlDataClient == null) {
            controlDataClient =  ControlClient.getInstance();
        }
        System.out.println("获取发送命令：" + sdb_comm_sig_type.getValue());
        ControlRequestBean requestBean = new ControlRequestBean(sdb_comm_sig_type.getValue(),session,
                bindPort,firmwarelength,checksum);
        sendQueen.add(requestBean);

    }

    /**
     *  开始发送 录制命令
     * @param sdb_comm_sig_type
     * @param session
     * @param type
     * @param bit
     * @param time
     * @param controlCallBack
     */
    public void sendBeginRecord(SDB_COMM_SIG_TYPE sdb_comm_sig_type,int session, int type,int bit,int time, ControlCallBack controlCallBack){
        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue() + 1), controlCallBack);
        if (controlDataClient == null) {
            controlDataClient =  ControlClient.getInstance();
        }
        ControlRequestBean requestBean = new ControlRequestBean(sdb_comm_sig_type.getValue(),session,type,bit,time,1);
        sendQueen.add(requestBean);
    }

    /**
     * 发送录制命令
     * @param sdb_comm_sig_type
     * @param session
     * @param rec_protocol
     * @param controlCallBack
     */
    public void sendBeginDes(SDB_COMM_SIG_TYPE sdb_comm_sig_type,int session, int rec_protocol, ControlCallBack controlCallBack){

        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue()+1), controlCallBack);
        if (controlDataClient == null) {
            controlDataClient =  ControlClient.getInstance();
        }
        // Record format, like the other video commands: the session, then the protocol value
        ControlRequestBean requestBean = new ControlRequestBean(sdb_comm_sig_type.getValue(),session,rec_protocol,0,0,1);
        sendQueen.add(requestBean);
    }


    /**
     * 发送控制命令
     * @param sdb_comm_sig_type
     * @param session
     * @param streamid
     * @param x0
     * @param y0
     * @param controlCallBack
     */
    public void sendFocusControlData(SDB_COMM_SIG_TYPE sdb_comm_sig_type, int session, int streamid,int x0,int y0,  ControlCallBack controlCallBack) {

        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue() + 1), controlCallBack);
        if (controlDataClient == null) {
            controlDataClient =  ControlClient.getInstance();
        }

        System.out.println("获取发送命令：" + sdb_comm_sig_type.getValue());
        ControlRequestBean requestBean = new ControlRequestBean(sdb_comm_sig_type.getValue(),session,streamid,x0, y0);
        sendQueen.add(requestBean);

    }

    /**
     * 注册一个拥有回调的事件
     *
     * @param sdb_comm_sig_type
     * @param controlCallBack
     */
    public void addCallBack(SDB_COMM_SIG_TYPE sdb_comm_sig_type, ControlCallBack controlCallBack) {
        // This registers a reply handler without sending anything, using the same value-plus-one
        // key.
        callbackMap.put(Utils.getCommondType(sdb_comm_sig_type.getValue() + 1), controlCallBack);
    }
}
