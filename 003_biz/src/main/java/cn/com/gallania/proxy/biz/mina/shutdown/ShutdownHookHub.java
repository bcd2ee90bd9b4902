/*
 * Keeps a static list of ShutdownHook callbacks and runs them when the JVM shuts down. Loading the
 * class runs the static initializer, which installs one JVM shutdown thread, and that thread calls
 * callback. callback runs the hooks in the order they were registered.
 */
package cn.com.gallania.proxy.biz.mina.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关闭钩子注册中心
 */
public class ShutdownHookHub {

    private static final Logger log = LoggerFactory.getLogger(ShutdownHookHub.class);

    /**
     * A plain ArrayList with no synchronization. The same hook can be added twice and then runs
     * twice.
     */
    private static final List<ShutdownHook> hookList = new ArrayList<>();

    static {
        // 注册hook
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ShutdownHookHub.callback();
            }
        });
        // The thread is marked as a daemon before the JVM registers it as a shutdown hook.
        t.setDaemon(true);
        t.setName("wawa-proxy-shutdownHook-thread");
        Runtime.getRuntime().addShutdownHook(t);
    }


    /**
     * 执行所有注册过的shutDownHook
     */
    public static void callback() {

        // No exception is caught here, so a hook that throws stops the hooks registered after it
        // from running.
        for (ShutdownHook hook : hookList) {
            log.warn("wawa-proxy ShutdownHook:{} begin to execute.", hook.topic());
            hook.call();
        }
    }

    /**
     * 注册关闭hook方法
     */
    public static void registerShutdownHook(ShutdownHook hook){
        // Null hooks are ignored and never reach the list.
        if(null == hook){
            return;
        }

        hookList.add(hook);
        log.warn("wawa-proxy shutdownHook:{} register success.", hook.topic());
    }

    /**
     * 抽象shutDownHook，被注册的shutDownHook需要实现
     */
    public interface ShutdownHook {
        /**
         * 构造一个标识区分不同shutDownHook，方便打印日志
         */
        String topic();
        /**
         * shutDownHook实现的业务逻辑
         */
        void call();
    }
}
