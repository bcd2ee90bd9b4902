/*
 * Numeric request codes carried in a frame head's act field: 0 for heartbeat, 1 to 3 to push to a
 * user, machine or service, and 11 to 13 to register one.
 */
package cn.com.gallania.proxy.api.enums;

/**
 * 请求码（协议头 act）
 *
 */
public enum RequestCodeEnums {

    /**
     * 心跳
     */
    HEART_CHECK(0),

    /**
     * 推送给用户、机器、服务平台；与 SessionTypeEnums 的码相同
     */
    TO_USER(1),
    TO_MACHINE(2),
    TO_SERVICE(3),

    /**
     * 注册用户、机器、服务平台的连接
     */
    CREATE_USER(11),
    CREATE_MACHINE(12),
    CREATE_SERVICE(13);

    private final int code;

    RequestCodeEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over every value; an unknown code such as 4 gives null, so callers must check.
     */
    public static RequestCodeEnums getByCode(int code) {
        for (RequestCodeEnums value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
