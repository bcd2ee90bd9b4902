package cn.com.gallania.proxy.biz.engine;

import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;

import org.apache.mina.core.session.IoSession;

public interface ActionProcess {
	/**
	 * 消息处理
	 *
	 * @param keepAliveProtocolHead
	 * @param session
	 * @param message
	 */
	Boolean process(KeepAliveProtocolHead keepAliveProtocolHead, IoSession session, Object message);
}
