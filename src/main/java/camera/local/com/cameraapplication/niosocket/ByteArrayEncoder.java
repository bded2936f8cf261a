package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes each byte[] message to the socket as it is. Shared by ByteArrayCodecFactory and
 * TcpArrayCodecFactory.
 */
public class ByteArrayEncoder extends ProtocolEncoderAdapter {
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        out.write(IoBuffer.wrap((byte[]) message));
    }
}
