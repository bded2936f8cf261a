/*
 * Cuts the accumulated MINA input into packets whose byte lengths were queued beforehand in
 * GlobalTools' length list, using one length per packet in order. Returning false keeps unread
 * bytes buffered until more arrive, and returning true makes MINA call doDecode again.
 */
package camera.local.com.cameraapplication.niosocket;

import camera.local.com.cameraapplication.Utils.GlobalTools;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class TcpArrayDecoder extends CumulativeProtocolDecoder {
    @Override
    protected boolean doDecode(IoSession ioSession, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // With no queued length nothing can be cut, so all input waits.
        if (GlobalTools.getInstance().getLengthArray().size() < 1) {
            return false;
        }
        if (in.remaining()>4){
        in.mark();
        int len=GlobalTools.getInstance().getLengthArray().get(0);
        int sumlen;
        if (in.remaining()<len){
            in.reset();
            System.out.println("内容不足....");
            return false;
        }else{
            System.out.println("内容够了...."+len);
            in.reset();
            sumlen=len;

            byte[] packArr = new byte[sumlen];
            in.get(packArr, 0, sumlen);
            IoBuffer buffer = IoBuffer.allocate(sumlen);
            buffer.put(packArr);
            buffer.flip();
            //该包的长度已处理，移除对应的长度记录
            GlobalTools.getInstance().getLengthArray().remove(0);
            out.write(packArr);
            // Example: queued lengths 10 and 20 with 35 bytes buffered emit 10 bytes, then 20,
            // then stop with 5 bytes left once the list is empty.
            if (in.remaining()>0){
                return true;
            }
            return false;
        }
    }

        return false;
    }
}
