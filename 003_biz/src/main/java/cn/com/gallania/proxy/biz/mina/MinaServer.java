/*
 * Starts and stops the MINA TCP server as a Spring bean: afterPropertiesSet builds the acceptor,
 * puts the HCodeFactory codec ahead of ConnectionHandler and binds the port, and destroy closes
 * sessions before releasing it.
 */
package cn.com.gallania.proxy.biz.mina;

import cn.com.gallania.proxy.api.bean.ConnectionConfig;
import cn.com.gallania.proxy.api.code.HCodeFactory;
import cn.com.gallania.proxy.api.constant.MinaConstant;
import cn.com.gallania.proxy.biz.mina.handler.ConnectionHandler;

import java.net.InetSocketAddress;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class MinaServer implements InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(MinaServer.class);

	private IoAcceptor ioAcceptor;

	@Resource
	private ConnectionHandler connectionHandler;

	@Override
	public void destroy() {

		StopWatch stopWatch = new StopWatch();
		LOGGER.info("mina server close start");
		stopWatch.start();
		// Registered sessions are closed and forgotten before the port is released.
		SessionManager.getInstance().removeAll();

		// The port is unbound by MinaConstant.port, the same constant that built the config's port
		// at startup, so the address matches the one bound.
		ioAcceptor.unbind(new InetSocketAddress(MinaConstant.port));
		// dispose(true) waits for the acceptor's worker threads to end, so the elapsed time logged
		// next covers the full shutdown.
		ioAcceptor.dispose(true);
		stopWatch.stop();
		LOGGER.info("mina server close end wasteTime={}",stopWatch.getTime());
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		ConnectionConfig connectionConfig = new ConnectionConfig.Builder(MinaConstant.port)
				.setBufferSize(1024)
				.setIdleTime(60)
				.build();

		ioAcceptor = new NioSocketAcceptor();
		// sessions this server closed on its last stop hold the port in TIME_WAIT; a restart may bind anyway
		((NioSocketAcceptor) ioAcceptor).setReuseAddress(true);
		// Decoding runs in the codec filter, so the handler receives decoded messages rather than
		// raw buffers.
		ioAcceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new HCodeFactory()));
		ioAcceptor.setHandler(connectionHandler);
		// Each session reads into a 1024-byte buffer, and a session with no reads for 60 seconds
		// is reported to the handler as READER_IDLE.
		ioAcceptor.getSessionConfig().setReadBufferSize(connectionConfig.getBufferSize());
		ioAcceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, connectionConfig.getIdleTime());
		ioAcceptor.bind(new InetSocketAddress(connectionConfig.getPort()));

		LOGGER.info("mina server start success");
	}

	public IoAcceptor getIoAcceptor() {
		return ioAcceptor;
	}

	public void setIoAcceptor(IoAcceptor ioAcceptor) {
		this.ioAcceptor = ioAcceptor;
	}

	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}
}
