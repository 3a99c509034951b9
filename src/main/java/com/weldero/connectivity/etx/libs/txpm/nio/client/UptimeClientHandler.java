/*
 * Bridges the Netty channel lifecycle to an IChannelListener. It forwards connects, decoded
 * responses, disconnects and errors, and closes the channel when reads go idle. When the channel
 * is unregistered, it asks the listener for a reconnect delay and schedules the reconnect on the
 * same event loop. startTime is shared across these callbacks and only decides whether log lines
 * are prefixed DN or UP.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.libs.txpm.responses.TXPMResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a client-side channel.
 */
public class UptimeClientHandler extends SimpleChannelInboundHandler<TXPMResponse> {
    private static Logger logger = LoggerFactory.getLogger(UptimeClientHandler.class);

    private IChannelListener client;
    /**
     * A negative value means down. It is set on the first activation and reset only when a
     * ConnectException is caught, so later ordinary disconnects keep logging as UP.
     */
    private volatile long startTime = -1L;

    public UptimeClientHandler(IChannelListener client) {
        this.client = client;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {

        client.channelConnected(ctx.channel());
        if (startTime < 0) {
            startTime = System.currentTimeMillis();
        }
        debug("Connected to: {}", getNodeName());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TXPMResponse msg) throws Exception {
        trace("{}", msg);
        client.messageReceived(msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // IdleStateEvents come from Netty's IdleStateHandler. Only reader idleness closes the
        // channel; writer-idle and all-idle states are ignored.
        if (!(evt instanceof IdleStateEvent)) {
            return;
        }
        IdleStateEvent e = (IdleStateEvent) evt;
        if (e.state() == IdleState.READER_IDLE) {
            debug("Disconnecting due to no inbound traffic");
            ctx.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        client.channelDisconnected();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) {
        // Netty fires this after channelInactive when a channel closes, so the listener sees
        // disconnected and then closed before any reconnect decision is made.
        client.channelClosed();
        if (client.isChannelTerminated() || client.isServiceStopped()) {
            debug("Terminated! exiting");
            return;
        }

        // The delay is in milliseconds, and a negative value stops reconnecting. The log below
        // uses integer division, so 1500 prints as 1s.
        final int reconnectDelay = client.onReconnectAttempt();
        if (reconnectDelay < 0) {
            debug("Reconnect no longer required: exiting");
            return;
        }

        debug("Reconnect to {} in {}s", getNodeName(), reconnectDelay / 1000);
        final EventLoop loop = ctx.channel().eventLoop();
        loop.schedule(new Runnable() {
            @Override
            public void run() {
                // Rechecked when the task runs because termination may happen during the delay. A
                // stopped service is not rechecked here.
                if (client.isChannelTerminated()) {
                    debug("Terminated! exiting");
                    return;
                }

                debug("Reconnecting to {} now", getNodeName());
                try {
                    client.reconnect(loop);
                } catch (Exception e) {
                    // Reconnect failures are only logged at debug and are not rethrown from the
                    // scheduled task.
                    debug("Reconnect exception: {}", e);
                }
            }
        }, reconnectDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // A failed connect only marks the link down and does not close ctx here. Other errors
        // close the channel, and every case reaches onError.
        if (cause instanceof ConnectException) {
            //connection failed, mark as down
            startTime = -1L;
        } else if (cause instanceof IOException) {
            //stream closed
            logger.warn("Connection to {} closed", client.getName());
            ctx.close();
        } else {
            logger.error("Unexpected exception", cause);
            ctx.close();
        }
        client.onError(cause);
    }

    private String getNodeName() {
        return client.getName();
    }

    private void debug(String msg, Object... params) {
        // The level is checked first, so the prefixed format string is built only when debug
        // logging is on.
        if (!logger.isDebugEnabled()) return;
        if (startTime < 0) {
            logger.debug("|| [DN] " + msg, params);
        } else {
            logger.debug("|| [UP] " + msg, params);
        }
    }

    private void trace(String msg, Object... params) {
        if (!logger.isTraceEnabled()) return;
        if (startTime < 0) {
            logger.trace("|| [DN] " + msg, params);
        } else {
            logger.trace("|| [UP] " + msg, params);
        }
    }
}
