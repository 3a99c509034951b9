/*
 * Splits the inbound byte stream into TXPM frames, each a 12-byte header followed by a payload
 * whose size is the header's total length minus 12. When a frame is incomplete, decode returns
 * without output and leaves the bytes in the buffer, and Netty calls it again once more bytes
 * arrive. Complete event frames are parsed into a TXPMEvent here. Reply frames are handed to the
 * IReplyFactory, which may drop them by returning null.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMEvent;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder for TXPM event and reply messages.
 */
public class TXPMDecoder extends ByteToMessageDecoder implements TXPMConstants {
    protected static final int HEADER_SIZE = 12;

    protected static Logger logger = LoggerFactory.getLogger(TXPMDecoder.class);
    /**
     * Builds replies from decoded 'P' frames. A null result drops the frame, but its bytes have
     * already been consumed.
     */
    protected IReplyFactory client;

    public TXPMDecoder(IReplyFactory client) {
        this.client = client;
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out)
        throws Exception {
        try {
            decode(buf, out);
        } catch (DecoderException e) {
            logger.error("Wrong incoming message {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Can't decode message", e);
            throw e;
        }
    }

    protected void decode(ByteBuf buf, List<Object> out) {

        if (buf.readableBytes() < HEADER_SIZE) {
            if (logger.isTraceEnabled()) {
                logger.trace("Reply header too short {} bytes received", buf.readableBytes());
            }
            return;
        }
        // Marks the start of the frame, so that a frame whose payload has not fully arrived can be
        // rewound and re-read whole later.
        buf.markReaderIndex();

        // 1 byte, magic T
        char magic = (char) buf.readByte();
        // 1 byte, message type: E (event) or P (reply)
        char type = (char) buf.readByte();
        if (magic != 'T' || (type != 'E' && type != 'P')) {
            throw new RuntimeException("Bad protocol prologue: " + (byte) magic + "," + (byte) type + ", expected:'T[P|E]'");
        }
        // 1 byte opcode
        int opcode = buf.readByte() & 0xFF;
        // 1 byte value
        int val = buf.readByte() & 0xFF;
        // 4 bytes, request id
        int requestId = buf.readInt();

        // 4 bytes, length, 32bit
        int length = buf.readInt() - HEADER_SIZE;
        // The length field counts the header too. A field of 20 leaves 8 payload bytes, and a
        // field of 12 gives 0 and no payload array. A field below 12 gives a negative length,
        // which passes this check and also leaves payload null.
        if (buf.readableBytes() < length) {
            buf.resetReaderIndex();
            if (logger.isTraceEnabled()) {
                logger.trace("Reply is too short [opcode {} value {} reserved {} requestId {} payloadLen {} " +
                    "restToRead {}]", type, opcode, val, requestId, length, buf.readableBytes());
            }
            return;
        }

        byte[] payload = null;
        // For empty frames payload stays null, so parsePayload is skipped for events and the reply
        // factory receives null rather than an empty array.
        if (length > 0) {
            payload = new byte[length];
            buf.readBytes(payload, 0, length);
            if (logger.isTraceEnabled()) {
                logger.trace("Reply payload [{}]", new String(payload));
            }
        }

        switch (type) {
            case 'E':
                TXPMEvent event = new TXPMEvent(opcode, requestId, val, length);
                if (payload != null) {
                    event.parsePayload(payload);
                }

                out.add(event);
                break;
            case 'P':
                // Unlike events, replies are built by the injected factory from the raw payload,
                // so the decoding of reply bodies happens there.
                TXPMReply reply = client.createReply(opcode, requestId, val, payload);
                if (reply != null) {
                    out.add(reply);
                }
                break;
            default:
                throw new RuntimeException("Unknown opCode " + type + " in TXPM upstream message.");
        }

    }
}
