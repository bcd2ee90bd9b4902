/*
 * Serializable bean for a queued message: a body string, a boxed request code that may be null,
 * and the list of client ids to push it to.
 */
package cn.com.gallania.proxy.api.protocol;

import java.io.Serializable;
import java.util.List;

/**
 * MQ消息体
 *
 */
public class MQMessageBody implements Serializable {

    /**
     * 穿透下去的客户端ID
     */
    private List<String> pushUseIds;


    /**
     * 消息体
     */
    private String body;

    /**
     * 请求码
     */
    private Integer requestCode;



    public List<String> getPushUseIds() {
        return pushUseIds;
    }

    /**
     * Keeps the given list reference as is, so later changes to that list show through
     * getPushUseIds.
     */
    public void setPushUseIds(List<String> pushUseIds) {
        this.pushUseIds = pushUseIds;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(Integer requestCode) {
        this.requestCode = requestCode;
    }
}
