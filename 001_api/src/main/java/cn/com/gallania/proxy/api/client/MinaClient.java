/*
 * Keeps one long-lived MINA TCP connection to a server whose address and token a subclass
 * supplies, sends JSON text through a codec, and hands non-heartbeat messages to the subclass.
 * connect only builds the connector and starts a single-thread schedule. The first scheduled run
 * has no delay, finds no session and calls retryConnect, which loops until it connects and sends a
 * login head. After that, a heartbeat is written 30 seconds after each run ends, reconnecting
 * first if the session is gone. Closing on read idle or on I/O errors destroys the session, which
 * queues another reconnect on the same schedule thread.
 */
package cn.com.gallania.proxy.api.client;

import cn.com.gallania.proxy.api.bean.ProxyDto;
import cn.com.gallania.proxy.api.code.HCodeFactory;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.protocol.KeepAliveProtocolHead;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mina客户端
 *
 */
public abstract class MinaClient {

    private static final Logger logger = LoggerFactory.getLogger(MinaClient.class);

    /**
     * 客户端和服务端通讯的实例
     */
    private NioSocketConnector connector;

    /**
     * 当前客户端连接服务器后得到的调用实例
     */
    private IoSession ioSession;

    /**
     * Sent as from in the login head; set by connect.
     */
    private String clientId;

    /**
     * Its code becomes act in the login head, while heartbeats always use HEART_CHECK.
     */
    private RequestCodeEnums act;

    /**
     * 心跳检测线程池
     */
    private ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);

    /**
     * Must run before write can succeed, yet it returns without a session: the connection is
     * opened later on the schedule thread, so a write made right after connect throws.
     */
    public void connect(String clientId, RequestCodeEnums act) {
        this.clientId = clientId;
        this.act = act;
        connector = new NioSocketConnector();
        // Bounds how long each connect attempt in retryConnect can wait.
        connector.setConnectTimeoutMillis(5000);
        // MINA counts this in seconds: 60 s with nothing read fires sessionIdle, which closes the
        // session; incoming heartbeat messages count as reads too.
        connector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 60);
        //拦截器
        connector.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new HCodeFactory()));
        //设置数据处理器
        connector.setHandler(new ClientIoHandlerAdapter());
        //设置监听器
        connector.addListener(new ClientIoListener() {
            @Override
            public void sessionDestroyed(IoSession session) throws Exception {
                // Runs on a MINA thread after any session ends, so a close from sessionIdle or
                // exceptionCaught leads to a reconnect, on the heartbeat thread: this I/O thread
                // may be the one that completes the connect it would wait for.
                scheduled.execute(() -> retryConnect());
            }
        });
        //开启心跳
        startKeepAlive();
    }

    /**
     * 发送消息
     */
    public void write(String message) {
        // Throws instead of queueing when there is no usable session, so the caller sees the
        // dropped message; the heartbeat task catches and logs this.
        if (null == ioSession || !ioSession.isConnected() || ioSession.isClosing()) {
            throw new RuntimeException("ioSession is close");
        }
        // The write is asynchronous and its future is not awaited, so a failed send is not
        // reported here.
        ioSession.write(message);
    }


    /**
     * 保持一个心跳存活
     */
    private void startKeepAlive() {
        // An initial delay of 0 makes the first run establish the connection; the 30 s delay
        // counts from the end of each run, so a long retryConnect loop postpones the next beat.
        scheduled.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("keepAlive");
                    // retryConnect writes the login head before returning, so after a reconnect it
                    // goes out ahead of this heartbeat.
                    if(null == ioSession || !ioSession.isConnected() || ioSession.isClosing()){
                        retryConnect();
                    }
                    JSONObject protocol   = new JSONObject();
                    JSONObject protocolHead   = new JSONObject();
                    // Heartbeats carry only act, without from or sign.
                    protocolHead.put("act", RequestCodeEnums.HEART_CHECK.getCode());
                    protocol.put("head", protocolHead);
                    write(protocol.toJSONString());
                } catch (Exception e){
                    logger.error("scheduleWithFixedDelay", e);
                }
            }
        }, 0L, 30L, TimeUnit.SECONDS);
    }

    /**
     * 服务器断掉后，在不停尝试重连服务器
     */
    private synchronized void retryConnect(){
        // synchronized plus the connected check keep a heartbeat call and a sessionDestroyed call
        // from opening two sessions; the loop has no attempt limit and stops only on success or
        // interrupt.
        while (true) {
            try {
                if (null != ioSession && ioSession.isConnected()) {
                    return;
                }
                // Asked again on every attempt, so each retry may use a different host, port or
                // token.
                ProxyDto proxy = getIpAndToken();
                logger.info("tryConnect server ip:"+proxy.getHost()+" port:"+proxy.getPort());
                ConnectFuture future = connector.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()));
                future.awaitUninterruptibly();
                ioSession = future.getSession();
                if (ioSession.isConnected()) {
                    JSONObject protocol = new JSONObject();
                    KeepAliveProtocolHead protocolHead = new KeepAliveProtocolHead();
                    // Login head: act from connect, from as clientId and sign as the supplied
                    // token.
                    protocolHead.setAct(act.getCode());
                    protocolHead.setFrom(clientId);
                    protocolHead.setSign(proxy.getToken());
                    protocol.put("head", protocolHead);
                    ioSession.write(protocol.toJSONString());
                    logger.info("connect success");
                    return;
                }
            } catch (Exception e) {
                // Any exception in an attempt is logged and followed by the 3 s wait below.
                logger.error("connect error:" + e.getMessage());
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger.error("Thread.sleep", e);
                // Restores the interrupt flag and gives up, which can leave ioSession unusable, so
                // writes throw until a later heartbeat retries.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }


    /**
     * 接收到了消息
     */
    protected abstract void msgReceived(String msg);

    /**
     * 获取到ip、端口和token
     */
    protected abstract ProxyDto getIpAndToken();


    /**
     * 客户端处理器
     */
    private class ClientIoHandlerAdapter extends IoHandlerAdapter {

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            // Acts on the ioSession field rather than the session argument.
            ioSession.close(true);
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            if (status == IdleStatus.READER_IDLE) {
                // Only read idleness closes the session, and that leads to a reconnect through
                // sessionDestroyed.
                ioSession.close(true);
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            // Only I/O failures close the session; other errors leave it open.
            if (cause instanceof IOException) {
                ioSession.close(true);
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            String msg = message.toString();
            try {
                JSONObject jsonObject = JSONObject.parseObject(msg);
                String headStr   = jsonObject.getString("head");
                KeepAliveProtocolHead head = JSONObject.parseObject(headStr, KeepAliveProtocolHead.class);
                // Heartbeats are swallowed here; a message that is not JSON or lacks a head is
                // logged and still passed to msgReceived as raw text.
                if (head.getAct() == RequestCodeEnums.HEART_CHECK.getCode()) {
                    return;
                }
            } catch (Exception e){
                logger.error("messageReceived", e);
            }
            msgReceived(msg);
        }
    }

    /**
     * 客户端监听事件
     */
    private class ClientIoListener implements IoServiceListener{

        /**
         * All callbacks are empty, so the anonymous subclass in connect overrides only
         * sessionDestroyed.
         */
        public void serviceActivated(IoService ioService) throws Exception {

        }

        public void serviceIdle(IoService ioService, IdleStatus idleStatus) throws Exception {

        }

        public void serviceDeactivated(IoService ioService) throws Exception {

        }

        public void sessionCreated(IoSession ioSession) throws Exception {

        }

        public void sessionDestroyed(IoSession ioSession) throws Exception {
        }
    }

}
