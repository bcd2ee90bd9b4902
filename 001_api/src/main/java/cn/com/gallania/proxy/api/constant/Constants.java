/*
 * Holds shared constants grouped in nested interfaces: Redis keys, MQ topic names, create response
 * codes, JSON protocol keys, token field names and two port numbers. The private constructor
 * blocks instances, so the values are only read statically, for example
 * Constants.ProtocolConstant.PROTOCPL_HEAD_KEY.
 */
package cn.com.gallania.proxy.api.constant;

/**
 * 类描述: 全局变量
 *
 */
public class Constants {

    /**
     * Not the same value as MainConstants.port, which is 7787.
     */
    public final static int nettyPort = 7878;

    /**
     * 私有化
     */
    private Constants(){}


    /**
     * Interface fields are implicitly public static final, so the nested groups need no modifiers.
     */
    public interface RedisKey{

        /**
         * 微娃代理IP地址
         */
        String WAWA_PROXY_IP = "wawa_proxy_ip";

        /**
         * 客户端和统计数据
         */
        String WAWA_CLIENT_NUM_PROFILE = "wawa-proxy_client_num_table";
    }


    /**
     * 类描述: mq的topic
     */
    public interface MqTopic{
        /**
         * 业务处理topic
         */
        String BUSINESS_TOPIC = "wawaProxyBusiness";

        /**
         * 并行消息topic
         */
        String PARALLEL_TOPIC = "wawaProxyPrallel";

        /**
         * 上报服务平台topic
         */
        String SERVICE_TOPIC = "wawaProxyService";
    }



    /**
     * 类描述: 响应码
     *
     */
    public interface ResponseCode{

        /**
         * 创建码
         */
        int CREATE_ERROR = 10001;


        /**
         * 创建码-成功
         */
        int CREATE_SUCCESS = 10000;


    }




    /**
     * 类描述: 用户协议信息
     *
     */
    public interface TokenConstant{

        /**
         * 微娃客户端发送请求时：客户端id
         */
        String CLIENT_ID = "clientId";

        /**
         * 微娃客户端发送请求时：时间戳
         */
        String TIME_STAMP = "timeStamp";

    }




    /**
     * 协议常量
     *
     */
    public interface ProtocolConstant{

        /**
         * json协议头key
         */
        String PROTOCPL_HEAD_KEY = "head";


        /**
         * json协议体key
         */
        String PROTOCOL_BODY_KEY = "body";


        /**
         * json 客户端返回码key
         */
        String RESPONSE_CODE_KEY = "resp";


        /**
         * 业务请求码
         */
        String REQUEST_CODE  = "requestCode";



    }




    public interface MainConstants{

        /**
         * 默认端口号
         */
        int port = 7787;

        /**
         * session key 使用的字符串
         */
        String SESSION_ATTAR_KEY = "sessionId";

    }


}
