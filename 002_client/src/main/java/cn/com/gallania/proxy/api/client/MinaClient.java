/*
 * Keeps one TCP session open to a server whose address and token the subclass supplies, using
 * Apache MINA, and passes incoming text to the subclass. connect must be called once, before
 * write: it builds the connector and starts a single-thread schedule. Every 30 seconds that
 * schedule reconnects if needed, then sends a heartbeat. Each new session first gets a login
 * message carrying the act code, client id and token. The I/O handler closes the session after 60
 * seconds without reads or on an I/O error, and hands reconnection back to the schedule's thread.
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
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinaClient {
    private static final Logger logger = LoggerFactory.getLogger(MinaClient.class);

    private NioSocketConnector connector;

    private IoSession ioSession;

    private String clientId;

    private RequestCodeEnums act;

    /**
     * Being single-threaded, queued reconnect runs and periodic runs execute one after another,
     * never at the same time.
     */
    private ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);

    public void connect(String clientId, RequestCodeEnums act) {
        this.clientId = clientId;
        this.act = act;

        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(5000);
        // MINA counts idle time in seconds; with heartbeats every 30 s, 60 s without any read
        // means a heartbeat went unanswered, and sessionIdle then closes and reconnects.
        connector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 60);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new HCodeFactory()));
        connector.setHandler(new ClientIoHandlerAdapter());

        // The first run fires at once and finds no session, so this, not connect(), opens the
        // first connection. Each client has its own thread, so a slow reconnect in one client
        // delays no other client's heartbeat.
        scheduled.scheduleWithFixedDelay(new KeepAliveRun(), 0, 30, TimeUnit.SECONDS);
    }

    /**
     * 发送数据
     *
     */
    public void write(String message) {
        // Fails at once instead of queueing, so a caller sees an exception while a reconnect is
        // pending. The MINA write below is asynchronous and returns before the data is sent.
        if(ioSession == null || !ioSession.isConnected() || ioSession.isClosing()){
            throw new IllegalArgumentException("ioSession is close");
        }
        ioSession.write(message);
    }


    /**
     * 收到消息
     *
     * @param message
     */
    protected abstract void msgReceived(String message);


    /**
     * 获取代理ip和token
     *
     * @return
     */
    protected abstract ProxyDto getIpAndToken();


    private class KeepAliveRun implements Runnable{
        @Override
        public void run() {
            try {
                Thread.currentThread().setName("keepAlive");
                // If retryConnect gives up, the session is still unusable, so the write below
                // throws and the catch logs it; the next run tries again 30 s later.
                if(ioSession == null || !ioSession.isConnected() || ioSession.isClosing()){
                   retryConnect();
                }
                JSONObject protocol = new JSONObject();
                JSONObject protocolHead = new JSONObject();
                protocolHead.put("act", RequestCodeEnums.HEART_CHECK.getCode());
                protocol.put("head", protocolHead);
                write(protocol.toJSONString());
            }catch (Exception e){
                logger.error("scheduleWithFixedDelay",e);
            }
        }
    }

    private void retryConnect() throws InterruptedException {
        logger.info("retryConnect");
        // Allows up to 20 attempts, each failure followed by a 3 s sleep. The 20th failure sets
        // reTry to 20 and sleeps, then the check breaks. A total outage therefore holds this
        // thread for about 60 s, plus up to 5 s of connect wait per attempt.
        int reTry = 0;
        do {
            if(reTry>=20){
                break;
            }
            if(doConnect()){
                break;
            }
            reTry++;
            Thread.sleep(3 * 1000);
        } while (true);
    }

    /**
     * Runs on the keepalive thread, for its own runs and for the reconnects the I/O handler hands
     * it. The lock and the isConnected check stop them from opening two sessions.
     */
    private synchronized boolean doConnect(){
        try{
            // Lets a queued run that arrives after another run already reconnected return at once.
            if(ioSession != null && ioSession.isConnected()){
                return true;
            }
            ProxyDto proxy = getIpAndToken();
            logger.info("connect server ip:"+ proxy.getIp() + " port:" + proxy.getPort());
            ConnectFuture future = connector.connect(new InetSocketAddress(proxy.getIp(), proxy.getPort()));
            // If the connect failed, getSession throws, the catch returns false and retryConnect
            // tries again.
            future.awaitUninterruptibly();
            ioSession = future.getSession();
            if(!ioSession.isConnected()){
               return false;
            }
            // Login message sent first on every new session: act is the code given to connect,
            // from is the client id, and sign is the token fetched above.
            JSONObject protocol = new JSONObject();
            KeepAliveProtocolHead protocolHead = new KeepAliveProtocolHead();
            protocolHead.setAct(act.getCode());
            protocolHead.setFrom(clientId);
            protocolHead.setSign(proxy.getToken());
            protocol.put("head", protocolHead);
            ioSession.write(protocol.toJSONString());
            logger.info("connect success");
            return true;
        }catch (Exception e){
            logger.error("doConnect",e);
            return false;
        }
    }

    private class ClientIoHandlerAdapter extends IoHandlerAdapter {

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            logger.warn("sessionClosed");
            close(session);
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            // Only read idleness is configured, so other idle states are ignored.
            if (status == IdleStatus.READER_IDLE) {
                logger.warn("sessionIdle: READER_IDLE");
                close(session);
            }
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            logger.warn("exceptionCaught:" + cause.getMessage());
            // Exceptions that are not IOException are only logged, and the session stays open.
            if (cause instanceof IOException) {
                close(session);
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            String msg = message.toString();
            try {
                JSONObject jsonObject = JSONObject.parseObject(msg);
                String headStr = jsonObject.getString("head");
                KeepAliveProtocolHead head = JSONObject.parseObject(headStr , KeepAliveProtocolHead.class);
                // Heartbeat replies stop here. A message that is not JSON, or has no head, throws,
                // is logged, and still reaches msgReceived below.
                if(head.getAct() == RequestCodeEnums.HEART_CHECK.getCode()){
                    return;
                }
            } catch (Exception e) {
                logger.error("messageReceived", e);
            }
            msgReceived(msg);
        }

        private void close(IoSession session) throws InterruptedException {
            // The reconnect runs on the keepalive thread: on this I/O thread, waiting for the new
            // session could wait on this very thread. Closing also fires sessionClosed, which comes
            // back here; that second run finds the new session connected.
            session.close(true);
            scheduled.execute(new KeepAliveRun());
        }
    }

}
