/*
 * Spring Boot entry point; scanning all of cn.com.gallania.proxy is what picks up the MQ config
 * and the WebSocket server.
 */
package cn.com.gallania.proxy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 网关启动类：mina、websocket 服务与 rocketmq
 */
@SpringBootApplication(scanBasePackages = "cn.com.gallania.proxy")
public class ProxyApplication {

	public static void main(String[] args) {
		SpringApplication.run(ProxyApplication.class, args);
	}
}
