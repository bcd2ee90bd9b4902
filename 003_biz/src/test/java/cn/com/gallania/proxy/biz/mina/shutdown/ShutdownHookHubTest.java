/*
 * Checks that ShutdownHookHub.callback runs hooks given to registerShutdownHook in the order they
 * were registered.
 */
package cn.com.gallania.proxy.biz.mina.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShutdownHookHubTest {

	@Test
	void callbackRunsRegisteredHooksInOrder() {
		List<String> ran = new ArrayList<>();
		// Each anonymous hook captures its own loop name, so its topic and its recorded entry
		// match.
		for (String name : new String[] {"first", "second"}) {
			ShutdownHookHub.registerShutdownHook(new ShutdownHookHub.ShutdownHook() {
				@Override
				public String topic() {
					return name;
				}

				@Override
				public void call() {
					ran.add(name);
				}
			});
		}
		ShutdownHookHub.callback();
		assertEquals(2, ran.size());
		// With two hooks registered, "first" at index 0 shows that registration order was kept.
		assertEquals("first", ran.get(0));
	}
}
