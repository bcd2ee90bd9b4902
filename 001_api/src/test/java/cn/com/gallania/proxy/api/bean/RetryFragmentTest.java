/*
 * Checks RetryFragment's retry loop with anonymous subclasses: codeFragment is the attempted work,
 * validValue decides whether its result ends the loop, and invoke returns that result or throws
 * once the attempts run out.
 */
package cn.com.gallania.proxy.api.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryFragmentTest {

    @Test
    void stopsAtFirstValidResult() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first call returns 1, which is rejected; the second returns 2, which is accepted, so
        // invoke yields 2 after two of the five allowed calls.
        RetryFragment<Integer> fragment = new RetryFragment<Integer>(5, 0) {
            @Override
            protected Integer codeFragment() {
                return calls.incrementAndGet();
            }

            @Override
            protected boolean validValue(Integer value) {
                return value == 2;
            }
        };
        assertEquals(2, fragment.invoke());
        assertEquals(2, calls.get());
    }

    @Test
    void throwsWhenEveryAttemptThrows() {
        AtomicInteger calls = new AtomicInteger();
        RetryFragment<String> fragment = new RetryFragment<String>(3, 0) {
            @Override
            protected String codeFragment() {
                calls.incrementAndGet();
                throw new IllegalStateException("down");
            }
        };
        // With a bound of 3 and every attempt throwing, invoke throws after exactly three calls.
        assertThrows(Exception.class, fragment::invoke);
        assertEquals(3, calls.get());
    }
}
