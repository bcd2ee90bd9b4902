/*
 * Mutable holder for the gateway address and the token a client presents when it connects; its
 * fields start as null, 0 and null until set.
 */
package cn.com.gallania.proxy.api.bean;

/**
 * 代理地址与token：客户端连接网关时使用
 *
 */
public class ProxyDto {

    private String ip;

    private int port;

    private String token;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
