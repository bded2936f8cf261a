/*
 * Feeds byte streams cut at arbitrary points into the control channel's and the data channel's
 * decoders and checks the messages that come out. Each test builds a session that looks like a TCP
 * socket, wraps chunks of one stream in IoBuffers, passes them to decode one after another, and
 * reads the decoded messages from the output's message queue. Flush is left empty because nothing
 * is forwarded down a filter chain. The control decoder is expected to return 84-byte replies,
 * while the data decoder takes its packet lengths from the shared GlobalTools length list, which
 * is filled before decoding.
 */
package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.junit.Test;

import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.niosocket.ByteArrayCodecFactory;
import camera.local.com.cameraapplication.niosocket.TcpArrayCodecFactory;

/** The channels' codecs: whole replies and packets however TCP cuts or joins them. */
public class ControlFrameCodecTest {

    @Test
    public void repliesSplitOrJoinedComeOutAsWholeFrames() throws Exception {
        DummySession session = tcpSession();
        ProtocolDecoder decoder = new ByteArrayCodecFactory().getDecoder(session);
        // Three 84-byte frames where every byte of frame i holds i+2: bytes 0-83 are 2, 84-167 are
        // 3 and 168-251 are 4, so a frame cut at the wrong offset would mix values and fail the
        // comparison.
        byte[] stream = new byte[84 * 3];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) (i / 84 + 2);
        }
        final List<Object> frames = new ArrayList<>();
        AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
            @Override
            public void flush(NextFilter nextFilter, IoSession s) {
            }
        };
        // 1 1/2 frames, then 1 1/2 frames
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, 0, 126)), out);
        // The first chunk held frame 0 and 42 bytes of frame 1, and this chunk finishes frame 1
        // and carries frame 2, so the decoder must keep those 42 bytes between the two calls.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, 126, 252)), out);
        frames.addAll(out.getMessageQueue());
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Arrays.copyOfRange(stream, 84 * i, 84 * i + 84), (byte[]) frames.get(i));
        }
    }

    /** The data channel's codec hands on each packet at the length queued for it. */
    @Test
    public void dataPacketsComeOutAtTheirQueuedLengths() throws Exception {
        DummySession session = tcpSession();
        ProtocolDecoder decoder = new TcpArrayCodecFactory().getDecoder(session);
        // Lengths 10 then 6 add up to the 16 bytes sent, so both packets can complete.
        GlobalTools.getInstance().getLengthArray().addAll(Arrays.asList(10, 6));
        byte[] stream = new byte[16];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) i;
        }
        AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
            @Override
            public void flush(NextFilter nextFilter, IoSession s) {
            }
        };
        // The 10-byte packet spans both 8-byte chunks, so it can only come out whole if the
        // decoder keeps its first 8 bytes until the next read.
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, 0, 8)), out);
        decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(stream, 8, 16)), out);
        List<Object> packets = new ArrayList<>(out.getMessageQueue());
        assertEquals(2, packets.size());
        assertArrayEquals(Arrays.copyOfRange(stream, 0, 10), (byte[]) packets.get(0));
        assertArrayEquals(Arrays.copyOfRange(stream, 10, 16), (byte[]) packets.get(1));
    }

    /** A TCP-like transport: the decoder keeps a partial frame for the next read. */
    private static DummySession tcpSession() {
        DummySession session = new DummySession();
        // The false and true flags are connectionless and fragmentation, which together describe a
        // stream transport rather than datagrams.
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
        return session;
    }
}
