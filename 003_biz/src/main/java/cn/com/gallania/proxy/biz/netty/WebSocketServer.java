/*
 * Runs a Netty WebSocket server for the life of the Spring context: afterPropertiesSet binds it
 * when the bean is created and destroy closes it with the context. Each accepted connection gets
 * an HTTP codec, an aggregator, the WebSocket handshake handler on path "/" and then the shared
 * WebSocketHandler, which handles the frames that follow.
 */
package cn.com.gallania.proxy.biz.netty;

import cn.com.gallania.proxy.api.constant.Constants;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class WebSocketServer implements InitializingBean, DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServer.class);

	private EventLoopGroup bossGroup;

	private EventLoopGroup workerGroup;

	private Channel serverChannel;

	@Resource
	private WebSocketHandler webSocketHandler;

	@Override
	public void destroy() {

		StopWatch stopWatch = new StopWatch();
		LOGGER.info("websocket server close start");
		stopWatch.start();
		// The listening channel is closed first so no new connection arrives while the event loops
		// wind down; syncUninterruptibly waits for each step.
		serverChannel.close().syncUninterruptibly();
		bossGroup.shutdownGracefully().syncUninterruptibly();
		workerGroup.shutdownGracefully().syncUninterruptibly();
		stopWatch.stop();
		LOGGER.info("websocket server close end wasteTime={}",stopWatch.getTime());
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		// One thread is enough to accept connections; the worker group uses Netty's default thread
		// count for reads and writes.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap()
				.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// 65536 bytes caps an aggregated HTTP request such as the handshake. The
						// same webSocketHandler instance goes into every pipeline, which Netty
						// allows only for a handler marked sharable.
						ch.pipeline().addLast(new HttpServerCodec())
								.addLast(new HttpObjectAggregator(65536))
								.addLast(new WebSocketServerProtocolHandler("/"))
								.addLast(webSocketHandler);
					}
				});
		// sync blocks until the port is bound, so a bind failure throws here and fails bean
		// creation.
		serverChannel = bootstrap.bind(Constants.nettyPort).sync().channel();

		LOGGER.info("websocket server start success");
	}
}
