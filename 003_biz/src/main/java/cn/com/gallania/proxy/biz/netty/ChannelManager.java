/*
 * Keeps a process-wide map from user id to Netty channel, with lookup, insert and removal by id,
 * plus a read-only view of the whole map.
 */
package cn.com.gallania.proxy.biz.netty;

import io.netty.channel.Channel;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ChannelManager {
    /**
     * The map is static, so every instance and the static getter share it. A put replaces any
     * earlier channel stored under the same id.
     */
    private static ConcurrentHashMap<String,Channel> userChannel = new ConcurrentHashMap<>();

    public Channel getClient(String uid) {
        return userChannel.get(uid);
    }

    public void addUserChannel(String uid,Channel channel) {
        userChannel.put(uid, channel);
    }

    public void removeUserChannel(String uid) {
        userChannel.remove(uid);
    }

    public static Map<String,Channel> getUserChannel() {
        return Collections.unmodifiableMap(userChannel);
    }

}
