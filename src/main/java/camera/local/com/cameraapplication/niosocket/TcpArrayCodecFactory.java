package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the data channel (DataChannelClient): byte[] out as is, packets in as byte[] cut by
 * TcpArrayDecoder at the lengths queued in GlobalTools.
 */
public class TcpArrayCodecFactory implements ProtocolCodecFactory {
    private final ByteArrayEncoder encoder = new ByteArrayEncoder();
    private final TcpArrayDecoder decoder = new TcpArrayDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
