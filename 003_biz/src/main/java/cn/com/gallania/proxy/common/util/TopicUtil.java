/*
 * One place for the RocketMQ topic names, all read from Constants.MqTopic; the consumer config and
 * the tests both take topics from here.
 */
package cn.com.gallania.proxy.common.util;

import cn.com.gallania.proxy.api.constant.Constants;

/**
 * mq topic
 */
public class TopicUtil {

	private TopicUtil() {
	}

	public static String getBusinessTopic() {
		return Constants.MqTopic.BUSINESS_TOPIC;
	}

	public static String getParallelTopic() {
		return Constants.MqTopic.PARALLEL_TOPIC;
	}

	public static String getServiceTopic() {
		return Constants.MqTopic.SERVICE_TOPIC;
	}
}
