/*
 * Turns MQ message bodies into pushes to connected clients over two transports: Netty websocket
 * channels held by WChannelGroup and MINA sessions held by SessionManager. processBusiness fans
 * one payload out to every client or to a listed set of client ids, on both transports.
 * processParallel delivers a full protocol message to the single recipient named in its head's
 * "to" field. It tries Netty first and falls back to MINA.
 */
package cn.com.gallania.proxy.biz.mq;

import cn.com.gallania.proxy.api.enums.SessionTypeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;
import cn.com.gallania.proxy.biz.mina.SessionManager;
import cn.com.gallania.proxy.biz.netty.channel.NettyChannel;
import cn.com.gallania.proxy.biz.netty.group.WChannelGroup;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("MqBodyProcess")
public class MqBodyProcess {

    private final static Logger LOGGER= LoggerFactory.getLogger(MqBodyProcess.class);

    private SessionManager sessionManager = SessionManager.getInstance();

    private WChannelGroup wChannelGroup = WChannelGroup.getInstance();

    public Boolean processBusiness (String body) {
        // The expected body fields are requestCode, body (a payload written out verbatim as text)
        // and pushUseIds, which is either "all" or a JSON array of client ids.
        JSONObject messageBody = JSONObject.parseObject(body);
        Integer requestCode = messageBody.getInteger("requestCode");
        String protocolStr = messageBody.getString("body");
        String clientIds = messageBody.getString("pushUseIds");

        //B端NETTY推送
        Map<String, NettyChannel> userChannel = wChannelGroup.getUserChannel();
        // The Netty push does not depend on requestCode. Every user channel is a candidate,
        // whatever the message type.
        if(!userChannel.isEmpty()){
            if("all".equalsIgnoreCase(clientIds)){
                userChannel.entrySet().forEach(entry->{
                    NettyChannel channel = entry.getValue();
                    if (null == channel) {
                        return;
                    }
                    channel.write(new TextWebSocketFrame(protocolStr));
                });
            } else {
                List<String> pushList = JSONObject.parseObject(clientIds, new TypeReference<List<String>>(){});
                // An empty or absent id list returns here, before the MINA step. For example, with
                // pushUseIds "[]" and Netty users online, nothing is pushed on either transport.
                if(CollectionUtils.isEmpty(pushList)){
                    return Boolean.TRUE;
                }
                // Each id is looked up on its own, and ids with no channel are skipped.
                pushList.forEach(clientId -> searchNetty(clientId,protocolStr));
            }
        }
        // MINA sessions are grouped by session type, and the requestCode selects the group; codes
        // without a type end the push here.
        SessionTypeEnums sessionTypeEnums = SessionTypeEnums.getByRequestCode(requestCode);
        // A requestCode with no session type has no MINA sessions to push to.
        if(null == sessionTypeEnums){
            return Boolean.TRUE;
        }

        //B端MINA推送
        Map<String, IoSession> concurrentMap = sessionManager.getSessionsMap(sessionTypeEnums.getCode());
        if(null == concurrentMap){
            return Boolean.TRUE;
        }
        // "all" writes the payload to every session of that type, whether or not Netty already
        // received it.
        if("all".equalsIgnoreCase(clientIds)){
            concurrentMap.entrySet().forEach(entry -> entry.getValue().write(protocolStr));
            return Boolean.TRUE;
        }
        // The ids are parsed again for MINA. For example, ["a","b"] with only "a" holding a
        // session of this type gives one write.
        List<String> pushList = JSONObject.parseObject(clientIds, new TypeReference<List<String>>(){});
        if(CollectionUtils.isEmpty(pushList)){
            return Boolean.TRUE;
        }

        pushList.forEach(clientId -> {
            IoSession session = concurrentMap.get(clientId);
            if (null == session) {
                return;
            }
            session.write(protocolStr);
        });
        // The result is TRUE whether or not any client received the payload.
        return Boolean.TRUE;
    }

    public Boolean processParallel(String body) {
        if(StringUtils.isBlank(body)){
            return Boolean.FALSE;
        }

        JSONObject jsonObject = JSONObject.parseObject(body);
        String headStr = jsonObject.getString("head");
        KeepAliveProtocolHead protocol = JSONObject.parseObject(headStr, KeepAliveProtocolHead.class);
        // The recipient and act come from the head; the whole body, head included, is what gets
        // forwarded.
        String to = protocol.getTo();
        Integer act = protocol.getAct();

        // Netty wins: a client with both a channel and a session is written only through Netty.
        // The Netty lookup ignores act, while the MINA lookup needs act to resolve a session type.
        if(searchNetty(to, body)) {
            return Boolean.TRUE;
        }

        return searchMina(to, act, body);
    }

    /**
     * Returns true only when a channel for the id exists and the message was written to it as a
     * text frame.
     */
    private boolean searchNetty(String toId, String msg) {
        Map<String, NettyChannel> nettyChannelMap = wChannelGroup.getUserChannel();
        if(null ==  nettyChannelMap || nettyChannelMap.isEmpty()) {
            return false;
        }

        NettyChannel nettyChannel = nettyChannelMap.get(toId);
        if (null == nettyChannel) {
            return false;
        }

        nettyChannel.write(new TextWebSocketFrame(msg));
        return true;
    }

    /**
     * Returns false when act maps to no session type or no session is registered under the id, so
     * processParallel yields FALSE when neither transport finds the recipient.
     */
    private boolean searchMina(String toId, Integer act, String msg) {
        SessionTypeEnums sessionTypeEnums = SessionTypeEnums.getByRequestCode(act);

        if (null == sessionTypeEnums) {
            return false;
        }

        IoSession session = sessionManager.get(sessionTypeEnums.getCode(), toId);
        if (null == session) {
            return false;
        }

        session.write(msg);
        return true;
    }

}
