/*
 * Sends messages outward. process hands a protocol head and text to the push-to-user engine with
 * no channel. wsProcess writes the text as a WebSocket frame to a client's channel, which it finds
 * in the shared channel group.
 */
package cn.com.gallania.proxy.biz.netty;

import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.engine.impl.PushToUserProcess;
import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.group.WChannelGroup;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsgProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsgProcess.class);

    @Autowired
    private PushToUserProcess pushToUserProcess;

    @Autowired
    private ChannelManager channelManager;

    public void process(KeepAliveProtocolHead head,String msg) {

        pushToUserProcess.process(head, null, msg);
    }

    public  boolean wsProcess(String clientId,String msg) {
        if(StringUtils.isBlank(clientId)) {
            return false;
        }
        // The lookup goes through the group's id map, not through ChannelManager. It returns false
        // for a blank id or one with no registered channel, and true as soon as the write is
        // issued.
        NettyChannel channel = WChannelGroup.getInstance().getUserChannel().get(clientId);
        if(channel != null){
            channel.write(new TextWebSocketFrame(msg));
            return true;
        }
        return false;
    }
}
