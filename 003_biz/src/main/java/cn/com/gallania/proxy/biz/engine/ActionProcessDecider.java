/*
 * Maps each request code to the processor that handles it; processor beans add themselves from
 * their @PostConstruct methods, and decideActionProcess later looks up the processor for an
 * incoming code.
 */
package cn.com.gallania.proxy.biz.engine;

import cn.com.gallania.proxy.api.enums.RequestCodeEnums;

import com.google.common.base.Preconditions;

import java.util.EnumMap;

import org.springframework.stereotype.Component;

@Component("actionProcessDecider")
public class ActionProcessDecider {

	/**
	 * 协议与处理器的对应关系
	 */
	private static EnumMap<RequestCodeEnums,ActionProcess> actionMap = new EnumMap<>(RequestCodeEnums.class);


	/**
	 * Yields null when no processor registered the code; a second registration for the same code
	 * replaces the first, since the map keeps one entry per key.
	 */
	public ActionProcess decideActionProcess(RequestCodeEnums actionType){
		return actionMap.get(actionType);
	}

	public static void registActionProcess(RequestCodeEnums actionType,ActionProcess actionProcess){
		Preconditions.checkNotNull(actionType,"registActionProcess 时actionType参数出现null");
		Preconditions.checkNotNull(actionProcess,"registActionProcess 时actionProcess参数出现null");
		actionMap.put(actionType,actionProcess);
	}
}
