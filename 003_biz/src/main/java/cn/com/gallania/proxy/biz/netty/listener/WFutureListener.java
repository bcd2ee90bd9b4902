/*
 * A callback pair for an asynchronous channel operation: one call on success with the channel, one
 * on failure with the channel and the cause.
 */
package cn.com.gallania.proxy.biz.netty.listener;

import java.util.EventListener;

public interface WFutureListener<C> extends EventListener {

	void operationSuccess(C channel) throws Exception;

	void operationFailure(C channel, Throwable cause) throws Exception;

}
