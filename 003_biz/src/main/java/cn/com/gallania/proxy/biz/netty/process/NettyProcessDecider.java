/*
 * Maps each request enum to the processor that handles it. Processors register through the static
 * method, and the WebSocket handler looks one up for each frame.
 */
package cn.com.gallania.proxy.biz.netty.process;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;

import com.google.common.base.Preconditions;

import java.util.EnumMap;

import org.springframework.stereotype.Component;

@Component
public class NettyProcessDecider {

    /**
     * A static map shared by all instances. Registering again for the same enum replaces the
     * earlier processor, and an unregistered enum returns null.
     */
    private static EnumMap<RequestCodeEnums,NettyProcess> actionMap = new EnumMap<>(RequestCodeEnums.class);

    public NettyProcess decideActionProcess(RequestCodeEnums actionType){
        return actionMap.get(actionType);
    }

    public static void registActionProcess(RequestCodeEnums actionType,NettyProcess  actionProcess){
        Preconditions.checkNotNull(actionType,"registActionProcess 时actionType参数出现null");
        Preconditions.checkNotNull(actionProcess,"registActionProcess 时actionProcess参数出现null");
        actionMap.put(actionType,actionProcess);
    }
}
