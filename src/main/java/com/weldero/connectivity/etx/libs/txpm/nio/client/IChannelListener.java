/*
 * Callbacks for one TXPM connection: received responses, connect, disconnect, close and error
 * events. Reconnection support comes through reconnect, onReconnectAttempt and the stopped and
 * terminated checks.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.weldero.connectivity.etx.libs.txpm.responses.TXPMResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;

public interface IChannelListener {
    void messageReceived(TXPMResponse msg);
    void channelClosed();
    void channelConnected(Channel channel);
    void onError(Throwable cause);
    ChannelFuture reconnect(EventLoopGroup group) throws Exception;
    String getName();
    boolean isServiceStopped();
    boolean isChannelTerminated();
    void channelDisconnected();
    int onReconnectAttempt();
}
