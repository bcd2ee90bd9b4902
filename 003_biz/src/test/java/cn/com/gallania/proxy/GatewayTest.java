/*
 * End-to-end checks of the running gateway: start boots the whole application once, then each test
 * connects raw Mina TCP peers and Java WebSocket peers and registers them with signed tokens. The
 * tests check replies, the SessionManager and WChannelGroup registries, and what lands on the
 * RocketMQ topics. Every id and body carries RUN, so messages left on the broker by other runs
 * never match. All tests share one context, so the one that closes it is ordered last.
 */
package cn.com.gallania.proxy;

import static cn.com.gallania.proxy.common.util.SignUtilTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.gallania.proxy.api.bean.ProxyDto;
import cn.com.gallania.proxy.api.client.MinaClient;
import cn.com.gallania.proxy.api.code.HCodeFactory;
import cn.com.gallania.proxy.api.constant.Constants;
import cn.com.gallania.proxy.api.constant.MinaConstant;
import cn.com.gallania.proxy.api.enums.RequestCodeEnums;
import cn.com.gallania.proxy.api.enums.SessionTypeEnums;
import cn.com.gallania.proxy.biz.mina.SessionManager;
import cn.com.gallania.proxy.biz.mq.MqBodyProcess;
import cn.com.gallania.proxy.biz.netty.group.WChannelGroup;
import cn.com.gallania.proxy.common.util.TopicUtil;

