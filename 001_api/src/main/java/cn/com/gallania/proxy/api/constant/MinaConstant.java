/*
 * Holds one fixed port number as a shared static constant.
 */
package cn.com.gallania.proxy.api.constant;

/**
 * mina常量池
 *
 */
public class MinaConstant {

	/**
	 * Private constructor stops instances from being created.
	 */
	private MinaConstant(){

	}

	// 端口
	public static final int port = 7787;
}
