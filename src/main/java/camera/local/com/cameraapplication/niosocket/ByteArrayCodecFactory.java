package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the control channel (ControlClient): byte[] out as is, 84-byte frames in as byte[].
 */
public class ByteArrayCodecFactory implements ProtocolCodecFactory {
    private final ByteArrayEncoder encoder = new ByteArrayEncoder();
    private final ByteArrayDecoder decoder = new ByteArrayDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
