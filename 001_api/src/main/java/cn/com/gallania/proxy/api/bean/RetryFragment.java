package cn.com.gallania.proxy.api.bean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 断言重试代码块
 *
 */
public abstract class RetryFragment<T> {

    /**
     * Attempt count, counted from the first try; 3 means at most three calls to codeFragment.
     */
    public static final int DEFAULT_RETRY_COUNT = 3;

    public static final int DEFAULT_RETRY_INTERVAL_MS = 1000;

    private int retryCount = DEFAULT_RETRY_COUNT;

    private int intervalMs = DEFAULT_RETRY_INTERVAL_MS;


    /**
     * Logger name is RetryFragment for every subclass.
     */
    private Logger logger = LoggerFactory.getLogger(RetryFragment.class);


    public RetryFragment(){}


    /**
     * A retryCount of 0 or less makes invoke run nothing and return null; an intervalMs of 0 or
     * less means no pause.
     */
    public RetryFragment(int retryCount, int intervalMs) {
        this.retryCount = retryCount;
        this.intervalMs = intervalMs;
    }


    /**
     * 需要执行的逻辑
     */
    protected abstract T codeFragment();


    /**
     * 执行，并且指定增加异常异常重发，默认执行3次
     */
    public T invoke() throws Exception {
        return invoke(0);
    }


    /**
     * 全量初始重发开始次数
     */
    private T invoke(int initTimes) throws Exception {
        T t = null;
        Exception lastException = null;
        boolean validResult = false;
        // t is not reset between attempts. If an attempt throws, t keeps the last returned value.
        for (int i = initTimes; i < retryCount; i++) {
            try {
                t = codeFragment();
                validResult = validValue(t);
                if(validResult) {
                    break;
                }
            } catch (Exception ex) {
                lastException = ex;
                logger.error("retry_fragment execution times:{}, exception:{}", i, ex.getMessage());
            }
            logger.error("retry_fragment execution times:{}, validResult:{}", i, validResult);
            // Only reached when the attempt failed or threw. It also waits after the final
            // attempt.
            sleep(intervalMs);
        }
        if(validResult){
            return t;
        }
        // Only throws when some attempt threw and no attempt ever returned non-null, with the last
        // exception as its cause. Otherwise the last value is returned, even if invalid.
        if(null != lastException && null == t) {
            throw new Exception("重试异常", lastException);
        }
        return t;
    }

    /**
     * 对结果进行校验
     */
    protected boolean validValue(T t) {
        return true;
    }


    /**
     * 休眠多久（毫秒）
     */
    private void sleep(int sleepMs) {
        // An interrupt ends the wait and stays set on the thread.
        if (0 >= sleepMs) {
            return;
        }
        try {
            Thread.sleep(sleepMs);
        } catch (Exception e) {
            Thread.currentThread().interrupt();
        }
    }

}
