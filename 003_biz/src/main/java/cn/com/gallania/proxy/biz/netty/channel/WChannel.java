/*
 * Defines a channel abstraction over one connection, covering address, writability, auto-read,
 * close and write. Close and write return the channel for chaining and can take a completion
 * listener.
 */
package cn.com.gallania.proxy.biz.netty.channel;

import cn.com.gallania.proxy.biz.netty.listener.WFutureListener;

import java.net.SocketAddress;

public interface WChannel {

	boolean isActive();

	SocketAddress localAddress();

	SocketAddress remoteAddress();

	boolean isWritable();

	boolean isAutoRead();

	void setAutoRead(boolean autoRead);
	
	WChannel close();
	
	WChannel close(WFutureListener<WChannel> listener);

	WChannel write(Object msg);

	WChannel write(Object msg, WFutureListener<WChannel> listener);
	
	/**
	 * A shared listener that closes the channel after the operation it is attached to, whether
	 * that operation succeeded or failed.
	 */
	WFutureListener<WChannel> CLOSE = new WFutureListener<WChannel>() {

		@Override
		public void operationSuccess(WChannel channel) throws Exception {
			channel.close();
		}

		@Override
		public void operationFailure(WChannel channel, Throwable cause) throws Exception {
			channel.close();
		}
	};
}
