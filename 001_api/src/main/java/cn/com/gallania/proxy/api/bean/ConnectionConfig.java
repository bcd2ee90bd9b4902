/*
 * Immutable settings for the mina server: a port, a buffer size and a read idle time in seconds. A
 * Builder takes the required port in its constructor and the other two through chained setters.
 * build then copies its three fields into a new ConnectionConfig, so later changes to the builder
 * never reach a config already built.
 */
package cn.com.gallania.proxy.api.bean;

/**
 * mina服务端连接配置
 *
 */
public class ConnectionConfig {

    private final int port;

    private final int bufferSize;

    /**
     * 读空闲时间（秒）
     */
    private final int idleTime;

    private ConnectionConfig(Builder builder) {
        this.port = builder.port;
        this.bufferSize = builder.bufferSize;
        this.idleTime = builder.idleTime;
    }

    public int getPort() {
        return port;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public static class Builder {

        private final int port;

        private int bufferSize;

        /**
         * Left unset, bufferSize and idleTime build as 0.
         */
        private int idleTime;

        public Builder(int port) {
            this.port = port;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setIdleTime(int idleTime) {
            this.idleTime = idleTime;
            return this;
        }

        public ConnectionConfig build() {
            return new ConnectionConfig(this);
        }
    }
}
