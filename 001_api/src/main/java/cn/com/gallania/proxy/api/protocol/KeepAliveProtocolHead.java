/*
 * Frame head as a plain bean: act picks the operation from RequestCodeEnums, from and to are
 * client ids, and sign is the token whose clientId must equal from. act is an Integer, so an
 * absent act stays null.
 */
package cn.com.gallania.proxy.api.protocol;

import java.io.Serializable;

/**
 * 协议头：act 请求码，from 发送方，to 接收方，sign 发送方的token
 *
 */
public class KeepAliveProtocolHead implements Serializable {

    private Integer act;

    private String from;

    private String to;

    private String sign;

    public Integer getAct() {
        return act;
    }

    public void setAct(Integer act) {
        this.act = act;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
