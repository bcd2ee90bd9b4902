/*
 * Three connection kinds, each tied to the request code that pushes to it and the one that
 * registers it, so a frame's act can be mapped back to the kind of client it concerns.
 */
package cn.com.gallania.proxy.api.enums;

/**
 * 连接类型；每种类型的码等于推送给它的 TO_ 请求码
 *
 */
public enum SessionTypeEnums {

    USER(RequestCodeEnums.TO_USER, RequestCodeEnums.CREATE_USER),
    MACHINE(RequestCodeEnums.TO_MACHINE, RequestCodeEnums.CREATE_MACHINE),
    SERVICE(RequestCodeEnums.TO_SERVICE, RequestCodeEnums.CREATE_SERVICE);

    private final RequestCodeEnums toCode;

    private final RequestCodeEnums createCode;

    SessionTypeEnums(RequestCodeEnums toCode, RequestCodeEnums createCode) {
        this.toCode = toCode;
        this.createCode = createCode;
    }

    /**
     * The type's code is its push code: USER 1, MACHINE 2, SERVICE 3; the tests key SessionManager
     * lookups by it.
     */
    public int getCode() {
        return toCode.getCode();
    }

    /**
     * CREATE_x and TO_x map to type x; any other code, or null, gives null.
     */
    public static SessionTypeEnums getByRequestCode(Integer requestCode) {
        // Checked first because the comparisons below unbox requestCode; e.g. 12 matches MACHINE
        // through its create code.
        if (null == requestCode) {
            return null;
        }
        for (SessionTypeEnums value : values()) {
            if (value.toCode.getCode() == requestCode || value.createCode.getCode() == requestCode) {
                return value;
            }
        }
        return null;
    }
}
