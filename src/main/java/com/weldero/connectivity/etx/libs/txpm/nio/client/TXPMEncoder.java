/*
 * Serialises each outgoing TXPMQuery into bytes through a TXPMDataOutputStream and writes them to
 * the channel buffer.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable because the encoder keeps no per-channel fields, so one instance can sit in many
 * pipelines.
 */
@ChannelHandler.Sharable
public class TXPMEncoder extends MessageToByteEncoder<TXPMQuery> implements TXPMConstants {
    protected static Logger logger = LoggerFactory.getLogger(TXPMEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, TXPMQuery msg, ByteBuf out) throws Exception {
        try {
            // The query is written fully to memory first and copied to out only on success, so a
            // write that fails leaves out untouched.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            TXPMDataOutputStream os = encodingStream(bos);
            msg.writeTXPMBytes(os);
            out.writeBytes(bos.toByteArray());
        } catch (Exception e) {
            logger.error("Encoding error ", e);
            throw e;
        }
    }

    /**
     * A hook that lets subclasses supply a different stream over the same byte array.
     */
    protected TXPMDataOutputStream encodingStream(ByteArrayOutputStream bos) {
        return new TXPMDataOutputStream(bos);
    }
}
