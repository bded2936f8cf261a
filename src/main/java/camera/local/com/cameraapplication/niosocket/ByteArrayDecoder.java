package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Cuts the control channel stream into 84-byte frames and hands each on as a byte[]. A partial
 * frame waits for the rest.
 */
public class ByteArrayDecoder extends CumulativeProtocolDecoder {
    public static final int FRAME_LENGTH = 84;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        if (in.remaining() < FRAME_LENGTH) {
            return false;
        }
        byte[] frame = new byte[FRAME_LENGTH];
        in.get(frame);
        out.write(frame);
        return true;
    }
}
