package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;

/**
 * Codec of the data channel (DataChannelClient): byte[] out as is, packets in as byte[] cut by
 * TcpArrayDecoder at the lengths queued in GlobalTools.
 */
public class TcpArrayCodecFactory extends ByteArrayCodecFactory {
    private final TcpArrayDecoder decoder = new TcpArrayDecoder();

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
