/*
 * The contract for a handler of one kind of WebSocket request. It receives the parsed head, the
 * source channel and the raw message text, and returns whether it succeeded.
 */
package cn.com.gallania.proxy.biz.netty.process;

import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;

import io.netty.channel.Channel;

public interface NettyProcess {
    Boolean process(KeepAliveProtocolHead head, Channel channel, String message);
}
