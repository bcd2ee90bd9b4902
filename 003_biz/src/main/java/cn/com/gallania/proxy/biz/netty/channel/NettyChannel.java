/*
 * Adapts a Netty Channel to the WChannel interface so callers never touch Netty directly.
 * attachChannel keeps one wrapper per channel in a channel attribute, so repeated calls on the
 * same channel return the same object and the id set on it. Writes flush at once, and the listener
 * variants turn Netty's future outcome into a WFutureListener success or failure call.
 */
package cn.com.gallania.proxy.biz.netty.channel;

import cn.com.gallania.proxy.biz.netty.listener.WFutureListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;

/**
 * WChannel over a netty channel; one instance is kept on each channel.
 */
public class NettyChannel implements WChannel {

	/**
	 * Shared by all channels; valueOf returns the same key for the same name.
	 */
	private static final AttributeKey<NettyChannel> NETTY_CHANNEL_KEY = AttributeKey.valueOf("nettyChannel");

	private final Channel channel;

	/**
	 * Null until setId is called.
	 */
	private String id;

	private NettyChannel(Channel channel) {
		this.channel = channel;
	}

	/**
	 * Returns the NettyChannel kept on the channel, made and kept on the first call.
	 */
	public static NettyChannel attachChannel(Channel channel) {
		Attribute<NettyChannel> attr = channel.attr(NETTY_CHANNEL_KEY);
		NettyChannel nettyChannel = attr.get();
		if (null == nettyChannel) {
			NettyChannel newChannel = new NettyChannel(channel);
			// Two threads may both see null; setIfAbsent stores only one wrapper and returns the
			// one already there, so the loser adopts it, while null means its own was stored.
			nettyChannel = attr.setIfAbsent(newChannel);
			if (null == nettyChannel) {
				nettyChannel = newChannel;
			}
		}
		return nettyChannel;
	}

	public Channel channel() {
		return channel;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean isActive() {
		return channel.isActive();
	}

	@Override
	public SocketAddress localAddress() {
		return channel.localAddress();
	}

	@Override
	public SocketAddress remoteAddress() {
		return channel.remoteAddress();
	}

	@Override
	public boolean isWritable() {
		return channel.isWritable();
	}

	@Override
	public boolean isAutoRead() {
		return channel.config().isAutoRead();
	}

	@Override
	public void setAutoRead(boolean autoRead) {
		channel.config().setAutoRead(autoRead);
	}

	@Override
	public WChannel close() {
		// Returns at once; the close completes later on the event loop.
		channel.close();
		return this;
	}

	@Override
	public WChannel close(WFutureListener<WChannel> listener) {
		channel.close().addListener(toNettyListener(listener));
		return this;
	}

	@Override
	public WChannel write(Object msg) {
		// Each write is flushed on its own rather than batched.
		channel.writeAndFlush(msg);
		return this;
	}

	@Override
	public WChannel write(Object msg, WFutureListener<WChannel> listener) {
		channel.writeAndFlush(msg).addListener(toNettyListener(listener));
		return this;
	}

	private ChannelFutureListener toNettyListener(final WFutureListener<WChannel> listener) {
		return new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// Either callback gets this wrapper, not the Netty channel, with the cause on
				// failure.
				if (future.isSuccess()) {
					listener.operationSuccess(NettyChannel.this);
				} else {
					listener.operationFailure(NettyChannel.this, future.cause());
				}
			}
		};
	}
}
