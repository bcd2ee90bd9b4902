/*
 * Holds the set of live NettyChannel wrappers and an index from client id to wrapper, as a lazily
 * created singleton. add records a channel once, tags it with its id and registers a close
 * listener. When the Netty channel closes, that listener calls remove, which drops the channel
 * from both structures. Readers get only an unmodifiable view of the id map.
 */
package cn.com.gallania.proxy.biz.netty.group;

import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.channel.WChannel;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WChannelGroup {

	private static final Logger LOGGER = LoggerFactory.getLogger(WChannelGroup.class);

	private final CopyOnWriteArrayList<NettyChannel> channels = new CopyOnWriteArrayList<NettyChannel>();
	private final ConcurrentHashMap<String, NettyChannel> userChannel = new ConcurrentHashMap<String, NettyChannel>();

	/**
	 * A holder class, so the instance is built on the first getInstance call, and the JVM's class
	 * initialization makes that creation thread-safe.
	 */
	private static class ManagerInstance {
		private static final WChannelGroup INSTANCE = new WChannelGroup();
	}

	public static final WChannelGroup getInstance() {
		return ManagerInstance.INSTANCE;
	}

	private WChannelGroup() {}

	private final ChannelFutureListener remover = new ChannelFutureListener() {

		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			// Resolves the closed Netty channel back to its wrapper through attachChannel, then
			// removes that wrapper.
			remove(NettyChannel.attachChannel(future.channel()));
		}

	};

	public boolean add(String id, WChannel channel) {
		// Only NettyChannel values not already in the list are added, so a repeat add returns
		// false and leaves the id unchanged. A new channel added under an id already in use
		// replaces the old one in the map. The old channel stays in the list until it closes.
		boolean added = (channel instanceof NettyChannel) && channels.indexOf(channel) < 0
				&& channels.add((NettyChannel) channel);
		if (added) {
			((NettyChannel) channel).channel().closeFuture().addListener(remover);
			((NettyChannel) channel).setId(id);
			userChannel.put(id, (NettyChannel) channel);
		}
		return added;
	}

	public boolean remove(WChannel channel) {
		boolean removed = (channel instanceof NettyChannel) && channels.remove(channel);
		if (removed) {
			String id = ((NettyChannel) channel).getId();
			// The two-argument remove deletes the id only while it still maps to this channel.
			// Closing a replaced channel therefore does not evict the channel that took its place.
			userChannel.remove(id, channel);
			LOGGER.warn("netty 客户端关闭链接 userid-{}", id);
		}
		return removed;
	}

	public Map<String, NettyChannel> getUserChannel() {
		return Collections.unmodifiableMap(userChannel);
	}

}