import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The gateway as it starts, over real TCP and WebSocket connections and the local RocketMQ broker
 * (stubs/rocketmq/start.sh).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayTest {

	/**
	 * Current millis in base 36, a short string unique to this run.
	 */
	static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	static ConfigurableApplicationContext ctx;

	@BeforeAll
	static void start() {
		ctx = SpringApplication.run(ProxyApplication.class);
		// messages sent before the broadcasting consumer holds its queues are not seen
		DefaultMQPushConsumer consumer = ctx.getBean(DefaultMQPushConsumer.class);
		// The consumer's held queues are grouped by topic; a count of 2 means it holds queues of
		// both the business topic and the parallel topic.
		await(() -> consumer.getDefaultMQPushConsumerImpl().getRebalanceImpl().getProcessQueueTable().keySet()
				.stream().map(MessageQueue::getTopic).distinct().count() == 2);
	}

	@AfterAll
	static void stop() {
		ctx.close();
	}

	@Test
	void heartbeatIsAnsweredWithoutToken() throws Exception {
		for (Peer peer : new Peer[] {new Tcp(), new Ws()}) {
			// Act 0 with no sign at all is still answered, on both transports, with a head whose
			// act is 0.
			peer.send("{\"head\":{\"act\":0}}");
			assertEquals(0, head(peer.next()).getIntValue("act"));
			peer.close();
		}
	}

	@Test
	void registerKeepsClientsWithGoodTokensOnly() throws Exception {
		Tcp tcp = new Tcp();
		String machine = "machine-" + RUN;
		// A valid token made for another id is refused with 10001, since its clientId must equal
		// the head's from, and nothing is registered.
		assertEquals(10001, resp(tcp.ask(frame(RequestCodeEnums.CREATE_MACHINE, machine, null, token("other"), null))));
		assertNull(SessionManager.getInstance().get(SessionTypeEnums.MACHINE.getCode(), machine));
		// The same frame signed for the machine's own id is accepted with 10000, and the session
		// is kept.
		assertEquals(10000, resp(tcp.ask(frame(RequestCodeEnums.CREATE_MACHINE, machine, null, token(machine), null))));
		assertNotNull(SessionManager.getInstance().get(SessionTypeEnums.MACHINE.getCode(), machine));

		Ws ws = new Ws();
		String user = "ws-user-" + RUN;
		// An undecryptable sign is refused the same way on the WebSocket side.
		assertEquals(10001, resp(ws.ask(frame(RequestCodeEnums.CREATE_USER, user, null, "garbage", null))));
		assertFalse(WChannelGroup.getInstance().getUserChannel().containsKey(user));
		assertEquals(10000, resp(ws.ask(frame(RequestCodeEnums.CREATE_USER, user, null, token(user), null))));
		assertTrue(WChannelGroup.getInstance().getUserChannel().containsKey(user));

		tcp.close();
		ws.close();
	}

	@Test
	void pushReachesTheOtherTransport() throws Exception {
		Tcp tcpUser = Peer.register(new Tcp(), RequestCodeEnums.CREATE_USER, "tcp-user-" + RUN);
		Tcp tcpMachine = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "tcp-machine-" + RUN);
		Ws wsUser = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "ws-to-" + RUN);
		// Sum of the parallel topic's queue max offsets before the pushes; the same sum afterwards
		// means no frame took the broker route.
		long parallelMessages = parallelMessages();

		// TCP user to WebSocket user, then WebSocket user to TCP machine: each target is on this
		// node, so delivery must be direct.
		tcpUser.send(frame(RequestCodeEnums.TO_USER, tcpUser.id, wsUser.id, token(tcpUser.id), "to-ws"));
		assertEquals("to-ws", JSONObject.parseObject(wsUser.await("to-ws")).getString("body"));
		wsUser.send(frame(RequestCodeEnums.TO_MACHINE, wsUser.id, tcpMachine.id, token(wsUser.id), "to-tcp"));
		assertEquals(tcpMachine.id, head(tcpMachine.await("to-tcp")).getString("to"));
		assertEquals(parallelMessages, parallelMessages(), "a client on this node was reached through the parallel topic");

		tcpUser.close();
		tcpMachine.close();
		wsUser.close();
	}

	@Test
	void pushToServiceOrToAnAbsentClientGoesOntoItsTopic() throws Exception {
		// Filled from the consumer's threads with "topic body" strings.
		List<String> topics = new CopyOnWriteArrayList<>();
		// Its own consumer in a fresh group, reading from the first offset, so frames sent before
		// it holds its queues are still seen.
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("gateway-test-" + RUN);
		consumer.setNamesrvAddr(ctx.getEnvironment().getProperty("rocketmq.namesrv-addr"));
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe(TopicUtil.getServiceTopic(), "*");
		consumer.subscribe(TopicUtil.getParallelTopic(), "*");
		consumer.registerMessageListener((MessageListenerConcurrently) (list, context) -> {
			list.forEach(m -> topics.add(m.getTopic() + " " + new String(m.getBody(), StandardCharsets.UTF_8)));
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		try {
			Tcp tcp = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "svc-tcp-" + RUN);
			Ws ws = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "svc-ws-" + RUN);
			// TO_SERVICE frames from either transport go onto the service topic rather than to a
			// local client.
			tcp.send(frame(RequestCodeEnums.TO_SERVICE, tcp.id, null, token(tcp.id), "tcp-service-" + RUN));
			ws.send(frame(RequestCodeEnums.TO_SERVICE, ws.id, null, token(ws.id), "ws-service-" + RUN));
			// Pushes to an id registered nowhere go onto the parallel topic, since the target may
			// be on another node.
			tcp.send(frame(RequestCodeEnums.TO_USER, tcp.id, "absent", token(tcp.id), "tcp-parallel-" + RUN));
			ws.send(frame(RequestCodeEnums.TO_MACHINE, ws.id, "absent", token(ws.id), "ws-parallel-" + RUN));
			for (String expected : new String[] {TopicUtil.getServiceTopic() + " .*tcp-service-",
					TopicUtil.getServiceTopic() + " .*ws-service-", TopicUtil.getParallelTopic() + " .*tcp-parallel-",
					TopicUtil.getParallelTopic() + " .*ws-parallel-"}) {
				// (?s) lets . span line breaks in the body; e.g. the first pattern needs the
				// service topic, a space, then any text holding tcp-service- followed by RUN.
				await(() -> topics.stream().anyMatch(text -> text.matches("(?s)" + expected + RUN + ".*")));
			}
			tcp.close();
			ws.close();
		} finally {
			// Shut down even on failure so the extra group stops consuming.
			consumer.shutdown();
		}
	}

	@Test
	void businessMessageReachesTheNamedClients() throws Exception {
		Tcp machineA = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "biz-a-" + RUN);
		Tcp machineB = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "biz-b-" + RUN);
		Ws user = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "biz-user-" + RUN);

		// "all" reaches every registered client, here two TCP machines and a WebSocket user, even
		// though requestCode names machines.
		business("all", "to-all-" + RUN);
		machineA.await("to-all-" + RUN);
		machineB.await("to-all-" + RUN);
		user.await("to-all-" + RUN);

		// A list of ids reaches only those listed; machineA must then get nothing within one
		// second.
		business(Arrays.asList(machineB.id, user.id), "to-list-" + RUN);
		assertEquals("to-list-" + RUN, machineB.await("to-list-" + RUN));
		user.await("to-list-" + RUN);
		assertNull(machineA.received.poll(1, TimeUnit.SECONDS));

		machineA.close();
		machineB.close();
		user.close();
	}

	@Test
	void parallelFrameReachesItsTarget() throws Exception {
		Tcp machine = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "par-machine-" + RUN);
		Ws user = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "par-user-" + RUN);
		// Frames from the parallel topic, as if from another node, are delivered without a sign
		// and routed by head to.
		send(TopicUtil.getParallelTopic(), frame(RequestCodeEnums.TO_MACHINE, "elsewhere", machine.id, null, "parallel-to-machine"));
		send(TopicUtil.getParallelTopic(), frame(RequestCodeEnums.TO_USER, "elsewhere", user.id, null, "parallel-to-user"));
		assertEquals(machine.id, head(machine.await("parallel-to-machine")).getString("to"));
		assertEquals(user.id, head(user.await("parallel-to-user")).getString("to"));
		machine.close();
		user.close();
	}

	@Test
	void closedConnectionsLeaveTheRegistries() throws Exception {
		Tcp tcp = Peer.register(new Tcp(), RequestCodeEnums.CREATE_SERVICE, "drop-tcp-" + RUN);
		Ws ws = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "drop-ws-" + RUN);
		assertNotNull(SessionManager.getInstance().get(SessionTypeEnums.SERVICE.getCode(), tcp.id));
		tcp.close();
		ws.close();
		// Removal follows the close asynchronously on the server, so the registries are polled
		// rather than read once.
		await(() -> null == SessionManager.getInstance().get(SessionTypeEnums.SERVICE.getCode(), tcp.id));
		await(() -> !WChannelGroup.getInstance().getUserChannel().containsKey(ws.id));
	}

	@Test
	void closingAStaleOrUnsignedConnectionKeepsTheLiveOne() throws Exception {
		Tcp old = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "again-" + RUN);
		// Registering the same id again makes this connection the live one.
		Tcp live = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, old.id);
		old.close();
		Tcp unsigned = new Tcp();
		// A refused registration under the same id, and then its close, must not unregister the
		// live connection either.
		unsigned.ask(frame(RequestCodeEnums.CREATE_MACHINE, old.id, null, "garbage", null));
		unsigned.close();
		Ws oldWs = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, "again-ws-" + RUN);
		Ws liveWs = Peer.register(new Ws(), RequestCodeEnums.CREATE_USER, oldWs.id);
		oldWs.close();
		// Gives the server time to handle the three closes before the business message is sent.
		Thread.sleep(1000);
		// Both live connections still receive it, so none of the closes above removed them.
		business(Arrays.asList(live.id, liveWs.id), "to-live-" + RUN);
		live.await("to-live-" + RUN);
		liveWs.await("to-live-" + RUN);
		live.close();
		liveWs.close();
	}

	@Test
	void businessMessageForNoSessionTypeStillFinishes() {
		JSONObject message = new JSONObject();
		message.put("pushUseIds", "all");
		// Code 0 maps to no session type, yet processBusiness, called directly on the bean, still
		// reports true.
		message.put("requestCode", RequestCodeEnums.HEART_CHECK.getCode());
		message.put("body", "no-type");
		assertTrue(ctx.getBean(MqBodyProcess.class).processBusiness(message.toJSONString()));
	}

	@Test
	void minaClientRegistersDeliversAndReconnects() throws Exception {
		String id = "client-" + RUN;
		List<String> got = new CopyOnWriteArrayList<>();
		// Its msgReceived keeps every delivered message in got, in order.
		MinaClient client = client(MinaConstant.port, id, got);
		// a client that cannot reach its gateway does not hold up another's connect
		client(1, "unreachable-" + RUN, new CopyOnWriteArrayList<>()).connect("unreachable-" + RUN,
				RequestCodeEnums.CREATE_MACHINE);
		// Registers as a machine; the first message in got is the registration reply, 10000.
		client.connect(id, RequestCodeEnums.CREATE_MACHINE);
		await(() -> got.size() >= 1);
		assertEquals(10000, resp(got.get(0)));

		Tcp user = Peer.register(new Tcp(), RequestCodeEnums.CREATE_USER, "client-peer-" + RUN);
		// A frame written by the client must reach a TCP user registered on the gateway.
		client.write(frame(RequestCodeEnums.TO_USER, id, user.id, token(id), "from-client"));
		user.await("from-client");
		user.close();

		// the gateway drops the session as it does on reader idle
		IoSession first = SessionManager.getInstance().get(SessionTypeEnums.MACHINE.getCode(), id);
		// After the removal the client registers again by itself: a second 10000 arrives, and a
		// different session is stored under the same id.
		SessionManager.getInstance().remove(first);
		await(() -> got.size() >= 2);
		assertEquals(10000, resp(got.get(1)));
		IoSession second = SessionManager.getInstance().get(SessionTypeEnums.MACHINE.getCode(), id);
		assertTrue(null != second && second != first);
		// None of the messages handed to msgReceived is a heartbeat answer with act 0.
		assertTrue(got.stream().noneMatch(message -> head(message).getIntValue("act") == 0));
	}

	/**
	 * Ordered after every other test, whose default order is lower, because it closes the shared
	 * context; stop closes it again afterwards.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void closingTheContextClosesTheServers() throws Exception {
		Tcp tcp = Peer.register(new Tcp(), RequestCodeEnums.CREATE_MACHINE, "last-" + RUN);
		ctx.close();
		// The open TCP session must be closed by the gateway, and afterwards neither the Mina port
		// nor the WebSocket port accepts a connection.
		assertTrue(tcp.session.getCloseFuture().await(5, TimeUnit.SECONDS));
		assertThrows(ConnectException.class, () -> new Socket("localhost", MinaConstant.port).close());
		assertThrows(ConnectException.class, () -> new Socket("localhost", Constants.nettyPort).close());
	}

	/**
	 * A MinaClient of the gateway on localhost at the port, keeping what it receives in got.
	 */
	static MinaClient client(int port, String id, List<String> got) {
		// Answers getIpAndToken with localhost, the given port and a token made for id.
		return new MinaClient() {
			@Override
			protected void msgReceived(String message) {
				got.add(message);
			}

			@Override
			protected ProxyDto getIpAndToken() {
				ProxyDto proxy = new ProxyDto();
				proxy.setIp("localhost");
				proxy.setPort(port);
				proxy.setToken(token(id));
				return proxy;
			}
		};
	}

	static void business(Object pushUseIds, String body) throws Exception {
		JSONObject message = new JSONObject();
		message.put("pushUseIds", pushUseIds);
		message.put("body", body);
		// requestCode 2 is TO_MACHINE; pushUseIds is either "all" or a list of ids.
		message.put("requestCode", RequestCodeEnums.TO_MACHINE.getCode());
		send(TopicUtil.getBusinessTopic(), message.toJSONString());
	}

	static void send(String topic, String body) throws Exception {
		// Sends through the application's own producer bean, so the test needs no producer of its
		// own.
		ctx.getBean(DefaultMQProducer.class).send(new Message(topic, body.getBytes(StandardCharsets.UTF_8)));
	}

	static long parallelMessages() throws Exception {
		DefaultMQProducer producer = ctx.getBean(DefaultMQProducer.class);
		long count = 0;
		for (MessageQueue queue : producer.fetchPublishMessageQueues(TopicUtil.getParallelTopic())) {
			// maxOffset counts the messages in each queue; e.g. queues at 3 and 5 give 8,
			// unchanged if nothing was sent.
			count += producer.maxOffset(queue);
		}
		return count;
	}

	static String frame(RequestCodeEnums act, String from, String to, String sign, Object body) {
		JSONObject head = new JSONObject();
		head.put("act", act.getCode());
		head.put("from", from);
		head.put("to", to);
		head.put("sign", sign);
		JSONObject frame = new JSONObject();
		frame.put("head", head);
		frame.put("body", body);
		// fastjson leaves null values out, so a null to, sign or body is absent from the frame
		// text.
		return frame.toJSONString();
	}

	static JSONObject head(String frame) {
		return JSONObject.parseObject(frame).getJSONObject("head");
	}

	static int resp(String frame) {
		// getIntValue gives 0 when resp is missing, so a reply without it fails the 10000 check.
		return JSONObject.parseObject(frame).getJSONObject("body").getIntValue("resp");
	}

	/**
	 * Polls the condition every 100 ms for up to 30 seconds, then fails with "timed out".
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as an unchecked exception, so callers need not
				// declare it.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * A client of the gateway; what it receives is kept in order.
	 */
	abstract static class Peer {

		/**
		 * Filled by the transport's callback thread and drained by the test thread.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		String id;

		abstract void send(String text) throws Exception;

		abstract void close() throws Exception;

		/**
		 * Sets the id first so frame and token use it, then requires 10000.
		 */
		static <P extends Peer> P register(P peer, RequestCodeEnums act, String id) throws Exception {
			peer.id = id;
			assertEquals(10000, resp(peer.ask(frame(act, id, null, token(id), null))));
			return peer;
		}

		/**
		 * Takes the next frame as the reply, so use it only when nothing else can arrive in
		 * between.
		 */
		String ask(String frame) throws Exception {
			send(frame);
			return next();
		}

		String next() throws InterruptedException {
			// Waits up to 15 seconds; null means nothing came, which fails with "no reply".
			String text = received.poll(15, TimeUnit.SECONDS);
			assertNotNull(text, "no reply");
			return text;
		}

		/**
		 * The first frame received that contains the text; others before it are dropped.
		 */
		String await(String text) throws InterruptedException {
			long end = System.currentTimeMillis() + 30_000;
			// Polls with the time left, so all waits share one 30-second deadline; a null poll
			// means the time ran out.
			for (String found; (found = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (found.contains(text)) {
					return found;
				}
			}
			throw new AssertionError("never received " + text);
		}
	}

	static class Tcp extends Peer {

		final NioSocketConnector connector = new NioSocketConnector();

		final IoSession session;

		Tcp() {
			// Frames are length-prefixed UTF-8 strings, decoded to String before messageReceived
			// sees them.
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new HCodeFactory()));
			connector.setHandler(new IoHandlerAdapter() {
				@Override
				public void messageReceived(IoSession session, Object message) {
					received.add(message.toString());
				}
			});
			// Blocks until connected; the session is fixed for the peer's life.
			session = connector.connect(new InetSocketAddress("localhost", MinaConstant.port)).awaitUninterruptibly()
					.getSession();
		}

		@Override
		void send(String text) {
			session.write(text);
		}

		@Override
		void close() {
			session.closeNow().awaitUninterruptibly();
			// Releases the connector's threads once the session is closed.
			connector.dispose();
		}
	}

	static class Ws extends Peer implements WebSocket.Listener {

		/**
		 * Collects the parts of one text message until the last part arrives.
		 */
		final StringBuilder part = new StringBuilder();

		final WebSocket socket;

		Ws() {
			// join blocks until the handshake on path / completes.
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + Constants.nettyPort + "/"), this).join();
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				received.add(part.toString());
				part.setLength(0);
			}
			// Asks for the next message; without this the listener receives nothing more.
			webSocket.request(1);
			// null tells the client the data is handled; the text was already copied into part.
			return null;
		}

		@Override
		void send(String text) {
			// join waits until the whole text is sent.
			socket.sendText(text, true).join();
		}

		@Override
		void close() {
			// abort drops the connection without a closing handshake.
			socket.abort();
		}
	}
}
